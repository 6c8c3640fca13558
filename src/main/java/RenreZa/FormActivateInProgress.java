/*
 * Shows a form with only a non-interactive progress gauge labelled with the activation-in-progress
 * text, and with no commands. getSingleton rebuilds it only when the interface language changes.
 */
package RenreZa;

import Reg.Registrator;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class FormActivateInProgress extends Form
{
	private Gauge progressGauge=null;
	
	private String language="";
	private static FormActivateInProgress instance=null;
	public static FormActivateInProgress getSingleton(Registrator registrator)
	{
		if (instance==null || instance.language.compareTo(Resources.currentLanguage)!=0)
			instance=new FormActivateInProgress(registrator);
		instance.language=Resources.currentLanguage;
		return instance;
	}
	
	public FormActivateInProgress(Registrator registrator)
	{
		super(Resources.WND_TITLE_ACTIVATE);
		// An INDEFINITE maximum with CONTINUOUS_RUNNING makes the gauge animate by itself, so no
		// thread has to update its value.
		progressGauge=new Gauge(Resources.TEXT_ACTIVATE_IN_PROGRESS_ALERT, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		this.append(progressGauge);
	}
}
