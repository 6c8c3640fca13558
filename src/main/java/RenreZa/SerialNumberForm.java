/*
 * Takes a serial number of up to 12 characters and checks it with registrator.checkSerial. A valid
 * number leads to screen 9, an invalid one to screen 10, and Cancel returns to screen 4.
 * getSingleton reuses the text box while the language stays the same, so entered text persists
 * between visits.
 */
package RenreZa;

import Reg.Registrator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SerialNumberForm extends TextBox implements CommandListener
{
    private Registrator registrator=null;
	private String language="";
	private static SerialNumberForm instance=null;
	
	public static SerialNumberForm getSingleton(Registrator registrator)
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new SerialNumberForm(registrator);
		instance.language=Resources.currentLanguage;
		return instance;
	}

    public SerialNumberForm(Registrator registrator)
    {
        // TextField.ANY allows any characters, and the maximum size of 12 caps what checkSerial
        // can receive.
        super(Resources.WND_TITLE_SERIAL_NUMBER, "", 12, TextField.ANY);
        this.registrator=registrator;
        this.addCommand(new Command(Resources.BTN_OK,		Command.OK,		1));
        this.addCommand(new Command(Resources.BTN_CANCEL,	Command.CANCEL,	1));
        this.setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		if (commandType==Command.OK || commandType==Command.SCREEN)
		{
			// checkSerial is called with 0 as its second argument, and its boolean result alone
			// picks the follow-up screen.
			if(registrator.checkSerial(this.getString(), 0))
			{
				WindowsManager.switchDisplay(9);
			}else
				WindowsManager.switchDisplay(10);
		}else if (commandType==Command.CANCEL)
			WindowsManager.switchDisplay(4);
	}
}
