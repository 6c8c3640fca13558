/*
 * Drives one game screen through static state. It loads all assets and saved records at startup,
 * steps the world map and its units, and runs two menu screens: a six-option setup menu and a row
 * picker that lists unlocked entries. Menu handlers take an action code: 0 sets the screen up, 1
 * tears it down, 2 processes the pending event held in busyFlagA, cancelPressed, eventType and
 * eventKey, and 3 paints. Option choices live in static counters such as currentLevel and
 * comboCount, which cycleMenuOption both changes and mirrors into menu items. handleFrameStep
 * fires one-shot scripted triggers from entryTable in phase 2 and paints in phase 3, and most
 * tables it and the others read are filled by loadGameAssets.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    private static boolean volumeChecked;
    public static int selectedIndex = -1;
    public static int deviceType = -1;
    private static boolean inputLocked2;
    private static boolean needsRedraw3;
    private static boolean attackFlag;
    private static byte[] alertData = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static boolean canUndo;
    private static int cursorRow;
    private static boolean ready;
    private static int bestScore;
    private static byte[][] resourceTable;
    private static int comboCount;
    private static byte[][] dataTableB;
    private static int coinCount;
    private static byte[][] dataTableC;
    private static int healthBonus;
    private static byte[] animFrames;
    private static byte[] byteBlockF;
    private static short[] cellStats;
    private static int[] scratchInts;
    private static byte[][] dataTableD;
    private static int focusedOption;
    private static int clipX;
    private static int clipY;
    private static int clipHeight;
    private static int clipWidth;
    private static byte[] byteBlockG;
    public static short[] mapTiles;
    public static short[] powerFlags;
    private static byte[][] byteTableE;
    private static int colCount;
    private static Image highlightImage;
    private static short[] levelThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static int[] dangerLevels;
    public static byte[] byteTableA;
    public static MapTile[][] cellGrid;
    private static short[][] entryTable;
    private static MapTile hoverTile;
    private static ObjectList units = new ObjectList();
    public static Sprite[] sprites = new Sprite[38];
    private static Sprite[] imageBank = new Sprite[4];
    private static boolean hasSaveData = false;
    private static boolean hasFocus = false;
    private static boolean built = false;
    public static int[] cellBuffer = new int[4];
    public static int mapRows;
    public static int boardHeight;
    public static int currentLevel;
    private static int bonusValue;
    public static int levelIndex2;
    public static int cityTotal;
    private static boolean hasFocus2;
    private static int groupTwoSize = 2;
    private static int gameMode;
    private static boolean aiEnabled;
    private static byte[] saveBuffer;
    private static byte[] levelData;
    private static int[][] groupMembers;
    private static short[] slotX;
    static boolean animating;
    private static Dialog[] dialogBoxes;
    private static byte[] cachedBytes;
    private static int lastScreen;
    private static boolean visible = true;
    private static boolean flagE;
    private static byte[][] byteTableI;
    private static short[][] entryTable2;
    private static String[] labels;
    private static byte[] saveBytesA;
    private static byte[] elevationData;
    private static byte[] moistureData;
    private static boolean hasPendingInput;
    private static boolean gameOver;
    private static boolean cachedFlag;
    private static boolean gameOver2;
    private static boolean alwaysOn;
    private static boolean hasPending;
    private static short[][] productionTable;
    private static boolean highlightDirty;
    private static boolean initDone;
    private static boolean debugMode;
    private static boolean cancelPressed;
    private static boolean busyFlagA;
    private static int eventType;
    private static int eventKey;
    private static byte[] ownerBytes;
    private static byte[] flagBytes;
    private static boolean allowDragFlag;
    private static boolean[][] visited;
    private static boolean[][] blocked;
    private static MapTile[] cellArray;
    private static int dominantId;
    public static short[] cellValues;
    private static short[] bonusCounts;
    private static int[] intBufferT;
    private static int volumeLevelSet;
    private static boolean hasMissionA;
    private static boolean actionSent;
    private static int volumeLevelCurrent;
    private static int activeSlotA;
    private static int[] intTableV;

    /**
     * Advances the world by one step. Every occupied cell is updated first, then every unit, so
     * units are re-registered on tiles that have already finished their own update.
     */
    private static final void updateWorld() {
        for (int row = 0; row < boardHeight; row++) {
            for (int col = 0; col < mapRows; col++) {
                if (cellGrid[row][col] != null) {
                    // cellArray is a single shared scratch array, refilled here for each cell
                    // before it is handed to setNeighbors.
                    getNeighbors(row, col, cellArray);
                    MapTile tile;
                    (tile = cellGrid[row][col]).setNeighbors(cellArray);
                    tile.update();
                    // Edge cells are forced back to no owner (-1) and state 1 after update runs,
                    // so whatever update set for them is overridden.
                    if (isEdgeTile(row, col)) {
                        tile.owner = -1;
                        tile.setState(1);
                    }
                }
            }
        }
        for (int idx = 0; idx < units.size; idx++) {
            Unit unit = (Unit) units.items[idx];
            // A unit is skipped only when hasFocus is set and the unit is moving or locked; with
            // hasFocus false every unit updates.
            if (!hasFocus || hasFocus && !unit.isMoving() && !unit.isLocked()) {
                unit.update(!allowDragFlag);
                if (isPlayerUnit(unit)) {
                    // Only player units widen the reach, around their current cell by their sight
                    // range.
                    expandReach(unit.row, unit.col, unit.getSightRange());
                }
            }
            // Runs for every unit, updated or not, so each tile's unit list also includes units
            // skipped this step.
            getTile(unit.row, unit.col).addUnit(unit);
        }
        (hoverTile = new MapTile()).init(42, 0);
        addSlot(3, false);
    }

    /**
     * Handler for setup menu 6. Action 0 fills defaults and draws all six options, action 2
     * handles input, and other actions do nothing.
     */
    private static void handleMenuAction(int action) {
        switch (action) {
            case 0:
                {
                    // When deviceType is 5 the previous choices are kept; otherwise they reset to
                    // fixed defaults and focus goes to option 5.
                    if (deviceType != 5) {
                        currentLevel = 0;
                        comboCount = 0;
                        coinCount = 0;
                        levelIndex2 = 0;
                        bestScore = 1;
                        healthBonus = 1;
                        focusedOption = 5;
                    }
                    cursorRow = 2;
                    layoutMenuIcons();
                    // Delta 0 without wrap only redraws, but it also folds a blank choice back
                    // into range: comboCount 3 becomes (3+3+0)%3 = 0.
                    for (int slot = 5; slot <= 10; slot++) {
                        cycleMenuOption(slot, 0, false);
                    }
                    startSlot(6, 2);
                    return;
                }
            case 2:
                // Every handled key plays queueAction(30, 1) first. Keys 5..10 pick an option row,
                // 37 and 38 step the focused option back and forward with the blank value
                // reachable, and 41 rerolls all six without wrap.
                if (busyFlagA) {
                    queueAction(30, 1);
                    switch (eventKey) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            if (focusedOption != eventKey) {
                                focusedOption = eventKey;
                                layoutMenuIcons();
                                GameBase.refreshMenu(6);
                            }
                            break;
                        case 37:
                            cycleMenuOption(focusedOption, -1, true);
                            break;
                        case 38:
                            cycleMenuOption(focusedOption, 1, true);
                            break;
                        case 39:
                        case 40:
                            {
                                resetSlotFlags(6, false);
                                break;
                            }
                        case 41:
                            for (int slot = 5; slot <= 10; slot++) {
                                cycleMenuOption(slot, Engine.random(0, 21), false);
                            }
                            break;
                        case 43:
                            {
                                showScreen(5, true, true);
                                break;
                            }
                        default:
                            break;
                    }
                }
                // On cancel with key 40, blank or excluded picks are replaced by random ones
                // before loadState(10, ...): level 21 or 4, levelIndex2 7 and bestScore 3. Any
                // other key goes to screen 4.
                if (cancelPressed) {
                    if (eventKey == 40) {
                        // Rolls again until the result is neither 21 nor 4.
                        while (currentLevel == 21 || currentLevel == 4) {
                            currentLevel = Engine.random(0, 21);
                        }
                        if (levelIndex2 == 7) {
                            levelIndex2 = Engine.random(0, 7);
                        }
                        if (bestScore == 3) {
                            bestScore = Engine.random(0, 3);
                        }
                        loadState(10, alertData, true);
                        return;
                    }
                    showScreen(4, true, true);
                }
                break;
            default:
                break;
        }
    }

    private static void layoutMenuIcons() {
        // focusedOption holds the focused option id (5..10), so this measures that option's row.
        // Items 3 and 4 are aligned to the row's top.
        GameBase.measureItem(6, focusedOption - 5 + 5);
        int itemTop = GameBase.itemY;
        GameBase.setItemY(6, 3, itemTop);
        GameBase.setItemY(6, 4, itemTop);
        GameBase.measureItem(6, 3);
        // Arrows 37 and 38 sit at the vertical middle of item 3: with itemTop 100 and a height of
        // 30, they go to 115.
        int iconY = itemTop + (GameBase.itemHeight >> 1);
        GameBase.setItemY(6, 37, iconY);
        GameBase.setItemY(6, 38, iconY);
    }

    /**
     * Moves one option by delta and pushes its sprite frame and two text ids into menu 6. With
     * wrap true the range gains one extra blank value whose texts are 98. For menuId 5 the count
     * is 22, so from currentLevel 20 a delta of 1 gives (22+20+1)%22 = 21, the blank, and item 43
     * is hidden.
     */
    private static void cycleMenuOption(int menuId, int delta, boolean wrap) {
        int frame = 0;
        int firstText = 0;
        int secondText = 0;
        switch (menuId) {
            case 5:
                {
                    int count = 1 + (wrap ? 21 : 20);
                    // Taking delta modulo count keeps count + value + step non-negative before the
                    // final modulo, so negative steps wrap: with wrap true, currentLevel 0 and
                    // delta -1 give 21.
                    int step = delta % count;
                    // Level 4 is never kept. Landing on it moves one further in the step's
                    // direction, so 3 plus 1 gives 5, 5 minus 1 gives 3, and a zero step gives 3.
                    if ((currentLevel = (count + currentLevel + step) % count) == 4) {
                        currentLevel += step > 0 ? 1 : -1;
                    }
                    boolean isBlank = currentLevel == 21;
                    frame = currentLevel;
                    firstText = isBlank ? 98 : 138 + currentLevel;
                    secondText = isBlank ? 98 : 245 + currentLevel * 10;
                    GameBase.setItemVisible(6, 43, !isBlank);
                    break;
                }
            case 6:
                {
                    int count = 1 + (wrap ? 3 : 2);
                    int step = delta % count;
                    comboCount = (count + comboCount + step) % count;
                    frame = 1 + comboCount;
                    firstText = comboCount == 3 ? 98 : 100 + comboCount;
                    secondText = comboCount == 3 ? 98 : 119 + comboCount;
                    break;
                }
            case 7:
                {
                    int count = 1 + (wrap ? 3 : 2);
                    int step = delta % count;
                    bestScore = (count + bestScore + step) % count;
                    frame = 21 + bestScore;
                    firstText = bestScore == 3 ? 98 : 103 + bestScore;
                    secondText = bestScore == 3 ? 98 : 122 + bestScore;
                    break;
                }
            case 8:
                {
                    int count = 1 + (wrap ? 7 : 6);
                    int step = delta % count;
                    levelIndex2 = (count + levelIndex2 + step) % count;
                    frame = 13 + levelIndex2;
                    firstText = levelIndex2 == 7 ? 98 : 106 + levelIndex2;
                    secondText = levelIndex2 == 7 ? 98 : 125 + levelIndex2;
                    break;
                }
            case 9:
                {
                    int count = 1 + (wrap ? 3 : 2);
                    int step = delta % count;
                    coinCount = (count + coinCount + step) % count;
                    frame = 5 + coinCount;
                    firstText = coinCount == 3 ? 98 : 113 + coinCount;
                    secondText = coinCount == 3 ? 98 : 132 + coinCount;
                    break;
                }
            case 10:
                {
                    int count = 1 + (wrap ? 3 : 2);
                    int step = delta % count;
                    healthBonus = (count + healthBonus + step) % count;
                    frame = 9 + healthBonus;
                    firstText = healthBonus == 3 ? 98 : 116 + healthBonus;
                    secondText = healthBonus == 3 ? 98 : 135 + healthBonus;
                    break;
                }
            default:
                break;
        }
        // Option rows 5..10 map to items 19..24 for the frame, and to 25..30 and 31..36 for the
        // two texts.
        int item = menuId - 5;
        GameBase.setItemFrame(6, item + 19, frame);
        GameBase.setItemText(6, item + 25, firstText);
        GameBase.setItemText(6, item + 31, secondText);
    }

    /**
     * Nothing runs while volumeChecked is set. Phase 2 is the logic step and phase 3 the paint
     * step; other phases do nothing.
     */
    private static void handleFrameStep(int phase) {
        if (volumeChecked) {
            return;
        }
        if (phase == 2) {
            if (hasSaveData) {
                // Each non-null entryTable row is a one-shot trigger. Index 0 is the trigger id
                // and index 1 a parameter count, followed by that many pairs and then the value.
                // With paramCount 3, the value is read from index 8 and executeTrigger gets pos 9
                // to read what follows.
                for (int slot = 0; slot < entryTable.length; slot++) {
                    if (entryTable[slot] != null) {
                        short trigger = entryTable[slot][0];
                        short paramCount = entryTable[slot][1];
                        // checkCondition is evaluated for every live row, even one that does not
                        // fire.
                        boolean fired = checkCondition(slot, trigger);
                        if (slot == 103 && cursorRow == 4 && Engine.hasPointer() && eventType == 10 && eventKey == 34) {
                            GameBase.setItemVisible(62, 7, false);
                        }
                        if (fired) {
                            int pos = 2 + paramCount * 2;
                            short value = entryTable[slot][pos++];
                            new StringBuffer().append("FFFFFFFFF=").append(slot).append(" ").append(trigger).append(" ")
                                    .append(value);
                            executeTrigger(slot, value, pos);
                            // Clearing the row keeps the trigger from firing again on later
                            // frames.
                            entryTable[slot] = null;
                        }
                    }
                }
                if (selectedIndex == 8) {
                    removeSlot2(12);
                }
                // When save flag 122 is 1, there is no game mode, mission A is set and no action
                // has been sent, option 0 opens unless screen 0 is already active.
                if (flagBytes[122] == 1 && gameMode == -1 && hasMissionA && !actionSent && !isScreenActive(0)) {
                    selectOption(0, 0);
                }
            }
            dominantId = -1;
            // During an interruption the step ends early after reopening the active slot, unless
            // selectedIndex is 3 or save flag 122 is 2.
            if (Engine.interrupted && selectedIndex != 3 && flagBytes != null && flagBytes[122] != 2) {
                if (activeSlotA != -1) {
                    selectOption(activeSlotA, 0);
                }
                return;
            }
        } else if (phase == 3) {
            // The full map is repainted only on the frame after initDone is set, or on every frame
            // in debugMode; slot states and the frame itself are drawn every time.
            if (initDone || debugMode) {
                paintMapFrame(Engine.graphics);
                initDone = false;
            }
            drawSlotStates(Engine.graphics, true);
            renderFrame();
        }
    }

    /**
     * The width is stored in clipWidth and the height in clipHeight. restoreClipRect passes them back
     * in x, y, width, height order. Only one rectangle is held, so a second save overwrites the
     * first.
     */
    private static void saveClipRect() {
        clipX = Engine.getClipX();
        clipY = Engine.getClipY();
        clipWidth = Engine.getClipWidth();
        clipHeight = Engine.getClipHeight();
    }

    private static void restoreClipRect() {
        // These fields start at 0, so calling this before any save sets a 0 by 0 clip on
        // Engine.graphics.
        Engine.setClip(Engine.graphics, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Order matters here. Fonts and sprites are handed to GameBase before initMenus, the two
     * records are read before the tables, and the map arrays are sized from a table loaded from
     * pack /10.
     */
    private static void loadGameAssets() {
        Engine.beginLoading();
        loadStartupResources();
        Engine.resetLoader();
        Engine.openPack("/2");
        loadSpriteEntry(parseIndex("/2"), imageBank, 0, 0, -1);
        imageBank[0].setCharMap((short[]) Engine.getPackItem(4));
        buildTextSprite(0);
        Engine.closePack();
        GameBase.menuSprites = sprites;
        GameBase.fontSprites = imageBank;
        GameBase.initMenus();
        flagE = false;
        visible = true;
        lastScreen = 0;
        dialogBoxes = new Dialog[3];
        cachedBytes = new byte[3];
        // Any exception from this pack load is swallowed, and loading continues.
        try {
            Engine.loadPackData("/1", 1, 0);
        } catch (Exception ignored) {}
        Engine.loadPackEntries("/8", 0);
        byte[] sysRecord;
        // The settings record is used only if it is exactly 2 bytes. Otherwise a fresh one gets
        // 100 in byte 0, which seeds both volume fields.
        if ((sysRecord = Engine.readRecord("sys")) != null && sysRecord.length == 2) {
            ownerBytes = sysRecord;
        } else {
            (ownerBytes = new byte[2])[0] = 100;
        }
        volumeLevelCurrent = volumeLevelSet = ownerBytes[0];
        byte[] civRecord;
        // The progress record must be exactly 141 bytes, the size setSaveByte and getSaveByte rely
        // on; anything else is replaced by a zeroed array and resetSaves.
        if ((civRecord = Engine.readRecord("civ")) != null && civRecord.length == 141) {
            flagBytes = civRecord;
        } else {
            flagBytes = new byte[141];
            resetSaves();
        }
        Engine.openPack("/10");
        mapTiles = (short[]) Engine.getPackItem(20);
        powerFlags = (short[]) Engine.getPackItem(0);
        slotX = (short[]) Engine.getPackItem(1);
        groupMembers = (int[][]) Engine.getPackItem(2);
        intBufferT = (int[]) Engine.getPackItem(10);
        dangerLevels = (int[]) Engine.getPackItem(11);
        byteTableA = (byte[]) Engine.getPackItem(12);
        byteTableE = (byte[][]) Engine.getPackItem(9);
        cellStats = (short[]) Engine.getPackItem(13);
        resourceTable = (byte[][]) Engine.getPackItem(3);
        dataTableB = (byte[][]) Engine.getPackItem(4);
        animFrames = (byte[]) Engine.getPackItem(7);
        dataTableC = (byte[][]) Engine.getPackItem(6);
        byteBlockF = (byte[]) Engine.getPackItem(5);
        // levelData is a work buffer with the same length as the saveBuffer table.
        levelData = new byte[(saveBuffer = (byte[]) Engine.getPackItem(8)).length];
        dataTableD = (byte[][]) Engine.getPackItem(14);
        entryTable2 = (short[][]) Engine.getPackItem(15);
        intTableV = (int[]) Engine.getPackItem(16);
        productionTable = (short[][]) Engine.getPackItem(17);
        byteTableI = (byte[][]) Engine.getPackItem(18);
        byteBlockG = (byte[]) Engine.getPackItem(19);
        Engine.closePack();
        // Row 2 of resourceTable holds the map width and then the height; visited and blocked are
        // indexed [height][width].
        byte mapWidth = resourceTable[2][0];
        byte mapHeight;
        visited = new boolean[mapHeight = resourceTable[2][1]][mapWidth];
        blocked = new boolean[mapHeight][mapWidth];
        Engine.openPack("/4");
        loadSpriteEntry(parseIndex("/4"), sprites, 20, 12, -1);
        loadSpriteEntry(parseIndex("/4"), sprites, 36, 0, -1);
        Engine.closePack();
        cellValues = new short[27];
        bonusCounts = new short[27];
        // Screen is set up last, at a fixed 320 by 240 size.
        Screen.init(GloftCIVI.instance, GloftCIVI.display, 320, 240);
    }

    /**
     * Splits frameCounter into 256-frame periods and returns true in 3 of every 5: frameCounter
     * 512 gives period 2, which is true, and 300 gives period 1, which is false.
     */
    private static boolean shouldFlashCursor() {
        if ((Engine.frameCounter >> 8) % 5 > 1) {
            return true;
        }
        return false;
    }

    /**
     * Rolls a random level until it is not 4, resets the other five options to defaults and loads
     * state 8.
     */
    private static void resetMenuSelection() {
        cursorRow = 2;
        while ((currentLevel = Engine.random(0, 21)) == 4) {}
        comboCount = 0;
        bestScore = 0;
        levelIndex2 = 0;
        coinCount = 0;
        healthBonus = 1;
        loadState(8, alertData, true);
    }

    /**
     * Index 0 lands at byte 123, so indices 0..17 cover bytes 123..140 of the 141-byte record. The
     * byte cast keeps only the low 8 bits of value.
     */
    private static void setSaveByte(int index, int value) {
        flagBytes[index + 123] = (byte) value;
    }

    /**
     * Returns the signed stored byte, so values written above 127 come back negative.
     */
    private static int getSaveByte(int index) {
        return flagBytes[index + 123];
    }

    /**
     * Row picker on menu 22. Rows run from 4 up to colCount, the last unlocked row, and cursorRow
     * is the highlighted one.
     */
    private static void handleSelectionScreen(int action) {
        switch (action) {
            case 0:
                {
                    bestScore = 1;
                    startSlot(22, 4);
                    cursorRow = 4;
                    colCount = 4;
                    currentLevel = flagBytes[4];
                    int flagValue;
                    // Scanning stops at the first slot whose saved byte is neither 1 nor 2, so
                    // only a contiguous run from slot 4 unlocks rows, and cursorRow starts on the
                    // last unlocked one.
                    for (int slot = 4; slot < 18 && ((flagValue = getSaveByte(slot)) == 2 || flagValue == 1); slot++) {
                        cursorRow = colCount = Engine.bound(18, slot);
                    }
                    // Arrows 6 and 7 show only when more rows than row 4 are unlocked.
                    GameBase.setItemVisible(22, 6, colCount != 4);
                    GameBase.setItemVisible(22, 7, colCount != 4);
                    buildSelectionHighlight();
                    selectOption(4, 1);
                    return;
                }
            case 1:
                resetSlotStates(true);
                highlightImage = null;
                break;
            case 2:
                if (busyFlagA && eventType == 22) {
                    switch (eventKey) {
                        case 4:
                            {
                                queueAction(30, 1);
                                showScreen(4, true, true);
                                return;
                            }
                        case 5:
                            queueAction(30, 1);
                            loadState(8, alertData, true);
                            return;
                        case 6:
                            // Both arrow keys wrap: stepping below 4 goes to colCount, and
                            // stepping above colCount goes back to 4.
                            if (--cursorRow < 4) {
                                cursorRow = colCount;
                            }
                            buildSelectionHighlight();
                            queueAction(30, 1);
                            break;
                        case 7:
                            if (++cursorRow > colCount) {
                                cursorRow = 4;
                            }
                            buildSelectionHighlight();
                            queueAction(30, 1);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3:
                {
                    // Paints every unlocked row frame (frame = slot - 3), then the glow behind the
                    // selection, then the selected frame again so it sits on top of the glow, and
                    // finally frame 16 + colCount - 4.
                    GameBase.measureItem(22, 1);
                    int itemLeft = GameBase.itemX;
                    int itemTop = GameBase.itemY;
                    for (int slot = 4; slot <= colCount; slot++) {
                        int index = slot + 1 - 4;
                        sprites[0].setPalette(0);
                        sprites[0].paintFrame(Engine.graphics, index, itemLeft, itemTop, 0);
                    }
                    int selRow = 1 + cursorRow - 4;
                    // cellBuffer receives the selected frame's rectangle as left, top, right,
                    // bottom; only the bottom minus top difference is used as a size.
                    sprites[0].getFrameRect(cellBuffer, selRow, itemLeft, itemTop, 0);
                    int boxLeft = cellBuffer[0];
                    int boxTop = cellBuffer[1];
                    int boxHeight = cellBuffer[3] - cellBuffer[1];
                    int drawY = boxLeft;
                    // screen is drawn rotated: x is measured from the 240-pixel edge
                    int drawX = 240 - boxTop - boxHeight;
                    // Anchor 20 is TOP|LEFT in MIDP Graphics. The 6-pixel shift on both axes
                    // places the larger glow image around the frame.
                    drawX -= 6;
                    drawY -= 6;
                    Engine.drawImage(Engine.graphics, highlightImage, drawX, drawY, 20, false);
                    sprites[0].setPalette(0);
                    sprites[0].paintFrame(Engine.graphics, selRow, itemLeft, itemTop, 0);
                    int lastRow = 16 + colCount - 4;
                    sprites[0].paintFrame(Engine.graphics, lastRow, itemLeft, itemTop, 0);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Sets the three description texts for the highlighted row (ids 487, 501 and 515 plus the row
     * offset) and builds its glow image. Frame row+1 is the same frame handleSelectionScreen
     * paints for the selection.
     */
    private static void buildSelectionHighlight() {
        int row = cursorRow - 4;
        GameBase.setItemText(22, 8, row + 487);
        GameBase.setItemText(22, 9, row + 501);
        GameBase.setItemText(22, 10, row + 515);
        int y = row + 1;
        Sprite sprite;
        (sprite = sprites[0]).setCaching(true);
        sprite.cacheFrames(0, y, y);
        int[] pixels = sprite.getFramePixels(y);
        int frameHeight = sprite.getFrameHeight(y);
        int frameWidth = sprite.getFrameWidth(y);
        sprite.releaseCache();
        sprite.setCaching(false);
        // The glow is applied twice: the first result is read back into argb and glowed again, and
        // only the second image is kept.
        Image image = makeGlowImage(pixels, frameWidth, frameHeight, 3, 16772352, 200);
        highlightImage = image;
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        highlightImage = makeGlowImage(argb, width, height, 3, 16772352, 200);
    }
}
