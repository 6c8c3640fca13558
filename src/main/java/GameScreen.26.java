/**
 * Holds the shared static game state, which includes unit and tile lists, board size, player ids,
 * budget, counters, event fields and lookup tables, and tests scripted trigger conditions against
 * it. checkCondition takes a trigger slot and a condition type. It reads that slot's parameters
 * through findTriggerParam, and every call here passes 1 as the third argument. It then compares
 * those parameters with the static fields and lists. Most branches only read state. Case 54 clears
 * openList and rewrites mapType, and several sub-conditions of case 29 call GameBase.triggerEvent
 * before reading GameBase.facing, so testing a condition can change shared state.
 */
public final class GameScreen extends GameBase {

    public static int selectedIndex    = -1;
    private static int lastFrameTime = -1;
    public static int deviceType  = -1;
    private static boolean inputLocked2 = false;
    private static boolean needsRedraw3 = false;
    private static boolean cityFlag = false;
    /**
     * Two rows of index values of different lengths, 12 and 17 entries, kept in a fixed order.
     */
    private static final int[][] levelOrder = {
        {0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
        {0, 1, 7, 12, 14, 13, 23, 16, 17, 15, 22, 24, 20, 18, 19, 21, 25}
    };
    private static byte[][] dataTableB;
    private static int[] scratchInts;

    /**
     * 21 entries that read as seven groups of three, each group starting with the previous group's
     * second value, ending at 32767, the largest short.
     */
    private static short[] costTable2 = {
        -4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250,
        1700, 10, 1700, 1905, 5, 1905, 1980, 2, 1980, 32767, 1
    };
    /**
     * 18 entries laid out in the same groups of three as costTable2, also ending at 32767.
     */
    private static short[] balanceTable = {
        -4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250,
        1700, 4, 1700, 1905, 2, 1905, 32767, 1
    };

    private static byte[] costs = { 1, 1, 1, 2, 3, 4, 5 };

    /**
     * Checked by many trigger conditions. Every element is cast to Unit when read here.
     */
    private static ObjectList units = new ObjectList();
    /**
     * Despite the name, checkCondition casts every element to Tile and reads each tile's occupant,
     * type, terrain and isOpen.
     */
    public static ObjectList projectileList = new ObjectList();
    /**
     * checkCondition casts these elements to Unit, and case 45 compares their kind and stat 8.
     */
    public static ObjectList explosionList = new ObjectList();
    /**
     * Elements are cast to Tile, and case 44 tests whether each occupant belongs to the player.
     */
    public static ObjectList labelList = new ObjectList();
    public static Unit selectedUnit = null;
    public static int mapRows;
    public static int boardHeight;
    /**
     * The local player's id. Conditions skip it when summing other players' deaths, and case 58
     * uses it to choose index 0 of buildQueue.
     */
    public static int playerId;
    /**
     * The id compared with trigger parameter 2 in cases 0, 4, 5 and 63, and the owner passed to
     * findIdleUnit in case 54.
     */
    public static int currentId;
    /**
     * Must equal trigger parameter 1 for cases 0 and 52 to pass.
     */
    private static int saveSlot = 0;
    public static int counter;
    public static int budget;
    public static int cityTotal;
    /**
     * 27 owner entries. Cases 49 and 53 skip entries equal to -1 and to playerId.
     */
    private static byte[] tileFlags = new byte[27];
    /**
     * Case 58 reads index 0 for the local player and index 1 for any other player.
     */
    public static int[] buildQueue;
    private static boolean paused = false;
    private static byte[] cachedBytes;
    private static boolean visible = true;
    private static boolean extraFlag = false;
    private static String[] labels;
    private static byte[] elevationData;
    private static byte[] moistureData;
    /**
     * Compared with trigger parameter 10 in case 30.
     */
    private static int campaignLevel = -1;
    private static ObjectList secondaryEntities = new ObjectList();
    private static Unit fallbackEntity = null;
    /**
     * Case 62 reads buildValues[player][0] and subtracts it from 10.
     */
    private static byte[][] buildValues;
    /**
     * Case 7 requires this to be 0, and case 47 requires it to equal the amount parameter.
     */
    private static int changeCount;
    /**
     * Case 10 needs this to be 0, and case 53 runs only when it is above 0.
     */
    private static int pendingCount2;
    /**
     * Matched against trigger parameter 10 by cases 19, 20 and 36.
     */
    private static int currentIndex3;
    private static int[] pathY;
    private static int[] blocked3;
    /**
     * busyFlagA, eventType and eventKey together gate most sub-conditions of case 29.
     */
    private static boolean busyFlagA;
    private static int eventType;
    private static int eventKey;
    /**
     * Case 2 requires it to be above 0. Case 54 resets it to 0 and then counts matching units into
     * it.
     */
    private static int mapType;
    private static boolean active;
    /**
     * Cleared and refilled by floodReach in case 54, then searched with indexOf.
     */
    public static ObjectList openList;
    private static Unit lastSelected;
    private static int baseValue;
    private static boolean canAct;
    private static int dominantId;
    private static int dropPriority;
    public static short[][] deathStats;
    /**
     * Case 29 sub-condition 11 needs 2 here and sub-condition 12 needs 1.
     */
    private static int direction;

    // Checks whether the trigger condition of the given type holds for the given trigger slot.
    private static boolean checkCondition(int slot, int index) {
        // Stays false for any index with no case, such as 64, and for any branch whose test fails.
        boolean flag = false;

        // Any Exception thrown inside the switch is caught below, and flag is returned as it stood
        // at that point.
        try {
            switch (index) {
                case 0: {
                    // Parameter 1 is the slot to match and parameter 2 the player. Example:
                    // saveSlot 3, parameters 3 and -1 give true for any currentId.
                    int requiredSlot = findTriggerParam(1, slot, 1);
                    int player = findTriggerParam(2, slot, 1);
                    // A player of -1 accepts any currentId; otherwise it must equal currentId.
                    if (saveSlot == requiredSlot && (player == -1 || player == currentId)) {
                        flag = true;
                    }
                    break;
                }

                case 1:
                case 2: {
                    // Example: budget 500, amount 300 and mapType 0 give true for index 1 and
                    // false for index 2.
                    boolean allowed = index == 1 || mapType > 0;
                    int amount = findTriggerParam(0, slot, 1);
                    if (budget >= amount && allowed) {
                        flag = true;
                    }
                    break;
                }

                case 3:
                    // Passes when any kind 0 player unit has stat 1 at or above the amount
                    // parameter, and only while slot 13 is present.
                    if (hasSlot(13)) {
                        int amount = findTriggerParam(0, slot, 1);
                        for (int i = 0; i < units.count; i++) {
                            Unit unit = (Unit)units.items[i];
                            if (unit.kind == 0 && isPlayerUnit(unit) && unit.getStat(1) >= amount) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    break;

                case 4:
                    // Cases 4 and 5 differ only in the slot they require, 14 or 15. Both need
                    // parameter 2 to equal currentId.
                    if (hasSlot(14) && findTriggerParam(2, slot, 1) == currentId) {
                        flag = true;
                    }
                    break;

                case 5:
                    if (hasSlot(15) && findTriggerParam(2, slot, 1) == currentId) {
                        flag = true;
                    }
                    break;

                case 6:
                case 7:
                case 25:
                    // All three indices need slot 16. Index 25 asks hasMatchingTrigger with a last
                    // argument of 3, while indices 6 and 7 use 1.
                    if (!hasSlot(16)) {
                        break;
                    }
                    if (index != 6 && index != 7) {
                        flag = hasMatchingTrigger(slot, 1, 3);
                        break;
                    }
                    flag = hasMatchingTrigger(slot, 1, 1);
                    // Index 7 also needs changeCount to be 0. Example: with changeCount 2, index 6
                    // keeps the match result and index 7 becomes false.
                    flag &= changeCount == 0 || index == 6;
                    break;

                case 8:
                    if (hasSlot(17)) {
                        int amount = findTriggerParam(0, slot, 1);
                        int player = findTriggerParam(2, slot, 1);
                        int unitType = findTriggerParam(3, slot, 1);
                        int total = 0;

                        // player == -1 sums every row except playerId's, and unitType == -1 sums
                        // every column. Example: playerId 0, player -1, unitType 2 adds
                        // deathStats[1][2] + deathStats[2][2] and so on. Null rows are skipped.
                        for (int owner = 0; owner < deathStats.length; owner++) {
                            if ((player == -1 && owner != playerId || player == owner) && deathStats[owner] != null) {
                                for (int type = 0; type < deathStats[owner].length; type++) {
                                    if (unitType == -1 || type == unitType) {
                                        total += deathStats[owner][type];
                                    }
                                }
                            }
                        }

                        // An amount of 0 passes even with no recorded deaths, since a total of 0
                        // is not below 0.
                        flag = total >= amount;
                    }
                    break;

                case 9:
                case 10: {
                    // Either slot 12 or slot 25 lets these two cases continue.
                    if (!hasSlot(12) && !hasSlot(25)) {
                        break;
                    }
                    int player = findTriggerParam(2, slot, 1);
                    // Index 9 always asks canUseSlot. Index 10 asks only while pendingCount2 is 0
                    // and otherwise stays false.
                    if (pendingCount2 == 0 || index == 9) {
                        flag = canUseSlot(0, player);
                    }
                    break;
                }

                case 11: {
                    int player = findTriggerParam(2, slot, 1);
                    int amount = findTriggerParam(0, slot, 1);
                    int numOfUnits = 0;
                    // Counts by the unit's owner field, over units of every kind and state.
                    for (int i = 0; i < units.count; i++) {
                        Unit unit = (Unit)units.items[i];
                        if (unit.owner == player) {
                            numOfUnits++;
                        }
                    }
                    if (numOfUnits >= amount) {
                        flag = true;
                    }
                    break;
                }

                case 12:
                    if (hasSlot(18)) {
                        int player = findTriggerParam(2, slot, 1);
                        int tileType = findTriggerParam(8, slot, 1);
                        for (int i = 0; i < projectileList.count; i++) {
                            Tile tile = (Tile)projectileList.items[i];
                            // A tile whose getTileType gives -1 counts as allowed. Any other type
                            // index must pass isFixed with true.
                            int typeIndex = getTileType(tile.type);
                            boolean allowed = typeIndex == -1 || isFixed(typeIndex, true);
                            if (tile.occupant.getStat(0) == player && tile.type == tileType && allowed) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    break;

                case 13:
                case 14: {
                    boolean flagUnset = true;
                    // Index 14 must first find isFlagUnset true for parameter 2, or it leaves
                    // false. Index 13 keeps flagUnset at true and goes straight to the isFixed test.
                    if (index == 14 && !(flagUnset = isFlagUnset(findTriggerParam(2, slot, 1)))) {
                        break;
                    }
                    int player = findTriggerParam(2, slot, 1);
                    // The second isFixed argument is true only when parameter 2 names the local
                    // player.
                    if (isFixed(findTriggerParam(7, slot, 1), player == playerId)) {
                        flag = flagUnset;
                    }
                    break;
                }

                case 15:
                    if (hasSlot(19)) {
                        int player = findTriggerParam(2, slot, 1);
                        int amount = findTriggerParam(0, slot, 1);
                        for (int i = 0; i < units.count; i++) {
                            Unit unit = (Unit)units.items[i];
                            // Passes for any kind 0 unit whose stat 0 is the player and whose stat
                            // 8 is at or below amount.
                            if (unit.kind == 0 && unit.getStat(0) == player && unit.getStat(8) <= amount) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    break;

                case 16:
                case 17:
                case 18:
                case 19:
                case 20: {
                    int player = findTriggerParam(2, slot, 1);
                    int unitType = findTriggerParam(3, slot, 1);
                    int tx = findTriggerParam(11, slot, 1);
                    int ty = findTriggerParam(12, slot, 1);
                    // Stays -1 for indices 16 to 18, which never compare it.
                    int expectedIndex = -1;
                    if (index == 19 || index == 20) {
                        expectedIndex = findTriggerParam(10, slot, 1);
                    }

                    Tile tile = getTile(tx, ty);
                    Unit unit = tile.firstUnit();
                    // The do-while body runs once even when firstUnit gives null, and the null
                    // check inside covers that case before nextUnit is tried.
                    do {
                        if (unit != null && unit.kind == 1 && unit.state == 0 && unit.getStat(0) == player
                                && (unitType == -1 || unit.getStat(4) == unitType)) {
                            // Expanded, this is: index 16 always; 17 when hp != 0; 18 when hp != 0
                            // and selectedUnit is set; 20 when hp != 0, selectedUnit is set and
                            // expectedIndex == currentIndex3; 19 when expectedIndex == currentIndex3.
                            // Only the first unit on the tile that passes the filter above is judged,
                            // because the loop breaks whether or not flag became true.
                            flag = !(index != 16 && (index != 17 || unit.hp == 0)
                                    && (index != 18 || unit.hp == 0 || selectedUnit == null)
                                    && (index != 20 || unit.hp == 0 || selectedUnit == null || expectedIndex != currentIndex3)
                                    && (index != 19 || expectedIndex != currentIndex3));
                            break;
                        }
                    } while ((unit = tile.nextUnit()) != null);
                    break;
                }

                case 21:
                    // Cases 21 and 22 depend only on selectedIndex being 17 or 18.
                    if (selectedIndex == 17) {
                        flag = true;
                    }
                    break;

                case 22:
                    if (selectedIndex == 18) {
                        flag = true;
                    }
                    break;

                case 23: {
                    int unitType = findTriggerParam(3, slot, 1);
                    // attackType is compared with attribute 34 of the unit type, and -1 accepts
                    // any value.
                    int attackType = findTriggerParam(6, slot, 1);

                    for (int i = 0; i < units.count; i++) {
                        Unit unit = (Unit)units.items[i];
                        if (!isPlayerUnit(unit) || unit.kind != 0) {
                            continue;
                        }

                        if (unit.unitType == null) {
                            continue;
                        }

                        // The first player-owned kind 0 unit with a non-null unitType decides the
                        // result. A mismatch breaks out of the loop instead of moving on, so later
                        // units are never checked. Example: unitType = 3 and that unit's attribute 4
                        // is 5 gives false, even if a later unit has 3.
                        if (unitType != -1 && unit.unitType.getAttr(4) != unitType) {
                            break;
                        }
                        if (attackType != -1 && unit.unitType.getAttr(34) != attackType) {
                            break;
                        }

                        flag = true;
                        break;
                    }
                    break;
                }

                case 24: {
                    // Works like case 23 without the attack check. The first qualifying player
                    // unit decides, and a type mismatch ends the search with false.
                    int unitType = findTriggerParam(3, slot, 1);

                    for (int i = 0; i < units.count; i++) {
                        Unit unit = (Unit)units.items[i];
                        if (!isPlayerUnit(unit) || unit.kind != 0) {
                            continue;
                        }

                        if (unit.unitType == null) {
                            continue;
                        }

                        if (unitType != -1 && unit.unitType.getAttr(4) != unitType) {
                            break;
                        }
                        flag = true;
                        break;
                    }
                    break;
                }

                case 26:
                case 34:
                    // Index 34 also needs the selected unit in state 10. Example: a matching unit
                    // in state 3 passes index 26 but fails index 34.
                    if (selectedUnit != null) {
                        int player = findTriggerParam(2, slot, 1);
                        int unitType = findTriggerParam(3, slot, 1);
                        int attackType = findTriggerParam(6, slot, 1);

                        if ((index == 34 && selectedUnit.state == 10 || index == 26) && selectedUnit.getStat(0) == player
                                && (unitType == -1 || selectedUnit.getStat(4) == unitType)
                                && (attackType == -1 || selectedUnit.getStat(34) == attackType)) {
                            flag = true;
                        }
                    }
                    break;

                case 27:
                    if (hasSlot(20)) {
                        flag = true;
                    }
                    break;

                case 28:
                    // True when any player unit has readyFlag set.
                    for (int i = 0; i < units.count; i++) {
                        Unit unit = (Unit)units.items[i];
                        if (isPlayerUnit(unit) && unit.readyFlag) {
                            flag = true;
                            break;
                        }
                    }
                    break;

                case 29: {
                    // Parameter 13 picks the sub-condition. Values 7, 10, 18 and 20 to 23, and any
                    // value above 25, reach default and stay false.
                    int condition = findTriggerParam(13, slot, 1);

                    switch (condition) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (busyFlagA && eventType == 29 && eventKey == 0 && active) {
                                // triggerEvent runs before facing is read, and it runs even when
                                // the facing test then fails. flag is set first so that
                                // sub-condition 0 passes with no facing test, and sub-condition 1
                                // accepts facing 8 or 0.
                                GameBase.triggerEvent(29, 0);
                                flag = true;
                                switch (condition) {
                                    case 0:
                                        break;
                                    case 1:
                                        if (GameBase.facing != 8 && GameBase.facing != 0) { flag = false; }
                                        break;
                                    case 2:
                                        if (GameBase.facing != 4) { flag = false; }
                                        break;
                                    case 3:
                                        if (GameBase.facing != 6) { flag = false; }
                                        break;
                                    case 4:
                                        if (GameBase.facing != 2) { flag = false; }
                                        break;
                                }
                            }
                            break;
                        case 5:
                        case 6:
                            // No eventKey test here. After triggerEvent(12, 27), sub-condition 5
                            // needs facing 6 and sub-condition 6 needs facing 8.
                            if (busyFlagA && eventType == 12) {
                                GameBase.triggerEvent(12, 27);
                                if (GameBase.facing == 6 && condition == 5 || GameBase.facing == 8 && condition == 6) {
                                    flag = true;
                                }
                            }
                            break;
                        case 8:
                            // Sub-conditions 8, 19 and 25 only read the event fields and call
                            // nothing.
                            if (busyFlagA && eventType == 13 && eventKey == 19) {
                                flag = true;
                            }
                            break;
                        case 9:
                            if (busyFlagA && eventType == 34 && eventKey == 10) {
                                GameBase.triggerEvent(34, 10);
                                if (GameBase.facing == 32) {
                                    flag = true;
                                }
                            }
                            break;
                        case 11:
                        case 12: {
                            int unitType = findTriggerParam(3, slot, 1);
                            // The last selected unit's stat 4 must equal parameter 3, and
                            // direction must be 2 for sub-condition 11 or 1 for sub-condition 12.
                            if (busyFlagA && eventType == 28 && eventKey == 26 && unitType == lastSelected.getStat(4)
                                    && (direction == 2 && condition == 11 || direction == 1 && condition == 12)) {
                                flag = true;
                            }
                            break;
                        }
                        case 13:
                        case 14: {
                            int unitType = findTriggerParam(3, slot, 1);
                            if (busyFlagA && eventType == 28 && unitType == lastSelected.getStat(4)) {
                                // Replays the current event pair. Sub-condition 13 then passes for
                                // any eventKey but 26, and sub-condition 14 passes only when
                                // facing becomes 24.
                                GameBase.triggerEvent(eventType, eventKey);
                                if (condition == 13 && eventKey != 26 || condition == 14 && GameBase.facing == 24) {
                                    flag = true;
                                }
                            }
                            break;
                        }
                        case 15:
                        case 16:
                            if (busyFlagA && eventType == 41) {
                                GameBase.triggerEvent(41, 0);
                                // After triggerEvent(41, 0), sub-condition 15 needs facing 6 and
                                // sub-condition 16 needs facing 3.
                                if (GameBase.facing == 6 && condition == 15 || GameBase.facing == 3 && condition == 16) {
                                    flag = true;
                                }
                            }
                            break;
                        case 17:
                            // Ignores busyFlagA and the event fields entirely.
                            flag = hasSlot(38);
                            break;
                        case 19:
                            if (busyFlagA && eventType == 42 && eventKey == 11) {
                                flag = true;
                            }
                            break;
                        case 24:
                            if (hasSlot(27)) {
                                flag = true;
                            }
                            break;
                        case 25:
                            if (busyFlagA && eventType == 21) {
                                flag = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 30: {
                    int level = findTriggerParam(10, slot, 1);
                    // All three must hold: the campaign level equals parameter 10, queueReady is
                    // false and selectedIndex is 8.
                    flag = campaignLevel == level && !queueReady() && selectedIndex == 8;
                    break;
                }

                case 31: {
                    int unitType = findTriggerParam(3, slot, 1);
                    for (int i = 0; i < units.count; i++) {
                        Unit unit = (Unit)units.items[i];
                        // The level must be strictly above 30. Example: level 30 fails and level
                        // 31 passes.
                        if (unit.kind == 0 && isPlayerUnit(unit) && unit.unitType != null && unit.unitType.getAttr(4) == unitType && unit.getLevel() > 30) {
                            flag = true;
                            break;
                        }
                    }
                    break;
                }

                case 32:
                    for (int i = 0; i < units.count; i++) {
                        Unit unit = (Unit)units.items[i];
                        // Unlike most unit scans here, this one has no isPlayerUnit test, so a
                        // unit of any owner can pass.
                        if (unit.kind == 0 && unit.isIdle() && unit.doneFlag) {
                            flag = true;
                            break;
                        }
                    }
                    break;

                case 33:
                    // Requires selectedIndex 18 and a lastFrameTime other than 17 or 8.
                    if (selectedIndex == 18 && lastFrameTime != 17 && lastFrameTime != 8 && selectedUnit.unitType != null)
                        flag = true;
                    break;

                case 35:
                    if (selectedIndex == 22)
                        flag = true;
                    break;

                case 36: {
                    // A narrower form of case 35 that also requires parameter 10 to equal
                    // currentIndex3.
                    int expectedIndex = findTriggerParam(10, slot, 1);
                    if (selectedIndex == 22 && expectedIndex == currentIndex3)
                        flag = true;
                    break;
                }

                case 37:
                    if (selectedIndex == 20)
                        flag = true;
                    break;

                case 38:
                    if (hasSlot(18)) {
                        int player = findTriggerParam(2, slot, 1);
                        for (int i = 0; i < projectileList.count; i++) {
                            Tile tile = (Tile)projectileList.items[i];
                            // Case 38 tests isOpen, while case 39 below tests terrain 9. Both need
                            // slot 18 and a tile whose occupant's stat 0 is the player.
                            if (tile.occupant.getStat(0) == player && tile.isOpen()) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    break;

                case 39:
                    if (hasSlot(18)) {
                        int player = findTriggerParam(2, slot, 1);
                        for (int i = 0; i < projectileList.count; i++) {
                            Tile tile = (Tile)projectileList.items[i];
                            if (tile.occupant.getStat(0) == player && tile.terrain == 9) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    break;

                case 40:
                    for (int i = 0; i < units.count; i++) {
                        Unit unit = (Unit)units.items[i];
                        // The loop does not break, but flag is only ever set to true, so extra
                        // iterations cannot change the result.
                        if (isPlayerUnit(unit) && unit.canAttack() && unit.isLeader)
                            flag = true;
                    }
                    break;

                case 41:
                    // For each player unit that can move, the inner loop looks for a non-player
                    // enemy whose owner has a different role from playerId and which lies within
                    // the unit's maxRange.
                    if (hasSlot(24)) {
                        for (int i = 0; i < units.count; i++) {
                            Unit unit = (Unit)units.items[i];
                            if (isPlayerUnit(unit) && unit.canMove()) {
                                boolean inRange = false;
                                for (int j = 0; j < units.count; j++) {
                                    Unit other = (Unit)units.items[j];
                                    if (!isPlayerUnit(other) && other.isEnemy() && areRolesDifferent(playerId, other.getStat(0))
                                            && unitDistance(unit, other) <= unit.maxRange()) {
                                        inRange = true;
                                        break;
                                    }
                                }
                                // flag is overwritten for each movable unit, and the outer loop
                                // stops on the first true. The result is therefore true exactly
                                // when some movable player unit has such an enemy in range.
                                flag = inRange;
                                if (flag) {
                                    break;
                                }
                            }
                        }
                    }
                    break;

                case 42:
                    if (hasSlot(26))
                        flag = true;
                    break;

                case 43:
                    for (int i = 0; i < units.count; i++) {
                        Unit unit = (Unit)units.items[i];
                        // Needs a player unit that can move, has not moved yet and passes
                        // canAttackFrom with false.
                        if (isPlayerUnit(unit) && unit.canMove() && !unit.hasMoved() && canAttackFrom(unit, false)) {
                            flag = true;
                            break;
                        }
                    }
                    break;

                case 44:
                    for (int i = 0; i < labelList.count; i++) {
                        // True when any tile in labelList has an occupant that is not a player
                        // unit.
                        if (!isPlayerUnit(((Tile)labelList.items[i]).occupant)) {
                            flag = true;
                            break;
                        }
                    }
                    break;

                case 45: {
                    int kind = findTriggerParam(17, slot, 1);
                    int amount = findTriggerParam(0, slot, 1);
                    // Here the list elements are read as Unit, with stat 8 compared at or below
                    // amount.
                    for (int i = 0; i < explosionList.count; i++) {
                        Unit unit = (Unit)explosionList.items[i];
                        // kind == -1 matches a unit of any kind.
                        if ((unit.kind == kind || kind == -1) && unit.getStat(8) <= amount) {
                            flag = true;
                            break;
                        }
                    }
                    break;
                }

                case 46: {
                    int tileType = findTriggerParam(8, slot, 1);
                    int typeIndex = findTriggerParam(7, slot, 1);
                    // The board scan runs only when type index parameter 7 passes isFixed with
                    // true.
                    if (isFixed(typeIndex, true)) {
                        for (int x = 0; x < boardHeight; x++) {
                            for (int y = 0; y < mapRows; y++) {
                                Tile tile = getTile(x, y);
                                // This returns directly from inside both loops. x is passed in the
                                // first (x) position, as tx is at getTile(tx, ty), and runs over
                                // boardHeight.
                                if (isPlayerUnit(tile.occupant) && tile.type == tileType)
                                    return true;
                            }
                        }
                    }
                    break;
                }

                case 47: {
                    int player = findTriggerParam(2, slot, 1);
                    int amount = findTriggerParam(0, slot, 1);
                    // == binds tighter than &, so this reads (flag condition) & (amount ==
                    // changeCount). Both sides are always evaluated. With player == -1 the check
                    // falls back to hasSlot(28).
                    flag = (player != -1 && !isFlagUnset(player) || player == -1 && hasSlot(28)) & amount == changeCount;
                    break;
                }

                case 48: {
                    int expected = findTriggerParam(19, slot, 1);
                    // Example: selectedIndex 12, baseValue 30 and expected 7 give true, since 30 -
                    // 23 = 7.
                    flag = selectedIndex == 12 && baseValue - 23 == expected;
                    break;
                }

                case 49: {
                    flag = true;
                    int player = findTriggerParam(2, slot, 1);
                    // A specific player passes when it equals dominantId. An argument of -1 tests
                    // every other owner instead.
                    if (player != -1)
                    {
                        flag = dominantId == player;
                    }
                    else
                    {
                        // Each entry that is not playerId, -1 or 4 must be unset, and one set
                        // entry makes flag false for good. Example: entries {0, 2, -1} with
                        // playerId 0 check only owner 2. dominantId must then also not be -1.
                        for (int i = 0; i < tileFlags.length; i++)
                            if (tileFlags[i] != playerId && tileFlags[i] != -1 && tileFlags[i] != 4)
                                flag = (isFlagUnset(tileFlags[i]) && flag);
                        flag = flag & (dominantId != -1);
                    }
                    break;
                }

                case 50: {
                    int amount = findTriggerParam(0, slot, 1);
                    int player = findTriggerParam(2, slot, 1);
                    flag = true;
                    // Starts true and fails on the first deployed unit with stat 0 equal to player
                    // whose stat 1 is below amount. With no such unit, including an empty list,
                    // the result is true.
                    for (int i = 0; i < units.count; i++) {
                        Unit unit = (Unit)units.items[i];
                        if (unit.isDeployed() && unit.getStat(0) == player && unit.getStat(1) < amount)
                        {
                            flag = false;
                            break;
                        }
                    }
                    break;
                }

                case 51: {
                    int amount = findTriggerParam(0, slot, 1);
                    // Cases 51 and 52 read counter from opposite sides: 51 needs counter at or
                    // above amount, and 52 needs it below amount and the slot to match.
                    if (counter >= amount)
                        flag = true;
                    break;
                }

                case 52: {
                    int amount = findTriggerParam(0, slot, 1);
                    int requiredSlot = findTriggerParam(1, slot, 1);
                    if (requiredSlot == saveSlot && counter < amount)
                        flag = true;
                    break;
                }

                case 53:
                    // Each other owner entry whose flag is unset lowers amount by one, and a
                    // repeated owner counts each time. Example: amount 2 and three unset entries
                    // end at -1, which passes.
                    if (pendingCount2 > 0)
                    {
                        int amount = findTriggerParam(0, slot, 1);
                        for (int i = 0; i < tileFlags.length; i++)
                            if (tileFlags[i] != -1 && tileFlags[i] != playerId && isFlagUnset(tileFlags[i]))
                                amount--;
                        if (amount <= 0)
                            flag = true;
                    }
                    break;

                case 54: {
                    int amount = findTriggerParam(0, slot, 1);
                    if (hasSlot(30))
                    {
                        // The flood from the idle unit's tile fills openList. mapType is reset and
                        // reused as a running count of matching units, so case 2's gate depends on
                        // the last run of this case.
                        Unit unit = findIdleUnit(currentId);
                        openList.clear();
                        mapType = 0;
                        floodReach(openList, getTile(unit.tileX, unit.tileY), 1, true);
                        for (int i = 0; i < units.count; i++)
                        {
                            Unit other = (Unit)units.items[i];
                            // A unit counts when it is deployed, owned by currentId, available,
                            // not commanding and standing on a tile inside openList. Example:
                            // amount 3 with two such units leaves 1, which fails.
                            if (other.isDeployed() && other.getOwnerId() == currentId && other.isAvailable() && !other.isCommanding()
                                    && openList.indexOf(getTile(other.tileX, other.tileY), 0) != -1)
                            {
                                amount--;
                                mapType++;
                            }
                        }
                        if (amount <= 0)
                            flag = true;
                    }
                    break;
                }

                case 55:
                    if (hasSlot(29))
                        flag = true;
                    break;

                case 56: {
                    int amount = findTriggerParam(0, slot, 1);
                    // Needs slot 31 and dropPriority exactly equal to amount.
                    if (hasSlot(31) && dropPriority == amount)
                        flag = true;
                    break;
                }

                case 57:
                    if (hasSlot(32))
                        flag = true;
                    break;

                case 58:
                    if (hasSlot(33))
                    {
                        int amount = findTriggerParam(0, slot, 1);
                        int player = findTriggerParam(2, slot, 1);
                        int side;
                        // Any player other than the local one reads buildQueue[1].
                        if (player == playerId)
                            side = 0;
                        else
                            side = 1;
                        if (buildQueue[side] >= amount)
                            flag = true;
                    }
                    break;

                case 59: {
                    int minLevel = findTriggerParam(0, slot, 1);
                    Unit idleUnit = findIdleUnit(playerId);
                    // The idle unit must exist, have a unit type that is a building and be at or
                    // above minLevel.
                    if (idleUnit != null && idleUnit.unitType != null && idleUnit.unitType.isBuilding() && idleUnit.getLevel() >= minLevel)
                        flag = true;
                    // A minLevel of 100 also passes whenever fallbackEntity is set, independent of
                    // the building level check above.
                    if (minLevel == 100 && fallbackEntity != null)
                        flag = true;
                    break;
                }

                case 60:
                case 61: {
                    boolean flagUnset = true;
                    // Mirrors cases 13 and 14. Index 61 first needs parameter 2's flag to be
                    // unset, and the pass then depends on a nonzero weightAt for tile type
                    // parameter 8.
                    if (index == 61 && !(flagUnset = isFlagUnset(findTriggerParam(2, slot, 1))))
                        break;
                    int tileType = findTriggerParam(8, slot, 1);
                    if (weightAt(playerId, tileType, false) != 0)
                        flag = flagUnset;
                    break;
                }

                case 62: {
                    int requiredRoom = findTriggerParam(1, slot, 1);
                    int player = findTriggerParam(2, slot, 1);
                    // The room test runs only when hasFlag gives true for flag 0 of this player.
                    if (hasFlag(player, 0))
                    {
                        // Passes when the remaining room reaches requiredRoom. Example:
                        // buildValues[player][0] = 7 leaves 3, so requiredRoom values up to 3 pass.
                        if (10 - buildValues[player][0] >= requiredRoom)
                            flag = true;
                    }
                    break;
                }

                case 63: {
                    int player = findTriggerParam(2, slot, 1);
                    // Only the current player's own trigger can pass. With the non-short-circuit
                    // &, it needs an unset flag and a secondary entity whose stat 4 is 22.
                    if (currentId == player)
                    {
                        boolean flagUnset = isFlagUnset(player);
                        boolean found = false;
                        for (int i = 0; i < secondaryEntities.count; i++)
                            if (((Unit)secondaryEntities.items[i]).getStat(4) == 22)
                            {
                                found = true;
                                break;
                            }
                        flag = flagUnset & found;
                    }
                    break;
                }

                case 65:
                    flag = true;
                    // Checks ids 0 to 20 and skips playerId and 4. Example: with playerId 1, a
                    // queued id 7 makes the result false.
                    for (int id = 0; id < 21; id++)
                        if (id != playerId && id != 4 && isQueued(id))
                        {
                            flag = false;
                            break;
                        }
                    break;

                case 66:
                    // Both canAct and isTimerExpired(1) must hold.
                    if (canAct && isTimerExpired(1))
                        flag = true;
                    break;

                case 67:
                    // Any one of slots 12, 17, 9 or 25 opens the check, and then the player must
                    // pass canUseSlot for both 0 and 1.
                    if (hasSlot(12) || hasSlot(17) || hasSlot(9) || hasSlot(25))
                    {
                        int player = findTriggerParam(2, slot, 1);
                        if (canUseSlot(0, player) && canUseSlot(1, player))
                            flag = true;
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception exception) {
            // The stack trace is printed and execution falls through to return the flag value held
            // when the exception was thrown.
            exception.printStackTrace();
        }
        return flag;
    }

}
