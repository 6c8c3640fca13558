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
	static byte[] getCampaignData(int slot) {
		throw new RuntimeException("not written yet");
	}
	static void applyCampaign(byte[] data) {
		throw new RuntimeException("not written yet");
	}
	// ---- rules tables ----
	// The AI's building lists, building ids (attribute 4 of the kind 3 types in /3 #0): the lists
	// AiPlanner.tryBuildByPriority orders, 0 defence, 1 growth, 2 science, 3 gold, 4 content, 5
	// growth, and 6 the list opcode 18 tries first for play styles 0 and 2 (tryBuildBuilding).
	static byte[][] buildingOrders = {{1}, {0}, {2}, {3}, {4}, {0}, {0, 1, 2, 3, 4}};
	// The play style of each civ, /9 #12 (0 and 2 build from buildingOrders[6] first, 0 and 1 put
	// defence before science); the other build holds the same per-nation styles.
	static byte[] cityTypes;
	// The civs the loader picks from for the map's AI civ 22 (one that is not 4 and not on the
	// map), as the other build picks a random civ from 0 to 20.
	static int[] civIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
	static int[] colors;
	// Culture a city needs to take one more cell, /9 #14.
	static short[] expansionCosts;
	// Food a city of each size needs to grow, /9 #1.
	static short[] growthCosts;
	// The parameters of the AI script block that runs (AiPlanner.runScript); blocks give up to 3.
	static byte[] searchParams = new byte[3];
	// Percent of the research cost, by skillLevel.
	static int[] skillFactor = {100};
	static short[] speedFactors;
	// Research cost of each of the 43 techs, /9 #0.
	static short[] techCost;
	static byte[][] techTree;
	// Experience tiers: pairs of the experience a unit needs and the percent it adds to defence.
	static int[] tierTable = {0, 0, 4, 25, 8, 50, 16, 75};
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
	// The items of the help menu (screen 14) as text ids: instructions, about, reset progress.
	static int[] helpMenu = {1036, 1040, 1041};
	static boolean helpShown;
	static boolean isSellMode;
	static int labelCount;
	static int lastCommand;
	static int lastItem;
	static int lastMenu;
	static int lastSelection;
	// The items of the main menu (screen 4) as text ids: quick game, campaign, help, more games,
	// settings (screen 26), exit.
	static int[] mainMenu = {1030, 1031, 1032, 1033, 1034, 1035};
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
	// The items of the pause menu (screen 13) as text ids: resume, restart level, instructions,
	// settings, main menu, exit.
	static int[] pauseMenu = {1037, 1038, 1036, 1034, 1039, 1035};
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
