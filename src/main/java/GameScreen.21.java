/**
 * Keeps the game board as static state: a grid of tiles, a list of entities and shared scratch
 * lists, together with the rules that act on them. These rules choose a target unit for the
 * selected unit, hand units to another owner or remove them, pick leaders, count and value a
 * side's units, and find paths. Most helpers scan the whole entities list, or every cell of
 * cellGrid with the first index below boardHeight and the second below mapRows. Pathfinding shares
 * the visited and blocked grids between two passes: a flood fill that decides whether the end can
 * be reached, then a best-first search whose parent links are walked back into the caller's list.
 * Scratch lists such as candidateList, matchingTiles and cellBuffer are overwritten by each call
 * that fills them, so read them before the next such call.
 */
public final class GameScreen extends GameBase {

    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    private static boolean gameStarted;
    private static boolean gamePaused;
    private static boolean turnEnded;
    private static boolean menuOpen;
    private static boolean inputLocked;
    private static boolean needsRedraw;
    private static int turnNumber;
    private static int[] turnOrder;
    private static boolean scrollMode;
    /**
     * Read by directionBetween's fallback, where it scales x differences before their sign is
     * taken.
     */
    private static int tileHeight = 0;
    /**
     * Indexed [x][y], with x below boardHeight and y below mapRows, as every grid loop here
     * assumes.
     */
    public static Tile[][] cellGrid;
    private static Tile cursorTile;
    private static Tile[] collect;
    /**
     * Every scan casts its items to Unit, so only Unit objects may be added.
     */
    private static ObjectList entities = new ObjectList();
    public static ObjectList pathTiles = new ObjectList();
    public static Unit selectedUnit = null;
    /**
     * offsetBy writes a neighbour's coordinates into the first two slots. Callers read them at
     * once, because the next offsetBy call overwrites them.
     */
    public static int[] cellBuffer = new int[4];
    public static int mapRows;
    /**
     * Bounds the first grid index (x) in every loop here, while mapRows bounds the second.
     */
    public static int boardHeight;
    public static int playerId;
    private static int currentLevel;
    public static Unit pendingUnit;
    public static int cursorColumn;
    public static int cursorRow;
    private static int animationTick;
    private static boolean cursorVisible;
    private static boolean flagA = false;
    private static int[] idBits;
    static boolean autoPlay;
    private static boolean confirmed = false;
    private static byte[] armyStances = new byte[5];
    private static boolean flagE;
    private static String[] labels;
    private static byte[] mapData;
    private static ObjectList bonusList = new ObjectList();
    /**
     * hasCommander searches bonusList for playerId and this list for any other role.
     */
    private static ObjectList deadList = new ObjectList();
    private static byte[][] terrainData;
    private static int[] playerScores;
    /**
     * Both grids are cleared and reused by findPath's two passes and must have the board's
     * dimensions.
     */
    private static boolean[][] visited;
    private static boolean[][] blocked;
    /**
     * Holds six rows of three: the parity of x selects the first or second block of three rows, dx
     * selects the row within it and dy selects the column.
     */
    private static int[][] directionTable;
    private static int[][] directionBySign;
    /**
     * countTilesOfKind and countMarkedTiles leave their matches here for the caller.
     */
    public static ObjectList matchingTiles;
    /**
     * assignUnit and assignUnitTask copy this into the selected unit's route and then empty it.
     */
    private static ObjectList routeTiles;
    /**
     * Filled by queryTiles with the units on one tile.
     */
    public static ObjectList candidateList;
    /**
     * Indexed by owner and then by a unit's stat 4, and incremented in detachUnit each time a unit
     * is destroyed.
     */
    public static short[][] deathStats;
    private static byte[] saveData;
    private static Hud hud;

    /**
     * Picks a unit on tile (x, y) for selectedUnit to act on. Only non-player units qualify. On a
     * city a candidate must be alive; elsewhere any candidate qualifies when the tile has no
     * movable unit, and otherwise only transportable ones do. The loop overwrites its choice, so
     * the last qualifying candidate wins.
     */
    private static void chooseUnit(int x, int y) {
        Tile tile = getTile(x, y);
        boolean onCity = tile.isCity();
        boolean hasMovable = hasMovableUnit(x, y, true);
        // The returned count bounds the loop, not candidateList.size.
        int count = queryTiles(x, y, candidateList);
        Unit unit = null;

        for(int index = 0; index < count; ++index) {
            Unit candidate = (Unit)candidateList.items[index];
            if (!isPlayerUnit(candidate) && (onCity ? candidate.isAlive() : !hasMovable || candidate.isTransportable())) {
                unit = candidate;
            }
        }

        if (unit != null) {
            int role = unit.getStat(0);
            // A target of a different role gets a task at once. For the same role, the unit is
            // parked in pendingUnit and a confirmation box is shown instead.
            if (areRolesDifferent(playerId, role)) {
                // Mechs and ships skip the route check, and assignUnitTask only adds the target to
                // their list.
                if (!selectedUnit.isMech() && !selectedUnit.isShip()) {
                    // Reads the last tile of routeTiles, so routeTiles must not be empty on this branch.
                    Tile target = (Tile)routeTiles.items[routeTiles.size - 1];
                    // The box is shown instead when the route ends on a tile held by a third owner
                    // that does not differ in role from the player. That owner is stored in
                    // currentLevel.
                    if (target.getOwner() != -1 && target.getOwner() != playerId && !areRolesDifferent(playerId, target.getOwner())) {
                        currentLevel = target.getOwner();
                        pendingUnit = unit;
                        showMessageBox(20, 4, (String)null);
                        return;
                    }

                    assignUnitTask(unit);
                    clearSelection();
                    return;
                }

                assignUnitTask(unit);
                clearSelection();
                return;
            }

            // The role and unit are stored so that whatever handles the box can act on them
            // afterwards.
            currentLevel = role;
            pendingUnit = unit;
            showMessageBox(20, 4, (String)null);
        }

    }

    /**
     * Follows assignUnitTask's route branch, but calls startAssign instead of startTask and does
     * not treat mechs or ships apart.
     */
    private static void assignUnit(Unit unit) {
        // The route is copied before routeTiles is cleared, because the copy reads routeTiles.
        ObjectList.copy(routeTiles, selectedUnit.route);
        routeTiles.clear();
        selectedUnit.setTarget(unit);
        selectedUnit.startAssign();
        selectedUnit.ready = false;
    }

    /**
     * Mechs and ships keep their current route and gain one more target. Other units take
     * routeTiles as their new route and start a task on the target.
     */
    private static void assignUnitTask(Unit unit) {
        if (!selectedUnit.isMech() && !selectedUnit.isShip()) {
            ObjectList.copy(routeTiles, selectedUnit.route);
            routeTiles.clear();
            selectedUnit.setTarget(unit);
            selectedUnit.startTask();
            selectedUnit.ready = false;
        } else {
            selectedUnit.addTarget(unit);
        }

    }

    /**
     * Moves source to target's owner. It clears what was tied to the old side, rebalances
     * leadership on both sides and refreshes the panels when the player is involved.
     */
    public static void mergeUnit(Unit source, Unit target) {
        int formerOwner = source.getOwner();
        // Saved before stat 0 is overwritten below, so that the former side can still pick a new
        // leader.
        source.formerOwner = formerOwner;
        if (isPlayerUnit(source)) {
            // Runs while source still belongs to the player, so the player is told of the loss.
            notifyUnitEvent(2, source);
        }

        // Runs before the owner changes, because detachUnit reads stat 0 to find units of the old
        // side on the same tile and destroy them.
        detachUnit(source);
        source.setStat(0, target.getOwner());
        // Stat 8 is set to half of stat 9, rounded down by the shift; for example, 9 gives 4.
        source.setStat(8, source.getStat(9) >> 1);
        // Now checked under the new owner, so this is true when the unit has just joined the
        // player and its sight range is opened up.
        if (isPlayerUnit(source)) {
            expandReach(source.x, source.y, source.getSightRange());
        }

        if (source.isLeader()) {
            source.setLeader(false);
            markBestUnit(formerOwner);
        }

        // A unit that is the only one of its new owner becomes that owner's leader.
        if (countUnitsOf(source.getOwner()) == 1) {
            source.setLeader(true);
        }

        source.setPhase(0);
        addSlot(12, true);
        updateActiveIds();
        revealArea(source.x, source.y, 2);
        if (isPlayerUnit(source)) {
            source.setSelected(false);
            allGroupsDone(true, true);
            updateStatusPanel(true);
        }

    }

    /**
     * Clears every tile's reference to the unit across the whole grid before resetting its own
     * tile. This way no stale occupant is left behind if the unit had been recorded on more than
     * one tile.
     */
    public static void removeUnit(Unit unit) {
        for(int x = 0; x < boardHeight; ++x) {
            for(int y = 0; y < mapRows; ++y) {
                Tile tile = getTile(x, y);
                if (tile.occupant == unit) {
                    tile.occupant = null;
                }
            }
        }

        selectAndMove(getTile(unit.x, unit.y), true);
        getTile(unit.x, unit.y).ownerIndex = -1;
        getTile(unit.x, unit.y).dirty = true;
        markCellAndNeighborsDirty(unit.x, unit.y);
        // State and timer are reset before the unit is detached and destroyed.
        unit.state = 0;
        unit.stateTimer = 0;
        detachUnit(unit);
        destroyUnit(unit, false, true);
        addSlot(12, true);
        updateActiveIds();
        // Leadership passes on after destruction, so markBestUnit picks among the remaining units.
        if (unit.isLeader()) {
            markBestUnit(unit.getOwner());
        }

        // The effect is queued at the unit's last position, which is still held in unit.x and
        // unit.y.
        queueEffect(unit.x, unit.y, 7, true);
        queueAction(29, 1);
    }

    // The strongest unit of the owner becomes its leader.
    private static void markBestUnit(int owner) {
        Unit unit = null;
        // Starts at 0 and the comparison is strict, so a unit whose four stats sum to 0 or less is
        // never picked. Ties keep the earliest unit, and with no positive total nobody is made
        // leader.
        int max = 0;

        int total;
        for(int index = 0; index < entities.size; ++index) {
            Unit candidate = (Unit)entities.items[index];
            if (candidate.kind == 0 && candidate.getStat(0) == owner) {
                // For example, stats of 5, 3, 2 and 0 give a total of 10.
                total = candidate.getStat(1) + candidate.getStat(14) + candidate.getStat(23) + candidate.getStat(27);
                if (total > max) {
                    max = total;
                    unit = candidate;
                }
            }
        }

        if (unit != null) {
            unit.setLeader(true);
        }

    }

    /**
     * Uses the same scan as markBestUnit but scores by getValue and returns the unit instead of
     * marking it. It returns null when no kind-0 unit of the role has a positive value.
     */
    private static Unit findStrongestUnit(int role) {
        Unit unit = null;
        int max = 0;

        for(int index = 0; index < entities.size; ++index) {
            Unit candidate = (Unit)entities.items[index];
            if (candidate.kind == 0 && candidate.getStat(0) == role) {
                int cost = candidate.getValue();
                if (cost > max) {
                    max = cost;
                    unit = candidate;
                }
            }
        }

        return unit;
    }

    private static void detachUnit(Unit unit) {
        int role = unit.getStat(0);
        if (unit.cargo != null) {
            unit.cargo = null;
            // Set together with clearing cargo, so the two fields change as a pair.
            unit.cargoSlot = -2;
        }

        Unit commander;
        if (unit.linkedUnit != null) {
            addSlot(17, false);
            commander = unit.linkedUnit;
            // The loss is counted under the linked unit's owner and stat 4 before that unit is
            // destroyed.
            deathStats[commander.getOwner()][commander.getStat(4)]++;
            destroyUnit(unit.linkedUnit, false, false);
            unit.linkedUnit = null;
        }

        // The returned count is ignored, and the loop reads candidateList.size instead.
        queryTiles(unit.x, unit.y, candidateList);

        for(int index = 0; index < candidateList.size; ++index) {
            commander = (Unit)candidateList.items[index];
            // Any other unit on the same tile whose owner equals this unit's stat 0 is counted as
            // a loss and destroyed.
            if (commander != unit && commander.getOwner() == role) {
                addSlot(17, false);
                deathStats[commander.getOwner()][commander.getStat(4)]++;
                destroyUnit(commander, false, false);
            }
        }

        updateActiveIds();
    }

    public static final int ceilDiv(int dividend, int divisor) {
        // For positive values this gives the quotient rounded up: (7, 2) gives 3 + 1 = 4, and (6,
        // 2) gives 3. A divisor of 0 throws ArithmeticException.
        return dividend / divisor + (dividend % divisor != 0 ? 1 : 0);
    }

    /**
     * Returns the first alive leader whose stat 0 equals role, or null when none is found.
     */
    private static Unit findIdleUnit(int role) {
        for(int index = 0; index < entities.size; ++index) {
            Unit unit = (Unit)entities.items[index];
            if (unit.isAlive() && unit.isLeader() && unit.getStat(0) == role) {
                return unit;
            }
        }

        return null;
    }

    private static void fillUnitsOfType(int type, ObjectList into) {
        // Clearing first means into holds only this call's matches, each unit at most once.
        into.clear();

        for(int index = 0; index < entities.size; ++index) {
            Unit unit = (Unit)entities.items[index];
            if (unit.isAlive() && unit.getOwner() == type) {
                into.add(unit);
            }
        }

    }

    private static int countTilesOfKind(int tileType) {
        // The count returned always equals matchingTiles.size, and the tiles stay in that list for
        // the caller.
        matchingTiles.clear();

        for(int x = 0; x < boardHeight; ++x) {
            for(int y = 0; y < mapRows; ++y) {
                Tile tile = cellGrid[x][y];
                if (tile.getOwner() == tileType) {
                    matchingTiles.add(tile);
                }
            }
        }

        return matchingTiles.size;
    }

    /**
     * Like countTilesOfKind, but a tile must also be marked.
     */
    private static int countMarkedTiles(int value) {
        matchingTiles.clear();

        for(int x = 0; x < boardHeight; ++x) {
            for(int y = 0; y < mapRows; ++y) {
                Tile tile = cellGrid[x][y];
                if (tile.getOwner() == value && tile.isMarked()) {
                    matchingTiles.add(tile);
                }
            }
        }

        return matchingTiles.size;
    }

    /**
     * Returns the first tile that is not busy, or null for an empty list or when every tile is
     * busy.
     */
    private static Tile firstReadyTile(ObjectList tiles) {
        for(int index = 0; index < tiles.size; ++index) {
            Tile tile = (Tile)tiles.items[index];
            if (!tile.isBusy()) {
                return tile;
            }
        }

        return null;
    }

    public static boolean sameOwner(Unit first, Unit second) {
        if (first != null && second != null) {
            return first.getStat(0) == second.getStat(0);
        } else {
            return false;
        }
    }

    private static boolean isOwnedBy(Tile tile, Unit unit) {
        // Compares the occupant's stat 0 with the unit's. Any null gives false rather than an
        // exception.
        if (tile != null && tile.occupant != null && unit != null) {
            return tile.occupant.getStat(0) == unit.getStat(0);
        } else {
            return false;
        }
    }

    public static boolean areOwnersDifferent(Unit first, Unit second) {
        if (first != null && second != null) {
            return areRolesDifferent(first.getOwner(), second.getOwner());
        } else {
            return false;
        }
    }

    static final String textAt(int index) {
        // Texts for this class start at entry 138, so index 2 reads entry 140.
        return MathUtil.text(index + 138);
    }

    /**
     * Sums the value of one role's units by category. Kind-0 units count whenever standard is set.
     * Kind-1 units count when one of their category flags is set and, unless includeLinked is set,
     * only when they have no linked unit.
     */
    private static int sumCost(int role, boolean standard, boolean soldiers, boolean mechs, boolean ships, boolean pod, boolean supply, boolean includeLinked) {
        int total = 0;

        int index;
        Unit unit;
        for(index = 0; index < entities.size; ++index) {
            unit = (Unit)entities.items[index];
            if (unit.getStat(0) == role) {
                if (unit.kind == 0 && standard) {
                    total += unit.getValue();
                } else if (unit.kind == 1 && (unit.isMech() && mechs || unit.isSoldier() && soldiers || unit.isShip() && ships || unit.isPod() && pod) && (includeLinked || unit.linkedUnit == null)) {
                    total += unit.getValue();
                }
            }
        }

        // carried units count with the carrier's load percentage
        for(index = 0; index < entities.size; ++index) {
            unit = (Unit)entities.items[index];
            if (unit.kind == 0 && unit.getStat(0) == role && unit.cargo != null) {
                Unit cargo = unit.cargo;
                if (cargo.kind == 1 && (cargo.isMech() && mechs || cargo.isSoldier() && soldiers || cargo.isShip() && ships || cargo.isPod() && pod)) {
                    // Multiplication comes before division, so a cargo value of 250 at a load of
                    // 40 adds 100, with any remainder truncated.
                    total += cargo.getValue() * unit.getLoadPercent() / 100;
                }
            }
        }

        return total;
    }

    private static boolean hasCommander(int role) {
        // Returns true when any unit in the chosen list has state 14.
        ObjectList list = role == playerId ? bonusList : deadList;

        for(int index = 0; index < list.size; ++index) {
            if (((Unit)list.items[index]).state == 14) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasActiveUnit(int role) {
        for(int index = 0; index < entities.size; ++index) {
            Unit unit = (Unit)entities.items[index];
            if (unit.getStat(0) == role && unit.isActive()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns 0 for 0, and otherwise 1 or -1.
     */
    private static int sign(int value) {
        if (value == 0) {
            return value;
        } else if (value > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Each role owns ten ids, starting at 245 + role * 10; for example, role 2 owns 265 to 274. It
     * returns the first id that no entity holds as stat 7, or 0 when all ten are taken.
     */
    public static int nextFreeId(int role) {
        int base = 245 + role * 10;

        for(int offset = 0; offset < 10; ++offset) {
            int id = base + offset;
            boolean free = true;

            for(int index = 0; index < entities.size; ++index) {
                if (((Unit)entities.items[index]).getStat(7) == id) {
                    free = false;
                    break;
                }
            }

            if (free) {
                return base + offset;
            }
        }

        return 0;
    }

    private static boolean testBit(int value, int bit) {
        // For example, value 5 and bit 2 give true.
        return (value >> bit & 1) == 1;
    }

    private static byte clearBit(byte value, int bit) {
        // For example, 0x07 with bit 1 cleared gives 0x05; the result is cast back to a byte.
        return (byte)(value & ~(1 << bit));
    }

    private static void markVisited(Tile tile, boolean[][] map) {
        map[tile.x][tile.y] = true;
    }

    private static boolean isVisited(boolean[][] map, Tile tile) {
        return map[tile.x][tile.y];
    }

    /**
     * Walks each row at its own length, so rows of different lengths are handled.
     */
    private static void clearVisited(boolean[][] map) {
        for(int x = 0; x < map.length; ++x) {
            for(int y = 0; y < map[x].length; ++y) {
                map[x][y] = false;
            }
        }

    }

    /**
     * On success, target holds the tiles from just after the start up to and including the end,
     * and the method returns true; otherwise it returns false. A tile can be entered when
     * matchesFilter accepts it, or when it is the end and endMustMatch is false, and in either
     * case its moveCost is at least cost. A start equal to the end gives false.
     */
    static boolean findPath(ObjectList target, int startX, int startY, int endX, int endY, int movement, int cost, boolean useMoveCost, int costPenalty, boolean endMustMatch) {
        long start = System.currentTimeMillis();
        target.clear();
        boolean pathExists;
        // flood fill from the start to learn whether the end can be reached at all
        search: {
            if (startX == endX && startY == endY) {
                pathExists = false;
            } else {
                clearVisited(visited);
                clearVisited(blocked);
                visited[startX][startY] = true;

                boolean changed;
                do {
                    changed = false;

                    for(int x = 0; x < boardHeight; ++x) {
                        for(int y = 0; y < mapRows; ++y) {
                            // Each frontier cell looks at its six neighbours and is then moved
                            // from visited to blocked. visited therefore acts as the frontier, and
                            // the passes repeat while any cell is added.
                            if (visited[x][y]) {
                                for(int direction = 0; direction < 6; ++direction) {
                                    offsetBy(x, y, direction, cellBuffer);
                                    int nx = cellBuffer[0];
                                    int ny = cellBuffer[1];
                                    // Neighbours for which isEdgeTile is true are skipped
                                    // entirely, even when they are the end.
                                    if (!isEdgeTile(nx, ny)) {
                                        Tile nextTile = cellGrid[nx][ny];
                                        boolean isExit = nx == endX && ny == endY;
                                        boolean reachable = (matchesFilter(nextTile, costPenalty, movement) || isExit && !endMustMatch) && nextTile.moveCost >= cost;
                                        if (reachable && !isVisited(visited, nextTile) && !isVisited(blocked, nextTile)) {
                                            markVisited(nextTile, visited);
                                            changed = true;
                                        }

                                        // Whether the end can be entered depends only on the end
                                        // tile, so the first time it is seen next to the frontier
                                        // settles the answer.
                                        if (isExit) {
                                            pathExists = reachable;
                                            break search;
                                        }
                                    }
                                }

                                blocked[x][y] = true;
                                visited[x][y] = false;
                            }
                        }
                    }
                } while(changed);

                // Reached when the fill runs out without ever touching the end.
                pathExists = false;
            }
        }

        new StringBuffer().append("Path exist ").append(pathExists).append(" time:").append(System.currentTimeMillis() - start);
        if (!pathExists) {
            return false;
        }

        // With useMoveCost, each step costs the tile's moveCost. Without it, every step costs 10,
        // so the search favours fewer steps.
        for(int x = 0; x < boardHeight; ++x) {
            for(int y = 0; y < mapRows; ++y) {
                cellGrid[x][y].pathCost = useMoveCost ? cellGrid[x][y].moveCost : 10;
            }
        }

        clearVisited(visited);
        clearVisited(blocked);
        // best-first search guided by the distance to the end
        Tile current = cellGrid[startX][startY];
        current.parent = null;
        current.cost = 0;
        Tile endTile = cellGrid[endX][endY];
        Tile best;

        do {
            markVisited(current, blocked);
            markAttackable(current.x, current.y, endX, endY, cost, movement, costPenalty, endMustMatch);
            best = null;
            int minScore = Integer.MAX_VALUE;

            for(int bx = 0; bx < boardHeight; ++bx) {
                for(int by = 0; by < mapRows; ++by) {
                    if (visited[bx][by]) {
                        Tile tile = cellGrid[bx][by];
                        // Index distance to the end, plus the parent's cost, plus the tile's step
                        // cost. For example, a tile 3 columns and 2 rows away whose parent cost is
                        // 20 and whose pathCost is 10 scores 35.
                        int score = MathUtil.abs(tile.y - endY) + MathUtil.abs(tile.x - endX) + tile.parent.cost + tile.pathCost;
                        if (score < minScore) {
                            minScore = score;
                            best = tile;
                        }
                    }
                }
            }

            // No open tiles remain, so the end was never reached and the method returns false.
            if (best == null) {
                new StringBuffer().append("FindPath false ").append(startX).append(",").append(startY).append("->").append(endX).append(",").append(endY).append(" time:").append(System.currentTimeMillis() - start);
                return false;
            }

            // The chosen tile's cost is fixed from its parent. It leaves the open set and is
            // expanded on the next pass, where it is also marked blocked.
            best.cost = best.parent.cost + (useMoveCost ? best.moveCost : 10);
            visited[best.x][best.y] = false;
            current = best;
        } while(best != endTile);

        // walk back through the parents, inserting each tile at the front
        Tile node = endTile;
        do {
            if (target.size < 0) {
                throw new ArrayIndexOutOfBoundsException();
            }

            target.ensureCapacity(target.size + 1);
            // Shifting right and writing at index 0 leaves target in order from the start to the
            // end.
            System.arraycopy(target.items, 0, target.items, 1, target.size);
            target.items[0] = node;
            target.size++;
        } while((node = node.parent) != null);

        // Drops the start tile, whose parent was set to null above so that the walk stops there.
        target.removeAt(0);
        new StringBuffer().append("FindPath true ").append(startX).append(",").append(startY).append("->").append(endX).append(",").append(endY).append(" time:").append(System.currentTimeMillis() - start);
        return true;
    }

    /**
     * Grows list outwards from tile. Each in-bounds neighbour with a positive moveCost that is not
     * yet listed gets its cost from the best listed neighbour, minus its own moveCost. It is then
     * added, and recursion continues from it only while that cost stays positive.
     */
    private static void floodReach(Tile tile, ObjectList list) {
        for(int i = 0; i < 6; ++i) {
            int x = tile.x;
            int y = tile.y;
            offsetBy(x, y, i, cellBuffer);
            if (isInBounds(cellBuffer[0], cellBuffer[1])) {
                Tile neighbor = cellGrid[cellBuffer[0]][cellBuffer[1]];
                if (neighbor.moveCost > 0 && !list.contains(neighbor)) {
                    Tile current = neighbor;
                    // Any listed neighbour raises this minimum. A tile with no listed neighbour
                    // keeps it, so recursion stops there.
                    neighbor.cost = Integer.MIN_VALUE;

                    int offset;
                    for(offset = 0; offset < 6; ++offset) {
                        offsetBy(current.x, current.y, offset, cellBuffer);
                        if (isInBounds(cellBuffer[0], cellBuffer[1])) {
                            Tile reached = cellGrid[cellBuffer[0]][cellBuffer[1]];
                            int neighborCost;
                            // For example, a listed neighbour with cost 12 and this tile's
                            // moveCost of 5 give 7, so the tile is added and the flood continues
                            // from it.
                            if (list.contains(reached) && (neighborCost = reached.cost - current.moveCost) > current.cost) {
                                current.cost = neighborCost;
                            }
                        }
                    }

                    list.add(neighbor);
                    if (neighbor.cost > 0) {
                        floodReach(neighbor, list);
                    }
                }
            }
        }

    }

    /**
     * Looks up a direction code for the step from (x1,y1) to (x2,y2). Offsets larger than 1 are
     * clamped to -1..1. The row is picked by the parity of x1, so x1 must not be negative. A table
     * entry of -1 falls back to directionBySign, using the signs of the centre differences.
     */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        int dxClamped = x2 - x1;
        int dyClamped = y2 - y1;
        if (MathUtil.abs(x1 - x2) > 1) {
            dxClamped = sign(dxClamped);
        }

        if (MathUtil.abs(y1 - y2) > 1) {
            dyClamped = sign(dyClamped);
        }

        // For example, odd x1 with a clamped dx of 1 and dy of -1 reads row 1 * 3 + 2 = 5, column
        // 0.
        int direction = directionTable[x1 % 2 * 3 + dxClamped + 1][dyClamped + 1];
        if (direction == -1) {
            int from = tileCenterX(x1, y1);
            int to = tileCenterX(x2, y2);
            int dy = sign(x2 * tileHeight - x1 * tileHeight);
            int dx = sign(to - from);
            direction = directionBySign[dy + 1][dx + 1];
        }

        return direction;
    }

    /**
     * Reverses directionTable: it finds code y among the rows for x's parity and writes the offset
     * into ints[0] and ints[1]. If several entries match, the last one wins. If none match, ints
     * is left untouched.
     */
    private static void toCellOffset(int x, int y, int[] ints) {
        int absX = MathUtil.abs(x);
        int start = absX % 2 * 3;

        for(int row = start; row < start + 3; ++row) {
            for(int column = 0; column < 3; ++column) {
                if (directionTable[row][column] == y) {
                    // Undoes the row offset of directionBetween: a match at row 5, column 0 for
                    // odd x gives the offset (1, -1).
                    ints[0] = row - absX % 2 * 3 - 1;
                    ints[1] = column - 1;
                }
            }
        }

    }

    /**
     * Counts only kind-0 units of the role.
     */
    public static int countUnits(int role) {
        int total = 0;

        for(int index = 0; index < entities.size; ++index) {
            Unit unit = (Unit)entities.items[index];
            if (unit.kind == 0 && unit.getStat(0) == role) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Adds operational units of the role to the carriers of that role whose cargo is command 1.
     */
    private static int countLiveUnits(int role, boolean checkDetected) {
        int total = 0;

        int index;
        for(index = 0; index < entities.size; ++index) {
            Unit unit = (Unit)entities.items[index];
            if (unit.isOperational() && unit.getStat(0) == role) {
                ++total;
            }
        }

        total += countWithCommand(role, 1, false);
        return total;
    }

    private static int countDeployed(int role) {
        int total = 0;

        for(int index = 0; index < entities.size; ++index) {
            Unit unit = (Unit)entities.items[index];
            // A unit is counted only when it is transportable, of kind 1 and of the given role.
            if (unit.isTransportable() && unit.kind == 1 && unit.getStat(0) == role) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Counts carriers of the role (kind 0) whose cargo is of kind 1 and whose cargo has stat 4
     * equal to commandId.
     */
    private static int countWithCommand(int role, int commandId, boolean activeOnly) {
        int total = 0;

        for(int index = 0; index < entities.size; ++index) {
            Unit unit = (Unit)entities.items[index];
            if (unit.getStat(0) == role && unit.kind == 0 && unit.cargo != null && unit.cargo.kind == 1 && unit.cargo.getStat(4) == commandId) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Returns the alive unit of the role that is closest to source by unitDistance and is not
     * source itself. Ties keep the earliest unit, and the result is null when no unit matches.
     */
    private static Unit findNearestUnit(Unit source, int role, boolean includeSelf, boolean requireVisible, boolean requireNonCarrier) {
        Unit unit = null;
        int min = Integer.MAX_VALUE;

        for(int index = 0; index < entities.size; ++index) {
            Unit candidate = (Unit)entities.items[index];
            if (candidate.isAlive() && candidate.getStat(0) == role && !candidate.isSameUnit(source)) {
                int distance = unitDistance(source, candidate);
                if (distance < min) {
                    min = distance;
                    unit = candidate;
                }
            }
        }

        return unit;
    }

    private static boolean hasFlagAt(int x, int y) {
        return getTile(x, y).hasFlag();
    }


}
