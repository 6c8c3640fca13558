import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A game hidden behind another screen (a call) pauses, and goes on from the pause menu. */
public class PauseTest {
	@Test
	public void aQuickGameHiddenOpensThePauseMenuAndResumes() {
		MenusTest.pastTheSoundQuestion();
		MenusTest.key(Emulator.KEY_NUM5);
		assertTrue(MenusTest.waitScreen(4, 20000));
		MenusTest.press(Emulator.KEY_NUM5, 3);
		assertEquals(7, MainCanvas.loadTarget);
		// the loader waits for the fire key when it is done
		assertTrue(Emulator.waitFor(() -> MainCanvas.loadFinished, 20000));
		MenusTest.press(Emulator.KEY_NUM5, 7);
		Emulator.display().setCurrent(new Form("call"));
		Emulator.display().setCurrent(GloftCIVI.game);
		assertTrue(MenusTest.waitScreen(13, 3000));
		assertEquals(7, MainCanvas.returnScreen);
		MenusTest.press(Emulator.KEY_SOFT_RIGHT, 7);
	}
}
