/**
 * Main game screen. This part holds the trigger dispatcher that the level
 * scripts use to change the game state.
 */
public final class GameScreen extends GameBase
{
    /**
     * Set elsewhere; no trigger action below reads or writes it.
     */
    private static boolean levelFinished;
    public static int currentScreen = -1;
    private static boolean needsRedraw;
    private static byte[] costTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static boolean scrolling;
    private static byte[][] mapLayers;
    private static int[] scores;
    private static ObjectList units = new ObjectList();
    /**
     * Slot 23 holds the hint animation: the hint-show action spawns it and the hint-hide action
     * removes every active instance of it.
     */
    public static Animation[] animations = new Animation[38];
    private static boolean menuOpen = false;
    private static boolean dialogOpen = false;
    public static int localPlayer;
    private static int score;
    public static int money;
    private static boolean commandEnabled;
    private static int cursorX;
    private static int cursorY;
    private static boolean visible;
    /**
     * Indexed directly by a trigger's tech parameter, so a tech id outside 0..56 throws and is
     * caught by executeTrigger's handler.
     */
    private static boolean[] unlocked = new boolean[57];
    private static boolean aiEnabled;
    static boolean hintsEnabled;
    /**
     * markerX, markerY and markerType are parallel five-slot arrays; the clear-marker action finds
     * a slot by matching markerX and markerY against the trigger's coordinates.
     */
    private static byte[] markerX = new byte[5];
    private static byte[] markerY = new byte[5];
    private static byte[] markerType = new byte[5];
    private static AnimationInstance[] activeAnimations;
    private static boolean firstRun = true;
    /**
     * Sized at half of entryData's length and indexed by a trigger's entry parameter; true means
     * the entry is disabled.
     */
    private static boolean[] disabledEntries = new boolean[entryData.length / 2];
    private static boolean cameraLocked;
    private static boolean inputLocked;
    static boolean hintsSuppressed;
    private static String statusText;
    private static boolean levelStarted;
    private static byte[][] scripts;
    private static int scriptPlayer;
    private static boolean turnsEnabled;
    private static boolean aiPaused;
    private static int changeCount;
    private static boolean levelWon;
    /**
     * Each value is either an objective id or its negation; a negative entry is hidden until a
     * reveal action flips its sign back to positive.
     */
    private static short[][] objectives;
    private static boolean objectivesChanged;
    private static boolean hintShown;
    /**
     * Reused for every hint: it is cleared with setLength(0) before each hint text is built, so no
     * earlier text carries over.
     */
    private static StringBuffer hintBuilder;
    private static int currentHintText;
    private static int[] playerOrder;
    private static boolean[] windowShown;
    private static boolean scrollLocked;
    private static boolean zoomLocked;
    private static int triggerCounter;
    public static ObjectList openList;
    private static int speedMode;
    private static int remainingObjectives;
    /**
     * First index is the side, 0 for the local player and 1 for any other player; second index is
     * the unit type. buildingAllowed uses the same layout with building ids.
     */
    private static boolean[][] unitTypeAllowed;
    private static boolean[][] buildingAllowed;
    private static boolean canBuild;
    private static boolean musicForced;
    private static boolean[] unitLocked;
    private static boolean cinematicMode;
    private static boolean unitsSpawned;
    static boolean endTurnEnabled;
    private static short[] unitCounts;

    /**
     * Executes one trigger action.
     * triggerIdx and tier select the trigger's parameters, typeCode the action.
     */
    private static void executeTrigger(int triggerIdx, int typeCode, int tier)
    {
        try
        {
            dispatch:
            switch (typeCode)
            {
            case 0:
            {
                int hintType = findTriggerParam(9, triggerIdx, tier);
                int title = findTriggerParam(15, triggerIdx, tier);
                int text = findTriggerParam(10, triggerIdx, tier);
                int player = findTriggerParam(2, triggerIdx, tier);
                // Hint types 2 and 3 go to the hint window; any other type becomes a plain
                // message, shown only if the target player is the local player or isQueued accepts
                // it.
                if (hintType != 3 && hintType != 2)
                {
                    if (player != localPlayer && !isQueued(player))
                    {
                        break;
                    }
                    showTriggerMessage(text, hintType, player);
                    return;
                }
                // Type 2 prefixes text 1378 and a space. For example, type 2 with title -1 yields
                // text 1378, a space, then backslash and 0 before the body text; a title other
                // than -1 adds backslash, 2, the title and a newline before the body.
                boolean important = hintType == 2;
                hintBuilder.setLength(0);
                if (important)
                {
                    hintBuilder.append(GameCanvas.getText(1378));
                    hintBuilder.append(" ");
                }
                if (title != -1)
                {
                    hintBuilder.append("\\");
                    hintBuilder.append(2);
                    hintBuilder.append(GameCanvas.getText(title));
                    hintBuilder.append("\n");
                }
                hintBuilder.append("\\");
                hintBuilder.append(0);
                // The body is resolved through lookupText for the local player, and the raw text
                // id is kept in currentHintText.
                hintBuilder.append(lookupText(text, localPlayer));
                currentHintText = text;
                GameBase.setWindowText(37, 1, hintBuilder.toString());
                hintShown = true;
                // On screen 17 the hint window is placed 80 down; on every other screen the offset
                // is zero.
                if (currentScreen == 17)
                {
                    GameBase.setWindowOffset(37, 0, 80);
                }
                else
                {
                    GameBase.setWindowOffset(37, 0, 0);
                }
                openWindow(37, 2);
                // When hints are suppressed the window is still filled and opened, but window 42
                // is not shown, window 37 is not focused and the hint animation is not spawned.
                if (!hintsSuppressed)
                {
                    showWindow(42, 1, false);
                    GameBase.focusWindow(37, 0);
                    spawnAnimation(animations[23], 0, 0, GameBase.centerX, GameBase.centerY, 1);
                }
                new StringBuffer().append("Trigger hint show: text=").append(text);
                return;
            }

            case 1:
            {
                hintShown = false;
                closeWindow(37, true);
                Animation hintAnimation = animations[23];
                // Clears every slot running the hint animation, not just the first, so repeated
                // hint-show actions leave no instances behind.
                for (int i = 0; i < activeAnimations.length; i++)
                {
                    if (activeAnimations[i] != null && activeAnimations[i].getAnimation() == hintAnimation)
                    {
                        activeAnimations[i] = null;
                    }
                }
                return;
            }

            case 2:
                showMessage(findTriggerParam(10, triggerIdx, tier), findTriggerParam(16, triggerIdx, tier));
                return;

            case 3:
            {
                int objective = findTriggerParam(10, triggerIdx, tier);
                int keepCount = findTriggerParam(16, triggerIdx, tier);
                if (objective != -1)
                {
                    // Hidden objectives are stored negated; reveal the first match.
                    reveal:
                    for (int i = 0; i < objectives.length; i++)
                    {
                        for (int j = 0; j < objectives[i].length; j++)
                        {
                            if (objectives[i][j] == -objective)
                            {
                                objectivesChanged = true;
                                objectives[i][j] = (short) objective;
                                updateWindow(41, 1);
                                break reveal;
                            }
                        }
                    }
                }
                // A keep-count of 0 lowers remainingObjectives by one; any other value reveals
                // without changing the count.
                if (keepCount == 0)
                {
                    remainingObjectives--;
                    return;
                }
                break;
            }

            case 4:
            {
                int cell = findTriggerParam(7, triggerIdx, tier);
                boolean own = findTriggerParam(2, triggerIdx, tier) == localPlayer;
                setCellState(cell, own, true);
                return;
            }

            case 5:
            {
                // Availability is recomputed once with true and once with false after the unlock
                // flag is set, then onTechUnlocked is told which tech changed.
                int tech = findTriggerParam(7, triggerIdx, tier);
                unlocked[tech] = true;
                updateAvailability(true);
                updateAvailability(false);
                onTechUnlocked(tech);
                return;
            }

            case 6:
            case 7:
            {
                int player = findTriggerParam(2, triggerIdx, tier);
                // Type 6 always spawns; type 7 spawns only when isQueued accepts the player. A
                // count of 0 spawns nothing, but unitsSpawned is still set to true.
                if (typeCode == 7 && isQueued(player) || typeCode != 7)
                {
                    int count = findTriggerParam(0, triggerIdx, tier);
                    int range = findTriggerParam(4, triggerIdx, tier);
                    int unitType = findTriggerParam(3, triggerIdx, tier);
                    int x = findTriggerParam(11, triggerIdx, tier);
                    int y = findTriggerParam(12, triggerIdx, tier);
                    for (int i = 0; i < count; i++)
                    {
                        spawnUnit(unitType, player, x, y, range);
                    }
                    unitsSpawned = true;
                    return;
                }
                break;
            }

            case 8:
            {
                int x = findTriggerParam(11, triggerIdx, tier);
                int y = findTriggerParam(12, triggerIdx, tier);
                int player = findTriggerParam(2, triggerIdx, tier);
                // Always spawns unit type 0, completes the spawn at once with finishSpawn, and
                // then lowers that player's entry in unitCounts by one.
                CombatSystem unit = spawnUnit(0, player, x, y, findTriggerParam(4, triggerIdx, tier));
                unit.finishSpawn();
                unitCounts[player]--;
                return;
            }

            case 9:
            {
                int x = findTriggerParam(11, triggerIdx, tier);
                int y = findTriggerParam(12, triggerIdx, tier);
                int range = findTriggerParam(4, triggerIdx, tier);
                boolean occupied = false;
                // collectTiles refills the shared openList with the tiles around x,y, sized by
                // range. A unit spawns only if none of them is occupied.
                collectTiles(x, y, openList, range);
                for (int i = 0; i < openList.size; i++)
                {
                    Tile tile = (Tile) openList.items[i];
                    if (tile.isOccupied())
                    {
                        occupied = true;
                        break;
                    }
                }
                if (!occupied)
                {
                    CombatSystem unit = spawnUnit(0, findTriggerParam(2, triggerIdx, tier), x, y, range);
                    unit.finishSpawn();
                    return;
                }
                break;
            }

            // Sets the state of the unit at x,y to the trigger's parameter 5 with a second
            // argument of 2.
            case 10:
                unitAt(findTriggerParam(11, triggerIdx, tier), findTriggerParam(12, triggerIdx, tier))
                        .setState(findTriggerParam(5, triggerIdx, tier), 2);
                return;

            case 11:
            {
                int player = findTriggerParam(2, triggerIdx, tier);
                int unitType = findTriggerParam(3, triggerIdx, tier);
                // Only the local player is tracked on side 0; every other player id shares side 1,
                // so enabling a type for one AI player enables it for all of them.
                int side = player == localPlayer ? 0 : 1;
                unitTypeAllowed[side][unitType] = true;
                return;
            }

            case 12:
            {
                int player = findTriggerParam(2, triggerIdx, tier);
                int unitType = findTriggerParam(3, triggerIdx, tier);
                int side = player == localPlayer ? 0 : 1;
                unitTypeAllowed[side][unitType] = false;
                return;
            }

            case 13:
            {
                int player = findTriggerParam(2, triggerIdx, tier);
                int building = findTriggerParam(5, triggerIdx, tier);
                int side = player == localPlayer ? 0 : 1;
                buildingAllowed[side][building] = true;
                return;
            }

            case 14:
            {
                int player = findTriggerParam(2, triggerIdx, tier);
                int building = findTriggerParam(5, triggerIdx, tier);
                int side = player == localPlayer ? 0 : 1;
                buildingAllowed[side][building] = false;
                return;
            }

            case 15:
            {
                int x = findTriggerParam(11, triggerIdx, tier);
                int y = findTriggerParam(12, triggerIdx, tier);
                queueEffect(x, y, 1, false);
                updateTile(x, y, false);
                return;
            }

            case 16:
            case 34:
            {
                int x = findTriggerParam(11, triggerIdx, tier);
                int y = findTriggerParam(12, triggerIdx, tier);
                int index = -1;
                // Marker coordinates are bytes, so a trigger coordinate outside the byte range can
                // never match; when no slot matches, clearCard receives -1.
                for (int i = 0; i < markerType.length; i++)
                {
                    if (markerX[i] == x && markerY[i] == y)
                    {
                        index = i;
                        break;
                    }
                }
                clearCard(index);
                return;
            }

            case 17:
            case 18:
            {
                // Type 17 enables and 18 disables the item of window 62 that parameter 13 selects;
                // values not listed do nothing. Parameter values 5, 6 and 8 all map to item 1, and
                // 15 and 16 to item 6.
                boolean enable = typeCode == 17;
                switch (findTriggerParam(13, triggerIdx, tier))
                {
                case 0:
                    GameBase.setItemEnabled(62, 0, enable);
                    return;
                case 5:
                case 6:
                case 8:
                    GameBase.setItemEnabled(62, 1, enable);
                    return;
                case 7:
                    GameBase.setItemEnabled(62, 7, enable);
                    return;
                case 11:
                    GameBase.setItemEnabled(62, 3, enable);
                    return;
                case 13:
                    GameBase.setItemEnabled(62, 4, enable);
                    return;
                case 15:
                case 16:
                    GameBase.setItemEnabled(62, 6, enable);
                    // Disabling the item selected by values 15 or 16 also redraws the screen at
                    // once; enabling it does not.
                    if (!enable)
                    {
                        redrawScreen(GameCanvas.graphics);
                        return;
                    }
                    break;
                case 18:
                    GameBase.setItemEnabled(62, 5, enable);
                    return;
                case 19:
                    GameBase.setItemEnabled(62, 2, enable);
                    return;
                default:
                    return;
                }
                break;
            }

            case 19:
                // Replaces money outright and refreshes the resource display, whereas the
                // add-money action adds to it without a refresh.
                money = findTriggerParam(0, triggerIdx, tier);
                refreshResources(true);
                return;

            case 20:
            case 21:
            {
                int entry = findTriggerParam(14, triggerIdx, tier);
                // Type 20 clears the entry's disabled flag and type 21 sets it.
                disabledEntries[entry] = typeCode != 20;
                return;
            }

            case 22:
            case 23:
                // Type 23 locks the camera and type 22 unlocks it.
                cameraLocked = typeCode == 23;
                return;

            case 24:
                focusOn(findTriggerParam(11, triggerIdx, tier), findTriggerParam(12, triggerIdx, tier),
                        findTriggerParam(4, triggerIdx, tier));
                return;

            case 25:
            {
                // Selects the first unit whose attribute 4 equals parameter 3 and that
                // isPlayerUnit accepts; the current selection is cleared first. If no unit
                // matches, the selection is left as it was.
                int unitId = findTriggerParam(3, triggerIdx, tier);
                for (int i = 0; i < units.size; i++)
                {
                    CombatSystem unit = (CombatSystem) units.items[i];
                    if (unit.getAttribute(4) == unitId && isPlayerUnit(unit))
                    {
                        clearSelection();
                        selectUnit(unit);
                        onSelectionChanged();
                        // Leaves the outer switch, reaching the final return, which ends the call
                        // just as a return here would.
                        break dispatch;
                    }
                }
                return;
            }

            case 26:
                clearSelection();
                return;

            case 27:
                scrollLocked = true;
                return;

            case 28:
                scrollLocked = false;
                return;

            case 29:
                zoomLocked = true;
                return;

            case 30:
                zoomLocked = false;
                return;

            case 31:
            case 32:
            {
                boolean enable = typeCode == 31;
                // Type 31 enables and 32 disables the feature selected by parameter 13, updating
                // both its item in the matching window and the flag that gates it; values not
                // listed do nothing.
                switch (findTriggerParam(13, triggerIdx, tier))
                {
                case 10:
                    canBuild = enable;
                    GameBase.setItemEnabled(35, 11, enable);
                    break;
                case 15:
                case 16:
                    // Window 41's item 0 goes to state 3 when enabled and state 5 when disabled,
                    // and windowShown[41] follows; disabling also redraws the screen.
                    GameBase.setItemState(41, 0, enable ? 3 : 5);
                    windowShown[41] = enable;
                    if (!enable)
                    {
                        redrawScreen(GameCanvas.graphics);
                        break;
                    }
                    return;
                case 20:
                    GameBase.setItemEnabled(13, 16, enable);
                    aiEnabled = enable;
                    break;
                case 21:
                    GameBase.setItemEnabled(12, 28, enable);
                    visible = enable;
                    break;
                case 23:
                    GameBase.setItemEnabled(10, 35, enable);
                    commandEnabled = enable;
                    return;
                default:
                    return;
                }
                break;
            }

            case 33:
                queueEffect(findTriggerParam(11, triggerIdx, tier), findTriggerParam(12, triggerIdx, tier), 4, false);
                return;

            case 35:
                musicForced = true;
                return;

            case 36:
                musicForced = false;
                return;

            case 37:
                cinematicMode = true;
                return;

            case 38:
                cinematicMode = false;
                return;

            case 39:
            {
                int unitType = findTriggerParam(3, triggerIdx, tier);
                unitLocked[unitType] = true;
                return;
            }

            case 40:
            {
                int unitType = findTriggerParam(3, triggerIdx, tier);
                unitLocked[unitType] = false;
                return;
            }

            case 41:
                updateTile(findTriggerParam(11, triggerIdx, tier), findTriggerParam(12, triggerIdx, tier), false);
                return;

            case 42:
                // Action 42 sets speedMode to 2 and action 43 sets it back to 1.
                speedMode = 2;
                return;

            case 43:
                speedMode = 1;
                return;

            case 44:
            {
                int amount = findTriggerParam(0, triggerIdx, tier);
                money += amount;
                return;
            }

            case 45:
            {
                int player = findTriggerParam(2, triggerIdx, tier);
                int runScript = findTriggerParam(18, triggerIdx, tier);
                // Runs only while turns are enabled and isQueued accepts the player. changeCount
                // is sampled first so that script 12's step runs only if handleCityTurn or
                // setFlagIfEnabled changed it and parameter 18 is 1.
                if (turnsEnabled && isQueued(player))
                {
                    int previousCount = changeCount;
                    handleCityTurn(player);
                    setFlagIfEnabled(player);
                    if (runScript == 1 && previousCount != changeCount)
                    {
                        // The player is recorded in scriptPlayer before script 12's step runs,
                        // using the value stored at scripts[12][1].
                        scriptPlayer = player;
                        executeScriptStep(12, scripts[12][1]);
                    }
                    return;
                }
                break;
            }

            case 47:
            case 48:
                // Type 48 locks input and 47 unlocks it.
                inputLocked = typeCode == 48;
                return;

            case 49:
            case 50:
                // Type 49 pauses the AI and 50 resumes it.
                aiPaused = typeCode == 49;
                return;

            case 51:
            {
                int amount = findTriggerParam(0, triggerIdx, tier);
                score += amount;
                return;
            }

            case 52:
            case 53:
                // Type 52 enables turns and 53 disables them; the city-turn action does nothing
                // while turns are disabled.
                turnsEnabled = typeCode == 52;
                return;

            case 54:
            case 55:
                // Type 54 enables ending the turn and 55 disables it.
                endTurnEnabled = typeCode == 54;
                return;

            case 56:
                // Each call adds one; no action here resets or reads the counter.
                triggerCounter++;
                return;

            case 57:
                showPanel(35, true);
                return;

            // Unknown type codes, including 46, change no state.
            default:
                new StringBuffer().append("Can't find out trigger ").append(typeCode);
                break;
            }
            return;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }
    }
}
