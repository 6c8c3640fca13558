/*
 * Runs the side-to-side turn handover and the byte-coded decision scripts of the computer sides,
 * using the game state kept in MainCanvas's static fields. processTurn advances currentPlayer,
 * resets or advances the incoming side's units and heals the outgoing side's units. When play
 * returns to side 0 it also runs the once-per-round steps: spotting, first contacts, pending tech,
 * a possible spawn for owner 4 and a possible removal of a player unit. runScript reads one block,
 * runs its opcode against currentPlayer, selectedCity or scriptUnit, and recurses into the block's
 * true or false successor; some opcodes start other scripts or call the build helpers here. The
 * research, queue, slot and format helpers read and write MainCanvas fields directly, so their
 * effect depends on the order callers invoke them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AiPlanner
{
    /**
     * Called once per side change, in this order: the record is dropped and resource 36 released,
     * the side advances, and upkeep runs for both the incoming and outgoing side. Only when the
     * new side is 0 do the round-wide steps after the unit loop run.
     */
    static final void processTurn()
    {
        int count;
        // drawFlag stays 1 unless the loop below finds at least one unit of the incoming side,
        // which sets it to 2.
        Unit.drawFlag = 1;


        // Example: with panelSize 20 the test is panelPos <= 122, and a panelPos of 100 becomes
        // 128 - 20 - 26 - 1 = 81; a panelPos above 122 is left as it is.
        if (MainCanvas.panelPos <= MainCanvas.panelSize + 102)
            MainCanvas.panelPos = 128 - MainCanvas.panelSize - 26 - 1;

        GameUtil.deleteRecord(MainCanvas.recordName);
        // Resource 36 stays released after the handover unless the side-0 branch below reaches its
        // GameUtil.activate(36) call.
        GameUtil.release(36);

        // The outgoing player is captured before the next one replaces it. The loop below needs it
        // to finish that player's units.
        int previousPlayer = MainCanvas.currentPlayer;
        // Every currentPlayer test below, and runScript's opcode handlers when they run later, see
        // the incoming side.
        MainCanvas.currentPlayer = UnitUtil.nextSide();


        int j;
        Unit unit;
        // Units of sides other than the incoming and outgoing ones are not touched. If nextSide
        // returns the side that just played, the first branch matches and the healing branch is
        // never reached.
        for (int i = 0; i < MainCanvas.units.size; i++)
        {
            unit = (Unit)MainCanvas.units.elements[i];
            if (unit.stats[0] == MainCanvas.currentPlayer)
            {
                Unit.drawFlag = 2;

                // hasAttacked is cleared for every incoming unit whatever its kind, including
                // kinds other than 0 and 1.
                unit.hasAttacked = false;

                switch(unit.kind)
                {
                    case 0:
                        // recalculateStats runs before the production step, so the stats[14]
                        // subtraction uses the values it leaves.
                        unit.movesLeft = 100;
                        unit.recalculateStats();

                        if (unit.production != null)
                        {
                            // The city's production item loses stats[14] (production) from its
                            // remaining cost each turn. An item at 0 or less is marked -1 and
                            // finished, and the city gets stance -2.
                            unit.production.costLeft -= unit.stats[14];
                            // Example: costLeft 5 with stats[14] 7 drops to -2, so the item is
                            // finished; costLeft 9 drops to 2 and waits for a later turn.
                            if (unit.production.costLeft <= 0)
                            {
                                unit.production.costLeft = -1;
                                unit.finishProduction(unit.production);
                                unit.production = null;
                                unit.stance = -2;
                                MainCanvas.cityLost = true;
                            }
                        }
                        break;
                    case 1:
                        // Kind-1 units take their move allowance from stats[32] rather than the
                        // fixed 100 given to kind 0.
                        unit.movesLeft = unit.stats[32];
                        if (unit.enemyInRange && unit.action == 3)
                        {
                            // Only units with an enemy in range and in action 3 are fortified
                            // here; the healing branch below fortifies action-5 units instead.
                            unit.fortify();
                        }
                        if (unit.garrisonLink != null)
                        {
                            // Each incoming kind-1 unit with a garrisonLink lowers the linked
                            // unit's garrisonCount by one, so two such units lower it by two in
                            // the same turn.
                            unit.garrisonLink.garrisonCount--;
                        }
                        unit.selectCount = 0;
                        // A unit building an improvement (action 10) takes a turn off it.
                        if (unit.nextAction == 10)
                            unit.improvement.buildTurns--;
                        break;
                }
            }
            else if (unit.stats[0] == previousPlayer)
            {
                switch(unit.kind)
                {
                    case 0:
                        // Units of the outgoing player below full health (stats[8] < stats[9])
                        // heal. Kind-1 units do this only if they still have moves.
                        if (unit.stats[8] < unit.stats[9])
                        {
                            unit.changeHealth(1);
                        }
                        break;
                    case 1:
                        // movesLeft here is what the outgoing unit left unused, because only the
                        // incoming side's moves were reset above; a unit that spent all its moves
                        // does not heal.
                        if (unit.movesLeft > 0 && unit.stats[8] < unit.stats[9])
                        {
                            // The tile is fetched only for units that pass the moves and health
                            // tests, and it is used without a null check.
                            Tile tile = MapUtil.getTileAt(unit.col, unit.row);
                            // On the owner's own ground the unit heals 3 with a city on the tile
                            // and 2 without. Any other ground heals 1.
                            if (tile.getOwner() == unit.stats[0])
                            {
                                if (tile.hasCity())
                                    unit.changeHealth(3);
                                else
                                    unit.changeHealth(2);
                            }
                            else
                            {
                                unit.changeHealth(1);
                            }

                            // After healing, a full unit in action 5 with no garrison fortifies.
                            if (unit.stats[8] == unit.stats[9] && unit.action == 5 && unit.garrisonLink == null)
                                unit.fortify();
                        }

                        break;
                    default:
                }
            }
        }
        // The round-wide steps below run once per round, on the handover to side 0.
        if (MainCanvas.currentPlayer == 0)
        {
            MainCanvas.setElementVisible(34, 0, true);
            MainCanvas.turnsElapsed++;

            MainCanvas.dirty = false;
            // City stats are recomputed and the view refreshed before removeDefeatedSides runs.
            // Both are repeated at the end if a player unit is removed.
            GameLogic.updateCityStats();

            MainCanvas.refresh(true);
            UnitUtil.removeDefeatedSides();

            // Each player city marks non-player units as seen (spotted) if they are within its
            // stats[21] range and the two owners are at war.
            for (int i = 0; i < MainCanvas.units.size; i++)
            {
                unit = (Unit)MainCanvas.units.elements[i];
                if (unit.kind == 0 && UnitUtil.isOwnedByPlayer(unit))
                {
                    // An enemy exactly at stats[21] distance still counts. Units already spotted
                    // are skipped, and nothing here clears the flag.
                    int range = unit.stats[21];

                    for (int k = 0; k < MainCanvas.units.size; k++)
                    {
                        Unit other = (Unit)MainCanvas.units.elements[k];
                        if (!UnitUtil.isOwnedByPlayer(other)
                            && UnitAI.areAtWar(unit.stats[0], other.stats[0])
                            && MainCanvas.distance(unit, other) <= range
                            && !other.spotted)
                        {
                            other.spotted = true;
                        }
                    }
                }
            }

            // Owner 4 never becomes "met". markMetPlayer runs before showMessage, so an owner
            // triggers the message only once per round even when several player units see it.
            for (int i = 0; i < MainCanvas.units.size; i++)
            {
                unit = (Unit)MainCanvas.units.elements[i];
                if (UnitUtil.isOwnedByPlayer(unit))
                {
                    // Unlike the spotting pass, any player-owned unit makes first contact, not
                    // only cities. Each uses its own stats[21] as the radius.
                    int range = unit.stats[21];

                    for (int k = 0; k < MainCanvas.units.size; k++)
                    {
                        Unit other = (Unit)MainCanvas.units.elements[k];
                        int owner = other.stats[0];

                        if (owner != 4
                            && !UnitUtil.isOwnedByPlayer(other)
                            && !isPlayerMet(owner)
                            && MainCanvas.distance(unit, other) <= range)
                        {
                            markMetPlayer(owner);

                            // The message uses text id 488 plus randomInt(0, 3) and passes the
                            // newly met owner as its second argument.
                            UnitUtil.showMessage(
                                20,
                                owner,
                                MainCanvas.randomInt(0, 3) + 488,
                                0);
                        }
                    }
                }
            }

            if (MainCanvas.pendingTech > -1)
            {
                // Example: delay 10 and step 4 give 6, then 2, then -2, so the tech is learned on
                // the third round and pendingTech goes back to -1.
                MainCanvas.delay -= MainCanvas.step;
                if (MainCanvas.delay <= 0)
                {
                    MainCanvas.learnTech(MainCanvas.pendingTech, true, true);
                    MainCanvas.pendingTech = -1;
                }
            }

            MainCanvas.refresh(false, true);
            GameUtil.activate(36);

            MainCanvas.notifyEvent(22, false);

            // At mood level 4 an event may place a unit for owner 4 next to the player's capital.
            // This happens only when owner 4 holds no military kind-1 unit, and then only when the
            // roll is below 20 out of randomInt(0, 100).
            if (MainCanvas.moodLevel == 4)
            {
                // The check only needs one match, but the loop still counts every military kind-1
                // unit of owner 4.
                count = 0;

                for (int i = 0; i < MainCanvas.units.size; i++)
                {
                    unit = (Unit)MainCanvas.units.elements[i];
                    if (unit.isMilitary() && unit.kind == 1 && unit.stats[0] == 4)
                    {
                        count++;
                    }
                }

                if (count == 0)
                {
                    j = MainCanvas.randomInt(0, 100);
                    if (j < 20)
                    {
                        unit = null;

                        // unit is reset to null after each miss. It is non-null after the loop
                        // only when the break found side 0's capital city.
                        for (int i = 0; i < MainCanvas.units.size; i++)
                        {
                            unit = (Unit)MainCanvas.units.elements[i];
                            if (unit.isCity() && unit.isCapital() && unit.stats[0] == 0)
                                break;

                            unit = null;
                        }

                        if (unit != null)
                        {
                            // The capital's coordinates are copied before collectTargets and
                            // focusUnit run, and the spawn uses these copies.
                            int targetX = unit.col;
                            int targetY = unit.row;

                            MapUtil.collectTargets(6);
                            MainCanvas.focusUnit(unit, false);

                            // collectTargets(6) fills unitsAtTile with the military unit types, and
                            // one more is appended for each unit type whose unitAvailability entry
                            // is not 1 (a type id with no unit type adds none). The random pick
                            // indexes the whole current list; with the list empty no unit is placed.
                            for (int i = 0; i < unit.unitAvailability.length; i++)
                            {
                                if (unit.unitAvailability[i] != 1)
                                {
                                    Unit pirate = MapUtil.findUnitType(1, 4, i, false);
                                    if (pirate != null)
                                        MainCanvas.unitsAtTile.add(pirate);
                                }
                            }

                            if (MainCanvas.unitsAtTile.size != 0)
                            {
                                j = MainCanvas.randomInt(0, MainCanvas.unitsAtTile.size);
                                Unit pirate = (Unit)MainCanvas.unitsAtTile.elements[j];
                                // The new unit's type comes from stats[4] of the picked template.
                                // Owner 4 and the capital's tile are fixed, with 3 and true passed
                                // as the remaining arguments.
                                MainCanvas.spawnUnitAt(pirate.stats[4], 4, targetX, targetY, 3, true);
                            }
                        }
                    }
                }
            }

            // Example: progressA 50 and progressB 20 give 30. With threshold 25 the removal roll
            // runs; with threshold 30 it is skipped.
            int progress = MainCanvas.progressA - MainCanvas.progressB;
            if (progress > MainCanvas.threshold)
            {
                j = MainCanvas.randomInt(0, 100);
                // Rolls of 30 and above return at once, so removal goes ahead only for rolls 0 to
                // 29. The early return skips nothing else, because this is the method's last step.
                if (j >= 30)
                    return;

                // The unitsAtTile list is reused here, so it is cleared before the military kind-1
                // player units are collected.
                MainCanvas.unitsAtTile.clear();

                for (int i = 0; i < MainCanvas.units.size; i++)
                {
                    unit = (Unit)MainCanvas.units.elements[i];
                    if (unit.kind == 1 && UnitUtil.isOwnedByPlayer(unit) && unit.isMilitary())
                    {
                        MainCanvas.unitsAtTile.add(unit);
                    }
                }

                if (MainCanvas.unitsAtTile.size != 0)
                {
                    j = MainCanvas.randomInt(0, MainCanvas.unitsAtTile.size);
                    unit = (Unit)MainCanvas.unitsAtTile.elements[j];

                    // The marker is placed at the unit's coordinates before removeFromPlay. City
                    // stats and the view are updated only when a unit was actually removed.
                    GameScreen.addMarker(unit.col, unit.row, 5, true);
                    UnitUtil.removeFromPlay(unit, true);

                    GameLogic.updateCityStats();
                    MainCanvas.refresh(true);
                }
            }
        }
    }

    /**
     * Returns true exactly when randomInt(0, 2) returns a positive value; with the upper bound
     * excluded, that is one value out of two.
     */
    static final boolean randomChance()
    {
        if (MainCanvas.randomInt(0, 2) > 0)
        {
            return true;
        }
        return false;
    }

    // Each script block: length, block id, opcode, parameters, then the next block ids for true and false.
    static final void runScript(byte[] script, int index)
    {
        // A successor id of -1 ends the chain without reading the script.
        if (index == -1)
        {
            return;
        }

        try
        {
            // Each call reopens the stream at byte 0 and scans forward to the wanted block. Each
            // step therefore costs a scan, and the order of blocks in the array does not matter.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(script));
            byte len = dis.readByte();
            byte block = dis.readByte();

            // len counts the whole block, including its own length and id bytes, which is why len
            // - 2 bytes are skipped. Example: a block with two parameters is 2 + 2 + 1 + 2 + 2 = 9
            // bytes long. If no block has the wanted id, the reads run past the array end and the
            // catch below takes the exception.
            while (block != index)
            {
                dis.skipBytes(len - 2);
                len = dis.readByte();
                block = dis.readByte();
            }

            // Opcodes without a case below, such as 36 and 54, leave flag false and follow the
            // false branch.
            boolean flag = false;
            short code = dis.readShort();
            byte paramCount = dis.readByte();

            // Only the first paramCount entries of MainCanvas.searchParams are overwritten. Higher
            // entries keep values from earlier blocks, so a handler must read no further than its
            // own block supplies.
            for (int i = 0; i < paramCount; i++)
            {
                // Parameters are read as signed bytes; opcode 66 is the only handler here that
                // reads searchParams, and it reads entry 0.
                MainCanvas.searchParams[i] = dis.readByte();
            }

            byte trueId = dis.readByte();
            // Both successor ids are read before the opcode runs, so a nested runScript call
            // inside a handler cannot change them.
            byte falseId = dis.readByte();

            // playerFlags bits of currentPlayer used below: 2 is set by 2, cleared by 3 and tested
            // by 4; 4 is tested by 50 and set by 51; 8 is set by 7 and tested by 52; 16 is tested
            // by 53; 64 by 56; 256 is tested by 57 and set by 58; 512 is set by 9 and tested by
            // 59; 0x400 is the bit isPlayerMet tests.
            switch(code)
            {
                case 0:
                    // True when isAtPeace reports that the current side is not at peace.
                    flag = !UnitAI.isAtPeace(MainCanvas.currentPlayer);
                    new StringBuffer().append("IsWarWithPlayer? ").append(flag);
                    break;
                case 1:
                    flag = randomChance();
                    break;
                case 2:
                    {
                        int player = MainCanvas.currentPlayer;
                        // The bit is set only in warMode, but the opcode answers true either way,
                        // so the script takes the same branch.
                        if (MainCanvas.warMode)
                        {
                            MainCanvas.playerFlags[player] |= 2;
                        }
                        flag = true;
                    }
                    break;
                case 3:
                        {
                            int player = MainCanvas.currentPlayer;
                            MainCanvas.playerFlags[player] &= ~2;
                            flag = true;
                        }
                break;
                case 4:
                        {
                            flag = (MainCanvas.playerFlags[MainCanvas.currentPlayer] & 2) != 0;
                            new StringBuffer().append("IsAttackTactics? ").append(flag);
                        }
                break;
                case 5:
                    int scriptId = 10;
                    // A nested script starts at the id stored in byte 1 of its array, which is its
                    // first block's id. It runs to completion before this block follows its own
                    // true branch.
                    runScript(MainCanvas.scripts[scriptId], MainCanvas.scripts[scriptId][1]);
                    flag = true;
                    break;
                case 6:
                    flag = isPlayerMet(MainCanvas.currentPlayer);
                    break;
                case 7:
                    // The text id is 500 plus randomInt(0, 3). Bit 8 is set afterwards, so opcode
                    // 52 tests true from then on.
                    UnitUtil.showMessage(
                        21,
                        MainCanvas.currentPlayer,
                        500 + MainCanvas.randomInt(0, 3),
                        100);

                    flag = true;

                    MainCanvas.playerFlags[MainCanvas.currentPlayer]
                        = MainCanvas.playerFlags[MainCanvas.currentPlayer]
                        | 8;
                        break;
                case 8:
                    scriptId = 9;
                    runScript(MainCanvas.scripts[scriptId], MainCanvas.scripts[scriptId][1]);
                    flag = true;
                    break;
                case 9:
                        {
                            int player = MainCanvas.currentPlayer;
                            flag = true;
                            // Bit 512 is set before proposeGoldDeal is called, so opcode 59 tests
                            // true from here on.
                            MainCanvas.playerFlags[player] = MainCanvas.playerFlags[player] | 512;
                            UnitUtil.proposeGoldDeal(player, true, false, 100);
                        }
                    break;
                case 10:
                        {
                            Unit city = MainCanvas.selectedCity;
                            // Opcodes 10 and 17 call into selectedCity directly, so a null
                            // selection throws and the catch below ends the chain.
                            flag = (city.garrisonLink != null);
                            new StringBuffer().append("Is garrison in city ? ").append(flag);
                        }
                    break;
                case 11:
                    scriptId = 4;
                    runScript(MainCanvas.scripts[scriptId], MainCanvas.scripts[scriptId][1]);
                    flag = true;
                    break;
                case 12:
                    scriptId = 5;
                    runScript(MainCanvas.scripts[scriptId], MainCanvas.scripts[scriptId][1]);
                    flag = true;
                    break;
                case 13:
                case 15:
                case 21:
                case 22:
                case 23:
                    flag = randomChance();
                    break;
                case 14:
                    {
                        // When knownRules[1][0] is set, the answer is always false; otherwise it
                        // is a randomChance roll.
                        if (!MainCanvas.knownRules[1][0])
                        {
                            flag = randomChance();
                        }
                        else
                        {
                            flag = false;
                        }
                    }
                    break;
                case 16:
                    MainCanvas.buildSettler(MainCanvas.selectedCity);
                    flag = true;
                    break;
                case 17:
                            Unit city = MainCanvas.selectedCity;

                            // The block answers true even when mayBuildUnit(1) refuses and nothing
                            // is started.
                            if (city.mayBuildUnit(1))
                                city.startProductionOf(1, 1);

                            flag = true;
                    break;
                case 18:
                        {
                            city = MainCanvas.selectedCity;
                            
                            int cityType = MainCanvas.cityIndex;
                            // playStyles 0 and 2 try the fixed list buildingOrders[6] first and
                            // the ranked lists second; other styles use the reverse order. The
                            // first helper that starts something decides flag.
                            boolean isSpecialCity = MainCanvas.playStyles[cityType] == 0 || MainCanvas.playStyles[cityType] == 2;

                            if (isSpecialCity)
                            {
                                if (!tryBuildBuilding(city))
                                {
                                    flag = tryBuildByPriority(city);
                                }
                                else
                                {
                                    flag = true;
                                }
                            }
                            else
                            {
                                if (!tryBuildByPriority(city))
                                {
                                    flag = tryBuildBuilding(city);
                                }
                                else
                                {
                                    flag = true;
                                }
                            }
                        }
                        break;
                    case 19:
                        // Opcodes 19 and 24 always answer false, and 20, 55, 60 and 62 always
                        // answer true, so their blocks act as fixed branches.
                        flag = false;
                        break;
            case 20:
                flag = true;
                new StringBuffer().append("Is need production melee unit? ").append(flag);
                break;
            case 24:
                flag = false;
                break;
            case 25:
                // Melee uses category 1. Opcodes 26 to 29 use categories 2, 4, 3 and 5, in that
                // order, with the same start-or-fail pattern.
                flag = startMeleeProduction(MainCanvas.selectedCity);
                break;
            case 26:
                {
                    city = MainCanvas.selectedCity;
                    Unit unit = UnitUtil.findBestUnitType(city, 2);

                    if (unit != null)
                    {
                        city.startProduction(unit);
                        new StringBuffer().append("City ").append(city).append(" start production Ranged Unit: ").append(unit);
                        flag = true;
                    }
                    else
                    {
                        new StringBuffer().append("City ").append(city).append(" Can't start production Ranged Units!");
                        flag = false;
                    }
                }
                break;
            case 27:
                {
                    city = MainCanvas.selectedCity;
                    Unit unit = UnitUtil.findBestUnitType(city, 4);

                    if (unit != null)
                    {
                        city.startProduction(unit);
                        new StringBuffer().append("City ").append(city).append(" start production Siege Unit: ").append(unit);
                        flag = true;
                    }
                    else
                    {
                        new StringBuffer().append("City ").append(city).append(" Can't start production Siege Units!");
                        flag = false;
                    }
                }
                break;
            case 28:
                {
                    city = MainCanvas.selectedCity;
                    Unit unit = UnitUtil.findBestUnitType(city, 3);

                    if (unit != null)
                    {
                        city.startProduction(unit);
                        new StringBuffer().append("City ").append(city).append(" start production Fast Unit: ").append(unit);
                        flag = true;
                    }
                    else
                    {
                        new StringBuffer().append("City ").append(city).append(" Can't start production Fast Units!");
                        flag = false;
                    }
                }
                break;
            case 29:
                {
                    city = MainCanvas.selectedCity;
                    Unit unit = UnitUtil.findBestUnitType(city, 5);

                    if (unit != null)
                    {
                        city.startProduction(unit);
                        new StringBuffer().append("City ").append(city).append(" start production Air Force Unit: ").append(unit);
                        flag = true;
                    }
                    else
                    {
                        new StringBuffer().append("City ").append(city).append(" Can't start production Air Force Units!");
                        flag = false;
                    }
                }
                break;
            case 30:
                // This opcode always answers true, because startProductionRandomMilitary returns
                // only after starting a production.
                startProductionRandomMilitary(MainCanvas.selectedCity);
                flag = true;
                break;
            case 31:
                // Opcodes 12 and 31 both run script 5.
                scriptId = 5;
                runScript(MainCanvas.scripts[scriptId], MainCanvas.scripts[scriptId][1]);
                flag = true;
                break;
            case 32:
                UnitAI.garrisonCities();
                flag = true;
                break;
            case 33:
                // The three worker opcodes differ only in the two flags passed: true/true,
                // true/false and false/false.
                flag = UnitAI.workerSearchTile(MainCanvas.scriptUnit, true, true);
                break;
            case 34:
                flag = UnitAI.workerSearchTile(MainCanvas.scriptUnit, true, false);
                break;
            case 35:
                flag = UnitAI.workerSearchTile(MainCanvas.scriptUnit, false, false);
                break;
            case 37:
                {
                    Unit unit = MainCanvas.scriptUnit;
                    Tile tile = MapUtil.getTileAt(unit.col, unit.row);

                    // Both tests read the tile under scriptUnit; isTileSafeForUnit is called only
                    // when the tile is a city site.
                    flag = tile.citySite && UnitAI.isTileSafeForUnit(unit, tile);
                }
                break;
            case 38:
                flag = UnitAI.canStepOnTile(MainCanvas.scriptUnit);
                break;
            case 39:
                    {
                        UnitAI.sendSettlerToTile(MainCanvas.scriptUnit);
                        flag = true;
                    }
                    break;
                case 40:
                        {
                            Unit unit = MainCanvas.scriptUnit;
                            unit.fortify();

                            flag = true;
                        }
                    break;
                case 41:
                    flag = UnitAI.isEnemyNearby(MainCanvas.scriptUnit);
                    break;
                case 66:
                    {
                        Unit unit = MainCanvas.scriptUnit;
                        // Exactly one of the two skip flags is true: parameter 0 equal to 0 skips
                        // finished cities, and any other value skips pending ones.
                        boolean skipFinished = MainCanvas.searchParams[0] == 0;
                        boolean skipPending = !skipFinished;

                        new StringBuffer().append("Unit ").append(unit).append(" search free city");

                        city = MapUtil.findNearestCity(unit, MainCanvas.currentPlayer, true, skipFinished, skipPending);
                        // findPath is tried only when a city was found, and the unit resumes its
                        // path only when findPath succeeded.
                        if (city != null && GameUtil.findPath(unit.path, unit.col, unit.row, city.col, city.row))
                        {
                            new StringBuffer().append("unit go to ").append(city);
                            unit.resumePath();
                        }
                    }
                    // falls through: the result is decided by the empty city check below
                case 42:
                        {
                            Unit unit = MainCanvas.scriptUnit;
                            // The city is looked up at the unit's current col and row, read after
                            // any resumePath call above. A city that already has a garrisonLink
                            // makes the block answer false.
                            city = MapUtil.getCityAt(unit.col, unit.row);

                            if (city != null && city.garrisonLink == null)
                            {
                                unit.garrisonIn(city, false);
                                flag = true;
                            }
                            else
                            {
                                flag = false;
                            }
                        }
                    break;
                case 43:
                        {
                            new StringBuffer().append("Unit ").append(MainCanvas.scriptUnit).append(" skip turn");

                            Unit unit = MainCanvas.scriptUnit;
                            // setMode(4, 0) here and setMode(5, 0) in opcode 46 both answer true
                            // unconditionally.
                            unit.setMode(4, 0);

                            flag = true;
                        }
                    break;
                case 44:
                    {
                        Unit unit = MainCanvas.scriptUnit;
                        // True only for units owned by side 0.
                        flag = unit.stats[0] == 0;
                    }
                    break;
                case 45:
                    UnitAI.moveUnitRandomly(MainCanvas.scriptUnit);
                    flag = true;
                    break;
                case 46:
                        {
                            Unit unit = MainCanvas.scriptUnit;
                            unit.setMode(5, 0);

                            flag = true;
                        }
                    break;
                case 47:
                    UnitAI.planUnitAttack(MainCanvas.scriptUnit);
                    flag = true;
                    break;
                case 48:
                        {
                            Unit unit = MainCanvas.scriptUnit;
                            // Unlike opcode 66, this searches owner 0's cities with both skip
                            // flags false, and flag reports whether a path was found.
                            city = MapUtil.findNearestCity(unit, 0, true, false, false);
                            if (city != null && GameUtil.findPath(unit.path, unit.col, unit.row, city.col, city.row))
                            {
                                new StringBuffer().append("unit go to ").append(city);
                                unit.resumePath();
                                flag = true;
                            }
                            else
                            {
                                flag = false;
                            }
                        }
                    break;
                case 49:
                        {
                            Unit unit = MainCanvas.scriptUnit;
                            Tile tile = MapUtil.getTileAt(unit.col, unit.row);

                            // Units owned by player 4 skip the random roll. For other owners this
                            // is a one-in-three roll, assuming randomInt excludes its upper bound.
                            // All owners still need moves left, an owned tile and war with
                            // the tile's owner.
                            flag = (unit.stats[0] == 4 || MainCanvas.randomInt(0, 3) == 0);
                            // Owner 4 must still pass the move, improvement and war tests, and
                            // pillage runs only when all of them pass.
                            flag = flag && unit.movesLeft > 0 && tile.isImprovement() && UnitAI.areAtWar(unit.stats[0], tile.getOwner());

                            new StringBuffer().append("Can pillage tile? ").append(flag);

                                if (flag)
                                {
                                    unit.pillage();
                                }
                        }
                    break;
                case 50:
                    {
                        flag = (MainCanvas.playerFlags[MainCanvas.currentPlayer] & 4) != 0;
                    }
                    break;
                case 51:
                    MainCanvas.playerFlags[MainCanvas.currentPlayer] |= 4;
                    flag = true;
                    break;
                case 52:
                    {
                        int player = MainCanvas.currentPlayer;
                        flag = (MainCanvas.playerFlags[player] & 8) != 0;
                        new StringBuffer().append("IsWarMoneyDemanded 1 ? ").append(flag);
                    }
                    break;
                case 53:
                    {
                        int player = MainCanvas.currentPlayer;
                        flag = (MainCanvas.playerFlags[player] & 16) != 0;
                        new StringBuffer().append("IsWarMoneyDemanded 2 ? ").append(flag);
                    }
                    break;

                case 55:
                    flag = true;
                    break;
                case 56:
                    {
                        int player = MainCanvas.currentPlayer;
                        flag = (MainCanvas.playerFlags[player] & 64) != 0;

                        new StringBuffer().append("IsPlayerRejectedTwice ? ").append(flag);
                    }
                    break;
                case 57:
                    {
                        int player = MainCanvas.currentPlayer;
                        flag = (MainCanvas.playerFlags[player] & 256) != 0;
                    }
                    break;
                case 58:
                        {
                            int player = MainCanvas.currentPlayer;
                            MainCanvas.playerFlags[player] = MainCanvas.playerFlags[player] | 256;
                                flag = true;
                        }
                    break;
                case 59:
                    {
                        int player = MainCanvas.currentPlayer;
                        flag = (MainCanvas.playerFlags[player] & 512) != 0;
                        new StringBuffer().append("Is peace offered?").append(flag);
                    }
                    break;
                case 60:
                    flag = true;
                    break;
                case 61:
                        {
                            Unit unit = MainCanvas.scriptUnit;

                            // Clearing enemyInRange also stops the start-of-turn fortify in
                            // processTurn for this unit, since that test needs enemyInRange.
                            unit.enemyInRange = false;
                            unit.targetId = -1;

                                flag = true;
                        }
                    break;
                case 62:
                    flag = true;
                    new StringBuffer().append("IsUnHasGuard? ").append(flag);
                    break;
                case 63:
                        {
                            Unit unit = MainCanvas.scriptUnit;
                            Unit guard = UnitAI.findOwnUnitOnTile(unit);
                            if (guard == null)
                            {
                                flag = true;
                            }
                            else
                            {
                                // Example: with stats[9] 10 the half is 5, so a guard at 4 health
                                // counts as weak and gives true, while one at 5 gives false.
                                flag = guard.stats[8] < (guard.stats[9] >> 1);
                            }
                        }
                    break;
                case 64:
                    {
                        Unit unit = MainCanvas.scriptUnit;
                        flag = UnitAI.findGuardUnit(unit);
                    }
                    break;
                case 65:
                    {
                        Unit unit = MainCanvas.scriptUnit;
                        flag = UnitAI.sendUnitToNearCity(unit);
                    }
                    break;
                case 67:
                        {
                            Unit unit = MainCanvas.scriptUnit;
                            new StringBuffer().append(unit).append(" run away");

                            flag = true;
                        }
                    break;
            }
            if (flag)
            {
                // Each step of a chain nests one more runScript call, so a chain of n blocks is n
                // calls deep.
                runScript(script, trueId);
            }
            else
            {
                runScript(script, falseId);
            }
        }
        catch (Exception e)
        {
            // Each level catches its own exceptions, so a failure inside a nested script ends only
            // that nested run; the calling block still sets its flag and follows its branch.
            e.printStackTrace();
        }
    }

    private static String getTechName(int tech)
    {
        // Tech names are text ids starting at 374, so tech 0 is text 374.
        return MainCanvas.getText(tech + 374);
    }

    private static boolean tryBuildBuilding(Unit city)
    {
        // The first entry of buildingOrders[6] that the city may build is started as production
        // type 3, so list order is the preference.
        for (int i = 0; i < MainCanvas.buildingOrders[6].length; i++)
        {
            byte itemId = MainCanvas.buildingOrders[6][i];
            if (city.mayBuildBuilding(itemId))
            {
                city.startProductionOf(3, itemId);
                new StringBuffer().append("City ").append(city).append(" start build ").append(MainCanvas.getText(itemId + 16));
                return true;
            }
        }
        return false;
    }

    private static boolean tryBuildByPriority(Unit city)
    {
        // orders receives the lists in ranked order. It has as many rows as buildingOrders, but
        // only six ranks carry meaning.
        byte[][] orders = new byte[MainCanvas.buildingOrders.length][];
        int cityType = MainCanvas.cityIndex;
        // This test uses playStyles 0 or 1, unlike opcode 18, which tests 0 or 2.
        boolean isSpecialCity = MainCanvas.playStyles[cityType] == 0 || MainCanvas.playStyles[cityType] == 1;
        int defIndex = 4;
        int techIndex = 5;
        int weakIndex = 3;

        if (isSpecialCity)
        {
            defIndex = 3;
            techIndex = 4;
            weakIndex = 5;
        }

        // priorities[u] is the rank of buildingOrders[u]. Entry 6 is -1, so list 6 is never picked
        // here.
        byte[] priorities = new byte[7];

        priorities[0] = (byte)defIndex;
        priorities[1] = (byte)weakIndex;
        priorities[2] = (byte)techIndex;
        priorities[3] = 2;
        priorities[4] = 1;
        priorities[5] = 1;
        priorities[6] = -1;

        for (int r = 0; r < orders.length; r++)
        {
            int maxIndex = 0;

            // The strict > keeps the lower index on ties. Example, default case: ranks 4, 3, 5, 2,
            // 1, 1 give list order 2, 0, 1, 3, 4, 5; in the special case 3, 5, 4 give 1, 2, 0, 3,
            // 4, 5.
            for (int u = 1; u < priorities.length; u++)
            {
                if (priorities[u] > priorities[maxIndex])
                {
                    maxIndex = u;
                }
            }

            // The chosen rank is set to -1 so it is not picked again. Once all six are used,
            // maxIndex stays 0 and later rounds repeat buildingOrders[0].
            priorities[maxIndex] = -1;
            orders[r] = MainCanvas.buildingOrders[maxIndex];
        }

        for (int i = 0; i < orders.length; i++)
        {
            for (int j = 0; j < orders[i].length; j++)
            {
                // The first buildable item wins, and each ranked list is scanned fully before the
                // next one.
                if (city.mayBuildBuilding(orders[i][j]))
                {
                    city.startProductionOf(3, orders[i][j]);
                    new StringBuffer().append("City ").append(city).append(" start build ").append(MainCanvas.getText(16 + orders[i][j]));
                    return true;
                }
            }
        }
        new StringBuffer().append("City ").append(city).append(" can't start build building");
        return false;
    }

    static final boolean startMeleeProduction(Unit city)
    {
        // Returns false without changing the city when no melee type is available.
        Unit unit = UnitUtil.findBestUnitType(city, 1);
        if (unit != null)
        {
            city.startProduction(unit);
            new StringBuffer().append("City ").append(city).append(" start production Melee Unit: ").append(unit);
            return true;
        }
        else
        {
            new StringBuffer().append("City ").append(city).append(" Can't start production Melee Units!");
            return false;
        }
    }

    private static void startProductionRandomMilitary(Unit city)
    {
        int kind = MainCanvas.randomInt(1, 7);
        Unit unit = UnitUtil.findBestUnitType(city, kind);
        // The loop ends only when some drawn category yields a unit type, so the city needs at
        // least one buildable type among the categories randomInt(1, 7) can return.
        while (unit == null)
        {
            kind = MainCanvas.randomInt(1, 7);
            unit = UnitUtil.findBestUnitType(city, kind);
        }

        city.startProduction(unit);
        new StringBuffer().append("Start Production Random Military Unit: ").append(unit);
    }

    /**
     * Stops at the first tile that has a player city and can be settled either way. It changes no
     * state either way.
     */
    static void randomTileCheck()
    {
        // Columns form the outer loop, and each tile tries hasSeveralUnits with true and then with
        // false.
        for (int i = 0; i < MainCanvas.mapWidth; i++)
        {
            for (int j = 0; j < MainCanvas.mapHeight; j++)
            {
                if (UnitUtil.isOwnedByPlayer(MapUtil.getTileAt(i, j).findCity())
                    && (MapUtil.hasSeveralUnits(i, j, true) || MapUtil.hasSeveralUnits(i, j, false)))
                {
                    return;
                }
            }
        }
    }

    public static void updateResearch()
    {
        int i;
        // researchState 0 picks a tech and 1 advances it. State 2, set once everything is learned,
        // matches no case, so nothing happens.
        switch (MainCanvas.researchState)
        {
            case 0:
                // Starts the lowest-numbered tech with techKnown[1][i] == 1. Tech 20 also needs
                // GameScreen.isTechKnown(20, true).
                for (i = 0; i < 43; i++)
                {
                    if (MainCanvas.techKnown[1][i] == 1
                        && (i != 20 || GameScreen.isTechKnown(20, true)))
                    {
                        MainCanvas.activeTech = i;
                        // Example: techCost 201 with skillFactor 150 gives 30150 / 100 = 301,
                        // because integer division drops the fraction.
                        MainCanvas.researchCost = (MainCanvas.techCost[i] * MainCanvas.skillFactor[MainCanvas.skillLevel]) / 100;
                        MainCanvas.researchState = 1;

                        new StringBuffer().append("Start research ").append(getTechName(i)).append(" < cost = ").append(MainCanvas.researchCost).append(">");
                        // The first progress step is applied in the same call that starts the
                        // tech.
                        updateResearchProgress();

                        return;
                    }
                }
                // If no tech qualifies, researchState stays 0 and the search repeats on the next
                // call.
                break;
            case 1:
                updateResearchProgress();
        }
    }

    private static void updateResearchProgress()
    {
        if (MainCanvas.activeTech != -1)
        {
            int i = 0;
            int cost = 0;
            int count = 0;

            // Averages the queued players' stat 23 sums. It stops after the -1 terminator
            // or at the end of the array, and skips entries 0, 4 and -1. For example, values 4 and
            // 6 average to 5.
            do
            {
                byte player = MainCanvas.queue[i++];
                if (player != 0 && player != 4 && player != -1)
                {
                    cost += MapUtil.sumStatAt(player, 23);
                    count++;
                }
            }
            while (MainCanvas.queue[i - 1] != -1 && i < MainCanvas.queue.length);

            if (count > 0)
            {
                cost /= count;
            }
            else
            {
                cost = 0;
            }

            // Example: researchCost 23 with an average of 5 becomes 18, and ceilDiv(18, 5) reports
            // 4 turns; an average of 0 leaves the cost unchanged.
            MainCanvas.researchCost -= cost;
            String cycles = (cost != 0) 
                ? String.valueOf(GameUtil.ceilDiv(MainCanvas.researchCost, cost))
                : "INFINITY";

            new StringBuffer().append("Research ").append(getTechName(MainCanvas.activeTech)).append(" in ").append(cycles).append(" turn(s)");
            if (MainCanvas.researchCost <= 0)
            {
                MainCanvas.learnTech(MainCanvas.activeTech, false, true);
                
                // After learnTech, research returns to state 0 to pick the next tech, or moves to
                // state 2 when isAllComplete(false) reports everything done.
                if (!GameScreen.isAllComplete(false))
                {
                    MainCanvas.activeTech = -1;
                    MainCanvas.researchState = 0;
                }
                else
                {
                    MainCanvas.activeTech = -1;
                    MainCanvas.researchState = 2;
                }
            }
        }
    }

    public static void setTarget(int x, int y)
    {
        MainCanvas.targetX = x;
        MainCanvas.targetY = y;
    }

    /**
     * -1 marks an empty slot, the value countSlots skips and addToSlotList fills.
     */
    public final static void clearSlots(int type)
    {
        for (int i = 0; i < MainCanvas.slots[type].length; i++)
        {
            MainCanvas.slots[type][i] = -1;
        }
    }

    public final static int countSlots(int type)
    {
        int count = 0;
        for (int i = 0; i < MainCanvas.slots[type].length; i++)
        {
            if (MainCanvas.slots[type][i] != -1)
                count++;
        }
        return count;
    }

    public final static void advanceQueue()
    {
        // queueFront takes the old front's type before the shift overwrites queueTypes[0].
        MainCanvas.queueFront = MainCanvas.queueTypes[0];
        // queueLength is decremented before the test, so hasPendingActions turns false on the call
        // that drops it below 0.
        MainCanvas.queueLength--;

        if (MainCanvas.queueLength >= 0)
        {
            // The group comes from the old front item before the shift. The shifted front's group
            // is compared against it to decide whether the active group changes.
            byte group = MainCanvas.queueItems[0];

            // Every array shifts left by one. The last position keeps its old value, so that value
            // appears twice after the shift.
            for (int i = 0; i < MainCanvas.queueCities.length - 1; i++)
            {
                MainCanvas.queueCities[i] = MainCanvas.queueCities[i + 1];
                MainCanvas.queueItems[i] = MainCanvas.queueItems[i + 1];
                MainCanvas.queueCounts[i] = MainCanvas.queueCounts[i + 1];
                MainCanvas.queueGroups[i] = MainCanvas.queueGroups[i + 1];
                MainCanvas.queueTypes[i] = MainCanvas.queueTypes[i + 1];
                MainCanvas.queueFlags[i] = MainCanvas.queueFlags[i + 1];
            }

            // The arguments map as follows: queueGroups to action, queueCities to msg, queueItems
            // to group, queueFlags to item and queueCounts to civ.
            applyDiplomacyFlags(MainCanvas.queueGroups[0], MainCanvas.queueCities[0], MainCanvas.queueItems[0], MainCanvas.queueFlags[0], MainCanvas.queueCounts[0]);

            if (group != MainCanvas.queueGroups[0])
            {
                MainCanvas.setGroupActive(group, false);

                GameUtil.setAllFlags(false);
                MainCanvas.notified[32] = true;
                // The new front's queueItems entry gets state 2 after all flags are cleared and
                // notified[32] is set.
                GameUtil.setState(MainCanvas.queueItems[0], 2);
            }

            // The timer restarts on every shift, whether or not the group changed.
            GameScreen.startTimer(2, 8000L, MainCanvas.currentScreen);
        }
        else
        {
            // With the queue exhausted nothing was shifted, so queueItems[0] is still the last
            // front item, and its group is deactivated.
            MainCanvas.setGroupActive(MainCanvas.queueItems[0], false);

            GameUtil.setAllFlags(true);
            GameUtil.activate(36);

            MainCanvas.unlocked[1] = true;

            GameUtil.activate(41);
            GameUtil.activate(36);
        }
    }

    /**
     * Example: "%s: %d" with {"Gold", 5} gives "Gold: 5". There is no escape for a literal percent
     * sign, extra arguments are ignored, and a trailing % makes charAt throw. The shared
     * formatBuffer is reused, so one call must finish before another starts.
     */
    public static String formatString(String text, Object[] args)
    {
        int index = -1;
        int i = 0;
        MainCanvas.formatBuffer.setLength(0);

        while (i < text.length())
        {
            char c = text.charAt(i);

            if (c == '%')
            {
                i++;
                index++;

                if (index >= args.length)
                {
                    throw new RuntimeException("In format string more pointer to arguments than elements in arguments array");
                }

                char t = text.charAt(i);
                switch (t)
                {
                    case 's':
                    case 'd':
                        MainCanvas.formatBuffer.append(args[index]);
                        break;
                    default:
                        throw new RuntimeException(new StringBuffer().append("Unsupported type %").append(t).toString());
                }
            }
            else
            {
                MainCanvas.formatBuffer.append(c);
            }

            i++;
        }

        return MainCanvas.formatBuffer.toString();
    }

    public final static void addToSlotList(int group, int list)
    {
        byte slot = -1;

        int i = 0;
        while (i < MainCanvas.slotIndex.length)
        {
            // slotIndex holds pairs of slot then group, so the scan steps by two and reads the
            // group at i + 1.
            if (MainCanvas.slotIndex[i + 1] == group)
            {
                slot = MainCanvas.slotIndex[i];
                break;
            }

            i += 2;
        }

        // Only list 0 respects a locked slot. Other lists, and groups not in slotIndex, are
        // always eligible.
        if (list != 0 || slot == -1 || !MainCanvas.slotLocked[slot])
        {
            // The group goes into the first empty slot unless it already appears before that slot.
            // A full list leaves it out.
            for (i = 0; i < MainCanvas.slots[list].length; i++)
            {
                if (MainCanvas.slots[list][i] == group)
                {
                    return;
                }

                if (MainCanvas.slots[list][i] == -1)
                {
                    MainCanvas.slots[list][i] = group;
                    return;
                }
            }
        }
    }

    public static void markMetPlayer(int player)
    {
        new StringBuffer().append(GameUtil.getCivName(player)).append(" meet player!");
        // 0x400 is 1024, the bit isPlayerMet tests; setting it again changes nothing.
        MainCanvas.playerFlags[player] |= 0x400;
    }

    public static boolean isPlayerMet(int player)
    {
        return (MainCanvas.playerFlags[player] & 0x400) != 0;
    }

    public static boolean hasPendingActions()
    {
        // A queueLength below 0 means advanceQueue has consumed the last item.
        if (MainCanvas.queueLength < 0)
        {
            return false;
        }
        return true;
    }

    public static final void applyDiplomacyFlags(int action, String msg, int group, int item, int civ)
    {
        if (group == 25)
        {
            // For example, civ 0 maps to 1118, and civ 3 maps to 3 + 1092 = 1095.
            MainCanvas.setElementTextId(25, 1, civ == 0 ? 1118 : civ + 1092);
        }
        else if (group == 26)
        {
            MainCanvas.setElementTextId(26, 2, 667);
        }

        // The visibility of group 26's elements 0 and 1 is switched on every call, whatever group
        // is passed: action 3 shows element 1 and hides element 0.
        boolean isBorders = (action == 3);

        MainCanvas.setElementVisible(26, 0, !isBorders);
        MainCanvas.setElementVisible(26, 1, isBorders);

        // The message is set last, after any text id change for groups 25 and 26.
        MainCanvas.setElementText(group, item, msg);
    }
}
