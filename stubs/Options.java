import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside "more games" promotion module that the game starts at the end of its
 * initialisation and offers from the main menu. The module and its server cannot be had here, so
 * this stand-in only records what it is given and answers that no offer is available.
 */
public final class Options {
	static MIDlet midlet;
	static Display display;

	public static void init(MIDlet owner, Display screen, int width, int height) {
		midlet = owner;
		display = screen;
	}

	public static boolean isAvailable() {
		return false;
	}

	public static void setPaused(boolean paused) {
	}
}
