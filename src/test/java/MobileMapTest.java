/*
 * Drives the running MIDlet only through the helpers below: key, command, select and the search
 * steps all go through onEventThread, and front then polls until the expected screen is shown.
 * Tests read the fields of MobileMap and MapCanvas directly. paintedAt turns a map point into a
 * screen pixel with the canvas's own origin and scale, so a colour check follows whatever view the
 * keys or commands last left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MobileMap in MicroEmulator, headless, on the sample map, and drives its screens as the
 * phone would. Each test starts it anew, with an empty record store.
 */
public class MobileMapTest {
    MobileMap main;
    MapCanvas canvas;

    @Before
    public void start() throws Exception {
        // Lets the emulator's AWT parts run with no display attached.
        System.setProperty("java.awt.headless", "true");
        // The memory record store is what makes each test start with an empty store. The system
        // class loader lets the cast below and the field reads share the MobileMap class that this
        // test compiles against.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MobileMap"});
        main = (MobileMap) MIDletBridge.getCurrentMIDlet();
        // After start the map canvas is the screen the tests act on, and each later return to it
        // is checked against this object.
        canvas = front(MapCanvas.class);
    }

    /** Waits for the screen in front to be of the given type. */
    <T> T front(Class<T> type) throws InterruptedException {
        // Polls 300 times at 10 ms, about three seconds, before failing. fail throws, so the null
        // below is never returned.
        for (int i = 0; i < 300; i++) {
            Displayable d = Display.getDisplay(main).getCurrent();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            Thread.sleep(10);
        }
        fail(type.getName() + " is not in front: " + Display.getDisplay(main).getCurrent());
        return null;
    }

    /**
     * Matches the exact stored name, which is lowercase, and fails the test when no street has it.
     */
    int street(String name) {
        for (int i = 0; i < main.streets.length; i++) {
            if (main.streets[i].name.equals(name)) {
                return i;
            }
        }
        fail("no street " + name);
        return -1;
    }

    /**
     * The overview shows the whole map: the initial scale, a size of MAX_COORD, level 0 and origin
     * 0, 0. Key 0, the reset command and zooming out past the first level all return here.
     */
    void assertOverview() {
        assertEquals(canvas.initScale, canvas.scale);
        assertEquals(MapCanvas.MAX_COORD, canvas.size);
        assertEquals(0, canvas.level);
        assertEquals(0, canvas.x);
        assertEquals(0, canvas.y);
    }

    /** Types text into the search box that key 5 opens and searches. */
    StreetList search(String text) throws Exception {
        // Key 5 on the canvas is what opens the SearchBox.
        key(Canvas.KEY_NUM5);
        SearchBox box = front(SearchBox.class);
        onEventThread(() -> box.setString(text));
        command(box, MobileMap.SEARCH_CMD);
        return front(StreetList.class);
    }

    /** The two records of the Settings store. */
    String stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Settings", false);
        // Keeps only the first byte of records 1 and 2 and prints them as "[a, b]". Opening with
        // false throws when the store does not exist yet.
        String records = Arrays.toString(new byte[] {rs.getRecord(1)[0], rs.getRecord(2)[0]});
        rs.closeRecordStore();
        return records;
    }

    /**
     * Runs an action on the emulator's event thread, where the phone presses keys, gives commands
     * and paints: no two paints then share marker, and no repaint races the emulator's own.
     */
    void onEventThread(Runnable action) throws Exception {
        // get blocks until the event thread has run the action and rethrows anything it threw,
        // wrapped, so an assertion or exception raised there fails the test.
        FutureTask<Void> task = new FutureTask<>(action, null);
        Display.getDisplay(main).callSerially(task);
        task.get();
    }

    void key(int keyCode) throws Exception {
        onEventThread(() -> canvas.keyPressed(keyCode));
    }

    /** Gives a command to the listener that the screen holds, as the phone does. */
    void command(Displayable d, Command c) throws Exception {
        // Displayable offers no public getter for its listener, so the emulator's own non-public
        // method is read by reflection.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        CommandListener l = (CommandListener) listener.invoke(d);
        onEventThread(() -> l.commandAction(c, d));
    }

    void select(Choice choice, int index) throws Exception {
        onEventThread(() -> choice.setSelectedIndex(index, true));
    }

    /** The colour that paint puts where the map point (mapX, mapY) lands. */
    int paintedAt(int mapX, int mapY) throws Exception {
        Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        onEventThread(() -> canvas.paint(image.getGraphics()));
        int[] rgb = new int[1];
        // Screen pixel = (map coordinate - view origin) * scale >> MAX_COORD_BITS, the same
        // mapping paint uses. The mask below drops the alpha byte, leaving 0xRRGGBB to compare
        // with the colour constants.
        image.getRGB(rgb, 0, 1, (mapX - canvas.x) * canvas.scale >> MapCanvas.MAX_COORD_BITS,
                     (mapY - canvas.y) * canvas.scale >> MapCanvas.MAX_COORD_BITS, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startLoadsTheSampleMapAndShowsTheOverview() {
        // The expected names are in alphabetical order, which the prefix run in SearchBox and
        // findStreet depend on.
        String[] names = {"больница", "вокзал", "железная дорога", "ленина", "лесная", "лесопарк",
                          "метро центральное", "площадь мира", "почта", "река быстрая", "садовая",
                          "театр", "центральная", "школьная"};
        assertEquals(names.length, main.streets.length);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], main.streets[i].name);
            for (Segment s : main.streets[i].segments) {
                assertNotNull(names[i], s);
            }
        }
        assertEquals(4, main.nObjects);
        for (int i = 0; i < main.nObjects; i++) {
            // Each entry of Objects indexes a street whose TypeLine is 7.
            assertEquals(7, main.streets[main.Objects[i]].TypeLine);
        }
        // Every cell of the grid holds only non-null segments.
        for (Segment[][] column : main.cells) {
            for (Segment[] cell : column) {
                for (Segment s : cell) {
                    assertNotNull(s);
                }
            }
        }
        assertEquals(2, main.nLevels);
        assertOverview();
    }

    @Test
    public void paintDrawsTheRoadsAtTheOverviewAndZoomedIn() throws Exception {
        assertEquals(MapCanvas.ROAD_COLOR, paintedAt(12000, 30000));
        key(Canvas.KEY_NUM3);
        // One zoom in changes the drawing: the point at 44000, 18000 is painted in ROAD_COLOR_MIN
        // rather than ROAD_COLOR.
        assertEquals(MapCanvas.ROAD_COLOR, paintedAt(45000, 32000));
        assertEquals(MapCanvas.ROAD_COLOR_MIN, paintedAt(44000, 18000));
    }

    @Test
    public void keys3And1ZoomInAndOut() throws Exception {
        key(Canvas.KEY_NUM3);
        assertEquals(canvas.initScale * 2, canvas.scale);
        assertEquals(MapCanvas.MAX_COORD >> 1, canvas.size);
        assertEquals(1, canvas.level);
        // Zooming in keeps the centre: the new x is MAX_COORD/2 - MAX_COORD/4 = MAX_COORD >> 2.
        assertEquals(MapCanvas.MAX_COORD >> 2, canvas.x);
        key(Canvas.KEY_NUM3);
        key(Canvas.KEY_NUM1);
        assertEquals(canvas.initScale * 2, canvas.scale);
        // In, in, out brings back the scale and x, but the size comes back one short of half the
        // map.
        assertEquals(MapCanvas.MAX_COORD >> 1, canvas.size + 1);
        assertEquals(MapCanvas.MAX_COORD >> 2, canvas.x);
        assertEquals(1, canvas.level);
        key(Canvas.KEY_NUM1);
        assertOverview();
        key(Canvas.KEY_NUM1);
        assertOverview();
        // Twenty presses reach the cap, a scale in [2^14, 2^15), and one more key 3 leaves it
        // unchanged.
        for (int i = 0; i < 20; i++) {
            key(Canvas.KEY_NUM3);
        }
        int cap = canvas.scale;
        assertTrue(cap >= 1 << 14 && cap < 1 << 15);
        key(Canvas.KEY_NUM3);
        assertEquals(cap, canvas.scale);
    }

    @Test
    public void panKeysMoveByAQuarterInsideTheMap() throws Exception {
        key(Canvas.KEY_NUM3);
        // After one zoom the size is MAX_COORD/2, so each pan step is MAX_COORD/8.
        int x = canvas.x, y = canvas.y, step = canvas.size >> 2;
        key(Canvas.KEY_NUM6);
        assertEquals(x + step, canvas.x);
        key(Canvas.KEY_NUM4);
        assertEquals(x, canvas.x);
        key(Canvas.KEY_NUM8);
        assertEquals(y + step, canvas.y);
        key(Canvas.KEY_NUM2);
        assertEquals(y, canvas.y);
        key(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(x + step, canvas.x);
        key(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(y + step, canvas.y);
        // From x = 3/8 of the map, four more steps would reach 7/8, past MAX_COORD - size = 1/2,
        // so the origin stops at the far edge.
        for (int i = 0; i < 4; i++) {
            key(canvas.getKeyCode(Canvas.RIGHT));
            key(canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals(MapCanvas.MAX_COORD - canvas.size, canvas.x);
        assertEquals(MapCanvas.MAX_COORD - canvas.size, canvas.y);
        // Five steps back would go below zero, so the origin stops at 0, 0.
        for (int i = 0; i < 5; i++) {
            key(canvas.getKeyCode(Canvas.LEFT));
            key(canvas.getKeyCode(Canvas.UP));
        }
        assertEquals(0, canvas.x);
        assertEquals(0, canvas.y);
    }

    @Test
    public void key0AndResetCommandReturnToTheOverview() throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The canvas must carry the reset command, or the command given below would not match a
        // real menu entry.
        assertTrue(((Vector<?>) commands.invoke(canvas)).contains(MobileMap.RESET_CMD));
        int lesnaya = street("лесная");
        onEventThread(() -> canvas.selectStreet(lesnaya));
        command(canvas, MobileMap.RESET_CMD);
        assertOverview();
        // The reset command returns to the overview but keeps the selection, while key 0 also
        // clears it to -1.
        assertEquals(lesnaya, canvas.selectedStreetIndex);
        key(Canvas.KEY_NUM3);
        key(Canvas.KEY_NUM0);
        assertOverview();
        assertEquals(-1, canvas.selectedStreetIndex);
    }

    @Test
    public void key9SwitchesNames() throws Exception {
        assertEquals(1, canvas.showNames);
        key(Canvas.KEY_NUM9);
        assertEquals(0, canvas.showNames);
        key(Canvas.KEY_NUM9);
        assertEquals(1, canvas.showNames);
    }

    @Test
    public void searchListsTheStreetsOfAPrefixAndSelectsOne() throws Exception {
        // The upper-case text still finds the stored lowercase names, and the list shows the run
        // in stored order.
        StreetList list = search("ЛЕС");
        assertEquals(2, list.size());
        assertEquals("лесная", list.getString(0));
        assertEquals("лесопарк", list.getString(1));
        command(list, MobileMap.SELECT_CMD);
        assertSame(canvas, front(MapCanvas.class));
        assertEquals(street("лесная"), canvas.selectedStreetIndex);
        assertTrue(canvas.scale > canvas.initScale);
        // The selected street is drawn in SELECTION_COLOR at a point on лесная.
        assertEquals(MapCanvas.SELECTION_COLOR, paintedAt(10000, 27000));

        list = search("ЛЕН");
        assertEquals(1, list.size());
        command(list, MobileMap.BACK_CMD);
        front(MapCanvas.class);
        // After Back from the list, no street is selected, although лесная was selected before.
        assertEquals(-1, canvas.selectedStreetIndex);

        // No name starts with this text, so the list is empty, and Select on it selects nothing.
        list = search("ЯЯ");
        assertEquals(0, list.size());
        command(list, MobileMap.SELECT_CMD);
        front(MapCanvas.class);
        assertEquals(-1, canvas.selectedStreetIndex);
    }

    @Test
    public void objectsListsThePointObjectsAndSelectsOne() throws Exception {
        key(Canvas.KEY_NUM7);
        StreetList list = front(StreetList.class);
        assertEquals(4, list.size());
        assertEquals("больница", list.getString(0));
        assertEquals("почта", list.getString(2));
        select(list, 2);
        command(list, MobileMap.SELECT_CMD);
        front(MapCanvas.class);
        assertEquals(street("почта"), canvas.selectedStreetIndex);
        // The view is 0xFFF wide, so an origin of 37000 - 0x7FF puts the point at 37000, 27000 in
        // its centre.
        assertEquals(37000 - 0x7FF, canvas.x);
        assertEquals(27000 - 0x7FF, canvas.y);

        // A map without objects gives an empty list, where Назад and Выбрать select nothing.
        main.nObjects = 0;
        for (Command c : new Command[] {MobileMap.BACK_CMD, MobileMap.SELECT_CMD}) {
            key(Canvas.KEY_NUM7);
            list = front(StreetList.class);
            command(list, c);
            front(MapCanvas.class);
            assertEquals(-1, canvas.selectedStreetIndex);
        }
    }

    @Test
    public void fontSettingsAreSavedAndReadBack() throws Exception {
        // A fresh store already holds [1, 2] once the MIDlet has started.
        assertEquals("[1, 2]", stored());

        command(canvas, MobileMap.OPTIONS_CMD);
        OptionsList options = front(OptionsList.class);
        command(options, MobileMap.SELECT_CMD);
        OptionDisplay fonts = front(OptionDisplay.class);
        assertEquals(0, fonts.fonts1.getSelectedIndex());
        assertEquals(1, fonts.fonts2.getSelectedIndex());
        select(fonts.fonts1, 1);
        // Back keeps the chosen font in memory but leaves the store as it was; only Save writes
        // it, below.
        command(fonts, MobileMap.BACK_CMD);
        assertSame(options, front(OptionsList.class));
        assertEquals(1, main.Option_ShowFont1);
        assertEquals("[1, 2]", stored());

        command(options, MobileMap.SELECT_CMD);
        fonts = front(OptionDisplay.class);
        select(fonts.fonts1, 1);
        select(fonts.fonts2, 0);
        command(fonts, MobileMap.SAVE_CMD);
        front(OptionsList.class);
        assertEquals("[2, 1]", stored());

        // A new MobileMap reads the saved values back. The paint then gives the canvas fonts of
        // matching sizes.
        MobileMap again = new MobileMap();
        assertEquals(2, again.Option_ShowFont1);
        assertEquals(1, again.Option_ShowFont2);
        paintedAt(0, 0);
        assertEquals(Font.SIZE_MEDIUM, canvas.font.getSize());
        assertEquals(Font.SIZE_SMALL, canvas.fontMed.getSize());
    }

    @Test
    public void helpAndAboutShowTheirTextAndReturnToTheMap() throws Exception {
        Command[] commands = {MobileMap.HELP_CMD, MobileMap.ABOUT_CMD};
        String[] texts = {Locale.HELP_TEXT, Locale.ABOUT_TEXT};
        for (int i = 0; i < 2; i++) {
            command(canvas, commands[i]);
            Alert alert = front(Alert.class);
            assertEquals(texts[i], alert.getString());
            command(alert, Alert.DISMISS_COMMAND);
            assertSame(canvas, front(MapCanvas.class));
        }
    }

    @Test
    public void quitDestroysTheMidlet() throws Exception {
        command(canvas, MobileMap.QUIT_CMD);
        // Quitting leaves the emulator with a different current MIDlet, or none.
        assertNotEquals(main, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void findStreetGivesTheFirstNameNotBelowThePrefix() {
        // "а" sorts below every name and gives 0. "лез" falls between "железная дорога" and
        // "ленина" and gives ленина. "я" sorts above them all and gives the array length.
        assertEquals(0, main.findStreet("а"));
        assertEquals(street("ленина"), main.findStreet("лез"));
        assertEquals(street("лесная"), main.findStreet("лесная"));
        assertEquals(main.streets.length, main.findStreet("я"));
    }

    @Test
    public void decodeStringReadsWindows1251Cyrillic() {
        assertEquals("ЁёАЯаяA", Locale.decodeString(new byte[] {(byte) 0xA8, (byte) 0xB8,
            (byte) 0xC0, (byte) 0xDF, (byte) 0xE0, (byte) 0xFF, 'A'}));
    }

    @Test
    public void levelsFollowTheScale() {
        assertEquals(0, canvas.minLevelScale[0]);
        // Level 1 begins at the initial scale but needs a scale strictly above it: initScale
        // itself stays on level 0, and initScale + 1 is on level 1.
        assertEquals(canvas.initScale, canvas.minLevelScale[1]);
        canvas.scale = canvas.initScale;
        canvas.setLevel();
        assertEquals(0, canvas.level);
        canvas.scale = canvas.initScale + 1;
        canvas.setLevel();
        assertEquals(1, canvas.level);
    }

    @Test
    public void selectStreetZoomsOntoItsBox() throws Exception {
        onEventThread(() -> canvas.selectStreet(street("почта")));
        // A point object zooms to 16 times the initial scale with a view 0xFFF wide.
        assertEquals(canvas.initScale << 4, canvas.scale);
        assertEquals(0xFFF, canvas.size);
        assertEquals(1, canvas.level);

        // Школьная has two segments, 22000..30000 x 33000..42000 in all.
        onEventThread(() -> canvas.selectStreet(street("школьная")));
        assertEquals(canvas.initScale << 2, canvas.scale);
        assertEquals(MapCanvas.MAX_COORD >> 2, canvas.size);
        // The view is centred on the box: x = 26000 - size/2 and y = 37500 - size/2.
        assertEquals(26000 - (canvas.size >> 1), canvas.x);
        assertEquals(37500 - (canvas.size >> 1), canvas.y);

        // Лесная cut to 100 units zooms in as far as key 3 can and no further.
        Segment lesnaya = main.streets[street("лесная")].segments[0];
        // Shortening the first segment in place makes the box 100 units wide, so the zoom runs
        // into the same cap as key 3. It stays centred on 20050.
        lesnaya.x = new short[] {20000, 20100};
        lesnaya.y = new short[] {20000, 20000};
        onEventThread(() -> canvas.selectStreet(street("лесная")));
        assertTrue(canvas.scale >= 1 << 14 && canvas.scale < 1 << 15);
        assertEquals(20050 - (canvas.size >> 1), canvas.x);
    }
}
