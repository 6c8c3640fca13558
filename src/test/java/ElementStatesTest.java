import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Interface element states saved per screen (MainCanvas.saveSelection) and restored (GameUtil.restoreElementStates). */
public class ElementStatesTest {
	@Test
	public void savedStatesComeBackAfterTheyWereChanged() {
		MainCanvas.unitStates = new int[] { 4, 2 << 16 | 8, 0 };
		MainCanvas.savedStates = new int[3][3];
		MainCanvas.saveSelection(2);
		MainCanvas.unitStates[0] = 8;
		MainCanvas.unitStates[2] = 4;
		MainCanvas.stateIndex = 2;
		GameUtil.restoreElementStates();
		assertArrayEquals(new int[] { 4, 2 << 16 | 8, 0 }, MainCanvas.unitStates);
		assertArrayEquals(new int[3], MainCanvas.savedStates[0]);
	}
}
