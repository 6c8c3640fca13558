/*
 * Checks the two-step screen switch and its five-slot history ring. The setUp puts the splash on
 * screen with no pending request and an empty history, so each test starts alike. A request for
 * screen 0 steps back through the history instead of naming a screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The screen switch: MainCanvas.setScreen asks for it, GameLogic.applyScreenSwitch makes it. */
public class ScreenSwitchTest {
	@Before
	public void onTheSplash() {
		MainCanvas.currentScreen = 1;
		MainCanvas.nextScreen = -1;
		MainCanvas.screenStack = new int[5];
		MainCanvas.screenStackSize = 0;
		MainCanvas.pendingLeave = false;
		MainCanvas.pendingEnter = false;
	}

	@Test
	public void aSwitchWaitsForPopScreenAndRemembersWhereItCameFrom() {
		// Only records the request and previousScreen. The last argument false leaves pendingEnter
		// unset.
		MainCanvas.setScreen(4, true, false);
		assertEquals(1, MainCanvas.currentScreen);
		assertEquals(1, MainCanvas.previousScreen);
		assertTrue(MainCanvas.pendingLeave);
		assertFalse(MainCanvas.pendingEnter);
		GameLogic.applyScreenSwitch();
		assertEquals(4, MainCanvas.currentScreen);
		assertEquals(-1, MainCanvas.nextScreen);
		// With nextScreen back at -1, a second apply changes nothing.
		GameLogic.applyScreenSwitch();
		assertEquals(4, MainCanvas.currentScreen);
	}

	@Test
	public void screenZeroGoesBackToTheScreenBefore() {
		MainCanvas.setScreen(4, true, true);
		GameLogic.applyScreenSwitch();
		// History now holds 1 then 4.
		MainCanvas.setScreen(13, true, true);
		GameLogic.applyScreenSwitch();
		// A back request still sets previousScreen to the screen being left, 13.
		MainCanvas.setScreen(0, true, true);
		assertEquals(13, MainCanvas.previousScreen);
		GameLogic.applyScreenSwitch();
		assertEquals(4, MainCanvas.currentScreen);
		MainCanvas.setScreen(0, true, true);
		GameLogic.applyScreenSwitch();
		assertEquals(1, MainCanvas.currentScreen);
	}

	@Test
	public void theHistoryKeepsOnlyTheLastFiveScreens() {
		// Six switches leave screens 1 to 6, but the ring has five slots, so the sixth push writes
		// 6 over 1. Five steps back then give 6, 5, 4, 3 and 2.
		for (int screen = 2; screen <= 7; screen++) {
			MainCanvas.setScreen(screen, true, true);
			GameLogic.applyScreenSwitch();
		}
		for (int back = 6; back >= 2; back--) {
			MainCanvas.setScreen(0, true, true);
			GameLogic.applyScreenSwitch();
			assertEquals(back, MainCanvas.currentScreen);
		}
		// the sixth step back finds screen 6, which overwrote screen 1 in the ring
		MainCanvas.setScreen(0, true, true);
		GameLogic.applyScreenSwitch();
		assertEquals(6, MainCanvas.currentScreen);
		assertEquals(0, MainCanvas.screenStackSize);
	}

	@Test
	public void loadingAScreenGoesThroughTheLoaderScreen() {
		byte[] packs = new byte[11];
		// Switches to loader screen 3 and records 7 as the screen to show once it is done. The
		// packs array is kept as the same object.
		GameLogic.startGame(7, packs, false);
		assertEquals(3, MainCanvas.nextScreen);
		assertEquals(7, MainCanvas.loadTarget);
		assertSame(packs, MainCanvas.packWeights);
		assertFalse(MainCanvas.waitAfterLoad);
	}
}
