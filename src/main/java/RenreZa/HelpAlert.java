/*
 * Builds the help alert through BaseAlert with a single OK command. Util.format fills the help
 * template in this order: country name, change-country label, OK label, activate label,
 * serial-number label, registration price. getSingleton rebuilds the alert only when the interface
 * language changes, so country-dependent text is fixed at construction.
 */
package RenreZa;

import Reg.Registrator;
import Reg.Util;

import javax.microedition.lcdui.Command;

public class HelpAlert extends BaseAlert
{
	private String language="";
	private static HelpAlert instance=null;
	public static HelpAlert getSingleton(Registrator registrator)
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new HelpAlert(registrator);
		instance.language=Resources.currentLanguage;
		return instance;
	}

	public HelpAlert(Registrator registrator)
	{
		super(Resources.MENU_HELP,
				   Util.format(Resources.TEXT_HELP,
						new String[]{
							registrator.getCountryInfo().name(),
							Resources.MENU_CHANGE_COUNTRY,
							Resources.BTN_OK,
							Resources.MENU_ACTIVATE_GAME,
							Resources.MENU_SERIAL_NUMBER,
							registrator.getCountryInfo().priceReg()}),
				null, null, 4, new Command[]{
					new Command(Resources.BTN_OK, Command.OK, 1)
				});
	}
}
