/*
 * Tests that the rules data in packs /3, /8 and /9 comes out right when the game's own readers
 * load it, with the MIDlet paused so that its loop leaves the static MainCanvas fields alone.
 * loadLevel rebuilds every piece of loader state it needs. It then queues three /3 entries and
 * runs the loader handler once per entry. The map and AI tests call it first, and the AI test
 * opens /9 and /8 on top of the loaded level. The research test reads only /9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules data of /3, /8 and /9 (src/main/packs/rules.txt) as the game's own readers take it. */
public class RulesDataTest {
	/**
	 * The MIDlet paused on the title's sound question, where its frames read no pack, so that its
	 * loop leaves the packs and the game state alone.
	 */
	@Before
	public void pause() {
		Emulator.start();
		// Passes straight away if an earlier test left the MIDlet paused. Otherwise it waits up to
		// 40000 ms for screen 11.
		assertTrue(MainCanvas.paused || MenusTest.waitScreen(11, 40000));
		MIDletBridge.getMIDletAccess().pauseApp();
		// A short wait after pauseApp before the test starts overwriting shared static fields.
		Emulator.sleep(100);
	}

	/** Runs the loader screen's passes over /3 for level: unit types, tile types, then the map. */
	private static void loadLevel(int level) {
		// Builds fresh loader state so nothing left by the running game or an earlier test counts
		// towards the passes below.
		MainCanvas.entryFlags = new int[11][];
		// One flag slot per entry for each pack index 0 to 10. Pack 3 gets 18 slots, enough for
		// the entries requested below.
		int[] sizes = { 0, 2, 2, 18, 37, 86, 16, 2, 11, 0, 16 };
		for (int i = 0; i < 11; ++i)
			MainCanvas.entryFlags[i] = new int[sizes[i]];
		MainCanvas.packRequests = new int[11];
		MainCanvas.packProgress = new int[11];
		// Only pack 3 carries weight, 100.
		MainCanvas.packWeights = new byte[] { 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0 };
		MainCanvas.allUnits = new UnitList();
		MainCanvas.units = new UnitList();
		MainCanvas.queue = new byte[27];
		// A -1 in the queue is a slot with no civ, as the research test's own comment reads it.
		Arrays.fill(MainCanvas.queue, (byte) -1);
		// Entries 0 and 1 and the level entry are the unit types, the tile types and the map. They
		// are requested in that order.
		GameLogic.requestEntry("/3", 0, 0, 0);
		GameLogic.requestEntry("/3", 1, 0, 0);
		GameLogic.requestEntry("/3", level, 0, 0);
		MainCanvas.loadingPack = 3;
		MainCanvas.openPack("/3");
		// One loader pass per requested entry. The assertion checks that the three passes raised
		// pack 3's progress to 3.
		for (int pass = 0; pass < 3; ++pass)
			GameLogic.handleEvent(3, 2);
		assertEquals(3, MainCanvas.packProgress[3]);
	}

	private static int unitsOf(int owner) {
		int count = 0;
		for (int i = 0; i < MainCanvas.units.size; ++i)
			count += ((Unit) MainCanvas.units.elements[i]).stats[0] == owner ? 1 : 0;
		return count;
	}

	@Test
	public void theMapsAiCivBecomesAFreeCivOfCivIdsWithItsOwnCityNames() {
		loadLevel(3);
		assertEquals(4, unitsOf(0));
		// The first player unit is the reference for the AI city offset checked below.
		assertEquals(1134, ((Unit) MainCanvas.units.elements[0]).stats[7]);
		int ai = ((Unit) MainCanvas.units.elements[4]).stats[0];
		// The AI owner must be a civ id from 1 to 20 other than 4.
		assertTrue(ai > 0 && ai != 4 && ai <= 20);
		assertEquals(3, unitsOf(ai));
		// Worked number: if ai is 5, the AI's first unit must hold 1134 + 50 = 1184 in stats[7].
		assertEquals(1134 + 10 * ai, ((Unit) MainCanvas.units.elements[4]).stats[7]);
	}

	@Test
	public void everyLevelTheGameStartsHasAWholeSquareMapWithBothSides() {
		for (int level : new int[] { 4, 5, 6, 10, 11, 12, 13 }) {
			loadLevel(level);
			// For each listed level the map must be square, every cell filled, player 0 present
			// and owners 21 and 22 absent.
			assertEquals(MainCanvas.mapWidth, MainCanvas.mapHeight);
			for (Tile[] row : MainCanvas.tiles)
				assertFalse(Arrays.asList(row).contains(null));
			assertTrue(unitsOf(0) > 0);
			assertEquals(0, unitsOf(21) + unitsOf(22));
		}
	}

	@Test
	public void anAiCityBuildsFromItsBuildingListsThenAMeleeUnit() {
		loadLevel(3);
		MainCanvas.openPack("/9");
		MainCanvas.playStyles = (byte[]) MainCanvas.readData(12);
		MainCanvas.speedFactors = (short[]) MainCanvas.readData(13);
		MainCanvas.unitsAtTile = new UnitList();
		MainCanvas.openPack("/8");
		MainCanvas.scripts = new byte[11][];
		for (int i = 0; i < 11; ++i)
			MainCanvas.scripts[i] = MainCanvas.readEntry(i);
		// Buildings 2 and 4 are offered, and the city is selected before script 5 runs from the
		// start offset stored in its second byte.
		Unit city = MapUtil.findUnitType(0, 4, 0, true);
		city.buildingAvailability = new byte[25];
		city.unitAvailability = new byte[14];
		MainCanvas.selectedCity = city;
		city.setBuildingAvailability(2, 1);
		city.setBuildingAvailability(4, 1);
		AiPlanner.runScript(MainCanvas.scripts[5], MainCanvas.scripts[5][1]);
		// Kind 3 with stats[4] = 2: the script picked building 2 from the offered list.
		assertEquals(2, city.production.stats[4]);
		assertEquals(3, city.production.kind);
		// nothing left to build: script 4 starts the strongest melee unit the city may build
		city.production = null;
		// A blank building list leaves only unit 2 to choose, which gives the kind-1 production
		// checked next.
		city.buildingAvailability = new byte[25];
		city.setUnitAvailability(2, 1);
		AiPlanner.runScript(MainCanvas.scripts[5], MainCanvas.scripts[5][1]);
		assertEquals(1, city.production.kind);
		assertEquals(2, city.production.stats[4]);
	}

	@Test
	public void researchStartsOnATechWithoutPrerequisitesAtItsCost() {
		MainCanvas.openPack("/9");
		MainCanvas.techTree = (byte[][]) MainCanvas.readData(2);
		MainCanvas.techCost = (short[]) MainCanvas.readData(0);
		// techKnown[side][tech] for two sides and 43 techs.
		MainCanvas.techKnown = new int[2][43];
		MainCanvas.unlocked = new boolean[43];
		MainCanvas.campaignType = 2;
		GameScreen.updateGroupFlags(false);
		// After the flag update, side 1 has tech 0 at 1 and tech 3 at 0, so research starts on
		// tech 0.
		assertEquals(1, MainCanvas.techKnown[1][0]);
		assertEquals(0, MainCanvas.techKnown[1][3]);
		Arrays.fill(MainCanvas.queue, (byte) -1); // no civ adds research
		MainCanvas.researchState = 0;
		AiPlanner.updateResearch();
		assertEquals(0, MainCanvas.activeTech);
		assertEquals(MainCanvas.techCost[0], MainCanvas.researchCost);
		assertEquals(43, MainCanvas.techCost.length);
	}
}
