/*
 * Draws a zoomable, pannable vector map of the segments held by the MobileMap instance and handles
 * the canvas keys and commands. Map coordinates are unsigned 16-bit values, and the view is a
 * square of side size map units with its top-left corner at x, y. A map coordinate c lands on
 * screen pixel (c - x) * scale >> 16. paint walks the grid cells under the screen twice, geometry
 * first and names second, and bumps a shared marker counter so each segment is handled at most
 * once per pass. Zooming and street selection choose a detail level by comparing scale with
 * minLevelScale, and view changes are clamped by checkCoordinates before a repaint.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Registers itself as its own command listener, so menu commands and number keys drive the same
 * view state.
 */
public class MapCanvas extends Canvas implements CommandListener { 
    MobileMap main;
    int       screenWidth;
    int       screenHeight;
    /**
     * Both are in map units (0..MAX_COORD), not pixels; pans move them by a quarter of size.
     */
    int       x, y; // coordinate of left top corner
    int       size; // size of displayed region
    /**
     * Pixels per 65536 map units. At initScale the whole coordinate range fits into the shorter
     * screen side.
     */
    int       scale; // current scale
    int       initScale;
    int       level; // current level
    /**
     * Per-pass stamp stored into segments. paint increments it twice per frame, so during the name
     * pass a segment drawn in the geometry pass carries marker - 1.
     */
    short     marker;
    /**
     * -1 means no selection. The selected street ignores the level filter and is drawn in
     * SELECTION_COLOR.
     */
    int       selectedStreetIndex;
    /**
     * Scale threshold per detail level. Entry 0 stays 0, and setLevel only compares entries from
     * index 1 upward.
     */
    int[]     minLevelScale;
    Font      font;
    Font      fontMed;
    int       fontWidth;
    int       fontHeight;
    /**
     * 0 or 1, toggled by key 9. In the drawing code it gates only the labels of single-point
     * objects.
     */
    int       showNames;

    static final int  MAX_COORD_BITS = 16;
    static final int  MAX_COORD = (1 << MAX_COORD_BITS) - 1;
    /**
     * Target number of streets visible at once, used to spread the level thresholds as the zoom
     * grows.
     */
    static final int  STREETS_PER_SCREEN = 20;

    static final int  BACKGROUND_COLOR = 0xf0bf73;
    static final int  SELECTION_COLOR  = 0x00c000;
    static final int  FOREST_COLOR     = 0x00c000;
    static final int  SQUARE_COLOR     = 0xA55E00;
    static final int  RAILROAD_COLOR   = 0x000000;
    static final int  METRO_COLOR      = 0xff0000;
    static final int  RIVER_COLOR      = 0x0000ff;
    static final int  NAME_COLOR       = 0x000000;
    static final int  NAME_COLOR_VERT  = 0x6f2bFa; 
    static final int  NAME_COLOR_HORZ  = 0x4D4C11; 
    static final int  ROAD_COLOR_MIN   = 0xf7dbb1;
    static final int  ROAD_COLOR       = 0xffffff;

    MapCanvas(MobileMap main) { 
        this.main = main;	
        showNames = 1;
        selectedStreetIndex = -1;
        screenWidth = getWidth();
	screenHeight = getHeight();
        // Using the shorter side makes the full 0..MAX_COORD square fit the screen when scale ==
        // initScale.
        initScale = screenWidth < screenHeight ? screenWidth : screenHeight;
        minLevelScale = new int[main.nLevels];
        int nStreets = main.nLevelStreets[0];
        // nStreets accumulates street counts over levels 0..i, and sqrt is the smallest integer
        // with sqrt*sqrt >= nStreets/20. For example, 100 + 700 streets gives 40, so sqrt = 7 and
        // the threshold is 7 * initScale. sqrt carries over and never shrinks, so the thresholds
        // never decrease.
        for (int i = 1, sqrt = 1; i < minLevelScale.length; i++) { 
            nStreets += main.nLevelStreets[i];
            while (sqrt*sqrt < nStreets/STREETS_PER_SCREEN) { 
                sqrt += 1;
            }
            minLevelScale[i] = initScale*sqrt;
        }
        // The view must be initialised before the canvas is shown, since paint reads scale and x,
        // y.
        reset();
        setCommandListener(this);
        addCommand(MobileMap.SEARCH_CMD);
        addCommand(MobileMap.OBJECTS_CMD);
        addCommand(MobileMap.OPTIONS_CMD);
        addCommand(MobileMap.RESET_CMD);
        addCommand(MobileMap.HELP_CMD);
        addCommand(MobileMap.ABOUT_CMD);
        addCommand(MobileMap.QUIT_CMD);
        Display.getDisplay(main).setCurrent(this);
    }
    
    /**
     * Fonts are re-read on every paint, so option changes take effect at the next repaint.
     */
    protected void paint(Graphics g) { 
        //
        // Установка размера шрифта в соответствии с текущими настройками
        //
    	if (main.Option_ShowFont1 == 1) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	} else {
    	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    	}
        if (main.Option_ShowFont2 == 1) {
            fontMed = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    	} else {
    	    fontMed = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    	}        
        fontWidth = font.charWidth('w');
        // Two thirds of the font height is used as the step between letters of names drawn along
        // vertical lines.
        fontHeight = font.getHeight()*2/3;
        g.setColor(BACKGROUND_COLOR);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        marker += 1;
        // Shifting a coordinate right by 16 - CELL_BITS gives its cell index. The far edge
        // converts the screen size from pixels to map units and clamps it to MAX_COORD so the
        // index stays inside the grid. Example: screenWidth 240, scale 240 and x 0 give 65536,
        // which is clamped to 65535.
        int x0 = x >>> MAX_COORD_BITS - MobileMap.CELL_BITS;
        int x1 = Math.min(MAX_COORD, x + ((screenWidth << MAX_COORD_BITS)/scale))
            >>> MAX_COORD_BITS - MobileMap.CELL_BITS;
        int y0 = y >>> MAX_COORD_BITS - MobileMap.CELL_BITS;
        int y1 = Math.min(MAX_COORD, y + ((screenHeight << MAX_COORD_BITS)/scale))
            >>> MAX_COORD_BITS - MobileMap.CELL_BITS;
        for (int i = x0; i <= x1; i++) { 
            for (int j = y0; j <= y1; j++) { 
                drawCell(i, j, g, false);
            }
        }
        // Names are drawn in a second pass after all geometry, so later lines cannot paint over
        // labels.
        marker += 1;
        for (int i = x0; i <= x1; i++) { 
            for (int j = y0; j <= y1; j++) { 
                drawCell(i, j, g, true);
            }
        }
    }
    
    /**
     * In the geometry pass it draws each visible segment and records its longest continuous
     * on-screen run in maxLength and firstPoint. The name pass reads these back to place one label
     * per street.
     */
    void drawCell(int i, int j, Graphics g, boolean printNames) { 
        Segment[] segments = main.cells[i][j];
        for (int k = 0; k < segments.length; k++) { 
            Segment s = segments[k];
            // A segment passes if its level is shown or it belongs to the selected street, and it
            // has not been handled yet in this pass.
            if ((s.level <= level || s.streetIndex == selectedStreetIndex)
                && s.marker != marker) 
            {
                s.marker = marker;
                Street street = main.streets[s.streetIndex];
                String name = street.name;
                int nameLen = name.length();
                int firstPoint = 0;
                // For polylines in the name pass, only the segment with the longest visible run
                // gets a label. If that run is shorter than half the name's pixel width, no label
                // is drawn.
                if (printNames && s.x.length != 1) 
                {
                    // Check if is is the longest segment of the street and skip it if not
                    if (s.maxLength > (nameLen * fontWidth >> 1)) 
                    {
                        int n = street.segments.length;
                        int l;
                        // The scan stops at any segment drawn in the previous pass that has a
                        // longer run. Every other polyline segment it passes gets the current
                        // marker, so this pass skips it later.
                        for (l = 0; l < n; l++) 
                        {
                            if (street.segments[l].marker == marker-1 
                                && street.segments[l].maxLength > s.maxLength) 
                            {
                                break;
                            }
                            if (street.segments[l].x.length != 1) 
                            {
                                street.segments[l].marker = marker;
                            }
                        }
                        if (l < n) 
                        {
                            continue;
                        }
                        // Labelling starts at the point where the longest run began; the stored
                        // byte is read back as 0..255.
                        firstPoint = s.firstPoint&0xFF;
                    } 
                    else 
                    {
                        continue;
                    }
                }

                int namePos = 0;
                short[] xa = s.x;
                short[] ya = s.y;
                // & 0xFFFF reads the stored short as unsigned. Example: coordinate 40000, x 32768
                // and scale 480 give 7232 * 480 >> 16 = 52.
                int prevX = ((xa[firstPoint] & 0xFFFF) - x)*scale >> MAX_COORD_BITS;
                int prevY = ((ya[firstPoint] & 0xFFFF) - y)*scale >> MAX_COORD_BITS;
                int len = 0;
                int maxLen = 0;
                int maxFirstPoint = 0;

                // Objects with TypeLine 7 use the bold font.
                if (street.TypeLine == 7) 
                {
                    g.setFont(fontMed);
                } 
                else 
                {
                    g.setFont(font);
                }

                // A segment with one point is a marker object. Types 1 and 3 are skipped, type 8
                // draws a glyph, and the rest draw a 3x3 square outline. At level 0 points are
                // never labelled.
                if (xa.length == 1) 
                {                    
                    //
                    // This item is not polygon/polyline, it is point(s)
                    //
                    g.setColor(s.streetIndex == selectedStreetIndex ? SELECTION_COLOR : 
                               street.TypeLine == 1 ? FOREST_COLOR : 
                               street.TypeLine == 2 ? ROAD_COLOR : 
                               street.TypeLine == 3 ? SQUARE_COLOR : 
                               street.TypeLine == 4 ? ROAD_COLOR_MIN : 
                               street.TypeLine == 5 ? RIVER_COLOR : 
                               street.TypeLine == 6 ? RAILROAD_COLOR : 
                               street.TypeLine == 7 ? METRO_COLOR : 
                               street.TypeLine == 8 ? METRO_COLOR : 
                               NAME_COLOR_VERT);   
                    if (prevX >= 0 && prevX < screenWidth && prevY >= 0 && prevY < screenHeight) 
                    {
                        if (level == 0) 
                        {
                            if (s.streetIndex == selectedStreetIndex || s.level == 0) 
                            {
                                if (street.TypeLine == 3 || street.TypeLine == 1) 
                                {
                                    continue;
                                }
                                if (street.TypeLine == 8) 
                                {
                                    g.drawChar('м', prevX, prevY, Graphics.BASELINE | Graphics.HCENTER);
                                }
                                else 
                                {
                                    g.drawLine(prevX, prevY, prevX+3, prevY);
                                    g.drawLine(prevX+3, prevY, prevX+3, prevY+3);
                                    g.drawLine(prevX+3, prevY+3, prevX, prevY+3);
                                    g.drawLine(prevX, prevY+3, prevX, prevY);
                                }
                            }
                        } 
                        else if (!printNames) 
                        {
                            if (street.TypeLine == 3 || street.TypeLine == 1) 
                            {
                                continue;
                            }
                            if (street.TypeLine == 8) 
                            {
                                g.drawChar('м', prevX, prevY, Graphics.HCENTER | Graphics.TOP);
                            } 
                            else 
                            {
                                g.drawLine(prevX, prevY, prevX+3, prevY);
                                g.drawLine(prevX+3, prevY, prevX+3, prevY+3);
                                g.drawLine(prevX+3, prevY+3, prevX, prevY+3);
                                g.drawLine(prevX, prevY+3, prevX, prevY);
                            }
                        } 
                        else if (showNames != 0 || s.streetIndex == selectedStreetIndex) 
                        {
                            g.drawString(name, prevX, prevY, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                } 
                else 
                {   //
                    //this item is polylines/polygons
                    //
                    g.setColor(printNames ? NAME_COLOR :
                               s.streetIndex == selectedStreetIndex ? SELECTION_COLOR : 
                               street.TypeLine == 1 ? FOREST_COLOR : 
                               street.TypeLine == 2 ? ROAD_COLOR : 
                               street.TypeLine == 3 ? SQUARE_COLOR : 
                               street.TypeLine == 4 ? ROAD_COLOR_MIN : 
                               street.TypeLine == 5 ? RIVER_COLOR : 
                               street.TypeLine == 6 ? RAILROAD_COLOR : 
                               NAME_COLOR_HORZ); 
                    int namePointX = -1;
                    int namePointY = -1;
                    // p runs one past the last point. For polygons (types 1 and 3) that extra step
                    // draws the closing edge back to point 0; other types break out instead.
                    for (int p = firstPoint+1; p <= xa.length; p++) 
                    {
                        int x0 = prevX;
                        int y0 = prevY;
                        int x1, y1;
                        if (street.TypeLine == 3 || street.TypeLine == 1) 
                        {
                            if (p >= xa.length) 
                            {
                                x1 = ((xa[0] & 0xFFFF) - x)*scale >> MAX_COORD_BITS;
                                y1 = ((ya[0] & 0xFFFF) - y)*scale >> MAX_COORD_BITS;
                            } 
                            else 
                            {
                                x1 = ((xa[p] & 0xFFFF) - x)*scale >> MAX_COORD_BITS;
                                y1 = ((ya[p] & 0xFFFF) - y)*scale >> MAX_COORD_BITS;
                            }
                        } 
                        else 
                        {
                            if (p >= xa.length) 
                            {
                                break;
                            }
                            x1 = ((xa[p] & 0xFFFF) - x)*scale >> MAX_COORD_BITS;
                            y1 = ((ya[p] & 0xFFFF) - y)*scale >> MAX_COORD_BITS;
                        }
                        prevX = x1;
                        prevY = y1;

                        // At level 0 lines are drawn unclipped and no run length is tracked.
                        // maxLength therefore ends as 0, and the name pass skips every polyline.
                        if (level == 0) 
                        {
                            g.drawLine(x0, y0, x1, y1); 
                        } 
                        else 
                        {               
                            // Clips the piece to the screen edges by linear interpolation, x edges
                            // first and then y edges. A piece with both ends beyond the same edge
                            // is skipped. When the start point is off screen, len resets and
                            // firstPoint moves to p - 1, so only continuous visible runs count.
                            // Example: (-10, 0) to (30, 40) clips the start to (0, 10).
                            if (x0 < 0) 
                            { 
                               len = 0;
                               firstPoint = p-1;
                               if (x1 < 0) 
                               { 
                                  continue;
                               }
                               y0 += (y1 - y0) * -x0 / (x1 - x0);
                               x0 = 0;
                            } 
                            else if (x0 > screenWidth) 
                            { 
                               len = 0;
                               firstPoint = p-1;
                               if (x1 > screenWidth) 
                               { 
                                  continue;
                               }
                               y0 += (y1 - y0) * (screenWidth - x0) / (x1 - x0);
                               x0 = screenWidth;
                            }

                            if (x1 < 0) 
                            { 
                               y1 += (y0 - y1) * -x1 / (x0 - x1);
                               x1 = 0;
                            } 
                            else if (x1 > screenWidth) 
                            { 
                               y1 += (y0 - y1) * (screenWidth - x1) / (x0 - x1);
                               x1 = screenWidth;
                            }

                            if (y0 < 0) 
                            { 
                               len = 0;
                               firstPoint = p-1;
                               if (y1 < 0) 
                               { 
                                  continue;
                               }
                               x0 += (x1 - x0) * -y0 / (y1 - y0);
                               y0 = 0;
                            } 
                            else if (y0 > screenHeight) 
                            { 
                               len = 0;
                               firstPoint = p-1;
                               if (y1 > screenHeight) 
                               { 
                                    continue;
                               }
                               x0 += (x1 - x0) * (screenHeight - y0) / (y1 - y0);
                               y0 = screenHeight;
                            }

                            if (y1 < 0) 
                            { 
                               x1 += (x0 - x1) * -y1 / (y0 - y1);
                               y1 = 0;
                            } 
                            else if (y1 > screenHeight) 
                            { 
                               x1 += (x0 - x1) * (screenHeight - y1) / (y0 - y1);
                               y1 = screenHeight;
                            }

                            if (!printNames) 
                            {
                                g.drawLine(x0, y0, x1, y1); 
                            }

                            // Roads are drawn two pixels wide. Mostly horizontal pieces get a
                            // second line one pixel lower, and mostly vertical ones get one a
                            // pixel to the right.
                            int dx = 0, dy = 0;
                            if (Math.abs(x1 - x0) >= Math.abs(y1 - y0)) 
                            {                         
                                if (!printNames) 
                                {
                                    dy = 1;
                                    g.drawLine(x0,     y0,      x1,     y1);
                                    g.drawLine(x0,     y0 + dy, x1,     y1 + dy);
                                    // len adds the length along the dominant axis. maxLen and
                                    // maxFirstPoint keep the longest run and its start for the
                                    // name pass.
                                    len += Math.abs(x1 - x0);
                                    if (len > maxLen) 
                                    {
                                       maxLen = len;
                                       maxFirstPoint = firstPoint;
                                    }
                                } else if (x0 != x1 && street.TypeLine != 1 && street.TypeLine != 3 && street.TypeLine != 5 
                                           && street.TypeLine != 6) 
                                {
                                    dx = x0 < x1 ? fontWidth : -fontWidth;
                                    // When the piece runs right to left, the name is reversed so
                                    // it still reads left to right. It is also cut to the letters
                                    // that fit, for example maxLength 30 and fontWidth 6 keep 5
                                    // letters.
                                    if (dx < 0 && namePos == 0) 
                                    {
                                        // this is first charracter on rotated text
                                        // we then have to reverse name symbols
                                        int n = s.maxLength/fontWidth;
                                        if (n > nameLen) 
                                        {
                                            n = nameLen;
                                        }
                                        char[] chars = new char[n];
                                        for (int cp = 0; cp < n; cp++) 
                                        {
                                            chars[n-cp-1] = name.charAt(cp);
                                        }
                                        name = new String(chars);
                                        nameLen = n;
                                    }
                                    // (a ^ b) < 0 holds when a and b have opposite signs, meaning
                                    // the pen lies strictly between x0 and x1. If it does not, the
                                    // pen restarts half a step from x0; otherwise it continues
                                    // from the previous piece.
                                    if (namePointX < 0 || (namePointX - x0 ^ namePointX - x1) >= 0) 
                                    {
                                        namePointX = x0 + (dx>>1);
                                    }
                                    for (; namePos < nameLen && (namePointX - x0 ^ namePointX - x1) < 0; namePointX += dx) 
                                    {
                                        // The letter's y is interpolated along the piece and
                                        // shifted down by half of fontHeight.
                                        g.drawChar(name.charAt(namePos++), namePointX, y0 + (y1 - y0)*(namePointX - x0)
                                                   /(x1 - x0) + (fontHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                }
                            } 
                            else 
                            {
                                if (!printNames) 
                                {
                                    dx = 1;
                                    g.drawLine(x0,      y0,     x1,      y1);
                                    g.drawLine(x0 + dx, y0,     x1 + dx, y1);
                                    len += Math.abs(y1 - y0);
                                    if (len > maxLen) 
                                    {
                                        maxLen = len;
                                        maxFirstPoint = firstPoint;
                                    }
                                }
				else if (y0 != y1 && street.TypeLine != 1 && street.TypeLine != 3 && street.TypeLine != 5 && street.TypeLine != 6) 
                                {
                                    // Vertical pieces step fontHeight along y and keep the name's
                                    // original order.
                                    dy = y0 < y1 ? fontHeight : -fontHeight;
                                    if (namePointY < 0 || (namePointY - y0 ^ namePointY - y1) >= 0) 
                                    {
                                        namePointY = y0 + (dy>>1);
                                    }
                                    for (; namePos < nameLen && (namePointY - y0 ^ namePointY - y1) < 0; namePointY += dy) 
                                    {
                                        g.drawChar(name.charAt(namePos++), x0 + (x1 - x0)*(namePointY - y0)/(y1 - y0), 
                                                   namePointY + (fontHeight>>1), 
                                                   Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                }
                            }
                        }
                    }
                    // Stores the run for the name pass. firstPoint fits in a byte and is read back
                    // with & 0xFF.
                    s.maxLength = (short)maxLen;
                    s.firstPoint = (byte)maxFirstPoint;
                }
            }
        }
    } 
    
    public void keyPressed(int keyCode) { 
        // Pans move the view by a quarter of its side, for example 16383 units at full view.
        int step = size >> 2;
        switch (keyCode) { 
          case KEY_POUND:
          case KEY_STAR:
              break;
          case KEY_NUM1:     // Zoom
              decrease();
              break;
          case KEY_NUM3:     // Zoom
              increase();
              break;
          case KEY_NUM2:     // Up
              y -= step;
              break; 
          case KEY_NUM8:     // Down
              y += step;
              break; 
          case KEY_NUM4:     // Left
              x -= step;
              break;
          case KEY_NUM6:     // Right
              x += step;
              break;
          case KEY_NUM5:  // show search box
              // Returns without clamping or repainting, because the search box takes over the
              // display.
              new SearchBox(this);
              return;
          case KEY_NUM0:  // Reset
              selectedStreetIndex = -1;
              reset();
              break;
          case KEY_NUM7:  // show list of streets
              new StreetList(this);
              break;
          case KEY_NUM9:  // show names
              showNames = showNames == 0 ? 1 : 0;
              break;
          default: 
              // Other keys fall back to game actions; unrecognised keys return without a redraw.
              switch (getGameAction(keyCode)) { 
              case UP:
                  y -= step;
                  break; 
              case DOWN:
                  y += step;
                  break; 
              case LEFT:
                  x -= step;
                  break;
              case RIGHT:
                  x += step;
                  break;
              default:
                  return;
              }
          }
        // Pans can push the view past the map edge, so the view is clamped before redrawing.
        checkCoordinates();
        repaint();
    }

    public void commandAction(Command cmd, Displayable d) { 
        if (cmd == MobileMap.QUIT_CMD) { // exit
            main.quit();
        } else if (cmd == MobileMap.RESET_CMD) { // reset
            // Unlike key 0, the menu reset keeps the current street selection.
            reset();
            repaint();
        } else if (cmd == MobileMap.SEARCH_CMD) { // search
            new SearchBox(this);           
        } else if (cmd == MobileMap.OBJECTS_CMD) { // show list of streets
            new StreetList(this);
        } else if (cmd == MobileMap.OPTIONS_CMD) { // options
            new OptionsList(this);
        } else if (cmd == MobileMap.HELP_CMD) { // help
            showHelp();
        } else if (cmd == MobileMap.ABOUT_CMD) { // about
            showAbout();
        }
    }

    void showHelp() {
        Alert help = new Alert("Помощь", Locale.HELP_TEXT, null, AlertType.INFO);
        // Shows the alert and returns to this canvas when it is dismissed.
        Display.getDisplay(main).setCurrent(help, this);
    }

    void showAbout() {
        Alert about = new Alert("О программе", Locale.ABOUT_TEXT, null, AlertType.INFO);
        Display.getDisplay(main).setCurrent(about, this);
    }


    /**
     * Keeps the view square within 0..MAX_COORD. For example, size 16383 and x 50000 clamp x to
     * 49152.
     */
    void checkCoordinates() {
        if (x < 0) {
            x = 0;
        } else if (x + size > MAX_COORD) { 
            x = MAX_COORD - size;
        }
        if (y < 0) {
            y = 0;
        } else if (y + size > MAX_COORD) { 
            y = MAX_COORD - size;
        }
    }

    /**
     * Shows the whole map at the base scale and lowest detail level. It does not touch the
     * selection.
     */
    void reset() { 
        scale = initScale;
        y = 0;
        x = 0;
        size = MAX_COORD;
        level = 0;
    }
   
    /**
     * Finds the bounding box of all points of the street, zooms until the box fits, centres it and
     * clamps. A negative index only clears the selection and repaints.
     */
    void selectStreet(int index) {
        selectedStreetIndex = index;
        if (index >= 0) {            
            Street street = main.streets[index];
            Segment[] segments = street.segments;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int j = 0; j < segments.length; j++) {
                Segment s = segments[j];
                for (int i = 0; i < s.x.length; i++) {
                    int x = s.x[i] & 0xFFFF;
                    int y = s.y[i] & 0xFFFF;
                    if (x < minX) 
                        minX = x;
                    if (x > maxX) 
                        maxX = x;
                    if (y < minY) 
                        minY = y;
                    if (y > maxY) 
                        maxY = y;
                }
            }

            int width = maxX - minX;
            int height = maxY - minY;
            // Halving stops at the first size <= wrapSize, so the larger box side takes between
            // half and all of the view, or at the zoom cap that increase() keeps. For example, a
            // 3000 x 1000 box gives wrapSize 6000; size goes 65535, 32767, 16383, 8191, 4095 and
            // scale becomes initScale << 4.
            int wrapSize = (width > height ? width : height) << 1;

            size = MAX_COORD;
            scale = initScale;
            // scale >>> 14 == 0 means scale < 16384, the same zoom cap that increase keeps.
            while (size > wrapSize && scale >>> MAX_COORD_BITS - 2 == 0) {
                size >>= 1;
                scale <<= 1;
            }
            setLevel();
            // A single point gives wrapSize 0, so the loop runs to the zoom cap. Scale and size are
            // then replaced with a fixed 16x zoom, where 0xFFF = MAX_COORD >> 4 keeps size and
            // scale in step.
            if  (minX == maxX && minY == maxY) {
                scale = initScale << 4;
                setLevel();
                size = 0xFFF;
                x = minX - (size >> 1);
                y = minY - (size >> 1);
            } else { 
                // Centres the box by offsetting its midpoint by half the view size.
                x = minX + (width >> 1) - (size >> 1);
                y = minY + (height >> 1) - (size >> 1);
            }
            checkCoordinates();
        }
        repaint();
    }

    /**
     * Picks the highest level whose threshold is below scale. For example, thresholds {0, 1680,
     * 3360} with scale 1920 give level 1.
     */
    void setLevel() { 
        for (level = 0; level < minLevelScale.length-1 && minLevelScale[level+1] < scale; level++);
    }

    /**
     * Doubles scale and halves size while scale < 16384. Moving the corner by half the new size
     * keeps the centre, for example x 0 and size 65535 become x 16383 and size 32767.
     */
    void increase() { 
        if (scale >>> MAX_COORD_BITS - 2 == 0) { 
            scale <<= 1;
            setLevel();
            size >>= 1;
            x += size >> 1;
            y += size >> 1;
        }
    }
    
    /**
     * Undoes one zoom step by halving scale. Once scale drops to initScale or below, the view
     * resets to the full map instead.
     */
    void decrease() { 
        if ((scale >>= 1) <= initScale) { 
            reset();
        } else { 
            setLevel();
            x -= size >> 1;
            y -= size >> 1;
            size <<= 1;
        }
    }    
}
