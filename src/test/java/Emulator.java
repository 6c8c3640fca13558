import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Test harness: starts the real MIDlet GloftCIVI headless inside MicroEmulator in this JVM, with
 * its classes on the system class loader so that tests can read the game's static state.
 */
public final class Emulator {
	/** The canvas key codes MicroEmulator delivers for the phone keys. */
	public static final int KEY_NUM5 = '5', KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7;
	public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5;

	private static Common emulator;

	private Emulator() {
	}

	/** Starts the MIDlet once per JVM, with an empty record store in memory. */
	public static synchronized void start() {
		start(null);
	}

	/** Like start(), running beforeMidlet (if any) first, once the record store can be used. */
	public static synchronized void start(Runnable beforeMidlet) {
		if (emulator != null)
			return;
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public java.io.InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream("/" + name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		emulator = new Common(context);
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		params.add("--appclassloader");
		params.add("system");
		params.add("GloftCIVI");
		DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
		emulator.initParams(params, device, J2SEDevice.class);
		if (beforeMidlet != null)
			beforeMidlet.run();
		emulator.initMIDlet(true);
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** What the display shows now. */
	public static Displayable current() {
		return access().getCurrent();
	}

	public static Display display() {
		return access().getDisplay();
	}

	/** Presses and releases a key, as the emulator delivers a key stroke. */
	public static void press(int keyCode) {
		access().keyPressed(keyCode);
		sleep(60);
		access().keyReleased(keyCode);
	}

	/** Chooses the current window's command of that type (Command.OK, ...), as its soft key does. */
	public static void command(int type) {
		Displayable window = current();
		for (Object ui : access().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getCommandType() == type) {
				access().commandAction(command, window);
				return;
			}
		}
		throw new AssertionError("no command of type " + type + " on " + window);
	}

	/** Taps the screen at (x, y). */
	public static void tap(int x, int y) {
		access().pointerPressed(x, y);
		sleep(60);
		access().pointerReleased(x, y);
	}

	/** Lets the game's own thread run for the given time. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits until the condition holds or the time runs out; tells which. */
	public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			try {
				if (condition.call())
					return true;
			} catch (Exception e) {
				// not yet
			}
			sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Paints the current screen into a 128x128 image and returns its pixels (0xRRGGBB). */
	public static int[] screen() {
		Image image = Image.createImage(128, 128);
		access().paint(image.getGraphics());
		int[] rgb = new int[128 * 128];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}
}
