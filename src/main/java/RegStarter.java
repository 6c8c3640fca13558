import Reg.Registrator;

import RenreZa.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter
{
    private static Registrator registrator = null;
    private static String midletInfo = "Sid Meier's Civilization V Mobile, /icon.png, GloftCIVI";

    public static void start(MIDlet midlet)
    {
        String allGood;
        boolean good = false;
        allGood = Registrator.CheckMidletsSecutiry(midlet, new String[]{midletInfo});
        // An empty result means every listed MIDlet passed the check. Any other text counts as a
        // failure.
        if (allGood.compareTo("") == 0)
        {
            registrator = new Registrator(midlet);
            good = true;
        }
        if (good)
        {
            // The Display is made here, before the thread asks for it: MicroEmulator makes a MIDlet's
            // Display on the first Display.getDisplay without a lock, so a first call from the thread
            // while startApp makes one could leave the game on a Display that is not shown.
            Display.getDisplay(midlet);
            RegThread rt = new RegThread(midlet, registrator);
            // The thread is skipped only when the demo count is at least 4 and registration is
            // done.
            if (!(registrator.getDemoModeElapsed() >= 4 && registrator.isRegistered()))
            {                
                rt.start();
            }
        }
        else
        {
            try
            {
                Display.getDisplay(midlet).setCurrent(null);
                midlet.notifyDestroyed();
            }
            catch (Exception e)
            {
                // Failures while closing are printed and swallowed, so the calling constructor
                // still returns.
                e.printStackTrace();
            }
        }
    }

}
