/*
 * Posts events through MainCanvas.notifyEvent and reads eventSlots back to check how slots fill,
 * stay unique and refuse new events when full.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The game events posted with MainCanvas.notifyEvent, which GameLogic.hasEvent reads. */
public class EventSlotsTest {
	@Before
	public void noEvents() {
		// Static state outlives each test, so every test starts from 20 slots of zero, the value
		// unused slots read as.
		MainCanvas.eventSlots = new int[20];
	}

	@Test
	public void anEventTakesOneSlotHoweverOftenItIsPosted() {
		MainCanvas.notifyEvent(12, false);
		MainCanvas.notifyEvent(12, false);
		MainCanvas.notifyEvent(18, false);
		assertEquals(12, MainCanvas.eventSlots[0]);
		assertEquals(18, MainCanvas.eventSlots[1]);
		assertEquals(0, MainCanvas.eventSlots[2]);
	}

	@Test
	public void aLastingEventIsStoredNegatedBesideTheOneFrameEvent() {
		MainCanvas.notifyEvent(8, true);
		MainCanvas.notifyEvent(8, false);
		MainCanvas.notifyEvent(8, true);
		// The second lasting post of 8 adds nothing; the one-frame 8 takes the next slot after -8.
		assertEquals(-8, MainCanvas.eventSlots[0]);
		assertEquals(8, MainCanvas.eventSlots[1]);
		assertEquals(0, MainCanvas.eventSlots[2]);
	}

	@Test
	public void anEventIsDroppedWhenAllSlotsAreTaken() {
		for (int event = 1; event <= 20; event++)
			MainCanvas.notifyEvent(event, false);
		int[] full = MainCanvas.eventSlots.clone();
		// With events 1 to 20 in all 20 slots, a new event leaves the array as it was.
		MainCanvas.notifyEvent(25, false);
		assertArrayEquals(full, MainCanvas.eventSlots);
	}
}
