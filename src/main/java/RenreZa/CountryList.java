/*
 * Lists the registrator's countries by name and, on selection, stores the chosen country, sets the
 * interface language from its code and moves on to the next screen. The withCancel flag decides
 * three things: the title, whether a Cancel command exists, and which arguments go to the
 * follow-up screen. getSingleton rebuilds the list when either withCancel or the interface
 * language differs from the cached instance.
 */
package RenreZa;

import Reg.CountryShort;
import Reg.Registrator;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class CountryList extends List implements CommandListener
{
	private String language="";
	private static CountryList instance=null;
	private Registrator registrator=null;
	private boolean withCancel=false;
	/**
	 * withCancel is part of the cache key because it changes the title, the commands and the later
	 * navigation; reusing a list built with the other flag would show the wrong ones.
	 */
	public static CountryList getSingleton(Registrator registrator, boolean withCancel)
	{
		if (instance==null || 
			instance.withCancel!=withCancel ||
			instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new CountryList(registrator, withCancel);
		instance.language=Resources.currentLanguage;
		return instance;
	}

	public CountryList(Registrator registrator, boolean withCancel)
	{
		super(null, Choice.IMPLICIT);
		this.withCancel=withCancel;
		if (withCancel)
		{
			this.setTitle(Resources.WND_TITLE_COUNTRY_LIST);
		}else
		{
			// Without Cancel the title joins the Russian and English titles with a slash.
			this.setTitle(Resources.WND_TITLE_COUNTRY_LIST_RU+"/"+Resources.WND_TITLE_COUNTRY_LIST_EN);
		}
		
		this.registrator=registrator;
		// Entries are appended in Vector order, so a list index equals an index into
		// getCountriesList, and setCountry(getSelectedIndex()) below depends on that.
		Vector cl=registrator.getCountriesList();
		for (int i=0; i<cl.size(); i++)
			this.append(((CountryShort)cl.elementAt(i)).name(), null);
		Command okCommand=new Command(Resources.BTN_OK, Command.OK, 1);
		this.addCommand(okCommand);
		this.setSelectCommand(okCommand);
		if (withCancel)
			this.addCommand(new Command(Resources.BTN_CANCEL, Command.CANCEL, 1));
		this.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		if (commandType==Command.OK || commandType==Command.SCREEN || commandType==Command.ITEM)
		{
			// If setCountry returns false, the app quits instead of going to another screen.
			if (registrator.setCountry(this.getSelectedIndex()))
			{
				// The country code is wrapped in commas and searched in a comma-delimited list, so
				// only whole codes match: code "kz" finds ",kz," and loads Russian, while a code
				// absent from the list loads English.
				Resources.loadInterfaceLanguage((",ru_a,ru,az,am,by,ge,kz,kg,md,tj,tm,uz,ua,".indexOf(","+registrator.getCountryInfo().code()+",")!=-1)?Resources.MENU_LANGUAGE_RU:Resources.MENU_LANGUAGE_EN);
				// A non-empty activation key leads to screen 12; otherwise screen 17 gets 100,
				// withCancel, its negation and the registrator's error code.
				if (registrator.getActivationKey().compareTo("")!=0)
					WindowsManager.switchDisplay(12);
				else
					WindowsManager.switchDisplay(17, 100, withCancel, !withCancel, registrator.getErrorCode());
			}else
				WindowsManager.quitApp();
		}else if (commandType==Command.CANCEL)
			WindowsManager.switchDisplay(4);
		else if (commandType==Command.EXIT)
			WindowsManager.quitApp();
	}
}
