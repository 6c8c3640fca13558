import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** In a JVM of its own, as it ends the MIDlet. */
public class ExitTest {
	@Test
	public void yesToTheExitQuestionEndsTheGame() {
		MenusTest.pastTheSoundQuestion();
		MenusTest.press(Emulator.KEY_NUM5, 4);
		MenusTest.choose(5, 11);
		assertEquals(1, MainCanvas.dialogId);
		MenusTest.key(Emulator.KEY_LEFT);
		try {
			Emulator.press(Emulator.KEY_NUM5);
		} catch (NullPointerException gone) {
			// the MIDlet ended before the key was let go
		}
		assertTrue(Emulator.waitFor(() -> MIDletBridge.getMIDletContext().isLauncher(), 3000));
	}
}
