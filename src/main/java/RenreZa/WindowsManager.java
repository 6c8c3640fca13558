package RenreZa;

import Reg.Registrator;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the registration windows by number:
 * 1 the game, 2 and 3 the country list without and with Cancel, 4 (and 6) the activation menu,
 * 7 activation in progress, 8 serial number, 9 and 10 serial number right and wrong, 11 language,
 * 12 game code, 13 to 16 send to a friend (about, phone number, sent, not sent), 17 error, 18 help,
 * 100 where registration starts: the activation menu once a country is chosen, else the country list.
 */
public final class WindowsManager
{
	private static Displayable game=null;
	private static MIDlet midlet=null;
	private static Registrator registrator=null;

	/** game: the window that number 1 goes back to. */
	public static void init(Displayable game, MIDlet midlet, Registrator registrator)
	{
		WindowsManager.game=game;
		WindowsManager.midlet=midlet;
		WindowsManager.registrator=registrator;
	}

	public static void switchDisplay(int display)
	{
		switchDisplay(display, 100, display==3, false, 0);
	}

	/**
	 * withCancel: the country list's Cancel. For the error window: code is the library's error code,
	 * which picks its text, russian asks for the text in both languages, and next is the window its
	 * OK shows.
	 */
	public static void switchDisplay(int display, int next, boolean withCancel, boolean russian, int code)
	{
		Displayable window=null;
		switch (display)
		{
			case 1: window=game; break;
			case 2: case 3: window=CountryList.getSingleton(registrator, withCancel); break;
			case 4: case 6: window=ActivateForm.getSingleton(registrator); break;
			case 7: window=FormActivateInProgress.getSingleton(registrator); break;
			case 8: window=SerialNumberForm.getSingleton(registrator); break;
			case 9: window=SerialNumberRightAlert.getSingleton(); break;
			case 10: window=new BaseAlert(Resources.WND_TITLE_SERIAL_NUMBER, Resources.TEXT_SERIAL_NUMBER_WRONG, null, AlertType.ERROR, 8); break;
			case 11: window=LanguageList.getSingleton(); break;
			// 12 and 18 are built anew: they show what the chosen country gives, which can change
			// while the language stays
			case 12: window=new GameCodeAlert(registrator); break;
			case 13: window=SendToFriendAlert.getSingleton(registrator); break;
			case 14: window=SendToFriendForm.getSingleton(registrator); break;
			case 15: case 16: window=SentToFriendAlert.getSingleton(display==15); break;
			case 17: window=ErrorAlert.getSingleton(code, russian, next); break;
			case 18: window=new HelpAlert(registrator); break;
			case 100:
				switchDisplay((registrator.getCountryInfo().id().compareTo("-1")!=0)?4:2);
				return;
		}
		Display.getDisplay(midlet).setCurrent(window);
	}

	/** Opens the link in the phone's browser, closing the game first where the phone asks for that. */
	public static void goToUrl(String url)
	{
		try
		{
			if (midlet.platformRequest(url))
				quitApp();
		}catch (Exception e){}
	}

	public static void quitApp()
	{
		midlet.notifyDestroyed();
	}
}
