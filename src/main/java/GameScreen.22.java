/*
 * Static map-screen logic for a grid where each cell has six neighbours and odd rows sit half a
 * tile to the right. Cells live in tiles[row][col] and are reached through tileAt, which returns
 * null outside the map; units and unit templates are kept in separate lists. Conversions between
 * screen, world and cell coordinates all go through cameraX/cameraY and the tile size. Neighbour
 * walks, flood fills, path searches and area claims share scratch state: cellBuffer, the marks
 * arrays and the lists area, tileUnits, candidates and path. A caller must therefore read each
 * result before making another call that refills the same buffer.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    public static int selectedId = -1;
    public static int targetId = -1;
    private static boolean inputLocked;
    private static boolean turnPending;
    private static byte[] levelData;
    private static int[] scoreTable;
    private static boolean redrawMap;
    private static boolean redrawHud;
    private static byte[] costTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static int actionCount;
    private static boolean autoMode;
    private static int[] counters;
    static short[] mapCodes;
    private static int tileWidth = 0;
    private static int tileHeight = 0;
    public static Tile[][] tiles;
    private static Tile[] portalTiles;
    private static ObjectList units = new ObjectList();
    private static ObjectList templates = new ObjectList();
    public static ObjectList highlights = new ObjectList();
    public static Sprite[] sprites = new Sprite[38];
    public static Image[] images = new Image[57];
    public static Panel[] panels = new Panel[5];
    /**
     * Shared scratch output: the neighbour and offset helpers write a row into slot 0 and a column
     * into slot 1, so those values must be read before the next helper call overwrites them.
     */
    public static int[] cellBuffer = new int[4];
    public static int cameraX;
    public static int cameraY;
    public static int colCount;
    public static int rowCount;
    private static int areaRows;
    public static int areaCols;
    public static int localPlayer;
    public static int leaderId;
    private static int turnCount;
    public static int score;
    private static boolean dragging;
    private static int actionIndex;
    private static int actionTotal;
    private static long lastTime;
    /**
     * One load flag per entry of images; both arrays have 57 slots.
     */
    private static boolean[] imageLoaded = new boolean[57];
    private static boolean finished;
    private static byte[] saveData;
    private static byte[][] imageFlags = new byte[2][57];
    static boolean mapChanged;
    private static long[] timers = new long[7];
    private static byte[] panelStates = new byte[5];
    private static byte[] panelTargets = new byte[5];
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * One flag per pair of entries in slotPairs; resetSlots sets them all at once.
     */
    private static boolean[] slotFlags = new boolean[slotPairs.length / 2];
    private static boolean inputBlocked;
    private static boolean menuOpen;
    private static int[] keyCodes = {55, 24, 25, 26, 56, 27, 28, 29, 30, 57, 31, 32, 33, 34, 58, 35, 36, 37};
    private static String[] messages;
    public static Panel mainPanel = new Panel();
    private static String message;
    private static byte[][] blockedData;
    private static ObjectList[] lists;
    private static int[] pathRows;
    private static int[] pathCols;
    /**
     * Visited marks for floodFill and the open set of expandSearch; closedMarks is the second set
     * that expandSearch also refuses to re-enter.
     */
    private static boolean[][] marks;
    private static boolean[][] closedMarks;
    /**
     * Scratch tile list refilled by assignConnectedUnits, claimArea and exploreAround, so its
     * contents are valid only until one of them runs again.
     */
    public static ObjectList area;
    public static ObjectList tileUnits;
    private static ObjectList candidates;
    private static ObjectList path;
    public static short[][] mapLayers;
    private static Sprite cursorSprite;

    /**
     * Fills the shared tileUnits with the cell's units and reports whether any type-1 unit on the
     * side chosen by friendly is not disabled; the cell must lie on the map, because tileAt
     * returns null otherwise.
     */
    private static boolean hasActiveUnit(int row, int col, boolean friendly) {
        tileAt(row, col).collectUnits(tileUnits);
        for (int index = 0; index < tileUnits.size; index++) {
            Unit unit;
            if ((unit = (Unit) tileUnits.items[index]).type == 1
                    && (friendly && unit.isFriendly() || !friendly && !unit.isFriendly()) && !isDisabled(unit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Owner and type are both fixed at 1, so this is true only when some type-1 unit whose stat 4
     * equals 1, other than the given one, stands on the tile.
     */
    public static boolean hasOtherUnit(Tile tile, Unit unit) {
        int owner = 1;
        int type = 1;
        for (Unit other = tile.firstUnit(); other != null; other = tile.nextUnit()) {
            if (other.type == type && (owner == -1 || other.getStat(4) == owner) && other != unit) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTileOccupied(int row, int col) {
        return tileAt(row, col).isOccupied();
    }

    public static boolean isOccupied(Tile tile) {
        return tile.isOccupied();
    }

    /**
     * Returns the first template whose type and stat 4 match; the variant argument is not part of
     * the match. Without copy the caller gets the stored template itself, so any change to it
     * shows up in every later lookup.
     */
    public static final Unit findTemplate(int type, int variant, int owner, boolean copy) {
        for (int index = 0; index < templates.size; index++) {
            Unit template;
            if ((template = (Unit) templates.items[index]).type == type && template.getStat(4) == owner) {
                if (copy) {
                    return template.copy();
                }
                return template;
            }
        }
        return null;
    }

    /**
     * Totals one stat across all units whose stat 0 equals owner; the result is 0 when no unit
     * matches.
     */
    private static int sumStat(int owner, int stat) {
        int total = 0;
        for (int index = 0; index < units.size; index++) {
            Unit unit;
            if ((unit = (Unit) units.items[index]).getStat(0) == owner) {
                total += unit.getStat(stat);
            }
        }
        return total;
    }

    private static Unit findWaitingUnit() {
        for (int index = 0; index < units.size; index++) {
            Unit unit;
            // Because inputBlocked is tested inside the per-unit check, the method returns null
            // for every unit while input is blocked.
            if ((unit = (Unit) units.items[index]).type == 0 && unit.orderId == -2 && isDisabled(unit) && !inputBlocked) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Integer linear blend that truncates toward zero, e.g. from 10 to 30 at step 1 of 4 gives 10
     * + 20 * 1 / 4 = 15; steps must not be 0.
     */
    static final int interpolate(int from, int to, int step, int steps, boolean flag) {
        return from + (to - from) * step / steps;
    }

    // Builds a halo image around the opaque pixels of the source, tinted with the given color.
    private static Image createGlow(int[] pixels, int width, int height, int radius, int color, int threshold) {
        if (pixels == null) {
            return null;
        }
        // The output is larger by radius on every side, e.g. a 16x16 source with radius 4 becomes
        // 24x24.
        int outWidth = width + (radius << 1);
        int outHeight = height + (radius << 1);
        int[] out = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int srcY = y - radius;
                int srcX = x - radius;
                // The window below spans 2r by 2r source pixels, four times this value, so the
                // averaged alpha can go above 255 and packColor caps it.
                int area = radius * radius;
                int sum = 0;
                int red = redOf(color);
                int green = greenOf(color);
                int blue = color & 0xff;
                int pixel;
                // Source pixels with alpha above threshold become fully opaque in the glow color;
                // every other pixel takes its alpha from the summed alpha of nearby source pixels.
                if (srcX >= 0 && srcX < width && srcY >= 0 && srcY < height
                        && alphaOf(pixels[srcY * width + srcX]) > threshold) {
                    pixel = 0xff000000 | color;
                } else {
                    for (int row = srcY - radius; row < srcY + radius; row++) {
                        for (int col = srcX - radius; col < srcX + radius; col++) {
                            if (row >= 0 && row < height && col >= 0 && col < width) {
                                sum += alphaOf(pixels[row * width + col]);
                            }
                        }
                    }
                    pixel = packColor(sum / area, red, green, blue);
                }
                out[y * outWidth + x] = pixel;
            }
        }
        // The true argument keeps the per-pixel alpha so the halo fades over what is drawn beneath
        // it.
        return Image.createRGBImage(out, outWidth, outHeight, true);
    }

    private static int alphaOf(int color) {
        // The unsigned shift yields 0..255 even when the int is negative because its top bit is
        // set.
        return color >>> 24;
    }

    private static int redOf(int color) {
        return color >> 16 & 0xff;
    }

    private static int greenOf(int color) {
        return color >> 8 & 0xff;
    }

    private static int blueOf(int color) {
        return color & 0xff;
    }

    /**
     * Caps each channel at 255 before packing, e.g. alpha 300 is stored as 255; only the upper
     * bound is checked.
     */
    private static int packColor(int alpha, int red, int green, int blue) {
        if (alpha > 255) {
            alpha = 255;
        }
        if (red > 255) {
            red = 255;
        }
        if (green > 255) {
            green = 255;
        }
        if (blue > 255) {
            blue = 255;
        }
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    public static void assignConnectedUnits() {
        Unit leader;
        if ((leader = findUnit(leaderId)) == null) {
            return;
        }
        area.clear();
        // The fill spans all regions and starts with fresh marks; the leader's own tile is not
        // marked first, so it joins the list only when reached back from a neighbour.
        floodFill(area, tileAt(leader.row, leader.col), -1, true);
        for (int index = 0; index < units.size; index++) {
            Unit unit;
            // Each live structure of the leader's group inside the connected area is linked to the
            // leader, and setMode runs once for every such structure.
            if ((unit = (Unit) units.items[index]).isStructure() && unit.getGroup() == leaderId && !unit.isDestroyed()
                    && area.indexOf(tileAt(unit.row, unit.col), 0) != -1) {
                unit.linkedUnit = leader;
                setMode(30, false);
            }
        }
    }

    /**
     * Recursive depth-first fill across the six neighbours. Tiles with region -1 act as walls, and
     * region -1 as an argument accepts any region. Only the outermost call clears marks, so the
     * recursive calls share one visited set, and recursion depth grows with the size of the filled
     * area.
     */
    private static void floodFill(ObjectList result, Tile start, int region, boolean reset) {
        if (reset) {
            clearMarks(marks);
        }
        int row = start.row;
        int col = start.col;
        for (int dir = 0; dir < 6; dir++) {
            neighbourCell(row, col, dir, cellBuffer);
            Tile next;
            if ((next = tileAt(cellBuffer[0], cellBuffer[1])).region != -1 && (region == -1 || next.region == region)
                    && !isMarked(marks, next)) {
                result.add(next);
                mark(next, marks);
                floodFill(result, next, region, false);
            }
        }
    }

    private static void idleActiveUnits() {
        for (int index = 0; index < units.size; index++) {
            Unit unit;
            // Puts every enabled friendly mobile unit outside group 4 into state 6; structures and
            // disabled units keep their state.
            if (!isDisabled(unit = (Unit) units.items[index]) && unit.getGroup() != 4 && !unit.isStructure() && unit.isFriendly()) {
                unit.setState(6);
            }
        }
    }

    private static void resetSlots(boolean cleared) {
        for (int index = 0; index < slotFlags.length; index++) {
            // Passing true clears every flag; passing false sets them all.
            slotFlags[index] = !cleared;
        }
    }

    /**
     * Gathers copies of the portals linked to this tile into the shared candidates list and picks
     * one at random, or returns null if none qualify. Callers get copies, so changing one leaves
     * portalTiles as it was.
     */
    public static Tile randomLinkedTile(Tile tile, boolean checkRequirement) {
        candidates.clear();
        for (int index = 0; index < portalTiles.length; index++) {
            Tile portal = portalTiles[index];
            // A requirement of -1, or checkRequirement false, skips the isAllowed test entirely.
            int requirement = checkRequirement ? portal.requirement : -1;
            if (portal.linkId == tile.id && (requirement == -1 || isAllowed(requirement, tile.getOwner() == localPlayer))) {
                candidates.add(portalTiles[index].copy());
            }
        }
        if (candidates.size > 0) {
            int pick = Utils.random(0, candidates.size);
            return (Tile) candidates.items[pick];
        }
        return null;
    }

    public static boolean hasSeveralArmed(int row, int col, boolean friendly) {
        int count = 0;
        Tile tile;
        for (Unit unit = (tile = tileAt(row, col)).firstUnit(); unit != null; unit = tile.nextUnit()) {
            // Counts armed units (stat 8 above 0): on the friendly side structures are left out,
            // on the hostile side they are counted. The result is true from two armed units
            // upward.
            if ((friendly && unit.isFriendly() && !unit.isStructure() || !friendly && !unit.isFriendly()) && unit.getStat(8) > 0) {
                count++;
            }
        }
        if (count > 1) {
            return true;
        }
        return false;
    }

    private static boolean hasFriendlyUnit(Tile tile) {
        Unit unit = tile.firstUnit();
        do {
            // The null test covers an empty tile on the first pass of the do-while, so an empty
            // tile gives false.
            if (unit != null && unit.isFriendly()) {
                return true;
            }
        } while ((unit = tile.nextUnit()) != null);
        return false;
    }

    private static Unit findStructure(int row, int col) {
        Tile tile;
        Unit unit = (tile = tileAt(row, col)).firstUnit();
        do {
            // Same null guard as above: an empty tile returns null.
            if (unit != null && unit.isStructure()) {
                return unit;
            }
        } while ((unit = tile.nextUnit()) != null);
        return null;
    }

    private static void selectFirstUnitAt(int row, int col, boolean friendly, int type) {
        selectUnitAt(row, col, friendly, 0, type);
    }

    /**
     * position counts only units that match type and side; e.g. position 1 picks the second match.
     * If there are fewer matches, nothing is selected.
     */
    private static void selectUnitAt(int row, int col, boolean friendly, int position, int type) {
        int found = 0;
        int count = collectUnitsAt(row, col, tileUnits);
        for (int index = 0; index < count; index++) {
            Unit unit;
            if ((unit = (Unit) tileUnits.items[index]).type == type && unit.isFriendly() == friendly) {
                if (found == position) {
                    // Units of other types are selected inside a begin/end action pair, with an
                    // event added only for friendly ones.
                    if (type != 0) {
                        if (friendly) {
                            addEvent(58, 1);
                        }
                        beginAction();
                        selectUnit(unit);
                        endAction();
                        return;
                    }
                    // Type-0 selection is skipped while input is blocked or a menu is open;
                    // otherwise the current selection is applied before mode 17 and the new pick.
                    if (!inputBlocked && !menuOpen) {
                        applySelection(selectedId);
                        addEvent(52, 1);
                        changeMode(17, false, true);
                        beginAction();
                        selectUnit(unit);
                    }
                    return;
                }
                found++;
            }
        }
    }

    /**
     * A building value of -1 means no building; with smallOnly set, only ids below 5 count.
     */
    public static boolean hasBuilding(Tile tile, boolean smallOnly) {
        if (smallOnly) {
            if (tile.building != -1 && tile.building < 5) {
                return true;
            }
            return false;
        }
        if (tile.building != -1) {
            return true;
        }
        return false;
    }

    public static boolean exploreAround(int row, int col, int range) {
        boolean explored = false;
        // A list of its own, since the recursive call below would otherwise refill the one
        // being walked.
        ObjectList around = neighboursOf(row, col, new ObjectList(), range);
        for (int index = 0; index < around.size; index++) {
            Tile tile;
            if (!(tile = (Tile) around.items[index]).isExplored()) {
                explored = true;
                // Each newly explored tile that holds units opens one more ring around itself
                // through the recursive call.
                tile.explore(1);
                if (tile.isOccupied()) {
                    exploreAround(tile.row, tile.col, 1);
                }
                tile.visible = true;
                // This runs after the recursion has finished, because the recursive call also
                // refills the shared area list.
                neighboursOf(tile.row, tile.col, area, 1);
                for (int next = 0; next < area.size; next++) {
                    ((Tile) area.items[next]).visible = true;
                }
            }
        }
        // The map is redrawn once at the end, and only when at least one tile was newly explored.
        if (explored) {
            mapChanged = true;
            refreshMap(true);
        }
        return explored;
    }

    public static final boolean overlaps(int x, int y, int left, int top, int width, int height) {
        // Widens the rectangle on every side by the larger tile dimension, e.g. with 32x16 tiles x
        // = -20 still overlaps left = 0, because -20 + 32 > 0.
        int margin = Utils.max(tileWidth, tileHeight);
        if (x + margin > left && x - margin < left + width && y + margin > top && y - margin < top + height) {
            return true;
        }
        return false;
    }

    /**
     * The new tile inherits the old tile's terrain, claim, position and flags. Move cost and
     * building level carry over only when the region is not -1; otherwise the new tile keeps its
     * own values.
     */
    public static final void replaceTile(int row, int col, Tile tile) {
        Tile old = tiles[row][col];
        tile.terrain = old.terrain;
        tile.claimedBy = old.claimedBy;
        tile.elevation = old.elevation;
        tile.row = row;
        tile.col = col;
        tile.flags = old.flags;
        tile.region = old.region;
        tile.decoration = old.decoration;
        if (tile.region != -1) {
            tile.moveCost = old.moveCost;
            tile.buildingLevel = old.buildingLevel;
        }
        tiles[row][col] = tile;
        refreshTile(row, col);
    }

    public static final void setBuilding(int row, int col, int building, int level) {
        tiles[row][col].setBuilding(building);
        tiles[row][col].buildingLevel = level;
        refreshTile(row, col);
    }

    private static boolean isExplored(int row, int col) {
        return tiles[row][col].isExplored();
    }

    private static void screenToCell(int x, int y, int[] out) {
        // Adding half a tile height rounds to the nearest row, e.g. with 16-pixel rows and cameraY
        // 0, y = 10 gives (10 + 8) / 16 = row 1.
        int row = (y + cameraY + tileHeight / 2) / tileHeight;
        // odd rows are shifted by half a tile
        int col = (x + cameraX + (1 - row % 2) * tileWidth / 2) / tileWidth;
        out[0] = row;
        out[1] = col;
    }

    public static final Tile tileAt(int row, int col) {
        if (isInside(row, col)) {
            return tiles[row][col];
        }
        return null;
    }

    static void cellToScreen(int row, int col, int[] out) {
        out[0] = worldX(row, col) - cameraX;
        out[1] = row * tileHeight - cameraY;
    }

    private static int screenX(int row, int col) {
        return worldX(row, col) - cameraX;
    }

    private static int screenY(int row, int col) {
        return row * tileHeight - cameraY;
    }

    static int toScreenX(int x) {
        return x - cameraX;
    }

    static int toScreenY(int y) {
        return y - cameraY;
    }

    static void screenToWorld(int x, int y, int[] out) {
        out[0] = x + cameraX;
        out[1] = y + cameraY;
    }

    static int worldX(int row, int col) {
        // For example, with 32-pixel tiles, row 3, col 2 lies at 64 + 32 * 1 / 2 = 80.
        return col * tileWidth + tileWidth * (row % 2) / 2;
    }

    static int worldY(int row) {
        return row * tileHeight;
    }

    /**
     * Returns 0 when both ends are the same cell and Integer.MAX_VALUE when findPath fails.
     * Otherwise it returns either the number of tiles in the shared path list or, with byCost, the
     * sum of their move costs.
     */
    private static int pathLength(int fromRow, int fromCol, int toRow, int toCol, int flags, boolean byCost) {
        if (fromRow == toRow && fromCol == toCol) {
            return 0;
        }
        if (!findPath(path, fromRow, fromCol, toRow, toCol, -1, 0, false, 0, false)) {
            return Integer.MAX_VALUE;
        }
        if (byCost) {
            int total = 0;
            for (int index = 0; index < path.size; index++) {
                total += ((Tile) path.items[index]).moveCost;
            }
            return total;
        }
        return path.size;
    }

    private static int distanceToTile(Unit unit, Tile tile) {
        return stepCount(unit.row, unit.col, tile.row, tile.col);
    }

    static final int distanceBetween(Unit unit, Unit other) {
        return stepCount(unit.row, unit.col, other.row, other.col);
    }

    /**
     * Walks one cell at a time in the direction directionTowards chooses and counts the steps, so
     * the cost grows with distance; it also overwrites cellBuffer.
     */
    private static int stepCount(int fromRow, int fromCol, int toRow, int toCol) {
        int steps = 0;
        while (fromRow != toRow || fromCol != toCol) {
            directionOffset(fromRow, directionTowards(fromRow, fromCol, toRow, toCol), cellBuffer);
            fromRow += cellBuffer[0];
            fromCol += cellBuffer[1];
            steps++;
        }
        return steps;
    }

    public static final boolean isCellVisible(int row, int col) {
        int x = worldX(row, col);
        // Tests the cell against a fixed 320x240 view, widened by the overlaps margin.
        return overlaps(x, row * tileHeight, cameraX, cameraY, 320, 240);
    }

    /**
     * The outermost ring and everything outside the map count as edge; expandSearch never enters
     * these cells, which also keeps its tiles[][] indexing inside the array.
     */
    static boolean isOnEdge(int row, int col) {
        if (row >= 1 && row < rowCount - 1 && col >= 1 && col < colCount - 1) {
            return false;
        }
        return true;
    }

    private static boolean isInterior(int row, int col) {
        // True only for cells more than four rows and columns away from every border.
        if (row > 4 && row < rowCount - 4 && col > 4 && col < colCount - 4) {
            return true;
        }
        return false;
    }

    private static boolean isInside(int row, int col) {
        if (row >= 0 && row < rowCount && col >= 0 && col < colCount) {
            return true;
        }
        return false;
    }

    /**
     * Checks against areaRows/areaCols, which are stored separately from the map's
     * rowCount/colCount.
     */
    static boolean isInsideArea(int row, int col) {
        if (row >= 0 && row < areaRows && col >= 0 && col < areaCols) {
            return true;
        }
        return false;
    }

    /**
     * Performs one expansion step of the path search. Each inner neighbour that meets minCost, is
     * in neither mark set and passes the mask is marked open with the current cell as its parent.
     * An already marked tile keeps the parent it was first given.
     */
    private static void expandSearch(int row, int col, int targetRow, int targetCol, int minCost, int owner, int mask,
            boolean strictTarget) {
        for (int dir = 0; dir < 6; dir++) {
            directionOffset(row, dir, cellBuffer);
            int nextRow = row + cellBuffer[0];
            int nextCol = col + cellBuffer[1];
            if (!isOnEdge(nextRow, nextCol)) {
                Tile tile;
                boolean isTarget = (tile = tiles[nextRow][nextCol]).row == targetRow && tile.col == targetCol;
                // the target tile is accepted even when blocked unless strictTarget is set
                if (tile.moveCost >= minCost && !isMarked(marks, tile) && !isMarked(closedMarks, tile)
                        && (passes(tile, mask, owner) || isTarget && !strictTarget)) {
                    tile.parent = tiles[row][col];
                    mark(tile, marks);
                }
            }
        }
    }

    /**
     * Sorts the tile's units into own and other by comparing their group with owner, then applies
     * the mask bits: 1 other friendly, 2 other hostile, 4 other structure, 0x10 own friendly, 8
     * own hostile, 0x20 own structure, and 0x40 requires the tile owner to be unset, the same or
     * allied.
     */
    static boolean passes(Tile tile, int mask, int owner) {
        boolean otherFriendly = false;
        boolean otherHostile = false;
        boolean otherStructure = false;
        boolean ownHostile = false;
        boolean ownFriendly = false;
        boolean ownStructure = false;
        boolean ownerMatches = false;
        boolean result = true;
        Unit unit = tile.firstUnit();
        int tileOwner = tile.getOwner();
        // An owner of -1 on either side counts as a match, e.g. mask 0x40 passes on an unowned
        // tile whoever moves.
        if (owner == -1 || tileOwner == -1 || tileOwner == owner || areAllied(owner, tileOwner)) {
            ownerMatches = true;
        }
        for (; unit != null; unit = tile.nextUnit()) {
            if (unit.isStructure()) {
                if (owner != unit.getGroup()) {
                    otherStructure = true;
                } else {
                    ownStructure = true;
                }
            } else if (unit.isFriendly()) {
                if (owner != unit.getGroup()) {
                    otherFriendly = true;
                } else {
                    ownFriendly = true;
                }
            } else if (owner != unit.getGroup()) {
                otherHostile = true;
            } else {
                ownHostile = true;
            }
        }
        // Bit 1 is tested first while result is still true, so assigning here has the same effect
        // as the ands that follow; a mask of 0 always passes.
        if ((mask & 1) != 0) {
            result = !otherFriendly;
        }
        if ((mask & 2) != 0) {
            result = result && !otherHostile;
        }
        if ((mask & 4) != 0) {
            result = result && !otherStructure;
        }
        if ((mask & 0x10) != 0) {
            result = result && !ownFriendly;
        }
        if ((mask & 8) != 0) {
            result = result && !ownHostile;
        }
        if ((mask & 0x20) != 0) {
            result = result && !ownStructure;
        }
        if ((mask & 0x40) != 0) {
            result = result && ownerMatches;
        }
        return result;
    }

    public static final ObjectList neighboursOf(int row, int col, ObjectList list, int range) {
        collectNeighbours(row, col, list, range, true);
        return list;
    }

    /**
     * out needs six slots, one per direction; slots for cells off the map are set to null.
     */
    private static void fillNeighbours(int row, int col, Tile[] out) {
        for (int dir = 0; dir < 6; dir++) {
            neighbourCell(row, col, dir, cellBuffer);
            if (isInside(cellBuffer[0], cellBuffer[1])) {
                out[dir] = tileAt(cellBuffer[0], cellBuffer[1]);
            } else {
                out[dir] = null;
            }
        }
    }

    public static final void claimArea(int row, int col, int range, Unit unit) {
        // Reuses the shared area list. The start tile is claimed even if someone already holds it,
        // while neighbours are claimed only when unclaimed.
        ObjectList claimed = area;
        area.clear();
        claimed.add(tiles[row][col]);
        claimTile(row, col, unit);
        updateTile(tiles[row][col]);
        // This single pass claims just the ring directly around the start tile.
        for (int pass = 0; pass < 1; pass++) {
            // The size is read before the loop, so tiles added during the pass are not expanded in
            // that same pass.
            int count = claimed.size;
            for (int index = 0; index < count; index++) {
                Tile tile = (Tile) claimed.items[index];
                for (int dir = 0; dir < 6; dir++) {
                    neighbourCell(tile.row, tile.col, dir, cellBuffer);
                    if (isInside(cellBuffer[0], cellBuffer[1]) && !claimed.contains(tiles[cellBuffer[0]][cellBuffer[1]])
                            && tileAt(cellBuffer[0], cellBuffer[1]).claimedBy == null) {
                        claimed.add(tiles[cellBuffer[0]][cellBuffer[1]]);
                        claimTile(cellBuffer[0], cellBuffer[1], unit);
                        updateTile(tiles[cellBuffer[0]][cellBuffer[1]]);
                    }
                }
            }
        }
    }

    private static void claimTile(int row, int col, Unit unit) {
        claim(tileAt(row, col), unit);
    }

    private static void claim(Tile tile, Unit unit) {
        tile.claimedBy = unit;
        // Each claimed tile sets the claimer's stat 27 to 1.
        unit.setStat(27, 1);
    }

    private static void neighbourCell(int row, int col, int dir, int[] out) {
        // The offset is looked up with the row because, on this staggered grid, it differs with
        // the row.
        directionOffset(row, dir, out);
        out[0] += row;
        out[1] += col;
    }

    /**
     * Clamps the neighbour onto the map, so a step off the border returns a border tile, e.g. row
     * 0 stepping to row -1 yields row 0, possibly the starting cell itself.
     */
    public static final Tile clampedNeighbour(int row, int col, int dir) {
        directionOffset(row, dir, cellBuffer);
        int nextRow = row + cellBuffer[0];
        int nextCol = col + cellBuffer[1];
        if (nextRow < 0) {
            nextRow = 0;
        }
        if (nextRow > rowCount - 1) {
            nextRow = rowCount - 1;
        }
        if (nextCol < 0) {
            nextCol = 0;
        }
        if (nextCol > colCount - 1) {
            nextCol = colCount - 1;
        }
        return tileAt(nextRow, nextCol);
    }

    /**
     * Returns the first neighbour, in direction order, that is on the map, has a positive move
     * cost and is not blocked; it returns null when there is none.
     */
    public static final Tile findOpenNeighbour(int row, int col) {
        for (int dir = 0; dir < 6; dir++) {
            neighbourCell(row, col, dir, cellBuffer);
            Tile tile;
            if ((tile = tileAt(cellBuffer[0], cellBuffer[1])) != null && tile.moveCost > 0
                    && !isBlocked(cellBuffer[0], cellBuffer[1])) {
                return tile;
            }
        }
        return null;
    }

    private static Tile linkedTile(int id, boolean copy) {
        for (int index = 0; index < portalTiles.length; index++) {
            if (portalTiles[index].id == id) {
                // With copy set the caller gets a separate tile; otherwise it gets the stored
                // portal itself.
                return copy ? portalTiles[index].copy() : portalTiles[index];
            }
        }
        return null;
    }

    public static void centerOn(Tile tile) {
        focusTile(tile, true);
    }
}
