/*
 * Asks for the start of a street name over the map canvas and puts itself in front once built. The
 * search command opens a StreetList over the run of names that begin with the lowercased text, and
 * any other command returns to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SearchBox extends TextBox implements CommandListener {
    MapCanvas canvas;

    SearchBox(MapCanvas canvas) {
        // The box starts empty and takes at most 32 characters of any kind.
        super(Locale.SEARCH_PATTERN, "", 32, TextField.ANY);
        this.canvas = canvas;
		setCommandListener(this);
		addCommand(MobileMap.BACK_CMD);
		addCommand(MobileMap.SEARCH_CMD);
		Display.getDisplay(canvas.main).setCurrent(this);
	}

    /**
     * Lists the consecutive streets whose names start with the typed text, lowercased as the
     * stored names are.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == MobileMap.SEARCH_CMD) {
            MobileMap main = canvas.main;
            String prefix = main.toLowerCaseRUS(getString());
            int from = main.findStreet(prefix);
            int till = from;
            // The names are scanned from the index findStreet gives. The scan stops at the first
            // name without the prefix or at the array end, so when the name at from does not
            // match, till equals from and the list is empty.
            while (till < main.streets.length && main.streets[till].name.startsWith(prefix)) {
                till++;
            }
            new StreetList(canvas, from, till);
        } else {
            Display.getDisplay(canvas.main).setCurrent(canvas);
        }
    }
}
