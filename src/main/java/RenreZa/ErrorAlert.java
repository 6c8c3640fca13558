/*
 * Shows an ERROR-type alert whose title and text depend on errorCode and on the russian flag, with
 * next passed through to BaseAlert. Only errorCode 1 sets a title and text, so any other code
 * leaves both null. getSingleton rebuilds the alert when errorCode, russian, next or the interface
 * language differs from the cached one.
 */
package RenreZa;

import javax.microedition.lcdui.AlertType;

public class ErrorAlert extends BaseAlert
{
	private boolean russian=false;
	private int errorCode=0;
	private int next=0;
	
	private String language="";
	private static ErrorAlert instance=null;
	public static ErrorAlert getSingleton(int errorCode, boolean russian, int next)
	{
		if (instance==null || 
			instance.errorCode!=errorCode ||
			instance.russian!=russian ||
			instance.next!=next ||
			instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new ErrorAlert(errorCode, russian, next);
		instance.language=Resources.currentLanguage;
		return instance;
	}

	public ErrorAlert(int errorCode, boolean russian, int next)
	{
		super(null, null, null, AlertType.ERROR, next);
		this.errorCode=errorCode;
		this.russian=russian;
		this.next=next;
		// In Russian mode the alert shows both the Russian and the English strings, with the two
		// texts separated by a line break.
		if (russian)
		{
			switch (errorCode)
			{
				case 1:
					this.setTitle(Resources.WND_TITLE_ERROR_ALERT_RU+"/"+Resources.WND_TITLE_ERROR_ALERT_EN);
					this.setString(Resources.TEXT_ALERT_ERROR_CODE_0_RU+" \r\n"+Resources.TEXT_ALERT_ERROR_CODE_0_EN);
				break;
			}
		}else
		{
			switch (errorCode)
			{
				case 1:
					this.setTitle(Resources.WND_TITLE_ERROR_ALERT);
					this.setString(Resources.TEXT_ALERT_ERROR_CODE_0);
				break;
			}
		}
	}
}
