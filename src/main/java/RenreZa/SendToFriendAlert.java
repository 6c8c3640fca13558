/*
 * Shows the send-to-friend instructions, formatted with the OK label, in an alert that stays until
 * OK is chosen; OK or SCREEN then opens screen 14. getSingleton rebuilds the alert only when the
 * interface language changes.
 */
package RenreZa;

import Reg.Registrator;
import Reg.Util;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class SendToFriendAlert extends Alert implements CommandListener
{
	private String language="";
	private static SendToFriendAlert instance=null;
	public static SendToFriendAlert getSingleton(Registrator registrator)
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new SendToFriendAlert(registrator);
		instance.language=Resources.currentLanguage;
		return instance;
	}
	
	public SendToFriendAlert(Registrator registrator)
	{
		super(Resources.MENU_SEND_TO_FRIEND);
		this.setString(Util.format(Resources.TEXT_SEND_TO_FRIEND,
								   new String[]{Resources.BTN_OK}));
		// FOREVER keeps the instructions up until the user presses OK, so screen 14 is reached
		// only through commandAction.
		setTimeout(Alert.FOREVER);
		addCommand(new Command(Resources.BTN_OK, Command.OK, 1));
		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		if (commandType==Command.OK || commandType==Command.SCREEN)
		{
			WindowsManager.switchDisplay(14);
		}
	}
}
