import javax.microedition.lcdui.Image;

/**
 * An animation player over a Sprite's frames, and the screen layers that animations draw into.
 */
final class Sprite2 {
	private static RuntimeException notWritten() {
		return new RuntimeException("not written yet");
	}

	Sprite2() {
	}

	Sprite2(Sprite sprite, int x, int y) {
		throw notWritten();
	}

	static void setScreenSize(int width, int height) {
		throw notWritten();
	}

	static void initLayers(int layer, int cols, int rows, int width, int height, int flags) {
		throw notWritten();
	}

	static Image createSprite(int layer) {
		throw notWritten();
	}

	static void draw(int layer, Sprite sprite, int frame, int x, int y, int flags, boolean redraw) {
		throw notWritten();
	}

	void setSprite(Sprite sprite) {
		throw notWritten();
	}

	Sprite getSprite() {
		throw notWritten();
	}

	void playAnim(int anim, int loops) {
		throw notWritten();
	}

	void setAnim(int anim, int loops, boolean restart) {
		throw notWritten();
	}

	void update(int step) {
		throw notWritten();
	}

	boolean isFinished() {
		throw notWritten();
	}

	int getFrame() {
		throw notWritten();
	}

	void setPosition(int x, int y) {
		throw notWritten();
	}

	void render() {
		throw notWritten();
	}
}
