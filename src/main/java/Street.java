/**
 * A named map object: a street, river, railway, park, square, object or metro station. Its
 * segments may lie on several levels.
 */
public class Street {
    String    name;
    byte      TypeLine;
    Segment[] segments;
}
