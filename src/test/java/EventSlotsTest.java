import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The game events posted with MainCanvas.notifyEvent, which GameLogic.hasEvent reads. */
public class EventSlotsTest {
	@Before
	public void noEvents() {
		MainCanvas.buildingSlots = new int[20];
	}

	@Test
	public void anEventTakesOneSlotHoweverOftenItIsPosted() {
		MainCanvas.notifyEvent(12, false);
		MainCanvas.notifyEvent(12, false);
		MainCanvas.notifyEvent(18, false);
		assertEquals(12, MainCanvas.buildingSlots[0]);
		assertEquals(18, MainCanvas.buildingSlots[1]);
		assertEquals(0, MainCanvas.buildingSlots[2]);
	}

	@Test
	public void aLastingEventIsStoredNegatedBesideTheOneFrameEvent() {
		MainCanvas.notifyEvent(8, true);
		MainCanvas.notifyEvent(8, false);
		MainCanvas.notifyEvent(8, true);
		assertEquals(-8, MainCanvas.buildingSlots[0]);
		assertEquals(8, MainCanvas.buildingSlots[1]);
		assertEquals(0, MainCanvas.buildingSlots[2]);
	}

	@Test
	public void anEventIsDroppedWhenAllSlotsAreTaken() {
		for (int event = 1; event <= 20; event++)
			MainCanvas.notifyEvent(event, false);
		int[] full = MainCanvas.buildingSlots.clone();
		MainCanvas.notifyEvent(25, false);
		assertArrayEquals(full, MainCanvas.buildingSlots);
	}
}
