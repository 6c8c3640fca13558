/*
 * Offers the interface languages as a two-entry implicit list, English first and then Russian.
 * Selecting one loads it through Resources.loadInterfaceLanguage and returns to screen 4, while
 * Back returns to that screen without changing the language.
 */
package RenreZa;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class LanguageList extends List implements CommandListener
{
	private String language="";
	private static LanguageList instance=null;
	public static LanguageList getSingleton()
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new LanguageList();
		instance.language=Resources.currentLanguage;
		return instance;
	}

	public LanguageList()
	{
		super(null, Choice.IMPLICIT);
		// These are the same MENU_LANGUAGE strings that loadInterfaceLanguage receives elsewhere,
		// so the displayed text can be passed to it directly.
		String[] items ={Resources.MENU_LANGUAGE_EN, Resources.MENU_LANGUAGE_RU};
		for (int i=0; i<items.length; i++)
			append(items[i], null);
		this.addCommand(new Command(Resources.BTN_SELECT, Command.OK, 1));
		this.addCommand(new Command(Resources.BTN_BACK, Command.BACK, 1));
		this.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		// No select command is set, so an implicit selection arrives as List.SELECT_COMMAND, whose
		// type is SCREEN; that is why SCREEN is handled here.
		if (commandType==Command.OK || commandType==Command.SCREEN || commandType==Command.ITEM)
		{
            // Loading a language changes Resources.currentLanguage, so every getSingleton called
            // after this builds fresh screens with the new labels.
            Resources.loadInterfaceLanguage(this.getString(this.getSelectedIndex()));
            WindowsManager.switchDisplay(4);
		}else if (commandType==Command.BACK)
			WindowsManager.switchDisplay(4);
	}
}
