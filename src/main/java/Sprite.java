import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet read from a pack entry: modules (flat one-colour rectangles), frames built of
 * placed modules, animations over the frames, palettes, and text drawing when the sheet is a
 * bitmap font.
 *
 * The entry (src/main/packs/build.py writes it), all numbers big-endian:
 *
 * <pre>
 * u8  paletteCount ; u8 colourCount ; paletteCount x colourCount x u32 ARGB (alpha 0 = not drawn)
 * u16 moduleCount  ; moduleCount x { u8 w ; u8 h ; u8 colour ; u8 rectCount ; rectCount x { s8 x ; s8 y ; u8 w ; u8 h } }
 * u16 frameCount   ; frameCount  x { u8 count ; count x { u16 module ; s8 x ; s8 y ; u8 flags } }
 * u16 animCount    ; animCount   x { u8 count ; count x { u16 frame ; u16 milliseconds } }
 * </pre>
 *
 * A module's colour is an index into the palette in use; its collision rectangles are given from
 * the origin of the frame that draws it. A frame places its modules by their top-left corner
 * relative to the frame's origin. Flags (of a placed module, or passed to getRect/getBounds): 1
 * flips x, 2 flips y, both about the origin. A font maps characters to glyph frames (setCharMap).
 */
final class Sprite {
	static final int FLIP_X = 1, FLIP_Y = 2;

	// Colour tables per palette, until freeData drops them.
	private int[][] palettes;
	private int paletteCount;
	// Per palette, the colour of each module once buildCache has resolved it.
	private int[][] cache;
	private int palette;
	private byte[] moduleW, moduleH, moduleColour;
	private byte[][] moduleRects;
	private short[][] frameModules;
	private byte[][] framePlacing;
	private short[][] animFrames, animTimes;
	private short[] charMap;
	private int lineHeight;

	void load(byte[] data, int offset) {
		int[] at = {offset};
		paletteCount = u8(data, at);
		int colours = u8(data, at);
		palettes = new int[paletteCount][colours];
		for (int p = 0; p < paletteCount; ++p)
			for (int c = 0; c < colours; ++c)
				palettes[p][c] = u16(data, at) << 16 | u16(data, at);
		cache = new int[paletteCount][];
		int n = u16(data, at);
		moduleW = new byte[n];
		moduleH = new byte[n];
		moduleColour = new byte[n];
		moduleRects = new byte[n][];
		for (int m = 0; m < n; ++m) {
			moduleW[m] = data[at[0]++];
			moduleH[m] = data[at[0]++];
			moduleColour[m] = data[at[0]++];
			moduleRects[m] = new byte[4 * u8(data, at)];
			System.arraycopy(data, at[0], moduleRects[m], 0, moduleRects[m].length);
			at[0] += moduleRects[m].length;
		}
		n = u16(data, at);
		frameModules = new short[n][];
		framePlacing = new byte[n][];
		for (int f = 0; f < n; ++f) {
			int count = u8(data, at);
			frameModules[f] = new short[count];
			framePlacing[f] = new byte[3 * count];
			for (int i = 0; i < count; ++i) {
				frameModules[f][i] = (short) u16(data, at);
				System.arraycopy(data, at[0], framePlacing[f], 3 * i, 3);
				at[0] += 3;
			}
		}
		n = u16(data, at);
		animFrames = new short[n][];
		animTimes = new short[n][];
		for (int a = 0; a < n; ++a) {
			int count = u8(data, at);
			animFrames[a] = new short[count];
			animTimes[a] = new short[count];
			for (int i = 0; i < count; ++i) {
				animFrames[a][i] = (short) u16(data, at);
				animTimes[a][i] = (short) u16(data, at);
			}
		}
		palette = 0;
	}

	private static int u8(byte[] data, int[] at) {
		return data[at[0]++] & 0xFF;
	}

	private static int u16(byte[] data, int[] at) {
		return u8(data, at) << 8 | u8(data, at);
	}

	int getPaletteCount() {
		return paletteCount;
	}

	// Resolves the colours of modules first..last (-1: to the last) for palette, so that the
	// palette can still be drawn after freeData. Every caller passes -1 as flags.
	void buildCache(int palette, int first, int last, int flags) {
		if (cache[palette] == null)
			cache[palette] = new int[moduleW.length];
		if (last < 0 || last >= moduleW.length)
			last = moduleW.length - 1;
		for (int m = first; m <= last; ++m)
			cache[palette][m] = palettes[palette][moduleColour[m] & 0xFF];
	}

	// Drops the colour tables; only palettes with a cache can be drawn afterwards.
	void freeData() {
		palettes = null;
	}

	void unload() {
		palettes = null;
		cache = null;
		moduleW = moduleH = moduleColour = null;
		moduleRects = null;
		frameModules = null;
		framePlacing = null;
		animFrames = animTimes = null;
		charMap = null;
	}

	// The palette that drawing uses from now on.
	void setVariant(int palette) {
		this.palette = palette;
	}

	private int colour(int module) {
		if (cache[palette] != null)
			return cache[palette][module];
		return palettes == null ? 0 : palettes[palette][moduleColour[module] & 0xFF];
	}

	/**
	 * Draws frame at x, y. Anchor 0 puts the frame's origin at x, y; otherwise the Graphics
	 * anchors place the frame's bounding box, each axis on its own: LEFT, HCENTER or RIGHT for x,
	 * TOP, VCENTER or BOTTOM for y, and an axis without one keeps the origin.
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) != 0)
			x -= getOffsetX(frame) + ((anchor & Graphics.HCENTER) != 0 ? getWidth(frame) / 2 : (anchor & Graphics.RIGHT) != 0 ? getWidth(frame) : 0);
		if ((anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) != 0)
			y -= getOffsetY(frame) + ((anchor & Graphics.VCENTER) != 0 ? getHeight(frame) / 2 : (anchor & Graphics.BOTTOM) != 0 ? getHeight(frame) : 0);
		for (int i = 0; i < frameModules[frame].length; ++i) {
			int module = frameModules[frame][i];
			int colour = colour(module);
			if (colour >>> 24 != 0) {
				getModule(frame, i, rect, 0);
				g.setColor(colour);
				g.fillRect(x + rect[0], y + rect[1], rect[2], rect[3]);
			}
		}
	}

	private final int[] rect = new int[4];

	int getModuleCount(int frame) {
		return frameModules[frame].length;
	}

	// out[offset..offset+3] = x, y, w, h of the frame's index-th module, from the frame's origin.
	void getModule(int frame, int index, int[] out, int offset) {
		int module = frameModules[frame][index];
		out[offset] = framePlacing[frame][3 * index];
		out[offset + 1] = framePlacing[frame][3 * index + 1];
		out[offset + 2] = moduleW[module] & 0xFF;
		out[offset + 3] = moduleH[module] & 0xFF;
	}

	int getFrameModule(int frame, int index) {
		return frameModules[frame][index];
	}

	int getFrameFlags(int frame, int index) {
		return framePlacing[frame][3 * index + 2] & 0xFF;
	}

	// The bounding box of a frame's modules, from its origin; 0 for a frame without modules.
	int getOffsetX(int frame) {
		return box(frame, 0);
	}

	int getOffsetY(int frame) {
		return box(frame, 1);
	}

	int getWidth(int frame) {
		return box(frame, 2) - box(frame, 0);
	}

	int getHeight(int frame) {
		return box(frame, 3) - box(frame, 1);
	}

	// part 0, 1: the box's least x, y; 2, 3: its greatest x, y.
	private int box(int frame, int part) {
		int result = 0;
		for (int i = 0; i < frameModules[frame].length; ++i) {
			getModule(frame, i, rect, 0);
			int v = part < 2 ? rect[part] : rect[part - 2] + rect[part];
			if (i == 0 || (part < 2 ? v < result : v > result))
				result = v;
		}
		return result;
	}

	int getRectCount(int module) {
		return moduleRects[module].length / 4;
	}

	// out = x, y, w, h of the module's index-th collision rectangle, mirrored by flags.
	void getRect(int module, int index, int[] out, int flags) {
		byte[] r = moduleRects[module];
		int w = r[4 * index + 2] & 0xFF, h = r[4 * index + 3] & 0xFF;
		out[0] = (flags & FLIP_X) != 0 ? -r[4 * index] - w : r[4 * index];
		out[1] = (flags & FLIP_Y) != 0 ? -r[4 * index + 1] - h : r[4 * index + 1];
		out[2] = w;
		out[3] = h;
	}

	// out = the corners x1, y1, x2, y2 of the module placed at x, y, mirrored by flags.
	void getBounds(int[] out, int module, int x, int y, int flags) {
		int w = moduleW[module] & 0xFF, h = moduleH[module] & 0xFF;
		out[0] = (flags & FLIP_X) != 0 ? x - w : x;
		out[1] = (flags & FLIP_Y) != 0 ? y - h : y;
		out[2] = out[0] + w;
		out[3] = out[1] + h;
	}

	int getAnimLength(int anim) {
		return animFrames[anim].length;
	}

	int getAnimFrame(int anim, int index) {
		return animFrames[anim][index];
	}

	int getAnimTime(int anim, int index) {
		return animTimes[anim][index];
	}

	// ---- font ----

	// map[c] is the glyph frame of character c, -1 for none. Lines are as high as the tallest
	// glyph plus one pixel.
	void setCharMap(short[] map) {
		charMap = map;
		lineHeight = 0;
		for (int f = 0; f < frameModules.length; ++f)
			lineHeight = Math.max(lineHeight, getOffsetY(f) + getHeight(f));
		++lineHeight;
	}

	private int glyph(char c) {
		return c < charMap.length ? charMap[c] : -1;
	}

	// A glyph is drawn from its frame's origin at the pen and moves the pen by its width + 1.
	private int advance(char c) {
		int frame = glyph(c);
		return frame < 0 ? 0 : getOffsetX(frame) + getWidth(frame) + 1;
	}

	private int textWidth(String text, int start, int end) {
		int width = 0;
		for (int i = start; i < end; ++i)
			width += advance(text.charAt(i));
		return width;
	}

	// One line of text from the top-left corner x, y.
	private void drawLine(Graphics g, String text, int start, int end, int x, int y) {
		for (int i = start; i < end; ++i) {
			int frame = glyph(text.charAt(i));
			if (frame >= 0)
				drawFrame(g, frame, x, y, 0);
			x += advance(text.charAt(i));
		}
	}

	private static int alignX(int x, int width, int anchor) {
		return (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
	}

	private static int alignY(int y, int height, int anchor) {
		return (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - height : y;
	}

	// Anchors as for Graphics.drawString; without one an axis is LEFT or TOP.
	void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawLine(g, text, 0, text.length(), alignX(x, textWidth(text, 0, text.length()), anchor), alignY(y, lineHeight, anchor));
	}

	/**
	 * Breaks text into lines no wider than width: at each '\n', else at the last space that fits
	 * (the space itself is dropped), else before the first character that does not fit. Returns
	 * [0] = line count, then per line its start and length in text. A text ending in '\n' ends with
	 * an empty line. Every caller passes false as the flag.
	 */
	short[] wrapText(String text, int width, boolean flag) {
		short[] lines = new short[1 + 2 * (text.length() + 1)];
		int count = 0;
		int start = 0;
		while (true) {
			int end = start, lineWidth = 0, lastSpace = -1;
			while (end < text.length() && text.charAt(end) != '\n') {
				char c = text.charAt(end);
				if (lineWidth + advance(c) - 1 > width && end > start)
					break;
				if (c == ' ')
					lastSpace = end;
				lineWidth += advance(c);
				++end;
			}
			int next = end;
			if (end < text.length() && text.charAt(end) == '\n') {
				next = end + 1;
			} else if (end < text.length()) {
				if (text.charAt(end) == ' ') {
					next = end + 1;
				} else if (lastSpace > start) {
					end = lastSpace;
					next = lastSpace + 1;
				}
			}
			lines[1 + 2 * count] = (short) start;
			lines[2 + 2 * count] = (short) (end - start);
			++count;
			if (end >= text.length())
				break;
			start = next;
		}
		lines[0] = (short) count;
		short[] result = new short[1 + 2 * count];
		System.arraycopy(lines, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Draws lineCount lines (-1: all the rest) of a text laid out by wrapText, from firstLine on.
	 * The anchor places the block of drawn lines at y and each line at x.
	 */
	void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
		int last = lineCount < 0 ? lines[0] : Math.min(lines[0], firstLine + lineCount);
		y = alignY(y, (last - firstLine) * lineHeight, anchor);
		for (int line = firstLine; line < last; ++line, y += lineHeight) {
			int start = lines[1 + 2 * line], end = start + lines[2 + 2 * line];
			drawLine(g, text, start, end, alignX(x, textWidth(text, start, end), anchor), y);
		}
	}
}
