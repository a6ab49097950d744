/*
 * Shows either a range of street names from a search or the streets whose line type is 7, then
 * reports the chosen street index to the map canvas and returns to it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class StreetList extends List implements CommandListener {
    MapCanvas canvas;
    int       index;

    StreetList(MapCanvas canvas, int from, int till) {
        super("Результат поиска", List.IMPLICIT);
        this.canvas = canvas;
        // index holds the first shown street for search results and -1 for the object list, and
        // commandAction uses it to choose how a row maps to a street.
        index = from;
        Street[] streets = canvas.main.streets;
        for (int i = from; i < till; i++) {
            append(streets[i].name, null);
        }
		setCommandListener(this);
		addCommand(MobileMap.BACK_CMD);
		addCommand(MobileMap.SELECT_CMD);
		Display.getDisplay(canvas.main).setCurrent(this);
	}

    StreetList(MapCanvas canvas) {
        super("Список объектов", List.IMPLICIT);
        this.canvas = canvas;
        index = -1;
        for (int i = 0; i < canvas.main.nObjects; i++) {
            append(canvas.main.streets[canvas.main.Objects[i]].name, null);
        }
		setCommandListener(this);
		addCommand(MobileMap.BACK_CMD);
		addCommand(MobileMap.SELECT_CMD);
		Display.getDisplay(canvas.main).setCurrent(this);

	}

    public void commandAction(Command c, Displayable d) {
        if (this.getSelectedIndex() < 0) {
            // An empty list has no selection, so no street is selected.
            index = -1;
        }
        else if(index == -1){
			index = canvas.main.Objects[this.getSelectedIndex()];
		}
		else {
			// Search mode adds the row to the range start, so from 12 and row 3 select street 15.
			index += this.getSelectedIndex();
		}
        // Back passes -1 in place of the computed index.
        canvas.selectStreet((c == MobileMap.BACK_CMD) ? -1 : index);
        Display.getDisplay(canvas.main).setCurrent(canvas);
    }
}
