/*
 * Saves element states for screen 2, changes them, then restores and checks that the saved values
 * come back.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Interface element states saved per screen (MainCanvas.saveSelection) and restored (GameUtil.restoreElementStates). */
public class ElementStatesTest {
	@Test
	public void savedStatesComeBackAfterTheyWereChanged() {
		// The middle value sets bits above 16 as well, so the round trip must keep the whole int.
		MainCanvas.groupStates = new int[] { 4, 2 << 16 | 8, 0 };
		MainCanvas.savedGroupStates = new int[3][3];
		MainCanvas.saveSelection(2);
		MainCanvas.groupStates[0] = 8;
		MainCanvas.groupStates[2] = 4;
		MainCanvas.stateIndex = 2;
		GameUtil.restoreElementStates();
		assertArrayEquals(new int[] { 4, 2 << 16 | 8, 0 }, MainCanvas.groupStates);
		assertArrayEquals(new int[3], MainCanvas.savedGroupStates[0]);
	}
}
