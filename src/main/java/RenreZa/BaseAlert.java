package RenreZa;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * An alert that stays until one of its commands is chosen, then shows the window next (a number
 * of WindowsManager.switchDisplay).
 */
public class BaseAlert extends Alert implements CommandListener
{
	private int next=0;

	/** With the one command OK. */
	public BaseAlert(String title, String text, Image image, AlertType type, int next)
	{
		this(title, text, image, type, next, new Command[]{new Command(Resources.BTN_OK, Command.OK, 1)});
	}

	public BaseAlert(String title, String text, Image image, AlertType type, int next, Command[] commands)
	{
		super(title, text, image, type);
		this.next=next;
		this.setTimeout(Alert.FOREVER);
		for (int i=0; i<commands.length; i++)
			this.addCommand(commands[i]);
		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		WindowsManager.switchDisplay(next);
	}
}
