/*
 * Shows a modal alert whose text Util.format builds from the activation template, filled in order
 * with the OK label, the serial-number menu label and the registration price of the registrator's
 * current country. getSingleton caches the alert and rebuilds it only when the interface language
 * changes. OK or SCREEN starts a ThreadActivate, and CANCEL returns to WindowsManager screen 6.
 */
package RenreZa;

import Reg.Registrator;
import Reg.Util;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ActivateTextAlert extends Alert implements CommandListener
{
    private Registrator registrator=null;
	private String language="";
	private static ActivateTextAlert instance=null;
	public static ActivateTextAlert getSingleton(Registrator registrator)
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new ActivateTextAlert(registrator);
		instance.language=Resources.currentLanguage;
		return instance;
	}

    public ActivateTextAlert(Registrator registrator)
    {
        // The price is read once here; a cached instance keeps this text until a language change
        // causes a rebuild.
        super(	Resources.WND_TITLE_ACTIVATE,
				Util.format(Resources.TEXT_ACTIVATE_FORM,
						new String[]{Resources.BTN_OK,
									 Resources.MENU_SERIAL_NUMBER,
									 registrator.getCountryInfo().priceReg()}),
				null,	null);

        this.registrator=registrator;
        // FOREVER keeps the alert up until the user picks OK or Cancel, so the choice is never
        // skipped by a timeout.
        this.setTimeout(Alert.FOREVER);
        this.addCommand(new Command(Resources.BTN_OK,			Command.OK,		0));
        this.addCommand(new Command(Resources.BTN_CANCEL,		Command.CANCEL,	0));
		this.setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		if (commandType==Command.OK || commandType==Command.SCREEN)
		{
			ThreadActivate activate=new ThreadActivate(registrator);
			activate.start();
		}else if (commandType==Command.CANCEL)
			WindowsManager.switchDisplay(6);
	}
}
