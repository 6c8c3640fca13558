/*
 * Part of a static game screen class that runs a scrollable list of 57 numbered entries and the
 * effects of marking one complete. It also renders backdrop scenes into an offscreen layer,
 * repaints dirty map regions, and drives a menu whose options depend on save data. buildCellList
 * must run first: it fills idBits, cellWidth, maxScroll and the scroll offsets that drawCellList,
 * handleInput, scrollByDrag and refreshCellInfo then read. Completing an entry through
 * setCellState updates cellMarks, possible and options, and can rescan the board, move tiles via
 * resolveTiles, and change units. All state is held in static fields shared by every method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase
{

    public static int selectedIndex = -1;
    public static int deviceType = -1;
    private static boolean needsRedraw3;
    private static int columnCount;
    private static boolean attackFlag;
    private static int pendingAction2;
    private static int barStartX;
    private static int barStartY;
    private static int barEndX;
    private static int barEndY;
    private static int cursorRow;
    private static Image backgroundImage;
    private static int animIndex;
    private static int[] scratchInts;
    private static boolean dirty;
    /**
     * Board tiles indexed as [row][col]; the loops here walk boardHeight rows by mapRows columns.
     */
    public static Tile cellGrid[][];
    private static Tile cellTypes[];
    private static ObjectList entities = new ObjectList();
    public static Unit selectedUnit = null;
    /**
     * Fixed pool of 38 sprites; index 30 is drawn as a full-screen backdrop by scenes 13 and 16.
     */
    public static Sprite sprites[] = new Sprite[38];
    public static Effect effects[] = new Effect[5];
    private static boolean hasSaveData = false;
    private static boolean built = false;
    /**
     * Scratch array for flushDirtyRegions: index 0 is preset to Integer.MIN_VALUE as a "no region"
     * marker, and Effect.getRegionBounds overwrites indices 0 to 3 with left, top, right and
     * bottom.
     */
    public static int cellBuffer[] = new int[4];
    public static int cameraX;
    public static int cameraY;
    public static int mapRows;
    public static int boardHeight;
    public static int playerId;
    private static int saveSlot;
    /**
     * Money-like counter; setCellState adds 256 each time entry 56 is completed, and menu event 2
     * adds 1000.
     */
    public static int budget;
    private static int elapsedPerFrame;
    /**
     * Highest group value reached for the player side, raised in setCellState; cityTotal plays the
     * same role for row 1.
     */
    public static int levelIndex2;
    public static int cityTotal;
    private static boolean hasFocus2;
    private static boolean paused = false;
    private static boolean busy;
    private static int energyLevel;
    /**
     * Current list scroll in pixels, kept between maxScroll and 0, so it is never positive; rows
     * are drawn shifted up by its magnitude.
     */
    private static int scrollOffset;
    /**
     * Scroll offset at the last pointer release, used by handleInput to tell a tap from a drag.
     */
    private static int lastScrollOffset;
    /**
     * Most negative allowed scroll offset; 0 when every row fits in the list area.
     */
    private static int maxScroll;
    private static int contentHeight;
    /**
     * Height of one list row, taken from element 1 of screen 17 even when rows are drawn with
     * screen 58.
     */
    private static int cellWidth;
    private static int visibleCount;
    private static int focusIndex;
    /**
     * Entry ids shown in the list, in ascending id order; the row index into this array is what
     * focusIndex and the tap code use.
     */
    private static int idBits[];
    private static int nextScreen;
    /**
     * Set to true for each entry the player side completes; entries are only ever set here, never
     * cleared.
     */
    private static boolean possible[] = new boolean[57];
    /**
     * Per side count of completed entries (index 0 player, 1 the other), bumped by setCellState
     * for every id except 56.
     */
    public static short options[] = new short[2];
    private static byte saveBuffer[];
    /**
     * One byte per region (11 read by resolveTiles): -2 once the region is resolved, -1 for no
     * requirement, otherwise the entry id that must be fixed before the region resolves.
     */
    private static byte boardCopy[];
    /**
     * Queue of byte arrays holding a city index, a tile row and a tile col, consumed by
     * resolveTiles.
     */
    private static ObjectList messageQueue = new ObjectList();
    /**
     * Entry id currently selected as the player's focus, or -1 for none; that row shows element 5
     * rather than a progress label.
     */
    private static int focusedLevel = -1;
    /**
     * Grows by 5 per completion of entry 56 and is capped at 255.
     */
    private static int bonusMultiplier;
    /**
     * One row per entry id: index 0 is added to 735 to get a name text id, index 1 is the value
     * compared with levelIndex2 or cityTotal, and indices from 2 on are member entry ids.
     */
    private static int groupMembers[][];
    // 1 marks an entry whose prerequisites are all done, 2 a completed entry
    private static byte cellMarks[][] = new byte[2][57];
    /**
     * Offscreen image that playScene draws into; its size also sets the region flushDirtyRegions
     * resets.
     */
    private static Image layerImage;
    /**
     * Last scene drawn by playScene; scene 6 checks it to skip redrawing the scene 5 base.
     */
    private static int lastScene = -1;
    /**
     * When true, flushDirtyRegions repaints the whole view around the camera and clears every
     * cell's needsRepaint flag.
     */
    static boolean animating;
    private static short values[];
    private static boolean confirmed;
    /**
     * Digits typed so far, built by appendDigit and kept below codeModulus times 10.
     */
    private static int puzzleCode;
    private static int codeModulus;
    private static long timers[] = new long[7];
    private static int resourceRates[] = new int[7];
    private static boolean cooldownActive[] = new boolean[7];
    private static boolean slotUsed2[] = new boolean[7];
    private static byte keyStates[] = new byte[5];
    private static byte prevKeyStates[] = new byte[5];
    private static byte armyStances[] = new byte[5];
    private static boolean cardFlipped[] = new boolean[5];
    private static boolean visible = true;
    private static boolean flagE;
    /**
     * Reused by refreshCellInfo to join group names without creating a new buffer per refresh.
     */
    private static StringBuffer labelBuffer = new StringBuffer();
    /**
     * Cleared around the handleState(3) calls in playScene and set back to true afterward.
     */
    private static boolean animate = true;
    private static boolean flagG;
    static boolean allowPlacement;
    private static String labels[];
    private static byte collisionMap[];
    private static boolean cachedFlag;
    private static boolean gameOver2;
    private static byte biomeData[];
    private static byte cellRows[];
    private static byte cellCols[];
    private static boolean dragging;
    private static boolean buttonHeld;
    private static boolean busyFlagA;
    private static int eventKey;
    private static int choice;
    private static short costTable[];
    private static boolean visited[][];
    private static int currentPlayer;


    /**
     * Draws each listed row by reusing one element template, clipped to list element 20, then
     * draws the scrollbar. Rows sit at the list top plus scrollOffset plus k times cellWidth. For
     * example, top 40, scrollOffset -30 and cellWidth 20 put row 3 at y 70. A row that is skipped
     * still keeps its slot, leaving a gap. The template is screen 58 when built and screen 17
     * otherwise.
     */
    private static void drawCellList() {
        saveClipRect();
        prepareElement(nextScreen, 20);
        loadElementBounds(nextScreen, 20);
        // loadElementBounds leaves the element's x and y in updatesDirty and needsLayout, and its
        // size in forceUpdate and elementHeight.
        int left = updatesDirty;
        int top = needsLayout;
        int itemScreen = built ? 58 : 17;
        for(int k = 0; k < visibleCount; k++)
        {
            int id = idBits[k];
            boolean fixed = isFixed(id, true);
            boolean flagged = isFlagged(id, true);
            if(!fixed && !flagged && !built)
                continue;
            setElementVisible(itemScreen, 4, fixed && !built);
            setElementVisible(itemScreen, 5, id == focusedLevel && !built);
            // A progress label is shown only for an entry that is not fixed, not the current
            // focus, and only when the list is not built.
            boolean showProgress = id != focusedLevel && !fixed && !built;
            setElementVisible(itemScreen, 3, showProgress);
            if(showProgress)
            {
                // Label value is computePercent rounded up after dividing by elapsedPerFrame.
                setElementText(itemScreen, 3, formatText(73, String.valueOf(ceilDiv(computePercent(id), elapsedPerFrame))));
                // Moves the name element up 4 pixels and the progress element down 6, so both fit
                // in one row.
                loadElementBounds(itemScreen, 2);
                setElementOffset(itemScreen, 2, needsLayout - 4);
                loadElementBounds(itemScreen, 3);
                setElementOffset(itemScreen, 3, needsLayout + 6);
            }
            setElementVisible(itemScreen, 6, k == focusIndex);
            setElementTextId(itemScreen, 2, id + 735);
            drawScreen(MathUtil.graphics, itemScreen, left, top + scrollOffset + k * cellWidth);
            if(showProgress)
            {
                // Undoes the shift just made, since the template is shared and the next row would
                // otherwise start from the moved positions.
                loadElementBounds(itemScreen, 2);
                setElementOffset(itemScreen, 2, needsLayout + 4);
                loadElementBounds(itemScreen, 3);
                setElementOffset(itemScreen, 3, needsLayout - 6);
            }
        }

        restoreClipRect();
        // Both offsets are 0 or negative, so the ratio is a percentage: scrollOffset -50 with
        // maxScroll -200 gives 25. The check for 0 avoids dividing by zero when nothing scrolls.
        int percent = 0;
        if(maxScroll != 0)
            percent = MathUtil.abs((scrollOffset * 100) / maxScroll);
        drawScrollbar(nextScreen, 5, percent);
    }

    /**
     * Handles one frame of input: confirm saves and leaves for screen 14. Button events (busyFlagA
     * with eventKey) select a focus, go back, or open screen 21. Otherwise, pointer drags and
     * releases inside list element 20 scroll the list or pick a row.
     */
    private static void handleInput()
    {
        if(isConfirmPressed())
        {
            saveSlotState(selectedIndex);
            warnIfNotReady();
            switchScreen(14, true, true);
            return;
        }
        if(busyFlagA)
        {
            if(eventKey == 19)
            {
                // With no focus yet, selectLevel picks one; otherwise a message box names the
                // entry that is already the focus.
                if(focusedLevel == -1)
                    selectLevel();
                else
                    showMessageBox(19, 9, formatText(59, getTechName(focusedLevel)));
            } else
            if(eventKey == 16)
            {
                switchScreen(built ? 27 : 8, true, true);
                queueAction(30, 1);
            } else
            if(eventKey == 17)
            {
                switchScreen(21, true, true);
                queueAction(30, 1);
            }
        } else
        {
            loadElementBounds(nextScreen, 20);
            if(MathUtil.isPointerInside(updatesDirty, needsLayout, forceUpdate, elementHeight))
            {
                if(MathUtil.isDragging())
                {
                    scrollByDrag();
                } else
                if(MathUtil.isPointerReleased())
                {
                    // a release that barely moved the list counts as a tap on an entry
                    if(MathUtil.abs(lastScrollOffset - scrollOffset) < 10)
                    {
                        loadElementBounds(nextScreen, 20);
                        int row;
                        // The pointer is inside the list, so the offset from the scrolled list top
                        // is not negative. With top 40, scrollOffset -30, pointer y 100 and
                        // cellWidth 20, this gives row (100-10)/20 = 4. The upper bound check
                        // drops taps below the last row.
                        if((row = (MathUtil.pointerY - (needsLayout + scrollOffset)) / cellWidth) < idBits.length)
                        {
                            queueAction(30, 1);
                            focusIndex = row;
                            refreshCellInfo();
                            refreshScreen(nextScreen);
                        }
                    }
                    // Updated on every release, so the next release measures movement from here.
                    lastScrollOffset = scrollOffset;
                }
            }
        }
    }

    /**
     * Adds the pointer's vertical movement since the last frame to the scroll, then clamps the
     * result to the range maxScroll to 0. Dragging down by 15 at offset -10 gives +5, which clamps
     * to 0.
     */
    private static void scrollByDrag()
    {
        if((scrollOffset += MathUtil.pointerY - MathUtil.lastPointerY) < maxScroll)
        {
            scrollOffset = maxScroll;
            return;
        }
        if(scrollOffset > 0)
            scrollOffset = 0;
    }

    /**
     * Fills the detail panel for the focused row with the entry's name, its description (text id
     * plus 792) and its image. It also lists the names of every groupMembers row whose member ids,
     * from index 2 on, include the entry. Each group is named once, since the inner loop breaks
     * after the first match.
     */
    private static void refreshCellInfo()
    {
        int id = idBits[focusIndex];
        labelBuffer.setLength(0);
        for(int group = 0; group < groupMembers.length; group++)
        {
            for(int m = 2; m < groupMembers[group].length; m++)
            {
                if(groupMembers[group][m] != id)
                    continue;
                if(labelBuffer.length() != 0)
                    labelBuffer.append(", ");
                labelBuffer.append(MathUtil.getText(735 + groupMembers[group][0]));
                break;
            }

        }

        String groupNames = labelBuffer.toString();
        setElementText(nextScreen, 10, groupNames);
        // The group label and its heading are hidden when no group lists this entry.
        setElementVisible(nextScreen, 8, !groupNames.equals(""));
        setElementVisible(nextScreen, 12, !groupNames.equals(""));
        setElementTextId(nextScreen, 7, id + 735);
        setElementTextId(nextScreen, 9, id + 792);
        setElementImage(nextScreen, 6, id);
        // Element 19 uses the same condition as the row progress label.
        setElementVisible(nextScreen, 19, !isFixed(id, true) && focusedLevel != id && !built);
    }

    /**
     * Rebuilds idBits from entries 0 to 56 that are ready or fixed for the player, or from all of
     * them when built. It uses two passes: one counts to size the array and one fills it. It then
     * derives maxScroll and, on refocus, picks the first ready or focused row and scrolls it to
     * the top.
     */
    private static void buildCellList(boolean refocus)
    {
        setElementTextId(nextScreen, 4, built ? 19 : 83);
        visibleCount = 0;
        for(int i = 0; i < 57; i++)
            if(isFlagged(i, true) || isFixed(i, true) || built)
                visibleCount++;

        idBits = new int[visibleCount];
        visibleCount = 0;
        loadElementBounds(17, 1);
        cellWidth = elementHeight;
        for(int j = 0; j < 57; j++)
            if(isFlagged(j, true) || isFixed(j, true) || built)
                idBits[visibleCount++] = j;

        loadElementBounds(nextScreen, 20);
        contentHeight = elementHeight;
        // Rows total minus list height, negated: 10 rows of 24 in a 200-pixel area gives -40. Five
        // rows give 120-200, which negates to 80, and the min clamps that to 0, so there is no
        // scrolling.
        maxScroll = -(cellWidth * visibleCount - contentHeight);
        maxScroll = MathUtil.min(maxScroll, 0);
        setElementVisible(nextScreen, 5, maxScroll != 0);
        setElementVisible(nextScreen, 14, maxScroll != 0);
        setElementVisible(nextScreen, 13, maxScroll != 0);
        if(refocus)
        {
            focusIndex = 0;
            for(int k = 0; k < idBits.length; k++)
                if(isFlagged(idBits[k], true) || focusedLevel == idBits[k] || built)
                {
                    focusIndex = k;
                    break;
                }

        }
        // Puts the focused row at the list top and clamps the result. Focus row 8 with cellWidth
        // 24 gives -192, which becomes -40 when maxScroll is -40.
        if((scrollOffset = -cellWidth * focusIndex) < maxScroll)
            scrollOffset = maxScroll;
        else
        if(scrollOffset > 0)
            scrollOffset = 0;
        // Syncing here keeps the first release after a rebuild from being taken as a drag.
        lastScrollOffset = scrollOffset;
    }

    /**
     * True only for mark 1, the ready state; completed entries (mark 2) return false.
     */
    private static boolean isFlagged(int id, boolean player)
    {
        int row = player ? 0 : 1;
        if(cellMarks[row][id] == 1)
            return true;
        else
            return false;
    }

    /**
     * player selects row 0, which also sets possible, or row 1. rescan also checks the whole board again,
     * so callers that mark many entries can defer that cost.
     */
    private static void setCellState(int id, boolean player, boolean rescan)
    {
        int row = player ? 0 : 1;
        // The entry is marked complete before markReadyGroups runs, so entries that depend on it
        // can become ready in the same call.
        cellMarks[row][id] = 2;
        if(player)
            possible[id] = true;
        int value;
        // Only a value above the side's current level raises it. On the player side with saveSlot
        // above 1, the level is stored one lower and a message box is shown. Reaching value 5
        // applies a change to that side's units.
        if((value = groupMembers[id][1]) > (player ? levelIndex2 : cityTotal))
        {
            if(player)
            {
                if(saveSlot > 1)
                {
                    levelIndex2 = value - 1;
                    showMessageBox(21, 4, (String) null);
                    queueAction(54, 1);
                } else
                {
                    levelIndex2 = value;
                }
            } else
            {
                cityTotal = value;
            }
            if(value == 5)
                applyToUnits(player);
        }
        markReadyGroups(player);
        // The board rescan marks every affected tile and its neighbours dirty, then resolves
        // regions. Callers that complete several entries can pass false and rescan once.
        if(rescan)
        {
            for(int tileRow = 0; tileRow < boardHeight; tileRow++)
            {
                for(int tileCol = 0; tileCol < mapRows; tileCol++)
                {
                    Tile tile;
                    if(isTileAffected(tile = cellGrid[tileRow][tileCol], false))
                        markCellAndNeighborsDirty(tileRow, tileCol);
                }

            }

            resolveTiles(player);
            updateActiveIds();
        }
        // Entry 56 is reset to ready rather than completed, so it can be taken again. Each time,
        // it adds 5 to bonusMultiplier (capped at 255) and 256 to budget, and it is not counted in
        // options.
        if(id == 56)
        {
            cellMarks[row][id] = 1;
            if((bonusMultiplier += 5) > 255)
                bonusMultiplier = 255;
            budget += 256;
        } else
        {
            options[row]++;
        }
        // For the player, entry 51 sets state 1 on every non-edge tile, then sets animating so the
        // next flushDirtyRegions repaints the whole view.
        if(id == 51 && player)
        {
            for(int tileRow = 0; tileRow < boardHeight; tileRow++)
            {
                for(int tileCol = 0; tileCol < mapRows; tileCol++)
                {
                    Tile tile;
                    if(isEdgeTile(tileRow, tileCol))
                        continue;
                    (tile = getTile(tileRow, tileCol)).setState(1);
                    tile.needsRepaint = true;
                }

            }

            animating = true;
            computeMapBounds(true);
        }
        // For the player, entry 38 sets revealLevel 1 on the tile under each living unit, where
        // that tile allows it.
        if(player && id == 38)
        {
            for(int k = 0; k < entities.size; k++)
            {
                Unit unit;
                Tile tile;
                if((unit = (Unit)entities.items[k]).isAlive() && (tile = getTile(unit.row, unit.col)).canBeRevealed())
                    tile.revealLevel = 1;
            }

        }
    }

    /**
     * Returns the level value stored at index 1 of the given groupMembers row.
     */
    private static int getGroupValue(int i)
    {
        return groupMembers[i][1];
    }

    private static int getTileOwner(int i)
    {
        return boardCopy[i];
    }

    /**
     * Passes -1 through unchanged; any other index reads saveBuffer, so it must be within that
     * array's bounds.
     */
    public static int getTileType(int i)
    {
        if(i == -1)
            return -1;
        else
            return saveBuffer[i];
    }

    /**
     * Resolves each of the 11 regions whose gate in boardCopy is open: either no requirement (-1)
     * or an entry that is fixed for this side. Each region is marked -2 first, so it runs at most
     * once. For every queued entry whose city tile belongs to that region, it places the city tile
     * at the queued row and col. Then it refreshes the active units of type 11 or 13 standing on
     * the tile that was there.
     */
    private static void resolveTiles(boolean player)
    {
        for(int i = 0; i < 11; i++)
        {
            byte regionState;
            if((regionState = boardCopy[i]) == -2)
                continue;
            if(regionState != -1 && !isFixed(regionState, player))
                continue;
            boardCopy[i] = -2;
            for(int j = 0; j < messageQueue.size; j++)
            {
                byte entry[];
                byte cityIndex = (entry = (byte[])messageQueue.items[j])[0];
                Tile tile;
                if(i != (tile = findCityTile(cityIndex, true)).regionId)
                    continue;
                byte tileRow = entry[1];
                byte tileCol = entry[2];
                Tile existing = getTile(tileRow, tileCol);
                // A blocked destination gets the nearest substitute tile in place of the city
                // tile.
                if(existing.isBlocked())
                    tile = findNearestTile(tile, false);
                placeTile(tileRow, tileCol, tile);
                ObjectList tileUnits = existing.units;
                for(int k = 0; k < tileUnits.size; k++)
                {
                    Unit unit;
                    if((unit = (Unit)tileUnits.items[k]).isActive() && (unit.type == 11 || unit.type == 13))
                        unit.refresh();
                }

                // The announcement is only for player-owned tiles, and only with saveSlot above 1
                // and save data present.
                if(player && tile.isOwned() && saveSlot > 1 && hasSaveData)
                    announceTile(1, tile);
            }

        }

    }

    /**
     * Called from inside case 6 as playScene(5): the nested call saves the layer graphics as its
     * own original and restores it, so drawing continues into the layer afterward.
     */
    private static void playScene(int scene)
    {
        // Values -1 and 0 draw nothing and leave lastScene unchanged.
        if(scene == -1 || scene == 0)
            return;
        Graphics g = MathUtil.graphics;
        // Scenes are rendered into layerImage by swapping the shared graphics target. The
        // original target is restored at the end, so every case must break rather than return.
        MathUtil.setGraphics(layerImage.getGraphics());
        switch(scene)
        {

        case 1:
            animate = false;
            handleState(3);
            animate = true;
            // 320 by 240 is the full layer area that every overlay and fill in this switch covers.
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -939524096, -939524096, 8);
            break;

        case 2:
            MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);
            break;

        case 17:
            MathUtil.setColor(0);
            MathUtil.fillRect(0, 0, 320, 240);
            break;

        case 18:
            MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -939524096, -939524096, 8);
            break;

        case 16:
            sprites[30].draw(MathUtil.graphics, 0, 0, 0, 0);
            break;

        case 14:
            MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);
            drawScreen(MathUtil.graphics, 47, 0, 0);
            break;

        case 12:
            paintMapFrame(MathUtil.graphics);
            paintMap(MathUtil.graphics);
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -1275068416, -1275068416, 8);
            break;

        case 8:
            paintMapFrame(MathUtil.graphics);
            break;

        case 10:
            animate = false;
            handleState(3);
            animate = true;
            paintMapFrame(MathUtil.graphics);
            break;

        case 4:
        // Scenes 4 and 20 differ only in order: 20 paints the map frame under the translucent
        // overlay, and 4 paints it on top.
        case 20:
            animate = false;
            handleState(3);
            animate = true;
            if(allowPlacement)
                drawScreen(MathUtil.graphics, 39, 0, 0);
            if(scene == 20)
                paintMapFrame(MathUtil.graphics);
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -1778384896, -1778384896, 8);
            if(scene == 4)
                paintMapFrame(MathUtil.graphics);
            break;

        case 5:
            loadElementBounds(10, 43);
            scrollToUnit(selectedUnit, updatesDirty, needsLayout, true, false);
            addSlot(11, true);
            animate = false;
            handleState(3);
            paintMapFrame(MathUtil.graphics);
            animate = true;
            break;

        case 6:
            // The scene 5 base is drawn only when the previous scene was not 5, with elements 33
            // to 42 and element 21 of screen 10 hidden. Calling playScene(5) also sets lastScene
            // to 5.
            if(lastScene != 5)
            {
                playScene(5);
                refreshScreen(10);
                setElementsVisible(10, 33, 42, false);
                setElementVisible(10, 21, false);
                drawScreen(MathUtil.graphics, 10, 0, 0);
            }
            buildScreen(3);
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -1275068416, -1275068416, 8);
            break;

        case 9:
            // The screen is drawn here only when deviceType is not 20, with elements 16 to 19
            // hidden and then shown again. Cases 15, 7 and 11 follow the same pattern with their
            // own screen and deviceType value.
            if(deviceType != 20)
            {
                setElementsVisible(13, 16, 19, false);
                refreshScreen(13);
                drawScreen(MathUtil.graphics, 13, 0, 0);
                setElementsVisible(13, 16, 19, true);
            }
            updateOptionsState(3);
            paintMapFrame(MathUtil.graphics);
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -1275068416, -1275068416, 8);
            break;

        case 15:
            if(deviceType != 26)
            {
                setElementsVisible(35, 10, 11, false);
                refreshScreen(35);
                drawScreen(MathUtil.graphics, 35, 0, 0);
                setElementsVisible(35, 10, 11, true);
            }
            updateMainMenu(3);
            paintMapFrame(MathUtil.graphics);
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -1275068416, -1275068416, 8);
            break;


        case 19:
            MathUtil.setColor(0);
            MathUtil.fillRect(0, 0, 320, 240);
            MathUtil.setColor(0xffffff);
            // Draws 300 single-pixel white points at random positions on black, as one-pixel
            // lines.
            for(int k = 0; k < 300; k++)
            {
                int x = MathUtil.random(0, 320);
                int y = MathUtil.random(0, 240);
                MathUtil.drawLine(x, y, x, y);
            }

            break;

        case 7:
            if(deviceType != 18)
            {
                setElementsVisible(12, 27, 28, false);
                refreshScreen(12);
                drawScreen(MathUtil.graphics, 12, 0, 0);
                setElementsVisible(12, 27, 28, true);
            }
            runState(3);
            paintMapFrame(MathUtil.graphics);
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -1275068416, -1275068416, 8);
            break;

        case 11:
            if(deviceType != 22)
            {
                setElementVisible(42, 11, false);
                refreshScreen(42);
                drawScreen(MathUtil.graphics, 42, 0, 0);
                setElementVisible(42, 11, true);
            }
            updateSettingsScreen(3);
            paintMapFrame(MathUtil.graphics);
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -1275068416, -1275068416, 8);
            break;

        case 3:
            MathUtil.setColor(0);
            MathUtil.fillRect(0, 0, 320, 240);
            // The image is drawn at the screen midpoint 160,120 with anchor 3 instead of the
            // top-left anchor 20 used elsewhere.
            MathUtil.drawImage(MathUtil.graphics, backgroundImage, 160, 120, 3, false);
            break;

        case 13:
            drawSprite(MathUtil.graphics, sprites[30], 0, 0, 0, 0);
            drawScreen(MathUtil.graphics, 15, 0, 0);
            MathUtil.fillTranslucentRect(0, 0, 320, 240, -1275068416, -1275068416, 8);
            break;

        default:
            break;
        }
        // Runs for every scene except -1 and 0, including ones that fall to default.
        lastScene = scene;
        MathUtil.setGraphics(g);
    }

    /**
     * Repaints the area gathered in Effect region 0. With flag set, it first replaces that region
     * with the layer-sized area starting 30 pixels above and to the left of the camera. The region
     * is given as left, top, right and bottom, and is turned into a width and height for
     * redrawRegion.
     */
    public static final void flushDirtyRegions(boolean flag)
    {
        if(flag)
        {
            Effect.clearRegion(0);
            Effect.addRegion(0, cameraX - 30, cameraY - 30, layerImage.getWidth() + 30, layerImage.getHeight() + 30);
        }
        cellBuffer[0] = 0x80000000;
        Effect.getRegionBounds(0, cellBuffer);
        // If the bounds call left the marker in place, there is nothing to redraw.
        if(cellBuffer[0] != 0x80000000)
        {
            redrawRegion(null, cellBuffer[0], cellBuffer[1], cellBuffer[2] - cellBuffer[0], cellBuffer[3] - cellBuffer[1], false);
        }
        if(animating)
        {
            // 350 by 270 is the 320 by 240 view plus the 30-pixel margin. Because this covers
            // every cell, each needsRepaint flag is cleared instead of being drawn again.
            redrawRegion(null, cameraX - 30, cameraY - 30, 350, 270, true);
            for(int i = 0; i < boardHeight; i++)
            {
                for(int j = 0; j < mapRows; j++)
                    cellGrid[i][j].needsRepaint = false;

            }

            animating = false;
        }
    }

    /**
     * Appends a decimal digit after first reducing the code modulo codeModulus. With modulus 1000,
     * code 1234 and digit 5, this gives 234 and then 2345, so only the last four typed digits
     * remain. A codeModulus of 0 makes % throw ArithmeticException.
     */
    private static void appendDigit(int digit)
    {
        puzzleCode %= codeModulus;
        puzzleCode = puzzleCode * 10 + digit;
    }

    /**
     * Sets menu element 7 to text 31 followed by the name of playerId. Inside the check the
     * ternary always subtracts 4, and without save data nothing changes.
     */
    private static void drawStatusLine()
    {
        if(hasSaveData)
        {
            setElementText(5, 7, MathUtil.getText(35 - (hasSaveData ? 4 : 0)) + " " + textAt(playerId));
        }
    }

    /**
     * Event 0 lays out menu screen 5, where rows 2 and 4 to 6 appear only with save data. Event 2
     * acts on the pressed row, identified by eventKey, when busyFlagA is set. Event 1 drops
     * values, and event 3 does nothing.
     */
    private static void updateMenu(int event)
    {
        switch(event)
        {
        case 0:
            setElementVisible(5, 1, true);
            setElementVisible(5, 2, hasSaveData);
            setElementVisible(5, 3, false);
            setElementVisible(5, 4, hasSaveData);
            setElementVisible(5, 5, hasSaveData);
            setElementVisible(5, 6, hasSaveData);
            setElementTextId(5, 7, hasSaveData ? 31 : 35);
            setElementTextId(5, 8, hasSaveData ? 32 : -1);
            setElementTextId(5, 9, hasSaveData ? 34 : -1);
            setElementTextId(5, 10, hasSaveData ? 36 : -1);
            setElementTextId(5, 11, hasSaveData ? 37 : -1);
            setElementTextId(5, 12, hasSaveData ? 36 + 2 : -1);
            if(hasSaveData)
            {
                // Row 3 and its text are shown only when the selected unit belongs to the player
                // and its owner is 0.
                boolean flag = selectedUnit != null && isPlayerUnit(selectedUnit) && selectedUnit.owner == 0;
                setElementVisible(5, 3, flag);
                setElementVisible(5, 9, flag);
            }
            drawStatusLine();
            startSlot(5, 2);
            break;

        case 2:
            if(busyFlagA)
                switch(eventKey)
                {
                case 0:
                    {
                        setSlotState(5, 8);
                        switchScreen(15, true, true);
                        break;
                    }

                case 1:
                    if(hasSaveData)
                    {
                        // Steps playerId to the next queued value, passing over 4.
                        do
                            playerId = nextQueued();
                        while(playerId == 4);
                    } else
                    {
                        // Without save data, this row writes 1 into save bytes 0 to 17 and then
                        // leaves like row 0.
                        for(int j = 0; j < 18; j++)
                            setSaveByte(j, 1);

                        setSlotState(5, 8);
                        switchScreen(15, true, true);
                    }
                    drawStatusLine();
                    break;

                case 2:
                    if(hasSaveData)
                    {
                        budget += 1000;
                        updateStatusPanel(false);
                    }
                    break;

                case 3:
                    if(hasSaveData)
                    {
                        // Relies on selectedUnit being non-null whenever save data exists;
                        // otherwise stats.length throws NullPointerException.
                        for(int k = 0; k < selectedUnit.stats.length; k++)
                            selectedUnit.setStat(k, 1);

                    }
                    break;

                case 4:
                    if(hasSaveData)
                        if(cursorRow == 17)
                        {
                            Unit unit;
                            if((unit = findIdleUnit(playerId)) != null)
                            {
                                unit.attach(findUnit(1, 4, 25, true));
                                addSlot(29 + 6, true);
                            }
                            switchScreen(8, true, true);
                        } else
                        {
                            currentPlayer = 1;
                            switchScreen(19, true, true);
                        }
                    break;

                case 5:
                    if(hasSaveData)
                    {
                        currentPlayer = 2;
                        switchScreen(19, true, true);
                    }
                    break;

                case 6:
                    if(hasSaveData)
                    {
                        // Marks every entry completed for the player and sets the count to the
                        // array length, 57. It does not go through setCellState, so none of its
                        // side effects run.
                        options[0] = 0;
                        for(int l = 0; l < cellMarks[0].length; l++)
                        {
                            cellMarks[0][l] = 2;
                            options[0]++;
                        }

                    }
                    break;

                default:
                    break;
                }
            break;

        case 3:
            break;

        case 1:
            values = null;
            break;

        default:
            break;
        }
    }

}
