import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash (screen 1) plays its animation from /4 #3; when it ends the game goes on. */
public class SplashTest {
	@Test
	public void theSplashAnimationPlaysAndEndsThenTheGameIsSetUp() {
		Emulator.start();
		assertTrue(Emulator.waitFor(() -> MainCanvas.animations[1] != null, 5000));
		assertFalse(MainCanvas.animations[1].isFinished());
		assertTrue(Emulator.waitFor(() -> MainCanvas.animations[1].isFinished(), 5000));
		// initGame has run: the slots for fonts and map sprites are made
		assertTrue(Emulator.waitFor(() -> MainCanvas.fonts != null, 1000));
		assertNotNull(MainCanvas.unitSprites);
	}
}
