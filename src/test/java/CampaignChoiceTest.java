import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Screen 6: "campaign" on the main menu with no saved campaign lists the missions reached; the one
 * chosen opens on its briefing. */
public class CampaignChoiceTest {
	static void key(int keyCode) {
		Emulator.press(keyCode);
		Emulator.sleep(150);
	}

	@Test
	public void theMissionChosenStartsThroughTheLoaderAndShowsItsBriefing() {
		Emulator.start();
		// the title and its sound question give way to the main menu on key 5
		assertTrue(Emulator.waitFor(() -> {
			if (MainCanvas.currentScreen == 2 || MainCanvas.currentScreen == 11)
				key(Emulator.KEY_NUM5);
			return MainCanvas.currentScreen == 4;
		}, 30000));
		// levels 4 and 5 reached
		MainCanvas.savedRecord[1] = 5;
		key(Emulator.KEY_DOWN);
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 6, 3000));
		// the choice opens on the last mission reached
		assertEquals(1, MainCanvas.menuIndex);
		key(Emulator.KEY_UP);
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 3, 3000));
		assertEquals(7, MainCanvas.loadTarget);
		assertEquals(4, MainCanvas.level);
		assertEquals(1, MainCanvas.campaignType);
		assertEquals(0, MainCanvas.campaignStage);
		// 5 once loaded: the mission's briefing in the message box, then 5 goes on to the map
		assertTrue(Emulator.waitFor(() -> {
			if (MainCanvas.currentScreen == 3 && MainCanvas.loadFinished)
				key(Emulator.KEY_NUM5);
			// the box has the keys from its first frame on
			return MainCanvas.currentScreen == 12 && MainCanvas.focusScreen == 12;
		}, 40000));
		assertEquals(MainCanvas.getText(1411), MainCanvas.messageText);
		key(Emulator.KEY_NUM5);
		assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 7, 3000));
	}
}
