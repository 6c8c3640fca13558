import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's quick game: the loader reads the unit types, the tile types and map 3. */
public class QuickGameTest {
	@Test
	public void theQuickGameLoadsItsMapAndOpensTheMapScreen() throws Exception {
		Emulator.start();
		MIDletBridge.getMIDletAccess().startApp();
		// 5 goes through the splash, the title and the sound question; on the main menu it picks
		// item 0, the quick game, and when the loader has finished it opens the map
		assertTrue(Emulator.waitFor(() -> {
			Emulator.press(Emulator.KEY_NUM5);
			Emulator.sleep(300);
			return MainCanvas.currentScreen == 7;
		}, 30000));
		assertEquals(3, MainCanvas.level);
		assertEquals(9, MainCanvas.allUnits.size);
		assertEquals(3, MainCanvas.tileList.length);
		assertEquals(20, MainCanvas.tiles.length);
		assertEquals(7, MainCanvas.units.size);
	}
}
