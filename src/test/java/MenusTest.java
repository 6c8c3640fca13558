/*
 * Drives the running MIDlet through its menus, dialogs and text screens by pressing keys, then
 * checks the game's screen numbers, dialog ids, menu indexes, settings bytes and screen pixels. A
 * class-wide setup starts the emulator once and answers the sound question, so every test shares
 * one running game and begins by moving to its own screen with go. Every helper waits for
 * MainCanvas to settle on the expected screen, and key spaces its presses so that each one lands
 * in its own frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, dialogs and text screens, played with the keys in the running MIDlet. */
public class MenusTest {
	/**
	 * The pixel value drawn behind the highlighted menu entry; tests compare single screen pixels
	 * with it.
	 */
	static final int HIGHLIGHT = 0x346DF0;

	@BeforeClass
	public static void pastTheSoundQuestion() {
		Emulator.start();
		// Screen 11 with dialog 6 is the sound question; the 40 s wait covers the start-up and
		// splash screens.
		assertTrue(waitScreen(11, 40000));
		assertEquals(6, MainCanvas.dialogId);
		key(Emulator.KEY_NUM5);
		assertTrue(waitScreen(2, 3000));
	}

	static boolean waitScreen(int screen, long millis) {
		// A screen counts as reached only when no switch is queued (nextScreen is -1) and no enter
		// is pending, so a screen caught in mid-switch is not taken as arrived.
		return Emulator.waitFor(() -> MainCanvas.currentScreen == screen && MainCanvas.nextScreen == -1 && !MainCanvas.pendingEnter, millis);
	}

	// Switches screens between two frames, as the game's own code does.
	static void go(int screen) {
		// Pausing the loop and sleeping lets the running frame finish, so the switch below is made
		// between frames; applyScreenSwitch applies it at once rather than on a later frame.
		MainCanvas.paused = true;
		Emulator.sleep(150);
		MainCanvas.setScreen(screen, false, true);
		GameLogic.applyScreenSwitch();
		MainCanvas.paused = false;
		assertTrue(waitScreen(screen, 3000));
	}

	// A key a frame at most: the loop keeps the last key pressed before each frame.
	static void key(int key) {
		Emulator.press(key);
		// Without this sleep a second press before the next frame would replace the first and be
		// lost.
		Emulator.sleep(100);
	}

	static void press(int key, int screen) {
		key(key);
		assertTrue("screen " + screen, waitScreen(screen, 3000));
	}

	static void choose(int entry, int screen) {
		// Steps down from wherever the highlight stands; for example, choose(2, 14) presses down
		// twice, then 5, then waits for screen 14.
		for (int i = 0; i < entry; i++)
			key(Emulator.KEY_DOWN);
		press(Emulator.KEY_NUM5, screen);
	}

	// The title asks the sound question when it comes from the loader.
	static void ask() {
		// Pretending the title was reached from screen 3 makes it ask the sound question again.
		MainCanvas.previousScreen = 3;
		assertTrue(waitScreen(11, 3000));
		assertEquals(6, MainCanvas.dialogId);
	}

	@Test
	public void theSoundQuestionAnswersYesAndNo() {
		go(2);
		ask();
		press(Emulator.KEY_NUM5, 2);
		assertEquals(1, MainCanvas.soundOn);
		ask();
		// Right moves off the first answer, so the second one turns the sound off.
		key(Emulator.KEY_RIGHT);
		press(Emulator.KEY_NUM5, 2);
		assertEquals(0, MainCanvas.soundOn);
		assertEquals(1, MainCanvas.savedRecord[3]);
	}

	@Test
	public void theMainMenuShowsItsEntriesAndMovesWithTheKeys() {
		go(2);
		press(Emulator.KEY_NUM5, 4);
		// The screen is read as rows of 128 pixels: this is column 2 of row 54, where entry 0 is
		// highlighted; entry 1 is 12 rows lower, at row 66.
		assertTrue(Emulator.waitFor(() -> Emulator.screen()[54 * 128 + 2] == HIGHLIGHT, 2000));
		key(Emulator.KEY_DOWN);
		assertTrue(Emulator.waitFor(() -> Emulator.screen()[66 * 128 + 2] == HIGHLIGHT, 2000));
		assertEquals(1, MainCanvas.menuIndex);
		assertTrue(Emulator.screen()[54 * 128 + 2] != HIGHLIGHT);
		key(Emulator.KEY_UP);
		key(Emulator.KEY_UP);
		// Two presses up from entry 1 wrap past entry 0 to entry 5, the last one.
		assertTrue(Emulator.waitFor(() -> MainCanvas.menuIndex == 5, 2000));
	}

	@Test
	public void theMainMenuEntriesOpenHelpNothingAndTheExitQuestionWhoseNoStays() {
		go(4);
		choose(2, 14);
		press(Emulator.KEY_SOFT_RIGHT, 4);
		// no promotion offer: entry 3 stays on the menu
		choose(3, 4);
		// Gives a late screen switch time to show before checking that the menu stayed.
		Emulator.sleep(300);
		assertEquals(4, MainCanvas.currentScreen);
		choose(2, 11);
		assertEquals(1, MainCanvas.dialogId);
		// no, the answer offered first, stays in the game
		press(Emulator.KEY_NUM5, 4);
	}

	@Test
	public void theHelpMenuShowsInstructionsTheVersionAndAsksToReset() {
		go(14);
		press(Emulator.KEY_NUM5, 12);
		assertEquals(MainCanvas.getText(1377), MainCanvas.messageText);
		press(Emulator.KEY_NUM5, 14);
		choose(1, 10);
		// The help text must hold the MIDlet-Version property with a space before it and a line
		// break after it.
		assertTrue(MainCanvas.helpText.indexOf(" " + GloftCIVI.instance.getAppProperty("MIDlet-Version") + "\n") > 0);
		press(Emulator.KEY_SOFT_RIGHT, 14);
		// Setting 9 first shows the reset answer rewriting byte 1, which is then expected to be 4.
		MainCanvas.savedRecord[1] = 9;
		choose(2, 11);
		assertEquals(2, MainCanvas.dialogId);
		// Left moves off the answer offered first, so the reset is accepted.
		key(Emulator.KEY_LEFT);
		press(Emulator.KEY_NUM5, 12);
		assertEquals(4, MainCanvas.savedRecord[1]);
		press(Emulator.KEY_NUM5, 14);
	}

	@Test
	public void screen26OpensFromTheMainMenuAndGoesBack() {
		go(4);
		choose(4, 26);
		press(Emulator.KEY_SOFT_RIGHT, 4);
	}

	@Test
	public void thePauseMenuOpensInstructionsAndSettingsAndResumes() {
		go(4);
		go(13);
		choose(2, 12);
		press(Emulator.KEY_NUM5, 13);
		choose(3, 26);
		press(Emulator.KEY_SOFT_RIGHT, 13);
		choose(4, 11);
		assertEquals(8, MainCanvas.dialogId);
		press(Emulator.KEY_NUM5, 13);
		press(Emulator.KEY_SOFT_RIGHT, 4);
	}

	@Test
	public void theListOfObjectivesPagesAndSteps() {
		go(4);
		// One cell with flags, so the objectives screen has an entry to list.
		MainCanvas.cellFlags = new short[][] { { 1, 2 } };
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++)
			text.append("word ");
		// Forty words (200 characters) put in text 326 make the objective span more than one page;
		// the table index is offset by textFirst[1], the first text number held in table 1.
		MainCanvas.textTables[1][326 - MainCanvas.textFirst[1]] = text.toString();
		MainCanvas.page = 0;
		go(21);
		assertTrue(Emulator.waitFor(() -> MainCanvas.maxPage > 0, 2000));
		key(Emulator.KEY_RIGHT);
		assertEquals(1, MainCanvas.page);
		assertEquals(5, MainCanvas.elements[35][2][14]);
		key(Emulator.KEY_LEFT);
		assertEquals(0, MainCanvas.page);
		key(Emulator.KEY_UP);
		assertEquals(0, MainCanvas.objectiveIndex);
		assertEquals(0, MainCanvas.maxPage);
	}

	@Test
	public void theGameOverScreenReturnsToTheMainMenuAfterAQuickGame() {
		go(4);
		// With campaign type 2 and result 2 the game-over screen sends the fire key to the loader
		// with the main menu as its target; the 10 s wait covers that load.
		MainCanvas.campaignType = 2;
		MainCanvas.gameResult = 2;
		go(18);
		key(Emulator.KEY_NUM5);
		assertEquals(4, MainCanvas.loadTarget);
		assertTrue(waitScreen(4, 10000));
	}
}
