// Game screen logic: the scripted AI command dispatcher, research progress and a few unit and city
// decision helpers.
public final class GameScreen extends GameBase {
    private static boolean volumeChecked;
    public static int selectedSlot = -1;
    private static boolean pendingApply;
    private static boolean pendingCleanup;
    private static boolean attackFlag;
    private static boolean cityFlag;
    private static int[] scratchInts;
    private static int attemptCount;
    private static int cycleStamp;
    private static short[] yearStepsLong = {-4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    private static short[] yearStepsShort = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
            32767, 1};
    private static byte[] levelModifiers = {2, 2, 2, 2, 4, 6, 8};
    private static boolean dirty;
    private static boolean paused;
    private static int[] dangerLevels;
    private static ObjectList enemyUnits = new ObjectList();
    public static Unit focusUnit = null;
    private static boolean soundActive = false;
    private static boolean updatesDirty = false;
    public static int turnNumber;
    public static int mapRows;
    public static int boardHeight;
    public static int playerScore;
    public static int humanPlayer;
    public static int currentId;
    private static int selectedIndex;
    public static int money;
    public static int goldIncome;
    private static byte[] playerIds = new byte[27];
    private static boolean forceUpdate = false;
    private static boolean flagA;
    /**
     * Only index 56, the last of the 57 slots, is read here: after a research finishes,
     * updateResearch checks it to decide whether research 56 starts next.
     */
    private static boolean[] blockedCells = new boolean[57];
    private static byte[] levelData;
    private static String[] textLines;
    private static byte[] unitData;
    private static ObjectList pendingUnits = new ObjectList();
    private static short[] costTable;
    private static byte[][] buildValues;
    private static boolean gameOver2;
    /**
     * One byte-coded script per table index, each a run of entries that executeScriptStep scans
     * from the start; byte 1 of every table is the id of its first entry.
     */
    private static byte[][] scriptTable;
    /**
     * Scratch buffer for the current entry's parameters. Each entry overwrites only as many slots
     * as it has parameters, and nested script runs overwrite it again, so a command must read its
     * parameters before any nested executeScriptStep call.
     */
    private static byte[] scriptParams;
    private static Unit activeCity;
    public static Unit activeUnit;
    /**
     * One row per script table: slot 0 is the run state, slot 1 the id of the entry last entered,
     * and slots 2 and 3 that entry's ok and fail jump ids.
     */
    private static byte[][] scriptStates;
    private static int currentScript;
    /**
     * Player that the player-level script commands act on; executeScriptStep reads it but never
     * assigns it, so it must be chosen before a chain starts.
     */
    private static int activePlayer;
    /**
     * Written only by updateResearch: 0 when a finished research leaves groups still open, 2 when
     * no research follows.
     */
    private static int researchState;
    /**
     * Research cost still to pay; updateResearch lowers it each call and can drive it below zero.
     */
    private static int researchCost;
    /**
     * Id of the research in progress, or -1 for none, in which case updateResearch does nothing.
     */
    private static int currentResearch;
    private static boolean alwaysOn;
    private static boolean hasPending;
    private static int pendingCount2;
    /**
     * Table id last paused by command 18.
     */
    private static int pausedScript;
    private static long actionStartTime;
    /**
     * Copied into attackTargetPlayer by command 6 whenever findClosestEnemy returns a unit.
     */
    private static int targetPlayerId;
    private static Unit attackTarget;
    private static int attackTargetPlayer;
    private static boolean highlightDirty;
    private static boolean redrawPending;
    private static int costAccumulator;
    private static byte[] rawData;
    /**
     * Shared scratch list; findOtherIdleUnit fills it through Tile.collectUnits, so it must be
     * non-null and its contents belong to the latest caller.
     */
    public static ObjectList openList;
    /**
     * Amount commands 21 and 22 add to or take from money; command 22 takes it only when money
     * covers it.
     */
    private static int goldStep;
    /**
     * Player passed to setCityFlags by command 20, independent of activePlayer.
     */
    private static int dipTargetId;
    private static boolean[][] blockedMap;
    /**
     * Set to activePlayer by command 10.
     */
    private static int dominantId;
    private static byte[] markData;

    /**
     * Runs entry step of table script, then calls itself with the entry's ok or fail jump, so one
     * call executes a whole chain until a jump of -1, a pause from command 18, or an exception.
     * Each entry in the chain adds a stack frame. Commands produce a boolean that picks the
     * branch; player commands act on activePlayer, city commands on activeCity and unit commands
     * on activeUnit, and those must be set before the call.
     */
    static final void executeScriptStep(int script, int step) {
        // -1 ends a chain. Jump bytes are read as signed bytes, so a stored 0xFF arrives here as
        // -1 and stops the recursion.
        if (script == -1 || step == -1) {
            return;
        }

        // Every failure, including an unknown command id, is printed and swallowed, so the chain
        // simply ends and the caller carries on.
        try {
            // currentScript is static. Nested calls (commands 11, 12, 25, 26, 46 and the jump at the
            // end) replace it, so once they return it names the table entered last, not this
            // call's table.
            currentScript = script;
            // scriptStates[t][0] is the run state of table t. State 0 falls through into state 1
            // on purpose, so a fresh run also stores its entry id. State 2 was set by command 18
            // and means paused: it ignores the passed step and resumes from the entry id kept in
            // slot 1.
            switch (scriptStates[currentScript][0]) {
                case 0:
                    scriptStates[currentScript][0] = 1;
                case 1:
                    scriptStates[currentScript][1] = (byte)step;
                    break;
                case 2:
                    scriptStates[currentScript][0] = 1;
                    step = scriptStates[currentScript][1];
                    break;
            }
            // The whole entry is read from the shared buffer before the command switch, so nested
            // runs that swap the buffer later cannot disturb this entry's values.
            setReadBuffer(scriptTable[currentScript]);
            // Entry layout: size, id, a two-byte command, a parameter count, the parameters, then
            // the ok and fail jumps. size counts the whole entry, so an entry with 3 parameters is
            // 2 + 2 + 1 + 3 + 2 = 10 bytes.
            int entrySize = readByte();
            byte entryId = readByte();

            // Skip script entries until the requested one is reached
            while (entryId != step) {
                // The two header bytes are already consumed, so adding size - 2 lands on the next
                // entry's header; with size 10 this skips 8 bytes. The scan restarts from the
                // table start on every call.
                readIndex += entrySize - 2;
                entrySize = readByte();
                entryId = readByte();
            }

            // Read as unsigned 16 bits and then narrowed; the switch below handles ids 0 to 71.
            short command = (short) readUnsignedShort();
            int tableSize = readByte();

            for (int i = 0; i < tableSize; ++i) {
                scriptParams[i] = readByte();
            }

            // Jumps are entry ids within this same table.
            int okJump = readByte();
            int failJump = readByte();
            scriptStates[currentScript][2] = (byte)okJump;
            scriptStates[currentScript][3] = (byte)failJump;
            // Starts false, so a command that never sets it, such as 22 without enough money,
            // takes the fail jump.
            boolean result = false;
            switch (command) {
                case 0:
                    result = hasFlag(activePlayer, 0);
                    new StringBuffer().append("IsWarWithPlayer? ").append(result);
                    break;
                case 1:
                    boolean useMyCities = scriptParams[0] == 1;
                    boolean useEnemyCities = scriptParams[1] == 1;
                    byte coef = scriptParams[2];
                    // Both strength sums use the same flags except the last one.
                    int myPower = sumCost(activePlayer, false, true, true, true, true, true, false);
                    int playerPower = sumCost(humanPlayer, false, true, true, true, true, true, true);
                    if (useMyCities) {
                        // The city strength bonus comes from currentId and humanPlayer, not from
                        // activePlayer.
                        Unit strongest = findStrongestUnit(currentId);
                        if (strongest != null) {
                            myPower += strongest.getStrength();
                        }
                    }

                    if (useEnemyCities) {
                        Unit enemyStrongest = findStrongestUnit(humanPlayer);
                        if (enemyStrongest != null) {
                            playerPower += enemyStrongest.getStrength();
                        }
                    }

                    // coef is in tenths, and the product is taken before dividing. With playerPower = 200
                    // and coef = 15 the threshold is 3000 / 10 = 300, and power must be strictly
                    // greater than that.
                    if (myPower > playerPower * coef / 10) {
                        result = true;
                    }

                    new StringBuffer().append("my strength > players strength * ").append(coef).append("/ 10 ?");
                    new StringBuffer().append("My strength = ").append(myPower).append(useMyCities ? "(consider cities)" : "(without cities)");
                    new StringBuffer().append("Player strength = ").append(playerPower).append(useEnemyCities ? "(consider cities)" : "(without cities)");
                    new StringBuffer().append("Result - ").append(result);
                    break;
                case 2:
                    setFlagIfEnabled(activePlayer);
                    result = true;
                    break;
                case 3:
                    clearFlag(activePlayer, 1);
                    result = true;
                    break;
                case 4:
                    result = hasFlag(activePlayer, 1);
                    new StringBuffer().append("IsAttackTactics? ").append(result);
                    break;
                case 5:
                    updateAiPlan(activePlayer);
                    result = true;
                    break;
                case 6:
                    Unit target = findClosestEnemy(activePlayer);
                    attackTarget = target;
                    if (target != null) {
                        // attackTargetPlayer changes only when a target is found, but attackTarget is
                        // overwritten even with null.
                        attackTargetPlayer = targetPlayerId;
                        new StringBuffer().append("Target = ").append(target);
                    }

                    result = true;
                    break;
                case 7:
                    result = hasPending;
                    break;
                case 8:
                    result = alwaysOn;
                    break;
                case 9:
                    updatePlayerGoals(activePlayer);
                    result = true;
                    break;
                case 10:
                    // Besides setting build value 0 to 10, it clears flag 0, the flag command 0
                    // reads, records activePlayer in dominantId and counts the event in
                    // pendingCount2 before processing entities and refreshing both players.
                    setBuildValue(activePlayer, 0, 10);
                    clearFlag(activePlayer, 0);
                    dominantId = activePlayer;
                    ++pendingCount2;
                    processEntities();
                    refreshPlayer(activePlayer);
                    refreshPlayer(humanPlayer);
                    result = true;
                    break;
                case 11:
                    // scriptTable[n][1] is the id byte of table n's first entry, so this runs table n
                    // from its start. That whole chain finishes before this step takes its own
                    // jump.
                    executeScriptStep(8, scriptTable[8][1]);
                    result = true;
                    break;
                case 12:
                    executeScriptStep(7, scriptTable[7][1]);
                    result = true;
                    break;
                case 13:
                    setFlag(activePlayer, scriptParams[0]);
                    result = true;
                    break;
                case 14:
                    clearFlag(activePlayer, scriptParams[0]);
                    result = true;
                    break;
                case 15:
                    result = hasFlag(activePlayer, scriptParams[0]);
                    break;
                case 16:
                    setBuildValue(activePlayer, scriptParams[0], scriptParams[1]);
                    result = true;
                    break;
                case 17:
                    // Reads buildValues directly, indexed by activePlayer and then the first
                    // parameter; true only when that value is zero.
                    result = buildValues[activePlayer][scriptParams[0]] == 0;
                    break;
                case 18:
                    // The text index is the first parameter plus 23, so parameter 2 shows text 25.
                    // The table is marked paused before setProductionTask runs, so the check after
                    // the switch takes no jump; the ok and fail ids stay in slots 2 and 3 of the
                    // table's state row.
                    int textIndex = scriptParams[0] + 23;
                    byte subtype = scriptParams[1];
                    new StringBuffer().append("Show dip message: type = ").append(textIndex).append(", subtype = ").append(subtype);
                    pausedScript = currentScript;
                    if (currentScript != -1) {
                        scriptStates[currentScript][0] = 2;
                    }

                    setProductionTask(textIndex, subtype, activePlayer);
                    result = true;
                    break;
                case 19:
                    result = hasFlag(activePlayer, 2);
                    break;
                case 20:
                    setCityFlags(dipTargetId, true, true);
                    result = true;
                    break;
                case 21:
                    // No upper bound on money here; the status panel is refreshed with false,
                    // while a withdrawal below passes true.
                    money += goldStep;
                    updateStatusPanel(false);
                    result = true;
                    break;
                case 22:
                    // With money 30 and goldStep 50 nothing is taken and the fail jump runs; with
                    // money exactly 50 the withdrawal succeeds and leaves 0.
                    if (money >= goldStep) {
                        money -= goldStep;
                        updateStatusPanel(true);
                        result = true;
                    }
                    break;
                case 23:
                    int unitCount = countUnitsOf(activePlayer);
                    // Exactly 10 units already counts as enough.
                    result = unitCount >= 10;
                    break;
                case 24:
                    // Commands that dereference activeCity (24, 30, 31 and 36 to 43) need it
                    // non-null before the chain starts.
                    boolean hasGarrison = activeCity.garrison != null;
                    new StringBuffer().append("Is garrison in city ? ").append(hasGarrison);
                    result = hasGarrison;
                    break;
                case 25:
                    executeScriptStep(2, scriptTable[2][1]);
                    result = true;
                    break;
                case 26:
                    executeScriptStep(3, scriptTable[3][1]);
                    result = true;
                    break;
                case 27:
                    int allUnits = countUnits(activePlayer);
                    int deployed = countDeployed(activePlayer);
                    boolean deployedEnough;
                    if (isLandPassable(selectedIndex)) {
                        // With 4 units, the land-passable case needs 12 deployed and the other
                        // case needs 4 << 1 = 8.
                        deployedEnough = deployed >= allUnits * 3;
                    } else {
                        deployedEnough = deployed >= allUnits << 1;
                    }

                    new StringBuffer().append("Is military units enought ? ").append(deployedEnough);
                    result = deployedEnough;
                    break;
                case 28:
                    // When blockedMap[1][0] is set, the result is false and isSettlerScorePositive
                    // is not called.
                    result = blockedMap[1][0] ? false : isSettlerScorePositive();
                    break;
                case 29:
                    int alive = countLiveUnits(activePlayer, true);
                    int tiles = countTilesOfKind(activePlayer);
                    int unmarked = tiles - countMarkedTiles(activePlayer);
                    // Example: countUnits 2, tiles 26 and 2 marked give unmarked 24 and diff (38 -
                    // 26) / 2 + 24 = 30. needed is then (30 + 7) / 15 = 2 on the water branch and
                    // (30 + 5) / 10 = 3 otherwise, so 2 live units are too few only in the second
                    // case. A negative diff rounds toward zero and gives needed 0 or less.
                    int diff = (countUnits(activePlayer) * 19 - tiles) / 2 + unmarked;
                    int needed;
                    // Rounded integer division
                    if (isWaterPassable(selectedIndex)) {
                        needed = (diff + (15 >> 1)) / 15;
                    } else {
                        needed = (diff + (10 >> 1)) / 10;
                    }

                    boolean tooFew = alive < needed;
                    new StringBuffer().append("IsNeedProductionWorker? ").append(tooFew);
                    result = tooFew;
                    break;
                case 30:
                    // Calls assignSlot(1, 0) only when hasFreeSlot(0) reports room; the command
                    // succeeds either way, as does 31 with slot 1.
                    if (activeCity.hasFreeSlot(0)) {
                        activeCity.assignSlot(1, 0);
                    }

                    result = true;
                    break;
                case 31:
                    if (activeCity.hasFreeSlot(1)) {
                        activeCity.assignSlot(1, 1);
                    }

                    result = true;
                    break;
                case 32:
                    result = tryStartBestBuilding(activeCity);
                    break;
                case 33:
                    result = tryStartBuilding(activeCity);
                    break;
                case 34:
                    // Constant result: this command always takes the fail jump.
                    result = false;
                    break;
                case 35:
                    result = isCityUnderstaffed(activePlayer);
                    break;
                case 36:
                    // The city's owner decides isFixed's second argument; either outcome succeeds,
                    // and only buildMode differs, 2 or 0.
                    if (isFixed(20, activeCity.getOwner() == humanPlayer)) {
                        activeCity.buildMode = 2;
                    } else {
                        activeCity.buildMode = 0;
                    }

                    result = true;
                    break;
                case 37:
                    // The two sums differ only in their second and third flags; with <= a tie also
                    // counts as needing the unit.
                    boolean needRanged = sumCost(activeCity.getOwner(), false, false, true, false, false, true, true) <= sumCost(activeCity.getOwner(), false, true, false, false, false, true, true);
                    new StringBuffer().append("Is need production ranged unit? ").append(needRanged);
                    result = needRanged;
                    break;
                case 38:
                    int meleeCount = sumCost(activeCity.getOwner(), false, true, false, false, false, true, true);
                    int siegeCount = sumCost(activeCity.getOwner(), false, false, false, true, false, true, true);
                    boolean needSiege;
                    // With 10 melee, the land-passable threshold is 10 / 4 = 2 and the other is 10
                    // / 6 = 1; under 4 melee on land the threshold is 0.
                    if (isLandPassable(selectedIndex)) {
                        needSiege = siegeCount < meleeCount / 4;
                    } else {
                        needSiege = siegeCount < meleeCount / 6;
                    }

                    new StringBuffer().append("Is need production siege unit? ").append(needSiege);
                    result = needSiege;
                    break;
                case 39:
                    int meleeTotal = sumCost(activeCity.getOwner(), false, true, false, false, false, true, true);
                    int fastCount = sumCost(activeCity.getOwner(), false, false, false, false, true, true, true);
                    boolean needFast;
                    // With 7 melee, the land-passable threshold is 7 / 2 = 3 and the other is 7 /
                    // 3 = 2; the comparison is strict.
                    if (isLandPassable(selectedIndex)) {
                        needFast = fastCount < meleeTotal / 2;
                    } else {
                        needFast = fastCount < meleeTotal / 3;
                    }

                    new StringBuffer().append("Is need produce fast unit? ").append(needFast);
                    result = needFast;
                    break;
                case 40:
                    // Commands 40 to 43 differ only in the kind passed to findNearestEnemy (1, 2,
                    // 4 and 3); a null result starts no production and takes the fail jump.
                    Unit meleeUnit = findNearestEnemy(activeCity, 1);
                    if (meleeUnit != null) {
                        activeCity.startProduction(meleeUnit);
                        new StringBuffer().append("City ").append(activeCity).append(" start production Melee Unit: ").append(meleeUnit);
                        result = true;
                    } else {
                        new StringBuffer().append("City ").append(activeCity).append(" Can't start production Melee Units!");
                        result = false;
                    }
                    break;
                case 41:
                    Unit rangedUnit = findNearestEnemy(activeCity, 2);
                    if (rangedUnit != null) {
                        activeCity.startProduction(rangedUnit);
                        new StringBuffer().append("City ").append(activeCity).append(" start production Ranged Unit: ").append(rangedUnit);
                        result = true;
                    } else {
                        new StringBuffer().append("City ").append(activeCity).append(" Can't start production Ranged Units!");
                        result = false;
                    }
                    break;
                case 42:
                    Unit siegeUnit = findNearestEnemy(activeCity, 4);
                    if (siegeUnit != null) {
                        activeCity.startProduction(siegeUnit);
                        new StringBuffer().append("City ").append(activeCity).append(" start production Siege Unit: ").append(siegeUnit);
                        result = true;
                    } else {
                        new StringBuffer().append("City ").append(activeCity).append(" Can't start production Siege Units!");
                        result = false;
                    }
                    break;
                case 43:
                    Unit fastUnit = findNearestEnemy(activeCity, 3);
                    if (fastUnit != null) {
                        activeCity.startProduction(fastUnit);
                        new StringBuffer().append("City ").append(activeCity).append(" start production Fast Unit: ").append(fastUnit);
                        result = true;
                    } else {
                        new StringBuffer().append("City ").append(activeCity).append(" Can't start production Fast Units!");
                        result = false;
                    }
                    break;
                case 44:
                    chooseRandomMilitaryUnit(activeCity);
                    result = true;
                    break;
                case 45:
                    // Tries 22, then 24, then 23, stopping at the first that succeeds; the command
                    // fails only if all three fail.
                    result = tryAdvancedMove(activeCity, 22);
                    if (!result) {
                        result = tryAdvancedMove(activeCity, 24);
                        if (!result) {
                            result = tryAdvancedMove(activeCity, 23);
                        }
                    }
                    break;
                case 46:
                    // Runs table 3 from its first entry, the same action as command 26.
                    executeScriptStep(3, scriptTable[3][1]);
                    result = true;
                    break;
                // Commands 47 to 49 differ only in the two flags passed to tryImproveTile.
                case 47:
                    result = tryImproveTile(activeUnit, true, true);
                    break;
                case 48:
                    result = tryImproveTile(activeUnit, true, false);
                    break;
                case 49:
                    result = tryImproveTile(activeUnit, false, false);
                    break;
                case 50:
                    result = tryBuildRoad(activeUnit);
                    break;
                case 51:
                    result = moveWorkerToTile(activeUnit);
                    break;
                case 52:
                    // Many commands from here on dereference activeUnit, so it must be set; this
                    // one drops the destination flag and sets both coordinates to -1.
                    activeUnit.hasDestination = false;
                    activeUnit.destX = -1;
                    activeUnit.destY = -1;
                    result = true;
                    break;
                case 53:
                    Tile tile = getTile(activeUnit.tileX, activeUnit.tileY);
                    result = isTileSuitable(activeUnit, tile);
                    break;
                case 54:
                    result = canImproveCurrentTile(activeUnit);
                    break;
                case 55:
                    sendSettlerToTile(activeUnit);
                    result = true;
                    break;
                case 56:
                    activeUnit.fortify();
                    result = true;
                    break;
                case 57:
                    result = isEnemyNear(activeUnit);
                    break;
                case 58:
                    new StringBuffer().append("Unit ").append(activeUnit).append(" skip turn");
                    activeUnit.setState(4);
                    result = true;
                    break;
                case 59:
                    result = activeUnit.getAttribute(0) == humanPlayer;
                    break;
                case 60:
                    // actionStartTime is stamped here and in commands 64, 65 and 67, and each of
                    // these four commands calls printElapsedTime on every exit path.
                    actionStartTime = System.currentTimeMillis();
                    Unit lead;
                    // No lead unit on the tile means the command fails.
                    if ((lead = findLeadUnit(activeUnit.tileX, activeUnit.tileY)) == null) {
                        printElapsedTime();
                        break;
                    }

                    if (lead.garrison != null) {
                        if (tryRetreatFromCity(lead.garrison)) {
                            // The back link is cleared first because it is reached through
                            // lead.garrison, which the next line nulls; the unit moves only after
                            // both links are gone. A failed retreat makes the command fail with
                            // nothing moved.
                            lead.garrison.garrison = null;
                            lead.garrison = null;
                            activeUnit.moveTo(lead, false);
                            printElapsedTime();
                            result = true;
                            break;
                        }

                        printElapsedTime();
                        break;
                    }

                    printElapsedTime();
                    activeUnit.moveTo(lead, false);
                    result = true;
                    break;
                case 61:
                    activeUnit.clearOrders();
                    result = true;
                    break;
                case 62:
                    // Units that are neither workers nor settlers get state 3, the rest get state
                    // 5; the command always succeeds.
                    if (!activeUnit.isWorker() && !activeUnit.isSettler()) {
                        activeUnit.setState(3);
                    } else {
                        activeUnit.setState(5);
                    }

                    result = true;
                    break;
                case 63:
                    result = planUnitAction(activeUnit);
                    break;
                case 64:
                    actionStartTime = System.currentTimeMillis();
                    Unit targetUnit = findNearestUnit(activeUnit, humanPlayer, true, false, false);
                    // The unit moves only when a target exists and findPath succeeds; otherwise
                    // the command fails and no move starts.
                    if (targetUnit != null && findPath(activeUnit.path, activeUnit.tileX, activeUnit.tileY, targetUnit.tileX, targetUnit.tileY, activeUnit.getOwner(), 0, true, 63, true)) {
                        printElapsedTime();
                        new StringBuffer().append("unit go to ").append(targetUnit);
                        activeUnit.startMoving();
                        result = true;
                    } else {
                        printElapsedTime();
                    }
                    break;
                case 65:
                    actionStartTime = System.currentTimeMillis();
                    Tile roadTile = getTile(activeUnit.tileX, activeUnit.tileY);
                    // Owner 4 skips the random roll; for others the roll must come out 0. The &&
                    // chain stops at the first false check, so pillage runs only when the roll,
                    // remaining moves, an improvement and differing roles all agree.
                    boolean canPillage = activeUnit.getOwner() == 4 || MathUtil.randomInt(0, 3) == 0;
                    result = canPillage && activeUnit.movesLeft > 0
                            && roadTile.hasImprovement() && areRolesDifferent(activeUnit.getOwner(), roadTile.getOwner());

                    new StringBuffer().append("Can pillage tile? ").append(result);
                    if (result) {
                        activeUnit.pillage();
                    }

                    printElapsedTime();
                    break;
                case 66:
                    // Owner 4 is never reported damaged; other units compare attribute 8 with the
                    // first parameter, strictly below.
                    if (activeUnit.getOwner() == 4) {
                        result = false;
                    } else {
                        byte damageThreshold = scriptParams[0];
                        boolean needsHeal = activeUnit.getAttribute(8) < damageThreshold;
                        new StringBuffer().append("Is unit damaged? ").append(needsHeal);
                        result = needsHeal;
                    }
                    break;
                case 67:
                    actionStartTime = System.currentTimeMillis();
                    Unit homeCity = findNearestUnit(activeUnit, currentId, true, false, false);
                    if (homeCity != null && findPath(activeUnit.path, activeUnit.tileX, activeUnit.tileY, homeCity.tileX, homeCity.tileY, activeUnit.getOwner(), 0, true, 127, false)) {
                        // Drops the last node of the found path, so movement stops before that
                        // final node.
                        activeUnit.path.setSize(activeUnit.path.size - 1);
                        printElapsedTime();
                        new StringBuffer().append("Unit go to city ").append(homeCity);
                        activeUnit.startMoving();
                        result = true;
                    } else {
                        printElapsedTime();
                    }
                    break;
                case 68:
                    Tile unitTile = getTile(activeUnit.tileX, activeUnit.tileY);
                    // True when the tile's owner equals the unit's owner.
                    result = activeUnit.getOwner() == unitTile.getOwner();
                    break;
                case 69:
                    result = activeUnit.isSettler() || activeUnit.isExplorer();
                    break;
                case 70:
                    result = tryGoToNearbyCity(activeUnit);
                    break;
                case 71:
                    result = true;
                    break;
                default:
                    // The catch below prints unknown ids; no jump follows, so the chain ends
                    // there.
                    throw new Exception("AI COMMAND IS NOT DEF: " + command);
            }

            // Recursion goes through the script argument, not currentScript, so the chain
            // continues in the table this call was given even after nested runs.
            if (scriptStates[currentScript][0] != 2) {
                if (result) {
                    executeScriptStep(script, okJump);
                } else {
                    executeScriptStep(script, failJump);
                }
            }

            // Released after this step and everything it chained to.
            rawData = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Advances the active research by one turn. The gain is the largest sumUnitValues(player, 23)
     * among listed players, not their sum: with values 3 and 5 the cost drops by 5. Once the cost
     * reaches zero or less, setCellState marks the research done and the next state is picked:
     * stop with state 0 while groups remain open, start research 56 if its cell is set, or stop
     * with state 2.
     */
    private static void updateResearch() {
        if (currentResearch != -1) {
            int index = 0;
            // Starting at 0 means only positive values count; if no player contributes, the cost
            // stays put and the estimate reads INFINITY.
            int perTurn = 0;

            int player;
            do {
                // playerIds is a list of player ids ended by -1 and at most 27 long. The -1 and
                // the array end both stop the loop.
                player = playerIds[index++];
                // Skips the human player and player 4.
                if (player != humanPlayer && player != 4 && player != -1) {
                    int value = sumUnitValues(player, 23);
                    if (value > perTurn) {
                        perTurn = value;
                    }
                }
            } while (player != -1 && index < playerIds.length);

            researchCost -= perTurn;
            String rounds;
            if (perTurn != 0) {
                // The estimate uses the cost left after this turn's payment.
                rounds = String.valueOf(ceilDiv(researchCost, perTurn));
            } else {
                rounds = "INFINITY";
            }

            new StringBuffer().append("Research ").append(getTechName(currentResearch)).append(" in ").append(rounds).append(" turn(s)");
            // Reaching exactly 0 also completes the research.
            if (researchCost <= 0) {
                setCellState(currentResearch, false, true);
                if (!allGroupsDone(false)) {
                    currentResearch = -1;
                    researchState = 0;
                    return;
                }

                if (blockedCells[56]) {
                    currentResearch = 56;
                    // Any overshoot below zero is dropped; research 56 starts from a fresh
                    // computePercent(56).
                    researchCost = computePercent(56);
                    return;
                }

                currentResearch = -1;
                researchState = 2;
            }

        }
    }

    /**
     * Tech text ids start at 735, so tech 0 maps to text 735 and tech 5 to text 740.
     */
    private static String getTechName(int techId) {
        return MathUtil.getText(techId + 735);
    }

    /**
     * Returns the first unit on the same tile, other than the given one, whose garrison field is
     * null, or null when there is none. Order follows what collectUnits puts into the shared
     * openList.
     */
    private static Unit findOtherIdleUnit(Unit unit) {
        Tile tile = getTile(unit.tileX, unit.tileY);
        tile.collectUnits(openList);

        for (int i = 0; i < openList.size; ++i) {
            Unit other = (Unit)openList.items[i];
            if (other != unit && other.garrison == null) {
                return other;
            }
        }

        return null;
    }

    /**
     * Units on the inner ring next to the map edge are removed at once. Others pick random targets
     * on row 1 or row mapRows - 2 at a random column, trying at most mapRows times, and start
     * moving along the first path found; if none is found, the unit is removed too.
     */
    private static void wanderUnit(Unit unit) {
        int x = unit.tileX;
        int y = unit.tileY;
        // x is checked against boardHeight and y against mapRows. With boardHeight 40 the ring
        // columns are 1 and 38; with mapRows 20 the ring rows are 1 and 18.
        boolean onBorder = x == 1 || x == boardHeight - 1 - 1 || y == 1 || y == mapRows - 1 - 1;

        if (!onBorder) {
            boolean found = false;
            int attempts = 0;
            // attempts is capped at mapRows, so with mapRows 20 at most 20 random targets are
            // tried.
            while (!found && attempts < mapRows) {
                int targetY = 1;
                if (MathUtil.randomInt(0, 2) == 1) {
                    targetY = mapRows - 2;
                }

                int targetX = MathUtil.randomInt(1, boardHeight - 1);
                found = findPath(unit.path, unit.tileX, unit.tileY, targetX, targetY, unit.getOwner(), 0, true, 63, true);
                ++attempts;
            }

            if (found) {
                unit.startMoving();
                return;
            }
        }

        // Reached both for units on the inner ring and when every attempt failed to find a path.
        removeUnit(unit, false, true);
    }
}
