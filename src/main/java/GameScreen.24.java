/**
 * Holds the static state of one game screen and routes menu and dialog commands into scene
 * changes, saves, unit actions and slot bookkeeping. handleAction picks a branch by the window
 * that raised a command, then by the command code, and mostly ends by calling showScene or
 * loadState. onMenuSelect runs one phase per call: setup, input with idle effects, or text
 * drawing. releaseUnusedSlots and canUseSlot work together over tileFlags and entities to drop
 * players whose slots can be freed. closeMatchingSlots scans entryTable for triggers matching an
 * id and parameters and fires each one only once.
 */
public final class GameScreen extends GameBase {
    private static int cursorX;
    private static int cursorY;
    public static int selectedIndex = -1;
    private static boolean needsRedraw3;
    private static int columnCount;
    private static boolean attackFlag;
    private static byte[] alertData = new byte[] {
        (byte)0, (byte)0, (byte)5, (byte)5, (byte)25, (byte)0, (byte)55, (byte)2, (byte)2, (byte)2, (byte)2, (byte)2
    };
    private static Effect activeEntry;
    private static boolean cityFlag;
    private static int levelIndex;
    private static boolean canUndo;
    private static int cursorRow;
    private static boolean ready;
    private static byte[][] dataTableB;
    private static int coinCount;
    private static int cooldown;
    private static int auxCounter;
    private static short[] levelThresholds = new short[]{(short)0, (short)0, (short)100, (short)250, (short)450, (short)700, (short)999};
    public static Tile[][] cellGrid;
    /**
     * Each row is read as a type in column 0 and a parameter count in column 1, with event data
     * starting at 2 + 2 * count. A row becomes null once it has fired.
     */
    private static short[][] entryTable;
    private static ObjectList entities = new ObjectList();
    public static Unit selectedUnit = null;
    public static Sprite[] tileSprites = new Sprite[51 + 6];

    private static Sprite[] imageBank = new Sprite[4];
    private static boolean hasFocus = false;
    private static int menuStage;
    public static int playerId;
    private static int currentLevel;
    private static Tile pendingTarget;
    public static Unit pendingUnit;
    public static Unit hoveredUnit;
    private static int saveSlot;
    private static int bonusValue;
    public static int budget;
    public static int levelIndex2;
    /**
     * Holds player ids. Entries of -1, 4 and, in most checks, playerId are skipped. Removing a
     * player shifts the later entries one place left.
     */
    private static byte[] tileFlags = new byte[27];
    private static int cellHeight;
    private static int bonusCounter;
    private static int buttonIndex;
    private static int fallbackFlag = 0;
    private static int gameMode;
    private static boolean flagA;
    private static boolean aiEnabled;
    private static int focusedLevel = -1;
    private static boolean flagE;
    private static short[] scoreTable;
    private static ObjectList deadList = new ObjectList();
    private static boolean cachedFlag;
    /**
     * One row per nation. Commands 24 to 31 overwrite column 1 with column 2 or with column 3,
     * depending on the window.
     */
    private static byte[][] nationStatus;
    private static boolean alwaysOn;
    private static int nationIndex;
    private static int[] pathY;
    private static int[] blocked3;
    private static byte[] bytes;
    private static int choice;
    private static boolean allowDragFlag;
    private static boolean flagAo;
    private static boolean needsRefresh;
    private static boolean needsRedraw;
    private static int cheatCode;
    public static ObjectList openList;
    private static int primaryWindow;
    private static int altRowId;
    private static String lastText;
    private static int lastCommandCode;
    private static int focusedItem;
    private static String pendingText;
    private static int cityIdAlt;
    private static int dialogTier;
    private static boolean dialogOpen;
    private static boolean dialogSkip;
    private static int dialogReturn;
    private static String currentText;
    private static int idleTimer;
    private static int currentPlayer;
    private static int depthLevel;
    public static short[] cellValues;
    private static short[] bonusCounts;
    private static int frameTimer;

    /**
     * The primary window is tested first, so if primaryWindow and altRowId ever held the same id,
     * the alt branch would not run. Any other window id, or a command with no case, does nothing.
     */
    private static void handleAction(int command, int windowId) {
        if (windowId == primaryWindow) {
            switch (command) {
                case 1: 
                case 10:
                    startGame();
                    break;
                case 2: 
                    resetSaves();
                    showMessage(Engine.getText(43), 15, true, true, 0);
                    break;
                case 5: 
                    choice = 1;
                    showScene(5, true, true);
                    break;
                case 6: 
                    bytes[122] = 0;
                    selectOption(1, 0);
                    showScene(0, true, false);
                    break;
                case 7: 
                    // The next scene stays 8 unless gameMode is 10, in which case it becomes 10.
                    allowDragFlag = true;
                    int nextScene = 8;
                    switch(gameMode) {
                        case 10:
                            nextScene = 10;
                    	break;
                    }
                    loadState(nextScene, alertData, true);
                    break;
                case 8: 
                    showPrompt(9, 0, 67);
                    break;
                case 9: 
                    saveGame(choice);
                    loadState(4, alertData, false);
                    break;
                case 11: 
                case 12: 
                    flagAo = true;
                    allowDragFlag = true;
                    loadWorldData(3, true);
                    showNumberedText(parseIndex("/3"), cursorRow, 0);
                    loadState(8, alertData, false);
                    break;
                case 13: 
                    loadState(7, alertData, false);
                    break;
                case 15: 
                    // The charge is three times the target's cost, so a cost of 20 takes 60 from
                    // budget. The target is saved into unit before resetAction and clearSelection
                    // run, so the later checks use that unit whatever those calls do to
                    // selectedUnit.
                    budget -= 3 * selectedUnit.target.getCost();
                    Unit unit = selectedUnit.target;
                    updateStatusPanel(true);
                    selectedUnit.resetAction();
                    resetView();
                    clearSelection();
                    showScene(8, true, true);
                    // Follow-up happens only for a unit in state 1. A destroyed unit resets the
                    // columns and unit states, and a surviving one is selected again. Both paths
                    // queue action 58.
                    if (unit.state == 1) {
                        if (unit.isDestroyed()) {
                            resetColumns();
                            updateUnitStates();
                        } else {
                            selectUnit(unit);
                        }
                        queueAction(58, 1);
                    }
                    break;
                case 16: 
                    // When attribute 35 is set, the target is dropped and the owner's weights are
                    // recomputed before the selected item is applied.
                    if (selectedUnit.target.getAttribute(35) != -1) {
                        selectedUnit.target = null;
                        computeWeights(selectedUnit.getOwner());
                    }
                    applySelectedItem();
                    clearItems();
                    showScene(8, true, true);
                    break;
                case 17: 
                    addSlot(9, true);
                    showScene(8, true, true);
                    break;
                case 18: 
                    mergeUnit(pendingUnit, hoveredUnit);
                    showScene(8, true, true);
                    break;
                case 19: 
                    selectLevel();
                    showScene(8, true, true);
                    break;
                case 20: 
                    // The city update and entity processing run before the pending or selected
                    // unit is resolved. Slot 21 or 34 is consumed only when present. pendingUnit
                    // is cleared on every path before the cityIdAlt scene shows.
                    updateCity(currentLevel);
                    processEntities();
                    if (pendingUnit != null) {
                        if (hasSlot(21)) {
                            assignUnit(pendingUnit);
                            removeSlot2(21);
                        } else {
                            assignUnitTask(pendingUnit);
                        }
                    } else if (selectedUnit != null) {
                        if (hasSlot(34)) {
                            releaseSlot(pendingTarget);
                            removeSlot2(34);
                        } else {
                            cancelMove();
                        }
                    }
                    pendingUnit = null;
                    showScene(cityIdAlt, true, true);
                    break;
                case 21: 
                    // levelIndex2 stops at cheatCode. With cheatCode 3, a value of 2 becomes 3,
                    // and 3 stays 3.
                    if (levelIndex2 < cheatCode) {
                        levelIndex2++;
                    }
                    frameTimer = calcPercent();
                    updateStatusPanel(true);
                    showScene(8, true, true);
                    break;
                case 22: 
                case 23: 
                    showScene(8, true, true);
                    break;
                case 24: 
                case 25: 
                case 26: 
                case 27: 
                case 28: 
                case 29: 
                case 30: 
                case 31: 
                    // The primary window copies column 2 into column 1 for the current nation. The
                    // alt window's matching case copies column 3 instead.
                    nationStatus[nationIndex][1] = nationStatus[nationIndex][2];
                    markNationIdle(nationIndex);
                    break;
            }
        } else if (windowId == altRowId) {
            switch (command) {
                case 1: 
                case 2: 
                    showScene(0, true, true);
                    break;
                case 5: 
                    showScene(24, true, true);
                    break;
                case 6: 
                    // The same command 6 stores 0 in bytes[122] from the primary window and 2 from
                    // this window.
                    bytes[122] = 2;
                    showScene(0, true, false);
                    break;
                case 7: 
                    // bytes[3] may be reset before the scene is chosen. So when save byte 4 is not
                    // 2 and choice is not 0, the path always leads to scene 5.
                    deleteStore(getDataFileName(choice));
                    bytes[0] = clearBit(bytes[0], choice);
                    if (getSaveByte(4) != 2) {
                        bytes[3] = 0;
                    }
                    saveCivRecord();
                    if (choice == 0) {
                        showScene(24, true, true);
                    } else if (bytes[3] == 0) {
                        showScene(5, true, true);
                    } else {
                        showScene(7, true, true);
                    }
                    break;
                case 8: 
                case 10: 
                case 12: 
                case 13: 
                    flagA = true;
                    showScene(14, true, true);
                    break;
                case 9: 
                    if (getSaveByte(4) != 2) {
                        bytes[3] = 0;
                        saveCivRecord();
                    }
                    loadState(4, alertData, false);
                    break;
                case 11: 
                    loadState(4, alertData, false);
                    break;
                case 15: 
                case 16: 
                    showScene(18, true, true);
                    break;
                case 17: 
                    showScene(8, true, true);
                    break;
                case 18: 
                    // The refund is computed while the unit still exists, before disbandUnit runs.
                    budget += computeCost2(pendingUnit);
                    updateStatusPanel(true);

                    disbandUnit(pendingUnit);
                    showScene(8, true, true);
                    break;
                case 19: 
                    showScene(20, true, true);
                    break;
                case 20: 
                    if (selectedUnit != null) {
                        // Any selected unit loses its path and target first. If command 23 stored
                        // a pending box, that box opens with the saved text and focusedItem goes
                        // back to -1. Otherwise the cityIdAlt scene returns.
                        selectedUnit.path.clear();
                        selectedUnit.setTarget((Unit)null);
                    }
                    if (focusedItem != -1) {
                        showMessageBox(focusedItem, 0, pendingText);
                        focusedItem = -1;
                    } else {
                        showScene(cityIdAlt, true, true);
                    }
                    break;
                case 23: 
                    // Command 23 stashes the level and text so that a later command 20 can reopen
                    // box 23 after box 20 closes.
                    currentLevel = lastCommandCode;
                    pendingUnit = null;
                    focusedItem = 23;
                    pendingText = lastText;

                    showMessageBox(20, 0,(String) null);
                    break;
                case 24: 
                case 25: 
                case 26: 
                case 27: 
                case 28: 
                case 29: 
                case 30: 
                case 31: 
                    nationStatus[nationIndex][1] = nationStatus[nationIndex][3];
                    markNationIdle(nationIndex);
                    break;
            }
        }
    }

    /**
     * cancellable is passed only to showScene and is not stored in any dialog field.
     */
    private static void showMessage(String text, int tier, boolean cancellable, boolean skippable, int returnPoint) {
        currentText = text;
        dialogTier = tier;
        dialogOpen = true;
        dialogSkip = skippable;
        // All dialog state is recorded before scene 13 is shown. dialogSkip takes skippable.
        dialogReturn = returnPoint;
        showScene(13, cancellable, true);
    }

    /**
     * Phase 0 prepares the screen, phase 2 handles input and idle effects each call, and phase 3
     * draws text. Other phase values do nothing.
     */
    private static void onMenuSelect(int phase) {
        switch (phase) {
            case 0: 
                idleAllSlots();
                idleTimer = 0;
                playScene(1);
                // For player 1, the current row is marked 2 and the next row is unlocked to 1 if
                // it is still 0 and lies below 18. With cursorRow 5 and row 6 at 0, row 6 becomes
                // 1. With cursorRow 17 nothing is unlocked.
                if (currentPlayer == 1) {
                    bytes[3] = 1;
                    setSaveByte(cursorRow, 2);
                    if (cursorRow + 1 < 18 && getSaveByte(cursorRow + 1) == 0) {
                        setSaveByte(cursorRow + 1, 1);
                    }
                    if (choice == 1) {
                        deleteStore(getDataFileName(choice));
                    }
                    saveCivRecord();
                }
                // The option index is 9 for player 1 and 3 for any other player.
                selectOption(currentPlayer == 1 ? 9 : 3, 1);
                break;
            case 2: 
                if (Engine.isKeyPressed()) {
                    if (choice != 1) {
                        showPrompt(11, 0, 53);
                    } else if (cursorRow == 17) {
                        boolean restoreable = true;
                        if (currentPlayer == 1) {
                            if (bytes[2] == 0) {
                                restoreable = false;
                                showScene(33, true, true);
                            } else {
                                loadState(4, alertData, false);
                            }
                        } else {
                            loadState(7, alertData, false);
                        }
                        if (restoreable) {
                            deleteStore(getDataFileName(choice));
                        }
                    } else {
                        loadState(7, alertData, false);
                    }
                }
                // idleTimer drops by cursorX on each call. Once it goes below zero, and only for
                // player 1, an effect with a random frame and position is queued. The timer is
                // then set to a random value between 600 and 1800.
                if ((idleTimer -= cursorX) < 0 && currentPlayer == 1) {
                    queueEffect(tileSprites[50], Engine.random(0, tileSprites[50].getFrameCount()), Engine.random(2, 4), Engine.random(53, 267), Engine.random(180, 240), 1);
                    idleTimer = Engine.random(600, 1800);
                }
                break;
            case 3: 
                // Text 1782 is used for player 2 and text 1781 otherwise. The second line appears
                // only while shouldFlashCursor returns true.
                int textId = currentPlayer == 2 ? 1782 : 1781;
                imageBank[1].drawText(Engine.graphics, Engine.getText(textId), 160, 120, 17);
                if (shouldFlashCursor()) {
                    imageBank[0].drawText(Engine.graphics, Engine.getText(39), 160, 200, 17);
                }
                break;
        }
    }

    private static void releaseUnusedSlots() {
        if (!needsRefresh) {
            return;
        }
        // Nothing happens unless needsRefresh is set and at least one of slots 12, 17, 9 or 25 is
        // present.
        if (hasSlot(12) || hasSlot(17) || hasSlot(9) || hasSlot(25)) {
            for (int i = 0; i < tileFlags.length; i++) {
                byte player = tileFlags[i];
                // For the local player, openList is refilled and focusedLevel is cleared when it
                // comes back empty. The local player moves on to the removal check only when
                // needsRedraw is set.
                if (player == playerId) {
                    fillUnitsOfType(player, openList);
                    if (openList.size == 0) {
                        focusedLevel = -1;
                    }
                    if (!needsRedraw) {
                        continue;
                    }
                }
                if (player != -1 && player != 4) {
                    if (canUseSlot(0, player)) {
                        // Only the first matching entry is removed, by shifting every later entry
                        // left. The final element is not cleared.
                        for (int j = 0; j < tileFlags.length; j++) {
                            if (tileFlags[j] == player) {
                                for (int k = j; k < tileFlags.length - 1; k++) {
                                    tileFlags[k] = tileFlags[k + 1];
                                }
                                break;
                            }
                        }
                        for (int k = 0; k < entities.size; k++) {
                            Unit unit = (Unit)entities.items[k];
                            if (unit.getOwner() == player) {
                                // Stepping k back re-examines index k, so a list that shrank after
                                // a removal does not skip the unit that moved into that position.
                                removeUnit(unit, false, false);
                                k--;
                            }
                        }
                        // Only other players get the notice. lastCommandCode carries the player id
                        // into message box 22, and option player + 5 is selected.
                        if (player != playerId) {
                            lastCommandCode = player;
                            showMessageBox(22, 4, (String) null);
                            selectOption(player + 5, 1);
                        }
                    }
                }
            }
        }
    }

    private static void refreshStatus() {
        // An empty entryTable leaves currentPlayer and the scene untouched.
        if (entryTable.length == 0) {
            return;
        }
        boolean autoMove = depthLevel <= 0;
        if (hasSlot(17) || hasSlot(9) || hasSlot(10) || hasSlot(25) || hasSlot(12)) {
            removeSlot2(9);
            removeSlot2(10);
        }
        if (!isQueued(playerId)) {
            currentPlayer = 2;
        }
        // autoMove takes priority: a depthLevel of 0 or less sets player 1 even after the check
        // above set 2. If neither case applies, currentPlayer keeps its earlier value.
        if (autoMove) {
            currentPlayer = 1;
        }
        if (currentPlayer != 0){
            showScene(19, false, true);
        }
    }

    private static boolean canUseSlot(int state, int player) {
        if (player != -1) {
            // Any positive bonus count blocks state 0 for that player before a single unit is
            // scanned.
            if (state == 0 && bonusCounts[player] > 0) {
                return false;
            }
            for (int k = 0; k < entities.size; k++) {
                Unit unit = (Unit)entities.items[k];
                int unitState = unit.state;
                // This check sits inside the unit loop, so with no entities a positive cellValues
                // entry does not block state 1.
                if (state == 1 && cellValues[player] > 0) {
                    return false;
                }
                // When testing state 0, an inactive unit whose attribute 4 is 0 counts as state 0
                // whatever its real state is.
                if (state == 0 && !unit.isActive() && unit.getAttribute(4) == 0) {
                    unitState = 0;
                }
                // A unit blocks the slot when its effective state equals the tested state and its
                // owner matches. For state 1, units whose attribute 4 is 1 are ignored.
                if (unitState == state && (unit.getOwner() == player || player == -1 && unit.getOwner() != playerId) && (state == 0 || unit.getAttribute(4) != 1)) {
                    return false;
                }
            }
            return true;
        }
        // No specific slot: every listed slot except the player's own and the neutral ones must be usable
        boolean ok = true;
        // Entries of -1, 4 and the local player pass without a check. The first failed check makes
        // ok false, which also ends the loop. For tileFlags {-1, 2, 3} with 3 unusable, entry 2 is
        // checked, entry 3 fails, and false is returned.
        for (int i = 0; i < tileFlags.length && (tileFlags[i] == -1 || tileFlags[i] == playerId || tileFlags[i] == 4 || (ok &= canUseSlot(state, tileFlags[i])));
             i++) {
        }
        return ok;
    }

    /**
     * params holds pairs of a parameter index and an expected value, and all pairs must match. A
     * null params matches on the type alone.
     */
    private static void closeMatchingSlots(int triggerId, int[] params) {
        try {
            for (int i = 0; i < entryTable.length; i++) {
                boolean match = false;
                if (entryTable[i] != null) {
                    short type = entryTable[i][0];
                    short paramCount = entryTable[i][1];
                    if (triggerId == type) {
                        match = true;
                        if (params != null) {
                            for (int j = 0; j < params.length; j += 2) {
                                // Each pair is looked up through findTriggerParam for row i. The
                                // first mismatch rejects the row.
                                if (findTriggerParam(params[j], i, 1) != params[j + 1]) {
                                    match = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (match) {
                        // The event data starts after the two header cells and the parameter
                        // pairs. With paramCount 2, entry 6 is passed to executeTrigger and
                        // reading resumes at 7.
                        int eventsOffset = 2 + paramCount * 2;
                        executeTrigger(i, entryTable[i][eventsOffset++], eventsOffset);
                        // Nulling the row makes each trigger fire at most once. Null rows are
                        // skipped on later scans.
                        entryTable[i] = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
