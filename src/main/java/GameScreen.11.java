/**
 * Holds the game screen's shared static state and runs its per-turn logic: the selected unit's
 * action menu, the turn advance, the end-turn button state, and the card and effect overlays.
 * updateAi fills actionSlots row 0 through addAction, which drops blocked and duplicate actions,
 * and then copies the first six entries into menu elements on screen 28. updateMenu hands the turn
 * to the next queued side and calls each unit's turn hooks. On the player's turn it also applies
 * the dragState curve, queues sighted units and runs the random spawn and removal events.
 * queueEffect rotates three slots of dialogBoxes and buffer, and renderFrame draws those slots.
 */
public final class GameScreen extends GameBase {
	public static int screenMode = -1;
	private static int menuCursor = -1;
	public static int selectedSlot = -1;
	private static boolean introShown;
	private static boolean tutorialShown;
	private static int scrollOffset;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static int menuPage;
	private static boolean menuOpen;
	private static int cursorX;
	private static int cursorY;
	private static int viewX;
	private static int viewY;
	private static byte[][] mapLayers;
	private static int mapWidth;
	private static int mapHeight;
	private static int turnLimit;
	private static int scoreTotal;
	private static int[] scoreTable;
	private static int rankIndex;
	// triples of (lower bound, upper bound, increment)
	private static short[] activeCurve;
	/**
	 * Each upper bound equals the next lower bound, so the ranges run unbroken from -4000 to
	 * 32767, and the increment shrinks as the value rises.
	 */
	private static short[] balanceTable = {
			-4000, -2000, 30,
			-2000, -250, 20,
			-250, 1250, 10,
			1250, 1700, 4,
			1700, 1905, 2,
			1905, 32767, 1
	};
	private static byte[] baseCosts = { 0, 6, 10, 20, 30, 40, 50 };
	private static short[] goldRewards = { 3, 4, 20, 50, 90, 120, 130 };
	private static boolean scrolling;
	private static Tile[] cellTypes;

	private static ObjectList units = new ObjectList();

	public static Unit selectedUnit = null;
	public static Unit target = null;

	/**
	 * Indexed directly by configureCard (22, 26, 32) and updateHud (1), so those entries must be
	 * loaded before either runs.
	 */
	public static Sprite[] sprites = new Sprite[38];
	public static Sprite[] tileSprites = new Sprite[57];

	/**
	 * clearSlots nulls entries 2 to 4 and leaves 0 and 1 in place.
	 */
	public static Effect[] effects = new Effect[5];

	private static boolean built = false;

	/**
	 * Shared scratch space: cellToScreen writes screen coordinates into it for drawCards, and
	 * updateMenu reuses the first two entries for a spawn cell, with -1 meaning none was found, so
	 * each use overwrites the last.
	 */
	public static int[] cellBuffer = new int[4];

	public static int mapRows;
	public static int boardHeight;
	public static int playerId;
	public static int currentId;
	private static int saveSlot;
	public static int happinessLevel;
	public static int costDelta;
	private static int minimapX;
	private static int lastBonus;
	private static int elapsedPerFrame;
	public static int currentPower;
	private static int dragState;
	public static int levelIndex2;
	private static boolean mapDirty;
	private static boolean loading = false;
	private static int bonusCounter;
	private static boolean autoEnd;
	private static long lastTick;
	private static int pendingCell = -1;
	private static int commandTimer;

	/**
	 * keyStates, prevKeyStates, armyStances, cardFlipped, cardLocked and cardStates run in
	 * parallel by card index 0 to 4, and keyStates[i] and prevKeyStates[i] act as the cell
	 * coordinates of card i.
	 */
	private static byte[] keyStates = new byte[5];
	private static byte[] prevKeyStates = new byte[5];
	private static byte[] armyStances = new byte[5];
	private static boolean[] cardFlipped = new boolean[5];
	private static boolean[] cardLocked = new boolean[5];
	private static Effect[] cardStates = new Effect[5];

	/**
	 * dialogBoxes and buffer are indexed by effectSlot, which cycles 0 to 2, so both need at least
	 * three entries before queueEffect runs.
	 */
	private static Effect[] dialogBoxes;
	private static byte[] buffer;
	private static int effectSlot;
	private static boolean effectsIdle = true;

	private static StringBuffer labelBuffer = new StringBuffer();

	// pairs of (blocking flag index, action code)
	private final static byte[] actionFlagPairs = { 0, 0, 7, 14, 6, 12, 5, 10, 12, 24, 11, 22, 10, 20, 13,
			36, 9, 18,
			8, 16, 2, 4, 4, 8, 14, 26, 3, 6, 1, 2 };

	/**
	 * Rows are allocated elsewhere. Row 0 is the unit action menu read by updateAi and finishMode,
	 * and -1 marks an empty entry.
	 */
	private static int[][] actionSlots = new int[3][];

	/**
	 * One flag per (flag index, action) pair in actionFlagPairs, so flag indices must stay below this
	 * length (15).
	 */
	private static boolean[] blockedFlags = new boolean[actionFlagPairs.length / 2];

	private static byte[][] pieceTable;
	private static boolean skipIdle;
	private static boolean hintShown;
	private static boolean unitUnderThreat;

	private static int[] keyCodes = { 55, 24, 25, 26, 56, 27, 28, 29, 30, 57,
			31, 32, 33, 34, 58, 35, 36, 37 };

	private static String[] labels;
	private static ObjectList eventList = new ObjectList();
	public static int lives2;
	private static String statusText;
	private static boolean needsRedraw;
	private static boolean menuDirty;
	private static byte[][] levelData;
	private static byte[] stateBytes;
	private static boolean attackReported;
	private static boolean cityReported;
	private static int[] elementValues;
	private static boolean dragActive;
	private static int activeElement;
	private static byte[] flagBytes;
	private static int difficulty;
	private static short[] rectTable;
	private static boolean hasScore;
	private static boolean active;
	public static ObjectList openList;
	private static ObjectList listB;
	public static ObjectList candidateList;
	private static int direction;
	private static byte[] layerBytes;
	private static int requiredPower;

	/**
	 * Chooses the sprite and frame offset for a card type. Type 1 picks offset 1 when
	 * hasMultipleTargets holds for the card's cell and 0 otherwise. A type outside 1 to 8 leaves
	 * the sprite null and the offset at -1.
	 */
	private static void configureCard(int cardIndex, int cardType) {
		Sprite sprite = null;
		int offset = -1;
		boolean visible = true;

		switch (cardType) {
			case 1:
				sprite = sprites[32];
				if (hasMultipleTargets(keyStates[cardIndex], prevKeyStates[cardIndex]))
					offset = 1;
				else
					offset = 0;
				break;
			case 2:
				sprite = sprites[22];
				offset = 1;
				break;
			case 3:
				sprite = sprites[22];
				offset = 0;
				break;
			case 4:
				sprite = sprites[26];
				offset = 0;
				visible = false;
				break;
			case 5:
				sprite = sprites[22];
				offset = 3;
				break;
			case 6:
				sprite = tileSprites[50];
				offset = 0;
				break;
			case 7:
				sprite = tileSprites[34];
				offset = 27;
				break;
			case 8:
				sprite = tileSprites[34];
				offset = 11;
				break;
		}

		// Type 4 is the only type that stores false here, which makes drawCards(false) the pass
		// that draws it.
		cardLocked[cardIndex] = visible;
		if (cardStates[cardIndex] == null) {
			cardStates[cardIndex] = new Effect();
		}

		// A flipped card is given direction 1, and any other card -1.
		int dir = cardFlipped[cardIndex] ? 1 : -1;
		cardStates[cardIndex].setSprite(sprite);
		cardStates[cardIndex].setIndices(offset, dir);
		cardStates[cardIndex].setVisible(0);
	}

	/**
	 * Draws only locked cards when show is set and only unlocked ones when it is clear, so one
	 * call with each value draws every active card exactly once, in two layers. Cards whose stance
	 * is 0 are skipped. cardStates[i] is created only by configureCard, so a card with a nonzero
	 * stance must be configured first.
	 */
	private static void drawCards(boolean show) {
		for (int i = 0; i < armyStances.length; i++) {
			if (armyStances[i] != 0 && ((show && cardLocked[i]) || (!show && !cardLocked[i]))) {
				cellToScreen(keyStates[i], prevKeyStates[i], cellBuffer);
				int cardX = cellBuffer[0];
				int cardY = cellBuffer[1];
				cardStates[i].setPosition(cardX, cardY);
				cardStates[i].draw();
			}
		}
	}

	/**
	 * The frame is kept in buffer next to the effect because renderFrame applies it to the sprite
	 * just before each draw. A fourth queued effect overwrites the first.
	 */
	private static void queueEffect(Sprite sprite, int frame, int loops, int tileX, int tileY, int extra) {
		effectsIdle = false;
		buffer[effectSlot] = (byte) frame;
		dialogBoxes[effectSlot] = new Effect(sprite, tileX, tileY);
		dialogBoxes[effectSlot].start(loops, 1, true);
		dialogBoxes[effectSlot].setPosition(tileX, tileY);

		// three effect slots, reused round-robin
		if (++effectSlot >= 3) {
			effectSlot = 0;
		}
	}

	/**
	 * In screenMode 8 only the 320x225 area from y 15 is cleared, which keeps the top 15-pixel
	 * strip. Otherwise the full 320x240 area is cleared.
	 */
	private static void renderFrame() {
		clearSelection();

		if (screenMode == 8) {
			MathUtil.clearRect(0, 15, 320, 225);
		} else {
			MathUtil.clearRect(0, 0, 320, 240);
		}

		if (!effectsIdle) {
			for (int i = 0; i < dialogBoxes.length; i++) {
				if (dialogBoxes[i] != null && !dialogBoxes[i].isFinished()) {
					dialogBoxes[i].sprite.setFrame(buffer[i]);
					// A failing draw is caught, so the remaining effects still draw and
					// restoreClipRect still runs.
					try {
						dialogBoxes[i].draw();
					} catch (Exception e) {
						new StringBuffer()
								.append("EEEEEEEERRRRRROOOORRRRR: ")
								.append(e);
					}
				}
			}
		}
		restoreClipRect();
	}

	/**
	 * achievementTable is read as triples of (base key, text id, level id), and the first triple
	 * matching both keys supplies the text. For example, with a triple {100, 205, 3},
	 * lookupText(100, 3) returns text 205 and lookupText(100, 4) falls back to text 100.
	 */
	private static String lookupText(int baseKey, int levelId) {
		for (int i = 0; i < achievementTable.length; i += 3) {
			if ((achievementTable[i] == baseKey)
					&& (levelId == achievementTable[(i + 2)])) {
				return MathUtil.getText(achievementTable[(i + 1)]);
			}
		}

		return MathUtil.getText(baseKey);
	}

	private static String formatText(String template, String topic) {
		return formatArgs(template, new String[] { topic });
	}

	private static String formatWith(int textId, String arg)
	{
		return formatArgs(MathUtil.getText(textId), new String[] { arg });

	}

	private static String formatPair(int textId, int argTextId)
	{
		return formatArgs(MathUtil.getText(textId), new String[] { MathUtil.getText(argTextId) });

	}

	private static String formatCodeArgs(int code, Object args[])
	{
		return formatArgs(MathUtil.getText(code), args);
	}

	// replaces each %d or %s with the next argument
	private static String formatArgs(String template, Object args[])
	{
		int currentArgIndex = -1;
		labelBuffer.setLength(0);
		int length = template.length();
		for (int i = 0; i < length; i++)
		{
			char ch;
			// A '%' in the last position has no type letter after it, so it is copied as a
			// literal.
			if ((ch = template.charAt(i)) == '%' && i != length - 1)
			{
				i++;
				currentArgIndex++;
				if (currentArgIndex >= args.length) {
					throw new RuntimeException("In format string more pointer to arguments than elements in arguments array");
				}
				char type;
				switch (type = template.charAt(i))
				{
				case 'd':
					labelBuffer.append(args[currentArgIndex]);
					break;
				case 's':
					labelBuffer.append(args[currentArgIndex]);
					break;
				default:
					throw new RuntimeException((new StringBuffer().append("Unsupported type %").append(type).toString()));
				}
			}
			else
			{
				labelBuffer.append(ch);
			}
		}
		return labelBuffer.toString();
	}

	private static void clearSlots() {
		effects[2] = null;
		effects[3] = null;
		effects[4] = null;
	}

	/**
	 * Each rectangle takes four consecutive shorts, so values outside the short range are
	 * truncated.
	 */
	private static void writeRect(short rect[], int index, int x, int y, int width,
			int height) {
		rect[index] = (short) x;
		rect[index + 1] = (short) y;
		rect[index + 2] = (short) width;
		rect[index + 3] = (short) height;
	}

	/**
	 * rect is shifted left by 2, so rect 3 fills dst[12] to dst[15]. The bounds always come from
	 * the element on screen 4.
	 */
	private static void storeRect(short dst[], int rect, int screen, int element) {
		GameBase.loadElementBounds(4, element);
		int rectIndex = rect << 2;
		writeRect(dst, rectIndex, GameBase.elementX, GameBase.elementY, GameBase.elementWidth,
				GameBase.elementHeight);
	}

	/**
	 * Each of the three rect helpers passes its own query mode (1, 2 or 3) to MathUtil.queryRect
	 * for the rectangle stored at index times 4.
	 */
	private static boolean testRect(short data[], int index) {
		int rectIndex = index << 2;
		return MathUtil.queryRect(1, data[rectIndex], data[rectIndex + 1],
				data[rectIndex + 2], data[rectIndex + 3]);
	}

	/**
	 * When the mode-2 query hits and flagBytes[122] is nonzero, the method waits 30 ms and returns
	 * a second query. An interrupted sleep is ignored.
	 */
	private static boolean pollRect(short data[], int index) {
		int rectIndex = index << 2;
		try {
			if (MathUtil.queryRect(2, data[rectIndex], data[rectIndex + 1], data[rectIndex + 2],
					data[rectIndex + 3])
					&& flagBytes[122] != 0) {
				Thread.sleep(30L);
			}
		} catch (Exception exception) {
		}

		return MathUtil.queryRect(2, data[rectIndex], data[rectIndex + 1], data[rectIndex + 2], data[rectIndex + 3]);
	}

	private static boolean checkRect(short data[], int index) {
		int rectIndex = index << 2;
		return MathUtil.queryRect(3, data[rectIndex], data[rectIndex + 1],
				data[rectIndex + 2], data[rectIndex + 3]);
	}

	/**
	 * Direction 1 stores 1. Direction 2 stores (actions - 1) * 3 + 4, so three menu actions give
	 * 10. Any other nonzero direction stores -1. Resetting direction to 0 at the end makes a
	 * second call do nothing.
	 */
	private static final void finishMode(boolean force) {
		if (direction == 0) {
			return;
		}

		int level = -1;
		if (direction == 1) {
			level = 1;
		} else if (direction == 2) {
			int total = countDeployed(0);
			total--;
			level = (total * 3) + 4;
		}

		elementValues[28] = level;

		// The slot is finished unless its low bits already equal 4, and force finishes it either
		// way.
		if (getSlotLowBits(28) != 4 || force) {
			finishSlot(28);
		}
		setElementFlag(28, false);
		direction = 0;
	}

	/**
	 * With three menu actions this sets (3 - 1) * 3 + 3 = 9, which is one below finishMode's
	 * direction-2 value for the same count.
	 */
	private static final void beginMode() {
		GameBase.setElementNumber(28, (countDeployed(0) - 1) * 3 + 3, false);
		direction = 1;
	}

	/**
	 * Rebuilds actionSlots row 0 for selectedUnit. Entries fill in the order addAction is called,
	 * so the order of checks here fixes the menu order. Action 0 is appended last in both branches
	 * unless blockedFlags[0] is set. In the canAct branch, a tile that isAttackable reports true
	 * for offers only action 0.
	 */
	private static void updateAi() {
		int unitType;

		clearActions(0);

		Tile tile = getTile(selectedUnit.tileX, selectedUnit.tileY);
		boolean hasHome = selectedUnit.homeCity != null;
		Unit u = tile.getUnit();
		boolean occupied = !tile.isEmpty();
		boolean hasUnit = u != null;
		boolean homelessUnit = hasUnit && u.homeCity == null;
		boolean flag4 = isAttackable(selectedUnit.tileX, selectedUnit.tileY, true);
		boolean flag3 = isAttackable(selectedUnit.tileX, selectedUnit.tileY, false);
		boolean moveAdded = false;

		if (selectedUnit.canAct()) {
			if (!flag4) {
				if (selectedUnit.needsRepair()) {
					addAction(18, 0);
				}

				// Movement options
				if (selectedUnit.movesLeft > 0) {
					// Types 10, 5 and 3 are excluded. Only one of 32 (a homeless unit on the
					// tile), 30 (stat 8 below stat 9) or 4 (neither entrenched nor blocked in) is
					// offered, in that priority, and any of them suppresses action 2.
					if (!hasHome && (occupied || !hasUnit || homelessUnit)
							&& selectedUnit.type != 10 && selectedUnit.type != 5 && selectedUnit.type != 3) {
						if (homelessUnit) {
							addAction(32, 0);
							moveAdded = true;
						} else if (selectedUnit.getStat(8) < selectedUnit.getStat(9)) {
							addAction(30, 0);
							moveAdded = true;
						} else if (!selectedUnit.isEntrenched() && !selectedUnit.isBlockedIn()) {
							addAction(4, 0);
							moveAdded = true;
						}
					}

					if (!moveAdded && selectedUnit.type != 10 && selectedUnit.type != 5 && selectedUnit.type != 3) {
						addAction(2, 0);
					}

					if (canAttackFrom(selectedUnit, true)) {
						addAction(26, 0);
					}
				}
			}

			addAction(0, 0);
		} else {
			unitType = selectedUnit.getStat(4);

			if (!flag3) {
				if (unitType == 0 && selectedUnit.movesLeft > 0 && canImproveCurrentTile(selectedUnit)) {
					addAction(8, 0);
				} else if (unitType == 1) {
					addAction(selectedUnit.isMounted ? 18 : 14, 0);
				}

				if (selectedUnit.needsRepair() && selectedUnit.type != 3) {
					addAction(18, 0);
				}

				if (selectedUnit.type != 3) {
					addAction(2, 0);
				}

				if (unitType == 1 && selectedUnit.movesLeft > 0) {
					if (tile.hasCity) {
						addAction(40, 0);
					} else {
						if (canUpgradeTile(tile, selectedUnit)) {
							// A cell type is offered when its kind equals the tile's nation, its
							// requiredTech is -1 or passes canAttackTileOf, and its nation differs
							// from the nation of the unit's target tile.
							for (int k = 0; k < cellTypes.length; k++) {
								Tile cellType;
								if (cellTypes[k].kind == tile.nation
										&& ((cellType = cellTypes[k]).requiredTech == -1
												|| canAttackTileOf(cellType.requiredTech, true))
										&& (selectedUnit.targetTile == null || (selectedUnit.targetTile != null
												&& selectedUnit.targetTile.nation != cellType.nation))) {
									addAction(cellTypes[k].actionCode, 0);
								}
							}
						}

						// Action 22 takes precedence, and action 20 is tried only when 22 is not
						// offered.
						if (canAttackTileOf(38, true) && (tile.level == 0 || tile.level == -1)) {
							addAction(22, 0);
						} else if (canAttackTileOf(7, true) && tile.level == -1) {
							addAction(20, 0);
						}
					}
				}
			}

			addAction(0, 0);
		}

		// The first six entries drive elements 19 to 24 on screen 28, each enabled only when its
		// entry holds an action, with label elements 12 to 17. selectedIndex ends on the last
		// nonnegative action.
		for (int i = 0; i < 6; i++) {
			GameBase.loadElementBounds(28, i + 19);
			int action;
			if ((action = actionSlots[0][i]) >= 0) {
				GameBase.selectedIndex = action;
			}
			GameBase.elementEnabled = action >= 0;
			GameBase.refreshElement(28, i + 19);
			if (action >= 0) {
				// Action codes in actionFlagPairs are even, so halving gives consecutive text ids.
				// Action 26 uses text 1513.
				GameBase.setElementTextId(28, i + 12, 1500 + (action / 2));
			}
		}

	}

	private static void clearActions(int slot) {
		for (int i = 0; i < actionSlots[slot].length; i++) {
			actionSlots[slot][i] = -1;
		}
	}

	/**
	 * Counts entries that are not -1. finishMode and beginMode turn this count into element
	 * values.
	 */
	private static int countDeployed(int slot) {
		int count = 0;

		for (int i = 0; i < actionSlots[slot].length; i++) {
			if (actionSlots[slot][i] != -1) {
				count++;
			}
		}

		return count;
	}

	private static int getAction(int actionType, int slot) {
		return actionSlots[actionType][slot];
	}

	/**
	 * For example, action 14 pairs with flag 7, so while blockedFlags[7] is set, 14 is left out of
	 * slot 0. Otherwise the action goes into the first -1 entry, and it is dropped without notice
	 * when the row is full.
	 */
	private static void addAction(int action, int slot) {
		// An action missing from actionFlagPairs keeps answerBit at -1 and is never blocked.
		int answerBit = -1;
		for (int i = 0; i < actionFlagPairs.length; i += 2) {
			if (actionFlagPairs[(i + 1)] == action) {
				answerBit = actionFlagPairs[i];
				break;
			}
		}

		// actions whose flag is blocked are not offered in slot 0
		if (slot == 0 && answerBit != -1 && blockedFlags[answerBit]) {
			return;
		}

		for (int i = 0; i < actionSlots[slot].length; i++) {
			// slot 2 may hold the same action more than once
			if ((actionSlots[slot][i] == action) && (slot != 2)) {
				return;
			}
			if (actionSlots[slot][i] == -1) {
				actionSlots[slot][i] = action;
				return;
			}
		}
	}

	/**
	 * Advances the turn. Happiness is computed before currentId changes, so it reflects the
	 * player's own finished turn. The previous id is held in i, so the new side's units get
	 * onTurnStart and the old side's units get onTurnEnd. Everything after the early return runs
	 * only when the new turn is the player's.
	 */
	private static void updateMenu() {
		int i;
		if (currentId == playerId) {
			happinessLevel = calcHappiness();
		}

		GameBase.setElementFrame(41, 0, 5);
		GameBase.setElementEnabled(41, 0, false);

		paintMapFrame(MathUtil.mapGraphics);
		setSlotState(62, 8);

		i = currentId;
		currentId = nextQueued();
		target = null;

		listB.clear();

		for (int n = 0; n < units.count; n++) {
			Unit u = (Unit) units.items[n];

			if (u.getStat(0) == currentId) {
				u.onTurnStart();
			} else if (u.getStat(0) == i) {
				u.onTurnEnd();
			}
		}

		processEntities();

		if (currentId != playerId) {
			return;
		}

		{
			// Finds the curve triple whose range holds dragState (lower bound inclusive, upper
			// exclusive) and adds its increment. With a curve shaped like balanceTable, dragState
			// 1000 falls in [-250, 1250) and gains 10, while 1800 gains 2. A value outside every
			// range, such as -5000, leaves step at -1, so dragState drops by 1.
			int step = 0;
			do {
				if (step >= activeCurve.length) {
					step = -1;
					break;
				}
				if (activeCurve[step] <= dragState && activeCurve[(step + 1)] > dragState) {
					step = activeCurve[step + 2];
					break;
				}
				step += 3;
			} while (true);
			dragState += step;
		}

		GameBase.setElementFrame(41, 0, 3);
		GameBase.setElementEnabled(41, 0, true);
		saveSlot++;

		needsRedraw = false;
		rebuildView(true, true);
		updateStatusPanel(true);
		Unit unit;
		Tile tile;
		int idx;

		// candidateList is cleared once, so it accumulates across all tiles and units, and the
		// visited flag keeps each sighted unit from being queued twice under code 0.
		candidateList.clear();
		for (int k = 0; k < units.count; k++)
			if ((unit = (Unit) units.items[k]).status == 0 && isPlayerUnit(unit)) {
				collectTiles(unit.tileX, unit.tileY, openList, unit.getStat(21));
				for (i = 0; i < openList.count; i++) {
					tile = (Tile) openList.items[i];
					tile.addNeighbors(candidateList);
					for (idx = 0; idx < candidateList.count; idx++) {
						Unit u = (Unit) candidateList.items[idx];
						if (!u.visited && !u.isAlive() && !isPlayerUnit(u)
								&& areRolesDifferent(unit.getStat(0), u.getStat(0))) {
							addToQueue(0, u);
							u.visited = true;
						}
					}

				}

			}

		// A non-player unit within a player unit's moveRange marks its owner with flag 2 and
		// starts task 23 once per owner. Owner 4 is excluded.
		for (i = 0; i < units.count; i++) {
			unit = (Unit) units.items[i];
			if (!isPlayerUnit(unit)) {
				continue;
			}
			int distance = unit.moveRange();
			for (idx = 0; idx < units.count; idx++) {
				Unit u = (Unit) units.items[idx];
				int owner = u.getStat(0);
				if (owner == 4 || isPlayerUnit(u)) {
					continue;
				}
				if (!hasFlag(owner, 2) && unitDistance(unit, u) <= distance) {
					setFlag(owner, 2);
					setProductionTask(23, -1, owner);
				}
			}

		}

		attackReported = false;
		cityReported = false;
		resetTurnState();
		clearSelection2();
		refreshSlot(62);
		addSlot(24, false);

		// A 20% chance while happiness is 4 and owner 4 has no pieces to spawn a piece on an idle
		// player unit's cell.
		if (happinessLevel == 4 && countPieces(4) == 0
				&& MathUtil.randomInt(0, 100) < 20
				&& (unit = findIdleUnit(playerId)) != null) {
			int tileX = unit.tileX;
			int tileY = unit.tileY;
			spawnUnitAt(pickPiece(), 4, tileX, tileY, 3, true);
		}

		if (difficulty != 1 && MathUtil.randomInt(0, 100) < 5) {
			idx = pickPiece();

			cellBuffer[0] = -1;
			cellBuffer[1] = -1;
			int n = 0;
			// The number of tries equals the board's cell count, so a 20 by 15 board allows 300
			// random picks, and no unit spawns when every pick is blocked or occupied.
			int tries = mapRows * boardHeight;
			// random free cell, limited to one try per board cell
			while (n < tries) {
				n++;
				int col = MathUtil.randomInt(1, boardHeight);
				int row = MathUtil.randomInt(1, mapRows);
				tile = getTile(col, row);

				if (tile.blockCount == 0 && tile.occupant == null) {
					cellBuffer[0] = col;
					cellBuffer[1] = row;
					break;
				}
			}

			if (cellBuffer[0] != -1) {
				spawnUnitAt(idx, 4, cellBuffer[0], cellBuffer[1], 3, false);
			}
		}

		// The surplus minimapX - lastBonus must exceed costDelta, and then there is a 30% chance
		// to remove one random status-1 player unit that can act.
		if ((i = minimapX - lastBonus) > costDelta && MathUtil.randomInt(0, 100) < 30) {
			candidateList.clear();
			for (idx = 0; idx < units.count; idx++) {
				unit = (Unit) units.items[idx];
				if (unit.status == 1 && isPlayerUnit(unit) && unit.canAct()) {
					candidateList.add(unit);
				}
			}

			if (candidateList.count != 0) {
				idx = MathUtil.randomInt(0, candidateList.count);
				unit = (Unit) candidateList.items[idx];

				// Deselecting first keeps selectedUnit from pointing at the removed unit.
				if (unit == selectedUnit)
					deselectUnit();
				showEffectAt(unit.tileX, unit.tileY, 5, true);
				addToQueue(10, unit);
				removeUnit(unit, true, true);
				resetSlotFlags();
				updateStatusPanel(true);
				addSlot(10, true);
			}
		}

		centerOnLevel(false, true);

		// commandTimer drops by elapsedPerFrame on each player turn. With a timer of 3 and a step
		// of 1, the cell is set on the third turn and pendingCell returns to -1.
		if (pendingCell > -1 && (commandTimer -= elapsedPerFrame) <= 0) {
			setCellState(pendingCell, true, true);
			pendingCell = -1;
		}
	}

	/**
	 * Picks a uniform random entry from the current level's row, which must not be empty.
	 */
	private static int pickPiece() {
		int idx = MathUtil.randomInt(0, pieceTable[levelIndex2].length);
		return pieceTable[levelIndex2][idx];
	}

	/**
	 * Sets the end-turn button on screen 29. Checks run in priority order: not the player's turn
	 * or lives2 above 0, power ready, hasCommander, a ready unit not skipped, and then the threat
	 * or unit-1 state. Nothing changes while element 29 is being dragged.
	 */
	private static void updateHud() {
		int frame, buttonState;
		if (dragActive && activeElement == 29)
			return;
		Unit unit = findReadyUnit();
		boolean ownTurn = currentId == playerId;

		GameBase.setElementEnabled(29, 0, false);

		// buttonState of 5 marks the button as disabled. Only that case gets a value of 5; every other
		// state stores -1.
		if (!ownTurn || lives2 > 0) {
			frame = 0;
			buttonState = 5;
		} else {
			boolean powerReady = false;
			if (hasScore && requiredPower != -1 && currentPower >= requiredPower)
				powerReady = true;
			if (powerReady) {
				frame = 10;
				buttonState = 4;
			} else if (hasCommander()) {
				frame = 2;
				buttonState = 1;
			} else if (unit != null && !skipIdle) {
				frame = 4;
				buttonState = active ? 2 : 5;
			} else {
				Unit unit1 = findUnit(playerId, 1);
				checkThreats();
				if (unit1 == null && (hasActiveUnit(playerId) || lives2 != 0)) {
					frame = 0;
					buttonState = 5;
				} else {
					frame = unit1 != null || unitUnderThreat ? 6 : 8;
					buttonState = unit1 != null || unitUnderThreat ? 3 : 0;
					if (!active)
						buttonState = 5;
				}
			}
		}

		GameBase.setElementFrame(29, 0, frame);
		GameBase.setElementValue(29, 0, buttonState != 5 ? -1 : buttonState);
		sprites[1].setVisible(buttonState == 5);
		GameBase.setElementEnabled(29, 0, buttonState != 5);

		GameBase.setElementMode(29, 1, buttonState != 5 ? 0 : 1);
		// Element 1 turns inactive only when a nonzero frame is shown with the button disabled.
		GameBase.setElementActive(29, 1, !(frame != 0 && buttonState == 5));
	}

	/**
	 * Sets unitUnderThreat at the first alive player unit on a tile that isAttackable reports for
	 * either flag, and clears it when there is none.
	 */
	private static void checkThreats() {
		for (int i = 0; i < units.count; i++) {
			Unit unit = (Unit) units.items[i];
			if (unit.isAlive() && isPlayerUnit(unit) && (isAttackable(unit.tileX, unit.tileY, true)
					|| isAttackable(unit.tileX, unit.tileY, false))) {
				unitUnderThreat = true;
				return;
			}
		}

		unitUnderThreat = false;
	}

	private static boolean hasCommander() {
		// True only when no cell is pending, some group is not yet done, and elapsedPerFrame is
		// positive.
		if (pendingCell == -1 && !allGroupsDone(true) && elapsedPerFrame > 0)
			return true;
		return false;
	}

	private static void updateSide(boolean right) {
		// Moves all 18 elements by 320 pixels, to the right when right is set. Repeated calls in the same
		// direction add up.
		for (int i = 0; i < keyCodes.length; i++) {
			GameBase.loadElementBounds(39, keyCodes[i]);
			// A call with true followed by one with false returns every element to its starting x.
			if (right)
				GameBase.setElementX(39, keyCodes[i], GameBase.elementX + 320);
			else
				GameBase.setElementX(39, keyCodes[i], GameBase.elementX - 320);
		}

	}

}
