/**
 * Keeps the game screen's state in static fields and drives unit selection, unit commands, unit
 * bookkeeping, target searches, automatic placement and message boxes. selectUnit stores the unit
 * in selectedUnit, and most commands then act on it; handleKey and clearSelection end a command by
 * dropping that selection and clearing moveHistory. The shared lists candidateList, openList and
 * targetList are scratch space: attackTargets, findNearestEnemy and chainMove each clear or refill
 * one before use, so their contents last only until the next such call. removeUnit and addUnit
 * keep the units list, the tiles and the per-row player lists in step before processEntities runs.
 */
public final class GameScreen extends GameBase
{
    private static boolean isPaused;
    public static int selectedIndex = -1;
    private static boolean pendingCleanup;
    private static boolean canUndo;
    private static int comboCount;
    private static boolean volumeChecked;
    private static boolean dragging;
    private static byte[] dataTable = {
        0, 0, 5, 5, 25, 0, 55, 2, 2, 2,
        2, 2
    };
    private static Effect overlayEffect;
    private static int coinCount;
    private static boolean ready;
    private static int bonusCounter;
    private static boolean needsLayout;
    private static boolean attackFlag;
    private static int cursorCol;
    private static int cursorRow;
    private static byte[][] tableRows;
    private static int cellHeight;
    private static int[] healthBonus;
    private static short[] levelThresholds = {
        0, 0, 100, 250, 450, 700, 999
    };
    static short[] attackCosts;
    static int stepCount;
    private static boolean confirmed;
    private static int tileHeight = 0;
    public static Tile[][] cellGrid;
    private static Tile[] tileTemplates;
    private static ObjectList units = new ObjectList();
    private static ObjectList enemyUnits = new ObjectList();
    public static Unit selectedUnit = null;
    public static Sprite[] tileSprites = new Sprite[57];
    public static Effect[] effects = new Effect[5];
    private static boolean soundActive = false;
    private static boolean updatesDirty = false;
    /**
     * Out-parameter for offsetBy: its first two entries are read as grid indices into cellGrid.
     */
    public static int[] cellBuffer = new int[4];
    public static int cellsY;
    public static int cellsX;
    public static int playerId;
    public static int currentId;
    private static int currentLevel;
    public static Unit pendingUnit;
    public static int currentPower;
    public static int budget;
    public static int turnNumber;
    public static int levelIndex;
    private static boolean cityFlag;
    private static boolean hasFog = false;
    private static int actionCost;
    private static int pendingAction;
    private static int queuedAction;
    private static int counter;
    private static int lastSelectedOption;
    /**
     * Paired with playerLists by index in removeUnit; an entry of -1, 10 or 4 is skipped there,
     * and any other value is the slot removed once its list is empty.
     */
    private static int[] cellUnitCounts = new int[GameScreen.slotCount];
    private static long lastTick;
    private static boolean[] blockedCells = new boolean[57];
    private static boolean aiEnabled;
    static boolean canAttack;
    private static boolean forceMove;
    private static boolean visible = true;
    private static boolean targetsOnly;
    private static int[] iconIds = {
        55, 24, 25, 26, 56, 27, 28, 29, 30, 57,
        31, 32, 33, 34, 58, 35, 36, 37
    };
    private static String[] labels;
    private static ObjectList secondaryEntities = new ObjectList();
    private static ObjectList tertiaryEntities = new ObjectList();
    private static Unit fallbackEntity;
    public static Effect particleFx = new Effect();
    private static String statusText;
    private static ObjectList[] playerLists;
    private static byte[] cellRows;
    private static byte[] stepData;
    private static byte[] slotValues;
    private static boolean trackingEnabled;
    private static int[] pathX;
    private static int[] scratchInts;
    private static int[] slotCounters;
    /**
     * Entry 6 being zero makes findReadyUnit return only units whose selectCount is still zero.
     */
    private static byte[] settings;
    /**
     * A value of 1 makes setPendingTarget save the game instead of opening slot 35.
     */
    private static int choice;
    private static boolean pendingApply;
    private static boolean[][] visited;
    public static ObjectList openList;
    /**
     * Holds Tile objects; cancelMove reads the last one before moving the contents into the
     * selected unit's trail.
     */
    private static ObjectList moveHistory;
    public static ObjectList candidateList;
    private static ObjectList targetList;
    private static boolean highlightTargets;
    private static Unit lastSelected;
    /**
     * -1 means no spell is pending, and trySpecialAction then does nothing.
     */
    private static int pendingSpell;
    private static int baseValue;
    private static int primaryWindow;
    private static int altRowId;
    private static int labelX;
    private static int labelId;
    private static int labelScene;
    private static String lastText;
    private static int lastCommandCode;
    private static int cityIdAlt;
    private static int iconB;
    private static boolean hasIcon;
    private static boolean hasCheck;
    private static boolean closable;
    /**
     * Set to 1 by beginBuild; when it is 2, cancelMove follows up with checkCashActions for a unit
     * that still has moves.
     */
    private static int direction;
    private static Sprite cursorSprite;

    private static void selectAndMove(Tile tile, boolean force)
    {
        // Impassable tiles are ignored entirely: no city link, no redraw and no event.
        if (tile.isPassable())
        {
            Tile cityTile = findCityTile(tile.zone, true);
            linkTile(tile.row, tile.col, cityTile);
            int typeIndex = typeOf(tile.type);
            int owner = tile.owner();
            // Ownership is recomputed only on a forced call for a typed tile whose type is either
            // unknown to typeOf or counts as an upgrade for the tile's owner.
            if (force && tile.type != -1 && (typeIndex == -1 || isUpgrade(typeIndex, owner == playerId)))
                updateOwnership();
            redrawTile(tile.row, tile.col, 8, true);
            triggerEvent(29, 1);
        }
    }

    private static void cancelMove()
    {
        // Without this guard an empty history would make the index below -1.
        if (moveHistory.count == 0)
        {
            return;
        }
        // The tile is read before the list is cleared, because it is needed for the redraw
        // afterwards.
        Tile tile = (Tile)moveHistory.items[moveHistory.count - 1];
        ObjectList.transfer(moveHistory, selectedUnit.trail);
        moveHistory.clear();
        // -1 in both coordinates means the unit has no destination.
        selectedUnit.destRow = -1;
        selectedUnit.destCol = -1;
        selectedUnit.resetOrders();
        selectedUnit.done = false;
        redrawTile(tile.row, tile.col, 3, true);
        // cancelMove uses selectedUnit, so it must only run while a unit is selected, which a
        // non-empty history implies here.
        if (direction == 2 && selectedUnit.moves > 0)
            checkCashActions();
    }

    public static final void deselect()
    {
        clearSelection();
    }

    /**
     * Tears down the menu and the selection-specific slots; moveHistory is emptied even when
     * nothing was selected.
     */
    private static void clearSelection()
    {
        closeMenu(false);
        GameBase.setSlotFlag(62, 3, false);
        GameBase.setSlotFlag(62, 4, false);
        if (selectedUnit != null)
        {
            // A structure may have put up to two extra menu items (6 and 7 in menu 38); each one
            // flagged in slotValues is removed and costs two menu rows, so with both flagged
            // menuRows drops by 4.
            if (selectedUnit.isStructure())
            {
                for (int i = 0; i < 2; i++)
                {
                    if (slotValues[i] == 1)
                    {
                        slotValues[i] = 0;
                        GameBase.removeItem(38, i + 6);
                        GameBase.menuRows -= 2;
                        GameBase.refreshItem(38, i + 6);
                    }
                }
            } else
            if (selectedUnit.isBuilder())
            {
                canAttack = true;
            }
            selectedUnit = null;
            updateMode(1);
            addSlot(2, false);
            clearUnitMarks();
        }
        moveHistory.clear();
    }

    public static void clearUnitMarks()
    {
        // Resets the flags that markTargets and attackTargets set, for every unit on the map.
        for (int i = 0; i < units.count; i++)
        {
            Unit unit = (Unit)units.items[i];
            unit.targeted = false;
            unit.threatened = false;
        }
    }

    /**
     * selectCount rises on every selection; findReadyUnit uses it to prefer units never selected.
     */
    public static final void selectUnit(Unit unit)
    {
        selectedUnit = unit;
        lastSelected = unit;
        unit.selectCount++;
        // Only the player's own units get the move slot and target highlighting; slot 1 below is
        // added for any unit.
        if (isPlayerUnit(selectedUnit))
        {
            moveHistory.clear();
            addSlot(3, false);
            clearUnitMarks();
            if (selectedUnit.isArmed())
            {
                boolean found = false;
                if (highlightTargets)
                {
                    // A siege unit is only searched for targets once deployed; other units are
                    // searched whenever highlightTargets is on.
                    if (!unit.isSiege() || unit.isSiege() && unit.deployed)
                        found = attackTargets(selectedUnit, -1, candidateList);
                } else
                {
                    found = false;
                }
                if (found)
                    markTargets(candidateList);
            } else
            if (selectedUnit.isBuilder())
            {
                canAttack = true;
            }
        }
        addSlot(1, false);
    }

    public static void markTargets(ObjectList list)
    {
        for (int i = 0; i < list.count; i++)
        {
            Unit unit = (Unit)list.items[i];
            unit.targeted = true;
        }
    }

    private static void beginAttack()
    {
        prepareSlot(18);
        activateSlot(18, false);
    }

    /**
     * Runs a command code on selectedUnit, which must be set for every code except 0. A command
     * that sets handled closes the menu and drops the selection; the others leave it in place.
     */
    private static final void handleKey(int code)
    {
        boolean handled = false;
        switch (code)
        {
            case 0:
                showMessage(17, 4, 56);
                break;

            case 2:
                selectedUnit.finishTurn();
                handled = true;
                break;

            case 4:
            case 30:
            case 32:
            {
                // The top unit on the selected unit's own tile decides whether this becomes a join
                // or an end of movement.
                Unit occupant = getTile(selectedUnit.row, selectedUnit.col).topUnit();
                selectedUnit.stopMoving();
                if (occupant != null && isPlayerUnit(occupant) && occupant.partner == null)
                {
                    // A join leaves handled false, so the selection and the menu stay open.
                    selectedUnit.join(occupant, false);
                } else
                {
                    if (selectedUnit.isSpecial() || selectedUnit.attacksArea())
                        selectedUnit.finishTurn();
                    else
                        selectedUnit.setState(5);
                    handled = true;
                }
                break;
            }

            case 6:
                selectedUnit.setState(4);
                handled = true;
                break;

            case 8:
                redrawTile(selectedUnit.row, selectedUnit.col, 3, true);
                selectedUnit.dismiss();
                handled = true;
                break;

            case 14:
                selectedUnit.done = true;
                selectedUnit.orderStep = 0;
                selectedUnit.resetPath();
                handled = true;
                break;

            // Java picks the default by label and not by position, so the cases written after it
            // still take their own codes; this branch runs only for codes with no case.
            default:
                if (selectedUnit.canBuild())
                {
                    Tile tile = getTile(selectedUnit.row, selectedUnit.col);
                    Tile template = null;
                    // first template of this kind that fits the tile's terrain
                    for (int index = 0; index < tileTemplates.length; index++)
                    {
                        if (tileTemplates[index].kind == code && tileTemplates[index].zone == tile.terrain)
                        {
                            template = tileTemplates[index].copy();
                            break;
                        }
                    }

                    // When no template matches, nothing is built, but the command still counts as
                    // handled and the selection is dropped; a unit that cannot build leaves the
                    // selection untouched.
                    if (template != null)
                    {
                        selectedUnit.orderStep = 0;
                        selectedUnit.build(template);
                    }
                    handled = true;
                }
                break;

            case 18:
                selectedUnit.guard();
                handled = true;
                break;

            case 20:
                selectedUnit.orderStep = 0;
                // Orders the unit to its own position; the last argument is 0 here and 1 in case
                // 22, and orderStep is reset first in both.
                selectedUnit.order(selectedUnit.row, selectedUnit.col, selectedUnit.row, selectedUnit.col, 0);
                handled = true;
                break;

            case 22:
                selectedUnit.orderStep = 0;
                selectedUnit.order(selectedUnit.row, selectedUnit.col, selectedUnit.row, selectedUnit.col, 1);
                handled = true;
                break;

            case 26:
                selectedUnit.entrench();
                handled = true;
                break;

            case 40:
                selectedUnit.specialAction();
                handled = true;
                break;
        }
        if (handled)
        {
            closeMenu(false);
            clearSelection();
        }
    }

    private static void beginBuild()
    {
        findAttackTargets();
        // With no available actions the slot is never started and direction keeps its old value.
        if (countActions(0) == 0)
            return;
        GameBase.setFrame(28, 27, selectedUnit.stat(4));
        GameBase.setFrame(28, 28, 33 + selectedUnit.iconIndex());
        setFace(false);
        // Slot 28 is reset before it starts: its scratch value is set to 0 and its counter to 1.
        scratchInts[28] = 0;
        slotCounters[28] = 1;
        startSlot(28, 2);
        direction = 1;
    }

    private static void setFace(boolean flag)
    {
        // Frame 26 of slot 28 shows 46 when flag is set and 42 otherwise.
        GameBase.setFrame(28, 26, flag ? 46 : 42);
    }

    private static void trySpecialAction()
    {
        // Fires only when a spell is pending and its slot is running, then puts slot 31 into state
        // 8.
        if (pendingSpell != -1 && isSlotRunning(pendingSpell))
        {
            prepareSlot(pendingSpell);
            activateSlot(pendingSpell, false);
            setSlotState(31, 8);
        }
    }

    public static final void removeUnit(Unit unit, boolean refund, boolean addUpkeep)
    {
        if (refund)
        {
            int cost = obtainUnit(1, 4, unit.stat(4), false).cost();
            // The refund is 30% of the unit's cost, rounded down by integer division: a cost of 45
            // gives 135 / 10 = 13.
            budget += (3 * cost) / 10;
        }

        if (unit.partner != null)
        {
            // The back-link is cleared so the partner does not keep pointing at the removed unit.
            unit.partner.partner = null;
        }

        units.remove(unit);
        // Stat 8 is set to -1 on the removed unit.
        unit.setStat(8, -1);
        getTile(unit.row, unit.col).removeUnit(unit);

        processEntities();

        if (unit == selectedUnit)
            clearSelection();

        // Removes the first occurrence of the unit from each tracked player list; a list that is
        // empty afterwards, even one that never held the unit, has its slot removed.
        for (int i = 0; i < cellRows.length; i++)
        {
            if (cellRows[i] == -1 || cellRows[i] == 10 || cellRows[i] == 4)
                continue;
            ObjectList list = playerLists[i];
            for (int j = 0; j < list.count; j++)
            {
                if (list.items[j] != unit)
                    continue;
                list.removeAt(j);
                break;
            }

            if (list.count == 0)
                removeSlot(cellRows[i]);
        }

        if (addUpkeep)
            addIncome(unit.upkeep());
    }

    public static final void addUnit(Unit unit)
    {
        // Mirrors removeUnit: the unit is registered in the global list and on its tile before
        // processEntities runs.
        units.add(unit);
        getTile(unit.row, unit.col).addUnit(unit);
        processEntities();
    }

    private static Unit spawnUnit(int unitH, int ownerH, int xInt, int yInt, int zInt)
    {
        return spawnUnitAt(unitH, ownerH, xInt, yInt, zInt, false);
    }

    public static void setPendingTarget(Unit target)
    {
        particleFx.setSprite(tileSprites[34]);
        particleFx.play(24, -1);
        fallbackEntity = target;
        // With choice 1 the target is kept and the game saved, and slot 35 is not opened.
        if (choice == 1)
        {
            pendingApply = true;
            saveGame(choice);
            return;
        }
        addSlot(35, true);
    }

    /**
     * Overwrites the shared candidateList. Despite the name, it returns the candidate with
     * relationTo equal to 1 and the highest strength, the first one on ties, or null if there is
     * none; starting at -1 lets a strength of 0 win.
     */
    private static Unit findNearestEnemy(Unit unit, int attackType)
    {
        candidateList.clear();
        for (int i = 0; i < enemyUnits.count; i++)
        {
            Unit enemy = (Unit)enemyUnits.items[i];
            // Because && binds tighter than ||, a unit is kept only if it is in group 1 and either
            // has stat 34 equal to attackType or, when attackType is 6, is armed.
            if (enemy.group != 1 || enemy.stat(34) != attackType && (attackType != 6 || !enemy.isArmed()))
                continue;
            candidateList.add(enemy);
        }

        int bestStrength = -1;
        Unit target = null;
        for (int i = 0; i < candidateList.count; i++)
        {
            Unit candidate = (Unit)candidateList.items[i];
            if (unit.relationTo(candidate) == 1 && candidate.strength() > bestStrength)
            {
                bestStrength = candidate.strength();
                target = candidate;
            }
        }

        return target;
    }

    private static Unit findReadyUnit(int role, int group)
    {
        boolean freshOnly = settings[6] == 0;
        for (int i = 0; i < units.count; i++)
        {
            Unit unit = (Unit)units.items[i];
            // A group of -1 matches units of every group.
            if ((unit.group != group && group != -1) || unit.stat(0) != role || unit.done || unit.isEmbarked() || unit.isSleeping() || unit.isGarrisoned())
                continue;
            // With targetsOnly set, a unit qualifies only if hasMultipleTargets reports targets
            // for either flag, whatever its selectCount.
            if (targetsOnly)
            {
                if (hasMultipleTargets(unit.row, unit.col, true) || hasMultipleTargets(unit.row, unit.col, false))
                    return unit;
                continue;
            }
            // When settings[6] is non-zero any remaining unit qualifies; otherwise only one with
            // selectCount 0. The first qualifying unit in list order is returned.
            if (freshOnly && unit.selectCount == 0 || !freshOnly)
                return unit;
        }

        return null;
    }

    /**
     * Reports whether unit has any target and, when list is given, collects them. Area attackers
     * that have already attacked return false with the list emptied.
     */
    public static boolean attackTargets(Unit unit, int group, ObjectList list)
    {
        boolean found = false;
        if (list != null)
            list.clear();
        if (unit.attacksArea() && unit.hasAttacked)
            return false;
        if (unit.attacksAdjacent() || unit.attacksArea())
        {
            // gather the tiles the unit can reach this turn
            openList.clear();
            int moves = unit.moves;
            // With no moves left openList stays empty, so adjacent and area attackers find
            // nothing.
            if (moves > 0)
            {
                Tile start = getTile(unit.row, unit.col);
                // The start tile is seeded with the unit's full move count before spreadReach
                // grows openList.
                start.reach = moves;
                openList.add(start);
                spreadReach(start, openList);
            }
            for (int i = 0; i < openList.count; i++)
            {
                Tile tile = (Tile)openList.items[i];
                for (Unit other = tile.firstUnit(); other != null; other = tile.nextUnit())
                {
                    if (areRolesDifferent(unit.stat(0), other.stat(0)) && (group == -1 || other.group == group) && other.status != 9)
                    {
                        found = true;
                        if (list != null)
                            list.add(other);
                        // For the player's units, an armed target is flagged as threatened when
                        // computeDamageWithRetaliation returns Integer.MIN_VALUE.
                        if (isPlayerUnit(unit)
                            && other.isArmed() && computeDamageWithRetaliation(unit, other) == Integer.MIN_VALUE)
                            other.threatened = true;
                    }
                }
            }

        } else
        if (unit.moves > 0)
        {
            // Other units are found by range: any unit within stat 10 tiles, checked only while
            // the unit still has moves.
            for (int j = 0; j < units.count; j++)
            {
                Unit other = (Unit)units.items[j];
                if (areRolesDifferent(unit.stat(0), other.stat(0))
                    && tileDistance(unit.row, unit.col, other.row, other.col) <= unit.stat(10)
                    && (group == -1 || other.group == group)
                    && other.status != 9)
                {
                    found = true;
                    if (list != null)
                        list.add(other);
                }
            }

        }
        return found;
    }

    private static int queryTiles(int row, int col, ObjectList list)
    {
        return getTile(row, col).collectUnits(list);
    }

    /**
     * A null unit counts as not the player's.
     */
    static boolean isPlayerUnit(Unit unit)
    {
        return unit != null && unit.stat(0) == playerId;
    }

    /**
     * Scans every tile the unit occupies and its six neighbours for the best free, in-bounds,
     * non-edge tile within distance 2 of the unit, then moves the unit there.
     */
    public static final void moveTowardTarget(Unit unit)
    {
        Tile best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < cellsX; i++)
        {
            for (int j = 0; j < cellsY; j++)
            {
                Tile tile = cellGrid[i][j];
                if (tile.occupant == null || tile.occupant != unit)
                    continue;
                for (int d = 0; d < 6; d++)
                {
                    offsetBy(tile.row, tile.col, d, cellBuffer);
                    if (!isInBounds(cellBuffer[0], cellBuffer[1]) || isEdgeTile(cellBuffer[0], cellBuffer[1]) || cellGrid[cellBuffer[0]][cellBuffer[1]].occupant != null)
                        continue;
                    Tile neighbour = cellGrid[cellBuffer[0]][cellBuffer[1]];
                    // score a free neighbouring tile by its yields
                    int score = 0;
                    // Example: stat 18 of 2 gives weight 5, so food 2, production 1, trade 0 on a
                    // tile spawnable with flag true scores 10 + 7 + 0 + 30 = 47.
                    int foodWeight = unit.stat(18) <= 3 ? 5 : 15;
                    score += foodWeight * neighbour.food();
                    score += 7 * neighbour.production();
                    score += 10 * neighbour.trade();
                    if (isSpawnable(neighbour, true))
                        score += 30;
                    else
                    if (isSpawnable(neighbour, false))
                        score += 10;
                    // The strict comparison keeps the first tile found among those with equal
                    // scores.
                    if (score > bestScore && tileDistance(unit.row, unit.col, neighbour.row, neighbour.col) <= 2)
                    {
                        best = neighbour;
                        bestScore = score;
                    }
                }

            }

        }

        if (best != null)
        {
            setTileUnit(best, unit);
            // Units already on the new tile that do not belong there are moved away before the
            // area is refreshed and revealed.
            chainMove(best);
            refreshTiles(best.row, best.col, 1);
            revealArea(best.row, best.col, 1);
            if (unit.stat(0) == playerId)
                expandReach(best.row, best.col, 1);
        }
    }

    private static void chainMove(Tile tile)
    {
        Unit unit = tile.firstUnit();
        // targetList is refilled with the tiles within range 3, which serve as the candidate
        // destinations.
        fillTilesInRange(tile.row, tile.col, targetList, 3, true);
        // Every unit on the tile that neither owns it nor is hostile to its owner
        // (areRolesDifferent) is moved to the first in-range tile it may enter; a unit with no
        // such tile stays put.
        do
        {
            // Inside a do-while, continue jumps to the loop condition, so a skipped unit still
            // moves iteration on to the next unit.
            if (unit == null || isOwnedBy(tile, unit) || areRolesDifferent(unit.stat(0), tile.owner()))
                continue;
            // move the unit to the first nearby tile that can take it
            for (int i = 0; i < targetList.count; i++)
            {
                Tile destination = (Tile)targetList.items[i];
                // A destination must exist, be unowned or owned by the unit, not be full, and have
                // positive capacity.
                if (destination == null || destination.owner() != -1 && !isOwnedBy(destination, unit) || destination.isFull() || destination.capacity <= 0)
                    continue;
                tile.removeUnit(unit);
                unit.row = destination.row;
                unit.col = destination.col;
                destination.addUnit(unit);
                unit.stopMoving();
                unit.resetPath();
                unit.screenX = tileCenterX(unit.row, unit.col);
                // Screen coordinates are recomputed from the new row and column so the unit is
                // drawn on its new tile.
                unit.screenY = unit.row * tileHeight;
                break;
            }

        } while ((unit = tile.nextUnit()) != null);
    }

    private static boolean canAttackFrom(Unit unit, boolean allowOwn)
    {
        Tile tile = getTile(unit.row, unit.col);
        boolean allowed = false;
        int role = unit.stat(0);
        // An owner of -1 means the tile is unowned, and attacks from it are never allowed.
        int owner = tile.owner();
        // Attacking from a tile is allowed when another role owns it, or when the unit's own side
        // owns it and allowOwn is set; either way the tile must be passable and not locked.
        if ((owner != -1 && areRolesDifferent(role, owner)) || (owner == role && allowOwn))
            if (tile.isPassable() && !tile.isLocked())
                allowed = true;
        return allowed;
    }

    private static void showText(int messageId, int code, String text)
    {
        // Stored for message 22, which builds its text from this code, so showText must run before
        // that message opens.
        lastCommandCode = code;
        int icon = 0;
        switch (selectedIndex)
        {
        default:
            break;

        case 26:
            icon = 15;
            break;

        case 12:
            // On screen 12 the icon of the previous message box is kept.
            icon = labelScene;
            break;

        case 8:
            icon = 4;
            // On screen 8 the icon is 4 and option code + 5 is selected first.
            selectOption(code + 5, 1);
            break;
        }
        showMessageBox(messageId, icon, text);
    }

    public static final void showTextNoArgs(int messageId, int icon)
    {
        showMessageBox(messageId, icon, (String)null);
    }

    private static void showMessageBox(int messageId, int icon, String text)
    {
        // Records the message, icon and text, saves the state of the current slot, then opens
        // screen 12; flag stays true only for ids that no case sets.
        baseValue = messageId;
        labelScene = icon;
        lastText = text;
        saveSlotState(selectedIndex);
        boolean flag = true;
        hasIcon = false;
        hasCheck = false;
        closable = true;
        switch (messageId)
        {
        default:
            break;

        case 21:
        case 22:
            flag = false;
            closable = false;
            hasIcon = true;
            labelId = 34;
            primaryWindow = 10;
            altRowId = 11;
            iconB = 40;
            labelX = 6;
            if (messageId == 21)
                lastText = formatWith(44, MathUtil.text(106 + levelIndex + 1));
            else
                lastText = formatWith(45, textAt(lastCommandCode));
            break;

        case 31:
            hasIcon = true;
            flag = false;
            closable = false;
            labelId = 9;
            primaryWindow = 4;
            altRowId = -1;
            labelX = 3;
            break;

        case 26:
            // Same layout as 23 to 28; the only difference is that the box cannot be closed.
            closable = false;
            // fall through

        case 23:
        case 24:
        case 25:
        case 27:
        case 28:
            hasIcon = true;
            flag = false;
            labelId = 34;
            primaryWindow = 10;
            altRowId = 11;
            labelX = 6;
            break;

        case 29:
        case 30:
            hasIcon = true;
            flag = false;
            labelId = 3;
            primaryWindow = 4;
            altRowId = 5;
            labelX = 3;
            break;

        case 20:
            flag = false;
            lastText = formatWith(64, textAt(currentLevel));
            break;

        case 18:
            flag = false;
            lastText = formatWith(69, "" + computeCost2(pendingUnit));
            break;

        case 5:
        case 17:
            flag = false;
            break;
        }
        // Ids that do not set hasIcon, including 5, 17, 18, 20 and unlisted ones, get the default
        // layout of 3, 4, 5 and 3.
        if (!hasIcon)
        {
            labelId = 3;
            primaryWindow = 4;
            altRowId = 5;
            labelX = 3;
        }
        // The screen to return to is recorded unless the current one is 12 or 14, so a box opened
        // over a box keeps the earlier return screen; screen 18 returns to 8.
        if (selectedIndex != 12 && selectedIndex != 14)
            cityIdAlt = selectedIndex;
        if (selectedIndex == 18)
            cityIdAlt = 8;
        openScreen(12, flag, true);
    }

    private static int computeCost2(Unit unit)
    {
        // Ten times stat 1, raised by half with integer division when the current player is the
        // local player and that player is 20: stat 7 gives 70, then 70 + 35 = 105.
        int cost = unit.stat(1) * 10;
        if (currentId == playerId && playerId == 20)
            cost += cost / 2;
        return cost;
    }
}
