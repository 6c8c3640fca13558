package RenreZa;

import Reg.Registrator;

/**
 * Buys the game through the library away from the interface thread, with the progress window
 * shown meanwhile; then shows the serial number accepted, or the library's error.
 */
public final class ThreadActivate extends Thread
{
	private Registrator registrator=null;

	public ThreadActivate(Registrator registrator)
	{
		this.registrator=registrator;
	}

	public final void run()
	{
		WindowsManager.switchDisplay(7);
		if (registrator.activate())
			WindowsManager.switchDisplay(9);
		else
			WindowsManager.switchDisplay(17, 4, false, false, registrator.getErrorCode());
	}
}
