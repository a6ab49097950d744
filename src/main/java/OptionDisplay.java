/*
 * Form that edits the street and object font settings and writes them back through
 * MobileMap.SaveOptions. Only option number 1 builds controls. Any command returns to the options
 * list, and only Save with option 1 changes and stores the values.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class OptionDisplay extends Form implements CommandListener {

OptionsList    oplist;
MobileMap      main;
int            num_option;  
ChoiceGroup    fonts1,fonts2,ShowNames;
String[] fonts_elements={
		"Мелкий", "Средний"
	};

String[] Names={
		"Показывать назв. парков","Показывать назв. улиц","Показывать назв. площадей","Показывать назв. объектов","Показывать назв. метро"
	};


    OptionDisplay(OptionsList opt, int num_option,String name_option) {
		super(name_option);
		oplist = opt;
		main= oplist.canvas.main;
		this.num_option=num_option;

		if(num_option==1){ 
			fonts1 = new ChoiceGroup("Шрифт улиц", Choice.EXCLUSIVE, fonts_elements, null);
			// A stored value of 1 selects the first entry and any other value selects the second;
			// saving maps back as index plus one, so 0 becomes 1 and 1 becomes 2.
			if(main.Option_ShowFont1==1) fonts1.setSelectedIndex(0,true);  
			else fonts1.setSelectedIndex(1,true); 
			append(fonts1);
			fonts2 = new ChoiceGroup("Шрифт объектов", Choice.EXCLUSIVE, fonts_elements, null);
			if(main.Option_ShowFont2==1) fonts2.setSelectedIndex(0,true);  
			else fonts2.setSelectedIndex(1,true); 
			append(fonts2);
		}

		setCommandListener(this);
		addCommand(MobileMap.BACK_CMD);    
		addCommand(MobileMap.SAVE_CMD);    

		Display.getDisplay(oplist.canvas.main).setCurrent(this);
   }


public void commandAction(Command c, Displayable d) {
	if(c==MobileMap.SAVE_CMD){
		if(num_option==1){
			main.Option_ShowFont1=(byte)(fonts1.getSelectedIndex() + 1);  
			main.Option_ShowFont2=(byte)(fonts2.getSelectedIndex() + 1);  
			main.SaveOptions();
		}
	}

    // This runs for Back as well as Save, so Back discards the form's changes.
    Display.getDisplay(oplist.canvas.main).setCurrent(oplist);

}

}
