/*
 * Shows the registrator's activation key as the text of an alert that stays up until OK is chosen;
 * OK or SCREEN then switches WindowsManager to screen 4. getSingleton caches the alert and
 * rebuilds it only when the interface language changes.
 */
package RenreZa;

import Reg.Registrator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class GameCodeAlert extends Alert implements CommandListener
{
	private String language="";
	private static GameCodeAlert instance=null;
	public static GameCodeAlert getSingleton(Registrator registrator)
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new GameCodeAlert(registrator);
		instance.language=Resources.currentLanguage;
		return instance;
	}

    public GameCodeAlert(Registrator registrator)
    {
        super(Resources.WND_TITLE_ACTIVATE);
        // The key is read once at construction, so a cached instance shows the key as it was then,
        // until a language change rebuilds the alert.
        this.setString(registrator.getActivationKey());
        this.setTimeout(Alert.FOREVER);
        this.addCommand(new Command(Resources.BTN_OK, Command.OK, 1));
        this.setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		if (commandType==Command.OK || commandType==Command.SCREEN)
			WindowsManager.switchDisplay(4);
	}
}
