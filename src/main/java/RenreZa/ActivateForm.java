/*
 * Builds the main activation menu as an implicit list of Resources strings, leaving out the
 * send-to-friend and more-games entries when the registrator has no matching link. getSingleton
 * keeps one cached instance and rebuilds it whenever Resources.currentLanguage differs from the
 * language stamped on it, so the labels follow the interface language. commandAction matches the
 * chosen entry's text against the same Resources strings and then does one of four things: start a
 * ThreadActivate, switch WindowsManager to a numbered screen, open the more-games link, or quit
 * the app.
 */
package RenreZa;

import Reg.Registrator;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ActivateForm extends List implements CommandListener
{
	private static ActivateForm instance=null;
	private String language="";
	public static ActivateForm getSingleton(Registrator registrator)
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new ActivateForm(registrator);
		instance.language=Resources.currentLanguage;
		return instance;
	}
	
    private Registrator registrator=null;
    public ActivateForm(Registrator registrator)
    {
    	super(Resources.WND_TITLE_ACTIVATE, Choice.IMPLICIT);
    	this.registrator=registrator;
    	buildMenu(registrator);
		this.addCommand(new Command(Resources.BTN_EXIT, Command.EXIT, 1));
		Command okCommand=new Command(Resources.BTN_SELECT, Command.OK, 1);
        this.addCommand(okCommand);
		// Making the OK command the select command means that choosing an entry reaches
		// commandAction with type OK, just like the Select soft key.
		this.setSelectCommand(okCommand);
		this.setCommandListener(this);
    }

    private void buildMenu(Registrator registrator)
    {
		String moreGamesLink=registrator.getMoreGamesLink();
		String gameLink=registrator.getGameLink();
		// A null slot marks an entry to leave out, and the loop below appends only non-null
		// strings, so list indices shift; commandAction therefore matches entries by text, not by
		// position.
		String[] items ={Resources.MENU_ACTIVATE_GAME,
						 Resources.MENU_SERIAL_NUMBER,
						 Resources.MENU_CHANGE_COUNTRY,
						 Resources.MENU_INTERFACE_LANGUAGE,
						 (gameLink!=null && gameLink.compareTo("")!=0)?Resources.MENU_SEND_TO_FRIEND:null,
						 (moreGamesLink==null || moreGamesLink.compareTo("")==0)?null:Resources.MENU_MORE_GAMES,
						 Resources.MENU_HELP,
						 Resources.BTN_EXIT};

		for (int i=0;i<items.length;i++)
			if (items[i]!=null) append(items[i],null);
    }

    public final void commandAction(Command command, Displayable displayable)
	{
		int commandType=command.getCommandType();
		// SCREEN and ITEM are accepted alongside OK, so any way the platform reports a selection
		// leads to the same dispatch.
		if (commandType==Command.OK || commandType==Command.SCREEN || commandType==Command.ITEM)
		{
			// Entries are identified by their displayed text, so if two Resources strings had
			// equal text, the first matching branch below would win.
			String item=this.getString(this.getSelectedIndex());
			if (item.compareTo(Resources.MENU_ACTIVATE_GAME)==0)
			{
				// ThreadActivate is started with start(), so this callback returns without waiting
				// for activation to finish.
				ThreadActivate activate=new ThreadActivate(registrator);
				activate.start();
			}else if (item.compareTo(Resources.MENU_SERIAL_NUMBER)==0)
				WindowsManager.switchDisplay(8);
			else if (item.compareTo(Resources.MENU_CHANGE_COUNTRY)==0)
				WindowsManager.switchDisplay(3);
			else if (item.compareTo(Resources.MENU_INTERFACE_LANGUAGE)==0)
				WindowsManager.switchDisplay(11);
			else if (item.compareTo(Resources.MENU_SEND_TO_FRIEND)==0)
				WindowsManager.switchDisplay(13);
			else if (item.compareTo(Resources.MENU_MORE_GAMES)==0)
				WindowsManager.goToUrl(registrator.getMoreGamesLink());
			else if (item.compareTo(Resources.MENU_HELP)==0)
				WindowsManager.switchDisplay(18);
			else if (item.compareTo(Resources.BTN_EXIT)==0)
				WindowsManager.quitApp();
		}else if (commandType==Command.EXIT)
			WindowsManager.quitApp();
	}
}
