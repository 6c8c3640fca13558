/*
 * Checks UnitList's growable array. A list built with (2, 1) grows one slot at a time when full.
 * remove shifts the tail down, nulls the freed slot and returns false for a missing element. setAt
 * refuses an index at or past the size. copyInto leaves the destination holding only the source's
 * elements.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnitListTest {
	@Test
	public void growsOneStepWhenFull() {
		UnitList list = new UnitList(2, 1);
		for (int i = 0; i < 5; i++)
			list.add("u" + i);
		assertEquals(5, list.size);
		// Five adds from two slots end with exactly five, one added slot per overflow.
		assertEquals(5, list.elements.length);
		assertEquals("u4", list.elements[4]);
	}

	@Test
	public void removingShiftsTheRestDownAndClearsTheLastSlot() {
		UnitList list = new UnitList();
		list.add("a");
		list.add("b");
		list.add("c");
		assertTrue(list.remove("a"));
		assertFalse(list.remove("x"));
		assertEquals(2, list.size);
		assertEquals("b", list.elements[0]);
		assertEquals("c", list.elements[1]);
		assertNull(list.elements[2]);
		assertFalse(list.contains("a"));
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void setAtPastTheEndIsRefused() {
		// An empty list has size 0, so index 0 is already past the end.
		new UnitList().setAt("a", 0);
	}

	@Test
	public void copyIntoReplacesTheDestination() {
		UnitList src = new UnitList();
		src.add("a");
		UnitList dest = new UnitList();
		dest.add("old");
		UnitList.copyInto(src, dest);
		// The destination's "old" element is gone.
		assertEquals(1, dest.size);
		assertEquals("a", dest.elements[0]);
	}
}
