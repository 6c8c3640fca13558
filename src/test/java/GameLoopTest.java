import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game loop runs frames through GameLogic.handleEvent from the splash screen on. */
public class GameLoopTest {
	@Test
	public void framesRunOnTheSplashScreenAndCountTimersDown() {
		Emulator.start();
		assertTrue(Emulator.waitFor(() -> MainCanvas.frameCounter > 2, 5000));
		assertEquals(1, MainCanvas.currentScreen);
		GameScreen.startTimer(6, 60000, -1);
		int frames = MainCanvas.frameCounter;
		assertTrue(Emulator.waitFor(() -> MainCanvas.frameCounter > frames + 3 && GameScreen.timers[6] < 60000, 5000));
	}
}
