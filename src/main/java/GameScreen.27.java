/**
 * Holds the shared static state and the phase handlers for several game screens: a scrolling list
 * that rates queued players against the player, a two-way tier choice, a drifting text panel, and
 * a start screen driven by Renderer. Each screen handler takes a phase, where 0 builds state, 1
 * releases it, 2 handles input and 3 paints, so phase 0 must run before phases 2 and 3 read the
 * fields it fills. Trigger checks scan the entities, secondaryEntities and particleList lists
 * using key/value rows from entryTable. tileFlags is a small queue of ids that is filled by
 * addToQueue, cycled by nextQueued and read by the list screen. Sounds are loaded one flagged
 * entry at a time, released by flag, and played on channel 0 under priority rules.
 */
public final class GameScreen extends GameBase
{
    public static int selectedIndex = -1;

    /**
     * Read when the list screen is destroyed: its row arrays are freed only when this equals 8.
     */
    private static int pendingState = -1;

    /**
     * The list screen builds its rows only when this equals 8.
     */
    public static int deviceType = -1;

    private static boolean inputLocked;

    private static boolean needsRedraw;

    private static int[][] resourceFlags;

    private static int pendingAction;

    private static final int[][] levelOrder = new int[][] {
        new int[] { 
            0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 
            5, 12
        }, 
        new int[] { 
            0, 1, 7, 12, 14, 13, 23, 16, 17, 15, 
            22, 24, 20, 18, 19, 21, 25
        }
    };

    private static boolean ready;

    private static byte[][] dataTableB;

    private static int healthBonus;

    private static int animIndex;

    private static int frameIndex;

    private static int animFrame2;

    private static int cursorX;

    private static int cursorY;

private static short[] cellStats;

private static int[] scratchInts;

public static short[] powerFlags;

    private static short[] balanceTable = new short[] {
        ((short)-4000), ((short)-2000), 30, -2000, -250, 20, -250, 1250, 10, 1250, 
        1700, 4, 1700, 1905, 2, 1905, 32767, 1
    };

    private static short[] bossSpawnTable = new short[] { 
        ((short)-4000), -2000, 250, 1250, 1700, 1905, 1980
    };

        private static byte[] costs = new byte[] {
        1, 1, 1, 2, 3, 4, 5
    };

private static boolean dirty;

private static short[][] entryTable;

private static ObjectList entities = new ObjectList();

public static ObjectList particleList = new ObjectList();

        private static Sprite[] imageBank = new Sprite[4];

        private static boolean built = false;

    public static short[] touchBuffer = new short[4];

    private static int animFrame;

        public static int playerId;

public static int currentId;

private static int cycleIndex;

    public static int currentPower;

public static int levelIndex2;

/**
 * Queue of ids, where -1 marks a free slot. addToQueue fills the first free slot, and nextQueued
 * wraps back to slot 0 when it reaches a free slot or the end.
 */
private static byte[] tileFlags = new byte[27];

    private static boolean hasFocus;

private static boolean paused = false;

    private static int groupOneSize = 1;

    private static int groupTwoSize = 2;

    private static int groupCount = 3;

        private static boolean busy;

        private static int energyLevel;

        private static boolean flagE;

        private static short[] scoreTable;

    private static byte[] byteBuffer;

    private static ObjectList secondaryEntities = new ObjectList();

    private static ObjectList tertiaryEntities = new ObjectList();

    private static boolean cachedFlag;

    private static boolean gameOver;

        private static byte[][] aiData;

private static int activePlayer;

        private static boolean dragging;

private static boolean buttonHeld;

private static boolean initDone;

private static int[] blocked3;

        private static boolean cancelPressed;

    private static boolean busyFlagA;

    private static int eventType;

    private static int eventKey;

    private static byte[] ownerBytes;

    private static byte[] bytes;

    private static short[] hpTable;

        private static short[] costTable;

        private static short[] hpTable2;

    private static int currentIndex;

        private static boolean canBuild;

        /**
         * One row per id. sumActiveCounts adds up the rows of queued ids.
         */
        public static short[][] deathStats;

static boolean needsRedraw2;

    private static int itemCount;

    private static int selectedItem;

    private static int itemHeight;

    private static int scrollOffset;

private static int prevScrollOffset;

        private static byte[] itemIds;

    private static byte[] itemLevels;

    private static byte[] extraSaveData;

    private static int listHeight;

    /**
     * Lowest allowed scrollOffset: zero when the rows fit, otherwise negative.
     */
    private static int maxScroll;

    private static byte[] unlockedTiers;

    private static int powerThreshold;

    /**
     * Flat table of 4 ints per option, read by updateLevelMenu for 5 options.
     */
    private static int[] tierOptions;

    private static int leftTier;

    private static int rightTier;

    private static int currentTier;

    /**
     * Bound on dragVelocity in both directions. The info screen starts drifting at a quarter of
     * it.
     */
    private static int maxDrag;

    private static String[] menuLabels;

            private static int panelX;

    private static int panelY;

    private static int panelW;

private static int panelH;

private static int dragVelocity;

    private static int textY;

        private static int textHeight;

    private static boolean isBuyMode;

    private static int dragStartY;

    private static Sprite cursorSprite;

        private static boolean exitPending;

    private static boolean loaded;

    private static boolean actionSent;

    private static int activeSlotA;

    /**
     * Sums every entry in the deathStats rows of ids that are in the queue, leaving out playerId
     * and id 4. For example, if ids 2 and 5 are queued with rows {1, 2} and {3}, the result is 6.
     */
    private static int sumActiveCounts() {
        int count = 0;

        for (int i = 0; i < deathStats.length; i++) {
            if (!isQueued(i) || (i == playerId) || (i == 4)) {
                continue;
            }

            for (int j = 0; j < deathStats[i].length; j++) {
                count += deathStats[i][j];
            }
        }

        return count;
    }

/**
 * For kind 1, the required count (param 0) is decremented once per matching unit, and the
 * trigger holds when it reaches zero. A count of zero or less is met even with no units. Any other
 * kind is met by one matching particle owned by playerId.
 */
private static boolean hasMatchingTrigger(int slot, int cmpTgt, int kind)
{
    // Kind 1 reads its type filter from key 3, and any other kind reads it from key 5. A missing
    // key throws from findTriggerParam.
    int typeFilter = findTriggerParam((kind == 1)? 3:5,slot, 1);
    int attackType = 0, required = 0, owner = 0;
	
		if (kind == 1)
		{
			required = findTriggerParam(0, slot, 1);
			attackType = findTriggerParam(6, slot, 1);
			owner = findTriggerParam(2, slot, 1);
				
			// When attackType is 5, the scan uses secondaryEntities and drops the property-34
			// filter.
			if (attackType == 5)
			{
				for (int i = 0; i < secondaryEntities.count; i++)
				{
					Unit unit = (Unit)(secondaryEntities.items[i]);
					// A typeFilter of -1 means property 4 is not filtered.
					boolean typeMatches = (typeFilter != -1)? (unit.getProperty(4) == typeFilter):true;
					if (!typeMatches) continue;
					if (unit.type != kind) continue;
					if ((unit.getProperty(0)) != owner) continue;
					required--;
				}
			}
			else
			{
				for (int i = 0; i < entities.count; i++)
				{
					Unit unit = (Unit)(entities.items[i]);
					boolean typeMatches = (typeFilter != -1)? (unit.getProperty(4) == typeFilter):true;
					// An attackType of -1 skips this filter. An attackType of 6 accepts any non-zero property
					// 34; any other value needs an exact match.
					boolean attackMatches = (attackType != -1)? ((attackType == 6) && (unit.getProperty(34) != 0)) || ((unit.getProperty(34) == attackType)):true;
					if (!typeMatches) continue;
					if (!attackMatches) continue;
					if (unit.type != kind) continue;
					if ((unit.getProperty(0)) != owner) continue;
					required--;
				}
			}
			if (required <= 0)
				return true;
			else
				return false;
		}
		else
		{
			// Here the owner must be playerId rather than parameter 2, and the first match ends
			// the scan.
			for (int i = 0; i < particleList.count; i++)
				{
					Unit unit = (Unit)(particleList.items[i]);
					boolean typeMatches = (typeFilter != -1)? (unit.getProperty(4) == typeFilter):true;
					if (typeMatches)
						if (unit.type == kind)
							if ((unit.getProperty(0)) == playerId)
								return true;
				}
			return false;
		}
}

private static int findTriggerParam(final int key, final int entryId, int index)
{
	try
	{
		short[] entry = entryTable[entryId];
		// The post-increment moves index past the count, so the loop starts at the first key.
		int pairCount = entry[index++];
		// entryTable[entryId][index] holds a pair count, followed by that many key/value pairs.
		// With index 1 and entry = {x, 2, 3, 7, 5, 9}, pairCount is 2, so slots 2 and 4 are scanned and
		// key 5 returns 9. A missing key, or an index past the row, is rethrown unchecked.
		for (int i = index; i < (index + (pairCount << 1)); i+=2)
		{
			if (entry[i] == key)
				return entry[i + 1];
		}
		throw new Exception("Can't find trigger param");
	}
	catch (Throwable t)
	{
     throw rethrowUnchecked(t);
	}
}

/**
 * Clears needsRedraw2, then refreshes attackReady for each active unit that passes isPlayerUnit.
 */
public static void processEntities()
{
	needsRedraw2 = false;
	for (int i = 0; i < entities.count; i++)
	{
		Unit unit = (Unit)(entities.items[i]);
		if (!unit.isActive()) continue;
		if (!isPlayerUnit(unit)) continue;
		updateEntityState(unit);
	}
}
public static void updateEntityState(Unit entity)
{
	// When it is not the player's turn, attackReady keeps its earlier value.
	if (currentId != playerId) return;
	// A unit is ready only if attackTargets finds something for mode 1 and its y is positive.
	if (attackTargets(entity, 1, null) && (entity.y > 0))
		entity.attackReady = true;
	else
		entity.attackReady = false;
}

/**
 * The scan returns on the first match or the first free slot, so an id is found only if it sits
 * before the first -1. A full queue ignores new ids. Id 21 is swapped into slot 0: {3, 5, -1}
 * becomes {21, 5, 3}.
 */
private static final void addToQueue(int id)
{
    for (int i = 0; i < tileFlags.length; i++)
    {
        if (tileFlags[i] == id)
            return;

        if (tileFlags[i] == -1)
        {
			tileFlags[i] = (byte)id;

			if (id == 21)
			{
				byte tmp = tileFlags[0];
				tileFlags[0] = (byte)id;
				tileFlags[i] = tmp;
			}

            return;
        }
    }
}

/**
 * Advances cycleIndex and returns the id there. On a free slot or at the end it restarts at slot
 * 0. With {3, 5, -1} and cycleIndex 1, slot 2 is free, so the result is 3 and cycleIndex becomes
 * 0. If slot 0 is free the result is -1.
 */
private static final int nextQueued()
{
    if (++cycleIndex >= tileFlags.length)
        cycleIndex = 0;

    byte id = tileFlags[cycleIndex];

    if (id == -1)
    {
        cycleIndex = 0;
        id = tileFlags[cycleIndex];
    }   

    return id;
}

/**
 * Unlike addToQueue, this checks every slot, including slots after a free one.
 */
private static boolean isQueued(int id)
{
    for (int i = 0; i < tileFlags.length; i++)
    {
        if (tileFlags[i] == id)
            return true;
    }

    return false;
}

    private static void updateMainMenu(int phase)
{
    switch(phase)
    {
        case 0:
            restoreSlotState();
            initScene(8);

            startSlot(61, 2);

            startSlot(62, 2);

            startSlot(35, 4);
            // Two passes over the first 21 queue slots. The first counts the rows so the arrays
            // can be sized, and the second fills them.
            if (deviceType == 8)
            {
                itemCount = 0;

                for (int i = 0; i < 21; i++)
                {
                    byte player = tileFlags[i];

                    // The player's own id is always kept. Other ids are dropped when they are -1,
                    // 4, or lack flag 2.
                    if ((player != playerId) && ((player == -1) || (player == 4) || (!hasFlag(player, 2))))
						continue;

                    itemCount++;
                }

                itemIds = new byte[itemCount];
                itemLevels = new byte[itemCount];
                extraSaveData = new byte[itemCount];

                itemCount = 0;
                selectedItem = 0;

                fetchElementRect(36, 0);

                itemHeight = rectH;

                prevScrollOffset = (scrollOffset = 0);

                for (int i = 0; i < 21; i++)
                {
                    byte player = tileFlags[i];

                    // The test matches the counting pass, so itemCount never passes the array
                    // sizes.
                    if ((player != playerId) && ((player == -1) || (player == playerId) || (player == 4)
						|| (!hasFlag(player, 2))))
						continue;

                    itemIds[itemCount] = player;
                    // The unit count is cast to byte for storage.
                    itemLevels[itemCount] = (byte)countUnitsOf(player);


					{
						int theirCost = sumCost(player, false, true, true, true, true, true, true);
						int ownCost = sumCost(playerId, false, true, true, true, true, true, true);

						if (theirCost > ownCost)
						{
							// The rating compares the unit's cost sum with the player's. With ownCost =
							// 100: above 200 gives 4, 121..200 gives 3, and 101..120 gives 2. It
							// is then an offset into the strings from 1582.
							if (theirCost > ((ownCost * 12) / 10))
								extraSaveData[itemCount] = (theirCost > (ownCost << 1))? (byte)4:(byte)3;
							else
								extraSaveData[itemCount] = (byte)2;
						}
						else
						{
							// Again with ownCost = 100: 80..100 gives 2, 40..79 gives 1 and below 40
							// gives 0. Integer division truncates each threshold.
							extraSaveData[itemCount] = (theirCost < ((ownCost * 8) / 10))? (theirCost < ((ownCost * 4) / 10))? (byte)0:(byte)1:(byte)2;
						}
					}

                    itemCount++;
                }

                fetchElementRect(35, 12);
                listHeight = rectH;

				// This is zero when the rows fit and negative otherwise. For example, 5 rows of 40
				// in a 150-high list give -50. scrollOffset stays within [maxScroll, 0].
				maxScroll = MathUtil.min((-((itemHeight * itemCount) - listHeight)),0);

                // The scroll elements 5 and 8 appear only when the rows overflow the list.
                boolean show = (maxScroll != 0);

                setElementVisible(35, 5, show);
                setElementVisible(35, 8, show);

                // Button 11 needs a selected row that is not the player, plus canBuild. Element 4
                // shows only when the list is empty.
                show = ((itemCount > 0) && (itemIds[selectedItem] != playerId) && (canBuild));

                setElementVisible(35, 4, itemCount < 1);
                setElementVisible(35, 11, show);

                refreshLayout(35);

                setElementTextId(35, 3, 1579);

                return;
            }
        break;

        case 1:
            {// on destroy
				if (pendingState == 8)
                {
                    itemIds = null;
                    itemLevels = null;
                    extraSaveData = null;
                }

                resetSlotFlags(35, false);
            }
            break;

        case 2: // onCommand
            // Confirm saves the slot state under selectedIndex and leaves for screen 14.
            if (isConfirmPressed())
            {
                saveSlotState(selectedIndex);

                warnIfNotReady();

                switchScreen(14, true, true);
                return;
            }

            if (busyFlagA)
            {
                // Key 11 makes the selected row's id the activePlayer and runs the current script
                // step. Key 10 goes back to screen 8.
                if ((eventType == 35) && (eventKey == 11))
                {
                    activePlayer = itemIds[selectedItem];
                    executeScriptStep(currentIndex, aiData[currentIndex][1]);
                    queueAction(30, 1);

                    return;
                }  


                if ((eventType == 35) && (eventKey == 10))
                {
                    switchScreen(8, true, true);
                    queueAction(30, 1);

                    return;
                }

                break;
            }

            fetchElementRect(35, 12);

            if (MathUtil.isPointerInRect(rectX, rectY, rectW, rectH))
            {
                if (MathUtil.isPointerDragged())
                {
					// The pointer delta is added to scrollOffset, which is then clamped to
					// [maxScroll, 0].
					if ((scrollOffset += (MathUtil.pointerY - MathUtil.lastPointerY)) < (maxScroll))
					{
						scrollOffset = maxScroll;
						break;
					}
					else
					{
						if (scrollOffset > 0)
						{
							scrollOffset = 0;
							break;
						}
					}
                    break;
                }
                if (MathUtil.isPointerReleased())
                {
                    // A release counts as a tap only if the scroll moved less than 10 since the
                    // last release. The row index adds back the scroll. With rectY 100,
                    // scrollOffset -50, pointerY 170 and itemHeight 40, the row is (170 - 50) / 40
                    // = 3.
                    if (MathUtil.abs((prevScrollOffset - scrollOffset)) < 10)
                    {
                        fetchElementRect(35, 12);

                        int row = (MathUtil.pointerY - (rectY + scrollOffset)) / itemHeight;

                        // Rows past the end of the list, in the empty space below the last item,
                        // are ignored.
                        if (row < itemIds.length)
                        {
							queueAction(30, 1);

                            selectedItem = row;

                            refreshLayout(35);
                        }
                    }

                    // Updated on every release, so the next tap test measures from here.
                    prevScrollOffset = scrollOffset;
                    break;
                }
            }

            break;

        case 3: // on paint
            saveClipRect();

            // Rows are clipped to element 13 and drawn with layout 36, each itemHeight below the
            // last and shifted by scrollOffset.
            clipToElement(35, 13);
            fetchElementRect(35, 12);

            int x = rectX;
            int y = rectY;

            for (int i = 0; i < itemCount; i++)
            {
				byte id = itemIds[i];
				setElementFrame(36, 6, id);
				setElementFrame(36, 7, id);
				setElementVisible(36, 7, true);
				// Element 8 uses frame 1 when isFlagUnset holds for the id. It is hidden on the
				// player's own row.
				setElementFrame(36, 8, (isFlagUnset(id)) ? (1) : (0));
				setElementVisible(36, 8, (id != playerId));

				String name = formatPair(91, (id + 138));
				String desc = formatPair(159, (id + 160));

				setElementText(36, 9, name);
				setElementText(36, 10, desc);
				setElementText(36, 11, formatWith(1580, ("" + itemLevels[i])));

				// The player's own row shows string 1588 in style 1. Other rows show the rating
				// string 1582 plus the value from extraSaveData.
				if (id == playerId)
				{
					setElementStyle(36, 12, 1);
					setElementText(36, 12, MathUtil.getString(1588));
				}
				else
				{
					setElementStyle(36, 12, 0);
					setElementText(36, 12, MathUtil.getString(1582 + extraSaveData[i]));
				}

				// Five weights per row go into text elements 18 to 22, with their icons 13 to 17
				// shown.
				for (int j = 0; j < 5; j++)
				{
					int weight = weightAt(id, j, false);
					setElementText(36, (j + 18), formatWith(1638, (weight + " " + MathUtil.getString(1660 + j))));
					setElementVisible(36, (j + 18), true);
					setElementVisible(36, (j + 13), true);
				}

				setElementVisible(36, 2, i == selectedItem);
				setElementVisible(36, 3, i == selectedItem);

				drawLayout(MathUtil.graphics, 36, x, (y + scrollOffset) + (i * itemHeight));
			}


            restoreClipRect();

            int percent = 0;

            // The guard avoids dividing by zero. With scrollOffset -25 and maxScroll -50, the
            // scrollbar gets 50 percent.
            if (maxScroll != 0)
                percent = MathUtil.abs(((scrollOffset * 100) / maxScroll));

            {
				// Rechecked on each paint, so button 11 follows the current selection and
				// canBuild.
				boolean enabled = ((itemCount < 1))? false:(itemIds[selectedItem] != playerId) && (canBuild);

                setElementVisible(35, 11, enabled);
                if (!(itemCount < 1))
                    drawScrollbar(35, 5, percent); 
            }

            break;
    }
}

    public static boolean isUnlocked(int tier)
{
	// Only indices 0..9 can be unlocked, and 1 in unlockedTiers marks an unlocked one.
	if (tier >= 10) return false;
	return unlockedTiers[tier] == 1;
}

    private static void updateLevelMenu(int phase)
{
    switch(phase)
    {
    case 0:
        restoreSlotState();
        initScene(10);

        startSlot(44, 4);

        startSlot(61, 2);

        // tierOptions holds 4 ints per option: column 0 is the minimum levelIndex2, and columns 2
        // and 3 are the two tiers offered. The first option whose level and power conditions are
        // met and whose tiers are both still locked is chosen. If none qualifies, leftTier and
        // rightTier keep their earlier values.
        for (int option = 0; option < 5; option++)
        {
            if (!(levelIndex2 >= tierOptions[(option << 2) + 0])) continue;
            // The power test does not depend on the option, so when it fails no option qualifies.
            if (!(currentPower >= powerThreshold)) continue;
            if (isUnlocked(tierOptions[(option << 2) + 2]) || isUnlocked(tierOptions[(option << 2) + 3])) continue;

            leftTier = tierOptions[(option << 2) + 2];
            rightTier = tierOptions[(option << 2) + 3];

            break;
        }

        setElementTextId(44, 5, 1590 + leftTier);
        setElementTextId(44, 12, 1590 + rightTier);
        setElementTextId(44, 6, 1600 + leftTier);
        setElementTextId(44, 13, 1600 + rightTier);
        setElementTextId(44, 7, 1610 + (leftTier << 1));
        setElementTextId(44, 8, 1611 + (leftTier << 1));
        setElementTextId(44, 14, 1610 + (rightTier << 1));
        setElementTextId(44, 15, 1611 + (rightTier << 1));
        setElementFrame(44, 4, leftTier << 1);
        setElementFrame(44, 11, rightTier << 1);
        // The highlight starts on the left option.
        currentTier = leftTier;
        updateTierSelection();
        break;

    case 2: // onCommand
        if (isConfirmPressed())
        {
            saveSlotState(selectedIndex);

            warnIfNotReady();

            switchScreen(14, true, true);
            return;
        }

        if (busyFlagA)
        {
            switch(eventKey)
            {
            case 4:
                // Choosing the option that is already highlighted does nothing and plays no sound.
                if (!(currentTier != leftTier)) break;

                currentTier = leftTier;
                updateTierSelection();

                queueAction(30, 1);
                break;
            case 11:
                if (!(currentTier != rightTier)) break;

                currentTier = rightTier;
                updateTierSelection();

                queueAction(30, 1);
                break;
            case 18:
                {
                    // The choice unlocks the tier. The power threshold is then
                    // recomputed, so the next offer depends on it.
                    unlockedTiers[currentTier] = 1;

                    computeWeights(playerId);

                    // Tier 3 also sets properties 12 and 31 to 10 on the player's eligible units
                    // that are not active.
                    if (currentTier == 3)
                    {
                        for (int i = 0; i < entities.count; i++)
                        {
                            Unit unit = (Unit)(entities.items[i]);
                            if (!isPlayerUnit(unit)) continue;
                            if (!(unit.isEligible())) continue;
                            if (unit.isActive()) continue;

                            unit.setProperty(12, 10);
                            unit.setProperty(31, 10);
                        }
                    }

                    powerThreshold = calcPercent();

                    updateStatusPanel(true);

                    initDone = true;
                }
                // falls through to close the menu

            case 19:
                queueAction(30, 1);

                switchScreen(8, true, true);
            
                break;
            }
            return;
        }
        break; 

    case 3: // onPaint
        drawLayout(MathUtil.graphics, 44, 0, 0);
        break;
    }
}

    /**
     * Moves the highlight elements 2 and 3 to the y of the chosen option's element, 4 for left or
     * 11 for right.
     */
    private static void updateTierSelection()
{
    fetchElementRect(44, (currentTier == leftTier)? 4:11);

	int y = rectY;

    setElementY(44, 2, y);
    setElementY(44, 3, y);
}

    private static void updateInfoScreen(int phase)
{
    switch(phase)
    {
    case 0:
        cursorSprite = imageBank[0];

        setElementVisible(63, 7, !isBuyMode);
        setElementVisible(63, 8, isBuyMode);

        cursorSprite.setPalette(3);
        // The positive start speed makes textY fall on each command, so the text drifts upward by
        // itself.
        dragVelocity = (maxDrag >> 2);

        fetchElementRect(63, 4);

        panelX = rectX;
        panelY = rectY;
        panelW = rectW;
        panelH = rectH;

        // The text starts just below the panel and scrolls into view.
        textY = panelY + panelH;
        textHeight = 0;

        // One label per string id from 902 to 1021, 120 in all. A missing string becomes empty so
        // that wrapping and drawing still work.
        menuLabels = new String[(1022 - 902)];

        {
            int n = 0;

            for (int k = 902; k < 1022; k++, n++)
            {
                menuLabels[n] = MathUtil.getString(k);

                if (menuLabels[n] == null)
                    menuLabels[n] = "";

                // Label 904 gets the MIDlet-Version application property appended.
                if (k == 904)
                    menuLabels[n] += " " + GloftCIVI.instance.getAppProperty("MIDlet-Version");

                // textHeight is the total wrapped height of all labels, used to know when the text
                // has fully left the panel.
                textHeight += cursorSprite.wrapText(menuLabels[n], rectW, false)[0] * (cursorSprite.getLineHeight() + cursorSprite.getLineSpacing());
            }
        }

        initScene(18);

        startSlot(63, 4);

        dragStartY = -1;
    break;

    case 1: // on destroy
        menuLabels = null;
        break;

    case 2: // onCommand
        // Wraps the text around. Once it is fully below the panel it jumps to just above, and once
        // it is fully above it restarts at the bottom.
        if (textY > panelY + panelH)
			textY = (panelY - textHeight);
        else if (textY + textHeight < panelY)
			textY = panelY + panelH;

        getElementRect(63, 4, touchBuffer, 0, 0);

        // A press over the panel records the pointer and stops the drift. A release turns the drag
        // distance into speed, clamped to plus or minus maxDrag: from 200 to 150 with maxDrag 20
        // gives 20. While held, the text follows the pointer.
        if (testRect(touchBuffer, 0))
        {
            dragStartY = MathUtil.pointerY;

            dragVelocity = 0;
        }
        else if (MathUtil.isPointerReleased() && dragStartY != -1)
        {

            if ((dragVelocity = dragStartY - MathUtil.pointerY) > maxDrag)
                dragVelocity = maxDrag;
            else if (dragVelocity < -maxDrag)
                dragVelocity = -maxDrag;

            dragStartY = -1;
        }
        else if (MathUtil.isPointerHeld() && dragStartY != -1 && dragStartY != MathUtil.pointerY)
        {
            textY -= dragStartY - MathUtil.pointerY;

            dragStartY = MathUtil.pointerY;
        }

        textY -= dragVelocity;

        if (busyFlagA)
        {
            queueAction(30, 1);

            resetSlotFlags(63, false);
        }

        // In buy mode with Renderer available, cancel shows message 63 instead of going back to
        // screen 4. Buy mode is cleared either way.
        if (cancelPressed)
        {
            if (isBuyMode && Renderer.isAvailable())
            {
                exitPending = false;

                showMessage(MathUtil.getString(63), 9, true, true, 2);
            }
            else
            {
				switchScreen(4, true, true);
            }

            isBuyMode = false;
            return;
        }
        break;

    case 3: // on paint
        saveClipRect();

        MathUtil.setClip(panelX, panelY, panelW, panelH);

        int y = textY;
        int n = 0;

        cursorSprite.setColorIndex(0);

        // Labels above the panel still advance y so that later ones land correctly. Drawing stops
        // once y passes the panel bottom.
        for (int k = 902; k < 1022 && y <= panelY + panelH; k++, n++)
        {
            short[] size = cursorSprite.wrapText(menuLabels[n], panelW, false);

            final int elemHeight = size[0] * (cursorSprite.getLineHeight() + cursorSprite.getLineSpacing());

            // Labels that are fully off the panel are skipped, and visible ones are drawn at x
            // 160.
            if (y + panelH > panelY && y + elemHeight + cursorSprite.getLineHeight() >= panelY)
                cursorSprite.drawText(MathUtil.graphics, menuLabels[n], size, 160, y, 0, -1, 1);

            y += elemHeight;
        }

        restoreClipRect();
        break;
    }
}

        private static void updateStartScreen(int phase)
{
    switch (phase)
    {
    case 0: // on init
        Effect.stopAllSounds();
        activeSlotA = -1;

        // When exitPending is set, Renderer is resumed instead of reopened. Otherwise
        // ownerBytes[1] is set and saved on the first open only.
        if (exitPending)
            Renderer.resume();
        else
        {
            if (ownerBytes[1] == 0)
            {
                ownerBytes[1] = 1;

                saveSysRecord();

            }

            Renderer.open(MathUtil.getString(901), 0);
        }
        break;

    case 2: // onCommand
        int key = 0;

        // Each pair of key codes maps to one Renderer code. Unlisted keys send 0.
        switch(MathUtil.getPressedKey())
        {
            case 0x08:
            case 0x01:
                key = 21;
                break;

            case 0x0e:
            case 0x02:
                key = 32;
                break;

            case 0x0a:
            case 0x03:
                key = 23;
                break;

            case 0x0c:
            case 0x04:
                key = 24;
                break;

            case 0x12:
            case 0x05:
                key = 25;
                break;

            case 19:
                key = 26;
                break;
        }

        // Leaves for screen 4 once Renderer reports that it is done.
        if (Renderer.handleKey(key))
        {
            switchScreen(4, true, true);
            return;
        }

        break;

    case 3: // on paint
        Renderer.paint(MathUtil.graphics);
        break;
    }
}

    /**
     * loaded becomes true only if both the pack and the sounds load. A failure is printed and
     * loaded keeps its value.
     */
    private static void loadStartupResources()
    {
        try
        {
            MathUtil.openPack("/0");
            Effect.initSounds(64);

            loaded = true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads only the first entry of resource "/11" that has bit 0x01 set, then clears that flag
     * and returns its index, so each call handles the next pending sound. A failed or empty read
     * is skipped, but the flag is still cleared. When no flagged entry remains, it throws.
     */
    private static int loadFirstSound()
    {
        int resourceId = parseIndex("/11");

        for (int i = 0; i < resourceFlags[resourceId].length; i++)
        {
            int value = getEntryId(resourceId, i);

            if ((value & 0x01) != 0)
            {

                try
                {
                    byte[] data;

                    if ((data = MathUtil.readSound(i)).length != 0)
                        Effect.loadSound(data, MathUtil.soundType, i);
                }
                catch (Exception exception)
                {}

                clearLoadFlag(resourceId, i);

                return i;
            }
        }

        throw new RuntimeException("No sounds for loading!");
    }

   /**
    * Clears bits 0x02 and 0x04 and releases the sound for each entry that has bit 0x02 set, or for
    * every entry when ready is set.
    */
   private static final void reloadAllSounds()
   {
        try
        {
            int resourceId = parseIndex("/11");

            for (int i = 0; i < resourceFlags[resourceId].length; i++)
            {
                int value = getEntryId(resourceId, i);

                if ((value & 0x02) != 0 || ready)
                {
                    value &= (~0x04);
                    value &= (~0x02);

                    setEntryId(resourceId, i, value);

                    Effect.releaseSound(i);
                }
            }
       }
       catch (Exception exception)
       {
           exception.printStackTrace();
       }
   }

    private static void playSoundEffect(final int soundNumber, final int soundId, final int loop, boolean force, int canPlay)
    {
        // When bytes[122] is 1, only sound 30 may play. When it is 2, or bytes is null, nothing
        // plays.
        if ((bytes != null) && (bytes[122] == 1) && (soundId != 30))
			return;

        // Once actionSent is set, later calls do nothing until something clears it.
        if (!actionSent)
        {
            if ((bytes != null && bytes[122] != 2))
            {

                boolean restart = false;

                if (isSoundPlaying(0))
                {
                    int current = Effect.getPlayingSound(0);

                    // A channel-0 sound with id 25 or less is never interrupted. The same sound
                    // restarts only with force, and a different sound replaces it only with force.
                    if (current <= 25)
                        return;

                    if (current == soundId)
                    {
                        if (!force)
                            return;

                        restart = true;
                    }
                    else if (!force)
                        return;
                }

                stopSound(0);

                if (restart)
                    Effect.resetChannel(0);

                Effect.play(0, soundId, loop, canPlay, 7);
                actionSent = true;
            }
        }

    }
}
