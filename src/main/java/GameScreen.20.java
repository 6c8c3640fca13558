/*
 * Keeps the game's state in static fields and restores it from a save resource by reading one
 * value after another in a fixed order, so the read sequence in loadGame is the save format. Units
 * are rebuilt first, and tiles, leaders, partners and territories then refer back to them by their
 * position in the unit list. Up to ten projectiles live in a flat int array and move through
 * launch, flight and impact phases, each driven by its own AnimationPlayer and advanced by
 * updateProjectiles. Floating texts use parallel arrays written as a ring of twenty slots.
 * computeDamage and evaluateExchange score attacks, counterattacks included.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
	private static boolean busy;
	private static int viewOffsetX;
	public static int selectedIndex = -1;
	private static boolean dirty;
	private static boolean paused;
	private static int[][] pathCosts;
	private static boolean menuOpen;
	private static boolean waiting;
	private static int menuIndex;
	private static boolean confirmPending;
	private static int currentPlayer;
	private static boolean fogEnabled;
	private static Image backgroundImage;
	private static int difficulty;
	private static byte[][] tileLayers;
	private static int score;
	private static int playerCount;
	private static int[] colorTable;
	public static short[] tileIds;
	static short[] regionPath;
	static int regionWidth;
	static int regionX;
	static int regionY;
	static int regionHeight;
	private static boolean tutorialActive;
	public static byte[] mapData;
	public static Tile[][] tiles;
	private static short[][] routeTable;
	/**
	 * Rebuilt by loadGame in save order; tile occupants, leaders and partners in the save are
	 * stored as indices into this list, so its order must match the order the units were written
	 * in.
	 */
	private static ObjectList units = new ObjectList();
	public static SpriteSheet[] sprites = new SpriteSheet[57];
	public static AnimationPlayer[] animations = new AnimationPlayer[5];
	public static int[] softKeys = new int[4];
	public static int cameraX;
	public static int cameraY;
	public static int mapRows;
	public static int mapColumns;
	public static int turn;
	public static int year;
	private static int scrollY;
	public static int markerY;
	private static int viewOffsetY;
	private static int menuPage;
	public static int cursorY;
	private static int selectionY;
	private static int selectionX;
	private static int markerX;
	public static int cursorX;
	private static int scrollX;
	public static int playerGold;
	public static int playerFood;
	private static byte[] researchLevels = new byte[27];
	public static int[] playerStats;
	private static boolean questActive;
	private static boolean questFailed;
	private static int elapsedTime;
	private static boolean[] itemUnlocked = new boolean[57];
	public static short[] selection = new short[2];
	private static boolean questStarted;
	private static byte[] eventFlags;
	private static ObjectList messageQueue = new ObjectList();
	private static int selectedUnitType = -1;
	private static int selectedUnit;
	private static int selectionTimer;
	private static byte[][] itemCounts = new byte[2][57];
	private static long[] timestamps = new long[7];
	private static int[] counters = new int[7];
	private static byte[] playerColors = new byte[5];
	private static byte[] playerRelations = new byte[5];
	private static byte[] playerAiModes = new byte[5];
	private static boolean[] playerActive = new boolean[5];
	/**
	 * Holds one flag per pair of entries in questData.
	 */
	private static boolean[] questFlags = new boolean[GameScreen.questData.length / 2];
	private static boolean eventShown;
	private static boolean victoryShown;
	static boolean fastMode;
	private static String[] questTexts;
	private static byte[] questSpeakers;
	private static byte[] questPortraits;
	private static byte[] questTypes;
	private static short[] questTargets;
	private static byte[] questIcons;
	private static int questStep;
	private static int questTimer = -1;
	private static ObjectList reserveUnits = new ObjectList();
	private static ObjectList deadUnits = new ObjectList();
	public static int weather;
	private static int buildType;
	private static int buildLevel;
	private static int buildTarget;
	private static short[] buildQueue;
	private static byte[][] buildOptions;
	private static byte[] buildCosts;
	private static boolean buildMode;
	private static byte[] buildSlots;
	private static byte[][] techTree;
	private static int techSelection;
	private static int researchTarget;
	private static int researchProgress;
	private static int researchTopic;
	private static boolean researchDone;
	private static boolean researchPaused;
	private static int season;
	private static short[] tradeOffers;
	private static boolean battleStarted;
	private static boolean battleWon;
	private static boolean battleAnimating;
	private static boolean battleRetreat;
	private static boolean battleSkip;
	private static boolean battleLost;
	private static short[][] diplomacyTable;
	private static boolean tutorialDone;
	private static boolean hasCustomName;
	private static StringBuffer nameBuffer;
	private static int portraitId;
	private static boolean autoSave;
	private static short[] supplyRoutes;
	private static short[] tradeRoutes;
	private static boolean[] eventTriggered;
	private static int[][] statTables;
	private static byte[] saveBuffer;
	private static boolean introPlayed;
	private static boolean outroPlayed;
	private static int questMode;
	private static boolean tradeOpen;
	private static AnimationPlayer[] projectileAnimations;
	// 13 ints per projectile: start x/y, target x/y, -, time left, total time,
	// phase, current x/y, animation, rotated image flag, event id
	private static int[] projectileData;
	/**
	 * Holds the rotated flight image for each projectile slot; it is dropped when that slot's
	 * impact animation finishes.
	 */
	private static Image[] projectileImages;
	private static String[] textLabels;
	private static short[] textX;
	private static short[] textStartX;
	private static short[] textY;
	private static short[] textStartY;
	private static short[] textAlpha;
	private static byte[] textSpeed;
	private static byte[] textFont;
	private static short[] textColor;
	private static boolean[] textDone;
	/**
	 * Next slot that addFloatingText writes; it wraps from 19 back to 0.
	 */
	private static int textIndex;
	private static int mapSeed;
	private static boolean[][] fogMap;
	private static boolean canAttack;
	private static boolean canBuild;
	private static boolean canTrade;
	private static boolean canResearch;
	private static int tradePartner;
	private static int tradeAmount;
	private static int scenarioId;
	private static boolean victoryChecked;
	private static boolean defeatChecked;
	private static int gameSpeed;
	private static int aiStage;
	private static int rebelTimer;
	private static boolean[][] questAreas;
	private static boolean[][] questVisited;
	private static boolean marketOpen;
	private static boolean[] questObjectives;
	private static boolean questComplete;
	private static int taxLevel;
	private static int rationLevel;
	static boolean tutorialEnabled;
	public static short[][] borderTable;
	public static short[] unitCounts;
	private static short[] resourceHistory;
	private static byte[] achievements;
	private static int lastEvent;

	// Loads a save; with headerOnly only the leading integers are read
	private static boolean loadGame(int saveType, boolean headerOnly) {
		saveBuffer = null;
		saveBuffer = Util.loadResource(getSaveName(saveType));
		// Must follow the load so that every read starts at the beginning of the new buffer.
		resetReadPosition();
		// A missing or empty resource returns false, and no game field is changed.
		if (saveBuffer != null && saveBuffer.length != 0) {
			scenarioId = readInt();
			turn = readInt();
			year = readInt();
			score = readInt();
			playerGold = readInt();
			playerFood = readInt();
			difficulty = readInt();
			playerCount = readInt();
			currentPlayer = readInt();
			elapsedTime = readInt();
			mapSeed = readInt();
			// A header-only load stops after exactly eleven ints, from scenarioId to mapSeed.
			if (headerOnly) {
				return true;
			}
			// From here each read must match the writer's order and width exactly; skipping or
			// reordering one read shifts every later field.
			researchLevels = readByteArray();
			tutorialActive = readBoolean();
			tutorialEnabled = readBoolean();
			victoryChecked = readBoolean();
			defeatChecked = readBoolean();
			tradeOpen = readBoolean();
			marketOpen = readBoolean();
			canAttack = readBoolean();
			canBuild = readBoolean();
			eventShown = readBoolean();
			victoryShown = readBoolean();
			researchPaused = readBoolean();
			canResearch = readBoolean();
			buildMode = readBoolean();
			researchDone = readBoolean();
			canTrade = readBoolean();
			fastMode = readBoolean();
			tutorialDone = readBoolean();
			autoSave = readBoolean();
			introPlayed = readBoolean();
			outroPlayed = readBoolean();
			itemUnlocked = readBooleanArray();
			eventTriggered = readBooleanArray();
			questFlags = readBooleanArray();
			playerActive = readBooleanArray();
			unitCounts = readShortArray();
			resourceHistory = readShortArray();
			achievements = readByteArray();
			playerStats = readIntArray();
			gameSpeed = readByte();
			GameBase.setByteEntry(41, 0, readByte());
			// Saves of type 3 carry no stat table here, so the layout depends on saveType;
			// statTables must already be allocated for the other types.
			if (saveType != 3) {
				statTables[8] = readIntArray();
			}
			cameraX = (short) readShort();
			cameraY = (short) readShort();
			scrollX = (short) readShort();
			scrollY = readShort();
			cursorX = (short) readShort();
			// cursorY and the region values are variable-length integers, unlike the shorts around
			// them, so the writer has to use the same encoding for them.
			cursorY = readVarInt();
			selectionX = (short) readShort();
			selectionY = (short) readShort();
			markerX = (short) readShort();
			markerY = (short) readShort();
			viewOffsetX = (short) readShort();
			viewOffsetY = (short) readShort();
			aiStage = readByte();
			selectedUnitType = readByte();
			selectedUnit = (short) readShort();
			selectionTimer = readInt();
			itemCounts = readByteMatrix();
			selection = readShortArray();
			regionX = readVarInt();
			regionY = readVarInt();
			regionWidth = readVarInt();
			regionHeight = readVarInt();
			regionPath = readShortArray();
			season = readByte();
			lastEvent = (short) readShort();
			taxLevel = readByte();
			rationLevel = readByte();
			menuPage = readByte();
			buildType = readByte();
			buildLevel = readByte();
			buildTarget = (short) readShort();
			buildSlots = readByteArray();
			buildQueue = readShortArray();
			buildCosts = readByteArray();
			buildOptions = readByteMatrix();
			researchTopic = readByte();
			researchProgress = (short) readShort();
			researchTarget = readByte();
			tradePartner = readByte();
			tradeAmount = readByte();
			routeTable = readShortMatrix();
			borderTable = readShortMatrix();
			rebelTimer = readByte();
			techTree = readByteMatrix();
			techSelection = readByte();
			playerColors = readByteArray();
			playerRelations = readByteArray();
			playerAiModes = readByteArray();
			diplomacyTable = readShortMatrix();
			eventFlags = readByteArray();
			// Messages are stored as a short count followed by that many byte arrays.
			messageQueue.clear();
			short messageCount = (short) readShort();
			for (int i = 0; i < messageCount; i++) {
				messageQueue.add(readByteArray());
			}
			// The quest block is present only when questMode is 1; questMode itself is not read
			// from the save, so it must already hold the value it had when the save was written.
			if (questMode == 1) {
				questStep = readByte();
				questTimer = (short) readShort();
				questSpeakers = readByteArray();
				questPortraits = readByteArray();
				questTypes = readByteArray();
				questTargets = readShortArray();
				questIcons = readByteArray();
				short textCount;
				String[] texts;
				// A stored count of -1 leaves questTexts null.
				if ((textCount = (short) readShort()) == -1) {
					texts = null;
				} else {
					texts = new String[textCount];
					for (int i = 0; i < textCount; i++) {
						texts[i] = readString();
					}
				}
				questTexts = texts;
				// A stored count of -1 or 0 means no texts, so no dialog is shown.
				if (texts != null && texts.length > 0) {
					showQuestDialog(texts[0], questSpeakers[0], questIcons[0], questPortraits[0]);
				}
				questAreas = readBooleanMatrix();
				questVisited = readBooleanMatrix();
				questObjectives = readBooleanArray();
				questComplete = readBoolean();
				questFailed = readBoolean();
				questStarted = readBoolean();
				questActive = readBoolean();
				// One flag is read for each entry in table 62, using that table's entry count at
				// load time.
				for (int i = 0; i < GameBase.getEntryCount(62); i++) {
					GameBase.setFlagEntry(62, i, readBoolean());
				}
				hasCustomName = readBoolean();
				portraitId = (short) readShort();
				// When the custom-name flag is set, nameBuffer must already exist; the stored name
				// replaces its contents and is copied into text table 37.
				if (hasCustomName) {
					nameBuffer.setLength(0);
					nameBuffer.append(readString());
					GameBase.setTextEntry(37, 1, nameBuffer.toString());
				}
			}
			weather = readByte();
			// Reserve and dead units use the compact layout read by readUnit, each list preceded
			// by a short count.
			int reserveCount = readShort();
			reserveUnits.clear();
			for (int i = 0; i < reserveCount; i++) {
				reserveUnits.add(readUnit());
			}
			int deadCount = readShort();
			deadUnits.clear();
			for (int i = 0; i < deadCount; i++) {
				deadUnits.add(readUnit());
			}
			battleStarted = readBoolean();
			battleWon = readBoolean();
			battleLost = readBoolean();
			// These three battle flags are not stored in the save and are always reset on load.
			battleAnimating = false;
			battleRetreat = false;
			battleSkip = false;
			units.clear();
			int unitCount = readShort();
			for (int i = 0; i < unitCount; i++) {
				int typeId = readInt();
				int column = readInt();
				int row = readInt();
				int kind = readInt();
				Unit unit = new Unit(typeId, column, row, kind);
				unit.values = readShortArray();
				unit.team = readByte();
				unit.facing = readByte();
				unit.status = readByte();
				unit.actionId = readByte();
				unit.animFrame = readByte();
				unit.rank = readByte();
				unit.experience = readInt();
				unit.engaged = readBoolean();
				unit.moved = readBoolean();
				unit.acted = readBoolean();
				unit.hidden = readBoolean();
				unit.selected = readBoolean();
				unit.updateState(false);
				unit.visible = readBoolean();
				unit.targetX = readShort();
				unit.targetY = readShort();
				unit.order = readByte();
				preloadGroup(unit.getStat(0));
				// Only kinds 0 and 1 carry an extra block; units of any other kind go straight to
				// the next record.
				if (unit.kind == 0) {
					unit.funds = readInt();
					unit.inventory = readByteArray();
					unit.upgrades = readByteArray();
					unit.aiMode = readByte();
					byte escortType;
					// An escort type of -1 means no escort; otherwise a byte and then the escort's
					// short timer follow.
					if ((escortType = readByte()) != -1) {
						unit.escort = createEscort(escortType, 4, readByte(), true);
						unit.escort.timer = (short) readShort();
					}
				} else if (unit.kind == 1) {
					unit.ownerIndex = readByte();
					unit.colorIndex = readByte();
					unit.morale = readByte();
					unit.food = readByte();
					unit.iron = readByte();
					unit.wood = readByte();
					unit.stone = readByte();
					unit.gold = readByte();
					unit.areaX = readShort();
					unit.areaY = readShort();
					unit.areaWidth = readShort();
					unit.areaHeight = readShort();
					unit.population = (short) readShort();
					unit.capacity = (short) readShort();
					unit.taxRate = readByte();
					unit.hasCapital = readBoolean();
					byte tileType;
					if ((tileType = readByte()) != -1) {
						unit.centerTile = createTile(tileType, true);
						unit.centerTile.timer = (short) readShort();
					}
				}
				units.add(unit);
			}
			preloadGroup(4);
			mapColumns = readInt();
			mapRows = readInt();
			// The grid is indexed [column][row] and read column by column, so the writer must use
			// the same order.
			tiles = new Tile[mapColumns][mapRows];
			for (int column = 0; column < tiles.length; column++) {
				for (int row = 0; row < tiles[column].length; row++) {
					byte tileType = readByte();
					Tile tile = createTile(tileType, true);
					tile.terrain = readByte();
					tile.feature = readByte();
					tile.ownerId = readByte();
					tile.level = readByte();
					tile.column = column;
					tile.row = row;
					short occupantIndex;
					// An occupant is stored as an index into units, which are all loaded by this
					// point; -1 means an empty tile.
					if ((occupantIndex = (short) readShort()) != -1) {
						tile.occupant = (Unit) units.items[occupantIndex];
					}
					tiles[column][row] = tile;
				}
			}
			// Visibility and exploration flags come in a second full pass over the grid, in the
			// same column-major order as the tile records.
			for (int column = 0; column < tiles.length; column++) {
				for (int row = 0; row < tiles[column].length; row++) {
					Tile tile = tiles[column][row];
					tile.visible = readBoolean();
					tile.explored = readBoolean();
				}
			}
			// The third pass links units to one another and to tiles, so it can only run once all
			// units and tiles exist; records follow the unit list order.
			for (int i = 0; i < units.size; i++) {
				Unit unit = (Unit) units.items[i];
				short leaderIndex;
				if ((leaderIndex = (short) readShort()) != -1) {
					unit.leader = (Unit) units.items[leaderIndex];
				}
				if (unit.kind == 1) {
					int tileCount;
					// A count of zero or below means no coordinates follow; each territory tile is
					// a column int followed by a row int, since Java evaluates the getTile
					// arguments left to right.
					if ((tileCount = readInt()) > 0) {
						for (int j = 0; j < tileCount; j++) {
							Tile tile = getTile(readInt(), readInt());
							unit.territory.add(tile);
						}
					}
				} else {
					short partnerIndex;
					// The && short-circuits, so the partner index is read only for kind 0; the
					// link is set on both units.
					if (unit.kind == 0 && (partnerIndex = (short) readShort()) != -1) {
						Unit partner = (Unit) units.items[partnerIndex];
						unit.partner = partner;
						partner.partner = unit;
					}
				}
			}
			preloadGroup(4);
			finishLoading();
			return true;
		}
		return false;
	}

	/**
	 * Writes nine ints, then a boolean and the values array; readUnit reads them back in this
	 * order, position before type, even though the Unit constructor takes the type first.
	 */
	private static void writeUnit(Unit unit) {
		writeInt(unit.column);
		writeInt(unit.row);
		writeInt(unit.typeId);
		writeInt(unit.kind);
		writeInt(unit.owner.getIndex());
		writeInt(unit.colorIndex);
		writeInt(unit.team);
		writeInt(unit.status);
		writeInt(unit.facing);
		writeBoolean(unit.ready);
		writeShortArray(unit.values);
	}

	private static Unit readUnit() {
		int column = readInt();
		int row = readInt();
		int typeId = readInt();
		int kind = readInt();
		// Fields are read in the same order and width writeUnit writes them: position, type,
		// kind, owner, colour, team, status, facing, ready, values.
		Unit unit = new Unit(typeId, column, row, kind);
		// Each int is narrowed to a byte, so stored values outside -128 to 127 wrap.
		unit.ownerIndex = (byte) readInt();
		unit.colorIndex = (byte) readInt();
		unit.team = (byte) readInt();
		unit.status = (byte) readInt();
		unit.facing = (byte) readInt();
		unit.ready = readBoolean();
		unit.values = readShortArray();
		return unit;
	}

	/**
	 * Maps a save type to its resource name for loadGame; type 3 picks one of three names from
	 * questMode, and an unknown type gives null.
	 */
	private static String getSaveName(int saveType) {
		switch (saveType) {
			case 0:
				return "ipl";
			case 1:
				return "wtr";
			case 2:
				return "qpl";
			case 3:
				switch (questMode) {
					case 1:
						return "rsw";
					case 2:
						return "rsq";
					default:
						return "rsi";
				}
			default:
				return null;
		}
	}

	public static final void launchProjectile(int startX, int startY, int targetX, int targetY, int speed, SpriteSheet sprite, int animation) {
		// Always rotates the flight image; event id -1 matches neither 27 nor 40, so nothing extra
		// happens on impact.
		launchProjectile(startX, startY, targetX, targetY, speed, sprite, animation, true, -1);
	}

	public static final void launchProjectile(int startX, int startY, int targetX, int targetY, int speed, SpriteSheet sprite, int animation, boolean rotate, int eventId) {
		// When both ends lie outside the 320 by 240 view, no projectile is created, but the same
		// signal that a finished projectile sends is still raised.
		if (!isInView(startX, startY, cameraX, cameraY, 320, 240) && !isInView(targetX, targetY, cameraX, cameraY, 320, 240)) {
			signal(22, false);
			return;
		}
		// Takes the first free slot of ten; if all are busy the call does nothing and raises no
		// signal.
		int slot = -1;
		for (int i = 0; i < 10; i++) {
			if (projectileData[i * 13 + 7] == 0) {
				slot = i;
				break;
			}
		}
		if (slot != -1) {
			int dx = startX - targetX;
			int dy = startY - targetY;
			// Flight time scales with distance, e.g. distance 200 at speed 50 gives 200 * 50 / 100
			// = 100. It is at least 2, so the arc's half time is never 0.
			int duration = Util.max(Util.sqrt(dx * dx + dy * dy) * speed / 100, 2);
			int base = slot * 13;
			projectileData[base] = startX;
			projectileData[base + 1] = startY;
			projectileData[base + 2] = targetX;
			projectileData[base + 3] = targetY;
			// The current position starts at the launch point until the flight phase moves it.
			projectileData[base + 8] = startX;
			projectileData[base + 9] = startY;
			// Offset 5 counts down the time left, while offset 6 keeps the total so the elapsed
			// time can be derived.
			projectileData[base + 5] = duration;
			projectileData[base + 6] = duration;
			projectileData[base + 10] = animation;
			// Phase 1 plays the launch animation, phase 2 the flight and phase 3 the impact.
			projectileData[base + 7] = 1;
			projectileData[base + 11] = 0;
			projectileData[base + 12] = eventId;
			if (rotate) {
				// Build a copy of the flight frame turned towards the target
				int degrees = Util.toDegrees(Util.angle(-dx, -dy));
				int frame = sprite.getFrame(sprite.getAnimation(animation + 1, 0), 0);
				Image image = sprite.getImage(frame, 0);
				int rotation = degrees - 90;
				int width = image.getWidth();
				int height = image.getHeight();
				// The square must hold the frame at any angle, so its side is the diagonal plus
				// one; a 12 by 16 frame gives sqrt(400) + 1 = 21.
				int size = Util.sqrt(height * height + width * width) + 1;
				int[] source = new int[width * height];
				image.getRGB(source, 0, width, 0, 0, width, height);
				int[] padded = new int[size * size];
				int[] rotated = new int[size * size];
				int center = size >> 1;
				int angleIndex = Util.toAngleIndex(rotation);
				int cos = Util.cos(angleIndex);
				int sin = Util.sin(angleIndex);
				// Centres the frame in the square; for the 21-pixel example the offsets are (21 -
				// 12) / 2 = 4 and (21 - 16) / 2 = 2.
				int offsetX = (size - width) / 2;
				int offsetY = (size - height) / 2;
				for (int y = 0; y < size; y++) {
					if (y >= offsetY && y < offsetY + height) {
						for (int x = 0; x < size; x++) {
							if (x >= offsetX && x < width + offsetX) {
								padded[y * size + x] = source[(y - offsetY) * width + x - offsetX];
							}
						}
					}
				}
				// Maps each destination pixel back to a source pixel with fixed-point cosine and
				// sine, so no gaps appear; destinations that map outside the square stay 0, and
				// results are stored at x * size + y.
				for (int y = 0; y < size; y++) {
					for (int x = 0; x < size; x++) {
						int srcX = center + Util.fromFixed((y - center) * cos + (x - center) * sin);
						int srcY = center + Util.fromFixed((x - center) * cos - (y - center) * sin);
						if (srcX >= 0 && srcY >= 0 && srcX < size && srcY < size) {
							rotated[x * size + y] = padded[srcY * size + srcX];
						}
					}
				}
				// With alpha processing on, pixels left at 0 are fully transparent.
				projectileImages[slot] = Image.createRGBImage(rotated, size, size, true);
				projectileData[base + 11] = 1;
			}
			if (projectileAnimations[slot] == null) {
				projectileAnimations[slot] = new AnimationPlayer();
			}
			projectileAnimations[slot].setSprite(sprite);
			// The sprite's animations are used as a group: the given one for launch, the next for
			// flight (which also supplies the rotated frame), and the one after for impact.
			projectileAnimations[slot].play(animation, 1);
		}
	}

	private static void updateProjectiles(int delta) {
		for (int i = 0; i < 10; i++) {
			int base = i * 13;
			if (projectileAnimations[i] != null) {
				// Each slot goes 1, 2, 3 and back to 0; only a slot with a player is updated, and
				// phase 0 is skipped.
				switch (projectileData[base + 7]) {
					case 1:
						projectileAnimations[i].update(delta);
						if (projectileAnimations[i].isFinished()) {
							projectileData[base + 7]++;
							projectileAnimations[i].play(projectileData[base + 10] + 1, -1);
						}
						break;
					case 2:
						{
							projectileAnimations[i].update(delta);
							// Moves the position linearly from start to target, using elapsed time
							// as total minus time left.
							projectileData[base + 8] = interpolate(projectileData[base], projectileData[base + 2], projectileData[base + 6] - projectileData[base + 5], projectileData[base + 6], false);
							projectileData[base + 9] = interpolate(projectileData[base + 1], projectileData[base + 3], projectileData[base + 6] - projectileData[base + 5], projectileData[base + 6], false);
							// Lift the projectile along a parabolic arc
							int fromMiddle = Util.abs(projectileData[base + 5] - projectileData[base + 6] / 2);
							int half = projectileData[base + 6] / 2;
							int toEnd = Util.abs(half - fromMiddle);
							int halfSquared = half * half;
							int progress = half - toEnd;
							int distX = projectileData[base] - projectileData[base + 2];
							int distY = projectileData[base + 1] - projectileData[base + 3];
							int arcHeight = Util.sqrt(distX * distX + distY * distY) / 16;
							projectileData[base + 9] -= arcHeight * (halfSquared - progress * progress) / halfSquared;
							projectileData[base + 5] -= delta;
							// Once the time left goes below zero, the projectile snaps onto the
							// target and starts its impact animation.
							if (projectileData[base + 5] < 0) {
								projectileData[base + 7]++;
								projectileAnimations[i].play(projectileData[base + 10] + 2, 1);
								projectileData[base + 8] = projectileData[base + 2];
								projectileData[base + 9] = projectileData[base + 3];
								// Events 27 and 40 start scripts on impact, and 40 also spawns an
								// effect from sprite sheet 34; any other id does nothing.
								switch (projectileData[base + 12]) {
									case 27:
										triggerScript(27, 1);
										break;
									case 40:
										spawnEffect(sprites[34], 0, 26, 0, 0, 1);
										triggerScript(40, 1);
										break;
									default:
										break;
								}
							}
							break;
						}
					case 3:
						projectileAnimations[i].update(delta);
						if (projectileAnimations[i].isFinished()) {
							// Frees the slot for reuse, drops its rotated image and raises the
							// same signal as an off-screen launch.
							projectileData[base + 7] = 0;
							projectileImages[i] = null;
							signal(22, false);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Leaves the projectile arrays null, so they must be allocated again before launchProjectile
	 * or updateProjectiles runs.
	 */
	private static void releaseProjectiles() {
		projectileAnimations = null;
		projectileData = null;
	}

	/**
	 * Leaves every text array null and the index at -1, so both must be set up again before
	 * addFloatingText is used.
	 */
	private static void clearFloatingTexts() {
		textLabels = null;
		textX = null;
		textStartX = null;
		textY = null;
		textStartY = null;
		textAlpha = null;
		textDone = null;
		textSpeed = null;
		textFont = null;
		textColor = null;
		textIndex = -1;
	}

	/**
	 * Overwrites the oldest slot once all twenty are used; after writing slot 19, textIndex
	 * becomes 20 % 20 = 0.
	 */
	public static final void addFloatingText(String text, int x, int y, int offsetX, int offsetY, int font, int color, boolean persistent) {
		textLabels[textIndex] = text;
		textX[textIndex] = textStartX[textIndex] = (short) x;
		textY[textIndex] = textStartY[textIndex] = (short) y;
		// Every text starts fully opaque at speed 3.
		textSpeed[textIndex] = 3;
		textAlpha[textIndex] = 255;
		textFont[textIndex] = (byte) font;
		textDone[textIndex] = false;
		textColor[textIndex] = (short) color;
		textIndex = ++textIndex % 20;
	}

	/**
	 * Half the attack is fixed and the other half scales with the attacker's health ratio; the sum
	 * is multiplied by a matchup factor, divided by defense and never falls below 1. For attack
	 * 20, health 5 of 10, defense 10 between two non-buildings: 10 + 10 * 5 / 10 = 15, times 5 is
	 * 75, divided by 10 is 7.
	 */
	public static final int computeDamage(Unit attacker, Unit defender) {
		int attack = attacker.getPower(true);
		int defense = defender.getPower(false);
		int maxHealth = attacker.getStat(9);
		// Buildings always count as being at full health.
		int health = attacker.isBuilding() ? maxHealth : attacker.getStat(8);
		int multiplier;
		if (defender.isBuilding()) {
			multiplier = 7;
			// Stat 55 is a percentage bonus against buildings; 20 attack with 50 gives 30.
			attack += attack * attacker.getStat(55) / 100;
		} else if (attacker.isBuilding()) {
			multiplier = 2;
		} else {
			multiplier = 5;
		}
		int half = attack / 2;
		return Util.max((half + half * health / maxHealth) * multiplier / defense, 1);
	}

	// Net damage of an attack including the counterattack; MAX_VALUE if the defender dies, MIN_VALUE if the attacker would
	private static int evaluateExchange(Unit attacker, Unit defender) {
		// The attacker is marked engaged only while damage is computed, and its old value is
		// restored on every return path.
		boolean wasEngaged = attacker.engaged;
		attacker.engaged = true;
		int defenderHealth = defender.getStat(8);
		int damage = computeDamage(attacker, defender);
		int remaining;
		if ((remaining = defender.getStat(8) - damage) <= 0) {
			attacker.engaged = wasEngaged;
			return Integer.MAX_VALUE;
		}
		// Only melee attackers that do not fly take a counterattack. The defender's health is
		// lowered for that calculation and then restored, so no state changes; dealing 6 to a
		// defender at 10 and taking a counter of 3 scores 6 - 3 = 3.
		if (!attacker.isRanged() && !attacker.isFlying()) {
			defender.setStat(8, Util.max(remaining, 0));
			int counterDamage = computeDamage(defender, attacker);
			int attackerRemaining = attacker.getStat(8) - counterDamage;
			defender.setStat(8, defenderHealth);
			attacker.engaged = wasEngaged;
			if (attackerRemaining <= 0) {
				return Integer.MIN_VALUE;
			}
			return damage - counterDamage;
		}
		attacker.engaged = wasEngaged;
		return damage;
	}
}
