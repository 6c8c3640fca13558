/*
 * MIDlet lifecycle: startApp creates and initialises one MainCanvas on its first call and resumes
 * it on every call, while pause and destroy forward to MainCanvas's static pause and shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCIVI extends MIDlet {
	public static MainCanvas game;
	public static GloftCIVI instance;
	public static Display display;

	public GloftCIVI() {
		instance = this;
		RegStarter.start(this);
	}

	public void startApp() {
		if (game == null) {
			game = new MainCanvas(this, display = Display.getDisplay(this));
			game.init();
		}
		game.resume();
	}

	public void pauseApp() {
		MainCanvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		if (game != null)
			MainCanvas.shutdown();
	}
}
