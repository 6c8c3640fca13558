import javax.microedition.lcdui.Graphics;

public final class UnitAI
{
    static final boolean workerSearchTile(Unit unit, boolean determine_for_self, boolean can_build)
    {
        Tile tile;
        boolean done = false;

        // Try the neighbour of the current tile first
        Tile current = MapUtil.getTileAt(unit.col, unit.row);

        // Moving to a neighbour (or the tile itself) needs the current tile to be reachable. When
        // this fails, the buffered tiles are searched.
        if((tile = MapUtil.pickRandomImprovement(current)) != null &&
                UnitAI.isTileReachable(current, unit))
        {
            unit.startImprovement(tile);
            done = true;
        }

        // Found tile
        if(done)
        {
            return true;
        }

        // Max search dist for non worked tile
        byte search_radius = MainCanvas.searchParams[0];
        new StringBuffer().append("Worker search nonimproved tile (search dist = ").append(search_radius).append(")");

        GameUtil.countOwnedTiles(unit.stats[0]);

        // Remove unsafe and far away tiles
        for(int i = 0; i < MainCanvas.tileBuffer.size; /* nada */)
        {
            tile = (Tile) MainCanvas.tileBuffer.elements[i];

            if(MapUtil.pickRandomImprovement(tile) != null &&
                    UnitAI.isTileReachable(tile, unit) &&
                    (!determine_for_self || MapUtil.isMoveReady(tile, can_build)) &&
                    (search_radius == -1 || MapUtil.distanceToTile(unit, tile) <= search_radius))
            {
                // Check next tile
                i++;
            }
            else
            {
                // Remove tile
                MainCanvas.tileBuffer.removeAt(i);
            }
        }

        // No candidate tiles
        if(MainCanvas.tileBuffer.size < 1)
        {
            return false;
        }

        // Sort tiles
        for(boolean sorted = false; !sorted;)
        {
            sorted = true;

            for(int i = 0; i < MainCanvas.tileBuffer.size - 1; i++)
            {
                Tile thisTile = (Tile) MainCanvas.tileBuffer.elements[i];
                Tile nextTile = (Tile) MainCanvas.tileBuffer.elements[i + 1];
                int thisDist = MapUtil.distanceToTile(unit, thisTile);
                int nextDist = MapUtil.distanceToTile(unit, nextTile);

                if(nextDist < thisDist)
                {
                    // Sort
                    MainCanvas.tileBuffer.setAt(nextTile, i);
                    MainCanvas.tileBuffer.setAt(thisTile, i + 1);
                    sorted = false;
                }
            }
        }

        // Go to tile
        for(int i = 0; i < MainCanvas.tileBuffer.size; i++)
        {
            if((tile = (Tile) MainCanvas.tileBuffer.elements[i]) != null)
            {
                // Has way to tile
                if(
                        MainCanvas.findUnitPath(unit.path, unit.col, unit.row, tile.tileX, tile.tileY, unit.stats[0], true) &&
                                unit.path.size <= MapUtil.distanceToTile(unit, tile))
                {
                    // Go improve tile
                    if(unit.resumePath())
                    {
                        new StringBuffer().append("Worker go to tile <").append(tile.tileX).append(";").append(tile.tileY)
                                .append("> ");
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns true if bit 0 of the player's flags is clear.
     */
    public static boolean isAtPeace(int player)
    {
        // Bit 0 set means war. declareWar sets this bit and makePeace clears it.
        if((MainCanvas.playerFlags[player] & 1) == 0)
        {
            return true;
        }

        return false;
    }

    // Finds a garrison for every city of the current player that has none, or orders production if no unit is found.
    static final void garrisonCities()
    {
        int i = 0;

        while(i < MainCanvas.units.size)
        {
            Unit city = (Unit) MainCanvas.units.elements[i];

            if(city.stats[0] == MainCanvas.currentPlayer)
            {
                Unit garrison = null;

                if(city.kind == 0 && city.garrisonLink == null)
                {
                    new StringBuffer().append("City ").append(city).append(" without garrison");

                    garrison = MainCanvas.findUnitOfType(city, MainCanvas.currentPlayer, 1, Integer.MAX_VALUE);

                    if(garrison == null)
                    {
                        garrison = MainCanvas.findUnitOfType(city, MainCanvas.currentPlayer, 2, Integer.MAX_VALUE);
                    }

                    if(garrison != null)
                    {
                        // A unit already standing in the city joins it directly; any other unit
                        // must first have a path there.
                        if(garrison.col == city.col &&
                                garrison.row == city.row)
                        {
                            new StringBuffer().append(garrison).append(" now is garrison in ").append(city);
                            garrison.garrisonIn(city, false);
                        }
                        else if(GameUtil.findPath(garrison.path, garrison.col, garrison.row, city.col, city.row))
                        {
                            // Send unit to city
                            new StringBuffer().append("Send unit ").append(garrison).append(" to garrison in city ").append(city);
                            garrison.resumePath();
                        }
                    }
                    else if (city.production == null || !city.production.isMilitary())
                    {
                        // No near units. Produce some
                        MainCanvas.cancelProduction(city, true);
                        AiPlanner.startMeleeProduction(city);
                    }
                }
            }

            i++;
        }
    }

    /**
     * Candidates are the other military units of the same type that are not busy and are not
     * cities. Only the nearest one is tried: if it has no path, false is returned even when others
     * could reach.
     */
    static final boolean findGuardUnit(Unit unit)
    {
        new StringBuffer().append("Find unit for guard unit ").append(unit);

        // tileBuffer is shared and reused here as a unit list, so whatever it held before is lost.
        MainCanvas.tileBuffer.clear();

        // Add all units of same type
        for(int i = 0; i < MainCanvas.units.size; i++)
        {
            Unit candidate = (Unit) MainCanvas.units.elements[i];

            if(candidate != unit && GameUtil.sameOwner(candidate, unit) && candidate.isMilitary() && !candidate.isBusy() && !candidate.isCity())
            {
                MainCanvas.tileBuffer.add(candidate);
            }
        }

        // Find nearest
        int minDist = Integer.MAX_VALUE;
        Unit nearest = null;

        for(int i = 0; i < MainCanvas.tileBuffer.size; i++)
        {
            Unit candidate = (Unit) MainCanvas.tileBuffer.elements[i];
            int dist = MainCanvas.distance(unit, candidate);

            if(dist < minDist)
            {
                minDist = dist;
                nearest = candidate;
            }
        }

        // Get nearest unit
        if(nearest != null &&
                GameUtil.findPath(
                        nearest.path,
                        nearest.col, nearest.row,
                        unit.col, unit.row))
        {
            new StringBuffer().append("Guard find: ").append(nearest);
            nearest.resumePath();
            return true;
        }

        return false;
    }

    public static boolean isResettableScreen(int screen)
    {
        // Only ids 6, 26, 30 and 35 count. resetScreenIfDone depends on this same set.
        if(screen == 26 ||
                screen == 30 ||
                screen == 6 ||
                screen == 35)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static int partitionRangedUnits(int offset)
    {
        // This moves every kind-1 unit of class 2 to the front block starting at offset, preserving
        // the order found, and returns the index just past the block. The search here begins at
        // offset itself.
        for(int i = offset; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.elements[i];

            if(unit.kind == 1 && unit.isRanged())
            {
                Unit displaced = (Unit) MainCanvas.readyUnits.elements[offset];

                MainCanvas.readyUnits.setAt(unit, offset);
                MainCanvas.readyUnits.setAt(displaced, i);
                offset++;
            }
        }

        return offset;
    }

    static final boolean isTileReachable(Tile tile, Unit unit)
    {
        if(MainCanvas.isOwnLand(tile, unit) && !tile.hasCity() && !MapUtil.hasOtherMatch(tile, 1, 1, unit) && !tile.isImprovement())
        {
            return true;
        }

        return false;
    }

    private static int partitionFastUnits(int offset)
    {
        // The search starts at offset, so a unit already sitting there joins the block.
        for(int i = offset; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.elements[i];

            if(unit.kind == 1 && unit.isFast())
            {
                Unit displaced = (Unit) MainCanvas.readyUnits.elements[offset];

                MainCanvas.readyUnits.setAt(unit, offset);
                MainCanvas.readyUnits.setAt(displaced, i);
                offset++;
            }
        }

        return offset;
    }

    // Picks random tiles away from the map edge until one passes the checks and is reachable,
    // then moves the unit.
    static final void moveUnitRandomly(Unit unit)
    {
        int col;
        int row;
        Tile tile;

        do
        {
            // Coordinates come from 1..size-2, which keeps the outermost ring of the map out of
            // the draw. The loop repeats until a tile qualifies, so it does not end if no tile on
            // the map does.
            row = MainCanvas.randomInt(1, MainCanvas.mapHeight - 2);
            col = MainCanvas.randomInt(1, MainCanvas.mapWidth - 2);
            tile = MapUtil.getTileAt(col, row);
        }
        // The draw is repeated while the unit stands on the tile, while the tile holds units, or
        // while the tile cannot be reached.
        while(tile.units.contains(unit) ||
                tile.hasUnits() ||
                !GameUtil.findPath(unit.path, unit.col, unit.row, col, row));

        unit.resumePath();
    }

    // Marks the player as met if needed and sets bit 0 of its flags.
    static final void declareWar(int player)
    {
        if(!AiPlanner.isPlayerMet(player))
        {
            AiPlanner.markMetPlayer(player);
        }

        // The met mark is made before the flag bit is set, and each call also bumps spawnCount.
        MainCanvas.playerFlags[player] |= 1;
        MainCanvas.spawnCount++;

        MainCanvas.notifyEvent(25, false);
    }

    // Returns the first unit on the same tile that is of the same type and still has moves.
    static final Unit findOwnUnitOnTile(Unit unit)
    {
        Tile tile = MapUtil.getTileAt(unit.col, unit.row);
        Unit other = tile.firstUnit();

        do
        {
            if(other != null && GameUtil.sameOwner(unit, other) && other.isMilitary())
            {
                return other;
            }
        }
        while((other = tile.nextUnit()) != null);

        return null;
    }

    public static final void drawMap(Graphics g, int left, int top, int width, int height, boolean marked_tiles_only)
    {
        // Draw tiles
        for(int i = 0; i < MainCanvas.mapWidth; i++)
        {
            for(int j = 0; j < MainCanvas.mapHeight; j++)
            {
                Tile tile = MainCanvas.tiles[i][j];

                // Skip missing tiles, and unmarked ones when only marked tiles are drawn
                if(tile == null || (marked_tiles_only && !tile.marked && !tile.citySite))
                {
                    continue;
                }

                int tx, ty;

                // Without Graphics, coordinates are plain map pixels and sprites go to the
                // off-screen path in drawSprite.
                if(g != null)
                {
                    MapUtil.cellToPixel(i, j, MainCanvas.screenCoords);
                    tx = MainCanvas.screenCoords[0];
                    ty = MainCanvas.screenCoords[1];
                }
                else
                {
                    tx = MapUtil.cellToPixelX(i, j);
                    ty = i * MainCanvas.tileHeight;
                }

                // Tiles are culled with a sprite-sized margin, so tiles partly outside the view
                // rectangle are still drawn.
                int margin = MainCanvas.spriteSize(MainCanvas.tileWidth, MainCanvas.tileHeight);

                if((tx + margin) > left &&
                        (tx - margin) < (left + width) &&
                        (ty + margin) > top &&
                        (ty - margin) < (top + height))
                {
                    drawSprite(g, MainCanvas.unitSprites[tile.frame], tile.facing, tx, ty, 0);

                    if(tile.overlayFrame != -1)
                    {
                        drawSprite(g, MainCanvas.unitSprites[tile.overlayFrame], tile.facing, tx, ty, 0);
                    }

                    // Draw contour
                    if(tile.citySite && MainCanvas.selectedUnit != null && MainCanvas.selectedUnit.isSettler())
                    {
                        // Draw selection
                        drawSprite(g, MainCanvas.unitSprites[12], 0, tx, ty, 0);
                    }

                    // Draw units on tile
                    for(int z = 0; z < MainCanvas.units.size; z++)
                    {
                        Unit tileUnit = (Unit) MainCanvas.units.elements[z];

                        // Only kind 0 units (cities) standing on this tile are drawn. Units with
                        // next action or action 9 are drawn only when selected.
                        if(tileUnit.col == tile.tileX && tileUnit.row == tile.tileY && ((tileUnit.nextAction != 9 && tileUnit.action != 9) || tileUnit.selected) && tileUnit.kind == 0)
                        {
                            // attributes[1] selects the frame: below 6 gives 0, 6..10 gives 1, and
                            // 11 or more gives 2.
                            drawSprite(g, MainCanvas.unitSprites[tileUnit.frame], tileUnit.stats[1] < 6 ? 0 : tileUnit.stats[1] < 11 ? 1 : 2, tx, ty, 0);
                        }
                    }

                    // Draw edge flags
                    for(int k = 0; k < 6; k++)
                    {
                        if(tile.ownerCity != null)
                        {
                            short owner = tile.ownerCity.stats[0];
                            short neighbourOwner = -1;
                            short leftOwner = -1;
                            short rightOwner = -1;

                            // Tiles whose unit has owner -1 get no edge flags.
                            if(owner != -1)
                            {
                                int flag_tx, flag_ty;

                                if(g != null)
                                {
                                    MapUtil.cellToPixel(tile.tileX, tile.tileY, MainCanvas.screenCoords);
                                    flag_tx = MainCanvas.screenCoords[0];
                                    flag_ty = MainCanvas.screenCoords[1];
                                }
                                else
                                {
                                    flag_tx = MapUtil.cellToPixelX(tile.tileX, tile.tileY);
                                    flag_ty = tile.tileX * MainCanvas.tileHeight;
                                }

                                MapUtil.translateCell(tile.tileX, tile.tileY, k, MainCanvas.screenCoords);

                                Tile next = MapUtil.getTileAt(MainCanvas.screenCoords[0], MainCanvas.screenCoords[1]);

                                if(next != null && next.ownerCity != null)
                                {
                                    neighbourOwner = next.ownerCity.stats[0];
                                }

                                // A flag edge is drawn only where this tile's owner differs from
                                // the owner across direction k. A missing tile or a tile without a
                                // unit counts as owner -1.
                                if(neighbourOwner != owner)
                                {
                                    // Adding 6 before the modulo keeps the result non-negative and
                                    // wraps around the six directions. For k=0, prev_dir is 5; for
                                    // k=5, next_dir is 0.
                                    int prev_dir = (k + 6 - 1) % 6;
                                    int next_dir = (k + 6 + 1) % 6;

                                    // Get flag ids.
                                    MapUtil.translateCell(tile.tileX, tile.tileY, prev_dir, MainCanvas.screenCoords);
                                    Tile prevTile = MapUtil.getTileAt(MainCanvas.screenCoords[0], MainCanvas.screenCoords[1]);
                                    MapUtil.translateCell(tile.tileX, tile.tileY, next_dir, MainCanvas.screenCoords);
                                    Tile nextTile = MapUtil.getTileAt(MainCanvas.screenCoords[0], MainCanvas.screenCoords[1]);

                                    if(prevTile != null && prevTile.ownerCity != null)
                                    {
                                        leftOwner = prevTile.ownerCity.stats[0];
                                    }

                                    if(nextTile != null && nextTile.ownerCity != null)
                                    {
                                        rightOwner = nextTile.ownerCity.stats[0];
                                    }

                                    // Each of the 6 edge directions owns 4 flag frames, starting
                                    // at k*4. The first frame is +1 when the previous neighbour
                                    // has the same owner, +0 when it does not. For example, k=2
                                    // with a same-owner left neighbour gives frame 9.
                                    int leftFrame = (k << 2) + ((leftOwner == owner) ? 1 : 0);
                                    // The second frame is +3 when the next neighbour has the same
                                    // owner, +2 when it does not. For example, k=2 with a foreign
                                    // right neighbour gives frame 10.
                                    int rightFrame = (k << 2) + ((rightOwner == owner) ? 3 : 2);

                                    // The variant set on sprite 11 picks the flag colour: owner 0
                                    // gets variant 1 and every other owner gets variant 0.
                                    if(tile.ownerCity.stats[0] == 0)
                                    {
                                        MainCanvas.unitSprites[11].setVariant(1);
                                    }
                                    else
                                    {
                                        MainCanvas.unitSprites[11].setVariant(0);
                                    }

                                    drawSprite(g, MainCanvas.unitSprites[11], leftFrame, flag_tx, flag_ty, 0);
                                    drawSprite(g, MainCanvas.unitSprites[11], rightFrame, flag_tx, flag_ty, 0);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Draw the selected unit on top
        if(GameLogic.hasEvent(9))
        {
            MainCanvas.selectedUnit.draw(g, MainCanvas.selectedUnit.pixelX - MainCanvas.scrollX, MainCanvas.selectedUnit.pixelY - MainCanvas.scrollY, false);
        }
    }

    // Clears the screen flag if it is set for one of the listed ids
    public static boolean resetScreenIfDone(int state)
    {
        boolean done;

        // The flag is read only for listed ids, and true is returned only when a set flag was
        // cleared.
        if(done = UnitAI.isResettableScreen(state) && MainCanvas.screenMarks[state])
        {
            MainCanvas.clearScreenFlag(state);
        }

        return done;
    }

    // Draws a turn number marker at the given point.
    private static void drawTurnCounter(Graphics g, int x, int y, int turn)
    {
        // Background
        MainCanvas.sprites[6].setVariant(0);
        MainCanvas.sprites[6].drawFrame(g, 0, x, y, 0);

        if(GameUtil.isActive(17))
        {
            int frame = 22;

            // Frame 23 replaces 22 while screen 17 is pending and active.
            if(MainCanvas.pendingScreenActive && MainCanvas.pendingScreen == 17)
            {
                frame = 23;
            }

            MainCanvas.sprites[22].drawFrame(g, frame, x, y, 0);
        }

        MainCanvas.sprites[2].drawFrame(g, 2, x, y, 0);

        // Draw turn counter
        MainCanvas.fonts[0].drawString(g, String.valueOf(turn), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Equal owners are never at war. Owner 4 always is. When one side is 0, the other side's id
     * must be at war (bit 0 set).
     */
    public static boolean areAtWar(int owner, int otherOwner)
    {
        if(owner == otherOwner)
        {
            return false;
        }
        else if(owner == 4 || otherOwner == 4)
        {
            return true;
        }
        else if(owner == 0 || otherOwner == 0)
        {
            return !UnitAI.isAtPeace(owner == 0 ? otherOwner : owner);
        }

        return false;
    }

    public static void resetScreen(int state)
    {
        new StringBuffer().append("Reset screen: ").append(state);

        MainCanvas.screenMarks[state] = false;
        MainCanvas.screenDelay = 0;
    }

    // Clears bit 0 of the flags and remembers the player.
    static final void makePeace(int player)
    {
        MainCanvas.playerFlags[player] &= ~1;
        MainCanvas.pendingSelection = player;
        MainCanvas.selectionCount++;
    }

    // Draws the selected unit's planned path as dotted lines with turn numbers.
    static void drawMovePath(Graphics g)
    {
        if(MainCanvas.movePath.size < 1)
        {
            return;
        }

        MainCanvas.fonts[0].setVariant(0);

        Tile first = (Tile) MainCanvas.movePath.elements[0];
        int unitX = MapUtil.toScreenX(MainCanvas.selectedUnit.col, MainCanvas.selectedUnit.row);
        int unitY = MapUtil.toScreenY(MainCanvas.selectedUnit.col, MainCanvas.selectedUnit.row);
        int pointX = MapUtil.toScreenX(first.tileX, first.tileY);
        int pointY = MapUtil.toScreenY(first.tileX, first.tileY);
        int spacing = 20;

        // Draw line between unit and first path point
        drawDottedLine(g, pointX, pointY, unitX, unitY, spacing);

        // Draw path
        {
            int moveCost = ((Tile) MainCanvas.movePath.elements[0]).moves;
            // Counting starts at turn 1 when the unit has pending moves left and at turn 2
            // otherwise.
            int turn = MainCanvas.selectedUnit.movesLeft > 0 ? 1 : 2;

            // A single-point path gets only the line to that point and one counter.
            if(MainCanvas.movePath.size == 1)
            {
                drawTurnCounter(g, pointX, pointY, turn);
                return;
            }

            int movePoints = 0;

            for(int i = 0; i < MainCanvas.movePath.size - 1; i++)
            {
                // Determine amount remaining at unit
                if(turn == 1)
                {
                    movePoints = MainCanvas.selectedUnit.movesLeft;
                }
                else
                {
                    movePoints = MainCanvas.selectedUnit.stats[32];
                }

                // If supply will be exhausted after moving to next destination
                // then increase turn count
                if((movePoints - moveCost) <= 0)
                {
                    // draw turn counter for next cycle
                    MainCanvas.fonts[0].drawString(g, String.valueOf(turn), pointX, pointY, Graphics.HCENTER | Graphics.VCENTER);
                    moveCost = 0;
                    turn++;
                }

                Tile next = (Tile) MainCanvas.movePath.elements[i + 1];
                pointX = MapUtil.toScreenX(next.tileX, next.tileY);
                pointY = MapUtil.toScreenY(next.tileX, next.tileY);

                moveCost += next.moves;

                // draw path segment
                Tile prev = (Tile) MainCanvas.movePath.elements[i];
                drawDottedLine(g, pointX, pointY, MapUtil.toScreenX(prev.tileX, prev.tileY),
                    MapUtil.toScreenY(prev.tileX, prev.tileY), spacing);

                // The last segment is drawn together with its turn marker, and the method returns
                // there.
                if(i == MainCanvas.movePath.size - 2)
                {
                    // Show turn counter for last path point
                    drawTurnCounter(g, pointX, pointY, turn);
                    return;
                }
            }
        }
    }

    private static int partitionCities(int offset)
    {
        // Cities are the kind 0 units, gathered from offset on.
        for(int i = offset; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.elements[i];

            if(unit.kind == 0)
            {
                Unit displaced = (Unit) MainCanvas.readyUnits.elements[offset];

                MainCanvas.readyUnits.setAt(unit, offset);
                MainCanvas.readyUnits.setAt(displaced, i);
                offset++;
            }
        }

        return offset;
    }

    static final boolean canStepOnTile(Unit unit)
    {
        return isTileSafeForUnit(unit, MapUtil.getTileAt(unit.col, unit.row));
    }

    // Plan unit attack by order
    static final void planUnitAttack(Unit unit)
    {
        int[] dist = new int[MainCanvas.units.size];

        // Calc distances
        for(int j = 0; j < MainCanvas.units.size; j++)
        {
            Unit other = (Unit) MainCanvas.units.elements[j];

            // -1 marks a unit as never targetable. This covers units of owners not at war with
            // this one and non-city units that are garrisoned or sit on a city tile.
            if(!UnitAI.areAtWar(unit.stats[0], other.stats[0]))
            {
                dist[j] = -1;
            }
            else if(!other.isCity() && (other.garrisonLink != null || MapUtil.getTileAt(other.col, other.row).hasCity()))
            {
                dist[j] = -1;
            }
            else
            {
                dist[j] = MainCanvas.distance(unit, other);
            }
        }

        MainCanvas.readyUnits.clear();

        int inRange = 0;

        // Collect possible to attack
        for(int j = 0; j < dist.length; j++)
        {
            // The range is 1..stats[10]. Distance 0 and excluded units (-1) are left out.
            if(dist[j] > 0 && dist[j] <= unit.stats[10])
            {
                MainCanvas.readyUnits.add(MainCanvas.units.elements[j]);
                inRange++;
            }
        }

        // Nothing in range: pick the closest reachable target
        if(inRange == 0)
        {
            boolean done = false;

            do
            {
                // Find closest
                int minDist = dist[0], nearest = 0;

                for(int t = 1; t < dist.length; t++)
                {
                    // minDist starts from dist[0]. When that is -1, the first non-negative entry
                    // replaces it, so index 0 is still picked if it alone is valid.
                    if(minDist < 0 || (dist[t] < minDist && dist[t] >= 0))
                    {
                        minDist = dist[t];
                        nearest = t;
                    }
                }

                // No more units
                if(minDist < 0)
                {
                    nearest = -1;
                }

                // Target
                if(nearest != -1)
                {
                    Unit attackTarget = (Unit) MainCanvas.units.elements[nearest];
                    dist[nearest] = -1;

                    // Has path
                    if(MainCanvas.findUnitPath(unit.path, unit.col, unit.row, attackTarget.col, attackTarget.row, unit.stats[0], true))
                    {
                        done = true;
                        unit.opponent = attackTarget;

                        // Go attack
                        if(unit.opponent.isMilitary())
                        {
                            unit.moveToAttack();
                        }
                        else
                        {
                            unit.moveToCapture();
                        }

                        new StringBuffer().append("Attack unit: ").append(unit.opponent);
                    }
                }
                else
                {
                    // No unit found
                    break;
                }
            }
            while(!done);

            return;
        }

        // Sort
        orderUnitMoves(unit);

        // Attack target
        int next = 0;
        Unit target;
        boolean available = false;

        // Units are tried in list order until one lies within attributes[10] by move distance.
        // When none qualifies, available stays false and nothing happens.
        do
        {
            target = (Unit) MainCanvas.readyUnits.elements[next++];
            available = MainCanvas.moveDistance(unit, target, false) <= unit.stats[10] ? true : false;
        }
        while(!available && next < MainCanvas.readyUnits.size);

        // Has target
        if(available)
        {
            new StringBuffer().append("Target set: ").append(target);

            // Military targets are attacked; any other target makes the unit move to it instead.
            if(target.isMilitary())
            {
                unit.opponent = target;

                // Attack
                unit.moveToAttack();
                return;
            }

            // Go to target
            unit.moveToUnit(target);
        }
    }

    private static void setupObjectivesScreen()
    {
        int textId = MainCanvas.lookupTextId(MainCanvas.cellFlags[0][MainCanvas.objectiveIndex]);

        MainCanvas.setElementTextId(35, 1, textId);

        // The detail text id is taken at the same offset from 325 that textId has from 276. For
        // example, textId 280 gives 329.
        int off = textId - 276;

        MainCanvas.setElementTextId(35, 2, 325 + off);
        MainCanvas.loadElement(35, 2);

        String text = MainCanvas.getText(325 + off);
        short[] layout = MainCanvas.fonts[0].wrapText(text, MainCanvas.elementWidth, false);

        // Five lines make one page, and maxPage is the last zero-based page index. For 12 lines,
        // 12/5 = 2, giving pages 0..2.
        MainCanvas.maxPage = layout[0] / 5;

        // If the line count is a multiple of 5, the last page is empty
        if(layout[0] % 5 == 0)
        {
            // For 10 lines, 10/5 = 2 but the text fills only pages 0..1, so maxPage is lowered to
            // 1.
            MainCanvas.maxPage--;
        }

        // The first visible line follows the current page, so page 2 starts at line 10.
        MainCanvas.scrollLine = MainCanvas.page * 5;
        MainCanvas.visibleLines = 5;

        MainCanvas.storeElement(35, 2);
    }

    /**
     * Tries to move the unit next to the nearest city of the current player.
     */
    static final boolean sendUnitToNearCity(Unit unit)
    {
        new StringBuffer().append("try send unit ").append(unit).append(" to near city");
        // The neighbours of the nearest garrison-type unit are scanned. A tile is taken only if it
        // fails the city test (when the unit has moves) or the ownership test (when it has none),
        // and it must be reachable.
        Unit city = MapUtil.findNearestCity(unit, MainCanvas.currentPlayer, true, false, false);

        // A side with no city (rebels) has nowhere to go.
        if(city == null)
        {
            return false;
        }

        MapUtil.getNeighbors(city.col, city.row, MainCanvas.nearbyTiles);

        for(int k = 0; k < MainCanvas.nearbyTiles.length; k++)
        {
            if(MainCanvas.nearbyTiles[k] != null)
            {
                Tile t = MainCanvas.nearbyTiles[k];
                boolean found = unit.isMilitary() ? MapUtil.hasFinishedAction(t) : MapUtil.hasPendingAction(t);

                if(!found && GameUtil.findPath(unit.path, unit.col, unit.row, MainCanvas.nearbyTiles[k].tileX, MainCanvas.nearbyTiles[k].tileY))
                {
                    new StringBuffer().append("Unit go to city ").append(city);
                    unit.resumePath();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The order of the partition calls sets priority in readyUnits: earlier groups end up first,
     * and each call continues from the previous block's end. Kind 0 uses a single fixed order.
     * Kind 1 picks its order from attributes[34], values 1 to 4; any other value leaves the list
     * untouched.
     */
    static final void orderUnitMoves(Unit unit)
    {
        if(unit.kind == 0)
        {
            int offset = 0;
            offset = partitionRangedUnits(offset);
            offset = partitionSiegeUnits(offset);
            offset = partitionMeleeUnits(offset);
            partitionFastUnits(offset);
        }
        else if(unit.kind == 1)
        {
            switch(unit.stats[34])
            {
                case 1:
                    {
                        int offset = 0;
                        offset = partitionCities(offset);
                        offset = partitionRangedUnits(offset);
                        offset = partitionSiegeUnits(offset);
                        offset = partitionFastUnits(offset);
                        partitionMeleeUnits(offset);
                        break;
                    }

                case 2:
                    {
                        int offset = 0;
                        offset = partitionMeleeUnits(offset);
                        offset = partitionFastUnits(offset);
                        offset = partitionSiegeUnits(offset);
                        offset = partitionRangedUnits(offset);
                        partitionCities(offset);
                        break;
                    }

                case 4:
                    {
                        int offset = 0;
                        offset = partitionCities(offset);
                        offset = partitionMeleeUnits(offset);
                        offset = partitionFastUnits(offset);
                        offset = partitionSiegeUnits(offset);
                        partitionRangedUnits(offset);
                        break;
                    }

                case 3:
                    {
                        int offset = 0;
                        offset = partitionSiegeUnits(offset);
                        offset = partitionRangedUnits(offset);
                        offset = partitionCities(offset);
                        offset = partitionMeleeUnits(offset);
                        partitionFastUnits(offset);
                        break;
                    }

                default:
            }
        }
    }

    // Move to the nearest reachable border tile
    static final void sendSettlerToTile(Unit unit)
    {
        // Collect tiles
        MainCanvas.tileBuffer.clear();

        for(int col = 0; col < MainCanvas.mapWidth; col++)
        {
            for(int row = 0; row < MainCanvas.mapHeight; row++)
            {
                Tile tile = MapUtil.getTileAt(col, row);

                if(tile.citySite)
                {
                    // Every border tile on the map becomes a candidate. They are then sorted
                    // nearest first and the first one with a path wins.
                    MainCanvas.tileBuffer.add(tile);
                }
            }
        }

        // Sort tiles
        for(boolean ok = false; !ok; /* nada */)
        {
            ok = true;

            for(int i = 0; i < MainCanvas.tileBuffer.size - 1; i++)
            {
                Tile thisTile = (Tile) MainCanvas.tileBuffer.elements[i];
                Tile nextTile = (Tile) MainCanvas.tileBuffer.elements[i + 1];
                int thisDist = MapUtil.distanceToTile(unit, thisTile);
                int nextDist = MapUtil.distanceToTile(unit, nextTile);

                if(thisDist > nextDist)
                {
                    // Sort
                    MainCanvas.tileBuffer.setAt(nextTile, i);
                    MainCanvas.tileBuffer.setAt(thisTile, i + 1);
                    ok = false;
                }
            }
        }

        // Go to tile
        for(int i = 0; i < MainCanvas.tileBuffer.size; i++)
        {
            Tile tile = (Tile) MainCanvas.tileBuffer.elements[i];

            // Has way
            if(tile != null && MainCanvas.findUnitPath(unit.path, unit.col, unit.row, tile.tileX, tile.tileY, MainCanvas.currentPlayer, false))
            {
                if(unit.resumePath())
                {
                    new StringBuffer().append("Settler ").append(unit).append(" go to tile ").append(tile.tileX).append(";")
                            .append(tile.tileY);
                    return;
                }
            }
        }

        new StringBuffer().append("Settler ").append(unit).append(" can't find good tile!");
    }

    public static final void handleScreenEvent(int screen)
    {
        switch (screen)
        {
            case 0:
            {
                MainCanvas.inGame = true;
                GameUtil.restoreElementStates();

                // Widget 0x20 is enabled only when the screen was not entered from screen 0x0d.
                if (MainCanvas.previousScreen != 0x0d)
                {

                    GameUtil.setState(0x20, 2);

                }

                if (MainCanvas.showExtraPanel)
                {

                    GameUtil.setState(0x24, 2);

                }

                GameUtil.setState(0x23, 4);
                MainCanvas.screenBusy = false;
                MainCanvas.objectiveCount = MainCanvas.getObjectiveCount();
                // The view opens on the last entry.
                MainCanvas.objectiveIndex = MainCanvas.objectiveCount - 1;

                setupObjectivesScreen();

                MainCanvas.needsRedraw = true;

                break;
            }
            case 1:
            {
                MainCanvas.setWidgetFlag(8, false);
                GameUtil.setState(0x20, 2);

                // inGame stays true only when the next state is 0x0d.
                if (MainCanvas.nextScreen != 0x0d)
                {
                    MainCanvas.inGame = false;
                }

                if (MainCanvas.level == 5)
                {
                    if (MainCanvas.pendingWidgetRestore)
                    {

                        MainCanvas.setWidgetEnabled(36, 0, true);

                        MainCanvas.pendingWidgetRestore = false;
                    }
                }

                break;
            }
            case 2:
            {
                int eventKey = MainCanvas.pollKey();

                if (eventKey == 19)
                {
                    MainCanvas.leavingScreen = true;
                    MainCanvas.pendingScreen = 0x23;
                    MainCanvas.pendingScreenParam = 4;

                    GameUtil.releaseAll();
                    MainCanvas.setScreen(7, true, true);
                    return;

                } else if (eventKey == 0x12)
                {
                    MainCanvas.saveSelection(MainCanvas.lastSelection);

                    GameUtil.releaseAll();
                    MainCanvas.setScreen(0x0d, true, true);

                    return;

                } else if (eventKey == 3)
                {
                    // Previous page
                    if (MainCanvas.page > 0)
                    {
                        MainCanvas.page--;
                    }

                    MainCanvas.leavingScreen = false;

                } else if (eventKey == 4)
                {
                    // Next page
                    if (MainCanvas.page < MainCanvas.maxPage)
                    {
                        MainCanvas.page++;
                    }

                    MainCanvas.leavingScreen = false;

                } else if (eventKey == 1 || eventKey == 0x02)
                {
                    // Move to the previous or next entry
                    int previousObjectiveIndex = MainCanvas.objectiveIndex;
                    int addValue = 0;

                    if (eventKey == 1)
                    {
                        // (byte)0xff widens to -1, so key 1 steps one entry back and key 2 steps
                        // one forward.
                        addValue = (byte)0xff;

                    } else if (eventKey == 0x02)
                    {
                        addValue = 1;
                    }

                    if (addValue != 0)
                    {
                        MainCanvas.objectiveIndex += addValue;

                        // Clamp to 0..objectiveCount-1. Stepping past either end leaves the index
                        // unchanged, so no page reset happens below.
                        if (MainCanvas.objectiveIndex < 0)
                        {
                            MainCanvas.objectiveIndex = 0;

                        } else if (MainCanvas.objectiveIndex >= MainCanvas.objectiveCount)
                        {
                            MainCanvas.objectiveIndex = MainCanvas.objectiveCount - 1;
                        }

                        // Only a real change of entry resets the page. Pressing back on the first
                        // entry keeps the current page.
                        if (previousObjectiveIndex != MainCanvas.objectiveIndex)
                        {
                            // Reset page back to first
                            MainCanvas.page = 0;
                        }

                        UnitUtil.playMusic(10, 1);
                    }

                    MainCanvas.leavingScreen = false;
                }

                // Force a redraw if a key was hit
                if (eventKey != -1)
                {
                    MainCanvas.needsRedraw = true;

                    // Reset screen with new values
                    setupObjectivesScreen();
                }

                break;
            }
            case 3:
            {
                if (MainCanvas.needsRedraw)
                {
                    MainCanvas.setElementTextId(35, 12, 275);

                    // The previous and next arrows are enabled only when an entry exists in that
                    // direction.
                    MainCanvas.setWidgetEnabled(35, 10, (MainCanvas.objectiveIndex > 0));
                    MainCanvas.setWidgetEnabled(35, 11, (MainCanvas.objectiveIndex < (MainCanvas.objectiveCount - 1)));
                    MainCanvas.setWidgetEnabled(35, 9, MainCanvas.cellFlags[0][MainCanvas.objectiveIndex] > 0);

                    MainCanvas.drawElement(MainCanvas.graphics, 35, 0, 0);

                    // Draw page counter
                    MainCanvas.fonts[0].drawString(MainCanvas.graphics, (MainCanvas.page + 1) + "/" + (MainCanvas.maxPage + 1), 64, 116, Graphics.TOP | Graphics.HCENTER);

                    if (MainCanvas.page < MainCanvas.maxPage)
                    {
                        MainCanvas.sprites[0].drawFrame(MainCanvas.graphics, 51, 76, 113, 0);
                    }

                    if (MainCanvas.page > 0)
                    {
                        MainCanvas.sprites[0].drawFrame(MainCanvas.graphics, 50, 52, 113, 0);
                    }
                }

                break;
            }
        }
    }

    private static int partitionSiegeUnits(int offset)
    {
        for(int i = offset; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.elements[i];

            if(unit.kind == 1 && unit.isSiege())
            {
                Unit displaced = (Unit) MainCanvas.readyUnits.elements[offset];

                MainCanvas.readyUnits.setAt(unit, offset);
                MainCanvas.readyUnits.setAt(displaced, i);
                offset++;
            }
        }

        return offset;
    }

    static void drawUnits(Graphics g, boolean effect)
    {
        Unit playerCity = null;

        for(int i = 0; i < MainCanvas.units.size; i++)
        {
            Unit unit = (Unit) MainCanvas.units.elements[i];

            if(!unit.moved)
            {
                continue;
            }

            // Units sharing a tile with a selected unit that is not a city are hidden, leaving
            // only the selection visible on that tile.
            if(MainCanvas.selectedUnit != null && MainCanvas.selectedUnit != unit &&
                    !MainCanvas.selectedUnit.isCity() && unit.row == MainCanvas.selectedUnit.row && unit.col == MainCanvas.selectedUnit.col)
            {
                continue;
            }

            int cx = unit.col, cy = unit.row;

            // Units on tiles that are not fully marked are skipped.
            if(!MainCanvas.tiles[cx][cy].isRevealed())
            {
                continue;
            }

            // Drawn last so it stays on top
            if(unit.isCity() && UnitUtil.isOwnedByPlayer(unit))
            {
                playerCity = unit;
            }
            else
            {
                unit.draw(g, unit.pixelX - MainCanvas.scrollX, unit.pixelY - MainCanvas.scrollY, effect);
            }
        }

        if(playerCity != null)
        {
            playerCity.draw(g, playerCity.pixelX - MainCanvas.scrollX, playerCity.pixelY - MainCanvas.scrollY, effect);
        }
    }

    private static int partitionMeleeUnits(int offset)
    {
        // Same partition pattern as above; a unit at offset swaps with itself and joins the block.
        for(int i = offset; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.elements[i];

            if(unit.kind == 1 && unit.isMelee())
            {
                Unit displaced = (Unit) MainCanvas.readyUnits.elements[offset];

                MainCanvas.readyUnits.setAt(unit, offset);
                MainCanvas.readyUnits.setAt(displaced, i);
                offset++;
            }
        }

        return offset;
    }

    // Checks whether a hostile unit is within the configured range, optionally comparing power
    // against the unit's power scaled by the coefficient (in tenths).
    static final boolean isEnemyNearby(Unit unit)
    {
        byte vicinity_proximity = MainCanvas.searchParams[0];
        // searchParams[1] selects the power test: -1 means any unit in range counts, 1 means it
        // must be stronger than the scaled power, and any other value means it must be weaker.
        boolean useDefenceCoeff = MainCanvas.searchParams[1] != -1;
        boolean stronger = MainCanvas.searchParams[1] == 1;
        byte ai_st_coeff = MainCanvas.searchParams[2];

        new StringBuffer().append("Is enemy near unit ").append(unit).append(" ? (Check distanse = ").append(vicinity_proximity)
                .append(", coeff = ").append(ai_st_coeff / 10).append(")");

        // Checks all units
        for(int i = 0; i < MainCanvas.units.size; i++)
        {
            Unit other = (Unit) MainCanvas.units.elements[i];

            // A unit is skipped if either unit is null or both are of the same type. It is also
            // skipped unless at least one of the two is the player's. The war bit checked is the
            // one indexed by the non-player unit's attributes[0] (the other unit's when this unit is
            // the player's); a set bit makes the unit hostile.
            if((unit == null || other == null || GameUtil.sameOwner(unit, other)) ?
                    false : (!UnitUtil.isOwnedByPlayer(unit) && !UnitUtil.isOwnedByPlayer(other)) ? false :
                    !isAtPeace(
                            UnitUtil.isOwnedByPlayer(unit) ?
                                    other.stats[0] : unit.stats[0]))
            {
                if(MainCanvas.distance(unit, other) <= vicinity_proximity)
                {
                    if(useDefenceCoeff)
                    {
                        if(stronger)
                        {
                            // ai_st_coeff is in tenths. With coeff 15 and unit power 20, the
                            // threshold is 20*15/10 = 30, and the other unit counts only with
                            // power above 30. Integer division truncates the threshold.
                            if(other.getCombatStrength() > (((unit.getCombatStrength() * (ai_st_coeff))) / 10))
                            {
                                return true;
                            }

                            return false;
                        }

                        // This is the weaker-than branch, using the same threshold in tenths. The
                        // first unit found in range decides the result; later units are not
                        // checked.
                        if(other.getCombatStrength() < (((unit.getCombatStrength() * (ai_st_coeff))) / 10))
                        {
                            return true;
                        }

                        return false;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public static void drawSprite(Graphics g, Sprite sprite, int frame, int x, int y, int anchor)
    {
        // A null Graphics routes the sprite through Sprite2 with the pendingRedraw flag instead of
        // drawing directly.
        if(g == null)
        {
            Sprite2.draw(0, sprite, frame, x, y, 0, MainCanvas.pendingRedraw);
        }
        else
        {
            sprite.drawFrame(g, frame, x, y, 0);
        }
    }

    // Clears all screen flags
    public static void clearScreenFlags()
    {
        for(int i = 0; i < MainCanvas.screenMarks.length; i++)
        {
            MainCanvas.screenMarks[i] = false;
        }
    }

    /**
     * Tiles in range are only ever set to marked here; earlier marks stay in place.
     */
    public static final void markTilesInRange(int col, int row, int range)
    {
        // Collect all tiles within range
        MapUtil.computeReachable(col, row, MainCanvas.tileBuffer, range);

        // Mark location
        for(int j = 0; j < MainCanvas.tileBuffer.size; j++)
        {
            Tile t = (Tile) MainCanvas.tileBuffer.elements[j];

            t.marked = true;
        }

        MainCanvas.pendingRedraw = true;
    }

    public static boolean isTileSafeForUnit(Unit unit, Tile tile)
    {
        int x = tile.tileX;
        int y = tile.tileY;
        // Tiles within two cells of any map edge are rejected. With 20 rows, only rows 2..17 pass.
        boolean ok = x >= 2 && x < (MainCanvas.mapWidth - 2) && y >= 2 && y < (MainCanvas.mapHeight - 2) ? true : false;

        if(!ok)
        {
            return false;
        }
        else
        {
            // Check for cities within 3 tiles
            for(int i = 0; i < MainCanvas.units.size; i++)
            {
                Unit other = (Unit) MainCanvas.units.elements[i];

                // Any city within 3 tiles makes the tile unsafe, whichever side it belongs
                // to.
                if(other.isCity() && MapUtil.distanceToTile(other, tile) <= 3)
                {
                    return false;
                }
            }

            int ownerId = tile.getOwner();

            // Unowned tiles (owner -1) skip the permission check.
            if(ownerId != -1 && !MainCanvas.isOwnLand(tile, unit))
            {
                return false;
            }

            return true;
        }
    }

    // Draws a dotted line between two points; dots are always 20 pixels apart.
    private static void drawDottedLine(Graphics g, int x1, int y1, int x2, int y2, int spacing)
    {
        int dx = (x2 - x1), dy = (y2 - y1);

        int frame = 0;
        int path_distance = MainCanvas.isqrt((dx * dx) + (dy * dy));

        // One dot is drawn every 20 pixels. A segment shorter than 20 pixels draws no dots, and
        // the loop then never reaches the division by dotCount.
        int dotCount = path_distance / 20;

        for(int i = 0; i < dotCount; i++)
        {
            // The dots stop short of (x2, y2). For a 100-pixel line there are 5 dots, at 0, 20,
            // 40, 60 and 80 pixels from (x1, y1).
            int x = x1 + i * dx / dotCount;
            int y = y1 + i * dy / dotCount;

            // Frame 0 marks the starting dot and frame 1 is used for every following dot.
            frame = i == 0 ? 0 : 1;
            MainCanvas.sprites[2].drawFrame(g, frame, x, y, 0);
        }
    }

    // Returns the index of the first zero entry, or 0 if there is none
    static int findFreeSlot(int arrayId)
    {
        // Both "slot 0 is free" and "no free slot" return 0, so callers cannot tell them apart by
        // this value.
        int result = 0;

        for(int i = 0; i < MainCanvas.cellFlags[arrayId].length; i++)
        {
            if(MainCanvas.cellFlags[arrayId][i] == 0)
            {
                result = i;
                break;
            }
        }

        return result;
    }
}
