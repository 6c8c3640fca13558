import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet read from a pack entry: modules (image rectangles), frames built of modules,
 * palettes, and text drawing when the sheet is a bitmap font.
 */
final class Sprite {
	private static RuntimeException notWritten() {
		return new RuntimeException("not written yet");
	}

	void load(byte[] data, int offset) {
		throw notWritten();
	}

	int getPaletteCount() {
		throw notWritten();
	}

	void buildCache(int palette, int first, int last, int flags) {
		throw notWritten();
	}

	void freeData() {
		throw notWritten();
	}

	void unload() {
		throw notWritten();
	}

	void setVariant(int palette) {
		throw notWritten();
	}

	void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		throw notWritten();
	}

	int getModuleCount(int frame) {
		throw notWritten();
	}

	void getModule(int frame, int index, int[] out, int offset) {
		throw notWritten();
	}

	int getFrameModule(int frame, int index) {
		throw notWritten();
	}

	int getFrameFlags(int frame, int index) {
		throw notWritten();
	}

	int getOffsetX(int frame) {
		throw notWritten();
	}

	int getOffsetY(int frame) {
		throw notWritten();
	}

	int getWidth(int frame) {
		throw notWritten();
	}

	int getHeight(int frame) {
		throw notWritten();
	}

	int getRectCount(int module) {
		throw notWritten();
	}

	void getRect(int module, int index, int[] out, int flags) {
		throw notWritten();
	}

	void getBounds(int[] out, int module, int x, int y, int flags) {
		throw notWritten();
	}

	void setCharMap(short[] map) {
		throw notWritten();
	}

	void drawString(Graphics g, String text, int x, int y, int anchor) {
		throw notWritten();
	}

	short[] wrapText(String text, int width, boolean flag) {
		throw notWritten();
	}

	void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
		throw notWritten();
	}
}
