/*
 * Checks how phone key codes become the game's key numbers, first through the canvas's key
 * handlers and then through a real key stroke in the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Phone keys reach the game as the numbers its screens test: 1-4 move, 5 select, 18/19 soft keys. */
public class KeyMappingTest {
	private static void assertKey(int keyCode, int gameKey) {
		// Calls the canvas directly, so no frame is needed: the key must read held while down and
		// not held once released.
		GloftCIVI.game.keyPressed(keyCode);
		assertTrue("key " + keyCode, MainCanvas.isKeyHeld(gameKey));
		GloftCIVI.game.keyReleased(keyCode);
		assertFalse("key " + keyCode, MainCanvas.isKeyHeld(gameKey));
	}

	@Test
	public void phoneKeysBecomeGameKeys() {
		Emulator.start();
		// The canvas is there only once the started MIDlet has made it.
		assertTrue(Emulator.waitFor(() -> GloftCIVI.game != null, 5000));
		assertKey(Emulator.KEY_NUM5, 5);
		assertKey(Emulator.KEY_FIRE, 5);
		assertKey(Emulator.KEY_SOFT_LEFT, 18);
		assertKey(Emulator.KEY_SOFT_RIGHT, 19);
		assertKey(Emulator.KEY_UP, 1);
		// Game keys 2 and 4 are reached here through the digits '8' and '6'.
		assertKey('8', 2);
		assertKey(Emulator.KEY_LEFT, 3);
		assertKey('6', 4);
	}

	@Test
	public void aKeyStrokeIsTheFramesKey() {
		Emulator.start();
		assertTrue(Emulator.waitFor(() -> MainCanvas.frameCounter > 0, 5000));
		Emulator.press(Emulator.KEY_NUM5);
		// A frame after the stroke reports 5; a later frame with no new key reports -1.
		assertTrue(Emulator.waitFor(() -> MainCanvas.pollKey() == 5 && MainCanvas.isKeyPressed(5), 1000));
		assertTrue(Emulator.waitFor(() -> MainCanvas.pollKey() == -1, 1000));
	}
}
