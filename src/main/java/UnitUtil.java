/*
 * Static helpers that act on the game state held in MainCanvas: taps and touches on map units, the
 * action, stack and header menus, scenario trigger conditions and actions, dialog buttons, the
 * help screen, the side turn queue and sound playback through MMAPI Players. Menus are fed through
 * AiPlanner slot lists: handleUnitTap and handleTouch queue entries with addToSlotList, and
 * buildActionMenu, buildStackMenu and updateHeader turn slot lists 0, 2 and 1 into menu items.
 * Trigger code reads its parameters with findTriggerParam, and both checkTriggerCondition and
 * executeTrigger catch the exception it throws. Order matters across calls: selectUnit sets
 * selectedUnit before buildActionMenu reads it, and proposeGoldDeal sets purchasePending and
 * isSellMode before the confirm handlers for dialogs 16 and 18 use them.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds only static methods and declares no fields, so every piece of state it touches lives in
 * MainCanvas or in the other classes it calls.
 */
public final class UnitUtil {
    /**
     * Hit-tests every unit against the pointer and reacts to the first one the pointer is inside
     * while pollKey reports 5. An enemy city with nothing selected may queue entry 11. A player
     * unit either clears the current selection, is selected directly through MapUtil.selectUnitAt,
     * or has its stack listed in slot list 2. Nothing happens while triggersEnabled is false.
     */
    public static final void handleUnitTap() {
        if (!MainCanvas.triggersEnabled) {
            return;
        }

        for (int i = 0; i < MainCanvas.units.size; i++) {
            Unit unit = (Unit) MainCanvas.units.elements[i];
            // Map pixel positions become screen positions by subtracting the scroll offset, so the
            // rect below is compared with the pointer in screen space.
            int x = unit.pixelX - MainCanvas.scrollX;
            int y = unit.pixelY - MainCanvas.scrollY;
            // Units without their own sprite use unitSprites indexed by frame, with module and
            // flags left at 0.
            Sprite frame = unit.sprite == null ? MainCanvas.unitSprites[unit.frame] : unit.sprite.getSprite();
            int flags = 0;
            int module = 0;

            // An animated sprite supplies the module and flags of the first module in its current
            // frame, so the hit rect follows the frame that is drawn.
            if (unit.sprite != null) {
                module = unit.sprite.getSprite().getFrameModule(unit.sprite.getFrame(), 0);
                flags = frame.getFrameFlags(unit.sprite.getFrame(), 0);
            }

            // With collision rects, the first one is read and only entries 0 and 1 are shifted by
            // x and y. Otherwise getBounds places the bounds at x and y, and subtracting entries 0
            // and 1 from 2 and 3 turns the far corner into a size: 10, 20, 42, 52 becomes 10, 20,
            // 32, 32. Both branches leave an origin and a size.
            if (frame.getRectCount(module) > 0) {
                frame.getRect(module, 0, MainCanvas.tmpRect, flags);
                MainCanvas.tmpRect[0] += x;
                MainCanvas.tmpRect[1] += y;
            } else {
                frame.getBounds(MainCanvas.tmpRect, module, x, y, flags);
                MainCanvas.tmpRect[2] -= MainCanvas.tmpRect[0];
                MainCanvas.tmpRect[3] -= MainCanvas.tmpRect[1];
            }

            // spriteRect holds shorts, so each value is narrowed here, and coordinates outside
            // -32768..32767 wrap.
            MainCanvas.spriteRect[0] = (short) MainCanvas.tmpRect[0];
            MainCanvas.spriteRect[1] = (short) MainCanvas.tmpRect[1];
            MainCanvas.spriteRect[2] = (short) MainCanvas.tmpRect[2];
            MainCanvas.spriteRect[3] = (short) MainCanvas.tmpRect[3];

            // The short-circuit keeps pollKey from being called for units the pointer misses. A
            // unit that is hit without key 5 is skipped and the scan goes on to later units.
            if (!GameLogic.pointerInside(MainCanvas.spriteRect) || MainCanvas.pollKey() != 5) {
                continue;
            }

            // The tapped cell becomes the selected tile before ownership is checked, so an enemy
            // tap still moves selectedTileX and selectedTileY.
            int cellX = unit.col;
            int cellY = unit.row;
            MainCanvas.selectedTileY = cellY;
            MainCanvas.selectedTileX = cellX;

            // An enemy that is not a city, or an enemy city while a unit is selected, falls out of
            // this branch without returning, and the scan continues with the next unit.
            if (!isOwnedByPlayer(unit)) {
                if (unit.isCity() && MainCanvas.selectedUnit == null) {
                    if (MainCanvas.warnFlag) {
                        // Entry 11 goes into slot list 1, the list that updateHeader reads.
                        AiPlanner.addToSlotList(11, 1);
                    }
                    return;
                }
            } else {
                // unitsAtTile is overwritten with the tapped stack, and stackCount bounds every
                // read of it below.
                int stackCount = copyUnitsAt(cellX, cellY, MainCanvas.unitsAtTile);
                // With a selection present a tap never starts a new one: tapping the selected
                // unit's own cell clears it when state 21 is 4 or 0, and every other case just
                // returns.
                if (MainCanvas.selectedUnit != null) {
                    boolean isSelfSelection = (cellX == MainCanvas.selectedUnit.col) && (cellY == MainCanvas.selectedUnit.row);
                    if (isSelfSelection && (GameUtil.getState(21) == 4 || GameUtil.getState(21) == 0)) {
                        clearSelection();
                    }
                    return;
                }

                // Both flags are read before the branch so the listing loops can filter on them.
                boolean militaryHere = MapUtil.hasSeveralUnits(cellX, cellY, true);
                boolean otherHere = MapUtil.hasSeveralUnits(cellX, cellY, false);
                // A lone unit is selected at once, passing its military flag and kind to
                // MapUtil.selectUnitAt.
                if (stackCount == 1) {
                    MapUtil.selectUnitAt(cellX, cellY, unit.isMilitary(), unit.kind);
                } else if (!militaryHere && !otherHere) {
                    // With neither flag set, every player occupant goes into slot list 2: cities
                    // as 14, which buildStackMenu shows with text 462, and other units by their
                    // stats[4].
                    for (int slot = 0; slot < stackCount; slot++) {
                        Unit occ = (Unit) MainCanvas.unitsAtTile.elements[slot];
                        if (!isOwnedByPlayer(occ)) {
                            continue;
                        }
                        if (occ.isCity()) {
                            AiPlanner.addToSlotList(14, 2);
                        } else {
                            AiPlanner.addToSlotList(occ.stats[4], 2);
                        }
                    }
                } else {
                    // With a duplicate-tile condition, only military non-city units (military case)
                    // or melee units (other case) are listed.
                    for (int slot = 0; slot < stackCount; slot++) {
                        Unit occ = (Unit) MainCanvas.unitsAtTile.elements[slot];
                        if (!isOwnedByPlayer(occ)) {
                            continue;
                        }
                        if ((militaryHere && occ.isMilitary() && !occ.isCity()) || (otherHere && occ.isMelee())) {
                            AiPlanner.addToSlotList(occ.stats[4], 2);
                        }
                    }
                }
                // Only the first player unit that is hit is handled.
                return;
            }
        }
    }

    /**
     * Shows that side is now at war (relation 0, text 506 plus a random offset) or at peace
     * (relation 1, text 509 plus one). Any other relation leaves the bare offset as the text id.
     */
    public static void announceRelation(int side, int relation) {
        int messageId = MainCanvas.randomInt(0, 3);
        switch (relation) {
            case 0:
                messageId += 506;
                break;
            case 1:
                messageId += 509;
                break;
        }

        showMessage(19, side, messageId, 0);
    }

    /**
     * Closes and forgets the Player in one sound slot. Out-of-range indexes and a missing sounds
     * array are ignored, and any exception from close is swallowed.
     */
    static void closePlayer(int index) {
        if (index < 0 || index >= MainCanvas.soundCount || MainCanvas.sounds == null) {
            return;
        }

        try {
            if (MainCanvas.sounds[index] != null) {
                MainCanvas.sounds[index].close();
                // The slot is nulled after close so the null checks in stopSound and playMusic
                // treat it as empty; a closed MMAPI Player can't be started again.
                MainCanvas.sounds[index] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A unit has an enemy in range only when MainCanvas.hasEnemiesInRange finds one within 1 and it has moves left.
     * dragPending is only turned on here, and the last line clears it unless currentPlayer is 0.
     */
    public static void refreshEnemyInRange(Unit unit) {
        // movesLeft is tested after the range scan, so the scan runs even for a unit with no
        // moves. Null is passed where selectUnit passes unitsAtTile.
        if (MainCanvas.hasEnemiesInRange(unit, 1, null) && unit.movesLeft > 0) {
            unit.enemyInRange = true;
            MainCanvas.dragPending = true;
        } else {
            unit.enemyInRange = false;
        }

        MainCanvas.dragPending = MainCanvas.dragPending && MainCanvas.currentPlayer == 0;
    }

    /**
     * Builds menu 11 from slot list 2, which handleUnitTap fills with the stack on a tapped tile.
     * Up to three slots are shown: for each, four buttons are toggled, item slot+11 gets the slot
     * id as its frame, item slot+4 gets its label, and the same label goes into menuStrings. Slot
     * list 2 is cleared once the menu is filled.
     */
    public static final void buildStackMenu() {
        MainCanvas.menuCount = 0;

        // Old strings are dropped before the array is replaced by a fresh one of size three;
        // entries past menuCount stay null.
        if (MainCanvas.menuStrings != null) {
            for (int i = 0; i < MainCanvas.menuStrings.length; i++) {
                MainCanvas.menuStrings[i] = null;
            }
        }

        MainCanvas.menuStrings = new String[3];
        int menu = 11;
        // The menu is disabled while its items are rebuilt and opened by showMenu at the end.
        MainCanvas.setMenuEnabled(menu, false);
        // A count above three is cut to the first three entries by the loop bound.
        int slotCount = AiPlanner.countSlots(2);

        for (int slot = 0; slot < 3; slot++) {
            String label;
            int id;

            // Each slot owns buttons slot+1, slot+4, slot+8 and slot+11, so slot 0 uses 1, 4, 8
            // and 11 and slot 2 uses 3, 6, 10 and 13; slots beyond the count hide the same four.
            if (slot < slotCount) {
                MainCanvas.setButtonVisible(menu, slot + 11, true);
                MainCanvas.setButtonVisible(menu, slot + 8, true);
                MainCanvas.setButtonVisible(menu, slot + 1, true);
                MainCanvas.setButtonVisible(menu, slot + 4, true);
                id = MainCanvas.slots[2][slot];

                // Id 14 marks a city entry and takes text 462, while every other id is used as a
                // text id directly.
                if (id == 14) {
                    label = MainCanvas.getText(462);
                } else {
                    label = MainCanvas.getText(id);
                }

                MainCanvas.setItemFrame(menu, slot + 11, id);
                MainCanvas.setMenuText(menu, slot + 4, label);
            } else {
                MainCanvas.setButtonVisible(menu, slot + 11, false);
                MainCanvas.setButtonVisible(menu, slot + 8, false);
                MainCanvas.setButtonVisible(menu, slot + 1, false);
                MainCanvas.setButtonVisible(menu, slot + 4, false);
            }

            // The label is looked up again the same way for menuStrings, so it matches the text
            // set on the menu item.
            if (slot < slotCount) {
                id = MainCanvas.slots[2][slot];
                if (id == 14) {
                    label = MainCanvas.getText(462);
                } else {
                    label = MainCanvas.getText(id);
                }

                MainCanvas.menuStrings[MainCanvas.menuCount++] = label;
            }

            // menuEnd equals 7 plus menuCount, so two entries give 9 and none give 7.
            MainCanvas.menuEnd = 8 + MainCanvas.menuCount - 1;
        }

        // Slot list 2 is cleared only after all three slots have been read.
        AiPlanner.clearSlots(2);
        MainCanvas.showMenu(menu, 2);
    }

    /**
     * Moves each unit on the target tile that is neither free there nor allied with its owner
     * onto the first usable neighbour. A usable neighbour is unowned or free for the unit, not
     * occupied per isTileOccupied, and has moves above 0. A unit with no usable neighbour stays where it
     * is.
     */
    public static void relocateUnit(Tile target) {
        // firstUnit and nextUnit walk the target tile's units through the tile's own cursor.
        Unit next = target.firstUnit();

        // The first unit may be null, in which case the loop still moves on to nextUnit.
        do {
            if (next != null && !MainCanvas.isOwnLand(target, next)
                    && !UnitAI.areAtWar(next.stats[0], target.getOwner())) {
                Unit current = next;
                // nearbyTiles receives up to six neighbours; entries can be null, which the check
                // below skips.
                MapUtil.getNeighbors(current.col, current.row, MainCanvas.nearbyTiles);

                // The first usable neighbour in array order wins, and the break ends the search
                // for this unit.
                for (int n = 0; n < 6; n++) {
                    Tile neighbor = MainCanvas.nearbyTiles[n];
                    if (neighbor != null && (neighbor.getOwner() == -1 || MainCanvas.isOwnLand(neighbor, current))
                            && !MapUtil.isTileOccupied(neighbor.tileX, neighbor.tileY) && neighbor.moves > 0) {
                        // The unit is taken off its old tile before col and row change, because
                        // getTileAt needs them to find that tile; addUnit then registers it on the
                        // new one.
                        Tile prev = MapUtil.getTileAt(current.col, current.row);
                        prev.removeUnit(current);
                        current.col = neighbor.tileX;
                        current.row = neighbor.tileY;
                        neighbor.addUnit(current);
                        current.pixelX = MapUtil.cellToPixelX(current.col, current.row);
                        current.pixelY = current.col * MainCanvas.tileHeight;
                        break;
                    }
                }
            }
        } while ((next = target.nextUnit()) != null);
    }

    /**
     * When flag 10, 15 or 8 is set, each queued side other than -1 and 4 that isEliminated reports is
     * removed by shifting everything after its first occurrence one place left.
     */
    public static final void removeDefeatedSides() {
        if (GameLogic.hasEvent(10) || GameLogic.hasEvent(15) || GameLogic.hasEvent(8)) {
            for (int i = 0; i < MainCanvas.queue.length; i++) {
                // Free slots (-1) and side 4 are never removed, whatever isEliminated reports.
                if (MainCanvas.queue[i] != -1 && MainCanvas.queue[i] != 4 && MainCanvas.isEliminated(MainCanvas.queue[i])) {
                    byte side = MainCanvas.queue[i];

                    // Only the first occurrence of the side is removed for each outer index.
                    for (int j = 0; j < MainCanvas.queue.length; j++) {
                        if (MainCanvas.queue[j] != side) {
                            continue;
                        }

                        // Shifting overwrites the removed entry and the last slot keeps its old
                        // value: [3, 5, 7, -1] without 5 becomes [3, 7, -1, -1].
                        for (int k = j; k < MainCanvas.queue.length - 1; k++) {
                            MainCanvas.queue[k] = MainCanvas.queue[k + 1];
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the turn queue; asking for -1 reports whether any free slot exists.
     */
    static boolean containsSide(int side) {
        for (int i = 0; i < MainCanvas.queue.length; i++) {
            if (MainCanvas.queue[i] == side) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up one parameter of a trigger. At paramSource the trigger row holds a pair count,
     * followed by that many type and value pairs, and the value of the first pair whose type
     * matches is returned. For a row holding 2, 9, 4, 10, 37 at the offset, type 10 gives 37. A
     * missing type throws, which the callers catch.
     */
    static int findTriggerParam(int paramType, int triggerId, int paramSource) throws Exception {
        short[] triggerData = MainCanvas.triggers[triggerId];
        // paramSource moves past the count so the loop starts on the first pair's type; count << 1
        // is the number of shorts the pairs take.
        int count = triggerData[paramSource++];

        for (int i = paramSource; i < paramSource + (count << 1); i += 2) {
            if (triggerData[i] == paramType) {
                return triggerData[i + 1];
            }
        }

        throw new Exception("Can't find trigger param");
    }

    /**
     * Resets highlighted on every unit, undoing what selectUnit sets on a followed stack.
     */
    public static void clearHighlights() {
        for (int i = 0; i < MainCanvas.units.size; i++) {
            Unit u = (Unit) MainCanvas.units.elements[i];
            u.highlighted = false;
        }
    }

    /**
     * Text ids from 488 to 523 inclusive get icon 467 on menu 0 item 1, and any other id clears
     * that item's text. The ids built by announceRelation and proposeGoldDeal stay inside this
     * range even with an offset of 3.
     */
    public static final void showMessage(int screen, int target, int textId, int delay) {
        // Ids outside the range blank item 1 of menu 0 instead of setting icon 467.
        if ((textId < 488) || (textId > 523)) {
            MainCanvas.setMenuText(0, 1, "");
        } else {
            MainCanvas.setItemTextId(0, 1, 467);
        }

        MainCanvas.showString(screen, target, MainCanvas.getText(textId), delay);
    }

    /**
     * Refreshes enemyInRange for player cities only.
     */
    public static void refreshPlayerCities() {
        for (int i = 0; i < MainCanvas.units.size; i++) {
            Unit unit = (Unit) MainCanvas.units.elements[i];
            if (unit.isCity()) {
                if (isOwnedByPlayer(unit)) {
                    refreshEnemyInRange(unit);
                }
            }
        }
    }

    /**
     * The pending purchase and its mode are set before the message, so the confirm handlers for 16
     * and 18 see them. The text id is 497 plus a random offset when the player pays and 503 plus
     * one when the player is paid. The second parameter is not read.
     */
    public static void proposeGoldDeal(int side, boolean unusedFlag, boolean playerPays, int delay) {
        int messageId = MainCanvas.randomInt(0, 3);
        if (playerPays) {
            messageId += 497;
        } else {
            messageId += 503;
        }

        MainCanvas.purchasePending = true;
        MainCanvas.isSellMode = playerPays;
        showMessage(18, side, messageId, delay);
    }

    /**
     * Drives the help screen in four actions: 0 builds and paginates the text, 1 drops it, 2
     * handles paging and exit keys, and 3 draws the current page when needsRedraw is set. Action 0
     * must run before 2 and 3, since they read helpLines, helpPages and helpTitle.
     */
    public static void handleHelpScreen(int action) {
        switch (action) {
            case 0:
                MainCanvas.helpTitle = MainCanvas.fonts[0];
                StringBuffer buffer = new StringBuffer();
                buffer.setLength(0);

                // Texts 1380 to 1392, thirteen lines, are joined with a newline after each; a
                // missing text becomes an empty line.
                for (int textId = 1380; textId < 1393; textId++) {
                    String line = MainCanvas.getText(textId);
                    if (line == null) {
                        line = "";
                    }

                    if (textId == 1382) {
                        line = new StringBuffer().append(line).append(" ").append(GloftCIVI.instance.getAppProperty("MIDlet-Version"))
                                .toString();
                    }

                    buffer.append(new StringBuffer().append(line).append("\n").toString());
                }

                MainCanvas.helpText = buffer.toString();
                // wrapText breaks the text to width 118, and helpLines[0] holds the number of
                // wrapped lines that the page count uses.
                MainCanvas.helpLines = MainCanvas.helpTitle.wrapText(MainCanvas.helpText, 118, false);
                // helpPages is the line count divided by pageHeight, rounded up, except that a
                // remainder of exactly one line gets no page of its own when the value at
                // helpLines[2 × count] is 0. With pageHeight 8, 16 lines give 2 pages and 17 give
                // 3, or 2 in that case.
                MainCanvas.helpPages = MainCanvas.helpLines[0] / MainCanvas.pageHeight;
                int remainder;
                if ((remainder = MainCanvas.helpLines[0] % MainCanvas.pageHeight) > 0) {
                    MainCanvas.helpPages++;
                    if ((remainder == 1) && (MainCanvas.helpLines[MainCanvas.helpLines[0] << 1] == 0)) {
                        MainCanvas.helpPages--;
                    }
                }
                // Each build starts on the first page and forces a draw.
                MainCanvas.helpPage = 0;
                MainCanvas.needsRedraw = true;
                break;
            case 1:
                MainCanvas.helpText = null;
                MainCanvas.helpLines = null;
                break;
            case 2:
                int key;
                // Key 3 pages back and key 4 forward. Back from page 0 wraps to the last page and
                // forward past the last wraps to 0, except while pendingExit is set: then back
                // stays on page 0 and forward leaves the help.
                if ((key = MainCanvas.pollKey()) == 3) {
                    if (--MainCanvas.helpPage < 0) {
                        if (MainCanvas.pendingExit) {
                            MainCanvas.helpPage = 0;
                        } else {
                            MainCanvas.helpPage = MainCanvas.helpPages - 1;
                        }
                    }
                    MainCanvas.needsRedraw = true;
                } else if (key == 4) {
                    if (++MainCanvas.helpPage >= MainCanvas.helpPages) {
                        // Leaving forward shows message 1483 on screen 13 when Options offers
                        // something, and otherwise starts game mode 4; the page is pinned to the
                        // last one and pendingExit is cleared, so a later key 4 wraps as usual.
                        if (MainCanvas.pendingExit) {
                            if (Options.isAvailable()) {
                                MainCanvas.showMessage(13, 0, 1483);
                            } else {
                                GameLogic.startGame(4, MainCanvas.defaultPacks, false);
                            }
                            MainCanvas.helpPage = MainCanvas.helpPages - 1;
                            MainCanvas.pendingExit = false;
                        } else {
                            MainCanvas.helpPage = 0;
                        }
                    }
                    MainCanvas.needsRedraw = true;
                } else if (key == 19) {
                    // Key 19 does nothing while an Options offer is available and pendingExit is
                    // set. Key 18 acts only in that same combination.
                    if (!Options.isAvailable() || !MainCanvas.pendingExit) {
                        // Sound 10 plays before the change. With pendingExit the game starts in
                        // mode 4, otherwise screen 14 opens.
                        playMusic(10, 1);
                        if (MainCanvas.pendingExit) {
                            GameLogic.startGame(4, MainCanvas.defaultPacks, false);
                            MainCanvas.pendingExit = false;
                        } else {
                            MainCanvas.setScreen(14, true, true);
                        }
                    }
                } else if (key == 18) {
                    if (MainCanvas.pendingExit && Options.isAvailable()) {
                        MainCanvas.showMessage(13, 0, 1483);
                        MainCanvas.pendingExit = false;
                    }
                }
                break;
            case 3:
                // The whole page is redrawn, with frames 0 and 5 of sprite 31 as background before
                // the title and text.
                if (MainCanvas.needsRedraw) {
                    MainCanvas.sprites[31].drawFrame(MainCanvas.graphics, 0, 0, 0, 0);
                    MainCanvas.sprites[31].drawFrame(MainCanvas.graphics, 5, 0, 0, 0);
                    MainCanvas.helpTitle.drawString(MainCanvas.graphics, MainCanvas.getText(1029), 64, 6, 3);
                    MainCanvas.helpTitle.drawWrapped(MainCanvas.graphics, MainCanvas.helpText, MainCanvas.helpLines, 64, 64, MainCanvas.helpPage
                            * MainCanvas.pageHeight, MainCanvas.pageHeight, 3);
                    // The counter is one-based: helpPage 0 of 3 pages reads 1/3.
                    MainCanvas.helpTitle.drawString(
                            MainCanvas.graphics,
                            new StringBuffer().append("").append(MainCanvas.helpPage + 1).append("/").append(MainCanvas.helpPages).toString(),
                            64, 118, 3);
                    // The lower softkey frame differs while an Options offer waits on exit.
                    if (Options.isAvailable() && MainCanvas.pendingExit) {
                        MainCanvas.sprites[0].drawFrame(MainCanvas.graphics, 0, 0, 128, 0);
                    } else {
                        MainCanvas.sprites[0].drawFrame(MainCanvas.graphics, 4, 110, 128, 0);
                    }
                    MainCanvas.sprites[0].drawFrame(MainCanvas.graphics, 51, 76, 113, 0);
                    MainCanvas.sprites[0].drawFrame(MainCanvas.graphics, 50, 52, 113, 0);
                }
        }
    }

    /**
     * Ignores both boolean arguments and always forwards true, true and -1 to MainCanvas.showText.
     */
    public static final void showText(String text, int screen, boolean unusedFirst, boolean unusedSecond, int delay) {
        MainCanvas.showText(text, screen, true, true, delay, -1);
    }

    /**
     * Runs one trigger action, reading its parameters from the trigger row at offset with
     * findTriggerParam. A missing parameter or any other exception is printed and ends the action,
     * while effects applied before the failing lookup stay in place. Actions not listed do
     * nothing.
     */
    static void executeTrigger(int triggerId, int action, int offset) {
        try {
            switch (action) {
                case 0: {
                    int speaker = findTriggerParam(9, triggerId, offset);
                    // The type-15 value is unused, but the lookup still throws when the parameter
                    // is missing, so such a trigger shows no text.
                    findTriggerParam(15, triggerId, offset);
                    int textId = findTriggerParam(10, triggerId, offset);
                    int parsedFrame = findTriggerParam(2, triggerId, offset);
                    // drawFlag is set even when the text id has no text.
                    Unit.drawFlag = 1;
                    String textValue = MainCanvas.getText(textId);
                    if (textValue != null) {
                        MainCanvas.showTriggerText(textValue, textId, speaker, parsedFrame);
                    }
                    break;
                }
                case 1:
                    MainCanvas.autoMode = false;
                    MainCanvas.setMenuEnabled(30, true);
                    break;
                case 2: {
                    int cellValue = findTriggerParam(10, triggerId, offset);
                    int row = findTriggerParam(16, triggerId, offset);

                    // The first empty cell (0) in the given row takes the negated value, which
                    // action 3 later searches for to restore it. A full row changes nothing but
                    // still sets cellsChanged.
                    for (int col = 0; col < MainCanvas.cellFlags[row].length; col++) {
                        if (MainCanvas.cellFlags[row][col] == 0) {
                            MainCanvas.cellFlags[row][col] = (short) (-cellValue);
                            // lastIndex 9 selects text 89 + 9 = 98 for item 4 of menu 14.
                            MainCanvas.lastIndex = 9;
                            MainCanvas.setButtonVisible(14, 4, true);
                            MainCanvas.setButtonVisible(14, 1, true);
                            MainCanvas.setItemTextId(14, 4, 89 + MainCanvas.lastIndex);
                            break;
                        }
                    }

                    MainCanvas.cellsChanged = true;
                    break;
                }
                case 3: {
                    int cellValue = findTriggerParam(10, triggerId, offset);
                    int consume = findTriggerParam(16, triggerId, offset);

                    // The first cell holding the negated value gets its positive value back, and a
                    // value of -1 skips the search. A consume parameter of 0 still lowers
                    // enemyCityCount when no cell matched.
                    if (cellValue != -1) {
                        search:
                        for (int row = 0; row < MainCanvas.cellFlags.length; row++) {
                            for (int col = 0; col < MainCanvas.cellFlags[row].length; col++) {
                                if (MainCanvas.cellFlags[row][col] == -cellValue) {
                                    MainCanvas.cellsChanged = true;
                                    MainCanvas.cellFlags[row][col] = (short) cellValue;
                                    // Sound 13 plays only when a matching cell is restored.
                                    playMusic(13, 1);
                                    break search;
                                }
                            }
                        }
                    }

                    if (consume == 0) {
                        MainCanvas.enemyCityCount--;
                    }
                    break;
                }
                case 4: {
                    int group = findTriggerParam(7, triggerId, offset);
                    // Buttons are shown when parameter 2 is 0 and hidden for any other value.
                    boolean show = findTriggerParam(2, triggerId, offset) == 0;
                    MainCanvas.showButtons(group, show, true);
                    break;
                }
                case 5: {
                    int group = findTriggerParam(7, triggerId, offset);
                    // Unlocking marks the group, refreshes the group flags in both modes, then
                    // enables what is linked to the group.
                    MainCanvas.unlocked[group] = true;
                    GameScreen.updateGroupFlags(true);
                    GameScreen.updateGroupFlags(false);
                    GameScreen.enableLinked(group);
                    break;
                }
                case 6: {
                    // Parameters are looked up in the order 4, 2, 3, 11, 12, since Java evaluates
                    // arguments left to right; any missing one throws before spawnUnit runs.
                    int count = findTriggerParam(4, triggerId, offset);
                    int owner = findTriggerParam(2, triggerId, offset);
                    spawnUnit(findTriggerParam(3, triggerId, offset), owner, findTriggerParam(11, triggerId, offset),
                            findTriggerParam(12, triggerId, offset), count);
                    break;
                }
                case 7: {
                    int cellX = findTriggerParam(11, triggerId, offset);
                    int cellY = findTriggerParam(12, triggerId, offset);
                    // A kind-0 unit is spawned with parameter 4 as its count and founds a city at
                    // once.
                    Unit unit = spawnUnit(0, findTriggerParam(2, triggerId, offset), cellX, cellY, findTriggerParam(4, triggerId, offset));
                    unit.foundCity();
                    break;
                }
                case 8: {
                    int cellX = findTriggerParam(11, triggerId, offset);
                    int cellY = findTriggerParam(12, triggerId, offset);
                    // Parameter 4 serves as both the search range and the spawn count.
                    int range = findTriggerParam(4, triggerId, offset);
                    boolean occupied = false;
                    // reachable, which the loop below reads, is filled by computeReachable from
                    // the cell and the range.
                    MapUtil.computeReachable(cellX, cellY, MainCanvas.reachable, range);

                    // The unit is spawned only if no reachable tile holds a city.
                    for (int i = 0; i < MainCanvas.reachable.size; i++) {
                        Tile tile = (Tile) MainCanvas.reachable.elements[i];
                        if (tile.hasCity()) {
                            occupied = true;
                            break;
                        }
                    }

                    if (!occupied) {
                        Unit unit = spawnUnit(0, findTriggerParam(2, triggerId, offset), cellX, cellY, range);
                        unit.foundCity();
                    }
                    break;
                }
                case 9:
                    // The city at the cell gets availability 2 for the building in parameter 5.
                    MapUtil.getCityAt(findTriggerParam(11, triggerId, offset), findTriggerParam(12, triggerId, offset))
                            .setBuildingAvailability(findTriggerParam(5, triggerId, offset), 2);
                    break;
                case 10: {
                    int owner = findTriggerParam(2, triggerId, offset);
                    int index = findTriggerParam(3, triggerId, offset);
                    // Owner 0 maps to row 0 and every other owner to row 1, here and in actions 11
                    // to 13, so rules and team flags are kept for the player and for all others
                    // together.
                    int side = owner == 0 ? 0 : 1;
                    MainCanvas.knownRules[side][index] = true;
                    break;
                }
                case 11: {
                    int owner = findTriggerParam(2, triggerId, offset);
                    int index = findTriggerParam(3, triggerId, offset);
                    int side = owner == 0 ? 0 : 1;
                    MainCanvas.knownRules[side][index] = false;
                    break;
                }
                case 12: {
                    int owner = findTriggerParam(2, triggerId, offset);
                    int index = findTriggerParam(5, triggerId, offset);
                    int side = owner == 0 ? 0 : 1;
                    MainCanvas.teamFlags[side][index] = true;
                    break;
                }
                case 13: {
                    int owner = findTriggerParam(2, triggerId, offset);
                    int index = findTriggerParam(5, triggerId, offset);
                    int side = owner == 0 ? 0 : 1;
                    MainCanvas.teamFlags[side][index] = false;
                    break;
                }
                case 14: {
                    int cellX = findTriggerParam(11, triggerId, offset);
                    int cellY = findTriggerParam(12, triggerId, offset);
                    // addMarker is called with 1 and false, then the same cell is hidden.
                    GameScreen.addMarker(cellX, cellY, 1, false);
                    MainCanvas.setCellVisible(cellX, cellY, false);
                    break;
                }
                case 16:
                case 17: {
                    // Action 16 shows and 17 hides items of menu 36. Several button values share
                    // one item, value 10 also hides item 0 in both actions, and other values
                    // change nothing.
                    boolean visible = action == 16;
                    int button = findTriggerParam(13, triggerId, offset);
                    switch (button) {
                        case 0:
                            MainCanvas.setButtonVisible(36, 0, visible);
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            MainCanvas.setButtonVisible(36, 1, visible);
                            break;
                        case 10:
                            MainCanvas.setButtonVisible(36, 3, visible);
                            MainCanvas.setButtonVisible(36, 0, false);
                            break;
                        case 12:
                            MainCanvas.setButtonVisible(36, 4, visible);
                            break;
                        case 14:
                        case 15:
                            MainCanvas.setButtonVisible(36, 6, visible);
                            break;
                        case 17:
                            MainCanvas.setButtonVisible(36, 5, visible);
                            break;
                        case 18:
                            MainCanvas.setButtonVisible(36, 2, visible);
                            break;
                    }
                    break;
                }
                case 18:
                    // Action 18 sets gold outright and refreshes, unlike 43, which adds to gold
                    // without a refresh.
                    MainCanvas.gold = findTriggerParam(0, triggerId, offset);
                    MainCanvas.refreshAll(true);
                    break;
                case 15:
                case 33:
                    GameScreen.clearAllMarkers();
                    break;
                case 19:
                case 20: {
                    int menu = findTriggerParam(14, triggerId, offset);
                    // Action 19 disables and 20 enables the menu in parameter 14; disabling menu 7
                    // turns menu 5 back on.
                    boolean disable = action == 19;
                    MainCanvas.menuEnabled[menu] = disable == false;
                    if (menu == 7 && !MainCanvas.menuEnabled[menu]) {
                        MainCanvas.menuEnabled[5] = true;
                    }
                    break;
                }
                case 21:
                case 22:
                    // optionFlag is true only for action 22.
                    MainCanvas.optionFlag = action == 22;
                    break;
                case 23: {
                    int cellX = findTriggerParam(11, triggerId, offset);
                    int cellY = findTriggerParam(12, triggerId, offset);
                    int range = findTriggerParam(4, triggerId, offset);
                    MapUtil.revealArea(cellX, cellY, range);
                    break;
                }
                case 24: {
                    int unitType = findTriggerParam(3, triggerId, offset);

                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        if (unit.stats[4] == unitType) {
                            if (!isOwnedByPlayer(unit)) {
                                continue;
                            }

                            // The old selection is cleared first. buildActionMenu needs
                            // the selectedUnit that selectUnit sets.
                            clearSelection();
                            selectUnit(unit);
                            buildActionMenu();
                            break;
                        }
                    }
                    break;
                }
                case 25:
                    clearSelection();
                    break;
                case 26:
                    MainCanvas.triggersEnabled = true;
                    break;
                case 27:
                    MainCanvas.triggersEnabled = false;
                    break;
                case 28:
                    MainCanvas.inputBlocked = true;
                    break;
                case 29:
                    MainCanvas.inputBlocked = false;
                    break;
                case 30:
                case 31:
                    // Only the lookup runs, so the action either succeeds silently or prints a
                    // trace when parameter 13 is missing.
                    findTriggerParam(13, triggerId, offset);
                    break;
                case 34:
                case 35:
                    break;
                case 36:
                    MainCanvas.pauseFlag = true;
                    break;
                case 37:
                    MainCanvas.pauseFlag = false;
                    break;
                case 38: {
                    int unitType = findTriggerParam(3, triggerId, offset);
                    // moveAllowed is indexed by unit type; handleTouch plans paths only for a
                    // selected unit whose stats[4] entry is set.
                    MainCanvas.moveAllowed[unitType] = true;
                    break;
                }
                case 39: {
                    int unitType = findTriggerParam(3, triggerId, offset);
                    MainCanvas.moveAllowed[unitType] = false;
                    break;
                }
                case 40:
                    MainCanvas.setCellVisible(findTriggerParam(11, triggerId, offset), findTriggerParam(12, triggerId, offset), false);
                    break;
                case 41:
                    // Action 41 sets speed 2 and 42 sets speed 1.
                    MainCanvas.gameSpeed = 2;
                    break;
                case 42:
                    MainCanvas.gameSpeed = 1;
                    break;
                case 43: {
                    int amount = findTriggerParam(0, triggerId, offset);
                    MainCanvas.gold += amount;
                    break;
                }
                case 44: {
                    int owner = findTriggerParam(2, triggerId, offset);
                    int notify = findTriggerParam(18, triggerId, offset);
                    // The flag is set before the test, so notify 1 fortifies and announces war
                    // (relation 0), and any other value only fortifies.
                    MainCanvas.tileClaimed = true;

                    if (notify == 1) {
                        if (MainCanvas.tileClaimed) {
                            UnitAI.declareWar(owner);
                            announceRelation(owner, 0);
                        }
                    } else {
                        UnitAI.declareWar(owner);
                    }
                    break;
                }
                case 46:
                case 47:
                    // modeFlag is true only for action 47.
                    MainCanvas.modeFlag = action == 47;
                    break;
                case 48:
                case 49:
                    // Both 48 and 49 clear warnFlag, which stops handleUnitTap from queueing entry
                    // 11 for enemy cities.
                    MainCanvas.warnFlag = false;
                    break;
                default:
                    new StringBuffer().append("Can't find out trigger ").append(action);
            }
        } catch (Exception e) {
            // The stack trace is printed and the remaining steps of the action are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Ten gold per point of stats[1], so a value of 4 gives 40. handleButton's cancel path for
     * dialog 22 adds this to gold.
     */
    static int getRazeGold(Unit unit) {
        return unit.stats[1] * 10;
    }

    /**
     * Builds slot list 0 for the selected unit, which must be non-null, then fills six action
     * icons and labels from slots[0] and opens menu 21. Entries are added in a fixed order.
     * Icons and labels are set even when the list ends up empty, in which case the menu stays
     * closed.
     */
    public static final void buildActionMenu() {
        AiPlanner.clearSlots(0);
        // The selected unit's tile supplies the city, occupancy and terrain checks below.
        Tile tile = MapUtil.getTileAt(MainCanvas.selectedUnit.col, MainCanvas.selectedUnit.row);
        boolean linked = MainCanvas.selectedUnit.garrisonLink != null;
        Unit city = tile.findCity();
        boolean empty = !tile.hasUnits();
        boolean hasCity = city != null;
        boolean cityFree = hasCity && city.garrisonLink == null;
        boolean militaryHere = MapUtil.hasSeveralUnits(MainCanvas.selectedUnit.col, MainCanvas.selectedUnit.row, true);
        boolean otherHere = MapUtil.hasSeveralUnits(MainCanvas.selectedUnit.col, MainCanvas.selectedUnit.row, false);
        // A military unit on a tile without several military units gets 6, and 26 when it can
        // pillage, only with moves left, and 2 regardless of moves; 0 is always added. An unlinked
        // unit with moves on a cityless tile, stats[8] 3 and stats[9] 5, that can't pillage ends
        // with 30, 6, 2, 0.
        if (MainCanvas.selectedUnit.isMilitary()) {
            if (!militaryHere) {
                if (MainCanvas.selectedUnit.movesLeft > 0) {
                    // Actions 32, 30 and 4 need an unlinked unit on a tile that is empty, has no
                    // city, or has an unlinked one. 32 wins when a free city exists;
                    // otherwise 30 is used while stats[8] is below stats[9].
                    if (!linked && (empty || !hasCity || cityFree)) {
                        if (cityFree) {
                            AiPlanner.addToSlotList(32, 0);
                        } else {
                            if (MainCanvas.selectedUnit.stats[8] < MainCanvas.selectedUnit.stats[9]) {
                                AiPlanner.addToSlotList(30, 0);
                            } else {
                                AiPlanner.addToSlotList(4, 0);
                            }
                        }
                    }

                    AiPlanner.addToSlotList(6, 0);
                    if (MainCanvas.canPillage(MainCanvas.selectedUnit, tile)) {
                        AiPlanner.addToSlotList(26, 0);
                    }
                }

                AiPlanner.addToSlotList(2, 0);
            }

            AiPlanner.addToSlotList(0, 0);
        } else {
            // For other units stats[4] is the role: role 0 with moves on a tile canStepOnTile
            // accepts gets 8, and role 1 gets 18 when exhausted and 14 otherwise.
            int role = MainCanvas.selectedUnit.stats[4];

            if (!otherHere) {
                if (role == 0 && MainCanvas.selectedUnit.movesLeft > 0 && UnitAI.canStepOnTile(MainCanvas.selectedUnit)) {
                    AiPlanner.addToSlotList(8, 0);
                } else if (role == 1) {
                    if (MainCanvas.selectedUnit.exhausted) {
                        AiPlanner.addToSlotList(18, 0);
                    } else {
                        AiPlanner.addToSlotList(14, 0);
                    }
                }

                // A busy unit also gets 18, so an exhausted and busy role-1 unit lists 18 twice.
                if (MainCanvas.selectedUnit.isBusy()) {
                    AiPlanner.addToSlotList(18, 0);
                }

                // 2 is offered whenever the tile lacks several other units, 6 only with moves
                // left, and 0 is added in every case.
                AiPlanner.addToSlotList(2, 0);
                if (MainCanvas.selectedUnit.movesLeft > 0) {
                    AiPlanner.addToSlotList(6, 0);
                }

                // A build option is offered when its terrain equals tile.typeId and its required
                // tech is -1 or marked.
                if (role == 1 && MainCanvas.selectedUnit.movesLeft > 0 && UnitAI.isTileReachable(tile, MainCanvas.selectedUnit)) {
                    // Every tileList entry is checked, so each matching improvement adds its own
                    // kind.
                    for (int i = 0; i < MainCanvas.tileList.length; i++) {
                        if (MainCanvas.tileList[i].baseType == tile.typeId) {
                            if (MainCanvas.tileList[i].requiredTech == -1 || GameScreen.isTechKnown(MainCanvas.tileList[i].requiredTech, true)) {
                                AiPlanner.addToSlotList(MainCanvas.tileList[i].kind, 0);
                            }
                        }
                    }
                }
            }

            AiPlanner.addToSlotList(0, 0);
        }

        MainCanvas.labelCount = 0;

        // Each of the six slots is locked first and unlocked only when it keeps a command, so a
        // slot cleared by the worker rule stays locked and keeps its previous button visibility.
        for (int slot = 0; slot < 6; slot++) {
            MainCanvas.lockItem(21, slot + 19);
            int command = MainCanvas.slots[0][slot];

            // Command 10 is removed from slots for a worker that already builds an
            // improvement.
            if (MainCanvas.selectedUnit.isWorker() && MainCanvas.selectedUnit.improvement != null && command == 10) {
                MainCanvas.slots[0][slot] = -1;
                continue;
            }

            // hasCommand takes the result of the comparison, so after the loop it reflects the
            // last slot that was not skipped, while lastCommand keeps the last non-negative
            // command.
            if (MainCanvas.hasCommand = command >= 0) {
                MainCanvas.lastCommand = command;
            }

            MainCanvas.unlockItem(21, slot + 19);
            MainCanvas.setButtonVisible(21, slot + 12, command >= 0);
            if (command >= 0) {
                // Two commands share one text: 468 + command / 2 gives 472 for both 8 and 9, and
                // 483 for 30.
                MainCanvas.setItemTextId(21, slot + 12, 468 + command / 2);
                // actionLabels is filled in slot order with real commands only, and labelCount
                // ends as their number.
                MainCanvas.actionLabels[MainCanvas.labelCount++] = MainCanvas.getText(468 + command / 2);
            }
        }

        int slotCount = AiPlanner.countSlots(0);
        if (slotCount == 0) {
            return;
        }

        // Item 27 shows frame 31 plus the unit's tier.
        MainCanvas.setItemFrame(21, 27, 31 + MainCanvas.selectedUnit.getTier());
        updateBuildMenu(false);
        MainCanvas.showMenu(21, 2);
        // buildTab 1 is what events 10 and 11 of trigger condition 22 compare against.
        MainCanvas.buildTab = 1;
    }

    /**
     * Moves queuePos one step with wrap-around and returns the side there. A -1 entry marks the
     * end of the used part, so reaching it restarts at slot 0: with [2, 5, -1, -1] and queuePos 1,
     * the step lands on -1 and returns 2. A queue of only free slots returns -1.
     */
    static final int nextSide() {
        MainCanvas.queuePos++;
        if (MainCanvas.queuePos >= MainCanvas.queue.length) {
            MainCanvas.queuePos = 0;
        }

        byte side = MainCanvas.queue[MainCanvas.queuePos];
        if (side == -1) {
            MainCanvas.queuePos = 0;
            side = MainCanvas.queue[MainCanvas.queuePos];
        }

        return side;
    }

    /**
     * Marks the unit, makes it the selection and raises its selectCount, which keeps findIdleUnit
     * from returning it. For a military player unit, the stack it can follow is highlighted, and
     * cities are included only with an enemy in range. Null is ignored.
     */
    public static final void selectUnit(Unit unit) {
        if (unit == null) {
            return;
        }

        unit.selected = true;
        MainCanvas.selectedUnit = unit;
        unit.selectCount++;

        // Follow highlighting and the settler flags apply only to player units, though any unit
        // still becomes the selection.
        if (isOwnedByPlayer(MainCanvas.selectedUnit)) {
            if (MainCanvas.selectedUnit.isMilitary()) {
                boolean follow = false;
                if (MainCanvas.followEnabled) {
                    // Cities join the scan only while they have an enemy in range, and nothing is
                    // scanned while followEnabled is off.
                    if ((!unit.isCity()) || (unit.isCity() && unit.enemyInRange)) {
                        follow = MainCanvas.hasEnemiesInRange(MainCanvas.selectedUnit, 1, MainCanvas.unitsAtTile);
                    }
                }

                if (follow) {
                    // The loop reads unitsAtTile as left by hasEnemiesInRange, which receives the
                    // list.
                    for (int i = 0; i < MainCanvas.unitsAtTile.size; i++) {
                        Unit other = (Unit) MainCanvas.unitsAtTile.elements[i];
                        other.highlighted = true;
                    }
                }
            } else if (MainCanvas.selectedUnit.isSettler()) {
                // Selecting a player settler sets both pendingMove and mapDirty in one chained
                // assignment.
                MainCanvas.pendingMove = MainCanvas.mapDirty = true;
            }
        }

        // Event 1 is raised for every non-null selection, player-owned or not.
        MainCanvas.notifyEvent(1, false);
    }

    /**
     * Spawns through MainCanvas with the final flag always false.
     */
    private static Unit spawnUnit(int kind, int owner, int cellX, int cellY, int count) {
        return MainCanvas.spawnUnitAt(kind, owner, cellX, cellY, count, false);
    }

    /**
     * Evaluates the input condition for a trigger, reading parameters from offset 1. A missing
     * parameter or any other exception yields false. A value of -1 in owner, type, class or
     * resource acts as a wildcard where it is checked.
     */
    static boolean checkTriggerCondition(int triggerId, int condition) {
        boolean result = false;
        try {
            switch (condition) {
                case 0: {
                    int year = findTriggerParam(1, triggerId, 1);
                    int player = findTriggerParam(2, triggerId, 1);
                    // Player -1 matches any current player, while the year must match exactly.
                    if (MainCanvas.currentYear == year && (player == -1 || player == MainCanvas.currentPlayer)) {
                        result = true;
                    }
                    return result;
                }
                case 1: {
                    int amount = findTriggerParam(0, triggerId, 1);
                    // True once gold reaches the amount, so 100 gold satisfies an amount of 100.
                    if (MainCanvas.gold >= amount) {
                        result = true;
                    }
                    return result;
                }
                case 2:
                    // Needs event 11 and a player kind-0 unit whose stats[1] is at least the
                    // minimum.
                    if (GameLogic.hasEvent(11)) {
                        int minimum = findTriggerParam(0, triggerId, 1);

                        for (int i = 0; i < MainCanvas.units.size; i++) {
                            Unit unit = (Unit) MainCanvas.units.elements[i];
                            if (unit.kind == 0 && isOwnedByPlayer(unit) && unit.stats[1] >= minimum) {
                                return true;
                            }
                        }
                        return false;
                    }
                    return result;
                case 3: {
                    // The owner parameter must equal currentPlayer; no -1 wildcard applies here or
                    // in case 4.
                    if (GameLogic.hasEvent(12) && findTriggerParam(2, triggerId, 1) == MainCanvas.currentPlayer) {
                        result = true;
                    }
                    return result;
                }
                case 4: {
                    if (GameLogic.hasEvent(13) && findTriggerParam(2, triggerId, 1) == MainCanvas.currentPlayer) {
                        result = true;
                    }
                    return result;
                }
                case 5:
                case 18:
                    if (GameLogic.hasEvent(14)) {
                        // Type 5 counts live kind-1 units, while 18 looks for a finished kind-3
                        // player item.
                        if (condition == 5) {
                            return hasEnoughUnits(triggerId, 1, 1);
                        }
                        result = hasEnoughUnits(triggerId, 1, 3);
                    }
                    return result;
                case 6:
                    if (GameLogic.hasEvent(15)) {
                        int minimum = findTriggerParam(0, triggerId, 1);
                        int owner = findTriggerParam(2, triggerId, 1);
                        int resource = findTriggerParam(3, triggerId, 1);
                        int total = 0;

                        // Stockpile rows are owners and columns resources, either may be -1 for
                        // all, and null rows are skipped. With owner -1, resource 1 and rows [1,
                        // 4] and [0, 3], the total is 7, enough for a minimum of 7.
                        for (int i = 0; i < MainCanvas.stockpile.length; i++) {
                            if ((owner == -1 || owner == i) && MainCanvas.stockpile[i] != null) {
                                for (int j = 0; j < MainCanvas.stockpile[i].length; j++) {
                                    if (resource == -1 || j == resource) {
                                        total += MainCanvas.stockpile[i][j];
                                    }
                                }
                            }
                        }

                        result = total >= minimum;
                    }
                    return result;
                case 7:
                    if (GameLogic.hasEvent(10)) {
                        // True when no kind-0 unit belongs to the owner, or with owner -1 to any
                        // non-player owner.
                        result = ownsNoUnit(0, findTriggerParam(2, triggerId, 1));
                    }
                    return result;
                case 8:
                    if (GameLogic.hasEvent(16)) {
                        int owner = findTriggerParam(2, triggerId, 1);
                        int resource = findTriggerParam(8, triggerId, 1);

                        for (int i = 0; i < MainCanvas.finishedBuilds.size; i++) {
                            Tile tile = (Tile) MainCanvas.finishedBuilds.elements[i];
                            // Every tile in the list needs an owner city here, or the exception path
                            // returns false.
                            Unit city = tile.ownerCity;
                            if (city.stats[0] == owner && tile.resource == resource) {
                                return true;
                            }
                        }
                        return result;
                    }
                    return result;
                case 9: {
                    int owner = findTriggerParam(2, triggerId, 1);
                    // The second argument is true only when the owner parameter is 0.
                    if (GameScreen.isTechKnown(findTriggerParam(7, triggerId, 1), owner == 0)) {
                        result = true;
                    }
                    return result;
                }
                case 10:
                    if (GameLogic.hasEvent(17)) {
                        int owner = findTriggerParam(2, triggerId, 1);
                        int maximum = findTriggerParam(0, triggerId, 1);

                        for (int i = 0; i < MainCanvas.units.size; i++) {
                            Unit unit = (Unit) MainCanvas.units.elements[i];
                            // Needs event 17 and any kind-0 unit of the owner with stats[8] at or
                            // below the maximum.
                            if (unit.kind == 0 && unit.stats[0] == owner && unit.stats[8] <= maximum) {
                                return true;
                            }
                        }
                    }
                    return result;
                case 11:
                case 12:
                case 13: {
                    int owner = findTriggerParam(2, triggerId, 1);
                    int unitType = findTriggerParam(3, triggerId, 1);
                    // Only the units on the given cell are examined.
                    Tile tile = MapUtil.getTileAt(findTriggerParam(11, triggerId, 1), findTriggerParam(12, triggerId, 1));
                    Unit unit = tile.firstUnit();

                    // In a do-while, continue jumps to the loop condition, so a unit of the wrong
                    // type still advances to the next unit.
                    do {
                        if (unit != null && unit.kind == 1 && unit.action == 0 && unit.stats[0] == owner) {
                            if (unitType != -1 && unit.stats[4] != unitType) {
                                continue;
                            }
                            // The first unit passing the kind, action, owner and type tests
                            // decides: condition 11 is true at once, 12 needs movesLeft above 0,
                            // and 13 needs moves plus a selected unit. On failure false is
                            // returned without checking the rest of the tile.
                            if (condition != 11 && (condition != 12 || unit.movesLeft == 0)
                                    && (condition != 13 || unit.movesLeft == 0 || MainCanvas.selectedUnit == null)) {
                                return result;
                            }
                            return true;
                        }
                    } while ((unit = tile.nextUnit()) != null);
                    return result;
                }
                case 14:
                    // Screen 16 satisfies condition 14 and screen 17 condition 15.
                    if (MainCanvas.currentScreen == 16) {
                        result = true;
                    }
                    return result;
                case 15:
                    if (MainCanvas.currentScreen == 17) {
                        result = true;
                    }
                    return result;
                case 16: {
                    int itemType = findTriggerParam(3, triggerId, 1);
                    int itemClass = findTriggerParam(6, triggerId, 1);

                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        // The first player kind-0 unit with something in production decides the
                        // result, and a mismatch returns false without scanning further.
                        if (isOwnedByPlayer(unit) && unit.kind == 0 && unit.production != null) {
                            if (itemType != -1 && unit.production.stats[4] != itemType) {
                                return result;
                            }
                            if (itemClass != -1 && unit.production.stats[34] != itemClass) {
                                return result;
                            }
                            return true;
                        }
                    }
                    return result;
                }
                case 17: {
                    int itemType = findTriggerParam(3, triggerId, 1);

                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        // As in case 16, the first player kind-0 unit with production decides,
                        // here on its type alone.
                        if (isOwnedByPlayer(unit) && unit.kind == 0 && unit.production != null) {
                            if (itemType != -1 && unit.production.stats[4] != itemType) {
                                return result;
                            }
                            return true;
                        }
                    }
                    return result;
                }
                case 19:
                case 27:
                    if (MainCanvas.selectedUnit != null) {
                        int owner = findTriggerParam(2, triggerId, 1);
                        int unitType = findTriggerParam(3, triggerId, 1);
                        int unitClass = findTriggerParam(6, triggerId, 1);
                        // && binds before ||, so condition 19 always checks the selection and
                        // condition 27 only checks a selection whose action is 9.
                        if (condition == 27 && MainCanvas.selectedUnit.action == 9 || condition == 19) {
                            if (MainCanvas.selectedUnit.stats[0] == owner) {
                                if (unitType != -1 && MainCanvas.selectedUnit.stats[4] != unitType) {
                                    return result;
                                }
                                if (unitClass != -1 && MainCanvas.selectedUnit.stats[34] != unitClass) {
                                    return result;
                                }
                                result = true;
                            }
                            return result;
                        }
                    }
                    return result;
                case 20:
                    if (GameLogic.hasEvent(18)) {
                        result = true;
                    }
                    return result;
                case 21:
                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        // Reads the enemyInRange flags set by refreshEnemyInRange; nothing is
                        // recomputed here.
                        if (isOwnedByPlayer(unit) && unit.enemyInRange) {
                            return true;
                        }
                    }
                    return result;
                case 22: {
                    // Parameter 13 names a tutorial event that is checked against the last menu,
                    // item, key and command.
                    int event = findTriggerParam(13, triggerId, 1);
                    switch (event) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (MainCanvas.tutorialActive && MainCanvas.lastMenu == 41 && MainCanvas.lastItem == 0) {
                                // The menu item is locked before the key test, so it stays locked
                                // even when the result is false. Event 0 accepts any key, 1 key 0
                                // or 8, 2 key 4, 3 key 6 and 4 key 2.
                                MainCanvas.lockItem(41, 0);
                                if (event != 0 && (event != 1 || MainCanvas.lastKey != 0 && MainCanvas.lastKey != 8)
                                        && (event != 2 || MainCanvas.lastKey != 4)
                                        && (event != 4 || MainCanvas.lastKey != 2) && (event != 3 || MainCanvas.lastKey != 6)) {
                                    return result;
                                }
                                result = true;
                            }
                            return result;
                        case 5:
                        case 6:
                            if (MainCanvas.currentScreen == 17) {
                                // On screen 17, event 5 needs last command 6 and event 6 command
                                // 8; on other screens only event 5 can hold, through helpShown.
                                if (MainCanvas.lastCommand == 6 && event == 5 || MainCanvas.lastCommand == 8 && event == 6) {
                                    result = true;
                                }
                                return result;
                            }
                            if (event == 5 && MainCanvas.helpShown) {
                                result = true;
                            }
                            return result;
                        case 8:
                            return true;
                        case 9:
                            if (MainCanvas.tutorialActive && MainCanvas.lastMenu == 27 && MainCanvas.lastItem == 9) {
                                // Item 9 of menu 27 is locked, and only last command 32 makes the
                                // event true.
                                MainCanvas.lockItem(27, 9);
                                if (MainCanvas.lastCommand == 32) {
                                    return true;
                                }
                            }
                            return result;
                        case 10:
                        case 11: {
                            int unitType = findTriggerParam(3, triggerId, 1);
                            if (MainCanvas.tutorialActive && MainCanvas.lastMenu == 21 && MainCanvas.lastItem == 26) {
                                // Needs the tutorial on item 26 of menu 21 with the selected
                                // unit's type; event 10 matches build tab 1 and event 11 tab 2.
                                if (unitType == MainCanvas.selectedUnit.stats[4]
                                        && (MainCanvas.buildTab == 1 && event == 10 || MainCanvas.buildTab == 2 && event == 11)) {
                                    return true;
                                }
                            }
                            return result;
                        }
                        case 12:
                        case 13:
                            if (MainCanvas.selectedUnit != null) {
                                int unitType = findTriggerParam(3, triggerId, 1);
                                if (MainCanvas.tutorialActive && MainCanvas.lastMenu == 21) {
                                    if (unitType == MainCanvas.selectedUnit.stats[4]) {
                                        // The last item is locked once the type matches; event 12
                                        // holds for any item except 26, and event 13 when the last
                                        // command is 24.
                                        MainCanvas.lockItem(MainCanvas.lastMenu, MainCanvas.lastItem);
                                        if (event == 12 && MainCanvas.lastItem != 26 || event == 13 && MainCanvas.lastCommand == 24) {
                                            return true;
                                        }
                                    }
                                    return result;
                                }
                            }
                            return result;
                        case 14:
                        case 15:
                            return true;
                        case 18:
                            // This is the only pollKey call among the conditions, and the key must
                            // be 19 on item 4 of menu 35.
                            if (MainCanvas.pollKey() == 19 && MainCanvas.lastMenu == 35 && MainCanvas.lastItem == 4) {
                                result = true;
                            }
                            return result;
                        case 23:
                            if (GameLogic.hasEvent(24)) {
                                result = true;
                            }
                            return result;
                        default:
                            return result;
                    }
                }
                case 23: {
                    int tech = findTriggerParam(10, triggerId, 1);
                    if (MainCanvas.selectedTech == tech) {
                        result = true;
                    }
                    return result;
                }
                case 24: {
                    int itemType = findTriggerParam(3, triggerId, 1);

                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        if (unit.kind == 0 && isOwnedByPlayer(unit) && unit.production != null) {
                            // Progress must exceed 30, so exactly 30 is not enough.
                            if (unit.production.stats[4] == itemType && unit.getProgressPercent() > 30) {
                                return true;
                            }
                        }
                    }
                    return result;
                }
                case 25:
                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        // Any kind-0 unit of any owner counts when it is fighting and engaged.
                        if (unit.kind == 0 && unit.isFighting() && unit.engaged) {
                            return true;
                        }
                    }
                    return result;
                case 26:
                    // Needs screen 17 reached from a state other than 16 or 7, with the selected
                    // unit producing something.
                    if (MainCanvas.currentScreen == 17 && MainCanvas.lastScreenState != 16 && MainCanvas.lastScreenState != 7
                            && MainCanvas.selectedUnit.production != null) {
                        result = true;
                    }
                    return result;
                case 28:
                    if (MainCanvas.currentScreen == 21) {
                        result = true;
                    }
                    return result;
                case 29: {
                    int tab = findTriggerParam(10, triggerId, 1);
                    // Holds only on screen 21 with a tab parameter of 0.
                    if (MainCanvas.currentScreen == 21 && tab == 0) {
                        result = true;
                    }
                    return result;
                }
                case 31:
                    if (GameLogic.hasEvent(16)) {
                        int owner = findTriggerParam(2, triggerId, 1);

                        for (int i = 0; i < MainCanvas.finishedBuilds.size; i++) {
                            Tile tile = (Tile) MainCanvas.finishedBuilds.elements[i];
                            Unit city = tile.ownerCity;
                            // Needs a finished build of typeId 1 whose owner city belongs to the
                            // owner parameter.
                            if (city.stats[0] == owner) {
                                if (tile.typeId == 1) {
                                    return true;
                                }
                            }
                        }
                    }
                    return result;
                case 33:
                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        // The scan goes on after a match, but the result stays true.
                        if (isOwnedByPlayer(unit) && unit.isWorker() && unit.exhausted) {
                            result = true;
                        }
                    }
                    return result;
                case 34:
                    if (GameLogic.hasEvent(22)) {
                        for (int i = 0; i < MainCanvas.units.size; i++) {
                            Unit unit = (Unit) MainCanvas.units.elements[i];
                            if (isOwnedByPlayer(unit) && unit.isMilitary()) {
                                boolean inRange = false;
                                for (int j = 0; j < MainCanvas.units.size; j++) {
                                    Unit enemy = (Unit) MainCanvas.units.elements[j];
                                    // Enemies are non-player melee units for which UnitAI.areAtWar
                                    // with player 0 holds. The first such unit within stats[21] of
                                    // any military player unit makes the result true.
                                    if (isOwnedByPlayer(enemy) || !enemy.isMelee()) {
                                        continue;
                                    }
                                    if (!UnitAI.areAtWar(0, enemy.stats[0])) {
                                        continue;
                                    }
                                    // The range tested is stats[21] of the player unit, not of the
                                    // enemy.
                                    int distance = MainCanvas.distance(unit, enemy);
                                    if (distance <= unit.stats[21]) {
                                        inRange = true;
                                        break;
                                    }
                                }

                                // A player unit with no enemy in range resets result to false, so
                                // only a later match returns true.
                                result = inRange;
                                if (inRange) {
                                    return result;
                                }
                            }
                        }
                    }
                    return result;
                case 35:
                    if (GameLogic.hasEvent(23)) {
                        result = true;
                    }
                    return result;
                case 36:
                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        if (isOwnedByPlayer(unit) && !unit.isStateChanged()) {
                            // Each player unit whose state has not changed is tested on its own
                            // tile.
                            if (MainCanvas.canPillage(unit, MapUtil.getTileAt(unit.col, unit.row))) {
                                return true;
                            }
                        }
                    }
                    return result;
                case 37:
                    for (int i = 0; i < MainCanvas.targets.size; i++) {
                        Tile tile = (Tile) MainCanvas.targets.elements[i];
                        // A target tile with no owner city also counts, since isOwnedByPlayer is
                        // false for null.
                        if (!isOwnedByPlayer(tile.ownerCity)) {
                            return true;
                        }
                    }
                    return result;
                case 38: {
                    int kind = findTriggerParam(17, triggerId, 1);

                    // Only visibleUnits is scanned, not the full unit list.
                    for (int i = 0; i < MainCanvas.visibleUnits.size; i++) {
                        Unit unit = (Unit) MainCanvas.visibleUnits.elements[i];
                        if (isOwnedByPlayer(unit) && unit.kind == kind) {
                            return true;
                        }
                    }
                    return result;
                }
                case 39: {
                    int resource = findTriggerParam(8, triggerId, 1);

                    // The map is scanned column by column until a player-owned tile with the
                    // resource turns up.
                    for (int x = 0; x < MainCanvas.mapWidth; x++) {
                        for (int y = 0; y < MainCanvas.mapHeight; y++) {
                            Tile tile = MapUtil.getTileAt(x, y);
                            if (isOwnedByPlayer(tile.ownerCity) && tile.resource == resource) {
                                return true;
                            }
                        }
                    }
                    return result;
                }
                case 40: {
                    int owner = findTriggerParam(2, triggerId, 1);
                    int era = findTriggerParam(0, triggerId, 1);
                    // == binds tighter than &, so the owner condition and era == MainCanvas.era must
                    // both hold, and the non-short-circuit & evaluates both sides.
                    return (result = owner != -1 && !UnitAI.isAtPeace(owner) || owner == -1 && GameLogic.hasEvent(25))
                            & era == MainCanvas.era;
                }
                case 41: {
                    int selection = findTriggerParam(19, triggerId, 1);
                    // Menu selections are offset by 17, so menuSelection 20 compares as 3.
                    int current = MainCanvas.menuSelection - 17;
                    return MainCanvas.currentScreen == 11 && current == selection;
                }
                case 42: {
                    int victory = findTriggerParam(2, triggerId, 1);
                    // A victory parameter other than -1 just compares with victoryType. With -1,
                    // every queued side except the player and free slots must be at peace, and a
                    // victory type must be set; & keeps both sides evaluated.
                    if (victory != -1) {
                        return MainCanvas.victoryType == victory;
                    }

                    result = true;
                    for (int i = 0; i < MainCanvas.queue.length; i++) {
                        if (MainCanvas.queue[i] != 0 && MainCanvas.queue[i] != -1) {
                            result &= UnitAI.isAtPeace(MainCanvas.queue[i]);
                        }
                    }

                    return result & MainCanvas.victoryType != -1;
                }
                case 43: {
                    int owner = findTriggerParam(2, triggerId, 1);
                    int minimum = findTriggerParam(0, triggerId, 1);
                    int count = 0;

                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        // Counts units whose previousOwner is the owner, whoever holds them now.
                        if (unit.previousOwner == owner) {
                            count++;
                        }
                    }

                    if (count >= minimum) {
                        result = true;
                    }
                    return result;
                }
                case 44: {
                    int minimum = findTriggerParam(0, triggerId, 1);
                    int owner = findTriggerParam(2, triggerId, 1);
                    result = true;

                    for (int i = 0; i < MainCanvas.units.size; i++) {
                        Unit unit = (Unit) MainCanvas.units.elements[i];
                        // Every city of the owner must reach the minimum, and an owner with no
                        // cities passes.
                        if (!unit.isCity()) {
                            continue;
                        }
                        if (unit.stats[0] != owner) {
                            continue;
                        }
                        if (unit.stats[1] < minimum) {
                            return false;
                        }
                    }
                    return result;
                }
                case 45: {
                    int minimum = findTriggerParam(0, triggerId, 1);
                    // turnsElapsed must reach the minimum here, while case 46 needs it below its
                    // limit in the given year.
                    if (MainCanvas.turnsElapsed >= minimum) {
                        result = true;
                    }
                    return result;
                }
                case 46: {
                    int limit = findTriggerParam(0, triggerId, 1);
                    int year = findTriggerParam(1, triggerId, 1);
                    if (year == MainCanvas.currentYear && MainCanvas.turnsElapsed < limit) {
                        result = true;
                    }
                    return result;
                }
                case 47: {
                    int stage = findTriggerParam(0, triggerId, 1);
                    if (MainCanvas.scenarioStage == stage) {
                        result = true;
                    }
                    return result;
                }
                case 48:
                    // Conditions 48, 49 and 50 map to events 27, 26 and 28.
                    if (GameLogic.hasEvent(27)) {
                        result = true;
                    }
                    return result;
                case 49:
                    if (GameLogic.hasEvent(26)) {
                        result = true;
                    }
                    return result;
                case 50:
                    if (GameLogic.hasEvent(28)) {
                        result = true;
                    }
                    return result;
                case 51:
                    if (GameLogic.hasEvent(29)) {
                        int minimum = findTriggerParam(0, triggerId, 1);
                        int owner = findTriggerParam(2, triggerId, 1);
                        int total = 0;

                        for (int i = 0; i < MainCanvas.units.size; i++) {
                            Unit unit = (Unit) MainCanvas.units.elements[i];
                            if (!unit.isCity()) {
                                continue;
                            }
                            if (unit.stats[0] != owner) {
                                continue;
                            }
                            total += unit.stats[1];
                        }

                        // The total must exceed the minimum: cities worth 10 against a minimum of
                        // 10 give false.
                        if (minimum < total) {
                            return true;
                        }
                    }
                    return result;
                default:
                    new StringBuffer().append("There is no input trigger ").append(condition);
                    return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Stops and closes the Player in one slot and clears the current-sound markers. Out-of-range
     * indexes and empty slots are ignored, and any exception, including one from a missing sounds
     * array, is swallowed.
     */
    static void stopSound(int index) {
        try {
            if (index < 0) {
                return;
            }

            if (index >= MainCanvas.soundCount) {
                return;
            }

            if (MainCanvas.sounds[index] == null) {
                return;
            }

            MainCanvas.sounds[index].stop();
            closePlayer(index);
            // Resetting both markers makes the next playMusic call see no running sound and skip
            // the duration gate.
            MainCanvas.currentSoundIndex = -1;
            MainCanvas.currentSound = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Handles the confirm and cancel buttons of the dialog given by ref; other buttons are
     * ignored. Most cases return, but confirm cases that break (1 and 10) save and exit the game,
     * and cancel cases that break (1 to 4) return to screen 0.
     */
    public static final void handleButton(int ref, int button) {
        if (button == MainCanvas.confirmButton) {
            switch (ref) {
                case 1:
                    break;
                case 2:
                    // Flags are reset and text 1058 is shown on screen 14.
                    GameUtil.resetFlags();
                    showText(MainCanvas.getText(1058), 14, true, true, 0);
                    return;
                case 3: {
                    // The charge is three gold per point of the production's cost left, so
                    // 40 left costs 120. It is read while selectedUnit.production is still
                    // set.
                    MainCanvas.gold -= 3 * MainCanvas.selectedUnit.production.getCostLeft();
                    // Kept because selected.production is cleared below. A kind-1 item becomes the
                    // new selection.
                    Unit item = MainCanvas.selectedUnit.production;
                    MainCanvas.refreshAll(true);
                    Unit selected = MainCanvas.selectedUnit;
                    selected.finishProduction(selected.production);
                    selected.production = null;
                    // The stance and pendingCancel are set before the selection is cleared.
                    selected.stance = -2;
                    MainCanvas.pendingCancel = true;
                    clearSelection();

                    // Only a finished kind-1 item becomes the selection and raises event 21;
                    // screen 7 opens either way.
                    if (item.kind == 1) {
                        selectUnit(item);
                        MainCanvas.notifyEvent(21, true);
                    }

                    MainCanvas.setScreen(7, true, true);
                    return;
                }
                case 4:
                    GameScreen.applySelection();
                    MainCanvas.setScreen(7, true, true);
                    return;
                case 5:
                    // Starts campaign type 1 at level 4 in game mode 7.
                    MainCanvas.campaignType = 1;
                    MainCanvas.level = 4;
                    GameLogic.startGame(7, MainCanvas.defaultPacks, false);
                    return;
                case 6:
                    MainCanvas.soundOn = 1;
                    // Sound is turned on, and record fields 3 and 4, which the cancel path sets to
                    // 1 and playMusic reads as mute when both are 1, are reset and saved. The save
                    // runs only when both were nonzero.
                    if (MainCanvas.savedRecord[3] != 0 && MainCanvas.savedRecord[4] != 0) {
                        MainCanvas.savedRecord[3] = 0;
                        MainCanvas.savedRecord[4] = 0;
                        GameUtil.saveState();
                    }
                    MainCanvas.setScreenFlag(0, 1);
                    MainCanvas.setScreen(0, true, false);
                    return;
                case 7:
                    // restoringSave is set before startGame, and only this case passes true as the
                    // last startGame argument.
                    MainCanvas.restoringSave = true;
                    GameLogic.startGame(7, MainCanvas.defaultPacks, true);
                    return;
                case 8:
                    // Campaign type 2 starts mode 4 without saving, while other types save slot 1
                    // first.
                    if (MainCanvas.campaignType == 2) {
                        GameLogic.startGame(4, MainCanvas.defaultPacks, false);
                        return;
                    }
                    GameUtil.saveRunningGame(1);
                    GameLogic.startGame(4, MainCanvas.defaultPacks, false);
                    return;
                case 10:
                    GameUtil.saveRunningGame(1);
                    break;
                case 11:
                    MainCanvas.restoringSave = true;
                    // Flag bits for the current level in pack /3 are cleared before the restart.
                    GameLogic.setFlagBits(GameLogic.parsePackId("/3"), MainCanvas.level, 0);
                    GameLogic.startGame(7, MainCanvas.defaultPacks, false);
                    return;
                case 12:
                    MainCanvas.newGameRequested = true;
                    GameLogic.setFlagBits(GameLogic.parsePackId("/3"), MainCanvas.level, 0);
                    // Case 12 also empties the unit list before starting and resets gameStep to 0
                    // afterwards.
                    MainCanvas.units.clear();
                    GameLogic.startGame(7, MainCanvas.defaultPacks, false);
                    MainCanvas.gameStep = 0;
                    return;
                case 13:
                    GameLogic.startGame(8, MainCanvas.defaultPacks, false);
                    return;
                case 14:
                    MainCanvas.notifyEvent(8, true);
                    MainCanvas.setScreen(0, true, true);
                    return;
                case 15:
                    // War is declared on targetIndex and player cities are rechecked before any
                    // selection, so the city flags are recomputed after the declaration.
                    UnitAI.declareWar(MainCanvas.targetIndex);
                    refreshPlayerCities();
                    if (MainCanvas.pendingUnit != null) {
                        // With event 19 the pending unit is selected at once and the event
                        // cleared, otherwise it goes to setPendingSelection. Without a pending
                        // unit, a selected unit starts its stored move path.
                        if (GameLogic.hasEvent(19)) {
                            GameUtil.selectUnit(MainCanvas.pendingUnit);
                            GameLogic.clearEvent(19);
                        } else {
                            GameUtil.setPendingSelection(MainCanvas.pendingUnit);
                        }
                    } else if (MainCanvas.selectedUnit != null) {
                        startMovePath();
                    }
                    announceRelation(MainCanvas.targetIndex, 0);
                    return;
                case 16:
                    // Sell mode takes the price from gold, otherwise it is credited.
                    // proposeGoldDeal sets the mode.
                    if (MainCanvas.isSellMode) {
                        MainCanvas.gold -= MainCanvas.price;
                    } else {
                        MainCanvas.gold += MainCanvas.price;
                    }
                    MainCanvas.refreshAll(false);
                    UnitAI.makePeace(MainCanvas.dealTarget);
                    announceRelation(MainCanvas.dealTarget, 1);
                    return;
                case 17: {
                    // A side already at peace gets popup 15, with ref 17 and the current text
                    // stored so cancel can reopen this dialog.
                    if (UnitAI.isAtPeace(MainCanvas.dealTarget)) {
                        MainCanvas.targetIndex = MainCanvas.dealTarget;
                        MainCanvas.returnDialog = 17;
                        MainCanvas.savedText = MainCanvas.currentText;
                        MainCanvas.showPopup(15, 0, null);
                        return;
                    }
                    int target = MainCanvas.dealTarget;
                    // Otherwise peace is granted at once when randomInt returns above 0, and a
                    // deal in which the player pays is offered when it doesn't.
                    if (MainCanvas.randomInt(0, 1) > 0) {
                        UnitAI.makePeace(target);
                        announceRelation(target, 1);
                        return;
                    }
                    proposeGoldDeal(MainCanvas.dealTarget, true, true, 50);
                    return;
                }
                case 18:
                    // Only acts after proposeGoldDeal. Without enough gold, a message replaces the
                    // confirmation popup.
                    if (MainCanvas.purchasePending) {
                        if (MainCanvas.price <= MainCanvas.gold) {
                            MainCanvas.returnDialog = 18;
                            MainCanvas.savedText = MainCanvas.currentText;
                            String template;
                            if (MainCanvas.isSellMode) {
                                // Text 514 is used in sell mode and 515 otherwise, filled with the
                                // price and the civilization name.
                                template = MainCanvas.getText(514);
                            } else {
                                template = MainCanvas.getText(515);
                            }
                            MainCanvas.showPopup(
                                    16,
                                    0,
                                    AiPlanner.formatString(template, new String[] { String.valueOf(MainCanvas.price),
                                            GameUtil.getCivName(MainCanvas.dealTarget) }));
                            return;
                        }
                        showText(MainCanvas.getText(513), 7, true, true, 0);
                    }
                    return;
                case 19:
                    MainCanvas.setScreen(MainCanvas.previousScreen, true, true);
                    return;
                case 20:
                    MainCanvas.setScreen(7, true, true);
                    return;
                case 21:
                    // Payment needs the price not to exceed gold; without enough, text 513 is
                    // shown on the current screen.
                    if (MainCanvas.gold >= MainCanvas.price) {
                        MainCanvas.gold -= MainCanvas.price;
                        if (MainCanvas.gold < 0) {
                            MainCanvas.gold = 0;
                        }
                        MainCanvas.refreshAll(true);
                        announceRelation(MainCanvas.dealTarget, 1);
                        return;
                    }
                    showText(MainCanvas.getText(513), MainCanvas.currentScreen, true, true, 0);
                    return;
                case 22:
                    // pendingUnit passes to pendingTarget through GameUtil.changeOwner before
                    // screen 7 opens.
                    GameUtil.changeOwner(MainCanvas.pendingUnit, MainCanvas.pendingTarget);
                    MainCanvas.setScreen(7, true, true);
                    return;
                default:
                    return;
            }
            GameUtil.saveState();
            MainCanvas.exitGame();
        } else if (button == MainCanvas.cancelButton) {
            switch (ref) {
                case 1:
                case 2:
                    // Refs 1 and 2 reset the menu cursor and, like 3 and 4, fall through to screen
                    // 0.
                    MainCanvas.menuCursor = 0;
                    break;
                case 3:
                case 4:
                    break;
                case 5:
                    return;
                case 6:
                    MainCanvas.soundOn = 0;
                    // Both record fields set to 1 mute playMusic, and they are saved at once.
                    MainCanvas.savedRecord[3] = 1;
                    MainCanvas.savedRecord[4] = 1;
                    GameUtil.saveState();
                    MainCanvas.setScreen(0, true, false);
                    return;
                case 7:
                    // The stored record for the campaign type is deleted before screen 6 opens.
                    GameUtil.deleteRecord(GameUtil.getStoreName(MainCanvas.campaignType));
                    MainCanvas.setScreen(6, true, true);
                    return;
                case 8:
                case 10:
                case 12:
                    MainCanvas.setScreen(13, true, true);
                    return;
                case 13:
                    GameLogic.startGame(4, MainCanvas.defaultPacks, false);
                    return;
                case 14:
                    clearSelection();
                    MainCanvas.setScreen(7, true, true);
                    return;
                case 15:
                    if (MainCanvas.selectedUnit != null) {
                        // Cancelling the war dialog clears the selected unit's path and opponent.
                        MainCanvas.selectedUnit.path.clear();
                        MainCanvas.selectedUnit.opponent = null;
                    }
                    // When the war popup was opened from a deal dialog, that dialog is reopened
                    // with its saved text and returnDialog goes back to -1; otherwise the previous
                    // screen returns.
                    if (MainCanvas.returnDialog != -1) {
                        MainCanvas.showPopup(MainCanvas.returnDialog, 0, MainCanvas.savedText);
                        MainCanvas.returnDialog = -1;
                        return;
                    }
                    MainCanvas.setScreen(MainCanvas.previousScreen, true, true);
                    return;
                case 16:
                    if (MainCanvas.returnDialog != -1) {
                        MainCanvas.showPopup(MainCanvas.returnDialog, 0, MainCanvas.savedText);
                        MainCanvas.returnDialog = -1;
                        return;
                    }
                    MainCanvas.setScreen(MainCanvas.previousScreen, true, true);
                    return;
                case 17:
                case 18:
                case 19:
                    MainCanvas.setScreen(MainCanvas.previousScreen, true, true);
                    return;
                case 20:
                    // Cancel on dialog 20 opens popup 15 and records 20 so that popup's cancel
                    // reopens this dialog.
                    MainCanvas.targetIndex = MainCanvas.dealTarget;
                    MainCanvas.returnDialog = 20;
                    MainCanvas.savedText = MainCanvas.currentText;
                    MainCanvas.showPopup(15, 0, null);
                    return;
                case 21:
                    // Refusing here declares war and rechecks player cities, like confirming ref
                    // 15 but without the selection steps.
                    UnitAI.declareWar(MainCanvas.dealTarget);
                    refreshPlayerCities();
                    announceRelation(MainCanvas.dealTarget, 0);
                    return;
                case 22:
                    // The refund is getRazeGold, ten times stats[1].
                    MainCanvas.gold += getRazeGold(MainCanvas.pendingUnit);
                    MainCanvas.refreshAll(true);
                    GameUtil.removeUnit(MainCanvas.pendingUnit);
                    MainCanvas.setScreen(7, true, true);
                    return;
                default:
                    return;
            }
            MainCanvas.setScreen(0, true, true);
        }
    }

    /**
     * Builds and opens the header menu over the selected tile from slot list 1. A single entry 0
     * shows the tile's text, or 662 while the tile is unrevealed; otherwise menu 18 + count - 1
     * shows each entry as a frame and joins their texts with slashes. The list is cleared
     * afterwards.
     */
    public static final void updateHeader() {
        // Any special header menu still open is disabled first.
        flushPendingMenu();
        int slotCount = AiPlanner.countSlots(1);

        if ((slotCount == 1) && (MainCanvas.slots[1][0] == 0)) {
            MainCanvas.headerMenu = 17;
            Tile tile = MapUtil.getTileAt(MainCanvas.selectedTileX, MainCanvas.selectedTileY);
            int textId = tile.textId;
            if (!tile.isRevealed())
                textId = 662;
            MainCanvas.headerText.setLength(0);
            MainCanvas.headerText.append(MainCanvas.getText(textId));
        } else {
            // One entry gives menu 18 and three give 20; an empty list also ends here and opens
            // menu 17 with empty text.
            MainCanvas.headerMenu = slotCount + 18 - 1;
            MainCanvas.headerText.setLength(0);
            for (int i = 0; i < slotCount; i++) {
                // Frames go on items count+1 to 2 × count in slot order, while texts run in
                // reverse: slots [0, 9] give menu 19, frames 0 and 9 on items 3 and 4, and text
                // 465 then text 456 joined by a slash.
                MainCanvas.setItemFrame(MainCanvas.headerMenu, slotCount + i + 1, MainCanvas.slots[1][i]);
                MainCanvas.headerText.append(MainCanvas.getText(456
                        + MainCanvas.slots[1][slotCount - 1 - i]));
                if (i < slotCount - 1)
                    MainCanvas.headerText.append("/");
            }
        }

        // The list is cleared before the menu is shown, so slot list 1 is already empty when
        // showMenu runs.
        AiPlanner.clearSlots(1);
        // tmpRect receives the tile's pixel position, which places the header.
        MapUtil.cellToPixel(MainCanvas.selectedTileX, MainCanvas.selectedTileY, MainCanvas.tmpRect);
        MainCanvas.setHeaderPos(MainCanvas.headerMenu, MainCanvas.tmpRect[0], MainCanvas.tmpRect[1]);
        MainCanvas.setMenuText(MainCanvas.headerMenu, 1, MainCanvas.headerText.toString());
        MainCanvas.showMenu(MainCanvas.headerMenu, 2);
    }

    /**
     * mode is not read. For kind 1, the result is true when at least parameter-0 units match
     * owner, type and class, so a parameter of 0 or less holds with no units at all. Other kinds
     * look in finishedUnits for one owned by player 0.
     */
    private static boolean hasEnoughUnits(int triggerId, int mode, int kind) throws Exception {
        int unitType = findTriggerParam(3, triggerId, 1);
        if (kind == 1) {
            int remaining = findTriggerParam(0, triggerId, 1);
            int unitClass = findTriggerParam(6, triggerId, 1);
            int owner = findTriggerParam(2, triggerId, 1);

            for (int i = 0; i < MainCanvas.units.size; i++) {
                Unit unit = (Unit) MainCanvas.units.elements[i];
                // Type -1 and class -1 match any unit.
                boolean typeMatches = unitType == -1 || unit.stats[4] == unitType;
                // class 6 matches any unit whose class is set
                boolean classMatches = unitClass == -1 || (unitClass == 6 && unit.stats[34] != 0) || unit.stats[34] == unitClass;
                // Each match lowers remaining by one, and the loop never stops early.
                if (unit.kind == kind && unit.stats[0] == owner && typeMatches && classMatches) {
                    --remaining;
                }
            }

            if (remaining <= 0) {
                return true;
            }
        } else {
            // For other kinds only the type is checked, the owner is fixed at 0, and class and
            // count are ignored.
            for (int i = 0; i < MainCanvas.finishedUnits.size; i++) {
                Unit unit = (Unit) MainCanvas.finishedUnits.elements[i];
                boolean typeMatches = unitType == -1 || unit.stats[4] == unitType;
                if (unit.kind == kind && unit.stats[0] == 0 && typeMatches) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Disables the header menu when GameUtil.isSpecialCode accepts its id; -1 means no header is
     * set.
     */
    public static final void flushPendingMenu() {
        if ((MainCanvas.headerMenu != -1) && (GameUtil.isSpecialCode(MainCanvas.headerMenu))) {
            MainCanvas.setMenuEnabled(MainCanvas.headerMenu, false);
        }
    }

    /**
     * Takes a unit out of the game: counts it under stats[35] for its owner unless that is -1,
     * refunds part of its type's cost when asked, unlinks its garrison partner, removes it from
     * the unit list and its tile, rechecks player cities, and clears the selection if it was
     * selected.
     */
    public static final void removeFromPlay(Unit unit, boolean refund) {
        if (unit.stats[35] != -1) {
            GameScreen.addCounter(unit.getOwner(), unit.stats[35], 1);
        }
        // Java multiplies by 3 before dividing by 10, so a cost of 25 refunds 7 gold. The cost
        // comes from a unit made for stats[4], not from the removed unit.
        if (refund) {
            MainCanvas.gold += 3
                    * MapUtil.findUnitType(1, 4, unit.stats[4],
                            false).getCostLeft() / 10;
        }
        // The partner's link is cleared so it no longer points at the removed unit; this unit's
        // own link is left as it is.
        if (unit.garrisonLink != null) {
            unit.garrisonLink.garrisonLink = null;
        }
        // Removal from both lists happens before refreshPlayerCities, so the recheck runs without
        // this unit in MainCanvas.units.
        MainCanvas.units.remove(unit);
        MapUtil.getTileAt(unit.col, unit.row).removeUnit(unit);
        refreshPlayerCities();
        if (unit == MainCanvas.selectedUnit) {
            clearSelection();
        }
    }

    /**
     * For every entry of the sound pack with bit 2 set, bits 2 and 4 are cleared, so 7 becomes 1,
     * and the sound player with the same index is closed. An exception ends the pass without
     * notice.
     */
    static final void unloadSounds() {
        try {
            int soundPack = GameLogic.parsePackId("/10");

            // Each flag entry index i of the sound pack is also used as the sound slot that
            // closePlayer releases.
            for (int i = 0; i < MainCanvas.entryFlags[soundPack].length; i++) {
                int flags = GameLogic.getFlagBits(soundPack, i);
                if ((flags & 2) == 0) {
                    continue;
                }

                GameLogic.setFlagBits(soundPack, i, (flags & ~4) & ~2);
                closePlayer(i);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The argument is ignored; item 26 of menu 21 always gets frame 40.
     */
    public static final void updateBuildMenu(boolean unused) {
        MainCanvas.setItemFrame(21, 26, 40);
    }

    /**
     * Puts a unit into the global list and onto its tile's unit list, the reverse of the removal
     * steps in removeFromPlay, then refreshes player cities.
     */
    public static final void addToPlay(Unit unit) {
        MainCanvas.units.add(unit);
        MapUtil.getTileAt(unit.col, unit.row).addUnit(unit);
        refreshPlayerCities();
    }

    /**
     * After collectTargets(unitClass), searches unitsAtTile for the strongest unit for which
     * getUnitAvailability gives 1. Ties keep the earlier unit, and strength 0 still qualifies
     * because best starts at -1. Returns null if nothing matches.
     */
    public static Unit findBestUnitType(Unit city, int unitClass) {
        MapUtil.collectTargets(unitClass);
        int best = -1;
        Unit found = null;

        for (int i = 0; i < MainCanvas.unitsAtTile.size; i++) {
            Unit other = (Unit) MainCanvas.unitsAtTile.elements[i];
            if (city.getUnitAvailability(other) == 1) {
                if (other.getCombatStrength() > best) {
                    best = other.getCombatStrength();
                    found = other;
                }
            }
        }

        return found;
    }

    /**
     * A unit belongs to the player when stats[0] is 0, and null never does, so callers such as
     * conditions 37 and 39 pass tile.ownerCity without their own null check.
     */
    static boolean isOwnedByPlayer(Unit unit) {
        if ((unit != null) && (unit.stats[0] == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Sets up sixteen empty sound slots, the same bound playMusic checks; the data and Player
     * arrays start with null entries.
     */
    public static final void initSoundSlots() {
        MainCanvas.soundCount = 16;
        MainCanvas.soundData = new byte[16][];
        MainCanvas.sounds = new Player[MainCanvas.soundCount];
    }

    /**
     * False when a unit of the given kind has this owner, or, for owner -1, any owner other than
     * the player.
     */
    static boolean ownsNoUnit(int kind, int owner) {
        for (int i = 0; i < MainCanvas.units.size; i++) {
            Unit unit = (Unit) MainCanvas.units.elements[i];
            if (unit.kind == kind) {
                if ((unit.getOwner() == owner) || ((owner == -1) && (unit.getOwner() != 0))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Acts only while dragPending is set. The first player kind-0 unit with an enemy in range
     * and a valid rect takes the input, and during a drag only dragUnit is considered. A key-5
     * poll ends both drag and pending state, while anything else starts or continues the drag.
     * Returns true when the input was handled.
     */
    static boolean checkDragTarget() {
        if (!MainCanvas.dragPending) {
            return false;
        }

        for (int i = 0; i < MainCanvas.units.size; i++) {
            Unit unit = (Unit) MainCanvas.units.elements[i];
            if ((unit.kind == 0) && (isOwnedByPlayer(unit)) && (unit.enemyInRange)) {
                int x = unit.pixelX - MainCanvas.scrollX;
                int y = unit.pixelY - MainCanvas.scrollY;
                // GameUtil.getSpriteRect(12, 6, …) gives every unit the same rect shape, placed at
                // its screen position.
                GameUtil.getSpriteRect(12, 6, MainCanvas.spriteRect, x, y);
                if (MainCanvas.dragging) {
                    if (unit != MainCanvas.dragUnit) {
                        continue;
                    }
                }

                if (!GameLogic.pointerInside(MainCanvas.spriteRect)) {
                    // Leaving the rect ends any drag, even the dragged unit's, and the scan moves
                    // on.
                    MainCanvas.dragging = false;
                    continue;
                }

                // pollKey is read only once the pointer is inside; key 5 ends both the drag and
                // the pending state, and any other result keeps this unit as the one being
                // dragged.
                boolean released = MainCanvas.pollKey() == 5;
                if (released) {
                    MainCanvas.dragging = false;
                    MainCanvas.dragPending = false;
                } else {
                    MainCanvas.dragUnit = unit;
                    MainCanvas.dragging = true;
                    MainCanvas.dragMoved = true;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Drops the current selection through MainCanvas.resetSelection, releasing menus 18 and 21
     * first when the player owned it.
     */
    public static final void clearSelection() {
        // Menu 18 and the commands (21) are hidden only for a player selection.
        if (isOwnedByPlayer(MainCanvas.selectedUnit)) {
            GameUtil.release(18);
            GameUtil.release(21);
        }
        MainCanvas.resetSelection(true);
    }

    /**
     * Copies the tile's units into list and returns the count, which callers use as the bound
     * when reading elements.
     */
    public static int copyUnitsAt(int cellX, int cellY, UnitList list) {
        Tile tile = MapUtil.getTileAt(cellX, cellY);
        return tile.copyUnitsTo(list);
    }

    /**
     * Hands the shared movePath to the selected unit and sets it walking; an empty movePath does
     * nothing, and a non-empty one needs a selected unit.
     */
    static void startMovePath() {
        if (MainCanvas.movePath.size == 0) {
            return;
        }

        // The path is copied before movePath is cleared, so the unit keeps its own list and the
        // shared one is free for the next search.
        UnitList.copyInto(MainCanvas.movePath, MainCanvas.selectedUnit.path);
        MainCanvas.movePath.clear();
        MainCanvas.selectedUnit.resumePath();
        // exhausted is cleared so the unit counts as able to act again.
        MainCanvas.selectedUnit.exhausted = false;
    }

    /**
     * Adds a side to the turn queue unless it is already there. Entries fill from the front
     * and -1 marks a free slot, so the duplicate check only sees slots before the first free one.
     * A full queue drops the side without notice. Sides are stored as bytes, so anything outside
     * -128..127 wraps.
     */
    static final void enqueueSide(int side) {
        for (int i = 0; i < MainCanvas.queue.length; i++) {
            if (MainCanvas.queue[i] == side) {
                return;
            }

            if (MainCanvas.queue[i] == -1) {
                MainCanvas.queue[i] = (byte) side;
                // Side 21 is moved to the front and the old front side takes the freed slot, so
                // [5, 9, -1] becomes [21, 9, 5]. The other entries keep their order.
                if (side == 21) {
                    byte first = MainCanvas.queue[0];
                    MainCanvas.queue[0] = (byte) side;
                    MainCanvas.queue[i] = first;
                }
                return;
            }
        }
    }

    /**
     * Plays one of sixteen sound slots and records it as current. Requests are dropped for slots
     * 16 and up, while record fields 3 and 4 are both 1, when a slot above 5 would cut into the
     * running sound's duration, and when the slot's Player is already started. Any exception is
     * swallowed.
     */
    static void playMusic(int sound, int soundIndex) {
        if (sound >= 16) {
            return;
        }
        if ((MainCanvas.savedRecord[4] == 1) && (MainCanvas.savedRecord[3] == 1)) {
            return;
        }
        if (sound != 0) {
            // With current sound 3 lasting 2000 ms and 500 ms elapsed, a request for sound 10 is
            // dropped, while sound 4 or sound 0 replaces it.
            if ((MainCanvas.currentSound > -1) && (MainCanvas.currentSound < 16)) {
                if ((System.currentTimeMillis() - MainCanvas.lastSoundTime < MainCanvas.soundDurations[MainCanvas.currentSound])
                        && (sound > 5)) {
                    return;
                }
            }
        }
        // The timestamp is taken before the try, so it moves even when the request is then dropped
        // or fails.
        MainCanvas.lastSoundTime = System.currentTimeMillis();

        try {

            // 400 is the MMAPI STARTED state, so a slot that is already playing is left alone.
            if ((MainCanvas.sounds[sound] != null) && (MainCanvas.sounds[sound].getState() == 400)) {
                return;
            }

            // A different slot stops and closes any current one and loads the new slot's data
            // through playData; asking for the current slot again restarts its Player without
            // reloading.
            if (MainCanvas.currentSound != sound) {
                stopSound(MainCanvas.currentSound);
                MainCanvas.playData(MainCanvas.soundData[sound], sound);
            }

            // start is called before the volume is set to 99 on VolumeControl's 0 to 100 scale.
            MainCanvas.sounds[sound].start();
            ((VolumeControl) MainCanvas.sounds[sound].getControl("VolumeControl")).setLevel(99);

            // currentSound and currentSoundIndex change only after start and the volume call
            // succeed.
            MainCanvas.currentSound = sound;
            MainCanvas.currentSoundIndex = soundIndex;

        } catch (Exception e) {
        }
    }

    /**
     * Reacts while key 5 is held, using the selected unit, which must be set. A kind-0 selection
     * touching a cell with a foreign unit queues entry 9 in slot list 1 when it has moves. A
     * kind-1 selection may switch to a single compatible player unit on the touched cell, then
     * searches a path there and fills slot list 1 with the possible actions for updateHeader.
     */
    public static final void handleTouch() {
        boolean held = MainCanvas.isKeyHeld(5);
        if (held) {
            switch (MainCanvas.selectedUnit.kind) {
                case 0:
                    if ((held) && (!GameLogic.hasEvent(1))) {
                        MapUtil.screenToCell(MainCanvas.cursorX, MainCanvas.cursorY, MainCanvas.tmpRect);
                        // Both foreign-unit checks must fail for the touch to be ignored.
                        if (!MapUtil.hasForeignUnit(MainCanvas.tmpRect[0], MainCanvas.tmpRect[1], true)) {
                            if (!MapUtil.hasForeignUnit(MainCanvas.tmpRect[0], MainCanvas.tmpRect[1], false)) {
                                break;
                            }
                        }

                        if (MainCanvas.selectedUnit.movesLeft > 0) {
                            MainCanvas.selectedTileX = MainCanvas.tmpRect[0];
                            MainCanvas.selectedTileY = MainCanvas.tmpRect[1];
                            AiPlanner.addToSlotList(9, 1);
                        }
                    }
                    break;
                case 1:
                    if ((held) && (!GameLogic.hasEvent(1)) && (!MainCanvas.selectedUnit.isStateChanged())) {
                        if (MainCanvas.cursorEnabled) {
                            MapUtil.screenToCell(MainCanvas.cursorX, MainCanvas.cursorY, MainCanvas.tmpRect);
                            int cellX = MainCanvas.tmpRect[0];
                            int cellY = MainCanvas.tmpRect[1];
                            Tile tile = MapUtil.getTileAt(cellX, cellY);
                            // Touching the unit's own cell does nothing.
                            if (MainCanvas.selectedUnit.col == cellX) {
                                if (MainCanvas.selectedUnit.row == cellY) {
                                    return;
                                }
                            }
                            int count = tile.copyUnitsTo(MainCanvas.unitsAtTile);

                            for (int i = 0; i < count; i++) {
                                Unit other = (Unit) MainCanvas.unitsAtTile.elements[i];
                                // Reselection only happens when the touched cell holds exactly one
                                // unit, and that unit is the player's and of a compatible role:
                                // both military with the target not a city, or both melee.
                                if (isOwnedByPlayer(other) && count == 1
                                        && ((MainCanvas.selectedUnit.isMilitary()) && (other.isMilitary() && !other.isCity())
                                                || (MainCanvas.selectedUnit.isMelee()) && (other.isMelee()))) {
                                    // After switching, the path code below runs for the newly
                                    // selected unit.
                                    clearSelection();
                                    selectUnit(other);
                                    buildActionMenu();
                                    break;
                                }
                            }

                            if (!GameLogic.hasEvent(1)) {
                                int targetY = cellY;
                                int targetX = cellX;
                                // Path planning runs only for unit types whose moveAllowed entry
                                // is set, which trigger actions 38 and 39 change.
                                if (MainCanvas.moveAllowed[MainCanvas.selectedUnit.stats[4]]) {
                                    boolean pathFound;
                                    Tile targetTile = MapUtil.getTileAt(targetX, targetY);
                                    int landOwner = targetTile.getOwner();
                                    // Empty, player-owned or allied targets use the normal path
                                    // search. It is retried with its last flag set when the unit
                                    // can't follow the first path. Hostile targets use findPath,
                                    // falling back to the -1 variant.
                                    if (landOwner == -1 || landOwner == 0 || UnitAI.areAtWar(0, landOwner)) {
                                        pathFound = MainCanvas.findUnitPath(MainCanvas.movePath, MainCanvas.selectedUnit.col,
                                                MainCanvas.selectedUnit.row, targetX, targetY, 0, false);
                                        if (pathFound) {
                                            if (!MainCanvas.selectedUnit.canFollowPath(MainCanvas.movePath)) {
                                                pathFound = MainCanvas.findUnitPath(MainCanvas.movePath, MainCanvas.selectedUnit.col,
                                                        MainCanvas.selectedUnit.row, targetX, targetY, 0, true);
                                            }
                                        }
                                    } else {
                                        pathFound = GameUtil.findPath(MainCanvas.movePath, MainCanvas.selectedUnit.col,
                                                MainCanvas.selectedUnit.row, targetX, targetY);
                                        if (pathFound && !MainCanvas.selectedUnit.canFollowPath(MainCanvas.movePath)) {
                                            pathFound = MainCanvas.findUnitPath(MainCanvas.movePath, MainCanvas.selectedUnit.col,
                                                    MainCanvas.selectedUnit.row, targetX, targetY, -1, true);
                                        }
                                    }

                                    boolean hasOtherEnemy = false;
                                    boolean hasMilitaryEnemy = false;
                                    // enemy ends up as the last non-player occupant scanned,
                                    // whether military or not.
                                    Unit enemy = null;
                                    // unitsAtTile is refilled with the target stack, replacing the
                                    // copy used for reselection.
                                    int enemyCount = copyUnitsAt(targetX, targetY, MainCanvas.unitsAtTile);

                                    for (int i = 0; i < enemyCount; i++) {
                                        Unit other = (Unit) MainCanvas.unitsAtTile.elements[i];
                                        if (isOwnedByPlayer(other)) {
                                            continue;
                                        }
                                        if (other.isMilitary()) {
                                            hasMilitaryEnemy = true;
                                            enemy = other;
                                        } else {
                                            hasOtherEnemy = true;
                                            enemy = other;
                                        }
                                    }

                                    if (pathFound) {
                                        if ((hasMilitaryEnemy) || (hasOtherEnemy)) {
                                            // Attack entries are considered only when the unit's
                                            // own tile has neither several military nor several
                                            // other units.
                                            if (!MapUtil.hasSeveralUnits(MainCanvas.selectedUnit.col, MainCanvas.selectedUnit.row, true)) {
                                                if (!MapUtil.hasSeveralUnits(MainCanvas.selectedUnit.col, MainCanvas.selectedUnit.row, false)) {
                                                    int movesLeft = MainCanvas.selectedUnit.movesLeft;
                                                    boolean reachable = true;

                                                    // The walk subtracts each step's cost while moves
                                                    // remain and fails only if moves run out before the
                                                    // last step, so the final step may overdraw. With 3
                                                    // moves, steps 2, 2 are reachable (3, 1, -1) but
                                                    // steps 2, 2, 1 are not.
                                                    for (int i = 0; i < MainCanvas.movePath.size; i++) {
                                                        if (movesLeft > 0) {
                                                            Tile step = (Tile) MainCanvas.movePath.elements[i];
                                                            movesLeft -= step.moves;
                                                            continue;
                                                        }
                                                        reachable = false;
                                                        break;
                                                    }

                                                    if (reachable) {
                                                        if (MainCanvas.selectedUnit.isMilitary()) {
                                                            if (!MainCanvas.selectedUnit.hasAttacked) {
                                                                // A military selection that has not attacked gets 8
                                                                // when only non-military enemies are there, and 9
                                                                // for a military enemy unless it is ranged.
                                                                if ((hasOtherEnemy) && (!hasMilitaryEnemy)) {
                                                                    AiPlanner.addToSlotList(8, 1);
                                                                }
                                                                if (!MainCanvas.selectedUnit.isRanged()) {
                                                                    if (hasMilitaryEnemy) {
                                                                        AiPlanner.addToSlotList(9, 1);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // An empty target offers entry 0.
                                            AiPlanner.addToSlotList(0, 1);
                                        }
                                    }

                                    // A ranged or siege unit can act on a military enemy within
                                    // stats[10] without moving. The path is cleared so only that
                                    // action remains.
                                    if (MainCanvas.selectedUnit.isRanged() || MainCanvas.selectedUnit.isSiege()) {
                                        if (MainCanvas.selectedUnit.movesLeft > 0) {
                                            if (hasMilitaryEnemy) {
                                                // The distance is to the last non-player unit
                                                // scanned, which can be a non-military one when both
                                                // kinds share the tile.
                                                int distance = MainCanvas.distance(MainCanvas.selectedUnit, enemy);
                                                if (distance <= MainCanvas.selectedUnit.stats[10]) {
                                                    if (!MainCanvas.selectedUnit.hasAttacked) {
                                                        if (hasMilitaryEnemy) {
                                                            AiPlanner.addToSlotList(9, 1);
                                                            MainCanvas.movePath.clear();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The touched cell is stored as the selected tile whatever was
                                    // found.
                                    MainCanvas.selectedTileX = targetX;
                                    MainCanvas.selectedTileY = targetY;

                                    // A found path with queued entries leaves the header to
                                    // updateHeader; otherwise any special header menu is disabled.
                                    if (pathFound && AiPlanner.countSlots(1) != 0) {
                                        return;
                                    }

                                    flushPendingMenu();
                                    return;
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns the first idle kind-1 unit of owner, or null if there is none. Idle means not busy,
     * not building, with nothing in production, not exhausted, selectCount 0, and not out of moves
     * while of type 0, 7, 10 or 11.
     */
    public static final Unit findIdleUnit(int owner) {
        for (int i = 0; i < MainCanvas.units.size; i++) {
            Unit unit = (Unit) MainCanvas.units.elements[i];
            if (unit.stats[0] == owner) {
                if (unit.kind == 1) {
                    if (!unit.isBusy()) {
                        // occupied holds for a building unit or for one out of moves with action
                        // 0, 7, 10 or 11, and production also counts.
                        boolean occupied = (unit.isBuilding())
                                || (unit.movesLeft == 0)
                                        && ((unit.action == 0) || (unit.action == 7) || (unit.action == 10) || (unit.action == 11));

                        occupied |= unit.production != null;
                        if (!occupied && !unit.exhausted) {
                            if (unit.selectCount == 0) {
                                return unit;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
