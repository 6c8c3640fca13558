package RenreZa;

import javax.microedition.lcdui.AlertType;

public class ErrorAlert extends BaseAlert
{
	private boolean russian=false;
	private int kind=0;
	private int code=0;
	
	private String language="";
	private static ErrorAlert instance=null;
	public static ErrorAlert getSingleton(int kind, boolean russian, int code)
	{
		if (instance==null || 
			instance.kind!=kind ||
			instance.russian!=russian ||
			instance.code!=code ||
			instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new ErrorAlert(kind, russian, code);
		instance.language=Resources.currentLanguage;
		return instance;
	}

	public ErrorAlert(int kind, boolean russian, int code)
	{
		super(null, null, null, AlertType.ERROR, code);
		this.kind=kind;
		this.russian=russian;
		this.code=code;
		if (russian)
		{
			switch (kind)
			{
				case 1:
					this.setTitle(Resources.WND_TITLE_ERROR_ALERT_RU+"/"+Resources.WND_TITLE_ERROR_ALERT_EN);
					this.setString(Resources.TEXT_ALERT_ERROR_CODE_0_RU+" \r\n"+Resources.TEXT_ALERT_ERROR_CODE_0_EN);
				break;
			}
		}else
		{
			switch (kind)
			{
				case 1:
					this.setTitle(Resources.WND_TITLE_ERROR_ALERT);
					this.setString(Resources.TEXT_ALERT_ERROR_CODE_0);
				break;
			}
		}
	}
}
