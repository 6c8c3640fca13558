/*
 * Reports the result of sending to a friend with either the success text or the failure text, then
 * returns to screen 4 on OK. getSingleton keys its cache on the success flag and the language, so
 * each outcome gets its own message.
 */
package RenreZa;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class SentToFriendAlert extends Alert implements CommandListener
{
	private boolean success=false;
	private String language="";
	private static SentToFriendAlert instance=null;
	public static SentToFriendAlert getSingleton(boolean success)
	{
		// The success flag is part of the key because the message is set at construction; without
		// it a cached instance could show the wrong result.
		if (instance==null || instance.success!=success || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new SentToFriendAlert(success);
		instance.language=Resources.currentLanguage;
		return instance;
	}
	
	public SentToFriendAlert(boolean success)
	{
		super(Resources.MENU_SEND_TO_FRIEND);
		this.success=success;
		this.setString(success?Resources.TEXT_SENT_TO_FRIEND_OK:Resources.TEXT_SENT_TO_FRIEND_FAILED);
		// Once the 3000 ms timeout ends, MIDP delivers Alert.DISMISS_COMMAND, which has type OK,
		// to this listener, so the timeout also leads to screen 4.
		setTimeout(3000);
		addCommand(new Command(Resources.BTN_OK, Command.OK, 1));
		this.setCommandListener(this);
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		if (commandType==Command.OK || commandType==Command.SCREEN)
			WindowsManager.switchDisplay(4);
	}
}
