/**
 * A polyline, polygon or single point of one street on one level.
 */
public class Segment {
    short   streetIndex;
    byte    level;
    short[] x;
    short[] y;
    short   marker;
    short   maxLength;
    byte    firstPoint;
}
