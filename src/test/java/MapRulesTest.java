/*
 * Tests map and unit rules on a hand-built 6 by 6 map with no emulator running: distances, way
 * search, picking units by class and distance, target order, square root and random range. The
 * @Before method rebuilds each static field the tests use, and the unit helper puts each unit both
 * in MainCanvas.units and on its tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The map's rules: distances on the six-neighbour grid, the way search, unit choice, arithmetic. */
public class MapRulesTest {
	@Before
	public void map() {
		// Every tile gets moves 1, so the whole map is passable until a test sets a cell's moves
		// to 0.
		MainCanvas.mapWidth = 6;
		MainCanvas.mapHeight = 6;
		MainCanvas.cellBuf = new int[2];
		MainCanvas.tiles = new Tile[6][6];
		for (int x = 0; x < 6; ++x) {
			for (int y = 0; y < 6; ++y) {
				Tile tile = MainCanvas.tiles[x][y] = new Tile();
				tile.tileX = x;
				tile.tileY = y;
				tile.moves = 1;
			}
		}
		MainCanvas.units = new UnitList();
		MainCanvas.playerFlags = new int[27];
	}

	/**
	 * Owner goes in stats[0] and class in stats[34]; the unit is also added to its tile, which the
	 * searches below read.
	 */
	private static Unit unit(int owner, int col, int row, int unitClass) {
		Unit unit = new Unit(0, col, row, 1);
		unit.stats[0] = (short) owner;
		unit.stats[11] = 1;
		unit.stats[34] = (short) unitClass;
		MainCanvas.units.add(unit);
		MainCanvas.tiles[col][row].addUnit(unit);
		return unit;
	}

	@Test
	public void everyNeighbourIsOneStepAwayAndDistancesAddUp() {
		int[] cell = new int[2];
		// Columns 2 and 3 are both tried, so neighbours of an even and an odd column are covered.
		for (int col = 2; col <= 3; ++col) {
			for (int dir = 0; dir < 6; ++dir) {
				MapUtil.translateCell(col, 2, dir, cell);
				assertEquals(1, MainCanvas.distance(col, 2, cell[0], cell[1]));
			}
		}
		assertEquals(0, MainCanvas.distance(3, 3, 3, 3));
		assertEquals(4, MainCanvas.distance(0, 0, 0, 4));
		assertEquals(4, MainCanvas.distance(0, 0, 4, 0));
		assertEquals(4, MainCanvas.distance(4, 0, 0, 0));
		// Four columns and three rows cost 5, not 7, so some neighbour steps change column and row
		// together.
		assertEquals(5, MainCanvas.distance(0, 0, 4, 3));
	}

	@Test
	public void theWayGoesRoundImpassableCellsAndForeignUnits() {
		UnitList path = new UnitList();
		assertTrue(MainCanvas.findPath(path, 2, 0, 2, 4, -1, 0, true, false));
		// Four cells for a distance of 4: the start is left out and the goal is the last element.
		assertEquals(4, path.size);
		assertSame(MainCanvas.tiles[2][4], path.elements[3]);
		// a wall across column 2 but for cell (2, 5)
		for (int y = 0; y < 5; ++y) {
			// The loop variable is the first (column) index, so cells (0..4, 2) close and (5, 2)
			// stays the gap that the detour below goes through.
			MainCanvas.tiles[y][2].moves = 0;
		}
		assertTrue(MainCanvas.findPath(path, 2, 0, 2, 4, -1, 0, true, false));
		assertEquals(MainCanvas.distance(2, 0, 5, 2) + MainCanvas.distance(5, 2, 2, 4), path.size);
		for (int i = 0; i < path.size; ++i) {
			assertTrue(((Tile) path.elements[i]).moves > 0);
		}
		MainCanvas.tiles[5][2].moves = 0;
		// With the gap closed the search fails and leaves the path empty.
		assertFalse(MainCanvas.findPath(path, 2, 0, 2, 4, -1, 0, true, false));
		assertEquals(0, path.size);
		// Start equal to goal counts as no way.
		assertFalse(MainCanvas.findPath(path, 2, 0, 2, 0, -1, 0, true, false));
	}

	@Test
	public void sidesKeepOffOtherUnitsButMayReachThem() {
		UnitList path = new UnitList();
		unit(1, 1, 0, 1);
		unit(1, 1, 1, 1);
		Unit own = unit(0, 0, 1, 1);
		// (0, 0) is shut in by side 1's units and by its own unit
		assertFalse(MainCanvas.findUnitPath(path, 0, 0, 3, 3, 0, true));
		assertTrue(MainCanvas.findUnitPath(path, 0, 0, 3, 3, 0, false));
		assertSame(MainCanvas.tiles[0][1], path.elements[0]);
		// a foreign unit's own cell is a target it may be reached at
		assertTrue(MainCanvas.findUnitPath(path, 0, 0, 1, 0, 0, true));
		assertEquals(1, path.size);
		MainCanvas.tiles[0][1].removeUnit(own);
		// land of a side at peace with 0 is not crossed, land of a side at war with it is
		for (int x = 0; x < 6; ++x) {
			MainCanvas.tiles[x][3].ownerCity = own;
		}
		// Row 3 now belongs to side 2 across the whole width, so every way to (5, 5) crosses it.
		own.stats[0] = 2;
		assertFalse(MainCanvas.findUnitPath(path, 0, 0, 5, 5, 0, false));
		MainCanvas.playerFlags[2] = 1;
		assertTrue(MainCanvas.findUnitPath(path, 0, 0, 5, 5, 0, false));
	}

	@Test
	public void aGarrisonIsTheNearestFreeMilitaryUnitOfTheClass() {
		Unit city = new Unit(0, 2, 2, 0);
		unit(0, 5, 5, 1);
		Unit near = unit(0, 2, 4, 1);
		unit(0, 2, 3, 2);
		unit(1, 2, 1, 1);
		unit(0, 3, 2, 1).path.add(MainCanvas.tiles[3][3]);
		unit(0, 1, 2, 1).garrisonLink = city;
		// Near at (2, 4) wins: (3, 2) and (1, 2) are class 1 too but one has a path and the other
		// a garrison link, (5, 5) lies farther, (2, 3) is class 2 and (2, 1) is side 1's.
		assertSame(near, MainCanvas.findUnitOfType(city, 0, 1, Integer.MAX_VALUE));
		// A limit of 1 leaves no match, as near lies at distance 2.
		assertNull(MainCanvas.findUnitOfType(city, 0, 1, 1));
		assertNull(MainCanvas.findUnitOfType(city, 0, 3, Integer.MAX_VALUE));
	}

	@Test
	public void anArmedUnitsGuardIsTheNearestOtherUnitOfItsSide() {
		Unit unit = unit(0, 2, 2, 1);
		Unit guard = unit(0, 4, 4, 1);
		assertTrue(UnitAI.findGuardUnit(unit));
		// The other side-0 unit gets the path; the asker gets none.
		assertTrue(guard.path.size > 0);
		assertEquals(0, unit.path.size);
	}

	@Test
	public void aUnitOfASideWithNoCityHasNoCityToGoTo() {
		MainCanvas.currentPlayer = 4;
		// Side 4 owns no city in the empty list, so its unit has nowhere to go.
		assertFalse(UnitAI.sendUnitToNearCity(unit(4, 2, 2, 1)));
	}

	@Test
	public void targetsAreOrderedByTheClassPrioritiesOfTheUnitOrCity() {
		Unit city = new Unit(0, 0, 0, 0), melee = new Unit(0, 0, 0, 1);
		melee.stats[34] = 1;
		// class 1 orders cities, then classes 2, 4, 3, 1; a city orders classes 2, 4, 1, 3
		Unit[][] orders = { { city, unit(1, 0, 0, 2), unit(1, 0, 0, 4), unit(1, 0, 0, 3), unit(1, 0, 0, 1) },
				{ unit(1, 0, 0, 2), unit(1, 0, 0, 4), unit(1, 0, 0, 1), unit(1, 0, 0, 3) } };
		Unit[] askers = { melee, city };
		for (int k = 0; k < 2; ++k) {
			// readyUnits is shared static state, so it is emptied before each asker's targets go
			// in; orderUnitMoves reorders it in place.
			MainCanvas.readyUnits.clear();
			for (Unit target : orders[k])
				MainCanvas.readyUnits.add(target);
			UnitAI.orderUnitMoves(askers[k]);
			for (int i = 0; i < orders[k].length; ++i)
				assertSame(orders[k][i], MainCanvas.readyUnits.elements[i]);
		}
	}

	@Test
	public void squareRootsAndRandomNumbers() {
		int[] roots = { 0, 0, 1, 1, 3, 4, 4, 46340 };
		int[] values = { 0, 0, 1, 3, 15, 16, 24, Integer.MAX_VALUE };
		for (int i = 0; i < values.length; ++i) {
			// isqrt rounds down: 15 gives 3, 24 gives 4, and Integer.MAX_VALUE gives 46340, as
			// 46340 squared is 2147395600 while 46341 squared passes the int range.
			assertEquals(roots[i], MainCanvas.isqrt(values[i]));
		}
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 300; ++i) {
			int value = MainCanvas.randomInt(5, 8);
			// randomInt is half-open, 5 to 7 here; 300 draws are expected to reach each value.
			assertTrue(value >= 5 && value < 8);
			seen[value - 5] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		// An empty range returns its low end.
		assertEquals(4, MainCanvas.randomInt(4, 4));
	}
}
