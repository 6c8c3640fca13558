/**
 * AI target selection for units and the on-screen notification slots.
 */
public final class GameScreen extends BaseScreen {
    public static int selectedId = -1;
    public static int focusId = -1;
    private static boolean turnActive;
    private static boolean inputLocked;
    private static boolean menuOpen;
    private static boolean animating;
    private static int stepCounter;
    private static int[] playerValues;
    private static int cursorX;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    private static int frameCounter;
    private static short[] eraYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020,
            2040};
    private static int[] tmpValues;
    private static Tile selectedTile;
    private static ObjectList allUnits = new ObjectList();
    public static Element[] elements = new Element[38];
    public static int[] playerFlags = new int[4];
    public static int lastTurn;
    public static int humanPlayer;
    public static int currentPlayer;
    public static int difficulty;
    private static byte[] researchState = new byte[27];
    private static boolean soundOn;
    private static long[] timers = new long[7];
    private static String[] messages;
    public static GameOptions options = new GameOptions();
    private static String statusText;
    private static long aiStartTime;
    private static Unit attackTarget;
    private static int pendingAttackers;
    /**
     * Ten notification slots, each holding a list of items. A slot is empty when its entry in
     * notificationTypes is -1. Only slots 0 to 2 are laid out and animated on screen; the rest
     * queue behind them.
     */
    private static ObjectList[] notificationLists;
    private static byte[] notificationTypes;
    private static byte[] notificationStates;
    /**
     * Holds x,y pairs for four slot positions, with x at index 2*i and y at 2*i+1. The fourth pair
     * gives the y that slot 2 moves down to.
     */
    private static short[] notificationPositions;
    private static boolean notificationsReady;
    private static int iconStartX;
    private static int iconEndX;
    private static int textStartX;
    private static int textEndX;
    private static int slotEndY;
    private static byte[] mapData;
    private static boolean redrawMap;
    private static boolean redrawUnits;
    private static boolean redrawPanel;
    private static byte[] fogData;
    private static byte[] roadData;
    private static byte[] ownerData;
    private static byte[] terrainData;
    private static byte[] riverData;
    private static byte[] resourceData;
    /**
     * Shared scratch lists: moveWorker, pickTileTarget and pickAreaTarget refill them, so a nested
     * call that refills the same list overwrites the caller's contents.
     */
    public static ObjectList scratchList;
    private static ObjectList nearbyTiles;
    public static ObjectList targetList;

    /**
     * Returns true when the worker either starts an order on its own tile or starts moving toward
     * a tile near its owner's home city. It returns false when allowAction refuses, when there is
     * no home city, or when no candidate tile yields both a path and a started move.
     */
    private static boolean moveWorker(Unit unit) {
        if (!allowAction(38, isKnown(unit))) {
            return false;
        }
        Tile tile;
        int workHere;
        // When the current tile needs improvement 0, the order is given from the unit's own tile
        // to that same tile, so the worker stays put instead of searching.
        if ((tile = getTile(unit.tileX, unit.tileY)).needsImprovement(0)) {
            unit.setOrder(unit.tileX, unit.tileY, unit.tileX, unit.tileY, 1);
            workHere = 1;
        } else {
            workHere = 0;
        }
        if (workHere != 0) {
            return true;
        }
        Unit home;
        if ((home = getHomeCity(unit.getOwner())) == null) {
            return false;
        }
        // Fills scratchList with tiles reachable from the home city's tile. The loop below then
        // consumes this list.
        collectReachableTiles(scratchList, getTile(home.tileX, home.tileY), -1, true);
        // Each pass either returns or removes one tile, so the loop ends after at most as many
        // passes as there were tiles.
        while (scratchList.size > 0) {
            int bestDistance = Integer.MAX_VALUE;
            Tile best = null;
            for (int i = 0; i < scratchList.size; i++) {
                Tile candidate;
                int distance;
                // Only tiles whose marker is 0 are candidates. The strict < keeps the earliest
                // tile when two are equally close.
                if ((candidate = (Tile) scratchList.items[i]).marker == 0
                        && (distance = distanceToTile(unit, candidate)) < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            if (best == null) {
                return false;
            }
            // A tile is dropped and the next-closest is tried when either no path is found or
            // startMove refuses. The path is searched from the unit's tile to the chosen tile.
            if (findPath(unit.moveType, unit.tileX, unit.tileY, best.x, best.y, unit.getOwner(), 0, true, 79, true)
                    && unit.startMove()) {
                new StringBuffer().append("Worker go to tile ").append(best);
                return true;
            }
            scratchList.remove(best);
        }
        return false;
    }

    /**
     * Checks run left to right and stop at the first failure. The tile must be accessible to the
     * unit, not occupied, not taken according to isTileTaken, and not already worked.
     */
    private static boolean canWorkTile(Tile tile, Unit unit) {
        if (isTileAccessible(tile, unit)) {
            if (!tile.isOccupied() && !isTileTaken(tile, unit) && !tile.isWorked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * computeVisibility must run before the isVisible checks and restoreVisibility after them. The
     * visibility state they switch is shared, so skipping the restore would leave it in this
     * unit's view.
     */
    private static void collectVisibleEnemies(Unit unit, ObjectList result) {
        result.clear();
        computeVisibility(unit, false);
        for (int i = 0; i < allUnits.size; i++) {
            Unit other;
            int otherOwner = (other = (Unit) allUnits.items[i]).getOwner();
            if (areEnemies(unit.getOwner(), otherOwner) && isVisible(getTile(other.tileX, other.tileY))) {
                result.add(other);
            }
        }
        restoreVisibility();
    }

    /**
     * Each candidate is scored by summing attackValue over the units on its tile: non-allied units
     * add and allied units subtract. For example, enemies worth 4 and 3 next to an ally worth 1
     * score 6. Only ready candidates with a score above 0 are kept, and the best one is returned
     * only if it scores at least 5.
     */
    private static Unit pickTileTarget(Unit unit, ObjectList candidates) {
        Unit best = null;
        int bestScore = 0;
        for (int i = 0; i < candidates.size; i++) {
            Unit candidate = (Unit) candidates.items[i];
            // collectUnits refills the shared scratchList for every candidate.
            getTile(candidate.tileX, candidate.tileY).collectUnits(scratchList);
            int score = 0;
            for (int j = 0; j < scratchList.size; j++) {
                Unit other = (Unit) scratchList.items[j];
                if (isAllied(unit, other)) {
                    score -= attackValue(unit, other);
                } else {
                    score += attackValue(unit, other);
                }
            }
            if (score > bestScore && candidate.isReady()) {
                bestScore = score;
                best = candidate;
            }
        }
        if (bestScore >= 5) {
            return best;
        }
        return null;
    }

    /**
     * Works like pickTileTarget, but sums over every tile within radius 1 of the candidate, as
     * gathered by collectTilesAround. The wider area is matched by a higher threshold of 12.
     */
    private static Unit pickAreaTarget(Unit unit, ObjectList candidates) {
        Unit best = null;
        int bestScore = 0;
        for (int i = 0; i < candidates.size; i++) {
            int score = 0;
            Unit candidate = (Unit) candidates.items[i];
            collectTilesAround(candidate.tileX, candidate.tileY, nearbyTiles, 1);
            for (int j = 0; j < nearbyTiles.size; j++) {
                ((Tile) nearbyTiles.items[j]).collectUnits(scratchList);
                for (int k = 0; k < scratchList.size; k++) {
                    Unit other = (Unit) scratchList.items[k];
                    if (isAllied(unit, other)) {
                        score -= attackValue(unit, other);
                    } else {
                        score += attackValue(unit, other);
                    }
                }
            }
            if (score > bestScore && candidate.isReady()) {
                bestScore = score;
                best = candidate;
            }
        }
        if (bestScore >= 12) {
            return best;
        }
        return null;
    }

    /**
     * A bombarding attacker against a city is worth half the city's stat 8, using integer
     * division, so 9 gives 4. Any other pairing is worth the estimated damage capped at the
     * target's stat 8, so an estimate of 7 against 5 gives 5.
     */
    private static int attackValue(Unit attacker, Unit target) {
        int value;
        if (attacker.isBombarder() && target.isCity()) {
            value = target.getStat(8) / 2;
        } else {
            value = MathUtil.min(estimateDamage(attacker, target), target.getStat(8));
        }
        return value;
    }

    /**
     * Sets targetState to -2 on every city owned by the player, except cities whose targetState is
     * -1, which are left unchanged.
     */
    private static void resetCityTargets(int player) {
        for (int i = 0; i < allUnits.size; i++) {
            Unit unit;
            if ((unit = (Unit) allUnits.items[i]).isCity() && unit.getOwner() == player && unit.targetState != -1) {
                unit.targetState = -2;
            }
        }
    }

    /**
     * Returns true after giving the unit a siege, attack or follow order. distances runs parallel
     * to allUnits: it holds distanceBetween for enemy cities and for enemy units that are not
     * protected, and -1 for everything else. Every return after the sleeping check passes through
     * endTargeting.
     */
    private static boolean chooseAttackTarget(Unit unit) {
        aiStartTime = System.currentTimeMillis();
        if (unit.sleeping) {
            return false;
        }
        int[] distances = new int[allUnits.size];
        for (int i = 0; i < allUnits.size; i++) {
            Unit other = (Unit) allUnits.items[i];
            if (areEnemies(unit.getOwner(), other.getOwner()) && (other.isCity() || !isProtected(other))) {
                distances[i] = distanceBetween(unit, other);
            } else {
                distances[i] = -1;
            }
        }
        targetList.clear();
        int inRange = 0;
        int range = unit.getStat(10);
        for (int i = 0; i < distances.length; i++) {
            // A distance of 0 is excluded along with -1, so only enemies from 1 up to stat 10
            // count as in range.
            if (distances[i] > 0 && distances[i] <= range) {
                targetList.add(allUnits.items[i]);
                inRange++;
            }
        }
        if (inRange == 0) {
            Unit target = null;
            int index;
            // nothing in range: try the nearest enemies in turn until one can be reached
            do {
                // This scan finds the smallest non-negative distance. A -1 in nearest is replaced
                // by whatever comes next. For example, [-1, 7, 3] ends with nearest 3 at index 2.
                int nearest = distances[0];
                int nearestIndex = 0;
                for (int i = 1; i < distances.length; i++) {
                    if (nearest < 0 || distances[i] < nearest && distances[i] >= 0) {
                        nearest = distances[i];
                        nearestIndex = i;
                    }
                }
                // nearest is still negative only when every entry is -1, meaning no untried enemy
                // is left.
                if (nearest < 0) {
                    nearestIndex = -1;
                }
                index = nearestIndex;
                if (nearestIndex == -1) {
                    break;
                }
                target = (Unit) allUnits.items[index];
                // The tried enemy is marked -1, so the next pass picks the next-nearest if
                // findPath below fails.
                distances[index] = -1;
                if (target.isGarrisoned()) {
                    isTileFortified(getTile(target.tileX, target.tileY));
                }
            } while (!findPath(unit.moveType, unit.tileX, unit.tileY, target.tileX, target.tileY, unit.getOwner(), 0,
                    true, 87, false));
            boolean found;
            // index is not -1 only when the loop ended because findPath succeeded for target.
            if (index != -1) {
                unit.setTarget(target);
                if (target.isGarrisoned()) {
                    unit.startSiege();
                } else {
                    unit.startAttack();
                }
                new StringBuffer().append("Attack unit: ").append(target);
                found = true;
            } else {
                found = false;
            }
            endTargeting();
            return found;
        }
        sortTargets(unit);
        // Targets are filtered through removeInvalidTargets unless the unit's owner is 4.
        if (unit.getOwner() != 4) {
            removeInvalidTargets(unit);
        }
        // i is not advanced after a removeAt, so the same index is examined again. A garrisoned
        // target on a tile that isTileFortified reports is dropped.
        int i = 0;
        while (i < targetList.size) {
            Unit target;
            if ((target = (Unit) targetList.items[i]).isGarrisoned()
                    && isTileFortified(getTile(target.tileX, target.tileY))) {
                targetList.removeAt(i);
                continue;
            }
            i++;
        }
        if (targetList.size < 1) {
            endTargeting();
            return false;
        }
        int next = 0;
        Unit target;
        boolean reachable;
        // Targets are tried in sorted order. The first whose pathDistance does not exceed range
        // wins, so a target 2 tiles away in a straight line but 5 by path is skipped when range is
        // 3. reachable stays false if the list runs out.
        do {
            target = (Unit) targetList.items[next];
            next++;
            reachable = pathDistance(unit.tileX, unit.tileY, target.tileX, target.tileY, 0, false) <= range;
        } while (!reachable && next < targetList.size);
        if (reachable) {
            new StringBuffer().append("Target set: ").append(target);
            // Garrisoned targets are besieged. Any other target is followed rather than given an
            // attack order.
            if (target.isGarrisoned()) {
                unit.setTarget(target);
                unit.startSiege();
            } else {
                unit.followTarget(target);
            }
            endTargeting();
            return true;
        }
        endTargeting();
        return false;
    }

    /**
     * A unit counts as protected when it sits in a container or its tile reports being occupied.
     * In chooseAttackTarget, protected units are skipped unless they are cities.
     */
    private static boolean isProtected(Unit unit) {
        if (unit.container != null) {
            return true;
        }
        return getTile(unit.tileX, unit.tileY).isOccupied();
    }

    /**
     * Drops every target for which evaluateTarget returns Integer.MIN_VALUE.
     */
    private static final void removeInvalidTargets(Unit unit) {
        int i = 0;
        while (i < targetList.size) {
            if (evaluateTarget(unit, (Unit) targetList.items[i]) == Integer.MIN_VALUE) {
                targetList.removeAt(i);
                continue;
            }
            i++;
        }
    }

    /**
     * Each move call begins at the index where the previous one ended, so the innermost call's
     * group comes first. A category 0 unit orders targets as ranged, heavy, melee, mounted. A
     * category 1 unit uses its stat 34: 1 gives category 0, ranged, heavy, mounted, melee; 2 gives
     * melee, mounted, heavy, ranged, category 0; 3 gives heavy, ranged, category 0, melee,
     * mounted; 4 gives category 0, melee, mounted, heavy, ranged. Any other value leaves the list
     * as it is.
     */
    private static void sortTargets(Unit unit) {
        if (unit.category == 0) {
            moveMountedToFront(moveMeleeToFront(moveHeavyToFront(moveRangedToFront(0))));
            return;
        }
        if (unit.category == 1) {
            switch (unit.getStat(34)) {
                case 1:
                    {
                        moveMeleeToFront(moveMountedToFront(moveHeavyToFront(moveRangedToFront(moveCategoryZeroToFront(0)))));
                        return;
                    }
                case 2:
                    {
                        moveCategoryZeroToFront(moveRangedToFront(moveHeavyToFront(moveMountedToFront(moveMeleeToFront(0)))));
                        return;
                    }
                case 3:
                    {
                        moveMountedToFront(moveMeleeToFront(moveCategoryZeroToFront(moveRangedToFront(moveHeavyToFront(0)))));
                        return;
                    }
                case 4:
                    {
                        moveRangedToFront(moveHeavyToFront(moveMountedToFront(moveMeleeToFront(moveCategoryZeroToFront(0)))));
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Moves matching targets to positions start, start+1 and so on, then returns the first index
     * after the group. Everything between start and i has already been checked and failed, so the
     * displaced item never needs rechecking. For example, [A,b,C] with A and C matching becomes
     * [A,C,b] and returns 2.
     */
    private static final int moveCategoryZeroToFront(int start) {
        for (int i = start; i < targetList.size; i++) {
            Unit candidate = (Unit) targetList.items[i];
            if (candidate.category == 0) {
                Unit displaced = (Unit) targetList.items[start];
                targetList.set(candidate, start);
                targetList.set(displaced, i);
                start++;
            }
        }
        return start;
    }

    /**
     * The same partition step as moveCategoryZeroToFront. It only moves category 1 targets that
     * isHeavy reports, so a target that also matches a later group stays with this one if this
     * step runs first.
     */
    private static final int moveHeavyToFront(int start) {
        for (int i = start; i < targetList.size; i++) {
            Unit candidate = (Unit) targetList.items[i];
            if (candidate.category == 1 && candidate.isHeavy()) {
                Unit displaced = (Unit) targetList.items[start];
                targetList.set(candidate, start);
                targetList.set(displaced, i);
                start++;
            }
        }
        return start;
    }

    /**
     * The same partition step, for category 1 targets that isMounted reports.
     */
    private static final int moveMountedToFront(int start) {
        for (int i = start; i < targetList.size; i++) {
            Unit candidate = (Unit) targetList.items[i];
            if (candidate.category == 1 && candidate.isMounted()) {
                Unit displaced = (Unit) targetList.items[start];
                targetList.set(candidate, start);
                targetList.set(displaced, i);
                start++;
            }
        }
        return start;
    }

    /**
     * The same partition step, for category 1 targets that isMelee reports.
     */
    private static final int moveMeleeToFront(int start) {
        for (int i = start; i < targetList.size; i++) {
            Unit candidate = (Unit) targetList.items[i];
            if (candidate.category == 1 && candidate.isMelee()) {
                Unit displaced = (Unit) targetList.items[start];
                targetList.set(candidate, start);
                targetList.set(displaced, i);
                start++;
            }
        }
        return start;
    }

    /**
     * The same partition step, for category 1 targets that isRanged reports.
     */
    private static final int moveRangedToFront(int start) {
        for (int i = start; i < targetList.size; i++) {
            Unit candidate;
            if ((candidate = (Unit) targetList.items[i]).category == 1 && candidate.isRanged()) {
                Unit displaced = (Unit) targetList.items[start];
                targetList.set(candidate, start);
                targetList.set(displaced, i);
                start++;
            }
        }
        return start;
    }

    /**
     * The result is empty when the player has no home city. Otherwise updateUnitState runs on the
     * home city first, then every non-city unit of the player is collected whose stat 37 is not -1
     * and matches the home city's id.
     */
    private static void collectHomedUnits(int player, ObjectList result) {
        result.clear();
        Unit home;
        if ((home = getHomeCity(player)) != null) {
            updateUnitState(home);
            for (int i = 0; i < allUnits.size; i++) {
                Unit unit;
                if ((unit = (Unit) allUnits.items[i]).getOwner() == player && !unit.isCity()
                        && unit.getStat(37) != -1 && home.matchesId(unit.getStat(37))) {
                    result.add(unit);
                }
            }
        }
    }

    /**
     * Orders at most one unit per call. The first qualifying unit in allUnits order is set on
     * attackTarget and told to attack. pendingAttackers is cleared only when no unit qualifies.
     * attackTarget is read in findPath, so it must be set whenever a unit passes the earlier
     * checks.
     */
    private static void addToAttackGroup(int player, boolean force) {
        for (int i = 0; i < allUnits.size; i++) {
            Unit unit;
            if ((unit = (Unit) allUnits.items[i]).getOwner() == player && unit.isReady() && !unit.sleeping
                    && unit.canAttack() && !unit.isCity() && unit.container == null && !unit.isRetreating()
                    && findPath(unit.moveType, unit.tileX, unit.tileY, attackTarget.tileX, attackTarget.tileY, player,
                            0, true, 87, false)) {
                unit.setTarget(attackTarget);
                unit.startAttack();
                new StringBuffer().append(unit).append(" add to attack group");
                return;
            }
        }
        pendingAttackers = 0;
    }

    private static Unit findNearestTargetCity(int player) {
        Unit nearest = null;
        Unit home;
        if ((home = getHomeCity(player)) == null) {
            return null;
        }
        // Any known city of another owner counts, measured from the player's home city; the
        // result is null when there is no home city or no such city.
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < allUnits.size; i++) {
            Unit unit;
            int distance;
            // The strict < keeps the city found first when two are equally distant.
            if ((unit = (Unit) allUnits.items[i]).isCity() && unit.getOwner() != player && isKnown(unit)
                    && (distance = distanceBetween(home, unit)) < bestDistance) {
                bestDistance = distance;
                nearest = unit;
            }
        }
        return nearest;
    }

    /**
     * Only the first call allocates storage and reads layout positions; later calls only reset.
     * Four positions come from element 21 entries 12 to 15. The x of entries 8, 7, 9 and 10 and
     * the y of entry 15 serve as slide endpoints.
     */
    private static void initNotifications() {
        if (notificationsReady) {
            resetNotifications();
            return;
        }
        notificationTypes = new byte[10];
        notificationStates = new byte[10];
        notificationLists = new ObjectList[10];
        notificationPositions = new short[8];
        for (int i = 0; i < 10; i++) {
            notificationLists[i] = new ObjectList(5);
            notificationTypes[i] = -1;
        }
        for (int i = 0; i < 4; i++) {
            BaseScreen.loadElementPosition(21, i + 12);
            // i << 1 indexes the x and the next entry the y, so i = 2 writes indices 4 and 5.
            notificationPositions[i << 1] = (short) BaseScreen.elementX;
            notificationPositions[(i << 1) + 1] = (short) BaseScreen.elementY;
        }
        BaseScreen.loadElementPosition(21, 8);
        iconStartX = BaseScreen.elementX;
        BaseScreen.loadElementPosition(21, 7);
        iconEndX = BaseScreen.elementX;
        BaseScreen.loadElementPosition(21, 9);
        textStartX = BaseScreen.elementX;
        BaseScreen.loadElementPosition(21, 10);
        textEndX = BaseScreen.elementX;
        BaseScreen.loadElementPosition(21, 15);
        slotEndY = BaseScreen.elementY;
        notificationsReady = true;
    }

    public static final void addNotification(int type, Object item) {
        // Takes the first slot that is empty or already holds this type; -1 means all ten are
        // busy, and the notification is dropped. alreadyShown is read before the type is written
        // below, so it reflects the state before this call.
        int slot = findFreeNotificationSlot(type);
        boolean alreadyShown = hasNotificationType(type);
        if (slot == -1) {
            return;
        }
        // The item is added only once per slot, even when it is reported again.
        if (notificationLists[slot].indexOf(item, 0) == -1) {
            notificationLists[slot].add(item);
        }
        notificationTypes[slot] = (byte) type;
        // a new type 9 notification takes the first slot
        if (type == 9 && !alreadyShown) {
            // Type, state and list are swapped together so each slot's items stay with its type.
            byte swapType = notificationTypes[0];
            notificationTypes[0] = notificationTypes[slot];
            notificationTypes[slot] = swapType;
            byte swapState = notificationStates[0];
            notificationStates[0] = notificationStates[slot];
            notificationStates[slot] = swapState;
            ObjectList swapList = notificationLists[0];
            notificationLists[0] = notificationLists[slot];
            notificationLists[slot] = swapList;
        }
        if (currentPlayer == humanPlayer) {
            // A new type 9 on the human player's turn resets every slot's state to 0 and hides the
            // elements of the three visible slots. layoutNotifications then restarts each occupied
            // visible slot's animation.
            if (type == 9 && !alreadyShown) {
                for (int i = 0; i < notificationStates.length; i++) {
                    notificationStates[i] = 0;
                    if (i < 3) {
                        BaseScreen.setElementVisible(21, i + 12, false);
                        BaseScreen.setElementVisible(21, i + 4, false);
                        BaseScreen.setElementVisible(21, i + 1, false);
                    }
                }
            }
            layoutNotifications();
        }
    }

    /**
     * Only slots 0 to 2 are displayed. Element slot+12 is the slot's frame, slot+4 its text and
     * slot+1 its icon. When any visible slot is occupied, event 39 is triggered.
     */
    private static void layoutNotifications() {
        int frame = -1;
        int shown = 0;
        for (int slot = 0; slot < 3; slot++) {
            boolean visible;
            if (notificationTypes[slot] != -1) {
                shown++;
                visible = true;
                // The frame is twice the type plus one, so type 3 shows frame 7. An empty slot
                // reuses the frame computed for the previous slot in this loop.
                frame = (notificationTypes[slot] << 1) + 1;
            } else {
                visible = false;
            }
            BaseScreen.setElementVisible(21, slot + 12, visible);
            if (!visible) {
                BaseScreen.setElementVisible(21, slot + 4, visible);
                BaseScreen.setElementVisible(21, slot + 1, visible);
            }
            BaseScreen.setElementFrame(21, slot + 12, frame);
            // The text id is 1191 plus the type, so an empty slot's -1 gives 1190.
            BaseScreen.setElementText(21, slot + 4, 1191 + notificationTypes[slot]);
            if (visible) {
                // Only a newly occupied slot in state 0 starts animating: state 1, its timer at 1,
                // and its icon hidden until state 3 shows it.
                if (notificationStates[slot] == 0) {
                    notificationStates[slot] = 1;
                    setTimer(slot + 3, 1L, -1);
                    BaseScreen.setElementVisible(21, slot + 1, false);
                    animateNotification(slot);
                }
            }
        }
        if (shown > 0) {
            triggerEvent(39, 1, false);
        }
    }

    /**
     * Runs one animation step for a slot, driven by timers[slot + 3], which it reads as the time
     * remaining. The current state chooses what moves and for how long. Once the timer reaches 0,
     * the slot enters nextState and the timer restarts with nextTimer. States 0 and 6 match no
     * branch, so nothing moves and the state stays.
     */
    private static final void animateNotification(int slot) {
        int iconFrom = iconStartX;
        int iconTo = iconEndX;
        int textFrom = textStartX;
        int textTo = textEndX;
        int targetY = slotEndY;
        boolean slideHorizontally = false;
        boolean slideVertically = false;
        boolean advance = false;
        int remaining = (int) timers[slot + 3];
        int duration = 0;
        int nextState = 0;
        int nextTimer = 0;
        // states: 1 slide in, 3 show text, 4 hold, 5 slide text out, 2 move down a slot
        if (notificationStates[slot] == 2) {
            BaseScreen.setElementVisible(21, slot + 4, false);
            BaseScreen.setElementVisible(21, slot + 1, false);
            // + binds tighter than <<, so this reads the y of slot+1. Slot 2 reads index 7, the
            // fourth position loaded in initNotifications.
            targetY = notificationPositions[(slot + 1 << 1) + 1];
            duration = 1;
            nextTimer = -1;
            nextState = 6;
            advance = true;
            slideVertically = true;
        } else if (notificationStates[slot] == 1) {
            nextState = 3;
            duration = 1;
            nextTimer = 1;
            slideHorizontally = false;
            advance = true;
            slideVertically = true;
        } else if (notificationStates[slot] == 3) {
            BaseScreen.setElementVisible(21, slot + 4, true);
            BaseScreen.setElementVisible(21, slot + 1, true);
            duration = 1;
            nextState = 4;
            nextTimer = 1500;
            slideHorizontally = true;
            advance = true;
        } else if (notificationStates[slot] == 4) {
            duration = 1500;
            nextState = 5;
            nextTimer = 1;
            advance = true;
        } else if (notificationStates[slot] == 5) {
            duration = 1;
            // Mirrors the timer value, so the same interpolation as state 3 runs back toward the
            // start. The advance test below also uses the mirrored value.
            remaining = 1 - remaining;
            nextState = 6;
            nextTimer = -1;
            slideHorizontally = true;
            advance = true;
        }
        if (slideHorizontally) {
            BaseScreen.setElementX(21, slot + 1, interpolate(iconFrom, iconTo, remaining, duration, false));
            BaseScreen.setElementX(21, slot + 4, interpolate(textFrom, textTo, remaining, duration, false));
        } else if (slideVertically) {
            BaseScreen.setElementY(21, slot + 12,
                    interpolate(notificationPositions[(slot << 1) + 1], targetY, remaining, duration, false));
        }
        // States change only once the timer has run out. In state 4 that is after the 1500 hold;
        // in the other states, after a duration of 1.
        if (advance && remaining <= 0) {
            notificationStates[slot] = (byte) nextState;
            setTimer(slot + 3, nextTimer, -1);
        }
    }

    /**
     * Does nothing when no slot holds the type. Otherwise it empties the slot, compacts the queue,
     * redoes the layout and, from the freed slot on, switches each animating visible slot to state
     * 2 so it moves down.
     */
    private static void removeNotification(int type) {
        int slot;
        if ((slot = findNotificationSlot(type)) == -1) {
            return;
        }
        if (slot < 3) {
            notificationStates[slot] = 0;
        }
        notificationTypes[slot] = -1;
        // move the remaining notifications into free slots
        for (int i = 0; i < notificationTypes.length; i++) {
            if (notificationTypes[i] != -1) {
                int free;
                // findFreeNotificationSlot(-1) matches only empty slots; each occupied slot is
                // swapped with the first empty one, when that one lies before it.
                if ((free = findFreeNotificationSlot(-1)) == -1 || free > i) {
                    continue;
                }
                byte swapType = notificationTypes[i];
                notificationTypes[i] = notificationTypes[free];
                notificationTypes[free] = swapType;
                byte swapState = notificationStates[i];
                notificationStates[i] = notificationStates[free];
                notificationStates[free] = swapState;
                ObjectList swapList = notificationLists[i];
                notificationLists[i] = notificationLists[free];
                notificationLists[free] = swapList;
            }
        }
        layoutNotifications();
        // True for every slot except the last of the ten. The timers of all visible slots from the
        // removed one on are restarted, including empty ones.
        if (slot < notificationStates.length - 1) {
            for (int i = slot; i < 3; i++) {
                if (notificationStates[i] != 0) {
                    notificationStates[i] = 2;
                }
                setTimer(i + 3, 1L, -1);
            }
        }
    }

    /**
     * Advances the three visible slots by one step each. It is meant to be called repeatedly,
     * since every state change waits on its slot's timer.
     */
    private static void animateNotifications() {
        for (int slot = 0; slot < 3; slot++) {
            animateNotification(slot);
        }
    }

    /**
     * Returns the first slot holding exactly this type. Passing -1 finds the first empty slot.
     */
    private static int findNotificationSlot(int type) {
        for (int i = 0; i < notificationTypes.length; i++) {
            if (notificationTypes[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Also accepts an empty slot, so it returns -1 only when all ten slots hold other types.
     * Called with -1, it matches empty slots only.
     */
    private static int findFreeNotificationSlot(int type) {
        for (int i = 0; i < notificationTypes.length; i++) {
            if (notificationTypes[i] == -1 || notificationTypes[i] == type) {
                return i;
            }
        }
        return -1;
    }
}
