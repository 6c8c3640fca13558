/*
 * Runs single turn rules on a 4x4 map where each cell costs 10 moves: path steps, attack damage
 * and experience, production time, research and city growth. map() resets the static lists and
 * tables each rule reads before every test. unit() puts a unit both in MainCanvas.units and on its
 * cell, with owner in stats[0] and stats 35 and 39 at -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules a turn on the map rests on: moving, fighting, producing, research and city growth. */
public class TurnRulesTest {
	@Before
	public void map() {
		MainCanvas.mapWidth = 4;
		MainCanvas.mapHeight = 4;
		MainCanvas.tiles = new Tile[4][4];
		for (int x = 0; x < 4; ++x) {
			for (int y = 0; y < 4; ++y) {
				Tile tile = MainCanvas.tiles[x][y] = new Tile();
				tile.tileX = x;
				tile.tileY = y;
				tile.moves = 10;
				tile.bonusTech = -1;
			}
		}
		MainCanvas.units = new UnitList();
		MainCanvas.tileUnits = new UnitList();
		MainCanvas.playerFlags = new int[27];
		// The speed factor of 100 at index 0 is the baseline. The production test raises it to
		// 200.
		MainCanvas.tierTable = new int[] { 0, 0, 10, 25, 30, 50 };
		MainCanvas.speedFactors = new short[] { 100 };
		MainCanvas.speedIndex = 0;
		MainCanvas.difficulty = 1;
	}

	private static Unit unit(int kind, int owner, int col, int row) {
		Unit unit = new Unit(0, col, row, kind);
		unit.stats[0] = (short) owner;
		unit.stats[39] = -1;
		unit.stats[35] = -1;
		MainCanvas.units.add(unit);
		MainCanvas.tiles[col][row].addUnit(unit);
		return unit;
	}

	@Test
	public void eachStepCostsTheMovesOfTheCellEnteredAndMovesEndAtZero() {
		Unit unit = unit(1, 1, 0, 0);
		unit.movesLeft = 25;
		// Worked trace: 25 - 10 = 15 after row 1. The 20-move cell takes the last 15 and leaves 0,
		// not -5. A third step with no moves fails and the unit stays on row 2.
		MainCanvas.tiles[0][2].moves = 20;
		unit.path.add(MainCanvas.tiles[0][1]);
		unit.path.add(MainCanvas.tiles[0][2]);
		unit.path.add(MainCanvas.tiles[0][3]);
		assertTrue(unit.advanceAlongPath());
		assertEquals(15, unit.movesLeft);
		assertEquals(1, unit.row);
		assertTrue(unit.advanceAlongPath());
		assertEquals(0, unit.movesLeft);
		assertEquals(2, unit.row);
		assertFalse(unit.advanceAlongPath());
		assertEquals(2, unit.row);
	}

	@Test
	public void damageGrowsWithStrengthAndTheAttackersHealthAndIsCutByDefending() {
		Unit attacker = unit(1, 1, 0, 0);
		Unit defender = unit(1, 2, 0, 1);
		attacker.stats[12] = 6;
		attacker.stats[9] = attacker.stats[8] = 10;
		defender.stats[12] = 4;
		defender.stats[9] = defender.stats[8] = 10;
		// (6 / 2 + 6 / 2 * 10 / 10) * 4 / 4 = 6
		Unit.attackUnit(attacker, defender);
		assertEquals(4, defender.stats[8]);
		// at half health: (3 + 3 * 5 / 10) * 4 / 4 = 4, then 30% less for a defender: 2
		attacker.stats[8] = 5;
		defender.stats[8] = 10;
		defender.defending = true;
		Unit.attackUnit(attacker, defender);
		// 10 - 2 = 8.
		assertEquals(8, defender.stats[8]);
		// the winner of a fight gains more experience than the loser of one
		defender.stats[8] = 0;
		Unit.resolveCombat(attacker, defender, false);
		assertEquals(3, attacker.stats[38]);
	}

	@Test
	public void productionTakesTheItemsCostOverTheCitysProductionInTurns() {
		Unit city = unit(0, 1, 1, 1);
		Unit warrior = new Unit(7, 0, 0, 1);
		warrior.stats[5] = 20;
		warrior.stats[35] = -1;
		// With no production started there is no turn count, so -1.
		assertEquals(-1, GameScreen.getTurnsToBuild(city));
		city.stats[14] = 3;
		city.startProduction(warrior);
		// Cost 20 at 3 a turn gives 7 turns, rounded up from 6.67.
		assertEquals(7, GameScreen.getTurnsToBuild(city));
		MainCanvas.speedFactors[0] = 200;
		// startProduction runs again after the factor change, and the count falls from 7 to 4.
		city.startProduction(warrior);
		assertEquals(4, GameScreen.getTurnsToBuild(city));
	}

	@Test
	public void researchPaysTheTechsCostWithTheCivsAverageScienceEachTurn() {
		MainCanvas.techCost = new short[43];
		MainCanvas.techCost[3] = 50;
		MainCanvas.techCost[7] = 100;
		MainCanvas.skillFactor = new int[] { 100, 150 };
		MainCanvas.skillLevel = 1;
		MainCanvas.techKnown = new int[2][43];
		MainCanvas.techKnown[1][3] = 1;
		MainCanvas.techKnown[1][7] = 1;
		MainCanvas.techTree = new byte[0][];
		MainCanvas.unlocked = new boolean[43];
		MainCanvas.unlocked[3] = MainCanvas.unlocked[7] = true;
		MainCanvas.resourceTechs = new byte[0];
		// Going by the trace, only civs 5 and 6 add science. Civ 0's 90 and civ 4, which has no
		// city, are left out.
		MainCanvas.queue = new byte[] { 0, 5, 6, 4, -1, -1 };
		MainCanvas.researchState = 0;
		unit(0, 5, 0, 0).stats[23] = 40;
		unit(0, 6, 0, 1).stats[23] = 20;
		unit(0, 0, 0, 2).stats[23] = 90;
		// tech 3 first, costing 50 * 150%; the civs 5 and 6 give (40 + 20) / 2 a turn
		AiPlanner.updateResearch();
		assertEquals(3, MainCanvas.activeTech);
		assertEquals(45, MainCanvas.researchCost);
		AiPlanner.updateResearch();
		AiPlanner.updateResearch();
		assertEquals(-15, MainCanvas.researchCost);
		assertEquals(2, MainCanvas.techKnown[1][3]);
		assertEquals(0, MainCanvas.researchState);
		AiPlanner.updateResearch();
		assertEquals(7, MainCanvas.activeTech);
		assertEquals(120, MainCanvas.researchCost);
	}

	@Test
	public void aCityGrowsWhenItsFoodPaysForTheNextSizeAndShrinksWhenStarving() {
		MainCanvas.growthCosts = new short[] { 10, 20 };
		MainCanvas.expansionCosts = new short[] { 100 };
		Unit city = unit(0, 1, 1, 1);
		city.buildingAvailability = new byte[25];
		city.stats[1] = 1;
		// stats[24] is the food stored and stats[25] the food needed for the next size.
		city.stats[24] = 9;
		city.stats[25] = 10;
		MainCanvas.tiles[1][1].ownerCity = city;
		MainCanvas.tiles[1][1].food = 2;
		// food 2 + 2 from its cell, less 2 eaten a size: 9 + 2 stored pays the 10 of size 2
		city.recalculateStats();
		assertEquals(2, city.stats[1]);
		// 9 + 2 - 10 leaves 1 stored, and the next size needs 20.
		assertEquals(1, city.stats[24]);
		assertEquals(20, city.stats[25]);
		MainCanvas.tiles[1][1].food = 0;
		// With no food on its cell, the size-2 city drops back to size 1 and its store empties.
		city.recalculateStats();
		assertEquals(1, city.stats[1]);
		assertEquals(0, city.stats[24]);
	}
}
