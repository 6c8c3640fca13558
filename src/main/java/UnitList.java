/*
UnitList:
--------------
A growable list of units, tiles and other items
*/
public final class UnitList {
	
	int size;
	/**
	 * Number of slots added on each grow; the no-argument list starts at 30 and grows by 30.
	 */
	private int growth = 30;
	Object[] elements;

	UnitList() {
		elements = new Object[30];
	}
	
	UnitList(int initialCapacity) {
		elements = new Object[initialCapacity];
	}

	UnitList(int initialCapacity, int growStep) {
		elements = new Object[initialCapacity];
		growth = growStep;
	}
	
	final void setAt(Object obj, int index) {
		// Only indices below size may be overwritten, so setAt never lengthens the list.
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException();
		elements[index] = obj;
	}
	
	public final void clear() {
		for (int i = 0; i < size; i++) {
			// Nulls the used slots so the array no longer references the old objects; the capacity
			// is kept.
			elements[i] = null;
		}
		size = 0;
	}
	
	public final void add(Object obj) {
		ensureCapacity(size + 1);
		elements[size++] = obj;
	}
	
	final void ensureCapacity(int needed) {
		int len = elements.length;
		if (needed > len) {
			// Grows by a single growth step whatever needed is; add only ever asks for one more
			// slot, and one step always covers that.
			Object[] newElements = new Object[len + growth];
			for (int i = 0; i < elements.length; i++) {
				newElements[i] = elements[i];
				elements[i] = null;
			}
			elements = null;
			elements = newElements;
		}
	}

	public final void removeAt(int index) {
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException();
		int moveCount = size - index - 1;
		if (moveCount > 0) {
			// Shifts the tail left by one: with size 5 and index 1, the 3 elements in slots 2..4
			// move to 1..3, and slot 4 is then nulled.
			System.arraycopy(elements, index + 1, elements, index, moveCount);
		}
		size--;
		elements[size] = null;
	}
	
	public final boolean remove(Object obj) {
		int index;
		if ((index = indexOf(obj, 0)) >= 0) {
			removeAt(index);
			return true;
		}
		return false;
	}
	
	/**
	 * Matches with equals, or finds the first null slot when obj is null; only slots below size
	 * are searched, and -1 means not found.
	 */
	final int indexOf(Object obj, int start) {
		int i;
		if (obj == null) {
			for (i = 0; i < size; i++) {
				if (elements[i] == null)
					return i;
			}
		} else {
			for (i = 0; i < size; i++) {
				if (obj.equals(elements[i]))
					return i;
			}
		}
		return -1;
	}
	
	public final boolean contains(Object obj) {
		if (indexOf(obj, 0) >= 0)
			return true;
		return false;
	}
	
	public static void copyInto(UnitList src, UnitList dest) {
		dest.clear();
		for (int i = 0; i < src.size; i++) {
			dest.add(src.elements[i]);
		}
	}
}
