import javax.microedition.lcdui.Graphics;

public final class UnitAI
{
    static final boolean workerSearchTile(Unit unit, boolean determine_for_self, boolean can_build)
    {
        Tile tile;
        boolean done = false;

        // Try the neighbour of the current tile first
        Tile current = MapUtil.getTile(unit.row, unit.col);

        // Moving to a neighbour (or the tile itself) needs the current tile to be reachable. When
        // this fails, the buffered tiles are searched.
        if((tile = MapUtil.getNeighbourOrSelf(current)) != null &&
                UnitAI.isTileReachable(current, unit))
        {
            unit.moveToTile(tile);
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

        GameUtil.countByKind(unit.attributes[0]);

        // Remove unsafe and far away tiles
        for(int i = 0; i < MainCanvas.tileBuffer.size; /* nada */)
        {
            tile = (Tile) MainCanvas.tileBuffer.items[i];

            if(MapUtil.getNeighbourOrSelf(tile) != null &&
                    UnitAI.isTileReachable(tile, unit) &&
                    (!determine_for_self || MapUtil.isOwnedBy(tile, can_build)) &&
                    (search_radius == -1 || MapUtil.distance(unit, tile) <= search_radius))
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
                Tile t1 = (Tile) MainCanvas.tileBuffer.items[i];
                Tile t2 = (Tile) MainCanvas.tileBuffer.items[i + 1];
                int d1 = MapUtil.distance(unit, t1);
                int d2 = MapUtil.distance(unit, t2);

                if(d2 < d1)
                {
                    // Sort
                    MainCanvas.tileBuffer.set(t2, i);
                    MainCanvas.tileBuffer.set(t1, i + 1);
                    sorted = false;
                }
            }
        }

        // Go to tile
        for(int i = 0; i < MainCanvas.tileBuffer.size; i++)
        {
            if((tile = (Tile) MainCanvas.tileBuffer.items[i]) != null)
            {
                ItemList path = unit.path;
                // Has way to tile
                if(
                        MainCanvas.canMoveTo(path, unit.row, unit.col, tile.row, tile.col, unit.attributes[0], true) &&
                                unit.path.size <= MapUtil.distance(unit, tile))
                {
                    // Go improve tile
                    if(unit.moveTo())
                    {
                        new StringBuffer().append("Worker go to tile <").append(tile.row).append(";").append(tile.col)
                                .append("> ");
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns true if bit 0 of the flags at the given index is clear.
     */
    public static boolean isTileUnclaimed(int index)
    {
        // Bit 0 set means claimed. setTileFortified sets this bit and selectUnitTile clears it.
        if((MainCanvas.unitFlags[index] & 1) == 0)
        {
            return true;
        }

        return false;
    }

    // Finds a garrison for every unit of the garrison type that has none, or orders production if no unit is found.
    static final void garrisonCities()
    {
        int i = 0;

        while(i < MainCanvas.units.size)
        {
            Unit garrisonCity = (Unit) MainCanvas.units.items[i];

            if(garrisonCity.attributes[0] == MainCanvas.garrisonType)
            {
                Unit garrison = (Unit) null;

                if(garrisonCity.state == 0 && garrisonCity.garrisonUnit == null)
                {
                    new StringBuffer().append("City ").append(garrisonCity).append(" without garrison");

                    garrison = MainCanvas.findUnitOfType(garrisonCity, MainCanvas.garrisonType, 1, Integer.MAX_VALUE);

                    if(garrison == null)
                    {
                        garrison = MainCanvas.findUnitOfType(garrisonCity, MainCanvas.garrisonType, 2, Integer.MAX_VALUE);
                    }

                    if(garrison != null)
                    {
                        // A unit already standing in the city joins it directly; any other unit
                        // must first have a path there.
                        if(garrison.col == garrisonCity.col &&
                                garrison.row == garrisonCity.row)
                        {
                            new StringBuffer().append(garrison).append(" now is garrison in ").append(garrisonCity);
                            garrison.enterCity(garrisonCity, false);
                        }
                        else if(GameUtil.canReach(garrison.path, garrison.row, garrison.col, garrisonCity.row, garrisonCity.col))
                        {
                            // Send unit to city
                            new StringBuffer().append("Send unit ").append(garrison).append(" to garrison in city ").append(garrisonCity);
                            garrison.moveTo();
                        }
                    }
                    else if (garrisonCity.transport == null || !garrisonCity.transport.hasMoves())
                    {
                        // No near units. Produce some
                        MainCanvas.setUnitOrder(garrisonCity, true);
                        AiPlanner.startMeleeProduction(garrisonCity);
                    }
                }
            }

            i++;
        }
    }

    /**
     * Candidates are idle units of the same type that are unarmed, unsentried and still have
     * moves. Only the nearest one is tried: if it has no path, false is returned even when others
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
            Unit gUnit = (Unit) MainCanvas.units.items[i];

            if(GameUtil.sameType(gUnit, unit) && gUnit.hasMoves() && !gUnit.isSentried() && !gUnit.isArmed())
            {
                MainCanvas.tileBuffer.add(gUnit);
            }
        }

        // Find nearest
        int minDist = Integer.MAX_VALUE;
        Unit nearest = null;

        for(int i = 0; i < MainCanvas.tileBuffer.size; i++)
        {
            Unit n = (Unit) MainCanvas.tileBuffer.items[i];
            int dist = MainCanvas.distance(unit, n);

            if(dist < minDist)
            {
                minDist = dist;
                nearest = n;
            }
        }

        // Get nearest unit
        if(nearest != null &&
                GameUtil.canReach(
                        nearest.path,
                        nearest.row, nearest.col,
                        unit.row, unit.col))
        {
            new StringBuffer().append("Guard find: ").append(nearest);
            nearest.moveTo();
            return true;
        }

        return false;
    }

    public static boolean isSpecialTerrain(int to)
    {
        // Only ids 6, 26, 30 and 35 count. resetScreenIfDone depends on this same set.
        if(to == 26 ||
                to == 30 ||
                to == 6 ||
                to == 35)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static int partitionReadyUnits(int offset)
    {
        // This moves every ready unit in state 1 to the front block starting at offset, preserving
        // the order found, and returns the index just past the block. The search here begins at
        // offset itself.
        for(int i = offset; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.items[i];

            if(unit.state == 1 && unit.isReady())
            {
                Unit x = (Unit) MainCanvas.readyUnits.items[offset];

                MainCanvas.readyUnits.set(unit, offset);
                MainCanvas.readyUnits.set(x, i);
                offset++;
            }
        }

        return offset;
    }

    static final boolean isTileReachable(Tile tile, Unit unit)
    {
        if(MainCanvas.isTileAllowed(tile, unit) && !tile.isOccupied() && !MapUtil.isBlockedAt(tile, 1, 1, unit) && !tile.isBlocked())
        {
            return true;
        }

        return false;
    }

    private static int partitionWaitingUnits(int offset)
    {
        // The search starts after offset, so the unit already sitting at offset is never tested
        // here.
        for(int i = offset + 1; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.items[i];

            if(i != offset && unit.state == 1 && unit.isWaiting())
            {
                Unit x = (Unit) MainCanvas.readyUnits.items[offset];

                MainCanvas.readyUnits.set(unit, offset);
                MainCanvas.readyUnits.set(x, i);
                offset++;
            }
        }

        return offset;
    }

    // Picks random tiles away from the map edge until one passes the checks and is reachable,
    // then moves the unit.
    static final void moveUnitRandomly(Unit unit)
    {
        int y;
        int x;
        Tile tile;

        do
        {
            // Coordinates come from 1..size-2, which keeps the outermost ring of the map out of
            // the draw. The loop repeats until a tile qualifies, so it does not end if no tile on
            // the map does.
            x = MainCanvas.randomInRange(1, MainCanvas.mapCols - 2);
            y = MainCanvas.randomInRange(1, MainCanvas.mapRows - 2);
            tile = MapUtil.getTile(y, x);
        }
        // The draw is repeated while the unit can enter the tile, while the tile is empty, or
        // while the tile cannot be reached.
        while(tile.passability.canEnter(unit) ||
                tile.isEmpty() ||
                !GameUtil.canReach(unit.path, unit.row, unit.col, y, x));

        unit.moveTo();
    }

    // Marks the player as met if needed and sets bit 0 of its flags.
    static final void setTileFortified(int index)
    {
        if(!AiPlanner.hasMetPlayer(index))
        {
            AiPlanner.markMetPlayer(index);
        }

        // The met mark is made before the flag bit is set, and each call also bumps spawnCount.
        MainCanvas.unitFlags[index] |= 1;
        MainCanvas.spawnCount++;

        MainCanvas.showScreen(25, false);
    }

    // Returns the first unit on the same tile that is of the same type and still has moves.
    static final Unit findNearestUnit(Unit exclude)
    {
        Tile tile = MapUtil.getTile(exclude.row, exclude.col);
        Unit unit = tile.firstUnit();

        do
        {
            if(unit != null && GameUtil.sameType(exclude, unit) && unit.hasMoves())
            {
                return unit;
            }
        }
        while((unit = tile.nextUnit()) != null);

        return null;
    }

    public static final void drawMap(Graphics g, int left, int top, int width, int height, boolean marked_tiles_only)
    {
        // Draw tiles
        for(int i = 0; i < MainCanvas.mapRows; i++)
        {
            for(int j = 0; j < MainCanvas.mapCols; j++)
            {
                Tile tile = MainCanvas.tiles[i][j];

                // Skip missing tiles, and unmarked ones when only marked tiles are drawn
                if(tile == null || (marked_tiles_only && !tile.marked && !tile.isBorder))
                {
                    continue;
                }

                int tx, ty;

                // Without Graphics, coordinates are plain map pixels and sprites go to the
                // off-screen path in drawSprite.
                if(g != null)
                {
                    MapUtil.toScreen(i, j, MainCanvas.screenCoords);
                    tx = MainCanvas.screenCoords[0];
                    ty = MainCanvas.screenCoords[1];
                }
                else
                {
                    tx = MapUtil.mapPixelX(i, j);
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
                    drawSprite(g, MainCanvas.sprites[tile.terrainSprite], tile.terrainFrame, tx, ty, 0);

                    if(tile.overlaySprite != -1)
                    {
                        drawSprite(g, MainCanvas.sprites[tile.overlaySprite], tile.overlayFrame, tx, ty, 0);
                    }

                    // Draw contour
                    if(tile.isBorder && MainCanvas.selectedUnit != null && MainCanvas.selectedUnit.isAlive())
                    {
                        // Draw selection
                        drawSprite(g, MainCanvas.sprites[12], 0, tx, ty, 0);
                    }

                    // Draw units on tile
                    for(int z = 0; z < MainCanvas.units.size; z++)
                    {
                        Unit tileUnit = (Unit) MainCanvas.units.items[z];

                        // Only state 0 units standing on this tile are drawn. Layer or kind 9
                        // units are drawn only when hidden.
                        if(tileUnit.row == tile.row && tileUnit.col == tile.col && ((tileUnit.layer != 9 && tileUnit.kind != 9) || tileUnit.hidden) && tileUnit.state == 0)
                        {
                            // attributes[1] selects the frame: below 6 gives 0, 6..10 gives 1, and
                            // 11 or more gives 2.
                            drawSprite(null, MainCanvas.sprites[tileUnit.spriteIndex], tileUnit.attributes[1] < 6 ? 0 : tileUnit.attributes[1] < 11 ? 1 : 2, tx, ty, 0);
                        }
                    }

                    // Draw edge flags
                    for(int k = 0; k < 6; k++)
                    {
                        if(tile.unit != null)
                        {
                            short owner = tile.unit.attributes[0];
                            short neighbourOwner = -1;
                            short leftOwner = -1;
                            short rightOwner = -1;

                            // Tiles whose unit has owner -1 get no edge flags.
                            if(owner != -1)
                            {
                                int flag_tx, flag_ty;

                                if(g != null)
                                {
                                    MapUtil.toScreen(tile.row, tile.col, MainCanvas.screenCoords);
                                    flag_tx = MainCanvas.screenCoords[0];
                                    flag_ty = MainCanvas.screenCoords[1];
                                }
                                else
                                {
                                    flag_tx = MapUtil.mapPixelX(tile.row, tile.col);
                                    flag_ty = tile.row * MainCanvas.tileHeight;
                                }

                                MapUtil.neighbour(tile.row, tile.col, k, MainCanvas.screenCoords);

                                Tile next = MapUtil.getTile(MainCanvas.screenCoords[0], MainCanvas.screenCoords[1]);

                                if(next != null && next.unit != null)
                                {
                                    neighbourOwner = next.unit.attributes[0];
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
                                    MapUtil.neighbour(tile.row, tile.col, prev_dir, MainCanvas.screenCoords);
                                    Tile prevTile = MapUtil.getTile(MainCanvas.screenCoords[0], MainCanvas.screenCoords[1]);
                                    MapUtil.neighbour(tile.row, tile.col, next_dir, MainCanvas.screenCoords);
                                    Tile nextTile = MapUtil.getTile(MainCanvas.screenCoords[0], MainCanvas.screenCoords[1]);

                                    if(prevTile != null && prevTile.unit != null)
                                    {
                                        leftOwner = prevTile.unit.attributes[0];
                                    }

                                    if(nextTile != null && nextTile.unit != null)
                                    {
                                        rightOwner = nextTile.unit.attributes[0];
                                    }

                                    // Each of the 6 edge directions owns 4 flag frames, starting
                                    // at k*4. The first frame is +1 when the previous neighbour
                                    // has the same owner, +0 when it does not. For example, k=2
                                    // with a same-owner left neighbour gives frame 9.
                                    int flag_id1 = (k << 2) + ((leftOwner == owner) ? 1 : 0);
                                    // The second frame is +3 when the next neighbour has the same
                                    // owner, +2 when it does not. For example, k=2 with a foreign
                                    // right neighbour gives frame 10.
                                    int flag_id2 = (k << 2) + ((rightOwner == owner) ? 3 : 2);

                                    // The frame set on sprite 11 picks the flag colour: owner 0
                                    // gets frame 1 and every other owner gets frame 0.
                                    if(tile.unit.attributes[0] == 0)
                                    {
                                        MainCanvas.sprites[11].setFrame(1);
                                    }
                                    else
                                    {
                                        MainCanvas.sprites[11].setFrame(0);
                                    }

                                    drawSprite(g, MainCanvas.sprites[11], flag_id1, flag_tx, flag_ty, 0);
                                    drawSprite(g, MainCanvas.sprites[11], flag_id2, flag_tx, flag_ty, 0);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Draw the selected unit on top
        if(GameLogic.hasFlag(9))
        {
            MainCanvas.selectedUnit.draw(g, MainCanvas.selectedUnit.drawX - MainCanvas.scrollX, MainCanvas.selectedUnit.drawY - MainCanvas.scrollY, false);
        }
    }

    // Clears the screen flag if it is set for one of the listed ids
    public static boolean resetScreenIfDone(int state)
    {
        boolean done;

        // The flag is read only for listed ids, and true is returned only when a set flag was
        // cleared.
        if(done = UnitAI.isSpecialTerrain(state) && MainCanvas.screenFlags[state])
        {
            MainCanvas.clearScreenFlag(state);
        }

        return done;
    }

    // Draws a turn number marker at the given point.
    private static void drawTurnCounter(Graphics g, int dx, int dy, int turn)
    {
        // Background
        MainCanvas.uiSprites[6].setFrame(0);
        MainCanvas.uiSprites[6].draw(g, 0, dx, dy, 0);

        if(GameUtil.isActive(17))
        {
            int id = 22;

            // Frame 23 replaces 22 while screen 17 is pending and active.
            if(MainCanvas.pendingScreenActive && MainCanvas.pendingScreen == 17)
            {
                id = 23;
            }

            MainCanvas.uiSprites[22].draw(g, id, dx, dy, 0);
        }

        MainCanvas.uiSprites[2].draw(g, 2, dx, dy, 0);

        // Draw turn counter
        MainCanvas.textSprites[0].draw(g, String.valueOf(turn), dx, dy, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Equal values never transit. Value 4 always transits. When one side is 0, the other side's id
     * must be claimed (bit 0 set).
     */
    public static boolean canTransitTerrain(int from, int to)
    {
        if(from == to)
        {
            return false;
        }
        else if(from == 4 || to == 4)
        {
            return true;
        }
        else if(from == 0 || to == 0)
        {
            return !UnitAI.isTileUnclaimed(from == 0 ? to : from);
        }

        return false;
    }

    public static void resetScreen(int state)
    {
        new StringBuffer().append("Reset screen: ").append(state);

        MainCanvas.screenFlags[state] = false;
        MainCanvas.screenDelay = 0;
    }

    // Clears bit 0 of the flags and remembers the index.
    static final void selectUnitTile(int index)
    {
        MainCanvas.unitFlags[index] &= ~1;
        MainCanvas.pendingSelection = index;
        MainCanvas.selectionCount++;
    }

    // Draws the selected unit's planned path as dotted lines with turn numbers.
    static void drawCityList(Graphics g)
    {
        if(MainCanvas.pathList.size < 1)
        {
            return;
        }

        MainCanvas.textSprites[0].setFrame(0);

        Tile first = (Tile) MainCanvas.pathList.items[0];
        int city_x1 = MapUtil.screenX(MainCanvas.selectedUnit.row, MainCanvas.selectedUnit.col);
        int city_y1 = MapUtil.screenY(MainCanvas.selectedUnit.row, MainCanvas.selectedUnit.col);
        int city_x2 = MapUtil.screenX(first.row, first.col);
        int city_y2 = MapUtil.screenY(first.row, first.col);
        int spacing = 20;

        // Draw line between unit and first path point
        drawDottedLine(g, city_x2, city_y2, city_x1, city_y1, spacing);

        // Draw path
        {
            int food_cost = ((Tile) MainCanvas.pathList.items[0]).moveCost;
            // Counting starts at turn 1 when the unit has pending moves left and at turn 2
            // otherwise.
            int turn = MainCanvas.selectedUnit.pendingCount > 0 ? 1 : 2;

            // A single-point path gets only the line to that point and one counter.
            if(MainCanvas.pathList.size == 1)
            {
                drawTurnCounter(g, city_x2, city_y2, turn);
                return;
            }

            int food_supply = 0;

            for(int i = 0; i < MainCanvas.pathList.size - 1; i++)
            {
                // Determine amount remaining at unit
                if(turn == 0)
                {
                    food_supply = MainCanvas.selectedUnit.pendingCount;
                }
                else
                {
                    food_supply = MainCanvas.selectedUnit.attributes[32];
                }

                // If supply will be exhausted after moving to next destination
                // then increase turn count
                if((food_supply - food_cost) <= 0)
                {
                    // draw turn counter for next cycle
                    MainCanvas.textSprites[0].draw(g, String.valueOf(turn), city_x2, city_y2, Graphics.HCENTER | Graphics.VCENTER);
                    food_cost = 0;
                    turn++;
                }

                Tile next = (Tile) MainCanvas.pathList.items[i + 1];
                city_x2 = MapUtil.screenX(next.row, next.col);
                city_y2 = MapUtil.screenY(next.row, next.col);

                food_cost += next.moveCost;

                // draw path segment
                Tile prev = (Tile) MainCanvas.pathList.items[i];
                drawDottedLine(g, city_x2, city_y2, MapUtil.screenX(prev.row, prev.col),
                    MapUtil.screenY(prev.row, prev.col), spacing);

                // The last segment is drawn together with its turn marker, and the method returns
                // there.
                if(i == MainCanvas.pathList.size - 2)
                {
                    // Show turn counter for last path point
                    drawTurnCounter(g, city_x2, city_y2, turn);
                    return;
                }
            }
        }
    }

    private static int partitionLandUnits(int offset)
    {
        // Land units are the state 0 units, gathered after offset.
        for(int i = offset + 1; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.items[i];

            if(i != offset && unit.state == 0)
            {
                Unit x = (Unit) MainCanvas.readyUnits.items[offset];

                MainCanvas.readyUnits.set(unit, offset);
                MainCanvas.readyUnits.set(x, i);
                offset++;
            }
        }

        return offset;
    }

    static final boolean canStepOnTile(Unit unit)
    {
        return isTileSafeForUnit(unit, MapUtil.getTile(unit.row, unit.col));
    }

    // Plan unit attack by order
    static final void planUnitAttack(Unit unit)
    {
        int[] dist = new int[MainCanvas.units.size];

        // Calc distances
        for(int j = 0; j < MainCanvas.units.size; j++)
        {
            Unit closest = (Unit) MainCanvas.units.items[j];

            // -1 marks a unit as never targetable. This covers units whose terrain cannot be
            // crossed and unarmed units that are garrisoned or sit on an occupied tile.
            if(!UnitAI.canTransitTerrain(unit.attributes[0], closest.attributes[0]))
            {
                dist[j] = -1;
            }
            else if(!closest.isArmed() && (closest.garrisonUnit != null || MapUtil.getTile(closest.row, closest.col).isOccupied()))
            {
                dist[j] = -1;
            }
            else
            {
                dist[j] = MainCanvas.attackDistance(unit, closest);
            }
        }

        MainCanvas.readyUnits.clear();

        int u = 0;

        // Collect possible to attack
        for(int j = 0; j < dist.length; j++)
        {
            // The range is 1..attributes[10]. Distance 0 and excluded units (-1) are left out.
            if(dist[j] > 0 && dist[j] <= unit.attributes[10])
            {
                MainCanvas.readyUnits.add(MainCanvas.units.items[j]);
                u++;
            }
        }

        // Nothing in range: pick the closest reachable target
        if(u == 0)
        {
            boolean done = false;

            do
            {
                // Find closest
                int s = dist[0], us = 0;

                for(int t = 1; t < dist.length; t++)
                {
                    // s starts from dist[0]. When that is -1, the first non-negative entry
                    // replaces it, so index 0 is still picked if it alone is valid.
                    if(s < 0 || (dist[t] < s && dist[t] >= 0))
                    {
                        s = dist[t];
                        us = t;
                    }
                }

                // No more units
                if(s < 0)
                {
                    us = -1;
                }

                // Target
                if(us != -1)
                {
                    Unit attackTarget = (Unit) MainCanvas.units.items[us];
                    dist[us] = -1;

                    // Has path
                    if(MainCanvas.canMoveTo(unit.path, unit.row, unit.col, attackTarget.row, attackTarget.col, unit.attributes[0], true))
                    {
                        done = true;
                        unit.attackTarget = attackTarget;

                        // Go attack
                        if(unit.attackTarget.isEnemy())
                        {
                            unit.startAttack();
                        }
                        else
                        {
                            unit.startMove();
                        }

                        new StringBuffer().append("Attack unit: ").append(unit.attackTarget);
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

        // Attack closest
        int u1 = 0;
        Unit closest;
        boolean available = false;

        // Units are tried in list order until one lies within attributes[10] by move distance.
        // When none qualifies, available stays false and nothing happens.
        do
        {
            closest = (Unit) MainCanvas.readyUnits.items[u1++];
            available = MainCanvas.moveDistance(unit, closest, false) <= unit.attributes[10] ? true : false;
        }
        while(!available && u1 < MainCanvas.readyUnits.size);

        // Has target
        if(available)
        {
            new StringBuffer().append("Target set: ").append(closest);

            // Enemies are attacked; a friendly target makes the unit move to it instead.
            if(closest.isEnemy())
            {
                unit.attackTarget = closest;

                // Attack
                unit.startAttack();
                return;
            }

            // Go to friend
            unit.moveToUnit(closest);
        }
    }

    private static void setupCityScreen()
    {
        int textId = MainCanvas.lookupTextId(MainCanvas.turnData[0][MainCanvas.turnIndex]);

        MainCanvas.setWidgetValue(35, 1, textId);

        // The detail text id is taken at the same offset from 325 that textId has from 276. For
        // example, textId 280 gives 329.
        int off = textId - 276;

        MainCanvas.setWidgetValue(35, 2, 325 + off);
        MainCanvas.showWidget(35, 2);

        String text = MainCanvas.getTextString(325 + off);
        short[] layout = MainCanvas.textFonts[0].layoutText(text, MainCanvas.textWidth, false);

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

        MainCanvas.hideWidget(35, 2);
    }

    /**
     * Tries to move the unit next to the nearest unit of the garrison type.
     */
    static final boolean sendUnitToNearCity(Unit unit)
    {
        new StringBuffer().append("try send unit ").append(unit).append(" to near city");
        // The neighbours of the nearest garrison-type unit are scanned. A tile is taken only if it
        // fails the city test (when the unit has moves) or the ownership test (when it has none),
        // and it must be reachable.
        Unit city = MapUtil.findNearestOfType(unit, MainCanvas.garrisonType, true, false, false);

        MapUtil.collectNeighbours(city.row, city.col, MainCanvas.nearbyTiles);

        for(int k = 0; k < MainCanvas.nearbyTiles.length; k++)
        {
            if(MainCanvas.nearbyTiles[k] != null)
            {
                Tile t = MainCanvas.nearbyTiles[k];
                boolean found = unit.hasMoves() ? MapUtil.isCityTile(t) : MapUtil.isOwned(t);

                if(!found && GameUtil.canReach(unit.path, unit.row, unit.col, MainCanvas.nearbyTiles[k].row, MainCanvas.nearbyTiles[k].col))
                {
                    new StringBuffer().append("Unit go to city ").append(city);
                    unit.moveTo();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The order of the partition calls sets priority in readyUnits: earlier groups end up first,
     * and each call continues from the previous block's end. State 0 uses a single fixed order.
     * State 1 picks its order from attributes[34], values 1 to 4; any other value leaves the list
     * untouched.
     */
    static final void orderUnitMoves(Unit unit)
    {
        if(unit.state == 0)
        {
            int offset = 0;
            offset = partitionReadyUnits(offset);
            offset = partitionSettlers(offset);
            offset = partitionCapableUnits(offset);
            partitionWaitingUnits(offset);
        }
        else if(unit.state == 1)
        {
            switch(unit.attributes[34])
            {
                case 1:
                    {
                        int offset = 0;
                        offset = partitionLandUnits(offset);
                        offset = partitionReadyUnits(offset);
                        offset = partitionSettlers(offset);
                        offset = partitionWaitingUnits(offset);
                        partitionCapableUnits(offset);
                        break;
                    }

                case 2:
                    {
                        int offset = 0;
                        offset = partitionCapableUnits(offset);
                        offset = partitionWaitingUnits(offset);
                        offset = partitionSettlers(offset);
                        offset = partitionReadyUnits(offset);
                        partitionLandUnits(offset);
                        break;
                    }

                case 4:
                    {
                        int offset = 0;
                        offset = partitionLandUnits(offset);
                        offset = partitionCapableUnits(offset);
                        offset = partitionWaitingUnits(offset);
                        offset = partitionSettlers(offset);
                        partitionReadyUnits(offset);
                        break;
                    }

                case 3:
                    {
                        int offset = 0;
                        offset = partitionSettlers(offset);
                        offset = partitionReadyUnits(offset);
                        offset = partitionLandUnits(offset);
                        offset = partitionCapableUnits(offset);
                        partitionWaitingUnits(offset);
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

        for(int l = 0; l < MainCanvas.mapRows; l++)
        {
            for(int l1 = 0; l1 < MainCanvas.mapCols; l1++)
            {
                Tile tile = MapUtil.getTile(l, l1);

                if(tile.isBorder)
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
                Tile t1 = (Tile) MainCanvas.tileBuffer.items[i];
                Tile t2 = (Tile) MainCanvas.tileBuffer.items[i + 1];
                int d1 = MapUtil.distance(unit, t1);
                int d2 = MapUtil.distance(unit, t2);

                if(d1 > d2)
                {
                    // Sort
                    MainCanvas.tileBuffer.set(t2, i);
                    MainCanvas.tileBuffer.set(t1, i + 1);
                    ok = false;
                }
            }
        }

        // Go to tile
        for(int i = 0; i < MainCanvas.tileBuffer.size; i++)
        {
            Tile tile = (Tile) MainCanvas.tileBuffer.items[i];

            // Has way
            if(tile != null && MainCanvas.canMoveTo(unit.path, unit.row, unit.col, tile.row, tile.col, MainCanvas.garrisonType, false))
            {
                if(unit.moveTo())
                {
                    new StringBuffer().append("Settler ").append(unit).append(" go to tile ").append(tile.row).append(";")
                            .append(tile.col);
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
                GameUtil.restoreDefaults();

                // Widget 0x20 is enabled only when the screen was not entered from state 0x0d.
                if (MainCanvas.previousState != 0x0d)
                {

                    MainCanvas.enableWidget(0x20, 2);

                }

                if (MainCanvas.showExtraPanel)
                {

                    MainCanvas.enableWidget(0x24, 2);

                }

                MainCanvas.enableWidget(0x23, 4);
                MainCanvas.screenBusy = false;
                MainCanvas.turnCount = MainCanvas.getTurnCount();
                // The view opens on the last entry.
                MainCanvas.turnIndex = MainCanvas.turnCount - 1;

                setupCityScreen();

                MainCanvas.needsRedraw = true;

                break;
            }
            case 1:
            {
                MainCanvas.setWidgetFlag(8, false);
                MainCanvas.enableWidget(0x20, 2);

                // inGame stays true only when the next state is 0x0d.
                if (MainCanvas.nextState != 0x0d)
                {
                    MainCanvas.inGame = false;
                }

                if (MainCanvas.gameMode == 5)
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
                    MainCanvas.switchScreen(7, true, true);
                    return;

                } else if (eventKey == 0x12)
                {
                    MainCanvas.saveSelection(MainCanvas.lastSelection);

                    GameUtil.releaseAll();
                    MainCanvas.switchScreen(0x0d, true, true);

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
                    int previousTurnIndex = MainCanvas.turnIndex;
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
                        MainCanvas.turnIndex += addValue;

                        // Clamp to 0..turnCount-1. Stepping past either end leaves the index
                        // unchanged, so no page reset happens below.
                        if (MainCanvas.turnIndex < 0)
                        {
                            MainCanvas.turnIndex = 0;

                        } else if (MainCanvas.turnIndex >= MainCanvas.turnCount)
                        {
                            MainCanvas.turnIndex = MainCanvas.turnCount - 1;
                        }

                        // Only a real change of entry resets the page. Pressing back on the first
                        // entry keeps the current page.
                        if (previousTurnIndex != MainCanvas.turnIndex)
                        {
                            // Reset page back to first
                            MainCanvas.page = 0;
                        }

                        MainCanvas.playEffect(10, 1);
                    }

                    MainCanvas.leavingScreen = false;
                }

                // Force a redraw if a key was hit
                if (eventKey != -1)
                {
                    MainCanvas.needsRedraw = true;

                    // Reset screen with new values
                    setupCityScreen();
                }

                break;
            }
            case 3:
            {
                if (MainCanvas.needsRedraw)
                {
                    MainCanvas.setWidgetValue(35, 12, 275);

                    // The previous and next arrows are enabled only when an entry exists in that
                    // direction.
                    MainCanvas.setWidgetEnabled(35, 10, (MainCanvas.turnIndex > 0));
                    MainCanvas.setWidgetEnabled(35, 11, (MainCanvas.turnIndex < (MainCanvas.turnCount - 1)));
                    MainCanvas.setWidgetEnabled(35, 9, MainCanvas.turnData[0][MainCanvas.turnIndex] > 0);

                    MainCanvas.drawWidget(MainCanvas.canvas, 35, 0, 0);

                    // Draw page counter
                    MainCanvas.textSprites[0].draw(MainCanvas.canvas, (MainCanvas.page + 1) + "/" + (MainCanvas.maxPage + 1), 64, 116, Graphics.TOP | Graphics.HCENTER);

                    if (MainCanvas.page < MainCanvas.maxPage)
                    {
                        MainCanvas.uiSprites[0].draw(MainCanvas.canvas, 51, 76, 113, 0);
                    }

                    if (MainCanvas.page > 0)
                    {
                        MainCanvas.uiSprites[0].draw(MainCanvas.canvas, 50, 52, 113, 0);
                    }
                }

                break;
            }
        }
    }

    private static int partitionSettlers(int offset)
    {
        for(int i = offset + 1; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.items[i];

            if(i != offset && unit.state == 1 && unit.isBuilder())
            {
                Unit x = (Unit) MainCanvas.readyUnits.items[offset];

                MainCanvas.readyUnits.set(unit, offset);
                MainCanvas.readyUnits.set(x, i);
                offset++;
            }
        }

        return offset;
    }

    static void drawUnits(Graphics g, boolean effect)
    {
        Unit selectedTileUnit = null;

        for(int x = 0; x < MainCanvas.units.size; x++)
        {
            Unit unit = (Unit) MainCanvas.units.items[x];

            if(!unit.visible)
            {
                continue;
            }

            // Units sharing a tile with an unarmed selected unit are hidden, leaving only the
            // selection visible on that tile.
            if(MainCanvas.selectedUnit != null && MainCanvas.selectedUnit != unit &&
                    !MainCanvas.selectedUnit.isArmed() && unit.row == MainCanvas.selectedUnit.row && unit.col == MainCanvas.selectedUnit.col)
            {
                continue;
            }

            int cx = unit.row, cy = unit.col;

            // Units on tiles that are not fully marked are skipped.
            if(!MainCanvas.tiles[cx][cy].isMarkedAll())
            {
                continue;
            }

            // Drawn last so it stays on top
            if(unit.isArmed() && UnitUtil.isSpecialUnit(unit))
            {
                selectedTileUnit = unit;
            }
            else
            {
                unit.draw(g, unit.drawX - MainCanvas.scrollX, unit.drawY - MainCanvas.scrollY, effect);
            }
        }

        if(selectedTileUnit != null)
        {
            selectedTileUnit.draw(g, selectedTileUnit.drawX - MainCanvas.scrollX, selectedTileUnit.drawY - MainCanvas.scrollY, effect);
        }
    }

    private static int partitionCapableUnits(int offset)
    {
        // Same partition pattern as above. The i != offset test stops the first slot from being
        // swapped with itself.
        for(int i = offset; i < MainCanvas.readyUnits.size; i++)
        {
            Unit unit = (Unit) MainCanvas.readyUnits.items[i];

            if(i != offset && unit.state == 1 && unit.isCapable())
            {
                Unit x = (Unit) MainCanvas.readyUnits.items[offset];

                MainCanvas.readyUnits.set(unit, offset);
                MainCanvas.readyUnits.set(x, i);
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
            Unit player_unit = (Unit) MainCanvas.units.items[i];

            // A unit is skipped if either unit is null or both are of the same type. It is also
            // skipped unless at least one of the two is special. The claim bit checked is the one
            // indexed by the non-special unit's attributes[0] (the other unit's when this unit is
            // special); a set bit makes the unit hostile.
            if((unit == null || player_unit == null || GameUtil.sameType(unit, player_unit)) ?
                    false : (!UnitUtil.isSpecialUnit(unit) && !UnitUtil.isSpecialUnit(player_unit)) ? false :
                    !isTileUnclaimed(
                            UnitUtil.isSpecialUnit(unit) ?
                                    player_unit.attributes[0] : unit.attributes[0]))
            {
                if(MainCanvas.attackDistance(unit, player_unit) <= vicinity_proximity)
                {
                    if(useDefenceCoeff)
                    {
                        if(stronger)
                        {
                            // ai_st_coeff is in tenths. With coeff 15 and unit power 20, the
                            // threshold is 20*15/10 = 30, and the other unit counts only with
                            // power above 30. Integer division truncates the threshold.
                            if(player_unit.getPower() > (((unit.getPower() * (ai_st_coeff))) / 10))
                            {
                                return true;
                            }

                            return false;
                        }

                        // This is the weaker-than branch, using the same threshold in tenths. The
                        // first unit found in range decides the result; later units are not
                        // checked.
                        if(player_unit.getPower() < (((unit.getPower() * (ai_st_coeff))) / 10))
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
            sprite.draw(g, frame, x, y, 0);
        }
    }

    // Clears all screen flags
    public static void clearScreenFlags()
    {
        for(int i = 0; i < MainCanvas.screenFlags.length; i++)
        {
            MainCanvas.screenFlags[i] = false;
        }
    }

    /**
     * Tiles in range are only ever set to marked here; earlier marks stay in place.
     */
    public static final void markTilesInRange(int row, int col, int range)
    {
        // Collect all tiles within range
        MapUtil.collectTiles(row, col, MainCanvas.tileBuffer, range);

        // Mark location
        for(int j = 0; j < MainCanvas.tileBuffer.size; j++)
        {
            Tile t = (Tile) MainCanvas.tileBuffer.items[j];

            t.marked = true;
        }

        MainCanvas.pendingRedraw = true;
    }

    public static boolean isTileSafeForUnit(Unit unit, Tile tile)
    {
        int x = tile.row;
        int y = tile.col;
        // Tiles within two cells of any map edge are rejected. With 20 rows, only rows 2..17 pass.
        boolean ok = x >= 2 && x < (MainCanvas.mapRows - 2) && y >= 2 && y < (MainCanvas.mapCols - 2) ? true : false;

        if(!ok)
        {
            return false;
        }
        else
        {
            // Check for armed units within 3 tiles
            for(int l = 0; l < MainCanvas.units.size; l++)
            {
                Unit unt = (Unit) MainCanvas.units.items[l];

                // Any armed unit within 3 tiles makes the tile unsafe, whichever side it belongs
                // to.
                if(unt.isArmed() && MapUtil.distance(unt, tile) <= 3)
                {
                    return false;
                }
            }

            int ownerId = tile.getOwner();

            // Unowned tiles (owner -1) skip the permission check.
            if(ownerId != -1 && !MainCanvas.isTileAllowed(tile, unit))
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

        int verticalOffset = 0;
        int path_distance = MainCanvas.isqrt((dx * dx) + (dy * dy));

        // One dot is drawn every 20 pixels. A segment shorter than 20 pixels draws no dots, and
        // the loop then never reaches the division by path_amount.
        int path_amount = path_distance / 20;

        for(int i = 0; i < path_amount; i++)
        {
            // The dots stop short of (x2, y2). For a 100-pixel line there are 5 dots, at 0, 20,
            // 40, 60 and 80 pixels from (x1, y1).
            int x = x1 + i * dx / path_amount;
            int y = y1 + i * dy / path_amount;

            boolean start = i == 0 ? true : false;
            // Frame 0 marks the starting dot and frame 1 is used for every following dot.
            verticalOffset = start ? 0 : 1;
            MainCanvas.uiSprites[2].draw(g, verticalOffset, x, y, 0);
        }
    }

    // Returns the index of the first zero entry, or 0 if there is none
    static int findFreeSlot(int arrayId)
    {
        // Both "slot 0 is free" and "no free slot" return 0, so callers cannot tell them apart by
        // this value.
        int result = 0;

        for(int i = 0; i < MainCanvas.turnData[arrayId].length; i++)
        {
            if(MainCanvas.turnData[arrayId][i] == 0)
            {
                result = i;
                break;
            }
        }

        return result;
    }
}
