/*
 * Saves a small hand-built campaign with GameUtil.saveRunningGame and then puts back a fresh level
 * as the loader would. It restores the stored record and checks that each value and each
 * cross-reference between units and cells returned. A second test stores an empty record and a
 * half-length one, and checks that neither replaces the live map or units. start() sets aside the
 * game's own entryFlags and pauses the frames, and play() hands them back and unpauses. The
 * running game is therefore left as it was only if each test finishes through @After.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A campaign saved when the player quits (GameUtil.saveRunningGame) and put back by the loader's restore. */
public class SaveGameTest {
	/**
	 * Replaced on every call to level(). After a restore the test reads the restored units from
	 * MainCanvas.units instead.
	 */
	private Unit city, warrior, enemy;
	/**
	 * The game's own entry flags, put back in play().
	 */
	private int[][] flags;

	@Before
	public void start() {
		Emulator.start();
		// Waits until the game has built its entryFlags, so that flags holds the game's array and
		// not null.
		Emulator.waitFor(() -> MainCanvas.entryFlags != null, 5000);
		// the game's own frames stay out of the state set up here
		MainCanvas.paused = true;
		flags = MainCanvas.entryFlags;
		MainCanvas.entryFlags = new int[11][];
		MainCanvas.entryFlags[6] = new int[16];
		MainCanvas.packRequests = new int[11];
		level();
	}

	/** A 3x2 level of cell types 0 and 7 with a city, one of its units and an enemy unit. */
	private void level() {
		// Cell type 0 is a city site and cell type 1 has typeId 7. The map starts all type 0.
		MainCanvas.tileList = new Tile[] { new Tile(), new Tile() };
		MainCanvas.tileList[0].citySite = true;
		MainCanvas.tileList[1].typeId = 7;
		MainCanvas.tileList[0].overlayFrame = MainCanvas.tileList[0].extraFrame = MainCanvas.tileList[1].overlayFrame = MainCanvas.tileList[1].extraFrame = -1;
		MainCanvas.mapWidth = 3;
		MainCanvas.mapHeight = 2;
		MainCanvas.tiles = new Tile[3][2];
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 2; y++) {
				MainCanvas.tiles[x][y] = MapUtil.getTileById(0);
				MainCanvas.tiles[x][y].tileX = x;
				MainCanvas.tiles[x][y].tileY = y;
			}
		// Going by TurnRulesTest's helper, the second and third arguments are column and row: city
		// at (0,0), warrior at (1,0), enemy at (2,1).
		city = new Unit(13, 0, 0, 0);
		city.stats[7] = 1135;
		city.buildingAvailability = new byte[25];
		city.buildingAvailability[4] = 2;
		city.unitAvailability = new byte[14];
		city.production = new Unit(10, 0, 0, 1);
		city.production.stats[4] = 2;
		city.production.costLeft = 17;
		warrior = new Unit(10, 1, 0, 1);
		warrior.movesLeft = 3;
		enemy = new Unit(11, 2, 1, 1);
		// Owner 3, a side other than the city's.
		enemy.stats[0] = 3;
		MainCanvas.units = new UnitList();
		MainCanvas.units.add(city);
		MainCanvas.units.add(warrior);
		MainCanvas.units.add(enemy);
		// The test nulls the second trigger to check that a null row survives the save.
		MainCanvas.triggers = new short[][] { { 1, 0, 2, 0 }, { 4, 0, 18, 0 } };
		MainCanvas.savedRecord = new byte[24];
		MainCanvas.campaignType = 1;
	}

	@After
	public void play() {
		MainCanvas.entryFlags = flags;
		MainCanvas.paused = false;
	}

	@Test
	public void aCampaignComesBackAsItWasLeft() {
		// Every value below differs from what level() gives, so each assertion after the restore
		// can only pass if the value came from the store.
		MapUtil.replaceTile(1, 0, MapUtil.getTileById(7));
		MainCanvas.tiles[1][0].state = 1;
		MainCanvas.tiles[1][0].marked = true;
		MainCanvas.tiles[2][1].citySite = false;
		MainCanvas.tiles[0][0].ownerCity = MainCanvas.tiles[1][0].ownerCity = city;
		city.garrisonLink = warrior;
		warrior.garrisonLink = city;
		warrior.opponent = enemy;
		warrior.path.add(MainCanvas.tiles[1][1]);
		warrior.path.add(MainCanvas.tiles[2][1]);
		(warrior.improvement = MapUtil.getTileById(7)).buildTurns = 2;
		MainCanvas.triggers[1] = null;
		MainCanvas.level = 11;
		MainCanvas.turnsElapsed = 12;
		MainCanvas.gold = 250;
		MainCanvas.researchCost = 40;
		MainCanvas.techKnown = new int[2][43];
		MainCanvas.techKnown[0][5] = 2;
		GameUtil.saveRunningGame(1);

		// the loader has read level 4 afresh: then it restores the store of the campaign
		Unit saved = city;
		MainCanvas.level = 4;
		// Cleared so that the values checked later must come from the restore.
		MainCanvas.gold = MainCanvas.turnsElapsed = MainCanvas.researchCost = 0;
		MainCanvas.techKnown = null;
		level();
		// Set before the restore. A whole record leaves it true, while an empty or short one
		// clears it, as the second test shows.
		MainCanvas.restoringSave = true;
		GameUtil.loadRecord(MainCanvas.campaignType, false);
		MainCanvas.restoreSave(MainCanvas.getSaveData(MainCanvas.campaignType));

		assertTrue(MainCanvas.restoringSave);
		assertEquals(11, MainCanvas.level);
		assertEquals(12, MainCanvas.turnsElapsed);
		assertEquals(250, MainCanvas.gold);
		assertEquals(40, MainCanvas.researchCost);
		assertEquals(2, MainCanvas.techKnown[0][5]);
		assertNull(MainCanvas.triggers[1]);
		assertEquals(3, MainCanvas.units.size);
		// These shadow the fields with the restored objects. The assertSame checks then prove that
		// links point inside the restored list.
		Unit city = (Unit) MainCanvas.units.elements[0], warrior = (Unit) MainCanvas.units.elements[1];
		assertArrayEquals(saved.stats, city.stats);
		assertArrayEquals(saved.buildingAvailability, city.buildingAvailability);
		assertEquals(17, city.production.costLeft);
		assertSame(warrior, city.garrisonLink);
		assertSame(city, warrior.garrisonLink);
		assertSame(MainCanvas.units.elements[2], warrior.opponent);
		assertEquals(3, warrior.movesLeft);
		assertEquals(2, warrior.improvement.buildTurns);
		assertSame(MainCanvas.tiles[2][1], warrior.path.elements[1]);
		assertEquals(7, MainCanvas.tiles[1][0].typeId);
		assertEquals(1, MainCanvas.tiles[1][0].state);
		assertTrue(MainCanvas.tiles[1][0].marked);
		assertFalse(MainCanvas.tiles[2][1].citySite);
		assertSame(city, MainCanvas.tiles[1][0].ownerCity);
	}

	@Test
	public void aStoreWithoutAWholeGameLeavesTheLevelToStartAnew() {
		GameUtil.saveRunningGame(1);
		// Reads back the raw bytes that saveRunningGame stored under "wt".
		byte[] save = MainCanvas.loadRecordData("wt");
		byte[] damaged = new byte[save.length / 2];
		System.arraycopy(save, 0, damaged, 0, damaged.length);
		Tile[][] map = MainCanvas.tiles;
		// First an empty record, then the first half of a good one.
		for (byte[] stored : new byte[][] { new byte[0], damaged }) {
			MainCanvas.saveRecord("wt", stored);
			MainCanvas.restoringSave = true;
			// loadRecord reports true for any non-empty record, even a cut one. Only restoreSave
			// finds that the game is incomplete.
			assertEquals(stored.length > 0, GameUtil.loadRecord(1, false));
			MainCanvas.restoreSave(MainCanvas.getSaveData(1));
			assertFalse(MainCanvas.restoringSave);
			// A failed restore leaves the same map and unit objects in place, so the freshly
			// loaded level starts as it is.
			assertSame(map, MainCanvas.tiles);
			assertSame(enemy, MainCanvas.units.elements[2]);
		}
	}
}
