/*
 * Runs the registration start-up on its own thread. It waits for the MIDlet's first screen, counts
 * demo minutes through the registrator until the configured delay is reached, then sets the
 * interface language, initialises WindowsManager and shows the first registration screen.
 */
package RenreZa;

import Reg.Config;
import Reg.Registrator;
import Reg.Util;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RegThread extends Thread
{
    private MIDlet midlet=null;
    private Registrator registrator=null;

    public RegThread(MIDlet midlet, Registrator registrator)
    {
        this.midlet = midlet;
        this.registrator=registrator;
    }

    public final void run()
    {
        try
        {
            // Polling every 100 ms until some displayable is current guarantees that
            // WindowsManager.init below receives a non-null current screen.
            while(Display.getDisplay(midlet).getCurrent()==null)
                Thread.currentThread().sleep(100);
            int demoModeElapsed = registrator.getDemoModeElapsed();
            // Each pass sleeps one minute and advances the counter through the registrator, using
            // the value it returns; with 2 elapsed and a delay of 4, this loop runs two passes.
            while(demoModeElapsed<getDemoDelay())
            {
                Thread.currentThread().sleep(60000);
                demoModeElapsed = registrator.setDemoModeElapsed(demoModeElapsed+1);
            }
			// A country id other than "-1" sets paid, which decides both the language choice and
			// the first screen.
			boolean paid=(registrator.getCountryInfo().id().compareTo("-1")!=0)?true:false;
			// When paid, the comma-wrapped code lookup picks Russian or English; otherwise Russian
			// is loaded.
			Resources.loadInterfaceLanguage(paid?((",ru_a,ru,az,am,by,ge,kz,kg,md,tj,tm,uz,ua,".indexOf(","+registrator.getCountryInfo().code()+",")!=-1)?Resources.MENU_LANGUAGE_RU:Resources.MENU_LANGUAGE_EN):Resources.MENU_LANGUAGE_RU);
            WindowsManager.init(Display.getDisplay(midlet).getCurrent(), midlet, registrator);
            WindowsManager.switchDisplay(paid?4:2);
        }
        catch(Exception e){}
    }

	/**
	 * Returns the DELAY value from the comma-separated gameFlags as a number of demo minutes, or 4
	 * if the flag is missing, empty or not an integer. For example, "a=1,delay=7" gives 7 and
	 * "delay=x" gives 4.
	 */
	private static int getDemoDelay()
	{
		int result=4;
		String gameFlagsStr=Config.distInfo.gameFlags();
		String[] flags=Util.split(",", gameFlagsStr);
		if (flags.length>0)
		{
			String[] sFlag=null;
			int index;
			// The loop stops at the first flag whose key, upper-cased, equals DELAY, and sFlag
			// then holds that flag split on "="; if no flag matches, index reaches flags.length.
			for (index=0;index<flags.length && (sFlag=Util.split("=", flags[index]))[0].toUpperCase().compareTo("DELAY")!=0;index++);
			if (index<flags.length)
				if (sFlag!=null)
				{
					if (sFlag.length>1 && sFlag[1]!=null && sFlag[1].compareTo("")!=0)
					{
						try
						{
							result=Integer.parseInt(sFlag[1]);
						}catch (Exception e){};
					}
				}
		}
		return result;
	}
}
