import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite sheets, fonts and animations (Sprite, Sprite2) in the format of Sprite.load. */
public class SpriteTest {
	@BeforeClass
	public static void device() {
		Emulator.start();
	}

	/** One palette (blank, red); module 0 a red 4x2 bar, module 1 a blank 3x7 one; frame 0 has
	 * module 0 at (-2, -1), frame 1 module 1 at (0, 0); animation 0 shows frames 0, 1 for 100 ms each. */
	private static Sprite sprite() {
		int[] bytes = {1, 2, 0, 0, 0, 0, 0xFF, 0xFF, 0, 0, 0, 2, 4, 2, 1, 0, 3, 7, 0, 0, 0, 2, 1, 0, 0, 0xFE, 0xFF, 0, 1, 0, 1, 0, 0, 0,
				0, 1, 2, 0, 0, 0, 100, 0, 1, 0, 100};
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) bytes[i];
		Sprite sprite = new Sprite();
		sprite.load(data, 0);
		return sprite;
	}

	/** The red pixels' bounding box x1, y1, x2, y2 after drawing frame 0 at (10, 10). */
	private static int[] drawn(int anchor) {
		Image image = Image.createImage(20, 20);
		sprite().drawFrame(image.getGraphics(), 0, 10, 10, anchor);
		int[] rgb = new int[400];
		image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
		int[] box = {20, 20, -1, -1};
		for (int i = 0; i < 400; i++) {
			if ((rgb[i] & 0xFFFFFF) == 0xFF0000) {
				box[0] = Math.min(box[0], i % 20);
				box[1] = Math.min(box[1], i / 20);
				box[2] = Math.max(box[2], i % 20);
				box[3] = Math.max(box[3], i / 20);
			}
		}
		return box;
	}

	@Test
	public void aFrameIsPlacedByItsOriginOrByTheAnchorsOfItsBox() {
		assertArrayEquals(new int[] {8, 9, 11, 10}, drawn(0));
		assertArrayEquals(new int[] {10, 10, 13, 11}, drawn(Graphics.TOP | Graphics.LEFT));
		assertArrayEquals(new int[] {6, 8, 9, 9}, drawn(Graphics.BOTTOM | Graphics.RIGHT));
		// only the vertical anchor: x stays at the origin
		assertArrayEquals(new int[] {8, 10, 11, 11}, drawn(Graphics.TOP));
	}

	@Test
	public void boundsOfAFlippedModuleLieOnTheOtherSideOfItsPosition() {
		int[] out = new int[4];
		sprite().getBounds(out, 0, 10, 10, 0);
		assertArrayEquals(new int[] {10, 10, 14, 12}, out);
		sprite().getBounds(out, 0, 10, 10, Sprite.FLIP_X | Sprite.FLIP_Y);
		assertArrayEquals(new int[] {6, 8, 10, 10}, out);
	}

	@Test
	public void wrappedLinesBreakAtSpacesAtNewLinesAndInsideWordsTooLong() {
		Sprite font = sprite();
		short[] map = new short[128];
		java.util.Arrays.fill(map, (short) -1);
		map['a'] = 0;
		map[' '] = 1;
		font.setCharMap(map);
		// a glyph moves the pen to its right edge + 1: 'a' by 3, ' ' by 4; "aa " and "aaa" fit in 10
		short[] lines = font.wrapText("aa aa aa\naaaa\n", 10, false);
		assertArrayEquals(new short[] {6, 0, 2, 3, 2, 6, 2, 9, 3, 12, 1, 14, 0}, lines);
	}

	@Test
	public void anAnimationPlayedOnceEndsOnItsLastFrame() {
		Sprite2 player = new Sprite2(sprite(), 0, 0);
		player.setAnim(0, 1, true);
		player.update(99);
		assertEquals(0, player.getFrame());
		player.update(1);
		assertEquals(1, player.getFrame());
		assertFalse(player.isFinished());
		player.update(100);
		assertTrue(player.isFinished());
		assertEquals(1, player.getFrame());
		player.playAnim(0, -1);
		player.update(10000);
		assertFalse(player.isFinished());
	}
}
