/*
 * Loads the sprite packs /2, /4 and /6 the way the loader does, then checks the frames, palettes,
 * animation and text wrapping the game relies on. load sizes entryFlags for the pack, opens it,
 * loads each sprite and closes it again. For pack /2 only sprite 0 is loaded, and it also gets a
 * character map read from data 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sprites of packs /2, /4 and /6 load as the loader loads them and hold what the game draws. */
public class PlaceholderSpritesTest {
	private static Sprite[] load(String pack, int options) {
		int n = GameLogic.parsePackId(pack);
		MainCanvas.entryFlags = new int[11][];
		// Entry counts per pack: 2 for /2, 37 for /4 and 16 for any other pack; the sprite array
		// takes the same length.
		MainCanvas.entryFlags[n] = new int[n == 2 ? 2 : n == 4 ? 37 : 16];
		Sprite[] sprites = new Sprite[MainCanvas.entryFlags[n].length];
		MainCanvas.openPack(pack);
		// For pack /2 the second condition stops the loop after index 0.
		for (int i = 0; i < sprites.length && (n != 2 || i < 1); i++)
			GameLogic.loadSprite(n, sprites, i, options, 0xFFFF);
		if (n == 2)
			sprites[0].setCharMap((short[]) MainCanvas.readData(1));
		MainCanvas.closePack();
		return sprites;
	}

	@Test
	public void everyEntryLoadsWithTheFramesPalettesAndAnimationsTheGameUses() {
		Sprite[] ui = load("/4", 12), map = load("/6", 4 | 16);
		// sprite, highest frame drawn (each must have a module)
		int[][] frames = {{0, 51}, {2, 2}, {3, 1}, {5, 8}, {6, 3}, {21, 1}, {22, 23}, {31, 5}, {35, 1}, {36, 0}};
		for (int[] f : frames)
			assertTrue(ui[f[0]].getModuleCount(f[1]) > 0);
		assertTrue(map[11].getModuleCount(23) > 0 && map[13].getModuleCount(2) > 0 && map[14].getModuleCount(2) > 0);
		assertEquals(3, ui[6].getPaletteCount());
		assertEquals(2, map[11].getPaletteCount());
		// the death animation of the unit pieces
		new Sprite2(map[5], 0, 0).playAnim(8, 1);
		assertEquals(1, load("/2", 12)[0].wrapText("Loading", 118, false)[0]);
	}

	@Test
	public void theSplashAnimationStartsUnfinishedAndEndsWithinSeconds() {
		Sprite2 splash = new Sprite2(load("/4", 12)[3], 64, 64);
		splash.setAnim(0, 1, true);
		int updates = 0;
		// The cap of 300 updates of 33 ms is about 9.9 s; the animation has to finish after more
		// than one update and before that cap.
		for (; !splash.isFinished() && updates < 300; updates++)
			splash.update(33);
		assertTrue(updates > 1);
		assertFalse(updates == 300);
	}
}
