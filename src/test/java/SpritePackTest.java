/*
 * Checks what the loader does with the flag word of each pack-4 entry. releaseMarked clears the
 * loaded and release bits only on entries marked for release. loadNextSprite reports -1 when no
 * entry is requested. Each test starts with three zeroed entries.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** What the loader screen does with the sprites of a pack (MainCanvas.loadNextSprite, releaseMarked). */
public class SpritePackTest {
	/**
	 * The entry flag bits as the tests use them. The upper 16 bits form the palette mask.
	 */
	private static final int LOADED = 4, RELEASE = 2, REQUESTED = 1, ALL_PALETTES = 0xFFFF << 16;

	@Before
	public void packFour() {
		MainCanvas.entryFlags = new int[11][];
		MainCanvas.entryFlags[4] = new int[3];
	}

	@Test
	public void onlyEntriesMarkedForReleaseAreLetGoKeepingTheirPaletteMask() {
		MainCanvas.entryFlags[4][0] = ALL_PALETTES | LOADED | RELEASE;
		MainCanvas.entryFlags[4][1] = LOADED;
		MainCanvas.entryFlags[4][2] = REQUESTED;
		MainCanvas.releaseMarked(4, new Sprite[3], null);
		// 0xFFFF0000 | 6 becomes 0xFFFF0000: the two low bits go and the mask stays.
		assertEquals(ALL_PALETTES, MainCanvas.entryFlags[4][0]);
		assertEquals(LOADED, MainCanvas.entryFlags[4][1]);
		assertEquals(REQUESTED, MainCanvas.entryFlags[4][2]);
	}

	@Test
	public void releaseStopsAtTheEndOfTheShorterOfPackAndArray() {
		for (int i = 0; i < 3; i++)
			MainCanvas.entryFlags[4][i] = LOADED | RELEASE;
		// Three entries but a two-slot sprite array, so only entries 0 and 1 are released.
		MainCanvas.releaseMarked(4, new Sprite[2], null);
		assertEquals(0, MainCanvas.entryFlags[4][1]);
		assertEquals(LOADED | RELEASE, MainCanvas.entryFlags[4][2]);
	}

	@Test
	public void withNothingRequestedNoSpriteIsLoaded() {
		MainCanvas.entryFlags[4][0] = LOADED;
		MainCanvas.entryFlags[4][1] = LOADED | RELEASE;
		// Entries that are loaded or marked for release but not requested give nothing to load.
		assertEquals(-1, MainCanvas.loadNextSprite("/4", new Sprite[3]));
	}
}
