import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The texts: the language choice in /1 and the text tables in /7 (MainCanvas.loadLanguage, loadTexts, getText). */
public class TextsTest {
	@Test
	public void aDealTextIsReadFromThePacksWithItsArgumentsFilledIn() {
		// As initGame and the loader load them.
		MainCanvas.loadLanguage("/1", 1, 0);
		MainCanvas.loadTexts("/7", 0);
		MainCanvas.loadTexts("/7", 1);
		// As UnitUtil.handleButton (dialog 18) formats it: the price and the other civ's name.
		assertEquals("Pay 30 gold to Civ 2?", AiPlanner.formatString(MainCanvas.getText(514), new String[] { "30", GameUtil.getCivName(2) }));
	}

	@Test
	public void anIdWithoutTextAndAReleasedTableGiveNull() {
		MainCanvas.loadTexts("/7", 1);
		// The About screen shows this id as an empty line.
		assertNull(MainCanvas.getText(1381));
		MainCanvas.releaseTexts(1);
		assertNull(MainCanvas.getText(514));
	}

	@Test
	public void withoutItsPackTheLanguageIsTheGivenOne() {
		MainCanvas.language = 1;
		try {
			MainCanvas.loadLanguage("/0", 1, 0);
			fail();
		} catch (RuntimeException e) {
			// GameLogic.initGame catches this and goes on.
		}
		assertEquals(0, MainCanvas.language);
	}
}
