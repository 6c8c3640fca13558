/*
 * Collects a phone number of up to 20 characters and passes it to registrator.sendFriendSms. The
 * outcome decides the next screen: 15 when the call returns true, 16 when it returns false, and
 * screen 4 on Cancel. getSingleton reuses the text box while the language stays the same, so
 * previously entered digits remain in it.
 */
package RenreZa;

import Reg.Registrator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SendToFriendForm extends TextBox implements CommandListener
{
    private Registrator registrator=null;
	private String language="";
	private static SendToFriendForm instance=null;
	
	public static SendToFriendForm getSingleton(Registrator registrator)
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new SendToFriendForm(registrator);
		instance.language=Resources.currentLanguage;
		return instance;
	}

    public SendToFriendForm(Registrator registrator)
    {
        // PHONENUMBER limits input to phone-number characters, and the maximum size of 20 caps the
        // number's length.
        super(Resources.MENU_SEND_TO_FRIEND, "", 20, TextField.PHONENUMBER);
        this.registrator=registrator;
        this.addCommand(new Command(Resources.BTN_OK,		Command.OK,		1));
        this.addCommand(new Command(Resources.BTN_CANCEL,	Command.CANCEL,	1));
        this.setCommandListener(this);
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		if (commandType==Command.OK || commandType==Command.SCREEN)
		{
			// The second argument is passed as false; the boolean result alone picks the follow-up
			// screen.
			if(registrator.sendFriendSms(this.getString(), false))
			{
				WindowsManager.switchDisplay(15);				
			}else
				WindowsManager.switchDisplay(16);
		}else if (commandType==Command.CANCEL)
			WindowsManager.switchDisplay(4);
	}
}
