import javax.microedition.lcdui.Image;

/**
 * An animation player over a Sprite's frames, and the screen layers that animations draw into.
 */
final class Sprite2 {
	// The size of the screen that layers are shown on.
	static int screenWidth, screenHeight;
	// Per layer: its image, and the margin (in pixels, x and y) around the screen within which
	// frames placed outside it are still drawn.
	static Image[] layers = new Image[1];
	static int[][] layerMargins = new int[1][];

	private Sprite sprite;
	private int x, y;
	// The animation playing (-1: none), its step, the time spent on that step and the loops left
	// (-1: endless).
	private int anim = -1, step, time, loops;
	private int frame;
	private boolean finished = true;

	Sprite2() {
	}

	Sprite2(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	// Makes layer an image of width x height; marginX and marginY as above. Every caller passes 0
	// as flags.
	static void initLayers(int layer, int marginX, int marginY, int width, int height, int flags) {
		layers[layer] = Image.createImage(width, height);
		layerMargins[layer] = new int[] {marginX, marginY};
	}

	static Image getLayer(int layer) {
		return layers[layer];
	}

	// Draws a frame into layer at x, y (layer pixels, the frame's origin there), unless x, y lies
	// beyond the screen and the layer's margin. redraw is the caller's full-redraw state
	// (MainCanvas.pendingRedraw); the frame is drawn either way.
	static void draw(int layer, Sprite sprite, int frame, int x, int y, int flags, boolean redraw) {
		int[] margin = layerMargins[layer];
		if (x >= -margin[0] && y >= -margin[1] && x < screenWidth + margin[0] && y < screenHeight + margin[1])
			sprite.drawFrame(layers[layer].getGraphics(), frame, x, y, flags);
	}

	void setSprite(Sprite sprite) {
		this.sprite = sprite;
	}

	Sprite getSprite() {
		return sprite;
	}

	// Plays anim from its first frame, loops times (-1: endless).
	void playAnim(int anim, int loops) {
		setAnim(anim, loops, true);
	}

	// As playAnim; without restart, an anim that is already playing goes on where it is and only
	// its loop count is set.
	void setAnim(int anim, int loops, boolean restart) {
		this.loops = loops;
		finished = false;
		if (restart || anim != this.anim) {
			this.anim = anim;
			step = 0;
			time = 0;
			frame = sprite.getAnimFrame(anim, 0);
		}
	}

	// Moves the animation on by ms milliseconds. A step of duration 0 holds. After the last step
	// a loop is counted; the last loop ends on the last frame, and the animation is finished.
	void update(int ms) {
		if (finished)
			return;
		time += ms;
		int duration;
		while ((duration = sprite.getAnimTime(anim, step)) > 0 && time >= duration) {
			time -= duration;
			if (step + 1 < sprite.getAnimLength(anim)) {
				++step;
			} else if (loops > 0 && --loops == 0) {
				finished = true;
				return;
			} else {
				step = 0;
			}
			frame = sprite.getAnimFrame(anim, step);
		}
	}

	boolean isFinished() {
		return finished;
	}

	// The sprite frame shown now.
	int getFrame() {
		return frame;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	// Draws the frame shown now at the position, on the game's screen.
	void render() {
		sprite.drawFrame(MainCanvas.graphics, frame, x, y, 0);
	}
}
