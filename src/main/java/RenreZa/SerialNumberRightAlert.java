/*
 * Confirms a correct serial number with a short alert and then switches WindowsManager to screen
 * 1. getSingleton rebuilds it only when the interface language changes.
 */
package RenreZa;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SerialNumberRightAlert extends Alert implements CommandListener
{
	private String language="";
	private static SerialNumberRightAlert instance=null;
	public static SerialNumberRightAlert getSingleton()
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new SerialNumberRightAlert();
		instance.language=Resources.currentLanguage;
		return instance;
	}

	public SerialNumberRightAlert()
	{
		super(Resources.WND_TITLE_SERIAL_NUMBER);
		this.setString(Resources.TEXT_SERIAL_NUMBER_RIGHT);
		// When the 3000 ms timeout expires, Alert.DISMISS_COMMAND (type OK) reaches commandAction,
		// so the timeout and the OK button both go to screen 1.
		setTimeout(3000);
		addCommand(new Command(Resources.BTN_OK, Command.OK, 1));
		this.setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		if (commandType==Command.OK || commandType==Command.SCREEN)
			WindowsManager.switchDisplay(1);
	}
}
