import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The missions the campaign's scenario choice (screen 6) offers; it opens on the last of them. */
public class MissionChoiceTest {
	@Test
	public void theMissionsOpenAreThoseUpToTheHighestLevelReached() {
		// a new settings record: the first mission only
		MainCanvas.savedRecord = new byte[24];
		GameScreen.handleMissionChoice(0);
		assertEquals(0, MainCanvas.menuIndex);
		// levels 4, 5, 6 and then 10 reached
		MainCanvas.savedRecord[1] = 10;
		GameScreen.handleMissionChoice(0);
		assertEquals(3, MainCanvas.menuIndex);
	}
}
