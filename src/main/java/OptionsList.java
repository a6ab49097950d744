/*
 * Settings menu with a single font entry; Select on that entry opens the font form, and any other
 * command goes back to the map canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class OptionsList extends List implements CommandListener {
    MapCanvas canvas;
    int       index;

    OptionsList(MapCanvas canvas) {
        super("Настройки", List.IMPLICIT);
        this.canvas = canvas;
        append("Настроить шрифт", null);
 		setCommandListener(this);
		addCommand(MobileMap.BACK_CMD);
		addCommand(MobileMap.SELECT_CMD);
		Display.getDisplay(canvas.main).setCurrent(this);

	}

    /**
     * getSelectedIndex is 0 for the only item, so the switch has one case; any entries added above
     * need matching cases here.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == MobileMap.SELECT_CMD) {
			switch(getSelectedIndex()){
			case 0: {
                            new OptionDisplay(this, 1,"Настройка шрифтов");
                            break;
									}
			}

        } else {
            Display.getDisplay(canvas.main).setCurrent(canvas);
        }
    }
}
