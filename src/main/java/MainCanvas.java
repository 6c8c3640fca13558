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
		GameLogic.applyScreenSwitch();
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
		UnitUtil.stopSound(currentSound);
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
		// The fire key and the left soft key press the item focused on this screen.
		actionPressed = focusScreen == currentScreen && (frameKey == 5 || frameKey == 18);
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
			GameLogic.applyScreenSwitch();
			// Positive events last one frame (see notifyEvent).
			for (int i = 0; i < eventSlots.length; ++i) {
				if (eventSlots[i] > 0) {
					eventSlots[i] = 0;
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

	// Hiding the canvas (a call, another application) stops the sound and asks for the pause menu
	// in a game (handleInterrupt); the outside module's screen pauses it.
	protected void hideNotify() {
		UnitUtil.stopSound(currentSound);
		interruptPending = true;
		if (currentScreen == 8) {
			Options.setPaused(true);
		}
	}

	protected void showNotify() {
		needsRedraw = true;
		if (currentScreen == 8) {
			Options.setPaused(false);
		}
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
	// Per side (0 the player, 1 the others) and unit type: set and cleared by trigger actions 10
	// and 11.
	static boolean[][] knownRules = new boolean[2][14];
	static int luxuries;
	static int moodLevel;
	// Per civ: bit 0 at war with the player, 2 attack tactics and the AI script flags.
	static int[] playerFlags = new int[27];
	// Per civ, a count of each of the 11 resources (GameScreen.addCounter).
	static int[][] playerStats = new int[27][11];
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
	// Per side and building: set and cleared by trigger actions 12 and 13.
	static boolean[][] teamFlags = new boolean[2][25];
	// Per side and tech: 1 available, 2 known (GameScreen.updateGroupFlags).
	static int[][] techKnown = new int[2][43];
	static int threshold;
	static int unrest;
	static boolean warMode;
	static byte[] resourceTechs;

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
	static void drawImage(Graphics g, Image img, int x, int y, int anchor, boolean flag) {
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
	// The margin around the view within which map cells of width x height are still drawn: the
	// larger of the two.
	static int spriteSize(int width, int height) {
		return width > height ? width : height;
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
	static short[] spriteRect = new short[4];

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
	// The loader clears it; nothing else in the game uses it.
	static boolean[] eventDone = {};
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
	// -1: no switch pending (GameLogic.applyScreenSwitch applies and clears it).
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
	static int dialogBase;
	static boolean resumeRequested;
	static int returnScreen;
	static boolean screenBusy;
	static boolean interruptPending;
	static int screenDelay;
	static int screenFlags;
	// Marks of the interface groups (setScreenFlag), cleared on each redraw from the first frame on.
	static boolean[] screenMarks = new boolean[86];
	static int[] screenStack = new int[5];
	static int screenStackSize;
	static int splashFrame;
	static int step;
	static int tickCounter;
	static int turnPhase;
	static boolean victory;
	static boolean waitAfterLoad;

	static void clearScreenFlag(int group) {
		screenMarks[group] = false;
	}
	// Called at the end of an update when interruptPending is set, which hiding the canvas does
	// (hideNotify). In a game it presses the pause button, interface 32, so that the update opens the
	// pause menu.
	static void handleInterrupt() {
		interruptPending = false;
		if (levelReady) {
			GameUtil.setState(32, 4);
		}
	}
	// Screen 26, from the main menu and the pause menu: a page about the game; back returns.
	static void handleAbout(int event) {
		showPage(event, 1393);
	}
	// Screen 27: the credits page.
	static void handleCredits(int event) {
		showPage(event, 1394);
	}
	// A page of text textId; back (or fire) returns to the screen it came from.
	static void showPage(int event, int textId) {
		if (event == 0) {
			needsRedraw = true;
		} else if (event == 2 && (pollKey() == 19 || pollKey() == 5)) {
			setScreen(0, true, true);
		} else if (event == 3 && needsRedraw) {
			GameScreen.drawBar(0, 0, 128, 128, 0x0F2868);
			drawWrappedText(getText(textId), 64, 6, 118, Graphics.TOP | Graphics.HCENTER);
			GameScreen.present();
		}
	}
	// Screen 8, entered through the loader when Options has an offer.
	static void handleSettings(int event) {
		// The outside promotion module runs on this screen; back returns to the main menu.
		if (event == 2 && pollKey() == 19) {
			GameLogic.startGame(4, defaultPacks, false);
		}
	}
	// The splash starts on its first still frame.
	static void initSplash() {
		splashFrame = 0;
	}
	// Posts event value into eventSlots, negated when negate is set. Negated events stay until
	// GameLogic.clearEvent removes them; the frame loop clears the positive ones after
	// each frame.
	static void notifyEvent(int value, final boolean negate) {
		if (negate) {
			value = -value;
		}
		// Only exact matches count here, so v and -v can both be stored, while hasEvent
		// and clearEvent compare absolute values and treat them as one. Adding 0 returns
		// here whenever a free slot exists, so 0 is never stored.
		for (int i = 0; i < eventSlots.length; ++i) {
			if (eventSlots[i] == value) {
				return;
			}
		}
		// Zero marks a free slot. When all 20 slots are taken, the value is dropped without
		// notice.
		for (int i = 0; i < eventSlots.length; ++i) {
			if (eventSlots[i] == 0) {
				eventSlots[i] = value;
				break;
			}
		}
	}
	// The values on screen changed (gold, turn, research): the screen is drawn again.
	static void refresh(boolean all) {
		needsRedraw = true;
	}
	static void refresh(boolean all, boolean research) {
		needsRedraw = true;
	}
	static void refreshAll(boolean all) {
		needsRedraw = true;
	}
	static void setColor(int color) {
		graphics.setColor(color);
	}
	// The exit: the answer yes to the exit question (dialogs 1 and 10) ends the MIDlet.
	static void exitGame() {
		shutdown();
		midlet.notifyDestroyed();
	}
	// The screen the pause menu returns to (GameScreen.resumeGame).
	static void setReturnScreen(int screen) {
		returnScreen = screen;
	}
	// Requests a switch to screen (0 goes back). GameLogic.applyScreenSwitch makes it at the end of the
	// frame; leave and enter ask the frame loop for event 1 on the old screen and event 0 on the
	// new one.
	// A yes/no dialog's handler that goes back to previousScreen from a dialog opened by another
	// dialog goes to dialogBase, the screen under the first dialog; a message box (12) shown over
	// a dialog goes back to it in the same chain.
	static void setScreen(int screen, boolean leave, boolean enter) {
		if (currentScreen != 11) {
			if (currentScreen != 12 || screen != 11) {
				dialogBase = currentScreen;
				// A new chain of dialogs has no dialog to bring back.
				returnDialog = -1;
			}
		} else if (screen == 11)
			screen = dialogBase;
		previousScreen = currentScreen;
		nextScreen = screen;
		if (leave) { pendingLeave = true; }
		if (enter) { pendingEnter = true; }
	}
	// ---- map/camera ----
	static int activeMode;
	static boolean autoScroll;
	static int[] cellBuf = new int[2];
	static short[][] cellFlags;
	static boolean cellsChanged;
	static int cursorTileX;
	static int cursorTileY;
	static boolean dirtyView;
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
	static UnitList movePath = new UnitList();
	// The six neighbours of a cell (MapUtil.getNeighbors).
	static Tile[] nearbyTiles = new Tile[6];
	static int[] neighbor = new int[2];
	static Object pathTarget;
	static UnitList reachable = new UnitList();
	static int[] screenCoords = new int[2];
	static int scrollX;
	static int scrollY;
	// Only ever filled whole (MapUtil.fillFlags); nothing reads an entry.
	static boolean[] seenFlags = {};
	static int selectedTileX;
	static int selectedTileY;
	static int targetX;
	static int targetY;
	static UnitList tileBuffer = new UnitList();
	static int tileHeight;
	static int tileWidth;
	static Tile[][] tiles;

	// The path search's open and closed cells, made at the map's size on first use.
	static boolean[][] pathOpen;
	static boolean[][] pathClosed;
	// The scroll position the map view in the background layer was drawn at.
	static int viewX = -1;
	static int viewY = -1;

	// Finds a way from (col, row) to (toCol, toRow) and puts it into path, from the first step to
	// the target cell; false (path empty) when the two are the same cell or no way exists. A cell
	// is entered when its tile has moves and it passes mask for owner (see passes); the target
	// cell is entered whatever its units unless endMustMatch. With byCost a step costs the tile's
	// moves, else 10, so the shortest way in steps is taken. Tile.pathCost holds the cost of the way
	// to a cell and Tile.parent the cell before it while the search runs.
	static boolean findPath(UnitList path, int col, int row, int toCol, int toRow, int owner, int mask, boolean byCost, boolean endMustMatch) {
		path.clear();
		if (col == toCol && row == toRow)
			return false;
		if (pathOpen == null || pathOpen.length != mapWidth || pathOpen[0].length != mapHeight) {
			pathOpen = new boolean[mapWidth][mapHeight];
			pathClosed = new boolean[mapWidth][mapHeight];
		}
		// First a flood from the start, to learn whether the target can be reached at all.
		clearCells(pathOpen);
		clearCells(pathClosed);
		pathOpen[col][row] = true;
		boolean found = false;
		boolean changed = true;
		search: while (changed) {
			changed = false;
			for (int x = 0; x < mapWidth; ++x) {
				for (int y = 0; y < mapHeight; ++y) {
					if (!pathOpen[x][y])
						continue;
					for (int dir = 0; dir < 6; ++dir) {
						MapUtil.translateCell(x, y, dir, cellBuf);
						if (!MapUtil.isValidCell(cellBuf[0], cellBuf[1]))
							continue;
						Tile next = tiles[cellBuf[0]][cellBuf[1]];
						boolean isTarget = next.tileX == toCol && next.tileY == toRow;
						boolean enter = next.moves > 0 && (passes(next, mask, owner) || isTarget && !endMustMatch);
						if (isTarget) {
							found = enter;
							break search;
						}
						if (enter && !pathOpen[next.tileX][next.tileY] && !pathClosed[next.tileX][next.tileY]) {
							pathOpen[next.tileX][next.tileY] = true;
							changed = true;
						}
					}
					pathClosed[x][y] = true;
					pathOpen[x][y] = false;
				}
			}
		}
		if (!found)
			return false;
		// Then a best-first search guided by the distance left to the target.
		clearCells(pathOpen);
		clearCells(pathClosed);
		Tile current = tiles[col][row];
		current.parent = null;
		current.pathCost = 0;
		Tile target = tiles[toCol][toRow];
		do {
			pathClosed[current.tileX][current.tileY] = true;
			for (int dir = 0; dir < 6; ++dir) {
				MapUtil.translateCell(current.tileX, current.tileY, dir, cellBuf);
				if (!MapUtil.isValidCell(cellBuf[0], cellBuf[1]))
					continue;
				Tile next = tiles[cellBuf[0]][cellBuf[1]];
				boolean isTarget = next == target;
				if (next.moves > 0 && !pathOpen[next.tileX][next.tileY] && !pathClosed[next.tileX][next.tileY] && (passes(next, mask, owner) || isTarget && !endMustMatch)) {
					next.parent = current;
					pathOpen[next.tileX][next.tileY] = true;
				}
			}
			Tile best = null;
			int bestScore = Integer.MAX_VALUE;
			for (int x = 0; x < mapWidth; ++x) {
				for (int y = 0; y < mapHeight; ++y) {
					if (pathOpen[x][y]) {
						Tile tile = tiles[x][y];
						int score = distance(x, y, toCol, toRow) + tile.parent.pathCost + (byCost ? tile.moves : 10);
						if (score < bestScore) {
							bestScore = score;
							best = tile;
						}
					}
				}
			}
			if (best == null)
				return false;
			best.pathCost = best.parent.pathCost + (byCost ? best.moves : 10);
			pathOpen[best.tileX][best.tileY] = false;
			current = best;
		} while (current != target);
		for (Tile tile = target; tile.parent != null; tile = tile.parent) {
			path.add(tile);
		}
		// The cells were added from the target back; turn them round.
		for (int i = 0, j = path.size - 1; i < j; ++i, --j) {
			Object first = path.elements[i];
			path.setAt(path.elements[j], i);
			path.setAt(first, j);
		}
		return true;
	}
	static void clearCells(boolean[][] cells) {
		for (int x = 0; x < cells.length; ++x) {
			for (int y = 0; y < cells[x].length; ++y) {
				cells[x][y] = false;
			}
		}
	}
	// Whether a way for owner may pass tile. Each bit of mask forbids something: 1 another side's
	// military unit, 2 another side's other unit, 4 another side's city, 8 an own non-military
	// unit, 16 an own military unit, 32 an own city; 64 asks for land that is free, owner's own or
	// of a side at war with owner (owner -1 matches any). A zero mask lets everything pass.
	static boolean passes(Tile tile, int mask, int owner) {
		int found = 0;
		for (Unit unit = tile.firstUnit(); unit != null; unit = tile.nextUnit()) {
			int bit = unit.isCity() ? 4 : unit.isMilitary() ? 1 : 2;
			found |= unit.stats[0] == owner ? bit == 4 ? 32 : bit == 1 ? 16 : 8 : bit;
		}
		int land = tile.getOwner();
		if (owner == -1 || land == -1 || land == owner || UnitAI.areAtWar(owner, land)) {
			found |= 64;
		}
		return (found & mask & 63) == 0 && ((mask & 64) == 0 || (found & 64) != 0);
	}
	// A way for owner's units to (toCol, toRow) that keeps off the other sides' units and off
	// land of sides owner is at peace with; with strict it keeps off owner's own units as well
	// (not its cities), for a unit that may not share a cell with them. The target cell is
	// entered whatever stands there.
	static boolean findUnitPath(UnitList path, int col, int row, int toCol, int toRow, int owner, boolean strict) {
		return findPath(path, col, row, toCol, toRow, owner, strict ? 64 | 31 : 64 | 7, true, false);
	}
	// The map view: under what a screen draws (top false), the map screen gets the background
	// layer with the map drawn into it, redrawn first when it is out of date; over everything
	// (top true) it gets the keypad pointer.
	static void paintTiles(Graphics g, boolean top) {
		if (currentScreen != 7 || !levelReady)
			return;
		if (top) {
			GameUtil.drawCursorIcon();
			return;
		}
		if (dirtyView || mapDirty || pendingRedraw || scrollX != viewX || scrollY != viewY)
			refreshMap();
		g.drawImage(backgroundLayer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	// Draws the map view (terrain, borders, cities; the units are drawn over it each frame) into
	// the background layer at the current scroll position. Away from the map screen the layer
	// belongs to other screens: the view is then only marked, and drawn on the map's next paint.
	static void refreshMap() {
		if (currentScreen != 7 || !levelReady) {
			dirtyView = true;
			return;
		}
		Graphics layer = backgroundLayer.getGraphics();
		layer.setColor(0);
		layer.fillRect(0, 0, 128, 128);
		UnitAI.drawMap(layer, 0, 0, 128, 128, true);
		viewX = scrollX;
		viewY = scrollY;
		dirtyView = false;
		mapDirty = false;
		pendingRedraw = false;
	}
	// Brings the map view in the background layer up to date before a window opens over the map
	// (mode is the map's view mode, activeMode; the view is drawn alike in each).
	static void refreshView(int mode) {
		refreshMap();
	}
	// The background layer was given to other screens (the loader, the pause menu's scenes):
	// the map view is drawn anew on the map's next paint.
	static void resetView() {
		dirtyView = true;
		viewX = -1;
		viewY = -1;
	}
	// Centres the view on the cell (col, row) (kept inside the map's scroll limits); with reveal
	// the cell becomes explored too.
	static void setCellVisible(int col, int row, boolean reveal) {
		scrollX = MapUtil.cellToPixelX(col, row) - 64;
		scrollY = col * tileHeight - 64;
		GameUtil.updateScroll();
		if (reveal)
			MapUtil.revealArea(col, row, 0);
	}
	// Called by spawnUnitAt when a unit appears on an explored cell, with range 3: when a cell in
	// range lies in the view, the view is redrawn, at once with now, else on the next paint.
	static void redrawTile(int col, int row, int range, boolean now) {
		MapUtil.computeReachable(col, row, reachable, range);
		for (int i = 0; i < reachable.size; ++i) {
			Tile tile = (Tile) reachable.elements[i];
			int x = MapUtil.cellToPixelX(tile.tileX, tile.tileY) - scrollX;
			int y = tile.tileX * tileHeight - scrollY;
			if (x + tileWidth > 0 && x - tileWidth < 128 && y + tileHeight > 0 && y - tileHeight < 128) {
				if (now)
					refreshMap();
				else
					mapDirty = true;
				return;
			}
		}
	}
	// A step of GameUtil.floodFill: the moves a unit still has on tile, the most any listed
	// neighbour leaves after paying tile's moves (Integer.MIN_VALUE when none is listed).
	static void visitTile(Tile tile, UnitList list) {
		tile.pathCost = Integer.MIN_VALUE;
		for (int dir = 0; dir < 6; ++dir) {
			MapUtil.translateCell(tile.tileX, tile.tileY, dir, cellBuf);
			if (MapUtil.isValidCell(cellBuf[0], cellBuf[1])) {
				Tile listed = tiles[cellBuf[0]][cellBuf[1]];
				int left;
				if (list.contains(listed) && (left = listed.pathCost - tile.moves) > tile.pathCost)
					tile.pathCost = left;
			}
		}
	}
	// ---- misc util (random/min/max/isqrt) ----
	// A cell (2) or a module's x, y, width, height (4).
	static int[] scratch = new int[4];
	static int[] tmpRect = new int[4];

	static java.util.Random random = new java.util.Random();

	// The integer square root (rounded down) of value >= 0.
	static int isqrt(int value) {
		int root = 0;
		for (int bit = 1 << 15; bit != 0; bit >>= 1) {
			int next = root | bit;
			if (next <= 46340 && next * next <= value)
				root = next;
		}
		return root;
	}
	static int max(int a, int b) {
		return a > b ? a : b;
	}
	static int min(int a, int b) {
		return a < b ? a : b;
	}
	// A random int from lo up to hi - 1 (lo when hi <= lo).
	static int randomInt(int lo, int hi) {
		if (hi <= lo)
			return lo;
		return lo + (random.nextInt() >>> 1) % (hi - lo);
	}
	// ---- packs/resources/sprites ----
	static int animationCounter;
	static int animationGroup;
	static boolean animationLocked;
	static boolean animationPaused;
	static int elementType;
	static int currentId;
	static int currentVariant;
	// The loader's progress weights of packs /0../10 (percent, adding up to 100).
	static byte[] defaultPacks = {0, 0, 5, 15, 30, 0, 30, 5, 5, 0, 10};
	static int[][] entryFlags;
	static int frameIndex;
	static int elementX;
	static int elementY;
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
	static int[][] savedGroupStates;
	static int spriteIndex;
	static Image backgroundLayer;
	static int spriteX;
	static int spriteY;
	// A slot per entry of /4; the splash loads into it before initResources.
	static Sprite[] sprites = new Sprite[37];
	static Sprite2[] animations = new Sprite2[5];
	static int stateIndex;
	static Sprite[] unitSprites;
	static int[] groupStates;
	// Only ever filled whole (GameUtil.setAllFlags); nothing reads an entry.
	static boolean[] visibleFlags = {};

	// The open pack, read whole: u16 count, (count + 1) u32 offsets counted from the end of that
	// table, then the entries (src/main/packs/build.py writes it).
	static byte[] pack;
	static int packTable;

	static void closePack() {
		pack = null;
	}
	// The item GameUtil.setCursor highlighted is the one the fire key answers (screen 11).
	static void setPointerItem(int group, int item) {
		pointerElement = group;
		pointerItem = item;
	}
	// The slots the game loads fonts (/2) and map sprites (/6) into, one per entry.
	static void initResources() {
		fonts = new Sprite[2];
		unitSprites = new Sprite[16];
	}
	/**
	 * Loads one requested sprite per call and returns its index, or -1 when nothing is requested.
	 */
	static int loadNextSprite(String pack, Sprite[] dest) {
		final int resIndex = GameLogic.parsePackId(pack);
		for (int i = 0; i < entryFlags[resIndex].length; ++i) {
			if ((GameLogic.getFlagBits(resIndex, i) & 0x1) != 0x0) {
				// The shifted value is masked because a count of -1 makes the stored int negative,
				// and the shift would carry the sign bits.
				GameLogic.loadSprite(resIndex, dest, i, GameLogic.getFlagBits(resIndex, i), entryFlags[resIndex][i] >> 16 & 0xFFFF);
				return i;
			}
		}
		return -1;
	}
	// Opens the pack at packPath, a resource at the jar root, in place of the one open before.
	static void openPack(String packPath) {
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
			Object[] rows = type == 3 ? new byte[in.readUnsignedShort()][] : type == 4 ? new short[in.readUnsignedShort()][] : new int[in.readUnsignedShort()][];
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
	// A group was cleared or released (GameUtil.setState): the screen is drawn again.
	static void refreshAnimation(int group) {
		needsRedraw = true;
	}
	static void refreshAnimations() {
		needsRedraw = true;
	}
	// GameUtil.release lets go of a group that is pressed or otherwise in use. The interface's
	// items play no animation of their own (loadElement clears animationLocked), so nothing runs
	// that would have to be stopped first.
	static void stopAnimation(int group) {
	}
	// Releases every sprite of the pack whose entry is marked for release (0x2). Flags 0x4 and 0x2
	// are cleared even when the slot was already empty.
	static void releaseMarked(int pack, Sprite[] sprites, Sprite2[] anims) {
		for (int i = 0; i < entryFlags[pack].length && i < sprites.length; ++i) {
			int bits;
			if (((bits = GameLogic.getFlagBits(pack, i)) & 0x2) != 0x0) {
				GameLogic.releaseSprite(sprites, i, anims);
				GameLogic.setFlagBits(pack, i, bits & ~4 & ~2);
			}
		}
	}
	// The image behind the screens: the layer that the map is drawn into (Sprite2.getLayer).
	static Image background;

	static void setBackground(Image image) {
		background = image;
	}
	// GameUtil.setCursor's step for an item of an animation group (animationGroup != -1): its
	// frame moves on by one when it gets the focus and back when it loses it, as a plain item's
	// does (loadElement gives every item animationGroup -1, so this build's layouts have none).
	static void stepAnimationGroup(int group, int item, boolean focus) {
		frameIndex += focus ? 1 : -1;
	}
	// ---- records/save (RecordStore) ----
	static boolean levelReady;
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
	// unit or to cells. saveGame writes it into recordData (GameUtil.saveRunningGame makes it the
	// buffer), and restoreSave reads it back over the level the loader has just read. writeIndex
	// is the byte, writeBitIndex the bit, that the next write or read takes.
	static int writeIndex;
	static int writeBitIndex;

	// The save of store slot, as GameUtil.loadRecord(slot, ...) has just read it into recordData.
	static byte[] getSaveData(int slot) {
		return recordData;
	}
	// Puts the saved game over the level just loaded. Without a save there is nothing to restore,
	// and restoringSave is cleared so that the loader sets the level up as a new game; a save
	// that cannot be read is reported and does the same, the level's own map and units staying.
	static void restoreSave(byte[] data) {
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
			resourceTechs = (byte[]) readSaved(0);
			techKnown = (int[][]) readSaved(6);
			unlocked = (boolean[]) readSaved(3);
			knownRules = (boolean[][]) readSaved(7);
			teamFlags = (boolean[][]) readSaved(7);
			moveAllowed = (boolean[]) readSaved(3);
			menuEnabled = (boolean[]) readSaved(3);
			playerFlags = (int[]) readSaved(2);
			playerStats = (int[][]) readSaved(6);
			stockpile = (short[][]) readSaved(5);
			cellFlags = (short[][]) readSaved(5);
			short[][] savedTriggers = (short[][]) readSaved(5);
			// Units come before the cells, which name their owner city by its place in the list.
			UnitList savedUnits = new UnitList();
			for (int i = readBufferShort(); i > 0; --i) {
				Unit unit = readUnit();
				savedUnits.add(unit);
				GameLogic.requestEntry("/6", unit.frame, 12, -1);
			}
			int width = readBufferUnsignedByte();
			Tile[][] map = new Tile[width][readBufferUnsignedByte()];
			for (int x = 0; x < map.length; ++x) {
				for (int y = 0; y < map[x].length; ++y) {
					// The cell's type as the map reader makes it, with the sprites it draws.
					Tile tile = map[x][y] = MapUtil.getTileById(readBufferShort());
					tile.tileX = x;
					tile.tileY = y;
					GameLogic.requestEntry("/6", tile.frame, 12, -1);
					if (tile.overlayFrame != -1) {
						GameLogic.requestEntry("/6", tile.overlayFrame, 12, -1);
					}
					if (tile.extraFrame != -1) {
						GameLogic.requestEntry("/6", tile.extraFrame, 12, -1);
					}
					tile.state = readBufferByte();
					tile.marked = readBufferBit();
					tile.citySite = readBufferBit();
					tile.visible = readBufferBit();
					tile.ownerCity = savedUnit(savedUnits);
				}
			}
			for (int i = 0; i < savedUnits.size; ++i) {
				Unit unit = (Unit) savedUnits.elements[i];
				unit.opponent = savedUnit(savedUnits);
				unit.garrisonLink = savedUnit(savedUnits);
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
	// Writes the running game into the store of slot, in the order restoreSave reads it.
	static void saveGame(int slot) {
		resetWriteCursor();
		writeArray(new int[] {level, campaignStage, difficulty, era, currentPlayer, queuePos, turnsElapsed, currentYear, gold, culture, income, expenses, science, luxuries, happiness, unrest, moodLevel, activeTech, pendingTech, researchCost, researchState, enemyCityCount, gameSpeed, scrollX, scrollY});
		writeArray(new boolean[] {triggersEnabled, inputBlocked, pauseFlag, optionFlag, modeFlag, warnFlag, tileClaimed});
		writeArray(queue);
		writeArray(resourceTechs);
		writeArray(techKnown);
		writeArray(unlocked);
		writeArray(knownRules);
		writeArray(teamFlags);
		writeArray(moveAllowed);
		writeArray(menuEnabled);
		writeArray(playerFlags);
		writeArray(playerStats);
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
				writeShort(tile.typeId);
				writeByte(tile.state);
				writeBit(tile.marked);
				writeBit(tile.citySite);
				writeBit(tile.visible);
				writeShort(units.indexOf(tile.ownerCity, 0));
			}
		}
		for (int i = 0; i < units.size; ++i) {
			Unit unit = (Unit) units.elements[i];
			writeShort(units.indexOf(unit.opponent, 0));
			writeShort(units.indexOf(unit.garrisonLink, 0));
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
	// the same way (its costLeft is the cost left).
	static void writeUnit(Unit unit) {
		writeShort(unit.frame);
		writeByte(unit.col);
		writeByte(unit.row);
		writeByte(unit.kind);
		writeArray(unit.stats);
		writeArray(new int[] {unit.action, unit.phase, unit.nextAction, unit.nextPhase, unit.pendingAction, unit.pendingPhase, unit.movesLeft, unit.targetId, unit.stance, unit.garrisonCount, unit.selectCount, unit.previousOwner, unit.costLeft});
		writeArray(new boolean[] {unit.idle, unit.defending, unit.exhausted, unit.enemyInRange, unit.hasAttacked, unit.engaged, unit.spotted});
		writeArray(unit.unitAvailability);
		writeArray(unit.buildingAvailability);
		writeShort(unit.improvement == null ? -1 : unit.improvement.typeId);
		if (unit.improvement != null) {
			writeInt(unit.improvement.buildTurns);
		}
		writeBit(unit.production != null);
		if (unit.production != null) {
			writeUnit(unit.production);
		}
	}
	static Unit readUnit() {
		Unit unit = new Unit(readBufferShort(), readBufferUnsignedByte(), readBufferUnsignedByte(), readBufferUnsignedByte());
		unit.stats = (short[]) readSaved(1);
		int[] state = (int[]) readSaved(2);
		unit.action = state[0]; unit.phase = state[1]; unit.nextAction = state[2]; unit.nextPhase = state[3];
		unit.pendingAction = state[4]; unit.pendingPhase = state[5]; unit.movesLeft = state[6]; unit.targetId = state[7];
		unit.stance = state[8]; unit.garrisonCount = state[9]; unit.selectCount = state[10]; unit.previousOwner = state[11];
		unit.costLeft = state[12];
		boolean[] marks = (boolean[]) readSaved(3);
		unit.idle = marks[0]; unit.defending = marks[1]; unit.exhausted = marks[2]; unit.enemyInRange = marks[3];
		unit.hasAttacked = marks[4]; unit.engaged = marks[5]; unit.spotted = marks[6];
		unit.unitAvailability = (byte[]) readSaved(0);
		unit.buildingAvailability = (byte[]) readSaved(0);
		int cellType = (short) readBufferShort();
		if (cellType != -1) {
			(unit.improvement = MapUtil.getTileById(cellType)).buildTurns = readBufferInt();
		}
		if (readBufferBit()) {
			unit.production = readUnit();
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
		Object array = type == 0 ? new byte[length] : type == 1 ? new short[length] : type == 2 ? new int[length] : type == 3 ? new boolean[length] : type == 4 ? new byte[length][] : type == 5 ? new short[length][] : type == 6 ? new int[length][] : new boolean[length][];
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
	// The AI's building lists, building ids (attribute 4 of the kind 3 types in /3 #0): the lists
	// AiPlanner.tryBuildByPriority orders, 0 defence, 1 growth, 2 science, 3 gold, 4 content, 5
	// growth, and 6 the list opcode 18 tries first for play styles 0 and 2 (tryBuildBuilding).
	static byte[][] buildingOrders = {{1}, {0}, {2}, {3}, {4}, {0}, {0, 1, 2, 3, 4}};
	// The play style of each civ, /9 #12 (0 and 2 build from buildingOrders[6] first, 0 and 1 put
	// defence before science).
	static byte[] playStyles;
	// The civs the loader picks from for the map's AI civ 22 (one that is not 4 and not on the
	// map).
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
	static byte[] resourceData;

	// The event type of an eventSlots entry: its absolute value (see notifyEvent).
	static int getEventType(int slot) {
		return slot < 0 ? -slot : slot;
	}
	// ---- sound ----
	// -1: no sound yet (UnitUtil.stopSound sets it back to -1).
	static int currentSound = -1;
	static int currentSoundIndex;
	static long lastSoundTime;
	static int soundCount;
	static byte[][] soundData;
	// How long each sound of /10 lasts, in ms (src/main/packs/sounds.txt); UnitUtil.playMusic drops
	// sounds above 5 while the current one is within its time.
	static int[] soundDurations = {2000, 2000, 2000, 2000, 2000, 2000, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300};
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
	// ---- text/fonts/strings ----
	// The loader clears it; nothing else in the game uses it.
	static String[] cityNames = {};
	static String currentText;
	static Sprite[] fonts;
	static StringBuffer formatBuffer = new StringBuffer();
	static StringBuffer headerText = new StringBuffer();
	static short[] helpLines;
	static int helpPage;
	static int helpPages;
	static String helpText;
	static Sprite helpTitle;
	static String infoText;
	static String messageText;
	// The loader clears it; nothing else in the game uses it.
	static String[] messages = {};
	// Lines on a page of the help text (screen 10).
	static int pageHeight = 8;
	static Sprite[] savedFonts;
	static String savedText;
	static int textWidth;
	// The language whose texts loadTexts reads (loadLanguage sets it).
	static int language;
	// The text tables of the /7 entries: textTables[entry][i] is the text of id textFirst[entry] + i
	// (null for an id with no text); a table not loaded or released is null.
	static String[][] textTables = new String[2][];
	static int[] textFirst = new int[2];

	// Draws text word-wrapped to width w with the font fonts[0], all its lines from (x, y).
	static void drawWrappedText(String text, int x, int y, int w, int anchor) {
		short[] lines = fonts[0].wrapText(text, w, false);
		fonts[0].drawWrapped(graphics, text, lines, x, y, 0, lines[0], anchor);
	}
	// The text of id, from the first loaded table that has one, or null.
	static String getText(int id) {
		for (int entry = 0; entry < textTables.length; ++entry) {
			String[] table = textTables[entry];
			if (table != null && id >= textFirst[entry] && id - textFirst[entry] < table.length && table[id - textFirst[entry]] != null)
				return table[id - textFirst[entry]];
		}
		return null;
	}
	// Reads the language choice, the first byte of the entry of pack; with an empty entry it is
	// lang. A missing pack throws (the caller goes on with lang).
	static void loadLanguage(String pack, int entry, int lang) {
		language = lang;
		openPack(pack);
		byte[] choice = readEntry(entry);
		closePack();
		if (choice.length > 0)
			language = choice[0];
	}
	// The title text of an objectives list entry (screen 21): a value k > 0 (reached) or -k
	// (still open, as trigger action 2 writes it) has title 275 + k; its details are 324 + k.
	static int lookupTextId(int key) {
		return 275 + Math.abs(key);
	}
	static void setFont(Font font) {
		graphics.setFont(font);
	}
	// ---- ui-elements/menus/dialogs ----
	// The labels of the six command slots (slots[0]).
	static String[] actionLabels = new String[6];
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
	// The items of the help menu (screen 14) as text ids: instructions, about (the title of the
	// about screen), reset progress.
	static int[] helpMenu = {1036, 1029, 1040};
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
	// Pairs of a slot and a group whose slot may be locked (slotLocked); no group has one.
	static byte[] slotIndex = {};
	static boolean[] slotLocked = {};
	// Option lists, -1 a free slot: 0 the six unit commands, 1 the header menus (17 + count), 2 the
	// three stack entries (menu 11).
	static int[][] slots = {{-1, -1, -1, -1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}};
	static int objectiveIndex;
	static boolean tutorialActive;
	static boolean tutorialShown;
	// Per tech: unlocked for the player.
	static boolean[] unlocked = new boolean[43];
	static int visibleLines;
	// The interface layouts (initInterface): elements[group][item] holds type, x, y, w, h, sprite,
	// frame, colour, text id, shown, enabled, arc start, arc angle, filled, first line, line count;
	// elementTexts the texts set on items; groupOrigins where each group is drawn from.
	static int[][][] elements;
	static String[][] elementTexts;
	static int[][] groupOrigins;
	static int elementHeight;
	// The screen and group of the focused item (focusElement); -1 for none.
	static int focusScreen = -1;
	static int focusGroup;

	// A command slot that holds a command is unlocked again; see lockItem.
	static void unlockItem(int group, int item) {
		elements[group][item][10] = 1;
	}
	// Draws the shown items of interface group at (x, y) plus the group's origin (setHeaderPos): a
	// rectangle (type 1; frame 1 only its outline), a text (2; frame is the anchor, w the wrap width,
	// first line and line count page it), an arc (3) or a frame of a /4 sprite (12).
	static void drawElement(Graphics g, int group, int x, int y) {
		int[][] items = elements[group];
		x += groupOrigins[group][0];
		y += groupOrigins[group][1];
		for (int i = 0; i < items.length; ++i) {
			int[] e = items[i];
			// Hidden and disabled items are not drawn.
			if (e[9] == 0 || e[10] == 0)
				continue;
			g.setColor(e[7]);
			switch (e[0]) {
			case 1:
				if (e[6] == 0)
					g.fillRect(x + e[1], y + e[2], e[3], e[4]);
				else
					g.drawRect(x + e[1], y + e[2], e[3] - 1, e[4] - 1);
				break;
			case 2:
				String text = elementTexts[group][i] != null || e[8] < 0 ? elementTexts[group][i] : getText(e[8]);
				if (text == null)
					break;
				if (e[3] == 0) {
					fonts[0].drawString(g, text, x + e[1], y + e[2], e[6]);
				} else {
					short[] lines = fonts[0].wrapText(text, e[3], false);
					fonts[0].drawWrapped(g, text, lines, x + e[1], y + e[2], e[14] < 0 ? 0 : e[14], e[15] > 0 ? e[15] : lines[0], e[6]);
				}
				break;
			case 3:
				if (e[13] != 0)
					g.fillArc(x + e[1], y + e[2], e[3], e[4], e[11], e[12]);
				else
					g.drawArc(x + e[1], y + e[2], e[3], e[4], e[11], e[12]);
				break;
			case 12:
				if (e[6] >= 0)
					sprites[e[5]].drawFrame(g, e[6], x + e[1], y + e[2], 0);
			}
		}
	}
	static void drawPanel(Graphics g, int group, int x, int y) {
		drawElement(g, group, x, y);
	}
	// Gives item of group the keys on this screen: GameScreen.present draws the group, and the fire
	// key and the left soft key press the item (actionPressed, set by frame).
	static void focusElement(int group, int item) {
		focusScreen = currentScreen;
		focusGroup = group;
		pointerElement = group;
		pointerItem = item;
	}
	// Reads the interface layouts, pack /5 (entry n is group n), and makes the group states.
	static void initInterface() {
		openPack("/5");
		int count = (pack[0] & 0xFF) << 8 | pack[1] & 0xFF;
		elements = new int[count][][];
		elementTexts = new String[count][];
		groupOrigins = new int[count][2];
		for (int group = 0; group < count; ++group) {
			int[][] rows = readEntry(group).length == 0 ? new int[0][] : (int[][]) readData(group);
			elements[group] = new int[rows.length][];
			elementTexts[group] = new String[rows.length];
			for (int i = 0; i < rows.length; ++i) {
				// The layout's nine fields, then shown and enabled, arc start and angle, filled, first
				// line and line count.
				elements[group][i] = new int[16];
				System.arraycopy(rows[i], 0, elements[group][i], 0, 9);
				elements[group][i][9] = 1;
				elements[group][i][10] = 1;
			}
		}
		closePack();
		groupStates = new int[count];
		savedGroupStates = new int[1][count];
		menuEnabled = new boolean[count];
	}
	// Copies an item into the element fields, for the caller to change and store back.
	static void loadElement(int group, int item) {
		int[] e = elements[group][item];
		elementType = e[0];
		loadElementBounds(group, item);
		spriteIndex = e[5];
		frameIndex = e[6];
		elementColor = e[7];
		arcStart = e[11];
		arcAngle = e[12];
		elementFilled = e[13] != 0;
		scrollLine = e[14];
		visibleLines = e[15];
		// Items have no animation: a focus steps their frame (GameUtil.setCursor).
		animationGroup = -1;
		animationCounter = -1;
		animationLocked = false;
	}
	static void loadElementBounds(int group, int item) {
		int[] e = elements[group][item];
		elementX = e[1];
		elementY = e[2];
		elementWidth = e[3];
		elementHeight = e[4];
	}
	// Loads the text table of the entry of pack (/7: #0 at start, #1 by the loader). The entry
	// holds one table per language, one after the other: u16 first id, u16 count, then count
	// texts as u16 length + UTF-8 bytes (an empty text is an id with none). The table of language
	// is kept.
	static void loadTexts(String pack, int entry) {
		openPack(pack);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(readEntry(entry)));
		closePack();
		try {
			int first = 0;
			String[] table = null;
			for (int lang = 0; lang <= language; ++lang) {
				first = in.readUnsignedShort();
				table = new String[in.readUnsignedShort()];
				for (int i = 0; i < table.length; ++i)
					if ((table[i] = in.readUTF()).length() == 0)
						table[i] = null;
			}
			textFirst[entry] = first;
			textTables[entry] = table;
		} catch (IOException e) {
			throw new RuntimeException("texts " + pack + " entry " + entry + ": " + e);
		}
	}
	// The city panel is shared by every city drawn: each starts with all its items shown.
	static void preparePanels() {
		showButtons(12, true, true);
	}
	// Drops the text table of the /7 entry (also when it was never loaded).
	static void releaseTexts(int entry) {
		textTables[entry] = null;
	}
	// Asks the loader for the /4 sprites that the items of group show, with the sprite options flags.
	static void requestGroupSprites(int group, int flags) {
		for (int i = 0; i < elements[group].length; ++i) {
			if (elements[group][i][0] == 12) {
				GameLogic.requestEntry("/4", elements[group][i][5], flags, -1);
			}
		}
	}
	// Saves the interface group states into savedGroupStates[index], which GameUtil.restoreElementStates
	// copies back.
	static void saveSelection(final int index) {
		// savedGroupStates[index] must be at least as long as groupStates.
		System.arraycopy(groupStates, 0, savedGroupStates[index], 0, groupStates.length);
	}
	static void setButtonVisible(int group, int item, boolean visible) {
		setElementVisible(group, item, visible);
	}
	// Locks a command slot: it is not drawn until unlockItem.
	static void lockItem(int group, int item) {
		elements[group][item][10] = 0;
	}
	static void setElementEnabled(int group, int item, boolean enabled) {
		elements[group][item][10] = enabled ? 1 : 0;
	}
	static void setElementFrame(int group, int item, int frame) {
		elements[group][item][6] = frame;
	}
	static void setElementText(int group, int item, String text) {
		elementTexts[group][item] = text;
	}
	static void setElementTextId(int group, int item, int textId) {
		elements[group][item][8] = textId;
		elementTexts[group][item] = null;
	}
	static void setElementVisible(int group, int item, boolean visible) {
		elements[group][item][9] = visible ? 1 : 0;
	}
	static void setGroupActive(int group, boolean active) {
		GameUtil.setState(group, active ? 2 : 0);
	}
	// Where the group is drawn from: moved the least that puts its box (item 0) whole on the screen
	// and above the picked unit's command row (21, drawn over it).
	static void setHeaderPos(int group, int x, int y) {
		int[] box = elements[group][0];
		groupOrigins[group][0] = max(min(x, 128 - box[1] - box[3]), -box[1]);
		groupOrigins[group][1] = min(y, (GameUtil.isActive(21) ? elements[21][0][2] : 128) - box[2] - box[4]);
	}
	static void setItemTextId(int group, int item, int textId) {
		setElementTextId(group, item, textId);
	}
	static void setMenuEnabled(int group, boolean enabled) {
		menuEnabled[group] = enabled;
	}
	static void setItemFrame(int group, int item, int frame) {
		setElementFrame(group, item, frame);
	}
	static void setMenuText(int group, int item, String text) {
		setElementText(group, item, text);
	}
	// State 4 is a pressed group (the pause button, 32), 2 a shown one.
	static void setPressed(int group, boolean pressed) {
		GameUtil.setState(group, pressed ? 4 : 2);
	}
	// Marks interface group (the marks UnitAI reads and clears).
	static void setScreenFlag(int group, int value) {
		screenMarks[group] = value != 0;
	}
	static void setWidgetEnabled(int group, int item, boolean enabled) {
		setElementEnabled(group, item, enabled);
	}
	static void setWidgetFlag(int group, boolean enabled) {
		setMenuEnabled(group, enabled);
	}
	// Shows or hides every item of group.
	static void showButtons(int group, boolean visible, boolean all) {
		for (int i = 0; i < elements[group].length; ++i) {
			setElementVisible(group, i, visible);
		}
	}
	static void showDialog(int screen, boolean leave, boolean enter) {
		setScreen(screen, leave, enter);
	}
	static void showDialog(int dialog, int type, Object text) {
		showPopup(dialog, type, (String) text);
	}
	static void showMenu(int group, int state) {
		GameUtil.setState(group, state);
	}
	// The yes/no dialog with the text textId; see showPopup.
	static void showMessage(int screen, int type, int textId) {
		showPopup(screen, type, getText(textId));
	}
	// Opens dialog screen on the yes/no screen 11 (the answer goes to UnitUtil.handleButton) with
	// text over background scene type.
	static void showPopup(int screen, int type, String text) {
		// A map dialog opened with no text asks the question of its id (text 1420 + dialog), which
		// names the civ it acts on.
		if (text == null && screen > 0)
			text = AiPlanner.formatString(getText(1420 + screen), new Object[] {GameUtil.getCivName(screen == 15 ? targetIndex : dealTarget)});
		dialogId = screen;
		infoText = currentText = text;
		dialogElement = 0;
		confirmButton = 3;
		cancelButton = 4;
		// The dialog screen picks its default answer anew.
		selectionChanged = true;
		GameScreen.renderBackgroundScene(type);
		setScreen(11, false, true);
		// Opened from a dialog too, which setScreen would send to dialogBase.
		nextScreen = 11;
	}
	// The yes/no dialog with a text from civ (UnitUtil.showMessage), over the map as the other map
	// dialogs; its answers act on that civ and on the gold it asks or offers.
	static void showString(int dialog, int civ, String text, int gold) {
		dealTarget = civ;
		price = gold;
		showPopup(dialog, 4, text);
	}
	// Opens the message box (screen 12) with text over background scene; its OK goes to screen target.
	static void showText(String text, int target, boolean leave, boolean enter, int scene, int unused) {
		messageText = text;
		messageTarget = target;
		messageLoads = false;
		messageKeepState = enter;
		messageSoftKeys = scene;
		setScreen(12, leave, true);
	}
	// A scenario trigger's text: the message box over the screen, which goes on as it was after OK.
	static void showTriggerText(String text, int textId, int speaker, int frame) {
		currentText = text;
		showText(text, currentScreen, false, false, 0, -1);
	}
	// Stores the element fields back into the item (see loadElement).
	static void storeElement(int group, int item) {
		int[] e = elements[group][item];
		storeElementBounds(group, item);
		e[5] = spriteIndex;
		e[6] = frameIndex;
		e[7] = elementColor;
		e[11] = arcStart;
		e[12] = arcAngle;
		e[13] = elementFilled ? 1 : 0;
		e[14] = scrollLine;
		e[15] = visibleLines;
	}
	static void storeElementBounds(int group, int item) {
		int[] e = elements[group][item];
		e[1] = elementX;
		e[2] = elementY;
		e[3] = elementWidth;
		e[4] = elementHeight;
	}
	// ---- units/cities game state ----
	static UnitList allUnits = new UnitList();
	static Object attackTarget;
	static boolean autoMode;
	// Twenty slots, where zero marks a free one.
	static int[] eventSlots = new int[20];
	static UnitList casualties = new UnitList();
	static int cityIndex;
	static boolean cityLost;
	static int currentPlayer;
	static int currentYear;
	static Unit cursorUnit;
	static int difficulty;
	static Unit dragUnit;
	static int enemyCityCount;
	static UnitList finishedBuilds = new UnitList();
	static UnitList finishedUnits = new UnitList();
	static int gameSpeed;
	static int lastIndex;
	static boolean modeFlag;
	// Per unit type: set and cleared by trigger actions 38 and 39.
	static boolean[] moveAllowed = new boolean[14];
	static Object moveTarget;
	static boolean optionFlag;
	static boolean pendingMove;
	static int pendingSelection;
	static Unit pendingTarget;
	static Unit pendingUnit;
	// The civs in the game, -1 a free slot (UnitUtil.enqueueSide), as many as there are civs.
	static byte[] queue = new byte[27];
	static int queuePos;
	static UnitList readyUnits = new UnitList();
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
	static UnitList targets = new UnitList();
	static boolean tileClaimed;
	static Tile[] tileList;
	static UnitList tileUnits = new UnitList();
	static short[][] triggers;
	static boolean triggersEnabled;
	static int objectiveCount;
	static boolean turnEnded;
	static int turnsElapsed;
	static UnitList units = new UnitList();
	static UnitList unitsAtTile = new UnitList();
	static int victoryType;
	static UnitList visibleUnits;
	static boolean warnFlag;

	// The cell becomes city's land; stats[27] counts the cells a city holds.
	static void claimTile(Tile tile, Unit city) {
		tile.ownerCity = city;
		city.addStat(27, 1);
	}
	// Whether unit may pillage tile: an improved cell of a side unit's owner is at war with.
	static boolean canPillage(Unit unit, Tile tile) {
		return tile.isImprovement() && tile.getOwner() != -1 && UnitAI.areAtWar(unit.stats[0], tile.getOwner());
	}
	// Whether units of a side unit's owner is at war with stand within range of it (its own cell
	// not counted); they are put into list when one is given.
	static boolean hasEnemiesInRange(Unit unit, int range, UnitList list) {
		if (list != null)
			list.clear();
		boolean found = false;
		for (int i = 0; i < units.size; ++i) {
			Unit other = (Unit) units.elements[i];
			int dist;
			if (other.kind == 1 && UnitAI.areAtWar(unit.stats[0], other.stats[0]) && (dist = distance(unit, other)) > 0 && dist <= range) {
				found = true;
				if (list == null)
					break;
				list.add(other);
			}
		}
		return found;
	}
	static int distance(Unit a, Unit b) {
		return distance(a.col, a.row, b.col, b.row);
	}
	// Steps between two cells of the map's six-neighbour grid: the first index is the screen
	// row (y = col * tileHeight), and odd ones sit half a tile to the right (see
	// MapUtil.cellToPixelX).
	static int distance(int col, int row, int toCol, int toRow) {
		int dq = (toRow - (toCol - (toCol & 1)) / 2) - (row - (col - (col & 1)) / 2);
		int dc = toCol - col;
		int ds = -dq - dc;
		return max(max(dq < 0 ? -dq : dq, dc < 0 ? -dc : dc), ds < 0 ? -ds : ds);
	}
	// The nearest of owner's military units of class unitClass (stats[34]) within maxDist of
	// city that is free for an order: not a city, no garrison yet, not busy.
	static Unit findUnitOfType(Unit city, int owner, int unitClass, int maxDist) {
		Unit nearest = null;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < units.size; ++i) {
			Unit unit = (Unit) units.elements[i];
			int dist;
			if (unit.kind == 1 && unit.stats[0] == owner && unit.stats[34] == unitClass && unit.isMilitary() && unit.garrisonLink == null && !unit.isBusy() && (dist = distance(city, unit)) <= maxDist && dist < best) {
				best = dist;
				nearest = unit;
			}
		}
		return nearest;
	}
	// Shows unit's cell in the middle of the view; with select it becomes the selection.
	static void focusUnit(Unit unit, boolean select) {
		setCellVisible(unit.col, unit.row, false);
		if (select) {
			UnitUtil.clearSelection();
			UnitUtil.selectUnit(unit);
		}
	}
	// The entries of the list screen 21 pages through: the filled cells of cellFlags[0].
	static int getObjectiveCount() {
		int count = 0;
		for (int i = 0; i < cellFlags[0].length; ++i) {
			if (cellFlags[0][i] != 0)
				++count;
		}
		return count;
	}
	// UnitUtil.removeDefeatedSides asks this of the sides in the turn queue: a side is out of the game
	// when it has neither a city nor a settler.
	static boolean isEliminated(int side) {
		for (int i = 0; i < units.size; ++i) {
			Unit unit = (Unit) units.elements[i];
			if (unit.stats[0] == side && (unit.kind == 0 || unit.isSettler()))
				return false;
		}
		return true;
	}
	// Whether tile is land of unit's owner.
	static boolean isOwnLand(Tile tile, Unit unit) {
		return tile.getOwner() == unit.stats[0];
	}
	static UnitList distancePath = new UnitList();

	// Steps of the way from unit to target (the sum of the cells' moves with byCost);
	// Integer.MAX_VALUE when there is none.
	static int moveDistance(Unit unit, Unit target, boolean byCost) {
		if (unit.col == target.col && unit.row == target.row)
			return 0;
		if (!findPath(distancePath, unit.col, unit.row, target.col, target.row, -1, 0, false, false))
			return Integer.MAX_VALUE;
		if (!byCost)
			return distancePath.size;
		int total = 0;
		for (int i = 0; i < distancePath.size; ++i) {
			total += ((Tile) distancePath.elements[i]).moves;
		}
		return total;
	}
	// Puts unit on the map for owner at (col, row).
	static void placeUnit(Unit unit, int owner, int col, int row) {
		unit.setStat(0, owner);
		unit.col = col;
		unit.row = row;
		unit.beginTurn(true);
		UnitUtil.addToPlay(unit);
		notifyEvent(3, false);
	}
	// Drops the selection: the selected unit is unmarked, the highlighted stack cleared; with
	// clearPath the planned path goes too.
	static void resetSelection(boolean clearPath) {
		if (selectedUnit != null) {
			selectedUnit.selected = false;
			selectedUnit = null;
			mapDirty |= pendingMove;
			pendingMove = false;
			UnitUtil.clearHighlights();
			notifyEvent(2, false);
		}
		if (clearPath)
			movePath.clear();
	}
	// AI script step: city starts a settler when it may build one.
	static void buildSettler(Unit city) {
		if (city.mayBuildUnit(0))
			city.startProductionOf(1, 0);
	}
	// Tech becomes known (mark 2) for the player (side true, which also unlocks it) or the
	// others. A higher era of the tech (techTree column 1) is the player's new era. The techs
	// that now have all their prerequisites become available. With rescan the resources whose
	// tech is known (resourceTechs: the tech, -1 none, -2 revealed) are revealed and the counters
	// recounted.
	static void learnTech(int tech, boolean side, boolean rescan) {
		techKnown[side ? 0 : 1][tech] = 2;
		if (side)
			unlocked[tech] = true;
		for (int i = 0; i < techTree.length; ++i) {
			if (techTree[i][0] == tech && side && techTree[i][1] > era)
				era = techTree[i][1];
		}
		GameScreen.updateGroupFlags(side);
		if (rescan) {
			for (int i = 0; i < resourceTechs.length; ++i) {
				if (resourceTechs[i] != -2 && (resourceTechs[i] == -1 || GameScreen.isTechKnown(resourceTechs[i], side)))
					resourceTechs[i] = -2;
			}
			GameScreen.resetCounters();
			mapDirty = true;
		}
	}
	// Drops city's production, giving back the resource a unit in production holds when refund.
	static void cancelProduction(Unit city, boolean refund) {
		Unit item = city.production;
		if (item == null)
			return;
		if (refund && item.kind == 1 && item.stats[35] != -1)
			GameScreen.addCounter(city.stats[0], item.stats[35], 1);
		city.production = null;
		city.stance = -2;
	}
	// Puts unit on the map for its owner at the cell under the screen point (x, y); with select
	// it becomes the selection (flip, a facing, is not used: units here face one way).
	static void spawnUnit(Unit unit, int x, int y, boolean flip, boolean select) {
		MapUtil.screenToCell(x, y, cellBuf);
		placeUnit(unit, unit.stats[0], cellBuf[0], cellBuf[1]);
		if (select) {
			UnitUtil.clearSelection();
			UnitUtil.selectUnit(unit);
		}
	}
	static Unit spawnUnitAt(int kind, int owner, int cellX, int cellY, int radius, boolean skipFirst) {
		int unitClass = MapUtil.findUnitType(1, 4, kind, false).stats[34];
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
			if (tile.moves > 0 && !MapUtil.isTileOccupied(tile.tileX, tile.tileY) || unitClass == 5)
				found = true;
			else
				tileBuffer.remove(tile);
			// Once every candidate has been rejected, the unit is not created and the caller gets
			// null.
			if (tileBuffer.size == 0)
				return null;
		}

		// The owner is queued before the unit is obtained and placed.
		UnitUtil.enqueueSide(owner);
		Unit unit = MapUtil.findUnitType(1, 4, kind, true);
		placeUnit(unit, owner, tile.tileX, tile.tileY);
		if (tile.isRevealed())
			redrawTile(tile.tileX, tile.tileY, 3, true);
		return unit;
	}
	// After the selected unit went: with next, the player's next unit that waits for orders is
	// selected (its order menu built) and shown.
	static void updateSelection(boolean next) {
		UnitUtil.clearSelection();
		Unit unit;
		if (next && (unit = UnitUtil.findIdleUnit(0)) != null) {
			UnitUtil.selectUnit(unit);
			UnitUtil.buildActionMenu();
			setCellVisible(unit.col, unit.row, false);
		}
	}
}
