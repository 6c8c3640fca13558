import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Screens 16 and 17: the city the map selects, and what it builds. */
public class CityScreensTest {
	static void key(int keyCode) {
		Emulator.press(keyCode);
		Emulator.sleep(150);
	}

	// The player's city in the quick game, which starts when it is not on yet.
	static Unit playerCity() {
		Emulator.start();
		assertTrue(Emulator.waitFor(() -> {
			int screen = MainCanvas.currentScreen;
			if (screen == 2 || screen == 3 || screen == 4 || screen == 11)
				key(Emulator.KEY_NUM5);
			return screen == 7 && MainCanvas.levelReady;
		}, 40000));
		for (int i = 0; i < MainCanvas.units.size; i++) {
			Unit unit = (Unit) MainCanvas.units.elements[i];
			if (unit.isCity() && UnitUtil.isOwnedByPlayer(unit))
				return unit;
		}
		throw new AssertionError("no city");
	}

	// Opens the city screen as the map does on the city it selects, then the production list.
	static void openProductionList(Unit city) {
		MapUtil.selectUnitAt(city.col, city.row, city.isMilitary(), 0);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 16, 3000));
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 17, 3000));
	}

	@Test
	public void anotherChoiceReplacesWhatTheCityBuildsOnceDialog4IsAnsweredYes() {
		Unit city = playerCity();
		int type = 0;
		city.startProduction(MapUtil.findUnitType(1, 4, type, false));
		Unit building = city.production;
		openProductionList(city);
		// the list opens on what the city builds; the next entry is another
		key(Emulator.KEY_DOWN);
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 11 && MainCanvas.dialogId == 4, 3000));
		assertEquals(building, city.production);
		key(Emulator.KEY_LEFT);
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 7, 3000));
		assertNotSame(building, city.production);
		assertTrue(city.production.kind != 1 || city.production.stats[4] != type);
	}
}
