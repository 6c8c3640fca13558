/*
 * Static state and logic for a turn-based board screen: a two-slot shortcut panel (panel 38),
 * notification slots, a scrollable command menu (panel 42) and the painting of the board, paths,
 * effects and floating messages. initSlotBuffers must run before the slot methods, since it
 * allocates slotTypes and slotValues. claimSlot fills those slots, drawActiveSlots shows them, and
 * handleSlotInput toggles them and selects units through findUnitByKind. The menu uses
 * addMenuEntry to write ids into menuEntries, and handleMenuState steps through states 0 to 3:
 * state 0 measures rows, state 2 maps a pointer tap to selRow/selCol through findSegment and
 * computeColumn, and state 3 draws. paintScreen draws the board through drawBoardRegion and the
 * move path through drawMovePath and drawUnitBadge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

    private static boolean inputLocked;

    /**
     * Screen id compared against 8 and 32 when painting. Screen 8 also changes the highlight frame
     * and adds a counter.
     */
    public static int selectedIndex = -1;

    /**
     * Compared against 14 in menu setup. Any other value sets panel 61 to state 2.
     */
    public static int deviceType = -1;

    private static boolean boardReady;

    private static boolean inputBlocked;

    private static int pendingAction;

    private static boolean needsRedraw;

    private static boolean isPaused;

    private static int animFrame;

    private static int bonusCounter;

    private static int energyLevel;

    private static int[] scratchInts;

    private static int innerLimit;

    private static int colCount;

    private static int clipH;

    private static int barStartY;

    private static boolean attackFlag;

    private static boolean focusPending;

    private static int lastRegion = -1;

    /**
     * Row height in pixels, used only when board positions are computed without a Graphics object.
     */
    private static int tileHeight = 0;

    /**
     * Unit whose path and tile icons are drawn. drawBoardRegion dereferences it whenever slot 11
     * is set, so it must be non-null then.
     */
    public static Unit selectedUnit = null;

    public static Sprite[] sprites = new Sprite[38];

    public static Sprite[] tileSprites = new Sprite[57];

    private static Sprite[] fontSprites = new Sprite[4];

    private static boolean hasSaveData = false;

    private static boolean hasFocus = false;

    private static boolean built = false;

    /**
     * Shared scratch buffer. tileToPixel writes pixel x and y into indexes 0 and 1, and
     * paintScreen reuses the same indexes for message screen positions, so its contents do not
     * outlive one step.
     */
    public static int[] cellBuffer = new int[4];

    public static int cameraX;

    public static int cameraY;

    private static int actionCost;

    public static int mapRows;

    public static int boardHeight;

    public static int playerId;

    /**
     * Shown as saveSlot - 1 in the screen-8 counter, so a value of 3 displays 2.
     */
    private static int saveSlot;

    /**
     * Indexes 0 and 1 supply the numbers formatted into the text for commands 1424 and 1425.
     */
    public static int[] buildQueue;

    private static boolean dirty;

    private static boolean paused = false;

    private static int recordingState;

    private static int queuedAction;

    private static byte[] keyStates = new byte[3];

    private static boolean layoutDirty;

    private static int repeatDelay;

    /**
     * Pixel shift added to the top of the menu content when drawing. It also sets the scroll bar
     * percentage against maxScroll.
     */
    private static int scrollOffset;

    /**
     * Scroll offset at the last release. A release that moved less than 10 pixels from it counts
     * as a tap.
     */
    private static int lastScrollOffset;

    /**
     * Free space left in the menu bar after all non-empty rows. Zero hides the scroll elements and
     * skips the percentage division.
     */
    private static int maxScroll;

    private static byte[] buffer2;

    private static long[] timestamps = new long[7];

    private static byte[] prevKeyStates = new byte[5];

    private static byte[] colorBuffer = new byte[5];

    private static boolean busy;

    private static boolean animate = true;

    private static String[] labels;

    private static byte[] saveBuffer;

    private static boolean hasPendingInput;

    /**
     * Units looked up when the owner equals playerId, and the only list counted for the slot
     * panel.
     */
    private static ObjectList playerUnits = new ObjectList();

    private static ObjectList enemyUnits = new ObjectList();

    /**
     * While set, repaintIfGameOver refreshes and redraws the view. Otherwise it does nothing.
     */
    private static boolean gameOver;

    private static short[] animPoints;

    private static boolean cachedFlag;

    private static boolean hasMatch;

    private static ObjectList[] notificationLists;

    /**
     * Type held by each notification slot, with -1 marking a free slot. It is indexed in step with
     * notificationLists and notificationStates.
     */
    private static byte[] notificationTypes;

    private static byte[] notificationStates;

    /**
     * Unit category held by each of the two shortcut slots: 0 counts non-structures, 1 counts
     * structures, and -1 marks a free slot.
     */
    private static byte[] slotTypes;

    /**
     * Pressed state of each shortcut slot, 0 or 1. handleSlotInput keeps at most one at 1.
     */
    private static byte[] slotValues;

    /**
     * Set the first time panel 38 reaches state 4, so element 2 is disabled only once until
     * resetSlotPanel clears it.
     */
    private static boolean panelLatched;

    private static boolean helpShown;

    private static boolean buttonHeld;

    private static boolean slotsAllocated;

    /**
     * Height of menu element 12, the visible area the entries scroll within.
     */
    private static int barHeight;

    private static int itemHeight;

    private static int headerHeight;

    private static int selCol;

    private static int selRow;

    /**
     * Command ids per menu row. 0 marks the end of a row's entries, a negative value is a new
     * entry, a positive value is one already seen, and the absolute value is the id.
     */
    private static short[][] menuEntries;

    /**
     * Pixel height of each menu row: the header plus one itemHeight per entry, or 0 for an empty
     * row. findSegment and computeColumn read it as consecutive vertical segments.
     */
    private static int[] rowHeights;

    private static boolean gridDirty;

    private static int[] cellMask;

    private static boolean elementTapped;

    private static boolean elementPressed;

    private static int touchedPanel;

    private static int touchedElement;

    private static Effect[] effectSprites;

    /**
     * Ten effects, 13 ints each. Index 7 is a nonzero kind for an active effect, 8 and 9 are world
     * x and y, and 11 chooses a still image when it is 1 and the kind is 2.
     */
    private static int[] effectCoords;

    private static Image[] effectImages;

    /**
     * Twenty floating messages. This array and the messageX, messageY, messageColors,
     * messageAnchors, messagePalettes and messageDelays arrays share one index per message.
     */
    private static String[] messageText;

    private static short[] messageX;

    private static short[] messageY;

    private static short[] messageColors;

    private static byte[] messageAnchors;

    private static byte[] messagePalettes;

    /**
     * A message is drawn only once its delay is 0 or below.
     */
    private static short[] messageDelays;

    private static int pendingCount;

    /**
     * Path drawn instead of the selected unit's own path while any of slots 24 to 27 is active.
     */
    private static ObjectList listB;

    private static boolean alwaysAttack;

    private static byte[] rowBuffer;

    private static byte[] colBuffer;

    /**
     * Free slots hold -1 after resetNotifications, so passing -1 asks whether any slot is free.
     */
    private static boolean hasNotificationType(int type) {
        for (int i = 0; i < notificationTypes.length; i++) {
            if (notificationTypes[i] == type) {
                return true;
            }
        }

        return false;
    }

    /**
     * notificationLists must be at least as long as notificationTypes. Only the first three slots
     * have panel 21 elements to hide.
     */
    private static final void resetNotifications() {
        for (int i = 0; i < notificationTypes.length; i++) {
            notificationTypes[i] = -1;
            notificationLists[i].clear();
            notificationStates[i] = 0;
            if (i < 3) {
                GameBase.setVisible(21, i + 12, false);
                GameBase.setVisible(21, i + 4, false);
                GameBase.setVisible(21, i + 1, false);
            }
        }

    }

    /**
     * The buffers are allocated only on the first call, but every call marks both slots free
     * again. slotValues is left as it is, because claimSlot resets a slot's value when it takes
     * the slot.
     */
    private static void initSlotBuffers() {
        if (!slotsAllocated) {
            slotTypes = new byte[2];
            slotValues = new byte[2];
            slotsAllocated = true;
        }

        try {
            for (int i = 0; i < 2; i++) {
                slotTypes[i] = -1;
            }

        } catch (Exception e) {
            (new StringBuffer()).append("d464656666655555555555555555555555555555555").append(e);
            // Reallocate the buffers and start over.
            slotsAllocated = false;
            initSlotBuffers();
        }
    }

    /**
     * Slots are checked in order. A slot already holding the type ends the call, the first free
     * slot met is taken and marked unpressed with buttonHeld set, and if both slots hold other
     * types nothing changes.
     */
    private static void claimSlot(int type) {
        for (int i = 0; i < 2; i++) {
            if (slotTypes[i] == type) {
                return;
            }

            if (slotTypes[i] == -1) {
                slotTypes[i] = (byte) type;
                slotValues[i] = 0;
                buttonHeld = true;
                return;
            }
        }

    }

    /**
     * Touch handling for the shortcut panel. It only acts on a tap whose touched panel is 38 and
     * whose element is 6 or 7.
     */
    private static void handleSlotInput() {
        if (!panelLatched && getPanelState(38) == 4) {
            panelLatched = true;
            GameBase.setEnabled(38, 2, false);
        }

        if (elementTapped && touchedPanel == 38) {
            switch (touchedElement) {
                case 6:
                case 7:
                    // Element 6 belongs to slot 0 and element 7 to slot 1.
                    int i = touchedElement - 6;
                    // Toggle the touched slot; at most one slot stays pressed.
                    slotValues[i] = (byte) (1 - slotValues[i]);
                    if (slotValues[i] == 1) {
                        GameBase.loadElement(38, i + 6);
                        // A pressed button is drawn by shifting the element's stored offset by 2
                        // through a load, change and store. Releasing subtracts the same 2, so
                        // presses and releases must stay paired or the button drifts.
                        GameBase.elementOffset += 2;
                        GameBase.storeElement(38, i + 6);

                        for (int j = 0; j < 2; j++) {
                            if (j != i && slotValues[j] == 1) {
                                slotValues[j] = 0;
                                GameBase.loadElement(38, j + 6);
                                GameBase.elementOffset -= 2;
                                GameBase.storeElement(38, j + 6);
                            }
                        }
                    } else {
                        GameBase.loadElement(38, i + 6);
                        GameBase.elementOffset -= 2;
                        GameBase.storeElement(38, i + 6);
                    }

                    updateSlotButtons();
                    // A newly pressed slot of type 1 selects the player's kind-22 unit. Any other
                    // type tries kind 24 first and falls back to kind 23. Releasing clears the
                    // selection instead.
                    if (slotValues[i] == 1) {
                        if (slotTypes[i] == 1) {
                            selectedUnit = findUnitByKind(playerId, 22);
                        } else if ((selectedUnit = findUnitByKind(playerId,
                                24)) == null) {
                            selectedUnit = findUnitByKind(playerId, 23);
                        }

                        selectUnit(selectedUnit, true);
                    } else {
                        clearSelection();
                        repaintIfGameOver();
                    }
            }
        }

    }

    public static void repaintIfGameOver() {
        if (gameOver) {
            refreshView();
            redraw(true);
        }

    }

    /**
     * Returns the first unit in the chosen list whose owner and attribute 4 both match, or null.
     * The owner is checked again because the enemy list is chosen for every owner other than
     * playerId.
     */
    private static Unit findUnitByKind(int owner, int kind) {
        ObjectList list = (owner == GameScreen.playerId) ? playerUnits
                : enemyUnits;

        for (int i = 0; i < list.size; i++) {
            Unit unit = null;
            if ((unit = (Unit) list.items[i]).getOwner() == owner
                    && unit.getAttribute(4) == kind) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Updates the visible elements of each slot and returns how many slots are occupied. Slot i
     * uses elements i+1, i+3, i+6, i+8 and i+10. The frame is 25 plus four times the type, so type
     * 1 shows frame 29 with text id 1204.
     */
    private static int drawActiveSlots() {
        int slotCount = 0;

        for (int i = 0; i < 2; i++) {
            if (slotTypes[i] != -1) {
                ++slotCount;
                GameBase.setFrame(38, i + 6, 25 + (slotTypes[i] << 2));
                GameBase.setTextId(38, i + 3, 1203 + slotTypes[i]);
                GameBase.setVisible(38, i + 6, true);
                GameBase.setVisible(38, i + 1, true);
                GameBase.setVisible(38, i + 3, true);
                GameBase.setVisible(38, i + 8, true);
                GameBase.setVisible(38, i + 10, true);
                byte slotType = slotTypes[i];
                int count = 0;

                int k;
                Unit unit;
                // Type 0 counts non-structure units and type 1 counts structures, both from
                // playerUnits only. Any other type shows 0.
                switch (slotType) {
                    case 0:
                        for (k = 0; k < playerUnits.size; ++k) {
                            unit = (Unit) playerUnits.items[k];
                            if (!unit.isStructure()) {
                                count++;
                            }
                        }
                        break;
                    case 1:
                        for (k = 0; k < playerUnits.size; ++k) {
                            unit = (Unit) playerUnits.items[k];
                            if (unit.isStructure()) {
                                count++;
                            }
                        }
                }

                // The count is written as text on every call, so the number follows changes to
                // playerUnits.
                GameBase.setText(38, i + 10, String.valueOf(count));
            } else {
                GameBase.setVisible(38, i + 6, false);
                GameBase.setVisible(38, i + 1, false);
                GameBase.setVisible(38, i + 3, false);
                GameBase.setVisible(38, i + 8, false);
                GameBase.setVisible(38, i + 10, false);
            }
        }

        return slotCount;
    }

    /**
     * A cancelled close also repaints if the game is over. Either way panel 38 is closed with 8
     * and the help flag cleared.
     */
    private static void closeSlotPanel(boolean cancel) {
        if (cancel) {
            repaintIfGameOver();
        }

        closePanel(38, 8);
        helpShown = false;
    }

    /**
     * Frees and releases both slots and clears the latch and held flags. This lets claimSlot
     * refill the slots and lets handleSlotInput latch panel state 4 again.
     */
    private static void resetSlotPanel() {
        repaintIfGameOver();

        for (int i = 0; i < 2; i++) {
            slotTypes[i] = -1;
            slotValues[i] = 0;
        }

        resetPanel(38);
        showPanel(38, true);
        helpShown = false;
        buttonHeld = false;
        panelLatched = false;
    }

    /**
     * Command menu state machine: 0 sets up and measures, 1 hides panel 12, 2 handles back, tap
     * and drag input, and 3 draws the menu.
     */
    private static void handleMenuState(int state) {
        switch (state) {
            case 0:
                GameBase.focusIndex = 0;
                resetPanels();
                prepareScreen(8);
                if (deviceType != 14) {
                    setPanelState(61, 2);
                }

                if (alwaysAttack) {
                    setPanelState(62, 2);
                }

                setPanelState(42, 4);
                gridDirty = false;
                GameBase.loadElement(43, 4);
                itemHeight = GameBase.elemHeight;
                GameBase.loadElement(32, 2);
                headerHeight = GameBase.elemHeight;
                GameBase.loadElement(42, 12);
                barHeight = GameBase.elemHeight;
                // Example: a bar 200 high starts at 170. A row with a header of 20 and three items
                // of 30 takes 110, which leaves 60. An empty second row takes nothing. The 60 is
                // then clamped with 0 and becomes the starting scroll offset.
                maxScroll = barHeight - 30;

                int matchingRow;
                for (matchingRow = 0; matchingRow < 2; matchingRow++) {
                    int count = firstEmptyIndex(matchingRow);
                    rowHeights[matchingRow] = 0;
                    if (count > 0) {
                        rowHeights[matchingRow] = headerHeight + itemHeight * count;
                        maxScroll -= rowHeights[matchingRow];
                    }
                }

                maxScroll = MathUtil.max(maxScroll, 0);
                lastScrollOffset = maxScroll;
                scrollOffset = maxScroll;
                GameBase.setVisible(42, 5, maxScroll != 0);
                GameBase.setVisible(42, 9, maxScroll != 0);
                selRow = 0;
                selCol = 0;
                boolean found = false;

                // Preselect the first entry that is still marked new.
                for (matchingRow = 0; matchingRow < menuEntries.length && !found; ++matchingRow) {
                    for (int col = 0; col < menuEntries[matchingRow].length; ++col) {
                        if (menuEntries[matchingRow][col] < 0) {
                            selRow = matchingRow;
                            selCol = col;
                            found = true;
                            break;
                        }
                    }
                }

                updateSelectionInfo();
                break;
            case 1:
                showPanel(12, false);
                break;
            case 2:
                // Back leaves the screen, resets the menu and switches to screen 14. A tap on
                // element 11 plays a sound and switches to screen 8. Any other pointer activity
                // counts only inside element 12.
                if (isBackPressed()) {
                    leaveScreen(selectedIndex);
                    resetMenu();
                    changeScreen(14, true, true);
                } else if (elementTapped && touchedElement == 11) {
                    playSound(30, 1);
                    changeScreen(8, true, true);
                } else {
                    GameBase.loadElement(42, 12);
                    if (MathUtil.isPointerInRect(GameBase.elemX, GameBase.elemY,
                            GameBase.elemWidth, GameBase.elemHeight)) {
                        if (MathUtil.isDragging()) {
                            scrollByDrag();
                        } else if (MathUtil.isReleased()) {
                            // A short drag counts as a tap on an entry.
                            if (MathUtil.abs(lastScrollOffset - scrollOffset) < 10) {
                                GameBase.loadElement(42, 12);
                                // Measured from the top of the scrolled content, so it matches the
                                // lengths in rowHeights.
                                int barOffset = MathUtil.pointerY - (GameBase.elemY + scrollOffset);
                                // Example: pointerY 190, elemY 40 and scrollOffset 0 give 150.
                                // With rowHeights {110, 80}, 150 is past the first 110 and within
                                // 190, so row 1 is chosen.
                                matchingRow = findSegment(barOffset, rowHeights);
                                if (matchingRow != -1) {
                                    int col = computeColumn(matchingRow, barOffset, rowHeights, itemHeight, headerHeight);
                                    selRow = matchingRow;
                                    selCol = col;
                                    updateSelectionInfo();
                                    GameBase.invalidatePanel(42);
                                }

                                playSound(30, 1);
                            }

                            // Updated on every release, so the next tap-or-drag test is measured
                            // from where the content now sits.
                            lastScrollOffset = scrollOffset;
                        }
                    }
                }
                break;
            case 3:
                // Drawing is clipped to element 12 so scrolled rows cannot spill outside it. The
                // clip is restored before the scroll bar is drawn.
                saveClipRect();
                GameBase.clipToElement(42, 12);
                GameBase.drawPanel(MathUtil.graphics, 42, 0, 0);
                GameBase.loadElement(42, 12);
                int baseX = GameBase.elemX;
                int baseY = GameBase.elemY;
                int yCursor = baseY + scrollOffset;

                for (int row = 0; row < menuEntries.length; ++row) {
                    for (int col = 0; col < menuEntries[row].length; ++col) {
                        if (menuEntries[row][col] == 0) {
                            break;
                        }

                        // Each non-empty row gets a header with text id 1779 plus the row index
                        // before its first entry, which is why rowHeights includes headerHeight.
                        if (col == 0) {
                            GameBase.setTextId(32, 1, 1779 + row);
                            GameBase.drawPanel(MathUtil.graphics, 32, baseX, yCursor);
                            yCursor += headerHeight;
                        }

                        int menuId = MathUtil.abs(menuEntries[row][col]);
                        // Element 2 shows on entries already seen, those stored as positive, and
                        // element 3 marks the current selection.
                        GameBase.setVisible(43, 2, menuEntries[row][col] > 0);
                        GameBase.setVisible(43, 3,
                                row == selRow && col == selCol);
                        GameBase.setText(43, 1, lookupText(
                                menuId, playerId));
                        GameBase.drawPanel(MathUtil.graphics, 43, baseX, yCursor);
                        yCursor += itemHeight;
                    }
                }

                restoreClipRect();
                // Example: scrollOffset 30 with maxScroll 60 gives 50. maxScroll 0 skips the
                // division and leaves 0.
                int percent = 0;
                if (maxScroll != 0) {
                    percent = MathUtil.abs(scrollOffset * 100
                            / maxScroll);
                }

                setProgress(42, 5, percent);
        }

    }

    /**
     * Returns the number of entries in a row, because entries fill a row from column 0 with no
     * gaps. A row of four entries with no 0 returns 4.
     */
    private static int firstEmptyIndex(int row) {
        for (int col = 0; col < menuEntries[row].length; ++col) {
            if (menuEntries[row][col] == 0) {
                return col;
            }
        }

        // A row with no empty cell is full, so every column holds an entry.
        return menuEntries[row].length;
    }

    /**
     * Segments are consecutive and each covers (start, start + length], so a coord of exactly 0,
     * one past the total, or one on a zero-length row returns -1. Example: lengths {110, 0, 80}:
     * 110 gives 0, and 111 skips the empty row and gives 2.
     */
    private static int findSegment(int coord, int[] lengths) {
        int start = 0;

        for (int i = 0; i < lengths.length; ++i) {
            if (coord > start && coord <= start + lengths[i]) {
                return i;
            }

            start += lengths[i];
        }

        return -1;
    }

    private static int computeColumn(int row, int coord, int[] lengths,
                                     int cellHeight, int spacing) {
        if (row < 0) {
            return -1;
        } else {
            // Removing the heights of the rows above makes coord relative to the top of the chosen
            // row.
            for (int i = 0; i < row; ++i) {
                coord -= lengths[i];
            }

            // The row's header height plus one is removed before dividing. Example: coord 150,
            // lengths[0] 110, spacing 20, cellHeight 30 gives (150 - 110 - 21) / 30 = 0. A tap on
            // the header gives a small negative value, and integer division still yields column 0.
            coord -= spacing + 1;
            return coord / cellHeight;
        }
    }

    private static void updateSelectionInfo() {
        int commandId = MathUtil.abs(menuEntries[selRow][selCol]);
        GameBase.setText(42, 6, lookupText(commandId, playerId));
        // The value text id is the command id plus 54, so command 1424 reads text 1478.
        int statKey = commandId - 1379 + 1433;
        String statValue;
        // Java matches cases by value, so a default placed before case 1427 still lets 1427 reach
        // its own branch. The break at the end of the default keeps the default from running into
        // it.
        switch (commandId) {
            case 1424:
                statValue = formatArgs(lookupText(statKey, playerId),
                        new String[]{
                                String.valueOf(buildQueue[0]),
                                String.valueOf(buildQueue[1])
                        });
                break;
            case 1425:
                statValue = formatText(lookupText(statKey, playerId),
                        String.valueOf(buildQueue[0]));
                break;
            default:
                statValue = formatText(lookupText(statKey, playerId),
                        String.valueOf(sumActiveCounts()));
                break;
            case 1427:
                // Only this case reads its text through MathUtil.getText instead of lookupText
                // with playerId.
                statValue = formatText(MathUtil.getText(statKey),
                        (new StringBuffer()).append("").append(pendingCount).toString());
        }

        GameBase.setText(42, 7, statValue);
    }

    /**
     * An id already in the row, in either sign, leaves everything unchanged. Otherwise the id is
     * stored negated in the first empty cell, and the panel flag and slot 9 are reset. A full row
     * is left as it is.
     */
    private static void addMenuEntry(int commandId, int row) {
        for (int col = 0; col < menuEntries[row].length; ++col) {
            if (MathUtil.abs(menuEntries[row][col]) == commandId) {
                return;
            }

            if (menuEntries[row][col] == 0) {
                // Negative entries are shown as new.
                menuEntries[row][col] = (short) (-commandId);
                setPanelFlag(38, 1, false);
                setSlotUnit(9, (Object) null);
                return;
            }
        }

    }

    /**
     * Screens 8 and 32 keep the top 15 pixels out of the clip. The clip is saved first and
     * restored at the end, so callers keep their own clip.
     */
    private static void paintScreen(Graphics g) {
        saveClipRect();
        if (selectedIndex != 8 && selectedIndex != 32) {
            MathUtil.setClip(0, 0, 320, 240);
        } else {
            MathUtil.setClip(0, 15, 320, 225);
        }

        // When animate is set, Effect.drawAll replaces the board drawing.
        if (animate) {
            Effect.drawAll(g, 0);
        } else {
            drawBoardRegion(g, 0, 0, 320, 240, false);
        }

        // The alternate path in listB wins while slots 24 to 27 are active. Otherwise the unit's
        // own path is shown only while it is not moving.
        if (selectedUnit != null) {
            if (isSlotActive(24) || isSlotActive(25)
                    || isSlotActive(26) || isSlotActive(27)) {
                if (listB.size > 0) {
                    drawMovePath(g, listB);
                }
            } else if (selectedUnit.path.size > 0
                    && !selectedUnit.isMoving()) {
                drawMovePath(g, selectedUnit.path);
            }
        }

        if (!hasSlot(11)) {
            // Units are drawn in two passes with effects and messages between them. The second
            // pass is skipped while an overlay or slot 35 is showing.
            flipCards(false);
            drawAllUnits(g, false);

            // Each effect occupies 13 ints in effectCoords.
            for (int i = 0; i < 10; ++i) {
                int base = i * 13;
                if (effectCoords[base + 7] != 0) {
                    int screenX = effectCoords[base + 8] - cameraX;
                    int screenY = effectCoords[base + 9] - cameraY;
                    if (effectCoords[base + 11] == 1
                            && effectCoords[base + 7] == 2) {
                        MathUtil.drawImage(effectImages[i], screenX, screenY, 3);
                    } else {
                        effectSprites[i].setPosition(screenX, screenY);
                        effectSprites[i].paint();
                    }
                }
            }

            // flipCards is called with false before the first unit pass and with true after the
            // second, so the two calls bracket the unit drawing.
            if (!isOverlayShown() && !hasSlot(35)) {
                drawAllUnits(g, true);
            }

            flipCards(true);
            if (messageText != null) {
                if (Settings.effectsEnabled) {
                    MathUtil.beginEffect(12);
                    MathUtil.setEffectParam(12, 0, -1);
                }

                for (int i = 0; i < 20; ++i) {
                    if (messageText[i] != null
                            && messageDelays[i] <= 0) {
                        short worldX = messageX[i];
                        short worldY = messageY[i];
                        cellBuffer[0] = worldX - cameraX;
                        cellBuffer[1] = worldY
                                - cameraY;
                        if (Settings.effectsEnabled) {
                            MathUtil.setEffectParam(12, 1, messageColors[i]);
                        }

                        int prevPalette = fontSprites[3].getPalette();
                        // fontSprites[3] is shared, so its previous palette is restored after each
                        // message.
                        fontSprites[3].setPalette(messagePalettes[i]);
                        fontSprites[3].drawString(g, messageText[i],
                                cellBuffer[0], cellBuffer[1], messageAnchors[i]);
                        fontSprites[3].setPalette(prevPalette);
                    }
                }

                if (Settings.effectsEnabled) {
                    MathUtil.endEffect();
                }
            }
        }

        // The screen-8 counter is drawn after everything else and shares the unit pass condition,
        // so an overlay hides it too.
        if (selectedIndex == 8 && !isOverlayShown() && !hasSlot(35)) {
            sprites[7].drawFrame(g, 67, 253, 14, 0);
            GameBase.fonts[0].drawString(MathUtil.graphics, formatWith(1632, String.valueOf(saveSlot - 1)), 262, 18, 0);
        }

        restoreClipRect();
    }

    /**
     * Draws three cell layers with different flags. When slot 11 is set it adds an overlay for the
     * selected unit. A null Graphics switches positions from tileToPixel to tileCenterX and row
     * times tileHeight.
     */
    private static void drawBoardRegion(Graphics g, int x, int y, int width,
                                        int height, boolean flag) {
        drawCellsInRect(g, x, y, width, height, false, false, true, flag);
        drawCellsInRect(g, x, y, width, height, false, true, false, flag);
        drawCellsInRect(g, x, y, width, height, true, false, false, flag);
        if (hasSlot(11)) {
            // Covers a margin of six cells on every side and fills only the positions outside the
            // board, using frames 0 to 2 chosen by the absolute column modulo 3.
            for (int i = -6; i < boardHeight + 6; ++i) {
                for (int j = -6; j < mapRows + 6; ++j) {
                    if (!isInBounds(i, j)) {
                        int screenX;
                        int screenY;
                        if (g != null) {
                            tileToPixel(i, j, cellBuffer);
                            screenX = cellBuffer[0];
                            screenY = cellBuffer[1];
                        } else {
                            screenX = tileCenterX(i, j);
                            screenY = i * tileHeight;
                        }

                        if (isWithinRange(screenX, screenY, x, y, width, height)) {
                            drawSprite(g, tileSprites[25],
                                    MathUtil.abs(j
                                            % 3), screenX, screenY, 0);
                        }
                    }
                }
            }

            // Highlight sprite 54 is drawn across the whole margin and board except under the
            // selected unit, using frame 0 on screen 8 and frame 1 elsewhere.
            for (int i = -6; i < boardHeight + 6; ++i) {
                for (int j = -6; j < mapRows + 6; ++j) {
                    int screenX;
                    int screenY;
                    if (g != null) {
                        tileToPixel(i, j, cellBuffer);
                        screenX = cellBuffer[0];
                        screenY = cellBuffer[1];
                    } else {
                        screenX = tileCenterX(i, j);
                        screenY = i * tileHeight;
                    }

                    Tile tileToDisplay = getTile(i, j);
                    if (isWithinRange(screenX, screenY, x, y, width,
                            height)
                            && (tileToDisplay == null || tileToDisplay.unit != selectedUnit)) {
                        if (selectedIndex == 8) {
                            drawSprite(g, tileSprites[54], 0,
                                    screenX, screenY, 0);
                        } else {
                            drawSprite(g, tileSprites[54], 1,
                                    screenX, screenY, 0);
                        }
                    }
                }
            }

            selectedUnit.draw(g, false);

            for (int i = 0; i < boardHeight; ++i) {
                for (int j = 0; j < mapRows; ++j) {
                    tileToPixel(i, j, cellBuffer);
                    int screenX = cellBuffer[0];
                    int screenY = cellBuffer[1];
                    Tile tileToDisplay = getTile(i, j);
                    if (isWithinRange(screenX, screenY, x, y, width,
                            height)) {
                        // Since the inner test requires a non-null tile, icons are drawn only on
                        // board tiles that hold the selected unit.
                        if (tileToDisplay == null || tileToDisplay.unit == selectedUnit) {
                            if (tileToDisplay != null) {
                                int iconCount = 0;
                                int turnsUntilNextHpInc = tileToDisplay
                                        .getTurnsUntilNextHpInc();
                                int numberAirBased = tileToDisplay.getNumberAirBased();
                                int numberEmbarked = tileToDisplay.getNumberEmbarked();
                                // The tile bonus is added only when bonusId is set and isFixed
                                // accepts it. A carried unit adds one embarked and two air-based.
                                if (tileToDisplay.bonusId > -1
                                        && isFixed(tileToDisplay.bonusId, true)) {
                                    turnsUntilNextHpInc += tileToDisplay.turnsBonus;
                                    numberAirBased += tileToDisplay.airBasedBonus;
                                    numberEmbarked += tileToDisplay.embarkedBonus;
                                }

                                Unit carryUnit = tileToDisplay.getCarriedUnit();
                                if (carryUnit != null) {
                                    ++numberEmbarked;
                                    numberAirBased += 2;
                                }

                                iconCount += sign(numberAirBased);
                                iconCount += sign(turnsUntilNextHpInc);
                                iconCount += sign(numberEmbarked);

                                for (int k = 0; k <= 5; ++k) {
                                    GameBase.setVisible(11, k, false);
                                }

                                // The first icon slot depends on how many icons are shown.
                                int firstFrame = 0;
                                // Elements 0 to 5 hold three layouts: one icon uses element 0, two
                                // use 1 and 2, and three use 3 to 5. All six are hidden first so
                                // no icon from a previous tile remains.
                                if (iconCount == 2) {
                                    firstFrame = 1;
                                } else if (iconCount == 3) {
                                    firstFrame = 3;
                                }

                                if (numberAirBased > 0) {
                                    GameBase.setVisible(11, firstFrame, true);
                                    // Icon frames start at 8 for air-based, 15 for embarked and 22
                                    // for turns, each offset by its count, so two air-based units
                                    // show frame 10.
                                    GameBase.setFrame(11, firstFrame, 8 + numberAirBased);
                                    ++firstFrame;
                                }

                                if (numberEmbarked > 0) {
                                    GameBase.setVisible(11, firstFrame, true);
                                    GameBase.setFrame(11, firstFrame, 15 + numberEmbarked);
                                    ++firstFrame;
                                }

                                if (turnsUntilNextHpInc > 0) {
                                    GameBase.setVisible(11, firstFrame, true);
                                    GameBase.setFrame(11, firstFrame, 22 + turnsUntilNextHpInc);
                                }

                                GameBase.drawPanel(g, 11, screenX, screenY);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Trails link the unit's position to the first step and then each step to the one before.
     * Costs are added up per turn, and each turn boundary is labelled with its turn number.
     */
    private static void drawMovePath(Graphics g, ObjectList path) {
        if (path.size >= 1) {
            fontSprites[0].setPalette(0);
            Tile tileToDisplay = (Tile) path.items[0];
            int selectedX = tileScreenX(selectedUnit.row,
                    selectedUnit.col);
            int selectedY = tileScreenY(selectedUnit.row,
                    selectedUnit.col);
            int startX = tileScreenX(tileToDisplay.row, tileToDisplay.col);
            int startY = tileScreenY(tileToDisplay.row, tileToDisplay.col);
            drawTrail(g, startX, startY, selectedX, selectedY, 20);
            int costThisTurn = 0;
            costThisTurn += ((Tile) path.items[0]).cost;
            // Turn 1 is budgeted with movesLeft only when the unit has moves left. Otherwise
            // counting starts at turn 2, and later turns use attribute 32.
            int turn = selectedUnit.movesLeft > 0 ? 1 : 2;
            if (path.size == 1) {
                drawUnitBadge(g, startX, startY, turn);
            }

            for (int i = 0; i < path.size - 1; ++i) {
                int movesThisTurn = turn == 1 ? selectedUnit.movesLeft
                        : selectedUnit.getAttribute(32);
                // Mark the point where the current turn's moves run out.
                if (movesThisTurn - costThisTurn <= 0) {
                    fontSprites[0].drawString(g, String.valueOf(turn), startX,
                            startY, 3);
                    costThisTurn = 0;
                    ++turn;
                }

                int x = startX;
                int y = startY;
                tileToDisplay = (Tile) path.items[i
                        + 1];
                startX = tileScreenX(tileToDisplay.row, tileToDisplay.col);
                startY = tileScreenY(tileToDisplay.row, tileToDisplay.col);
                costThisTurn += tileToDisplay.cost;
                drawTrail(g, startX, startY, x, y, 20);
                // The badge goes on the last step. A one-step path gets it before the loop,
                // because the loop does not run then.
                if (i == path.size - 2) {
                    drawUnitBadge(g, startX, startY, turn);
                }
            }

        }
    }

    /**
     * Draws the base frame, then a slot-24 overlay whose frame is 24 while panel 24 is pressed and
     * 23 otherwise, then frame 2 of sprite 29, and the turn number last so it sits on top.
     */
    private static void drawUnitBadge(Graphics g, int x, int y, int turn) {
        sprites[17].setPalette(0);
        sprites[17].drawFrame(g, 0, x, y, 0);
        if (isSlotActive(24)) {
            boolean isDragging = elementPressed && touchedPanel == 24;
            int frameIndex = isDragging ? 24 : 23;
            sprites[25].drawFrame(g, frameIndex, x, y, 0);
        }

        sprites[29].drawFrame(g, 2, x, y, 0);
        fontSprites[0].drawString(g, String.valueOf(turn), x, y, 3);
    }
}
