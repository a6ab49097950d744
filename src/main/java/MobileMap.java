/*
 * Loads a city map from bundled resources into street and segment tables with a grid index, keeps
 * two font settings in a record store, and starts the map canvas. The constructor loads the
 * settings first. It then reads the street table and per-cell counts from the street file, then
 * reads each level file, filling each street's segment array and every grid cell touched by a
 * segment's bounding box. The other screens read streets, Objects and cells through the MIDlet
 * instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MobileMap extends MIDlet {
    /**
     * Commands are shared static instances because each listener identifies a command by comparing
     * references with these fields.
     */
    static final Command QUIT_CMD = new Command("Выход", Command.BACK, 2);
    static final Command BACK_CMD = new Command("Назад", Command.BACK, 2);
    static final Command SEARCH_CMD = new Command("Поиск", Command.SCREEN, 1);
    static final Command OBJECTS_CMD = new Command("Объекты", Command.SCREEN, 1);
    static final Command SELECT_CMD = new Command("Выбрать", Command.SCREEN, 1);  
    static final Command OPTIONS_CMD = new Command("Настройки", Command.SCREEN, 1);  
    static final Command SAVE_CMD = new Command("Сохранить", Command.SCREEN, 1);       
    static final Command RESET_CMD = new Command("Общий план", Command.SCREEN, 2);	
    static final Command HELP_CMD = new Command("Помощь", Command.SCREEN, 3);		
    static final Command ABOUT_CMD = new Command("О программе", Command.SCREEN, 4);	

    static final int OBJECT_MAX_COUNT = 40;
    static final int METRO_MAX_COUNT = 70;

    static final String MAP_FILE = "/city";
    static final String MAP_FILE_STR = "/str.map";

    static final int CELL_BITS = 3;
    static final int N_CELLS = 1 << CELL_BITS;

    int       nLevels;
    int[]     nLevelStreets;
    int       nObjects;
    /**
     * Holds indices into streets of entries whose line type is 7, in file order; only the first
     * nObjects slots are valid and at most OBJECT_MAX_COUNT are kept.
     */
    int[]     Objects;
    Street[]  streets;
    Segment[][][] cells;

    byte Option_ShowFont1;  
    byte Option_ShowFont2;  

    /**
     * Lowercases only the Cyrillic capitals А to Я by shifting each into the lowercase block, so
     * "Невский" becomes "невский"; all other characters pass through unchanged.
     */
    String toLowerCaseRUS(String prefix) {
        char[] chars = prefix.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= 'А' && chars[i] <= 'Я') {
                chars[i] += 'а'-'А';
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Lower-bound binary search that returns the first index whose name is not less than prefix,
     * or streets.length if there is none; names must be in ascending order. For names [a, b, d]
     * and prefix c, m=1 moves l to 2, then m=2 moves r to 2, giving 2.
     */
    int findStreet(String prefix) { 
        int l = 0, r = streets.length;
        while (l < r) {
            int m = (l + r) / 2;
            if (prefix.compareTo(streets[m].name) > 0) {
                l = m+1;
            } else {
                r = m;
            }
        }
        return r;
    }

    /**
     * Writes the two font options as one-byte records 1 and 2, replacing records that exist and
     * appending the rest, which relies on a new store assigning IDs 1 then 2. Errors are printed
     * and swallowed, and the result is 1 either way.
     */
    int SaveOptions() {
        RecordStore rs = null;
       			try {
				int num_par=1;
 				byte b[]=new byte[1];
				rs = RecordStore.openRecordStore("Settings", true);

				try{
 					b[0]=Option_ShowFont1;
					if(rs.getNumRecords()>=num_par) rs.setRecord(num_par, b, 0,b.length);
					            else rs.addRecord(b,0,b.length);
					num_par++;
					b[0]=Option_ShowFont2;
					if(rs.getNumRecords()>=num_par) rs.setRecord(num_par,b,0,b.length);
					            else rs.addRecord(b,0,b.length);
				}finally{
					rs.closeRecordStore();
					rs=null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    return 1; 

    }

    /**
     * Reads record 1 into Option_ShowFont1 and, when present, record 2 into Option_ShowFont2; an
     * empty store gets defaults 1 and 2, which are written back at once.
     */
    int LoadOptions() {
      	RecordStore rs;
	    rs = null;
	    try {
		    rs = RecordStore.openRecordStore("Settings", true);
            byte b[];
		    if(rs.getNumRecords()>0){
			    int num_par=1;
		        b =rs.getRecord(num_par);
             if(b!=null) Option_ShowFont1=b[0];
			    num_par++;
			    if(rs.getNumRecords()>=(num_par)){
    		        b =rs.getRecord(num_par);
                 if(b!=null) Option_ShowFont2=b[0];
			    }
		    }
		    else{
			    Option_ShowFont1=1; 
			    Option_ShowFont2=2;
			    SaveOptions();
		    }
		    rs.closeRecordStore();
	    } catch (Exception ex) {
		    ex.printStackTrace();
	    }
        return 1; 
    }

    public MobileMap() throws Exception {
        int i, j, k;  

        LoadOptions(); 

        Objects=new int[OBJECT_MAX_COUNT];
        nObjects=0;

        // The street file holds the street count, then each street's segment count, name length,
        // name bytes and line type, then a segment count per grid cell, then the number of levels.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(MAP_FILE_STR));
        int nStreets = in.readShort(); 
        streets = new Street[nStreets];
        for (i = 0; i < nStreets; i++) {
            Street street = new Street();
            street.segments = new Segment[in.readShort()];
            int len = in.readByte();
            byte[] name = new byte[len];
            for (j = 0; j < len; j++) {
                name[j] = in.readByte();
            }
            byte TpLine=in.readByte();
            street.name = toLowerCaseRUS(Locale.decodeString(name));
            street.TypeLine=TpLine; 
            streets[i] = street;
            if(TpLine==7 && nObjects<OBJECT_MAX_COUNT){
			    nObjects++;
			    Objects[nObjects-1]=i;
		    }
        }
        cells = new Segment[N_CELLS][N_CELLS][];
        for (i = 0; i < N_CELLS; i++) {
            for (j = 0; j < N_CELLS; j++) {
                cells[i][j] = new Segment[in.readShort()];
            }
        }
        nLevels = in.readByte();
        nLevelStreets = new int[nLevels];
        // These are per-cell and per-street fill counters. The sizes read above must match the
        // segments in the level files, or the stores below run past their arrays. Level i is read
        // from MAP_FILE plus i.
        int[][] cellPos = new int[N_CELLS][N_CELLS];
        short[] segmentPos = new short[nStreets];
        for (i=0; i<nLevels; i++) {
            in.close();
            in = new DataInputStream(getClass().getResourceAsStream(MAP_FILE + i + ".map"));
            int nSegments = in.readShort();
            nLevelStreets[i] = nSegments;
            for (j = 0; j < nSegments; j++) {
                Segment s = new Segment();
                s.streetIndex = in.readShort(); 
                streets[s.streetIndex].segments[segmentPos[s.streetIndex]++] = s;
                s.level = (byte)i;    
                int nPoints = in.readByte() & 0xFF;
                s.x = new short[nPoints];
                s.y = new short[nPoints];
                int xMin = Integer.MAX_VALUE;
                int xMax = Integer.MIN_VALUE;
                int yMin = Integer.MAX_VALUE;
                int yMax = Integer.MIN_VALUE;
                for (k = 0; k < nPoints; k++) {
                    // Coordinates are read unsigned but stored back as short, so values above
                    // 32767 are held negative and need masking with 0xFFFF to recover.
                    int x = in.readShort() & 0xFFFF; 
                    int y = in.readShort() & 0xFFFF; 
                    if (x < xMin) {
                        xMin = x;
                    }
                    if (x > xMax) {
                        xMax = x;
                    }
                    if (y < yMin) {
                        yMin = y;
                    }
                    if (y > yMax) {
                        yMax = y;
                    }
                    s.x[k] = (short)x;
                    s.y[k] = (short)y;
                }
                // 16-bit coordinates reduced to cell indices
                xMin >>>= (MapCanvas.MAX_COORD_BITS - CELL_BITS);
                xMax >>>= (MapCanvas.MAX_COORD_BITS - CELL_BITS);
                yMin >>>= (MapCanvas.MAX_COORD_BITS - CELL_BITS);
                yMax >>>= (MapCanvas.MAX_COORD_BITS - CELL_BITS);
                // The shift keeps the top CELL_BITS bits, giving cell indices 0 to 7; a segment is
                // entered in every cell of its bounding box, so it can appear in several cells.
                for (int xc = xMin; xc <= xMax; xc++) {
                    for (int yc = yMin; yc <= yMax; yc++) {
                        cells[xc][yc][cellPos[xc][yc]++] = s;
                    }
                }
            }
        }
        in.close();
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    /**
     * MIDP calls startApp on first start and on each resume from pause, so each call builds a new
     * MapCanvas.
     */
    protected void startApp() {
        new MapCanvas(this);
    }

    /**
     * destroyApp is called explicitly because notifyDestroyed does not invoke it.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
