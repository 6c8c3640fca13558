import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: it holds the game state and runs the game loop.
 */
public class MainCanvas extends Canvas implements Runnable, Timing {
	public static MIDlet midlet;
	public static Display display;
	public static boolean paused;
	public static boolean running;
	// The 128x128 screen the screens paint into (through graphics); paint shows it.
	static Image screen;
	// The last frame error printed, so that one repeated every frame is printed once.
	static String lastError;

	public MainCanvas(MIDlet owner, Display display) {
		midlet = owner;
		MainCanvas.display = display;
		setFullScreenMode(true);
		graphics = (screen = Image.createImage(128, 128)).getGraphics();
		setScreen(1, false, true);
		GameLogic.popScreen();
	}

	public void init() {
		running = true;
		display.setCurrent(this);
		new Thread(this).start();
	}

	public void resume() {
		paused = false;
	}

	public static void pause() {
		paused = true;
	}

	public static void shutdown() {
		running = false;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				frame((int) (start - last));
				repaint();
				serviceRepaints();
			}
			last = start;
			try {
				Thread.sleep(Math.max(1, frameDelay - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// One frame of dt milliseconds: enter, timers, update, paint, leave, then the screen switch
	// lands, so the new screen gets its enter at the start of the next frame.
	static void frame(int dt) {
		++frameCounter;
		tickCounter += dt;
		frameKey = pressedKey;
		pressedKey = -1;
		try {
			// The flags are cleared first, so that an enter or leave that fails is not run again.
			if (pendingEnter) {
				pendingEnter = false;
				GameLogic.handleEvent(currentScreen, 0);
			}
			tickTimers(dt);
			GameLogic.handleEvent(currentScreen, 2);
			GameLogic.handleEvent(currentScreen, 3);
			if (pendingLeave) {
				pendingLeave = false;
				GameLogic.handleEvent(currentScreen, 1);
			}
			GameLogic.popScreen();
			// Positive events last one frame (see notifyEvent).
			for (int i = 0; i < buildingSlots.length; ++i) {
				if (buildingSlots[i] > 0) {
					buildingSlots[i] = 0;
				}
			}
		} catch (Throwable e) {
			// An error ends the frame early; the next frame runs again from the start.
			if (!String.valueOf(e).equals(lastError)) {
				lastError = String.valueOf(e);
				e.printStackTrace();
			}
		}
	}

	// Counts down the timers of the current screen and those bound to -1; a timer that runs out
	// stays at 0 and is marked expired for this frame.
	static void tickTimers(int dt) {
		for (int i = 0; i < GameScreen.timers.length; ++i) {
			GameScreen.timerExpired[i] = false;
			if ((GameScreen.timerScreens[i] == currentScreen || GameScreen.timerScreens[i] == -1) && GameScreen.timerRunning[i] && GameScreen.timers[i] > 0) {
				GameScreen.timers[i] -= dt;
				if (GameScreen.timers[i] <= 0) {
					GameScreen.timerExpired[i] = true;
					GameScreen.timers[i] = 0;
				}
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// The game's keys, as the screens test them: 1 up, 2 down, 3 left, 4 right (the map cursor,
	// the dialog choice, paging), 5 fire, 18 left soft key (confirms like 5, pauses on the map),
	// 19 right soft key (back); 0 for the others. The number keys 2, 8, 4, 6 and 5 act as the
	// arrows and fire.
	int gameKey(int keyCode) {
		switch (keyCode) {
		case -6:
			return 18;
		case -7:
			return 19;
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 3;
		case KEY_NUM6:
			return 4;
		case KEY_NUM5:
			return 5;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int key = gameKey(keyCode);
		if (key != 0) {
			heldKeys |= 1 << key;
			pressedKey = key;
		}
	}

	protected void keyReleased(int keyCode) {
		heldKeys &= ~(1 << gameKey(keyCode));
	}

	// ---- economy/research/diplomacy state ----
	static int activeTech;
	static int pendingTech;
	static int culture;
	static int dealTarget;
	static int era;
	static int expenses;
	static int gold;
	static int happiness;
	static int happinessBonus;
	static int income;
	static boolean[][] knownRules;
	static int luxuries;
	static int moodLevel;
	static int[] playerFlags;
	static int[][] playerStats;
	static int price;
	static int progressA;
	static int progressB;
	static String[] queueCities;
	static int[] queueCounts;
	static int[] queueFlags;
	static int queueFront;
	static int[] queueGroups;
	static byte[] queueItems;
	static int queueLength;
	static int[] queueTypes;
	static int researchCost;
	static int researchState;
	static int science;
	static int selectedTech;
	static int skillLevel;
	static short[][] stockpile;
	static boolean[][] teamFlags;
	static int[][] techKnown;
	static byte[] techQueue;
	static int threshold;
	static int unrest;
	static boolean warMode;
	static byte[] wonderOwners;

	static void setDiploFlag(int p0, int p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	static void setDiploText(int p0, int p1, String p2) {
		throw new RuntimeException("not written yet");
	}
	static void setDiploValue(int p0, int p1, int p2) {
		throw new RuntimeException("not written yet");
	}
	// ---- graphics/clip/drawing ----
	static int clipHeight;
	static int clipWidth;
	static int clipX;
	static int clipY;
	static boolean cursorVisible;
	static Graphics graphics;
	static boolean overlayEnabled;
	static boolean pendingRedraw;

	static void drawBackground(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}
	static void drawImage(Graphics p0, int id, int x, int y) {
		throw new RuntimeException("not written yet");
	}
	static void drawStatus(Graphics g, Image img, int x, int y, int anchor, boolean flag) {
		g.drawImage(img, x, y, anchor);
	}
	static int getClipHeight() {
		return graphics.getClipHeight();
	}
	static int getClipWidth() {
		return graphics.getClipWidth();
	}
	static int getClipX() {
		return graphics.getClipX();
	}
	static int getClipY() {
		return graphics.getClipY();
	}
	static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}
	static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}
	static int spriteSize(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	// ---- input(keys/pointer) ----
	static boolean actionPressed;
	static boolean cursorEnabled;
	static boolean cursorLocked;
	static int cursorState;
	static int cursorX;
	static int cursorY;
	static boolean dragMoved;
	static boolean dragPending;
	static boolean dragging;
	static int hoverItem;
	static boolean inputBlocked;
	static int lastKey;
	static int pointerElement;
	static int pointerItem;
	static boolean pointerReleased;
	static short[] spriteRect;

	// Game keys (see gameKey): the one pressed since the last frame, kept for this frame; the
	// one pressed since this frame began; a bit for each key held down.
	static int frameKey = -1;
	static volatile int pressedKey = -1;
	static volatile int heldKeys;

	static boolean isKeyHeld(int key) {
		return (heldKeys & 1 << key) != 0;
	}
	// Whether key was pressed in this frame.
	static boolean isKeyPressed(int key) {
		return frameKey == key;
	}
	// The key pressed in this frame, -1 for none.
	static int pollKey() {
		return frameKey;
	}
	// ---- loop/screen-state ----
	static int animSpeed;
	static int backTarget;
	static int benchFrames;
	static Unit benchUnit;
	static long benchmarkTime;
	static boolean busy;
	static boolean campaignComplete;
	static int campaignStage;
	static int campaignType;
	static int currentScreen;
	static int delay;
	static boolean dirty;
	static boolean[] eventDone;
	static boolean eventsEnabled;
	static int frameCounter;
	static boolean gameOver;
	static int gameResult;
	static boolean gameRunning;
	static int gameStep;
	static boolean inGame;
	static int lastScreenState;
	static boolean leavingScreen;
	static int level;
	static boolean loadFinished;
	// Time slice, in ms, that the loader screen spends reading entries per update.
	static final long loadSliceMillis = 30;
	static int loadTarget;
	static boolean locked;
	static boolean messageKeepState;
	static boolean messageLoads;
	static int messageTarget;
	static int mode;
	static boolean needsRedraw;
	static boolean newGameRequested;
	// -1: no switch pending (GameLogic.popScreen applies and clears it).
	static int nextScreen = -1;
	static boolean[] notified;
	static boolean pauseFlag;
	static boolean pendingEnter;
	static boolean pendingExit;
	static boolean pendingLeave;
	static int pendingScreen;
	static boolean pendingScreenActive;
	static int pendingScreenParam;
	static int previousScreen;
	static boolean resumeRequested;
	static int returnScreen;
	static boolean screenBusy;
	static boolean screenChangePending;
	static int screenDelay;
	static int screenFlags;
	static boolean[] screenMarks;
	static int[] screenStack = new int[5];
	static int screenStackSize;
	static int splashFrame;
	static int step;
	static int tickCounter;
	static int turnPhase;
	static boolean victory;
	static boolean waitAfterLoad;

	static void clearScreenFlag(int p0) {
		throw new RuntimeException("not written yet");
	}
	// Called at the end of an update when screenChangePending is set. Not the screen switch
	// (GameLogic.popScreen): the other build has an interruption test at this place
	// (GameScreen.6.java handleFrameStep), and nothing here sets screenChangePending.
	static void commitScreen() {
		throw new RuntimeException("not written yet");
	}
	static void handleAbout(int p0) {
		throw new RuntimeException("not written yet");
	}
	static void handleCredits(int p0) {
		throw new RuntimeException("not written yet");
	}
	static void handleSettings(int p0) {
		throw new RuntimeException("not written yet");
	}
	static void initSplash() {
		throw new RuntimeException("not written yet");
	}
	// Posts event value into buildingSlots, negated when negate is set. Negated events stay until
	// GameLogic.clearBuildingsOfType removes them; the other build's frame loop clears the
	// positive ones after each frame.
	static void notifyEvent(int value, final boolean negate) {
		if (negate) {
			value = -value;
		}
		// Only exact matches count here, so v and -v can both be stored, while hasBuildingOfType
		// and clearBuildingsOfType compare absolute values and treat them as one. Adding 0 returns
		// here whenever a free slot exists, so 0 is never stored.
		for (int i = 0; i < buildingSlots.length; ++i) {
			if (buildingSlots[i] == value) {
				return;
			}
		}
		// Zero marks a free slot. When all 20 slots are taken, the value is dropped without
		// notice.
		for (int i = 0; i < buildingSlots.length; ++i) {
			if (buildingSlots[i] == 0) {
				buildingSlots[i] = value;
				break;
			}
		}
	}
	static void refresh(boolean p0) {
		throw new RuntimeException("not written yet");
	}
	static void refresh(boolean p0, boolean p1) {
		throw new RuntimeException("not written yet");
	}
	static void refreshAll(boolean p0) {
		throw new RuntimeException("not written yet");
	}
	static void resetScreen(int color) {
		graphics.setColor(color);
	}
	static void restart() {
		throw new RuntimeException("not written yet");
	}
	static void setReturnScreen(int p0) {
		throw new RuntimeException("not written yet");
	}
	// Requests a switch to screen (0 goes back). GameLogic.popScreen makes it at the end of the
	// frame; leave and enter ask the frame loop for event 1 on the old screen and event 0 on the
	// new one.
	static void setScreen(int screen, boolean leave, boolean enter) {
		previousScreen = currentScreen;
		nextScreen = screen;
		if (leave) { pendingLeave = true; }
		if (enter) { pendingEnter = true; }
	}
	// ---- map/camera ----
	static int activeMode;
	static boolean autoScroll;
	static int[] cellBuf;
	static short[][] cellFlags;
	static boolean cellsChanged;
	static int cursorTileX;
	static int cursorTileY;
	static boolean dirtyView;
	static Object[][] flagTables;
	static boolean followEnabled;
	static int[][] hexOffsets = {{4, 5, -1}, {3, -1, 0}, {2, 1, -1}, {-1, 4, 5}, {3, -1, 0}, {-1, 2, 1}};
	static int highlightType;
	static int highlightX;
	static int highlightY;
	static boolean mapDirty;
	static int mapHeight;
	static int mapWidth;
	static int maxCol;
	static int maxRow;
	static int minCol;
	static int minRow;
	static UnitList movePath;
	static Tile[] nearbyTiles;
	static int[] neighbor;
	static Object pathTarget;
	static UnitList reachable;
	static int[] screenCoords;
	static int scrollX;
	static int scrollY;
	static boolean[] seenFlags;
	static int selectedTileX;
	static int selectedTileY;
	static int targetX;
	static int targetY;
	static UnitList tileBuffer;
	static int tileHeight;
	static int tileWidth;
	static Tile[][] tiles;

	static boolean checkArea(UnitList p0, int p1, int p2, int p3, int p4, int p5, int p6, boolean p7, boolean p8) {
		throw new RuntimeException("not written yet");
	}
	static void paintTiles(Graphics p0, boolean p1) {
		throw new RuntimeException("not written yet");
	}
	static void refreshMap() {
		throw new RuntimeException("not written yet");
	}
	static void refreshView(int mode) {
		throw new RuntimeException("not written yet");
	}
	static void resetView() {
		throw new RuntimeException("not written yet");
	}
	static void setCellVisible(int p0, int p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	// Called by spawnUnitAt when a unit appears on an explored cell, with range 3 (the other
	// build's redrawTile, which has no body there either).
	static void redrawTile(int col, int row, int range, boolean flag) {
		throw new RuntimeException("not written yet");
	}
	static boolean tryPlaceFull(UnitList path, int col, int row, int p3, int p4, int p5, boolean p6) {
		throw new RuntimeException("not written yet");
	}
	static void visitTile(Tile p0, UnitList p1) {
		throw new RuntimeException("not written yet");
	}
	// ---- misc util (random/min/max/isqrt) ----
	static int[] scratch;
	static int[] tmpRect;

	static int isqrt(int p0) {
		throw new RuntimeException("not written yet");
	}
	static int max(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static int min(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static int randomInt(int lo, int hi) {
		throw new RuntimeException("not written yet");
	}
	// ---- packs/resources/sprites ----
	static int animationCounter;
	static int animationGroup;
	static boolean animationLocked;
	static boolean animationPaused;
	static int apparitionType;
	static int currentId;
	static int currentVariant;
	static byte[] defaultPacks;
	static int[][] flags;
	static int frameIndex;
	static int frameX;
	static int frameY;
	static int lastId;
	static int lastVariant;
	static byte[] levelData;
	static boolean loadingActive;
	static int loadingPack;
	static int nestingDepth;
	static int[] packProgress;
	static int[] packRequests;
	static byte[] packWeights;
	static Sprite[] savedSprites;
	static int[][] savedStates;
	static int spriteIndex;
	static Image spriteSheet;
	static int spriteX;
	static int spriteY;
	static Sprite[] sprites;
	static Sprite2[] sprites2;
	static int stateIndex;
	static Sprite[] unitSprites;
	static int[] unitStates;
	static boolean[] visibleFlags;

	// The open pack, read whole: u16 count, (count + 1) u32 offsets counted from the end of that
	// table, then the entries (src/main/packs/build.py writes it).
	static byte[] pack;
	static int packTable;

	static void closePack() {
		pack = null;
	}
	static void commitAnimation(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static void finishLoading() {
		throw new RuntimeException("not written yet");
	}
	static void initResources() {
		throw new RuntimeException("not written yet");
	}
	static void loadAnimation(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	/**
	 * Loads one requested sprite per call and returns its index, or -1 when nothing is requested.
	 */
	static int loadNextSprite(String pack, Sprite[] dest) {
		final int resIndex = GameLogic.parseTileId(pack);
		for (int i = 0; i < flags[resIndex].length; ++i) {
			if ((GameLogic.getFlagBits(resIndex, i) & 0x1) != 0x0) {
				// The shifted value is masked because a count of -1 makes the stored int negative,
				// and the shift would carry the sign bits.
				GameLogic.loadSprites(resIndex, dest, i, GameLogic.getFlagBits(resIndex, i), flags[resIndex][i] >> 16 & 0xFFFF);
				return i;
			}
		}
		return -1;
	}
	// Opens the pack at packPath, a resource at the jar root, in place of the one open before.
	static void loadTiles(String packPath) {
		pack = null;
		try {
			InputStream in = MainCanvas.class.getResourceAsStream(packPath);
			if (in == null)
				throw new IOException("no pack " + packPath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			pack = out.toByteArray();
			packTable = 2 + 4 * (((pack[0] & 0xFF) << 8 | pack[1] & 0xFF) + 1);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
	// An entry of the open pack decoded as a typed array: u8 type (0 byte[], 1 short[], 2 int[],
	// 3 byte[][], 4 short[][], 5 int[][]), then u16 length and the elements, big-endian.
	static Object readData(int entry) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(readEntry(entry)));
		try {
			int type = in.readUnsignedByte();
			if (type < 3)
				return readArray(in, type);
			Object[] rows = type == 3 ? new byte[in.readUnsignedShort()][] : type == 4 ? (Object[]) new short[in.readUnsignedShort()][] : new int[in.readUnsignedShort()][];
			for (int i = 0; i < rows.length; ++i)
				rows[i] = readArray(in, type - 3);
			return rows;
		} catch (IOException e) {
			throw new RuntimeException("entry " + entry + ": " + e);
		}
	}
	static Object readArray(DataInputStream in, int type) throws IOException {
		int n = in.readUnsignedShort();
		if (type == 0) {
			byte[] a = new byte[n];
			in.readFully(a);
			return a;
		}
		if (type == 1) {
			short[] a = new short[n];
			for (int i = 0; i < n; ++i)
				a[i] = in.readShort();
			return a;
		}
		int[] a = new int[n];
		for (int i = 0; i < n; ++i)
			a[i] = in.readInt();
		return a;
	}
	// The raw bytes of an entry of the open pack; an entry past the pack's count throws.
	static byte[] readEntry(int entry) {
		if (entry < 0 || entry >= ((pack[0] & 0xFF) << 8 | pack[1] & 0xFF))
			throw new ArrayIndexOutOfBoundsException("entry " + entry);
		int start = packOffset(entry);
		byte[] data = new byte[packOffset(entry + 1) - start];
		System.arraycopy(pack, packTable + start, data, 0, data.length);
		return data;
	}
	static int packOffset(int entry) {
		int at = 2 + 4 * entry;
		return (pack[at] & 0xFF) << 24 | (pack[at + 1] & 0xFF) << 16 | (pack[at + 2] & 0xFF) << 8 | pack[at + 3] & 0xFF;
	}
	static void refreshAnimation(int p0) {
		throw new RuntimeException("not written yet");
	}
	static void refreshAnimations() {
		throw new RuntimeException("not written yet");
	}
	static void stopAnimation(int index) {
		throw new RuntimeException("not written yet");
	}
	// Releases every sprite of the pack whose entry is marked for release (0x2). Flags 0x4 and 0x2
	// are cleared even when the slot was already empty.
	static void releaseMarked(int pack, Sprite[] sprites, Sprite2[] anims) {
		for (int i = 0; i < flags[pack].length && i < sprites.length; ++i) {
			int bits;
			if (((bits = GameLogic.getFlagBits(pack, i)) & 0x2) != 0x0) {
				GameLogic.releaseSprite(sprites, i, anims);
				GameLogic.setFlagBits(pack, i, bits & ~4 & ~2);
			}
		}
	}
	static void setSystemSprite(Image p0) {
		throw new RuntimeException("not written yet");
	}
	static void stepAnimationGroup(int p0, int p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	static void storeAnimation(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	// ---- records/save (RecordStore) ----
	static boolean hasSave;
	static byte[] recordData;
	static String recordName;
	static boolean restoringSave;
	static byte[] savedRecord;

	// Each store holds one record, record 1, read and written whole. Returns null when the store
	// or its record is missing or cannot be read.
	static byte[] loadRecordData(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}
	// Creates the store when it is missing; a failed write is ignored.
	static void saveRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
	// The save of a running game, one record in the store of its slot (GameUtil.getStoreName):
	// the players' figures and flags, the research, the scenario's tables and triggers, the units
	// with their cities' production, the map's cells, and last what points from a unit to another
	// unit or to cells. saveGame writes it into recordData (GameUtil.resetState makes it the
	// buffer), and applyCampaign reads it back over the level the loader has just read. writeIndex
	// is the byte, writeBitIndex the bit, that the next write or read takes.
	static int writeIndex;
	static int writeBitIndex;

	// The save of store slot, as GameUtil.loadRecord(slot, ...) has just read it into recordData.
	static byte[] getCampaignData(int slot) {
		return recordData;
	}
	// Puts the saved game over the level just loaded. Without a save there is nothing to restore,
	// and restoringSave is cleared so that the loader sets the level up as a new game; a save
	// that cannot be read is reported and does the same, the level's own map and units staying.
	static void applyCampaign(byte[] data) {
		if (data == null || data.length == 0) {
			restoringSave = false;
			return;
		}
		recordData = data;
		resetWriteCursor();
		try {
			// The level, the turn, the treasury and the mood, research, the scenario's count and
			// speed, and the view.
			int[] figures = (int[]) readSaved(2);
			level = figures[0]; campaignStage = figures[1]; difficulty = figures[2]; era = figures[3];
			currentPlayer = figures[4]; queuePos = figures[5]; turnsElapsed = figures[6]; currentYear = figures[7];
			gold = figures[8]; culture = figures[9]; income = figures[10]; expenses = figures[11]; science = figures[12];
			luxuries = figures[13]; happiness = figures[14]; unrest = figures[15]; moodLevel = figures[16];
			activeTech = figures[17]; pendingTech = figures[18]; researchCost = figures[19]; researchState = figures[20];
			enemyCityCount = figures[21]; gameSpeed = figures[22]; scrollX = figures[23]; scrollY = figures[24];
			// The switches the scenario's triggers set.
			boolean[] switches = (boolean[]) readSaved(3);
			triggersEnabled = switches[0]; inputBlocked = switches[1]; pauseFlag = switches[2]; optionFlag = switches[3];
			modeFlag = switches[4]; warnFlag = switches[5]; tileClaimed = switches[6];
			queue = (byte[]) readSaved(0);
			wonderOwners = (byte[]) readSaved(0);
			techKnown = (int[][]) readSaved(6);
			unlocked = (boolean[]) readSaved(3);
			knownRules = (boolean[][]) readSaved(7);
			teamFlags = (boolean[][]) readSaved(7);
			moveAllowed = (boolean[]) readSaved(3);
			menuEnabled = (boolean[]) readSaved(3);
			playerFlags = (int[]) readSaved(2);
			stockpile = (short[][]) readSaved(5);
			cellFlags = (short[][]) readSaved(5);
			short[][] savedTriggers = (short[][]) readSaved(5);
			// Units come before the cells, which name their occupant by its place in the list.
			UnitList savedUnits = new UnitList();
			for (int i = readBufferShort(); i > 0; --i) {
				Unit unit = readUnit();
				savedUnits.add(unit);
				GameLogic.loadTile("/6", unit.frame, 12, -1);
			}
			int width = readBufferUnsignedByte();
			Tile[][] map = new Tile[width][readBufferUnsignedByte()];
			for (int x = 0; x < map.length; ++x) {
				for (int y = 0; y < map[x].length; ++y) {
					// The cell's type as the map reader makes it, with the sprites it draws.
					Tile tile = map[x][y] = MapUtil.getUnitById(readBufferShort());
					tile.tileX = x;
					tile.tileY = y;
					GameLogic.loadTile("/6", tile.offsetX, 12, -1);
					if (tile.offsetY != -1) {
						GameLogic.loadTile("/6", tile.offsetY, 12, -1);
					}
					if (tile.level != -1) {
						GameLogic.loadTile("/6", tile.level, 12, -1);
					}
					tile.state = readBufferByte();
					tile.marked = readBufferBit();
					tile.active = readBufferBit();
					tile.visible = readBufferBit();
					tile.occupant = savedUnit(savedUnits);
				}
			}
			for (int i = 0; i < savedUnits.size; ++i) {
				Unit unit = (Unit) savedUnits.elements[i];
				unit.attacker = savedUnit(savedUnits);
				unit.carrier = savedUnit(savedUnits);
				for (int step = readBufferShort(); step > 0; --step) {
					unit.path.add(map[readBufferUnsignedByte()][readBufferUnsignedByte()]);
				}
			}
			mapWidth = map.length;
			mapHeight = map[0].length;
			tiles = map;
			triggers = savedTriggers;
			UnitList.copyInto(savedUnits, units);
		} catch (Exception e) {
			e.printStackTrace();
			restoringSave = false;
		}
	}
	// Writes the running game into the store of slot, in the order applyCampaign reads it.
	static void saveGame(int slot) {
		resetWriteCursor();
		writeArray(new int[] {level, campaignStage, difficulty, era, currentPlayer, queuePos, turnsElapsed, currentYear, gold, culture, income, expenses, science, luxuries, happiness, unrest, moodLevel, activeTech, pendingTech, researchCost, researchState, enemyCityCount, gameSpeed, scrollX, scrollY});
		writeArray(new boolean[] {triggersEnabled, inputBlocked, pauseFlag, optionFlag, modeFlag, warnFlag, tileClaimed});
		writeArray(queue);
		writeArray(wonderOwners);
		writeArray(techKnown);
		writeArray(unlocked);
		writeArray(knownRules);
		writeArray(teamFlags);
		writeArray(moveAllowed);
		writeArray(menuEnabled);
		writeArray(playerFlags);
		writeArray(stockpile);
		writeArray(cellFlags);
		writeArray(triggers);
		writeShort(units.size);
		for (int i = 0; i < units.size; ++i) {
			writeUnit((Unit) units.elements[i]);
		}
		// The dimensions go out as single bytes, so the map stays under 256 cells each way.
		writeByte(mapWidth);
		writeByte(mapHeight);
		for (int x = 0; x < mapWidth; ++x) {
			for (int y = 0; y < mapHeight; ++y) {
				Tile tile = tiles[x][y];
				writeShort(tile.mapRow);
				writeByte(tile.state);
				writeBit(tile.marked);
				writeBit(tile.active);
				writeBit(tile.visible);
				writeShort(units.indexOf(tile.occupant, 0));
			}
		}
		for (int i = 0; i < units.size; ++i) {
			Unit unit = (Unit) units.elements[i];
			writeShort(units.indexOf(unit.attacker, 0));
			writeShort(units.indexOf(unit.carrier, 0));
			writeShort(unit.path.size);
			for (int step = 0; step < unit.path.size; ++step) {
				writeByte(((Tile) unit.path.elements[step]).tileX);
				writeByte(((Tile) unit.path.elements[step]).tileY);
			}
		}
		finishBit();
		byte[] data = new byte[writeIndex];
		System.arraycopy(recordData, 0, data, 0, writeIndex);
		saveRecord(GameUtil.getStoreName(slot), data);
	}
	// A unit: what it is and where, its stats, its orders and turn state, a city's cells, the
	// cell it is turning into another type with the work left, and a city's production, written
	// the same way (its cachedHp is the cost left).
	static void writeUnit(Unit unit) {
		writeShort(unit.frame);
		writeByte(unit.col);
		writeByte(unit.row);
		writeByte(unit.kind);
		writeArray(unit.stats);
		writeArray(new int[] {unit.type, unit.subtype, unit.stage, unit.stageValue, unit.pendingAction, unit.pendingArg, unit.movesLeft, unit.targetId, unit.stance, unit.garrisonCount, unit.spareCounter, unit.lastSeenIndex, unit.cachedHp});
		writeArray(new boolean[] {unit.idle, unit.defending, unit.exhausted, unit.fortified, unit.reserved, unit.engaged, unit.dirty});
		writeArray(unit.cellFlags);
		writeArray(unit.cellStates);
		writeShort(unit.targetCell == null ? -1 : unit.targetCell.mapRow);
		if (unit.targetCell != null) {
			writeInt(unit.targetCell.health);
		}
		writeBit(unit.attachedUnit != null);
		if (unit.attachedUnit != null) {
			writeUnit(unit.attachedUnit);
		}
	}
	static Unit readUnit() {
		Unit unit = new Unit(readBufferShort(), readBufferUnsignedByte(), readBufferUnsignedByte(), readBufferUnsignedByte());
		unit.stats = (short[]) readSaved(1);
		int[] state = (int[]) readSaved(2);
		unit.type = state[0]; unit.subtype = state[1]; unit.stage = state[2]; unit.stageValue = state[3];
		unit.pendingAction = state[4]; unit.pendingArg = state[5]; unit.movesLeft = state[6]; unit.targetId = state[7];
		unit.stance = state[8]; unit.garrisonCount = state[9]; unit.spareCounter = state[10]; unit.lastSeenIndex = state[11];
		unit.cachedHp = state[12];
		boolean[] marks = (boolean[]) readSaved(3);
		unit.idle = marks[0]; unit.defending = marks[1]; unit.exhausted = marks[2]; unit.fortified = marks[3];
		unit.reserved = marks[4]; unit.engaged = marks[5]; unit.dirty = marks[6];
		unit.cellFlags = (byte[]) readSaved(0);
		unit.cellStates = (byte[]) readSaved(0);
		int cellType = (short) readBufferShort();
		if (cellType != -1) {
			(unit.targetCell = MapUtil.getUnitById(cellType)).health = readBufferInt();
		}
		if (readBufferBit()) {
			unit.attachedUnit = readUnit();
		}
		return unit;
	}
	// The unit a short written as units.indexOf names among the units read back; -1 is none.
	static Unit savedUnit(UnitList savedUnits) {
		int index = (short) readBufferShort();
		return index == -1 ? null : (Unit) savedUnits.elements[index];
	}
	// An array as its length in a short (-1 for null), then its elements: a byte[], short[],
	// int[] or boolean[] (a bit each), or an array of such arrays, row by row.
	static void writeArray(Object array) {
		int length = array == null ? -1 : array instanceof byte[] ? ((byte[]) array).length : array instanceof short[] ? ((short[]) array).length : array instanceof int[] ? ((int[]) array).length : array instanceof boolean[] ? ((boolean[]) array).length : ((Object[]) array).length;
		writeShort(length);
		for (int i = 0; i < length; ++i) {
			if (array instanceof byte[]) {
				writeByte(((byte[]) array)[i]);
			} else if (array instanceof short[]) {
				writeShort(((short[]) array)[i]);
			} else if (array instanceof int[]) {
				writeInt(((int[]) array)[i]);
			} else if (array instanceof boolean[]) {
				writeBit(((boolean[]) array)[i]);
			} else {
				writeArray(((Object[]) array)[i]);
			}
		}
	}
	// Reads what writeArray wrote, of type 0 byte[], 1 short[], 2 int[], 3 boolean[], or 4 to 7
	// an array of arrays of type - 4.
	static Object readSaved(int type) {
		int length = (short) readBufferShort();
		if (length == -1) {
			return null;
		}
		Object array = type == 0 ? new byte[length] : type == 1 ? new short[length] : type == 2 ? new int[length] : type == 3 ? new boolean[length] : type == 4 ? new byte[length][] : type == 5 ? new short[length][] : type == 6 ? (Object) new int[length][] : new boolean[length][];
		for (int i = 0; i < length; ++i) {
			if (type == 0) {
				((byte[]) array)[i] = readBufferByte();
			} else if (type == 1) {
				((short[]) array)[i] = (short) readBufferShort();
			} else if (type == 2) {
				((int[]) array)[i] = readBufferInt();
			} else if (type == 3) {
				((boolean[]) array)[i] = readBufferBit();
			} else {
				((Object[]) array)[i] = readSaved(type - 4);
			}
		}
		return array;
	}
	static void ensureWriteCapacity(int n) {
		// Grows by a fixed 10000 bytes, which always covers the at most 4 bytes one write asks
		// for. Only the first writeIndex bytes are copied, since nothing past them has been
		// written.
		if (writeIndex + n - 1 >= recordData.length) {
			byte[] grown = new byte[recordData.length + 10000];
			System.arraycopy(recordData, 0, grown, 0, writeIndex);
			recordData = grown;
		}
	}
	// Bits are packed into the current byte until a whole-byte access moves past it.
	static void finishBit() {
		// A partial byte is abandoned, never refilled. A run of bits followed by a byte-sized
		// value pads to the next byte boundary. For example, 3 bits then writeByte take two bytes,
		// so reads must mix bit and whole-byte calls exactly as the writes did.
		if (writeBitIndex != 0) {
			writeBitIndex = 0;
			writeIndex++;
		}
	}
	static void resetWriteCursor() {
		writeIndex = 0;
		writeBitIndex = 0;
	}
	static void writeByte(int n) {
		finishBit();
		ensureWriteCapacity(1);
		recordData[writeIndex++] = (byte) n;
	}
	static void writeBit(boolean f) {
		ensureWriteCapacity(1);
		if (f) {
			// Both branches write the bit explicitly, so the result does not depend on what the
			// buffer held before.
			recordData[writeIndex] |= 1 << writeBitIndex;
		} else {
			recordData[writeIndex] &= ~(1 << writeBitIndex);
		}
		if (++writeBitIndex == 8) {
			writeBitIndex = 0;
			writeIndex++;
		}
	}
	static void writeShort(int n) {
		finishBit();
		ensureWriteCapacity(2);
		recordData[writeIndex++] = (byte) n;
		recordData[writeIndex++] = (byte) (n >> 8);
	}
	static void writeInt(int n) {
		finishBit();
		ensureWriteCapacity(4);
		recordData[writeIndex++] = (byte) n;
		recordData[writeIndex++] = (byte) (n >> 8);
		recordData[writeIndex++] = (byte) (n >> 16);
		recordData[writeIndex++] = (byte) (n >>> 24);
	}
	/**
	 * The readers share writeIndex and writeBitIndex with the writers as their cursor.
	 * resetWriteCursor must run before reading, and reads cannot be interleaved with writes.
	 */
	static byte readBufferByte() {
		finishBit();
		return recordData[writeIndex++];
	}
	static int readBufferUnsignedByte() {
		finishBit();
		return recordData[writeIndex++] & 0xff;
	}
	static boolean readBufferBit() {
		// Unlike the other readers this does not call finishBit, so consecutive bits continue in
		// the same byte, as writeBit packed them.
		boolean f = (recordData[writeIndex] & 1 << writeBitIndex) != 0;
		if (++writeBitIndex == 8) {
			writeBitIndex = 0;
			writeIndex++;
		}
		return f;
	}
	static int readBufferShort() {
		finishBit();
		return recordData[writeIndex++] & 0xff | (recordData[writeIndex++] & 0xff) << 8;
	}
	static int readBufferInt() {
		finishBit();
		return recordData[writeIndex++] & 0xff | (recordData[writeIndex++] & 0xff) << 8 | (recordData[writeIndex++] & 0xff) << 16 | (recordData[writeIndex++] & 0xff) << 24;
	}
	// ---- rules tables ----
	static byte[] buildingCosts;
	static byte[][] buildingOrders;
	static int[] cityTypes;
	static int[] civIds;
	static int[] colors;
	static int[] expansionCosts;
	static int[] growthCosts;
	static byte[] searchParams;
	static int[] skillFactor;
	static short[] speedFactors;
	static int[] techCost;
	static byte[][] techTree;
	static int[] tierTable;
	static short[] unitCosts;
	static short[] unitStats;
	static byte[] wonderData;

	static int getBuildingType(int p0) {
		throw new RuntimeException("not written yet");
	}
	// ---- sound ----
	static int currentSound;
	static int currentSoundIndex;
	static long lastSoundTime;
	static int soundCount;
	static byte[][] soundData;
	static int[] soundDurations;
	static int soundOn;
	static Player[] sounds;

	// Builds a realized and prefetched player for the sound bytes into sounds[slot]; the caller
	// starts it. The content type follows the data's header: WAV, AU, else MIDI.
	static void playData(byte[] data, int slot) throws IOException, MediaException {
		String header = new String(data, 0, 4);
		String type = header.equals("RIFF") ? "audio/x-wav" : header.equals(".snd") ? "audio/basic" : "audio/midi";
		(sounds[slot] = Manager.createPlayer(new ByteArrayInputStream(data), type)).realize();
		sounds[slot].prefetch();
	}
	static void playEffect(int p0, boolean p1) {
		throw new RuntimeException("not written yet");
	}
	// ---- text/fonts/strings ----
	static short[] charMap;
	static String[] cityNames;
	static String currentText;
	static Sprite[] fonts;
	static StringBuffer formatBuffer;
	static StringBuffer headerText;
	static short[] helpLines;
	static int helpPage;
	static int helpPages;
	static String helpText;
	static Sprite helpTitle;
	static String infoText;
	static String messageText;
	static String[] messages;
	static int pageHeight;
	static Sprite[] savedFonts;
	static String savedText;
	static int textWidth;

	static void drawWrappedText(String p0, int x, int y, int w, int anchor) {
		throw new RuntimeException("not written yet");
	}
	static String getText(int id) {
		throw new RuntimeException("not written yet");
	}
	static void loadLanguage(String pack, int entry, int lang) {
		throw new RuntimeException("not written yet");
	}
	static int lookupTextId(int key) {
		throw new RuntimeException("not written yet");
	}
	static void setFont(Font p0) {
		throw new RuntimeException("not written yet");
	}
	// ---- ui-elements/menus/dialogs ----
	static String[] actionLabels;
	static int arcAngle;
	static int arcStart;
	static int buildTab;
	static int cancelButton;
	static int confirmButton;
	static int cursorChoice;
	static int dialogElement;
	static int dialogId;
	static int elementColor;
	static boolean elementFilled;
	static int elementWidth;
	static boolean hasCommand;
	static int headerMenu;
	static int[] helpMenu;
	static boolean helpShown;
	static boolean isSellMode;
	static int labelCount;
	static int lastCommand;
	static int lastItem;
	static int lastMenu;
	static int lastSelection;
	static int[] mainMenu;
	static int maxPage;
	static int menuCount;
	static int menuCursor;
	static boolean[] menuEnabled;
	static int menuEnd;
	static int menuIndex;
	static int menuSelection;
	static String[] menuStrings;
	static int messageSoftKeys;
	static int messageTimer;
	static int page;
	static int panelHeight;
	static int panelOffset;
	static int panelPos;
	static int panelSize;
	static int panelWidth;
	static int[] pauseMenu;
	static boolean pendingCancel;
	static boolean pendingWidgetRestore;
	static int popupId;
	static boolean purchasePending;
	static int returnDialog;
	static int scrollLine;
	static boolean showExtraPanel;
	static boolean showHints;
	static boolean showLevelTitle;
	static byte[] slotIndex;
	static boolean[] slotLocked;
	static int[][] slots;
	static int turnIndex;
	static boolean tutorialActive;
	static boolean tutorialShown;
	static boolean[] unlocked;
	static int visibleLines;

	static void clearCounter(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static void drawElement(Graphics p0, int element, int x, int y) {
		throw new RuntimeException("not written yet");
	}
	static void drawPanel(Graphics p0, int p1, int p2, int p3) {
		throw new RuntimeException("not written yet");
	}
	static void focusElement(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static void initInterface() {
		throw new RuntimeException("not written yet");
	}
	static void loadElement(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static void loadElementBounds(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static void loadInterface(String pack, int entry) {
		throw new RuntimeException("not written yet");
	}
	static void preparePanels() {
		throw new RuntimeException("not written yet");
	}
	static void releaseInterface(int p0) {
		throw new RuntimeException("not written yet");
	}
	static void requestInterface(int group, int flags) {
		throw new RuntimeException("not written yet");
	}
	// Saves the interface element states into savedStates[index], which GameUtil.restoreDefaults
	// copies back.
	static void saveSelection(final int index) {
		// savedStates[index] must be at least as long as unitStates.
		System.arraycopy(unitStates, 0, savedStates[index], 0, unitStates.length);
	}
	static void setButtonVisible(int p0, int p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	static void setCounterActive(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static void setElementEnabled(int p0, int p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	static void setElementFrame(int p0, int p1, int p2) {
		throw new RuntimeException("not written yet");
	}
	static void setElementText(int group, int item, String text) {
		throw new RuntimeException("not written yet");
	}
	static void setElementTextId(int p0, int p1, int p2) {
		throw new RuntimeException("not written yet");
	}
	static void setElementVisible(int p0, int p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	static void setGroupActive(int p0, boolean p1) {
		throw new RuntimeException("not written yet");
	}
	static void setHeaderPos(int p0, int p1, int p2) {
		throw new RuntimeException("not written yet");
	}
	static void setIcon(int p0, int p1, int p2) {
		throw new RuntimeException("not written yet");
	}
	static void setMenuEnabled(int p0, boolean p1) {
		throw new RuntimeException("not written yet");
	}
	static void setMenuId(int p0, int p1, int p2) {
		throw new RuntimeException("not written yet");
	}
	static void setMenuText(int p0, int p1, String p2) {
		throw new RuntimeException("not written yet");
	}
	static void setPressed(int p0, boolean p1) {
		throw new RuntimeException("not written yet");
	}
	static void setScreenFlag(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static void setWidgetEnabled(int p0, int p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	static void setWidgetFlag(int p0, boolean p1) {
		throw new RuntimeException("not written yet");
	}
	static void showButtons(int p0, boolean p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	static void showDialog(int p0, boolean p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	static void showDialog(int p0, int p1, Object p2) {
		throw new RuntimeException("not written yet");
	}
	static void showMenu(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	// The yes/no dialog with the text textId; see showPopup.
	static void showMessage(int screen, int type, int textId) {
		showPopup(screen, type, getText(textId));
	}
	// Opens dialog screen on the yes/no screen 11 (the answer goes to UnitUtil.handleButton) with
	// text over background scene type. The other build's showMessageBox (GameScreen.23) does this
	// with its own message ids and window layouts.
	static void showPopup(int screen, int type, String text) {
		throw new RuntimeException("not written yet");
	}
	static void showString(int p0, int p1, String p2, int delay) {
		throw new RuntimeException("not written yet");
	}
	static void showText(String p0, int p1, boolean p2, boolean p3, int p4, int p5) {
		throw new RuntimeException("not written yet");
	}
	static void showTriggerText(String p0, int textId, int speaker, int frame) {
		throw new RuntimeException("not written yet");
	}
	static void storeElement(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	static void storeElementBounds(int p0, int p1) {
		throw new RuntimeException("not written yet");
	}
	// ---- units/cities game state ----
	static UnitList allUnits;
	static Object attackTarget;
	static boolean autoMode;
	// Twenty slots, where zero marks a free one.
	static int[] buildingSlots = new int[20];
	static UnitList casualties;
	static int cityIndex;
	static boolean cityLost;
	static byte[] civSlots;
	static int currentPlayer;
	static int currentYear;
	static Unit cursorUnit;
	static int difficulty;
	static Unit dragUnit;
	static int enemyCityCount;
	static UnitList finishedBuilds;
	static UnitList finishedUnits;
	static int gameSpeed;
	static int lastIndex;
	static boolean modeFlag;
	static boolean[] moveAllowed;
	static Object moveTarget;
	static boolean optionFlag;
	static boolean pendingMove;
	static int pendingSelection;
	static Unit pendingTarget;
	static Unit pendingUnit;
	static byte[] queue;
	static int queuePos;
	static UnitList readyUnits;
	static int scenarioStage;
	static int score;
	static Unit scriptUnit;
	static byte[][] scripts;
	static Unit selectedCity;
	static int selectedCiv;
	static Unit selectedUnit;
	static boolean selectionChanged;
	static int selectionCount;
	static int spawnCount;
	static int speedIndex;
	static int startEra;
	static int targetIndex;
	static UnitList targets;
	static boolean tileClaimed;
	static Tile[] tileList;
	static UnitList tileUnits;
	static short[][] triggers;
	static boolean triggersEnabled;
	static int turnCount;
	static boolean turnEnded;
	static int turnsElapsed;
	static UnitList units;
	static UnitList unitsAtTile;
	static int victoryType;
	static UnitList visibleUnits;
	static boolean warnFlag;

	static void assignTile(Tile p0, Unit p1) {
		throw new RuntimeException("not written yet");
	}
	static void assignUnit(Tile p0, Unit p1) {
		throw new RuntimeException("not written yet");
	}
	static int attackDistance(Unit p0, Unit p1) {
		throw new RuntimeException("not written yet");
	}
	static boolean canEmbark(Unit p0, Tile p1) {
		throw new RuntimeException("not written yet");
	}
	static boolean canFollowFlag(Unit p0, int p1, UnitList p2) {
		throw new RuntimeException("not written yet");
	}
	static int distance(Unit p0, Unit p1) {
		throw new RuntimeException("not written yet");
	}
	static int distance(int p0, int p1, int p2, int p3) {
		throw new RuntimeException("not written yet");
	}
	static Unit findUnitOfType(Unit city, int type, int mode, int maxDist) {
		throw new RuntimeException("not written yet");
	}
	static void focusUnit(Unit p0, boolean p1) {
		throw new RuntimeException("not written yet");
	}
	static int getTurnCount() {
		throw new RuntimeException("not written yet");
	}
	static int getUnitScore(Unit p0, Unit p1) {
		throw new RuntimeException("not written yet");
	}
	// Not the other build's isQueued, which is UnitUtil.containsTrigger: UnitUtil.showUnitTurn asks
	// this of entries already in the queue.
	static boolean isQueued(int p0) {
		throw new RuntimeException("not written yet");
	}
	static boolean isUnitFree(Tile p0, Unit p1) {
		throw new RuntimeException("not written yet");
	}
	static int moveDistance(Unit p0, Unit p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	// Puts unit on the map for owner at (col, row). The other build keeps structures that are not
	// placed yet in per-side lists instead; this build has no such units (a finished building is a
	// city cell state, see Unit.finishTransport).
	static void placeUnit(Unit unit, int owner, int col, int row) {
		unit.setStat(0, owner);
		unit.col = col;
		unit.row = row;
		unit.beginTurn(true);
		UnitUtil.removeFromQueue(unit);
		notifyEvent(3, false);
	}
	static void resetSelection(boolean p0) {
		throw new RuntimeException("not written yet");
	}
	static void selectCity(Unit p0) {
		throw new RuntimeException("not written yet");
	}
	static void setFlag(int p0, boolean p1, boolean p2) {
		throw new RuntimeException("not written yet");
	}
	static void setUnitOrder(Unit p0, boolean p1) {
		throw new RuntimeException("not written yet");
	}
	static void spawnUnit(Unit p0, int p1, int p2, boolean p3, boolean p4) {
		throw new RuntimeException("not written yet");
	}
	static Unit spawnUnitAt(int kind, int owner, int cellX, int cellY, int radius, boolean skipFirst) {
		int unitKind = MapUtil.findGoal(1, 4, kind, false).stats[34];
		boolean found = false;
		MapUtil.computeReachable(cellX, cellY, tileBuffer, radius);
		if (skipFirst)
			tileBuffer.removeAt(0);
		Tile tile = null;
		// pick random candidate tiles until one has room for the unit
		while (!found) {
			tile = (Tile) tileBuffer.elements[randomInt(0, tileBuffer.size)];
			// Units whose stats[34] is 5 ignore tile capacity and may take any candidate. Rejected
			// tiles are removed, so each tile is tried at most once.
			if (tile.moves > 0 && !MapUtil.isTileEmpty(tile.tileX, tile.tileY) || unitKind == 5)
				found = true;
			else
				tileBuffer.remove(tile);
			// Once every candidate has been rejected, the unit is not created and the caller gets
			// null.
			if (tileBuffer.size == 0)
				return null;
		}

		// The owner is queued before the unit is obtained and placed.
		UnitUtil.enqueueTrigger(owner);
		Unit unit = MapUtil.findGoal(1, 4, kind, true);
		placeUnit(unit, owner, tile.tileX, tile.tileY);
		if (tile.isFinished())
			redrawTile(tile.tileX, tile.tileY, 3, true);
		return unit;
	}
	static void updateSelection(boolean p0) {
		throw new RuntimeException("not written yet");
	}
}
