/*
 * Creates an empty form with a fixed literal title, cached by getSingleton and recreated whenever
 * Resources.currentLanguage changes.
 */
package RenreZa;

import javax.microedition.lcdui.Form;

public final class GameCodeForm extends Form
{
	private String language="";
	private static GameCodeForm instance=null;
	public static GameCodeForm getSingleton()
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new GameCodeForm();
		instance.language=Resources.currentLanguage;
		return instance;
	}

	public GameCodeForm()
	{
		// The title does not come from Resources, so a rebuild after a language change produces
		// the same title.
		super("\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u06a7\u0527\ufffd\ufffd");
	}
}
