/*
 * Checks GameScreen's tech rules on a two-row tree, where each row starts with the tech id and
 * then lists that tech's prerequisites after the second byte. Going by the assertions, techKnown
 * holds 1 for available and 2 for known. updateGroupFlags(true) updates side 0 and false updates
 * side 1. Campaign type 1 also requires the unlocked flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The tech tree rules that research and the scenario triggers rest on (GameScreen). */
public class TechRulesTest {
	@Before
	public void tree() {
		// tech 5 needs techs 1 and 2; tech 6 needs nothing
		MainCanvas.techTree = new byte[][] { { 5, 0, 1, 2 }, { 6, 0 } };
		// Both sides start with nothing known and nothing unlocked before each test.
		MainCanvas.techKnown = new int[2][43];
		MainCanvas.unlocked = new boolean[43];
		MainCanvas.campaignType = 2;
	}

	@Test
	public void aTechBecomesAvailableOnceAllItsPrerequisitesAreKnownOnThatSide() {
		MainCanvas.techKnown[0][1] = 2;
		GameScreen.updateGroupFlags(true);
		// Tech 2 is still unknown, so tech 5 stays 0, while tech 6 has no prerequisites and turns
		// 1.
		assertEquals(0, MainCanvas.techKnown[0][5]);
		assertEquals(1, MainCanvas.techKnown[0][6]);
		MainCanvas.techKnown[0][2] = 2;
		GameScreen.updateGroupFlags(true);
		assertEquals(1, MainCanvas.techKnown[0][5]);
		// Side 1 was not updated, so its tech 5 stays 0.
		assertEquals(0, MainCanvas.techKnown[1][5]);
	}

	@Test
	public void inACampaignATechMustAlsoBeUnlocked() {
		MainCanvas.campaignType = 1;
		GameScreen.updateGroupFlags(false);
		assertEquals(0, MainCanvas.techKnown[1][6]);
		MainCanvas.unlocked[6] = true;
		GameScreen.updateGroupFlags(false);
		assertEquals(1, MainCanvas.techKnown[1][6]);
	}

	@Test
	public void allIsCompleteWhenEveryUnlockedTechIsKnown() {
		// With nothing unlocked there is nothing left to complete.
		assertTrue(GameScreen.isAllComplete(true));
		MainCanvas.unlocked[3] = true;
		MainCanvas.techKnown[0][3] = 1;
		assertFalse(GameScreen.isAllComplete(true));
		MainCanvas.techKnown[0][3] = 2;
		assertTrue(GameScreen.isAllComplete(true));
		// Side 1 has tech 3 at 0, so it is not complete.
		assertFalse(GameScreen.isAllComplete(false));
	}
}
