import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameBase
{
    public static int selectedIndex = -1;

    private static int pendingState = -1;

    public static int deviceType = -1;

        private static boolean inputLocked2;

        private static boolean needsRedraw3;

    private static int[][] resourceFlags;

    private static int pendingAction2;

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

        private static int cursorX2;

private static int cursorY2;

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

private static byte[] tileFlags = new byte[27];

        private static boolean hasFocus2;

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

        private static boolean gameOver2;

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

        public static short[][] deathStats;

static boolean needsRedraw2;

    private static int itemCount;

    private static int selectedItem;

    private static int itemHeight;

    private static int scrollOffset3;

private static int prevScrollOffset;

        private static byte[] itemIds;

    private static byte[] itemLevels;

    private static byte[] extraSaveData;

    private static int listHeight;

    private static int maxScroll2;

        private static byte[] bitMask;

private static int frameTimer;

private static int[] intBufferT;

    private static int leftTier;

    private static int rightTier;

    private static int currentTier;

    private static int maxDrag;

    private static String[] menuLabels;

            private static int panelX;

    private static int panelY;

    private static int panelW;

private static int panelH;

private static int dragVelocity;

    private static int textY2;

        private static int textHeight;

    private static boolean isBuyMode;

    private static int dragStartY2;

    private static Sprite cursorSprite;

        private static boolean exitPending;

    private static boolean loaded;

    private static boolean actionSent;

    private static int activeSlotA;

    private static int sumActiveCounts() {
        int count = 0;

        for (int i = 0; i < deathStats.length; i++) {
            // The player's own id and id 4 are excluded, as are ids not in the queue.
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
 * For terData 1, the required count (param 0) is decremented once per matching unit, and the
 * trigger holds when it reaches zero. A count of zero or less is met even with no units. Any other
 * terData is met by one matching particle owned by playerId.
 */
private static boolean hasMatchingTrigger(int tgt, int cmpTgt, int terData)
{
	int type = playerId;
    int type2 = findTriggerParam((terData == 1)? 3:5,tgt, 1);
    int type3 = 0, state = 0, state2 = 0;
	
		if (terData == 1)
		{
			state = findTriggerParam(0, tgt, 1);
			type3 = findTriggerParam(6, tgt, 1);
			state2 = findTriggerParam(2, tgt, 1);
				
			if (type3 == 5)
			{
				for (int i = 0; i < secondaryEntities.count; i++)
				{
					Unit o = (Unit)(secondaryEntities.items[i]);
					// A type2 of -1 means the owner in property 4 is not filtered.
					boolean b1 = (type2 != -1)? (o.getProperty(4) == type2):true;
					if (!b1) continue;
					if (o.type != terData) continue;
					if ((o.getProperty(0)) != state2) continue;
					state--;
				}
			}
			else
			{
				for (int i = 0; i < entities.count; i++)
				{
					Unit o = (Unit)(entities.items[i]);
					boolean b1 = (type2 != -1)? (o.getProperty(4) == type2):true;
					// type3 of -1 skips this filter. A type3 of 6 accepts any non-zero property
					// 34; any other value needs an exact match.
					boolean b11 = (type3 != -1)? ((type3 == 6) && (o.getProperty(34) != 0)) || ((o.getProperty(34) == type3)):true;
					if (!b1) continue;
					if (!b11) continue;
					if (o.type != terData) continue;
					if ((o.getProperty(0)) != state2) continue;
					state--;
				}
			}
			if (state <= 0)
				return true;
			else
				return false;
		}
		else
		{
			for (int i = 0; i < particleList.count; i++)
				{
					Unit o = (Unit)(particleList.items[i]);
					boolean b1 = (type2 != -1)? (o.getProperty(4) == type2):true;
					if (b1)
						if (o.type == terData)
							if ((o.getProperty(0)) == type)
								return true;
				}
			return false;
		}
}

private static int findTriggerParam(final int key, final int entryId, int index)
{
	try
	{
		short[] buff = entryTable[entryId];
		int end = buff[index++];
		// entryTable[entryId][index] holds a pair count, followed by that many key/value pairs.
		// With index 1 and buff = {x, 2, 3, 7, 5, 9}, end is 2, so slots 2 and 4 are scanned and
		// key 5 returns 9. A missing key, or an index past the row, is rethrown unchecked.
		for (int i = index; i < (index + (end << 1)); i+=2)
		{
			if (buff[i] == key)
				return buff[i + 1];
		}
		throw new Exception("Can't find trigger param");
	}
	catch (Throwable t)
	{
     throw rethrowUnchecked(t);
	}
}

public static void processEntities()
{
	// The flag is reset on every pass. Only active units belonging to the player are updated.
	needsRedraw2 = false;
	for (int i = 0; i < entities.count; i++)
	{
		Unit e = (Unit)(entities.items[i]);
		if (!e.isActive()) continue;
		if (!isPlayerUnit(e)) continue;
		updateEntityState(e);
	}
}
public static void updateEntityState(Unit entity)
{
	// Nothing changes outside the player's turn. Otherwise attackReady is rewritten every time, so
	// a stale true is cleared.
	if (currentId != playerId) return;
	Unit e = entity;
	boolean attack = attackTargets(entity, 1, null);
	if (attack && (e.y > 0))
		e.attackReady = true;
	else
		e.attackReady = false;
}

private static final void addToQueue(int id)
{
    // Slots fill from the front and -1 marks a free one, so the first -1 ends the used part. A
    // duplicate id is ignored. When no slot is free the id is dropped silently.
    for (int i = 0; i < tileFlags.length; i++)
    {
        if (tileFlags[i] == id)
            return;

        if (tileFlags[i] == -1)
        {
			tileFlags[i] = (byte)id;

			// Id 21 always goes to slot 0. The entry it displaces takes the free slot just filled.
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

private static final int nextQueued()
{
    // Round-robin over the used slots. Reaching the end or a free slot wraps to 0; with {3, 5, -1,
    // ...} the order is 5, 3, 5, 3. It returns -1 when slot 0 is free.
    if (++cycleIndex >= tileFlags.length)
        cycleIndex = 0;

    byte ret = tileFlags[cycleIndex];

    if (ret == -1)
    {
        cycleIndex = 0;
        ret = tileFlags[cycleIndex];
    }   

    return ret;
}

private static boolean isQueued(int id)
{
    for (int i = 0; i < tileFlags.length; i++)
    {
        if (tileFlags[i] == id)
            return true;
    }

    return false;
}

    private static void updateMainMenu(int e3)
{
    switch(e3)
    {
        case 0:
            restoreSlotState();
            initScene(8);

            {
                int slot = 61;
                startSlot(slot, 2);
            }

            {
                int slot = 62;
                startSlot(slot, 2);
            }

            {
                int slot = 35;
                startSlot(slot, 4);
            }
            boolean isEnabled = (deviceType == 8);

            if (isEnabled)
            {
                itemCount = 0;

                for (int i = 0; i < 21; i++)
                {
                    byte unitType = tileFlags[i];

                    if ((unitType != playerId) && ((unitType == -1) || (unitType == 4) || (!hasFlag(unitType, 2))))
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

                prevScrollOffset = (scrollOffset3 = 0);

                for (int i = 0; i < 21; i++)
                {
                    byte unitType = tileFlags[i];

                    // This must select exactly the entries counted in the first pass, or the
                    // arrays sized from itemCount overflow. The player's own entry is always kept.
                    if ((unitType != playerId) && ((unitType == -1) || (unitType == playerId) || (unitType == 4)
						|| (!hasFlag(unitType, 2))))
						continue;

                    itemIds[itemCount] = (byte)unitType;
                    itemLevels[itemCount] = (byte)countUnitsOf(unitType);


					{
						int r1 = sumCost(unitType, false, true, true, true, true, true, true);
						int r2 = sumCost(playerId, false, true, true, true, true, true, true);

						if (r1 > r2)
						{
							// The rating compares the unit's cost sum with the player's. With r2 =
							// 100: above 200 gives 4, 121..200 gives 3, and 101..120 gives 2. It
							// is then an offset into the strings from 1582.
							if (r1 > ((r2 * 12) / 10))
								extraSaveData[itemCount] = (r1 > (r2 << 1))? (byte)4:(byte)3;
							else
								extraSaveData[itemCount] = (byte)2;
						}
						else
						{
							// Again with r2 = 100: 80..100 gives 2, 40..79 gives 1 and below 40
							// gives 0. Integer division truncates each threshold.
							extraSaveData[itemCount] = (r1 < ((r2 * 8) / 10))? (r1 < ((r2 * 4) / 10))? (byte)0:(byte)1:(byte)2;
						}
					}

                    itemCount++;
                }

                fetchElementRect(35, 12);
                listHeight = rectH;

				// This is zero when the rows fit and negative otherwise. For example, 5 rows of 40
				// in a 150-high list give -50. scrollOffset3 stays within [maxScroll2, 0].
				maxScroll2 = MathUtil.min((-((itemHeight * itemCount) - listHeight)),0);

                boolean b = (maxScroll2 != 0);

                setElementVisible(35, 5, b);
                setElementVisible(35, 8, b);

                b = ((itemCount > 0) && (itemIds[selectedItem] != playerId) && (canBuild));

                setElementVisible(35, 4, itemCount < 1);
                setElementVisible(35, 11, b);

                refreshLayout(35);

                { 
                    int id = 35;
                    int slot = 3;
                    int index = 1579;

                    setElementTextId(id, slot, index);
                }

                return;
            }
        break;

        case 1:
            {// on destroy
				// The list arrays exist only when pendingState is 8.
				if (pendingState == 8)
                {
                    itemIds = null;
                    itemLevels = null;
                    extraSaveData = null;
                }

                {
                    int e7 = 35;
                    resetSlotFlags(e7, false);
                }
            }
            break;

        case 2: // onCommand
            if (isConfirmPressed())
            {
                saveSlotState(selectedIndex);

                warnIfNotReady();

                {
                    int next = 14;
                    switchScreen(next, true, true);
                }
                return;
            }

            if (busyFlagA)
            {
                if ((eventType == 35) && (eventKey == 11))
                {
                    activePlayer = itemIds[selectedItem];
                    {
						int id = currentIndex;
						byte next = aiData[currentIndex][1];
						executeScriptStep(id, next);
                    }
                    queueAction(30, 1);

                    return;
                }  


                if ((eventType == 35) && (eventKey == 10))
                {
                    {
                        int next = 8;
                        switchScreen(next, true, true);
                    }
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
					if ((scrollOffset3 += (MathUtil.pointerY - MathUtil.lastPointerY)) < (maxScroll2))
					{
						scrollOffset3 = maxScroll2;
						break;
					}
					else
					{
						if (scrollOffset3 > 0)
						{
							scrollOffset3 = 0;
							break;
						}
					}
                    break;
                }
                if (MathUtil.isPointerReleased())
                {
                    // A release after less than 10 pixels of scrolling counts as a tap. A longer
                    // drag only commits the scroll position.
                    if (MathUtil.abs((prevScrollOffset - scrollOffset3)) < 10)
                    {
                        fetchElementRect(35, 12);

                        // Row under the pointer, measured from the scrolled top. With rectY 100,
                        // scroll -50, pointer 170 and rows of 40, this gives row 3.
                        int j = (MathUtil.pointerY - (rectY + scrollOffset3)) / itemHeight;

                        if (j < itemIds.length)
                        {
							queueAction(30, 1);

                            selectedItem = j;

                            refreshLayout(35);
                        }
                    }

                    prevScrollOffset = scrollOffset3;
                    break;
                }
            }

            break;

        case 3: // on paint
            saveClipRect();

            clipToElement(35, 13);
            fetchElementRect(35, 12);

            int _x = rectX;
            int _y = rectY;

            for (int i = 0; i < itemCount; i++)
            {
				byte itId = itemIds[i];
				{
					int idx = 36;
					setElementFrame(idx, 6, itId);
				}
				{
					int idx = 36;
					setElementFrame(idx, 7, itId);
				}
				setElementVisible(36, 7, true);
				{
					int _idx = 36;
					setElementFrame(_idx, 8, (isFlagUnset(itId)) ? (1) : (0));
				}
				setElementVisible(36, 8, (itId != playerId));

				String name = formatPair(91, (itId + 138));
				String desc = formatPair(159, (itId + 160));

				setElementText(36, 9, name);
				setElementText(36, 10, desc);
				setElementText(36, 11, formatWith(1580, ("" + itemLevels[i])));

				if (itId == playerId)
				{
					{
						int _idx = 36;
						setElementStyle(_idx, 12, 1);
					}
					setElementText(36, 12, MathUtil.getString(1588));
				}
				else
				{
					{
						int _idx = 36;
						setElementStyle(_idx, 12, 0);
					}
					setElementText(36, 12, MathUtil.getString(1582 + extraSaveData[i]));
				}

				for (int j = 0; j < 5; j++)
				{
					int _val = weightAt(itId, j, false);
					setElementText(36, (j + 18), formatWith(1638, (_val + " " + MathUtil.getString(1660 + j))));
					setElementVisible(36, (j + 18), true);
					setElementVisible(36, (j + 13), true);
				}

				setElementVisible(36, 2, i == selectedItem);
				setElementVisible(36, 3, i == selectedItem);

				{
					int _idx = 36;
					drawLayout(MathUtil.graphics, _idx, _x, (_y + scrollOffset3) + (i * itemHeight));
				}
			}


            restoreClipRect();

            int percent = 0;

            if (maxScroll2 != 0)
                percent = MathUtil.abs(((scrollOffset3 * 100) / maxScroll2));

            {
                int _idx0 = 35;
                int _idx = 11;
				boolean enabled = ((itemCount < 1))? false:(itemIds[selectedItem] != playerId) && (canBuild);

                setElementVisible(_idx0, _idx, enabled);
                if (!(itemCount < 1))
                    drawScrollbar(35, 5, percent); 
            }

            break;
    }
}

    public static boolean isUnlocked(int _idx)
{
	// Only indices 0..9 can be unlocked, and 1 in bitMask marks an unlocked one.
	if (_idx >= 10) return false;
	return (bitMask[_idx] == 1)? true:false;
}

    private static void updateLevelMenu(int e3)
{
    switch(e3)
    {
    case 0:
        restoreSlotState();
        initScene(10);

        {
            int slot = 44;
            startSlot(slot, 4);
        }

        {
            int x = 61;
            startSlot(x, 2);
        }

        // intBufferT holds 4 ints per option: column 0 is the minimum levelIndex2, and columns 2
        // and 3 are the two tiers offered. The first option whose level and power conditions are
        // met and whose tiers are both still locked is chosen. If none qualifies, leftTier and
        // rightTier keep their earlier values.
        for (int o = 0; o < 5; o++)
        {
            if (!(levelIndex2 >= intBufferT[(o << 2) + 0])) continue;
            if (!(currentPower >= frameTimer)) continue;
            if (isUnlocked(intBufferT[(o << 2) + 2]) || isUnlocked(intBufferT[(o << 2) + 3])) continue;

            leftTier = intBufferT[(o << 2) + 2];
            rightTier = intBufferT[(o << 2) + 3];

            break;
        }

        {
            int id = 44;
            int slot = 5;
            int num = 1590 + leftTier;

            setElementTextId(id, slot, num);
        }
        {
            int id = 44;
            int slot = 12;
            int num = 1590 + rightTier;

            setElementTextId(id, slot, num);
        }
        {
            int id = 44;
            int slot = 6;
            int num = 1600 + leftTier;

            setElementTextId(id, slot, num);
        }
        {
            int id = 44;
            int slot = 13;
            int num = 1600 + rightTier;

            setElementTextId(id, slot, num);
        }
        {
            int id = 44;
            int slot = 7;
            // Each tier owns two consecutive strings, so tier t uses 1610 + 2t and 1611 + 2t.
            int num = 1610 + (leftTier << 1);

            setElementTextId(id, slot, num);
        }
        {
            int id = 44;
            int slot = 8;
            int num = 1611 + (leftTier << 1);

            setElementTextId(id, slot, num);
        }
        {
            int id = 44;
            int slot = 14;
            int num = 1610 + (rightTier << 1);

            setElementTextId(id, slot, num);
        }
        {
            int id = 44;
            int slot = 15;
            int num = 1611 + (rightTier << 1);

            setElementTextId(id, slot, num);
        }
        {
            int _idx = 44;
            int _val = 0 + (leftTier << 1);
            setElementFrame(_idx, 4, _val);
        }
        {
            int _idx = 44;
            int _val = 0 + (rightTier << 1);
            setElementFrame(_idx, 11, _val);
        }
        currentTier = leftTier;
        updateTierSelection();
        break;

    case 2: // onCommand
        if (isConfirmPressed())
        {
            saveSlotState(selectedIndex);

            warnIfNotReady();

            {
                int next = 14;
                switchScreen(next, true, true);

            }
            return;
        }

        if (busyFlagA)
        {
            switch(eventKey)
            {
            case 4:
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
                    // The choice unlocks the tier. The power threshold in frameTimer is then
                    // recomputed, so the next offer depends on it.
                    bitMask[currentTier] = 1;

                    computeWeights(playerId);

                    // Tier 3 also sets properties 12 and 31 to 10 on the player's eligible units
                    // that are not active.
                    if (currentTier == 3)
                    {
                        for (int i = 0; i < entities.count; i++)
                        {
                            Unit e = (Unit)(entities.items[i]);
                            if (!isPlayerUnit(e)) continue;
                            if (!(e.isEligible())) continue;
                            if (e.isActive()) continue;

                            e.setProperty(12, 10);
                            e.setProperty(31, 10);
                        }
                    }

                    frameTimer = calcPercent();

                    updateStatusPanel(true);

                    initDone = true;
                }
                // falls through to close the menu

            case 19:
                queueAction(30, 1);

                {
					int next = 8;
                    switchScreen(next, true, true);
                }
            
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

    private static void updateTierSelection()
{
    // The two highlight elements follow the y of whichever tier element is current.
    fetchElementRect(44, (currentTier == leftTier)? 4:11);

	int _idx = 44;
    int slot = 3;

	int next = rectY;

    setElementY(_idx, 2, next);
    setElementY(_idx, slot, next);
}

    private static void updateInfoScreen(int e3)
{
    switch(e3)
    {
    case 0:
        cursorSprite = imageBank[0];

        setElementVisible(63, 7, !isBuyMode);
        setElementVisible(63, 8, isBuyMode);

        cursorSprite.setPalette(3);
        // The text starts just below the panel and drifts upward at a quarter of maxDrag until it
        // is touched.
        dragVelocity = (maxDrag >> 2);

        fetchElementRect(63, 4);

        panelX = rectX;
        panelY = rectY;
        panelW = rectW;
        panelH = rectH;

        textY2 = panelY + panelH;
        textHeight = 0;

        menuLabels = new String[(1022 - 902)];

        {
            int num = 902;
            int n = 0;

            for (int k = num; k < 1022; k++, n++)
            {
                menuLabels[n] = MathUtil.getString(k);

                // Missing strings become empty so that wrapping, measuring and appending never see
                // null.
                if (menuLabels[n] == null)
                    menuLabels[n] = "";

                if (k == 904)
                    menuLabels[n] += " " + ((MIDlet)(GloftCIVI.instance)).getAppProperty("MIDlet-Version");

                // textHeight is the full height of all labels, using wrapped line count times
                // (line height + spacing).
                textHeight += cursorSprite.wrapText(menuLabels[n], rectW, false)[0] * (cursorSprite.getLineHeight() + cursorSprite.getLineSpacing());
            }
        }

        initScene(18);

        startSlot(63, 4);

        dragStartY2 = -1;
    break;

    case 1: // on destroy
        menuLabels = null;
        break;

    case 2: // onCommand
        // The text loops: once it has fully left the top it re-enters from the bottom, and the
        // reverse also applies.
        if (textY2 > panelY + panelH)
			textY2 = (panelY - textHeight);
        else if (textY2 + textHeight < panelY)
			textY2 = panelY + panelH;

        getElementRect(63, 4, touchBuffer, 0, 0);

        if (testRect(touchBuffer, 0))
        {
            dragStartY2 = MathUtil.pointerY;

            // A new touch stops any fling.
            dragVelocity = 0;
        }
        else if (MathUtil.isPointerReleased() && dragStartY2 != -1)
        {

            // A release turns the last drag distance into a fling velocity capped at ±maxDrag.
            // With maxDrag 20, a start at 300 and a release at 250, the distance of 50 is capped
            // to 20 per tick.
            if ((dragVelocity = dragStartY2 - MathUtil.pointerY) > maxDrag)
                dragVelocity = maxDrag;
            else if (dragVelocity < -maxDrag)
                dragVelocity = -maxDrag;

            dragStartY2 = -1;
        }
        else if (MathUtil.isPointerHeld() && dragStartY2 != -1 && dragStartY2 != MathUtil.pointerY)
        {
            textY2 -= dragStartY2 - MathUtil.pointerY;

            dragStartY2 = MathUtil.pointerY;
        }

        textY2 -= dragVelocity;

        if (busyFlagA)
        {
            queueAction(30, 1);

            resetSlotFlags(63, false);
        }

        if (cancelPressed)
        {
            // In buy mode with a Renderer available, a message is shown instead of leaving. Buy
            // mode is cleared either way.
            if (isBuyMode && Renderer.isAvailable())
            {
                exitPending = false;

                showMessage(MathUtil.getString(63), 9, true, true, 2);
            }
            else
            {
				int next = 4;
				switchScreen(next, true, true);
            }

            isBuyMode = false;
            return;
        }
        break;

    case 3: // on paint
        saveClipRect();

        MathUtil.setClip(panelX, panelY, panelW, panelH);

        int _y = textY2;
        int n = 0;

        cursorSprite.setColorIndex(0);

        // Labels above the panel still advance _y so that later ones land correctly. Drawing stops
        // once _y passes the panel bottom.
        for (int p = 902; p < 1022 && _y <= panelY + panelH; p++, n++)
        {
            short[] size = cursorSprite.wrapText(menuLabels[n], panelW, false);

            final int elemHeight = size[0] * (cursorSprite.getLineHeight() + cursorSprite.getLineSpacing());

            if (_y + panelH > panelY && _y + elemHeight + cursorSprite.getLineHeight() >= panelY)
                cursorSprite.drawText(MathUtil.graphics, menuLabels[n], size, 160, _y, 0, -1, 1);

            _y += elemHeight;
        }

        restoreClipRect();
        break;
    }
}

        private static void updateStartScreen(int e3)
{
    switch (e3)
    {
    case 0: // on init
        Effect.stopAllSounds();
        // Stopping all sounds and clearing activeSlotA starts this screen from silence.
        activeSlotA = -1;

        // When exitPending is set, the Renderer is resumed instead of being opened again.
        if (exitPending)
            Renderer.resume();
        else
        {
            // The flag in ownerBytes[1] is written and saved only on the first pass.
            if (ownerBytes[1] == 0)
            {
                ownerBytes[1] = 1;

                saveSysRecord();

            }

            Renderer.open(MathUtil.getString(901), 0);
        }
        break;

    case 2: // onCommand
        int k = 0;

        // Two key codes map to each Renderer key, and an unmapped key sends 0.
        switch(MathUtil.getPressedKey())
        {
            case 0x08:
            case 0x01:
                k = 21;
                break;

            case 0x0e:
            case 0x02:
                k = 32;
                break;

            case 0x0a:
            case 0x03:
                k = 23;
                break;

            case 0x0c:
            case 0x04:
                k = 24;
                break;

            case 0x12:
            case 0x05:
                k = 25;
                break;

            case 19:
                k = 26;
                break;
        }

        boolean v;
        // The Renderer reports true when it is done, and control then returns to screen 4.
        if (v = Renderer.handleKey(k))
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

    private static void loadStartupResources()
    {
        try
        {
            MathUtil.openPack("/0");
            Effect.initSounds(64);

            // This stays false if opening the pack or initialising sounds throws.
            loaded = true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static int loadFirstSound()
    {
        int resourceId = parseIndex("/11");

        // Only the first sound flagged 0x01 is loaded per call, so repeated calls spread the
        // loading out. Empty data is skipped, and load errors are ignored.
        for (int i = 0; i < resourceFlags[resourceId].length; i++)
        {
            int value = getEntryId(resourceId, i);

            if ((value & 0x01) != 0)
            {

                try
                {
                    byte[] otherBytes;

                    if ((otherBytes = MathUtil.readSound(i)).length != 0)
                        Effect.loadSound(otherBytes, MathUtil.soundType, i);
                }
                catch (Exception exception)
                {}

                // This runs whether or not the load succeeded, before the index is returned.
                clearLoadFlag(resourceId, i);

                return i;
            }
        }

        // Reached when no entry carries the 0x01 flag.
        throw new RuntimeException("No sounds for loading!");
    }

   private static final void reloadAllSounds()
   {
        try
        {
            int resourceId = parseIndex("/11");

            for (int i = 0; i < resourceFlags[resourceId].length; i++)
            {
                int value = getEntryId(resourceId, i);

                // When ready is set every sound is released; otherwise only those flagged 0x02
                // are. Bits 0x02 and 0x04 are cleared and the others are kept, so 0x07 becomes
                // 0x01.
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

    private static void playSoundEffect(final int soundNumber, final int volume, final int loop, boolean force, int canPlay)
    {
        // Setting 1 in bytes[122] lets only sound 30 through, and setting 2 blocks every sound.
        if ((bytes != null) && (bytes[122] == 1) && (volume != 30))
			return;

        // Once actionSent is set, later calls start nothing until it is cleared.
        if (!actionSent)
        {
            if ((bytes != null && bytes[122] != 2))
            {

                boolean b1 = false;

                if (isSoundPlaying(0))
                {
                    int current = Effect.getPlayingSound(0);

                    // Sounds 0..25 on channel 0 are never interrupted.
                    if (current <= 25)
                        return;

                    // The same sound restarts only when forced, with its channel reset first. A
                    // different sound replaces the current one only when forced.
                    if (current == volume)
                    {
                        if (!force)
                            return;

                        b1 = true;
                    }
                    else if (!force)
                        return;
                }

                stopSound(0);

                if (b1)
                    Effect.resetChannel(0);

                Effect.play(0, volume, loop, canPlay, 7);
                actionSent = true;
            }
        }

    }
}
