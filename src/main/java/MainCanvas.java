import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: it holds the game state and runs the game loop.
 */
public class MainCanvas extends Canvas {
	public static MIDlet midlet;
	public static Display display;
	public static boolean paused;
	public static boolean running;

	public MainCanvas(MIDlet owner, Display display) {
		midlet = owner;
		MainCanvas.display = display;
		setFullScreenMode(true);
	}

	public void init() {
		running = true;
		display.setCurrent(this);
	}

	public void resume() {
		paused = false;
	}

	public static void pause() {
		paused = true;
	}

	public static void shutdown() {
		running = false;
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
