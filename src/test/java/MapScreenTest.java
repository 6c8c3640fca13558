import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The map screen (GameScreen.handleGame) in a quick game, played on the keys in the emulator. */
public class MapScreenTest {
	@Before
	public void quickGame() {
		Emulator.start();
		// from where the last test left the game, by the pause menu's quit to the main menu
		if (MainCanvas.currentScreen == 7) {
			key(Emulator.KEY_SOFT_LEFT);
			assertTrue(state(), Emulator.waitFor(() -> MainCanvas.currentScreen == 13, 3000));
			Emulator.sleep(200);
			for (int i = 0; i < 4; i++)
				key(Emulator.KEY_DOWN);
			key(Emulator.KEY_NUM5);
			assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 11, 3000));
			Emulator.sleep(200);
			key(Emulator.KEY_LEFT);
		}
		// 5 goes on through the menus (the main menu opens on the quick game) and the loader
		assertTrue(Emulator.waitFor(() -> {
			if (MainCanvas.currentScreen == 7 && MainCanvas.levelReady)
				return true;
			if (MainCanvas.currentScreen != 3 || MainCanvas.loadFinished)
				Emulator.press(Emulator.KEY_NUM5);
			Emulator.sleep(200);
			return false;
		}, 40000));
		Emulator.sleep(300);
	}

	private static String state() {
		return "screen " + MainCanvas.currentScreen + " player " + MainCanvas.currentPlayer + " phase " + MainCanvas.turnPhase + " menu " + MainCanvas.popupId + " selected " + MainCanvas.selectedUnit;
	}

	/** A key stroke, and a frame for it to be seen alone. */
	private static void key(int code) {
		Emulator.press(code);
		Emulator.sleep(100);
	}

	private static Unit unit(int owner, int kind, int type) {
		for (int i = 0; i < MainCanvas.units.size; i++) {
			Unit unit = (Unit) MainCanvas.units.elements[i];
			if (unit.stats[0] == owner && unit.kind == kind && (type == -1 || unit.stats[4] == type))
				return unit;
		}
		return null;
	}

	/** The warrior of the other civ. */
	private static Unit rivalWarrior() {
		for (int i = 0; i < MainCanvas.units.size; i++) {
			Unit unit = (Unit) MainCanvas.units.elements[i];
			if (unit.stats[0] != 0 && unit.kind == 1 && unit.stats[4] == 2)
				return unit;
		}
		return null;
	}

	private static int count(int owner, int kind) {
		int count = 0;
		for (int i = 0; i < MainCanvas.units.size; i++) {
			Unit unit = (Unit) MainCanvas.units.elements[i];
			if (unit.stats[0] == owner && unit.kind == kind)
				count++;
		}
		return count;
	}

	/** Puts unit on cell (col, row), out of the frames' way. */
	private static void place(Unit unit, int col, int row) {
		MainCanvas.paused = true;
		try {
			Emulator.sleep(100);
			MapUtil.getTileAt(unit.col, unit.row).removeUnit(unit);
			unit.col = col;
			unit.row = row;
			unit.pixelX = MapUtil.cellToPixelX(col, row);
			unit.pixelY = col * MainCanvas.tileHeight;
			MapUtil.getTileAt(col, row).addUnit(unit);
		} finally {
			MainCanvas.paused = false;
		}
	}

	/** The pointer to a point of cell (col, row) dx, dy from its middle. */
	private static void pointAt(int col, int row, int dx, int dy) {
		MapUtil.cellToPixel(col, row, MainCanvas.screenCoords);
		MainCanvas.cursorX = MainCanvas.screenCoords[0] + dx;
		MainCanvas.cursorY = MainCanvas.screenCoords[1] + dy;
	}

	/** Key 5 on a unit: the pointer on the middle of its picture. */
	private static void pick(Unit unit) {
		pointAt(unit.col, unit.row, 0, 0);
		key(Emulator.KEY_NUM5);
		Emulator.sleep(100);
	}

	/** Key 5 held down on cell (col, row), as a target is shown to the picked unit. */
	private static void holdOn(int col, int row) {
		pointAt(col, row, 0, 0);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.KEY_NUM5);
		Emulator.sleep(120);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.KEY_NUM5);
		Emulator.sleep(200);
	}

	private static void endTurn() {
		int round = MainCanvas.turnsElapsed;
		key(Emulator.KEY_SOFT_RIGHT);
		assertTrue(Emulator.waitFor(() -> MainCanvas.turnsElapsed == round + 1 && MainCanvas.currentPlayer == 0 && MainCanvas.turnPhase == 0, 10000));
	}

	/** Answers the yes/no dialog id once it shows: yes (Left, 5) or no (Right, 5). */
	private static void answer(int id, boolean yes) {
		showing(id);
		Emulator.sleep(200);
		key(yes ? Emulator.KEY_LEFT : Emulator.KEY_RIGHT);
		key(Emulator.KEY_NUM5);
	}

	private static void showing(int dialog) {
		assertTrue(state(), Emulator.waitFor(() -> MainCanvas.currentScreen == 11 && MainCanvas.dialogId == dialog && MainCanvas.nextScreen == -1, 10000));
	}

	private static void playersTurn() {
		assertTrue(state(), Emulator.waitFor(() -> MainCanvas.currentScreen == 7 && MainCanvas.currentPlayer == 0 && MainCanvas.turnPhase == 0, 10000));
	}

	@Test
	public void aQuickGameShowsTheMapWithItsUnits() {
		assertEquals(0, MainCanvas.currentPlayer);
		Unit city = unit(0, 0, -1);
		assertNotNull(city);
		assertTrue(count(0, 0) + count(0, 1) < MainCanvas.units.size);
		// the map is drawn, and the player's units are in view, where drawUnits shows them
		int[] screen = Emulator.screen();
		pointAt(city.col, city.row, 0, 0);
		assertNotEquals(0, screen[MainCanvas.screenCoords[1] * 128 + MainCanvas.screenCoords[0]]);
		for (int i = 0; i < MainCanvas.units.size; i++) {
			Unit unit = (Unit) MainCanvas.units.elements[i];
			assertTrue(unit.stats[0] != 0 || unit.moved && MainCanvas.tiles[unit.col][unit.row].isRevealed());
		}
	}

	@Test
	public void theCursorMovesOnTheKeysAndTheViewScrollsAtTheEdges() {
		int x = MainCanvas.cursorX, y = MainCanvas.cursorY;
		key(Emulator.KEY_RIGHT);
		key(Emulator.KEY_DOWN);
		assertEquals(x + 5, MainCanvas.cursorX);
		assertEquals(y + 5, MainCanvas.cursorY);
		for (int i = 0; i < 30; i++)
			key(Emulator.KEY_UP);
		assertEquals(12, MainCanvas.cursorY);
		// the quick game's map is larger than the screen: at its edges the view follows the cursor
		int scrollX = MainCanvas.scrollX, scrollY = MainCanvas.scrollY;
		for (int i = 0; i < 30; i++) {
			key(Emulator.KEY_DOWN);
			key(Emulator.KEY_RIGHT);
		}
		assertTrue(MainCanvas.scrollY > scrollY);
		assertTrue(MainCanvas.scrollX > scrollX);
		assertTrue(MainCanvas.cursorX < 128 && MainCanvas.cursorY < 128);
	}

	@Test
	public void aPickedUnitShowsItsOptionsAndMovesAlongAPath() {
		Unit warrior = unit(0, 1, 2);
		place(warrior, 3, 3);
		pick(warrior);
		assertSame(warrior, MainCanvas.selectedUnit);
		assertEquals(2, GameUtil.getState(21));
		assertTrue(AiPlanner.countSlots(0) > 0);
		holdOn(3, 5);
		assertEquals(17, MainCanvas.popupId);
		assertEquals(2, MainCanvas.movePath.size);
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> warrior.col == 3 && warrior.row == 5, 5000));
		assertEquals(0, warrior.movesLeft);
	}

	/** How many pixels of the screen in the rectangle (x, y, w, h) have the colour rgb. */
	private static int pixels(int[] screen, int rgb, int x, int y, int w, int h) {
		int n = 0;
		for (int j = Math.max(y, 0); j < Math.min(y + h, 128); j++)
			for (int i = Math.max(x, 0); i < Math.min(x + w, 128); i++)
				if (screen[j * 128 + i] == rgb)
					n++;
		return n;
	}

	/** The label of command slot (interface 21, item 12 + slot) stands out above the row, as the marked one does. */
	private static boolean risen(int[] screen, int slot) {
		int[] label = MainCanvas.elements[21][12 + slot];
		return pixels(screen, 0xFFFFFF, label[1], label[2] - 12, 9, 10) > 0;
	}

	@Test
	public void theCommandsOfAPickedUnitAndTheOptionsOfACellAreDrawnOverTheMap() {
		Unit settler = unit(0, 1, 0);
		place(settler, 5, 2);
		pick(settler);
		pick(settler);
		assertEquals(21, MainCanvas.popupId);
		// the command row along the bottom, its first entry marked; the arrows move the mark
		int[] row = MainCanvas.elements[21][0];
		int[] screen = Emulator.screen();
		assertEquals(row[7], screen[row[2] * 128 + row[1]]);
		assertTrue(risen(screen, 0) && !risen(screen, 1));
		key(Emulator.KEY_RIGHT);
		screen = Emulator.screen();
		assertTrue(!risen(screen, 0) && risen(screen, 1));
		// closed, the row stays with the unit and its entry goes back to its place
		key(Emulator.KEY_SOFT_RIGHT);
		assertTrue(!risen(Emulator.screen(), 1));
		// 5 held on another cell: the header under it shows the cell's text; the right soft key closes it
		holdOn(5, 4);
		assertEquals(17, MainCanvas.popupId);
		int[] at = MainCanvas.groupOrigins[17], box = MainCanvas.elements[17][0];
		assertTrue(pixels(Emulator.screen(), 0xFFFFFF, at[0] + box[1], at[1] + box[2], box[3], box[4]) > 0);
		key(Emulator.KEY_SOFT_RIGHT);
		assertEquals(0, pixels(Emulator.screen(), box[7], at[0] + box[1], at[1] + box[2], box[3], box[4]));
	}

	@Test
	public void theHeaderOfACellInTheViewsLastRowsIsDrawnWholeAboveTheCommandRow() {
		pick(unit(0, 1, 2));
		// the view down to the map's end, then 5 held on a cell of its last row
		for (int i = 0; i < 30; i++)
			key(Emulator.KEY_DOWN);
		holdOn(19, 5);
		assertEquals(17, MainCanvas.popupId);
		// under the cell it would lie under the command row; it is drawn whole above it, text and all
		int[] at = MainCanvas.groupOrigins[17], box = MainCanvas.elements[17][0], row = MainCanvas.elements[21][0];
		assertTrue(MainCanvas.cursorY + box[2] > row[2] && at[1] + box[2] + box[4] <= row[2]);
		int[] screen = Emulator.screen();
		int text = pixels(screen, 0xFFFFFF, at[0] + box[1], at[1] + box[2], box[3], box[4]);
		assertTrue(text > 0);
		assertEquals(box[3] * box[4], text + pixels(screen, box[7], at[0] + box[1], at[1] + box[2], box[3], box[4]));
	}

	@Test
	public void theCommandRowShowsOnlyThePickedUnitsCommandsAndGoesWithIt() {
		Unit worker = unit(0, 1, 1), settler = unit(0, 1, 0);
		place(worker, 5, 4);
		pick(worker);
		int commands = AiPlanner.countSlots(0);
		key(Emulator.KEY_SOFT_RIGHT);
		int[] row = MainCanvas.elements[21][0];
		assertNotEquals(row[7], Emulator.screen()[row[2] * 128 + row[1]]);
		pick(settler);
		assertTrue(AiPlanner.countSlots(0) < commands);
		int[] label = MainCanvas.elements[21][12 + commands - 1];
		assertEquals(0, pixels(Emulator.screen(), 0xFFFFFF, label[1] - 9, label[2], 18, 24));
	}

	@Test
	public void aPickedSettlerMarksTheCitySitesAndTheMarksGoWhenItIsLetGo() {
		Unit settler = unit(0, 1, 0);
		place(settler, 5, 2);
		// the grass beside it drawn green (its facing), unlike the red marker
		MainCanvas.tiles[5][1].facing = 1;
		MainCanvas.mapDirty = true;
		Emulator.sleep(100);
		int x = MainCanvas.scrollX, y = MainCanvas.scrollY;
		pointAt(5, 1, 0, 0);
		int at = MainCanvas.screenCoords[1] * 128 + MainCanvas.screenCoords[0], grass = Emulator.screen()[at];
		assertNotEquals(0xC04040, grass);
		pick(settler);
		assertEquals(0xC04040, Emulator.screen()[at]);
		key(Emulator.KEY_SOFT_RIGHT);
		assertEquals(grass, Emulator.screen()[at]);
		assertTrue(MainCanvas.scrollX == x && MainCanvas.scrollY == y);
	}

	@Test
	public void aUnitIsPickedWhereItIsDrawnAndAPressHeldThereOpensNoOptions() {
		Unit warrior = unit(0, 1, 2);
		place(warrior, 3, 3);
		holdOn(3, 3);
		assertSame(warrior, MainCanvas.selectedUnit);
		assertNotEquals(17, MainCanvas.popupId);
		assertEquals(0, MainCanvas.movePath.size);
	}

	@Test
	public void aSettlerFoundsACity() {
		Unit settler = unit(0, 1, 0);
		place(settler, 5, 2);
		int cities = count(0, 0);
		pick(settler);
		pick(settler);
		assertEquals(21, MainCanvas.popupId);
		while (MainCanvas.slots[0][MainCanvas.menuIndex] != 8) {
			key(Emulator.KEY_DOWN);
			Emulator.sleep(150);
		}
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> count(0, 0) == cities + 1, 5000));
		assertTrue(!MainCanvas.units.contains(settler));
	}

	@Test
	public void endingTheTurnLetsTheOtherCivMoveAndGivesTheTurnBackWithResearchGoingOn() {
		Unit warrior = unit(0, 1, 2);
		warrior.movesLeft = 0;
		int[] seen = new int[1];
		Thread watch = new Thread(() -> {
			while (seen[0] == 0) {
				if (MainCanvas.currentPlayer != 0)
					seen[0] = MainCanvas.currentPlayer;
				Thread.yield();
			}
		});
		watch.start();
		endTurn();
		seen[0] = seen[0] == 0 ? -1 : seen[0];
		assertTrue(seen[0] > 0);
		assertEquals(warrior.stats[32], warrior.movesLeft);
		int tech = MainCanvas.activeTech, cost = MainCanvas.researchCost;
		assertTrue(tech >= 0);
		endTurn();
		assertTrue(MainCanvas.activeTech != tech || MainCanvas.researchCost < cost);
	}

	@Test
	public void productionChosenForACityIsDoneTurnsLater() {
		Unit city = unit(0, 0, -1);
		int warriors = count(0, 1);
		// the city's screen, then its production list: settler, worker, warrior, ...
		pick(city);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 16, 3000));
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 17, 3000));
		Emulator.sleep(100);
		key(Emulator.KEY_DOWN);
		key(Emulator.KEY_DOWN);
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 7, 3000));
		assertEquals(2, city.production.stats[4]);
		int turns = GameScreen.getTurnsToBuild(city);
		assertTrue(turns > 1);
		for (int turn = 1; turn < turns; turn++)
			endTurn();
		assertEquals(warriors, count(0, 1));
		endTurn();
		assertEquals(warriors + 1, count(0, 1));
	}

	@Test
	public void anAttackOnAnEnemyResolvesTheFight() {
		Unit warrior = unit(0, 1, 2);
		Unit enemy = rivalWarrior();
		// at war with each other
		UnitAI.declareWar(enemy.stats[0]);
		place(warrior, 3, 3);
		place(enemy, 3, 4);
		int health = enemy.stats[8];
		pick(warrior);
		holdOn(3, 4);
		// one option, the attack
		assertEquals(18, MainCanvas.popupId);
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> enemy.stats[8] < health, 5000));
	}

	@Test
	public void aDialogOpenedByAnotherGoesBackToTheMap() {
		Unit warrior = unit(0, 1, 2);
		Unit other = rivalWarrior();
		place(warrior, 3, 3);
		place(other, 3, 4);
		pick(warrior);
		// attack a unit of a civ at peace: declare war (15), no; again, yes; at war (19), OK
		for (int answer : new int[] {Emulator.KEY_RIGHT, Emulator.KEY_LEFT}) {
			assertTrue(state(), Emulator.waitFor(() -> MainCanvas.currentScreen == 7, 3000));
			holdOn(3, 4);
			key(Emulator.KEY_NUM5);
			assertTrue(state(), Emulator.waitFor(() -> MainCanvas.currentScreen == 11 && MainCanvas.dialogId == 15, 3000));
			Emulator.sleep(200);
			key(answer);
			key(Emulator.KEY_NUM5);
		}
		assertTrue(state(), Emulator.waitFor(() -> MainCanvas.currentScreen == 11 && MainCanvas.dialogId == 19, 3000));
		Emulator.sleep(200);
		key(Emulator.KEY_NUM5);
		assertTrue(state(), Emulator.waitFor(() -> MainCanvas.currentScreen == 7, 3000));
		assertTrue(UnitAI.areAtWar(0, other.stats[0]));
	}

	@Test
	public void aDialogOpenedWithNoTextAsksTheQuestionOfItsId() {
		Unit warrior = unit(0, 1, 2);
		place(warrior, 3, 3);
		pick(warrior);
		// 5 again marks the command row; Right to Disband (2), 5
		key(Emulator.KEY_NUM5);
		for (int i = 0; MainCanvas.slots[0][i] != 2; i++)
			key(Emulator.KEY_RIGHT);
		key(Emulator.KEY_NUM5);
		assertTrue(state(), Emulator.waitFor(() -> MainCanvas.currentScreen == 11 && MainCanvas.dialogId == 14, 3000));
		Emulator.sleep(200);
		assertEquals("Disband this unit?", MainCanvas.elementTexts[0][2]);
	}

	@Test
	public void aNewGameStartsWithTheCivsAtPeace() {
		UnitAI.declareWar(rivalWarrior().stats[0]);
		quickGame();
		for (int civ = 0; civ < MainCanvas.playerFlags.length; civ++)
			assertTrue(UnitAI.isAtPeace(civ));
	}

	@Test
	public void aWorkerBuildsAFarmInItsTurnsAndTheCityGetsItsFood() {
		Unit worker = unit(0, 1, 1), city = unit(0, 0, -1);
		place(worker, 0, 2);
		pick(worker);
		pick(worker);
		assertEquals(21, MainCanvas.popupId);
		while (MainCanvas.slots[0][MainCanvas.menuIndex] != 1)
			key(Emulator.KEY_RIGHT);
		key(Emulator.KEY_NUM5);
		assertEquals(10, worker.nextAction);
		int food = city.stats[18];
		for (int turn = 0; turn < 3; turn++) {
			assertEquals(0, MainCanvas.tiles[0][2].typeId);
			endTurn();
		}
		// the farm (type 2) from the fourth turn, with one more food for the city
		assertTrue(Emulator.waitFor(() -> MainCanvas.tiles[0][2].typeId == 2, 3000));
		endTurn();
		assertEquals(food + 1, city.stats[18]);
	}

	@Test
	public void atWarARivalUnitWalksToAUnitOfThePlayerAndAttacksIt() {
		Unit warrior = unit(0, 1, 2), rival = rivalWarrior();
		UnitAI.declareWar(rival.stats[0]);
		place(warrior, 5, 5);
		place(rival, 5, 7);
		int health = warrior.stats[8] + rival.stats[8];
		key(Emulator.KEY_SOFT_RIGHT);
		// its civ offers gold for peace first: no
		answer(18, false);
		playersTurn();
		assertEquals(1, MainCanvas.distance(warrior, rival));
		assertTrue(warrior.stats[8] + rival.stats[8] < health);
		// beside it, it attacks again on its next turn: a fight gains it experience
		int experience = rival.stats[38];
		endTurn();
		assertTrue(rival.stats[38] > experience);
	}

	@Test
	public void peaceForGoldTakesThePriceFromTheTreasuryWithEnoughGold() {
		int civ = rivalWarrior().stats[0];
		Unit city = unit(civ, 0, -1);
		UnitAI.declareWar(civ);
		// the view to the map's end, where the rival's city stands
		for (int i = 0; i < 30; i++) {
			key(Emulator.KEY_DOWN);
			key(Emulator.KEY_RIGHT);
		}
		for (int gold : new int[] {10, 80}) {
			MainCanvas.gold = gold;
			// 5 on the city, its one option talk, yes; they ask gold: yes
			pick(city);
			key(Emulator.KEY_NUM5);
			answer(17, true);
			answer(18, true);
			if (gold == 10) {
				assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 12, 3000));
				assertEquals(MainCanvas.getText(513), MainCanvas.messageText);
				key(Emulator.KEY_NUM5);
				assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 7, 3000));
				assertTrue(!UnitAI.isAtPeace(civ));
			} else {
				answer(16, true);
				answer(19, true);
				assertEquals(gold - 50, MainCanvas.gold);
				assertTrue(UnitAI.isAtPeace(civ));
			}
		}
	}

	@Test
	public void meetingACivAsksOfThatCiv() {
		Unit warrior = unit(0, 1, 2), rival = rivalWarrior(), city = unit(rival.stats[0], 0, -1);
		int civ = rival.stats[0];
		// its warrior guards its city, the player's warrior beside it
		place(rival, city.col, city.row);
		place(warrior, city.col - 1, city.row);
		key(Emulator.KEY_SOFT_RIGHT);
		showing(20);
		assertEquals(civ, MainCanvas.dealTarget);
		// no: declare war on that civ? no brings the meeting back; yes on it, the map at peace
		answer(20, false);
		showing(15);
		assertEquals(civ, MainCanvas.targetIndex);
		answer(15, false);
		answer(20, true);
		playersTurn();
		assertTrue(UnitAI.isAtPeace(civ));
	}

	@Test
	public void aCivThatHasMetThePlayerDemandsGoldOnceAndWarFollowsARefusal() {
		int civ = rivalWarrior().stats[0];
		AiPlanner.markMetPlayer(civ);
		MainCanvas.gold = 150;
		key(Emulator.KEY_SOFT_RIGHT);
		answer(21, true);
		showing(19);
		assertEquals(50, MainCanvas.gold);
		assertTrue(UnitAI.isAtPeace(civ));
		answer(19, true);
		playersTurn();
		// asked once: the next turn goes by without a demand
		endTurn();
		// asked again with too little gold: yes, "Not enough gold.", the demand again, no
		MainCanvas.playerFlags[civ] &= ~8;
		MainCanvas.gold = 10;
		key(Emulator.KEY_SOFT_RIGHT);
		answer(21, true);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 12, 3000));
		assertEquals(MainCanvas.getText(513), MainCanvas.messageText);
		key(Emulator.KEY_NUM5);
		answer(21, false);
		answer(19, true);
		assertTrue(!UnitAI.isAtPeace(civ));
		playersTurn();
	}

	@Test
	public void atUnrestRebelsRiseBesideTheCapital() {
		Unit capital = unit(0, 0, -1);
		MainCanvas.happinessBonus = -100;
		MainCanvas.lastError = null;
		try {
			for (int turn = 0; turn < 40 && unit(4, 1, -1) == null; turn++)
				endTurn();
		} finally {
			MainCanvas.happinessBonus = 0;
		}
		assertEquals(null, MainCanvas.lastError);
		assertTrue(MainCanvas.distance(capital, unit(4, 1, -1)) <= 3);
	}

	@Test
	public void thePauseMenuOpensOnTheLeftSoftKeyAndResumesTheGame() {
		Unit city = unit(0, 0, -1);
		key(Emulator.KEY_SOFT_LEFT);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 13, 3000));
		Emulator.sleep(200);
		assertEquals(0, MainCanvas.menuIndex);
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 7, 3000));
		assertTrue(MainCanvas.levelReady);
		assertSame(city, unit(0, 0, -1));
	}

	// Takes away the cities and settlers of the player (or of the other civs); the game ends on 18.
	private static void endWithoutCitiesOrSettlers(boolean player) {
		MainCanvas.paused = true;
		Emulator.sleep(100);
		for (int i = MainCanvas.units.size - 1; i >= 0; i--) {
			Unit unit = (Unit) MainCanvas.units.elements[i];
			if ((unit.stats[0] == 0) == player && (unit.isCity() || unit.kind == 1 && unit.stats[4] == 0))
				UnitUtil.removeFromPlay(unit, false);
		}
		MainCanvas.paused = false;
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 18, 3000));
	}

	@Test
	public void losingTheLastCityEndsTheGameOnTheGameOverScreen() {
		endWithoutCitiesOrSettlers(true);
		assertEquals(2, MainCanvas.gameResult);
	}

	@Test
	public void withNoEnemyCityOrSettlerLeftThePlayerWinsTheGame() {
		endWithoutCitiesOrSettlers(false);
		assertEquals(1, MainCanvas.gameResult);
	}
}
