/*
 * Starts the emulator and checks that within 5 s it displays MainCanvas, as the same object as
 * GloftCIVI.game.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletShowsItsCanvas() {
		Emulator.start();
		assertTrue(Emulator.waitFor(() -> Emulator.current() instanceof MainCanvas, 5000));
		assertSame(GloftCIVI.game, Emulator.current());
	}
}
