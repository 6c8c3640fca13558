/**
 * Holds game-wide state in static fields and drives on-screen panels through GameBase calls that
 * take a group id and an element id. updateInfoPanel and updateStatusPanel turn build progress,
 * income, upkeep and power values into formatted text, frames and visibility flags. A message
 * queue kept in parallel arrays is filled by enqueueMessages, which splits text at each '|', and
 * is drained by processQueue, which shows the head and shifts the rest when the head's group is
 * dismissed. Hex-ring helpers gather tiles around a cell for range highlighting. selectTile,
 * releaseSlot and moveUnit turn a chosen tile into a prompt, a plain move or an area attack on
 * nearby units.
 */
public final class GameScreen extends GameBase {
	private static int bonusIncome;
	public static int selectedIndex = -1;
	private static int focusedLevel = -1;
	private static boolean layoutDone;
	private static boolean menuVisible;
	private static int actionCount;
	private static boolean needsLayout;
	private static boolean quickMode;
	private static boolean replayMode;
	private static int pendingIndex;
	private static int viewLeft;
	private static int viewTop;
	private static int viewRight;
	private static int viewBottom;
	private static int viewStep;
	private static short[] cellStats;
	private static int[] statTable;
	public static short[] powerFlags;
	private static short[] yearSteps = {-4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250, 1700, 10, 1700, 1905, 5, 1905,
			1980, 2, 1980, 32767, 1};
	private static byte[] levelThresholds = {0, 6, 10, 20, 30, 40, 50};
	private static boolean soundMuted;
	private static boolean needsRedraw3;
	private static Tile hoverTile;
	private static ObjectList units = new ObjectList();
	public static Unit selectedUnit = null;
	public static Effect[] effects = new Effect[5];
	/**
	 * Scratch pair filled by toCellOffset: index 0 is the column step and index 1 the row step;
	 * addRingTiles reuses it on every step.
	 */
	public static int[] cellBuffer = new int[4];
	public static short[] boundsBuffer = new short[4];
	public static int mapRows;
	public static int boardHeight;
	public static int playerId;
	private static int currentLevel;
	private static Tile pendingTile;
	public static Unit pendingUnit;
	private static int saveSlot;
	public static int counter;
	private static int baseIncome;
	private static int expenseTotal;
	public static int budget;
	private static int minimapX;
	private static int lastBonus;
	private static int elapsedPerFrame;
	public static int currentPower;
	private static int dragState;
	public static int levelIndex2;
	public static int[] buildQueue;
	private static boolean exitRequested;
	private static int backgroundId;
	private static boolean autoMove;
	private static boolean battleMode;
	private static byte[] statBytes;
	private static int buildItem = -1;
	private static int buildRemaining;
	private static short[] queueCosts;
	static boolean dirty2;
	private static short[] unitCosts;
	/**
	 * Index 1 is cleared while a queued message is on screen and set again once processQueue
	 * empties the queue.
	 */
	private static boolean[] cooldownActive = new boolean[7];
	private static boolean visible = true;
	private static final byte[] tileOffsets = {0, 0, 7, 14, 6, 12, 5, 10, 12, 24, 11, 22, 10, 20, 13, 36, 9, 18, 8, 16, 2, 4, 4,
			8, 14, 26, 3, 6, 1, 2};
	private static boolean gridShown;
	private static int shiftCount = 0;
	/**
	 * Element ids in group 39 that scrollRows moves sideways as one block.
	 */
	private static int[] keyCodes = 
		{
			55, 
			24, 25, 26, 
			56, 27, 28, 29, 30, 
			57, 31, 32, 33, 34, 
			58, 35, 36, 37
		};
	/**
	 * Indexed by player: hasUniqueUnit compares entry 0 with a unit type, getUniqueUnitValue
	 * returns entry 1, and getTextId uses entry 2 as a text id.
	 */
	private static short[][] uniqueUnits;
	// message queue
	private static String[] labels;
	/**
	 * This array and the four after it run parallel to labels, so one index describes one message;
	 * index 0 is the head shown on screen.
	 */
	private static byte[] messageGroups;
	private static byte[] messagePriorities;
	private static byte[] messageTypes;
	private static short[] messageKeys;
	private static byte[] messageElements;
	/**
	 * Index of the last queued entry; enqueueMessages treats the queue as empty when this is -1,
	 * since its first entry then lands at index 0.
	 */
	private static int queueEnd;
	private static int lastMessageKey = -1;
	private static boolean headPending;
	/**
	 * Records whether element 0 of group 41 was at frame 3 or 6 when the head was shown, so
	 * processQueue can later undo the +2 frame shift.
	 */
	private static boolean hasPendingInput;
	private static ObjectList secondaryEntities = new ObjectList();
	private static ObjectList tertiaryEntities = new ObjectList();
	private static boolean animating;
	private static short[] costTable;
	private static String statusText;
	private static byte[] slotData;
	private static boolean autoResearch;
	private static byte[] buffer;
	private static byte[] slotValues;
	private static boolean flagR;
	private static boolean flagS;
	private static boolean initDone;
	private static boolean dragCancelled;
	private static int eventType;
	private static int choice;
	private static boolean hasScore;
	public static ObjectList openList;
	public static ObjectList candidateList;
	private static boolean autoEndTurn;
	private static int dropPriority;
	private static int pendingLevel;
	/**
	 * Read in rows of four by calcPercent: minimum levelIndex2, a value scaled to percent, and two
	 * unlock ids that must both still be locked.
	 */
	private static int[] intBufferT;
	private static Overlay overlay;

	/**
	 * shiftCount counts the 320-unit shifts already applied, from 0 to 3, so repeated calls in
	 * one direction do nothing more. Starting from 1, toLeft moves the elements by another 640.
	 */
	private static void scrollRows(boolean toLeft) {
		if (toLeft) {
			while (shiftCount < 3) {
				for (int i = 0; i < keyCodes.length; i++) {
					// loadElement fills GameBase.elementX for this element; without it, the offset
					// would be applied to the x of whichever element was loaded last.
					GameBase.loadElement(39, keyCodes[i]);
					GameBase.setElementX(39, keyCodes[i], GameBase.elementX - 320);
				}
				shiftCount++;
			}
		} else {
			while (shiftCount > 0) {
				for (int i = 0; i < keyCodes.length; i++) {
					GameBase.loadElement(39, keyCodes[i]);
					GameBase.setElementX(39, keyCodes[i], GameBase.elementX + 320);
				}
				shiftCount--;
			}

		}

	}

	/**
	 * Rebuilds the info panel in group 39 from the current state, and as a side effect stores a
	 * freshly computed baseIncome.
	 */
	private static void updateInfoPanel() {
		boolean building = buildItem > -1;
		boolean pendingBuild = hasPendingBuild();
		boolean buildOptions = false;
		GameBase.setStyle(39, 2, autoEndTurn ? 0 : 1);
		GameBase.setEnabled(39, 2, autoEndTurn);
		GameBase.setStyle(39, 4, autoResearch ? 0 : 1);
		GameBase.setEnabled(39, 4, autoResearch);
		if (building) {
			int turns = turnsToComplete(buildRemaining, elapsedPerFrame);
			int cost = getBuildCost(buildItem);
			GameBase.setText(39, 19, formatWith(1635, String.valueOf(turns)));
			GameBase.setTextId(39, 18, 735 + buildItem);
			GameBase.setVisible(39, 51, true);
			GameBase.setFrame(39, 51, buildItem);
			// Example: cost 200 with 50 remaining gives (150 * 100) / 200 = 75, and the arc sweep
			// below becomes -(75 * 360) / 100 = -270 from the 90 degree start.
			int percent = (cost - buildRemaining) * 100 / cost;
			// progress arc
			GameBase.loadElement(39, 49);
			GameBase.elementColor = 58256;
			GameBase.elementStartAngle = 90;
			GameBase.elementSweepAngle = -(percent * 360) / 100;
			GameBase.storeElement(39, 49);
		} else {
			GameBase.setVisible(39, 51, false);
			// Only asked when nothing is being built, so during a build element 53 is enabled by
			// the build alone.
			buildOptions = hasBuildOptions(true);
			if (buildOptions) {
				GameBase.setTextId(39, 18, 1659);
			} else {
				GameBase.setTextId(39, 18, 1658);
			}
		}
		GameBase.setEnabled(39, 53, building || pendingBuild || buildOptions);
		GameBase.setVisible(39, 52, !building);
		GameBase.setVisible(39, 17, building);
		GameBase.setVisible(39, 19, building);
		GameBase.setVisible(39, 49, building);
		GameBase.setText(39, 20, formatWith(1634, MathUtil.getText(106 + levelIndex2)));
		GameBase.setTextId(39, 38, 1637);
		int production = elapsedPerFrame;
		// A positive value gets an explicit sign: 5 shows "+5", while 0 and -3 show as they are.
		GameBase.setText(39, 21, formatWith(1636, production > 0 ? "+" + production : "" + production));
		GameBase.setText(39, 24, formatWith(1645, String.valueOf(lastBonus)));
		GameBase.setText(39, 25, formatWith(1639, String.valueOf(getPlayerStat(playerId, 15))));
		GameBase.setText(39, 26, formatWith(1644, String.valueOf(getPlayerStat(playerId, 16))));
		GameBase.setText(39, 27, formatWith(1646, String.valueOf(-minimapX)));
		GameBase.setText(39, 28, formatWith(1647, String.valueOf(-computeUnitUpkeep())));
		GameBase.setText(39, 29, formatWith(1642, String.valueOf(-computeItemUpkeep())));
		// Improvement upkeep is scaled down by 10 for display, so 30 shows as "-3".
		GameBase.setText(39, 30, formatWith(1648, String.valueOf(-computeImprovementUpkeep() / 10)));
		GameBase.setText(39, 34, formatWith(1649, String.valueOf(bonusIncome)));
		baseIncome = computeBaseIncome(playerId);
		int tradeIncome = getPlayerStat(playerId, 2);
		// The total adds base income, trade income (player stat 2) and bonusIncome; each part is
		// also shown on its own line.
		GameBase.setText(39, 31, formatWith(1650, String.valueOf(baseIncome + tradeIncome + bonusIncome)));
		GameBase.setText(39, 32, formatWith(1652, String.valueOf(baseIncome)));
		GameBase.setText(39, 33, formatWith(1641, String.valueOf(tradeIncome)));
		int upkeep = -computeUpkeep();
		// Costs other than upkeep are the overall expense total minus this player's own expense.
		int otherCosts = expenseTotal - getPlayerExpense(playerId);
		GameBase.setText(39, 35, formatWith(1651, String.valueOf(upkeep + otherCosts)));
		GameBase.setText(39, 36, formatWith(1640, String.valueOf(upkeep)));
		GameBase.setText(39, 37, formatWith(1653, String.valueOf(otherCosts)));
		GameBase.setVisible(39, 23, hasScore);
		GameBase.setVisible(39, 22, pendingLevel != -1);
		GameBase.setVisible(39, 59, hasScore);
		if (pendingLevel != -1) {
			int rate = getPlayerStat(playerId, 19);
			int turns;
			// With a rate of 0, turnsToComplete is not called and 0 turns is reported, which also
			// hides element 23 below.
			if (rate != 0) {
				turns = turnsToComplete(pendingLevel - currentPower, rate);
			} else {
				turns = 0;
			}
			GameBase.setVisible(39, 23, turns != 0 && currentPower < pendingLevel);
			GameBase.setText(39, 23, formatWith(1655, String.valueOf(turns)));
			// Example: power 40, rate 5 and target 60 read "40(+5)/60".
			GameBase.setText(39, 22,
					formatWith(1654, currentPower + "(" + "+" + rate + ")" + "/" + pendingLevel));
		} else {
			GameBase.setTextId(39, 23, levelIndex2 >= 5 ? 1657 : 1656);
		}
		// The five resource amounts go to elements 39 to 43, each labelled with text 1660 to 1664.
		for (int i = 0; i < 5; i++) {
			String amount = String.valueOf(getResourceAmount(playerId, i, true));
			GameBase.setText(39, i + 39, formatWith(1638, amount + " " + MathUtil.getText(i + 1660)));
		}
	}

	/**
	 * Scans every tile; an owned tile with improvement 0 costs 5 and any other improvement costs
	 * 10. With unlock 9, 20% is removed by integer division, so 45 becomes 45 - 9 = 36.
	 */
	private static int computeImprovementUpkeep() {
		int total = 0;
		for (int x = 0; x < boardHeight; x++) {
			for (int y = 0; y < mapRows; y++) {
				Tile tile = getTile(x, y);
				if (tile.owner == playerId && tile.improvement != -1) {
					total += tile.improvement == 0 ? 5 : 10;
				}
			}
		}
		if (isUnlocked(9)) {
			total -= total * 20 / 100;
		}
		return total;
	}

	/**
	 * Player stat 17 reduced by 30% when unlock 6 is held: 25 becomes 25 - 7 = 18, since 750 / 100
	 * truncates to 7.
	 */
	private static int computeUnitUpkeep() {
		int upkeep = getPlayerStat(playerId, 17);
		if (isUnlocked(6)) {
			upkeep -= upkeep * 30 / 100;
		}
		return upkeep;
	}

	/**
	 * Sums value 17 over every equipped slot and active mount of the player's combatant units,
	 * then removes 20% when unlock 8 is held.
	 */
	private static int computeItemUpkeep() {
		int total = 0;
		for (int i = 0; i < units.size; i++) {
			Unit unit = (Unit) units.items[i];
			if (unit.isCombatant() && isPlayerUnit(unit)) {
				for (int slot = 0; slot < unit.equipment.length; slot++) {
					if (unit.hasEquipment(slot)) {
						// The definition is chosen by slot index alone, so a given slot costs the
						// same on every unit.
						total += getDefinition(3, 4, slot, false).getValue(17);
					}
				}
				if (unit.mount != null && unit.mount.isActive()) {
					total += unit.mount.getValue(17);
				}
			}
		}
		if (isUnlocked(8)) {
			total -= total * 20 / 100;
		}
		return total;
	}

	/**
	 * Only entry 0 of the player's row is checked, and player is used directly as an array index.
	 */
	public static final boolean hasUniqueUnit(int unitType, int player) {
		if (uniqueUnits[player][0] == unitType) {
			return true;
		}
		return false;
	}

	public static final int getUniqueUnitValue(int unitType, int player) {
		if (hasUniqueUnit(unitType, player)) {
			return uniqueUnits[player][1];
		}
		return 0;
	}

	/**
	 * Category 3 starts at 1026, or 1073 when alternate, and type 25 adds playerId + 1, so type 25
	 * for player 2 gives 25 + 1026 + 3 = 1054. Category 4 adds 1122, a unique unit uses its stored
	 * id (+21 when alternate), and any other type adds 849 or 875.
	 */
	private static int getTextId(int category, int type, boolean alternate) {
		if (category == 3) {
			int textId = type + (alternate ? 1073 : 1026);
			if (type == 25) {
				textId += playerId + 1;
			}
			return textId;
		}
		if (category == 4) {
			return type + 1122;
		}
		if (hasUniqueUnit(type, playerId)) {
			short textId = uniqueUnits[playerId][2];
			if (alternate) {
				return textId + 21;
			}
			return textId;
		}
		return type + (alternate ? 875 : 849);
	}

	private static int getUnitTextId(Unit unit, boolean alternate) {
		return getTextId(unit.category, unit.getValue(4), alternate);
	}

	/**
	 * Uses the first of five rows whose level and unlock conditions hold. Example: row value 30
	 * over a cellStats entry of 120 gives 25, halved to 12 for player 16. Returns -1 when no row
	 * matches or hasScore is false.
	 */
	private static int calcPercent() {
		int percent = -1;
		for (int i = 0; i < 5; i++) {
			if (hasScore
					&& levelIndex2 >= intBufferT[(i << 2)]
					&& !isUnlocked(intBufferT[(i << 2) + 2])
					&& !isUnlocked(intBufferT[(i << 2) + 3])) {
				percent = ((intBufferT[(i << 2) + 1]) * 100) / cellStats[pendingIndex];
				if (playerId == 16)
					percent >>= 1;
				break;
			}
		}
		return percent;
	}

	static void refreshStats() {
		updateStatusPanel(true);
	}



	/**
	 * The flag only sets initDone; the panel in group 40 is written the same way either way.
	 */
	private static void updateStatusPanel(boolean controlSlot) {
		int totalSurplus = lastBonus - minimapX;
		GameBase.setVisible(40, 4, hasScore);
		GameBase.setVisible(40, 10, hasScore);
		if (pendingLevel != -1 && hasScore) {
			GameBase.setText(40, 4, "" + currentPower);
		} else {
			GameBase.setText(40, 4, "-");
		}

		// The marker digit after the budget is 3 for a deficit and 2 otherwise, and the shown size
		// is capped at 999, so budget 100 with surplus -12 reads 100\3(-12)\2.
		GameBase.setText(40, 2, 
				budget + "\\" + (totalSurplus < 0? 3: 2) + "(" + (totalSurplus < 0? "-": "+") + MathUtil.min(MathUtil.abs(totalSurplus), 999) + ")\\2");

		GameBase.setText(40, 5, formatWith(1632, saveSlot - 1  +""));

		GameBase.setText(40, 1, elapsedPerFrame + "");
		// The sign of dragState picks text 1630 for negatives and 1631 otherwise; only its
		// magnitude is printed.
		GameBase.setText(40, 6, formatWith(dragState < 0? 1630 : 1631, MathUtil.abs(dragState)+""));
		GameBase.setText(40, 3, 
				(counter < 0? "\\3" : "\\1") + counter + "\\2");

		// Mood 2 maps to frame 3, moods 3 and 4 to frame 4, and every other mood keeps frame 2.
		int face = 2;
		int mood = getMoodLevel();
		if (mood == 2)
		{
			face = 3;
		}else if(mood == 3 || mood == 4)
		{
			face = 4;
		}
		GameBase.setFrame(40, 9, face);

		if(controlSlot)
		{
			initDone = true;
		}
	}

	/**
	 * enqueueMessages reads labels.length and processQueue reads all six arrays, so neither may
	 * run again until these arrays are set.
	 */
	private static void clearBuffers() {

		labels = null;
		messageGroups = null;
		messagePriorities = null;
		messageTypes = null;

		messageKeys = null;
		messageElements = null;
	}

	/**
	 * Type 1 routes to group 60, type 4 to group 9 with element 3, and any other type to group 59.
	 * Text "A|B" becomes two entries with the same key, and pieces that arrive once the arrays are
	 * full are dropped.
	 */
	private static void enqueueMessages(int slotId, int type, int priority) {
		String message = lookupText(slotId, playerId);
		int from = 0, bar;
		String text;
		int groupId = 59;
		int element = 2;
		switch(type)
		{
		case 1:
			groupId = 60;
			element = 2;
			break;
		case 4:
			groupId = 9;
			element = 3;
			break;
		}
		// the text is split into several messages at each '|'
		do {
			bar = message.indexOf('|', from);
			boolean hasMore = bar != -1;

			text = hasMore? message.substring(from, bar): message.substring(from);
			// After the last piece bar is -1 and from resets to 0, but the loop stops before using
			// it.
			from = bar+1;
			if (queueEnd < labels.length-1) {
				queueEnd++;
				messageTypes[queueEnd] = (byte) type;
				messageKeys[queueEnd] = (short) slotId;
				labels[queueEnd] = text;
				messageGroups[queueEnd] = (byte) groupId;
				messagePriorities[queueEnd] = (byte) priority;
				messageElements[queueEnd] = (byte) element;

				// Only the first entry into an empty queue sets headPending, which makes
				// processQueue display it. Later entries wait behind the head.
				if (queueEnd == 0) {

					headPending = true;
					resetSlotFlags(29, true);
					resetSlotFlags(62, true);
				}
			}

			if (!hasMore) {
				break;
			}
		} while (true);	
	}

	/**
	 * In group 60 the priority is used as the frame, except that the current player's own id maps
	 * to frame 21; group 59 always gets frame 21.
	 */
	private static void showMessage(String text, int groupId, int slotId, int priority) {
		if(groupId == 60)
		{
			GameBase.setFrame(60, 1, priority == GameScreen.playerId? 21 : priority);
		}else if(groupId == 59)
		{
			GameBase.setFrame(59, 1, 21);
		}
		GameBase.setText(groupId, slotId, text);//set text, show message
	}


	/**
	 * Two phases: while headPending is set, the head is shown with an 8-second timer; later, once
	 * dragCancelled is set and eventType names the head's group, the head is popped.
	 */
	private static void processQueue() {
		if(choice != 1)
			return;
		if(queueReady())
			if(headPending)
			{
				startTimer(2, 1000 * 8, selectedIndex);
				showMessage(labels[0], messageGroups[0], messageElements[0], messagePriorities[0]);
				startSlot(messageGroups[0], 2);
				cooldownActive[1] = false;
				queueSilentAction(59, 1, false);

				GameBase.loadElement(41, 0);
				hasPendingInput = GameBase.elementFrame == 3 || GameBase.elementFrame == 6;
				if(hasPendingInput)
				{
					GameBase.setEnabled(41, 0, false);
					GameBase.setFrame(41, 0, GameBase.elementFrame+2);
				}
				headPending = false;
			}else // are messages ready for action?
			if( dragCancelled && eventType == messageGroups[0])
			{
				lastMessageKey = messageKeys[0];
				// The decrement comes before the shift, so a value below 0 here means the popped
				// entry was the only one and the cleanup branch runs.
				queueEnd--;
				if(queueEnd >= 0)
				{

					byte oldType = messageTypes[0];
					byte oldGroup = messageGroups[0];
					// Shifts every entry left by one. The last slot keeps its old copy, which sits
					// past queueEnd until the next enqueue overwrites it.
					for(int i=0;i<labels.length-1; i++)
					{
						labels[i] = labels[i+1];
						messageGroups[i] = messageGroups[i+1];
						messagePriorities[i] = messagePriorities[i+1];
						messageTypes[i] = messageTypes[i+1];
						messageKeys[i] = messageKeys[i+1];
						messageElements[i] = messageElements[i+1];
					}

					showMessage(labels[0], messageGroups[0], messageElements[0], messagePriorities[0]);
					// The slot is restarted only when the new head has a different type;
					// completeSlot runs only if the group did not change with it.
					if(oldType != messageTypes[0])
					{
						if(oldGroup == messageGroups[0])
						{
							completeSlot(oldGroup);

						}
						resetSlotFlags(oldGroup, false);// reset
						startSlot(messageGroups[0], 2);
						queueAction(59, 1);
					}
					startTimer(2, 1000*8, selectedIndex);

				}else{
					resetSlotFlags(messageGroups[0], false);
					cooldownActive[1] = true;
					finishSlot(62);
					if(hasPendingInput)
					{
						GameBase.loadElement(41, 0);
						GameBase.setEnabled(41, 0, true);
						// Subtracting 2 restores the frame that was raised by 2 when the head was
						// shown.
						GameBase.setFrame(41, 0, GameBase.elementFrame-2);
					}
				}
			}
	}


	private static boolean queueReady() {
		// Also true with an empty queue as long as group 59 is hidden.
		if ( choice == 1 && (queueEnd >=0 || !GameBase.isGroupVisible(59))) {
			return true;
		}

		return false;
	}

	private static void clearLists() {
		secondaryEntities.clear();
		tertiaryEntities.clear();
	}

	/**
	 * Existing shading is kept and shade is only added. Every tile loses its highlight, then tiles
	 * within range of each same-owner combatant are highlighted and unshaded. The range is always
	 * the passed unit's value 10, not each other unit's own value.
	 */
	private static void highlightReachable(Unit unit, boolean shade) {
		long time = System.currentTimeMillis();
		animating = true;
		for (int x = 0; x < GameScreen.boardHeight; x++)
			for (int y = 0; y < GameScreen.mapRows; y++) {
				Tile to;
				(to = getTile(x, y)).shaded = (to.shaded || shade);
				to.highlighted = false;
			}
		int baseRange = unit.getValue(10);
		Unit otherUnit;
		for (int i = 0; i < units.size; i++) {
			if ((otherUnit = (Unit) units.items[i]).isCombatant() && sameOwner(otherUnit, unit)) {
				fillTilesInRange(otherUnit.column, otherUnit.row, openList, baseRange, true);
				for (int k = 0; k < openList.size; k++) {
					Tile tile;
					(tile = (Tile) openList.items[k]).highlighted = true;
					tile.shaded = false;
				}
			}
		}
		new StringBuffer().append("Highlight tiles ").append(System.currentTimeMillis() - time);
		
		needsRedraw3 = dirty2 = true;
	}

	public static final void fillTilesInRange(int targetX, int targetY, ObjectList list, int rangeLimit, boolean sizeLimit) {
		list.clear();// reset list
		// With rangeLimit 0 the list holds only the origin; each ring r adds up to 6r tiles, so
		// range 2 gives at most 1 + 6 + 12 = 19 tiles.
		list.add(getTile(targetX, targetY));// origin tile
		for (int ring = 1; ring <= rangeLimit; ring++) {
			addRingTiles(targetX, targetY, list, ring);// add tiles on board to list
		}
	}

	// walks the ring of tiles at distance r around (i, j)
	private static void addRingTiles(int i, int j, ObjectList ringList, int r) {
		// Starts r rows away at (i, j + r) and walks r steps in each of six directions, beginning
		// at direction index 2. toCellOffset is given the current column, so each step's offset
		// may depend on it; edge tiles are skipped.
		int offsets[] = cellBuffer;
		int j2 = j + r;
		int i2 = i;
		int directionIndex = 2;
		for (int direction = 0; direction < 6; direction++) {
			for (int step = 0; step < r; step++) {
				toCellOffset(i2, directionIndex % 6, offsets);
				i2 += offsets[0];
				j2 += offsets[1];
				if (!isEdgeTile(i2, j2)) {
					ringList.add(getTile(i2, j2));
				}
			}
			directionIndex++;
		}
	}

	private static void resetTileFlags() {
		animating = false;
		for (int x = 0; x < GameScreen.boardHeight; x++)
			for (int y = 0; y < GameScreen.mapRows; y++) {
				Tile tile = getTile(x, y);
				// Sets every tile as highlighted again, so isSelectable then limits choice only by
				// walkability and edges.
				tile.highlighted = true;
			}

	}

	private static boolean isSelectable(Tile tile) {
		return tile.isWalkable() && !isEdgeTile(tile.column, tile.row) && tile.highlighted;
	}

	/**
	 * The first unit owned by another, non-hostile player decides the owner; with none, the city
	 * owner does. A non-hostile foreign owner gets a prompt with the tile kept in pendingTile.
	 * Anything else moves selectedUnit at once, so selectedUnit must be set.
	 */
	private static void selectTile(int x, int y) {
		Tile tile = getTile(x, y);
		tile.collectUnits(candidateList);
		int ownerId = -1;
		for (int i = 0; i < candidateList.size; i++) {
			Unit unit = (Unit) candidateList.items[i];
			int roleId;
			if ((roleId = unit.getOwner()) != GameScreen.playerId && 
					!isRoleHostileByDiplomacy(GameScreen.playerId, roleId)) {
				ownerId = roleId;
				break;
			}
		}

		if(ownerId == -1)
		{
			ownerId = tile.getCityOwner();
		}
		if(ownerId != -1 && ownerId != GameScreen.playerId && 
				!isRoleHostileByDiplomacy(GameScreen.playerId, ownerId))
		{
			// currentLevel holds the foreign owner id while the prompt for pendingTile is open.
			currentLevel = ownerId;
			pendingTile = tile;
			pendingUnit = null;
			addSlot(34, true);
			showMessageBox(20, 4, (String) null);

		}else{
			releaseSlot(tile);
		}
	}

	private static void releaseSlot(Tile tile) {
		// toggle slot
		boolean isPartisan = selectedUnit.getValue(4) == 22;
		int slotValue = isPartisan? 1: 0;

		for(int i=0; i<2; i++)
		{
			if(buffer[i] == slotValue)
			{
				buffer[i] = -1;
				slotValues[i] = 0;
				break;
			}
		}
		refreshActionSlots();
		// Runs once: element 3 of group 38 is turned off when slot 0 is free but slot 1 is still
		// used.
		for(int i=0; i<1; i++)
		{
			if(buffer[0] == -1 && buffer[1] != -1)
			{
				GameBase.setActive(38, 3, false);
			}
		}

		if(isPartisan)
			flagR = true;
		else
			flagS = true;
		// The move happens before clearSelection because it goes through selectedUnit.
		selectedUnit.moveTo(tile);
		clearSelection();
	}
	public static void moveUnit(Tile tile, Unit unit) {

		// Units with value 4 equal to 22 hit every unit within one tile; any other unit resolves
		// normal combat and moves only onto a triggered tile.
		boolean isPartisan = unit.getValue(4) == 22;
		if(isPartisan)
		{
			collectTiles(tile.column, tile.row, openList, 1);
			for(int i=0; i<openList.size; i++)
			{
				Tile adjacentTile = (Tile) openList.items[i];
				selectAndMove(adjacentTile, false);
				getTile(adjacentTile.column, adjacentTile.row).needsRedraw =true;
				markCellAndNeighborsDirty(adjacentTile.column, adjacentTile.row);
			}
			updateActiveIds();
			collectTiles(tile.column, tile.row, openList, 1);
			for(int i=0; i<openList.size; i++)
			{
				Tile near = (Tile) openList.items[i];
				near.collectUnits(candidateList);
				for(int j=0; j<candidateList.size; j++)
				{
					Unit other = (Unit) candidateList.items[j]; 
					int damage = 0;

					if(other.isCombatant())
					{
						int prestige = other.getValue(1);
						// Combatants take half of value 8, at least 2, so value 9 gives 4 and
						// value 3 gives 2. Value 1 drops by the same amount but never below 1.
						damage = MathUtil.max(other.getValue(8) / 2, 2);
						other.addValue(1, -damage);
						other.setValue(24, 0);
						// cap to min level
						if(other.getValue(1) < 1)
						{
							other.setValue(1, 1);
						}
						// calc adj experience
						other.setValue(25, other.computeExperience());
						addSlot(33, false);
						// The difference is the real drop after the floor, e.g. 3 with damage 4
						// falls to 1 and adds 2. It goes to buildQueue[0] for player units and
						// buildQueue[1] for others.
						int diff = prestige - other.getValue(1);
						int side = isPlayerUnit(other)? 0 : 1;
						buildQueue[side] += diff;
					}else{
						damage = computeDamage(unit, other);
					}

					// Value 8 is stored floored at 0. A survivor gets a floating "-damage" label
					// above its bounds, while a category 0 unit reduced to 0 is removed.
					int points = other.getValue(8)- damage;
					other.setValue(8, MathUtil.max(points, 0));
					if(points > 0)
					{	
						other.computeBounds(boundsBuffer, other.screenX, other.screenY);
						addMessage("-"+damage, other.screenX, other.screenY - boundsBuffer[3], 3, 255,
								3, 0, false);
					}else if(other.category == 0)
					{
						removeUnit(other);
					}

					if(isPlayerUnit(other))
					{
						// Player losses are reported for category 1 only when destroyed, but for
						// category 0 on every hit.
						if(other.category == 1)
						{
							if(points <= 0)
								reportUnitLoss(4, other);
						}else if(other.category == 0)
						{
							reportUnitLoss(3, other);
							addSlot(19, false);
						}
					}else{
						addSlot(29, false);
					}
				}
			}

			// A non-player attacker raises slot 32; a player attacker raises slot 31 and also
			// increments dropPriority.
			if(!isPlayerUnit(unit))
			{
				addSlot(32, false);
			}else{
				addSlot(31, false);
				dropPriority++;
			}
		}else{
			resolveCombat(tile, unit);	
			if(tile.isTriggered())
				selectAndMove(tile, true);
		}

	}


}
