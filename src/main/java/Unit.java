import javax.microedition.lcdui.Graphics;

public final class Unit
{
    // --- Type identity fields ---
    int kind;
    int type;
    int stage;
    int pendingAction;
    int pendingArg;
    int subtype;
    int stageValue;
    int frame;

    // --- Position fields ---
    int row;
    int col;
    int spareValue;
    int spareValue2;
    int pixelX;
    int pixelY;
    int targetId;

    // --- State flags ---
    boolean idle;
    boolean defending;
    int movesLeft;
    Unit attachedUnit;
    int cachedHp = -1;

    // --- Stance / behavior ---
    int stance;
    int unitNumber;
    Unit attacker;
    Unit carrier;
    int garrisonCount;
    UnitList path = new UnitList();

    // --- Rendering ---
    Sprite2 sprite;
    Tile targetCell;

    boolean marked;
    boolean engaged;
    boolean highlighted;
    boolean exhausted;
    boolean fortified;
    boolean reserved;
    boolean dirty;

    // --- Display text (cached to avoid allocation in draw) ---
    private String name;
    int spareCounter;
    int lastSeenIndex = -1;
    private int displayedValue;
    private int displayedCount;
    private String displayedValueText;
    private String displayedCountText;

    // --- Stats array ---
    public short[] stats = new short[55];

    byte[] cellFlags;
    byte[] cellStates;

    // --- Graphics / animation ---
    public int offsetX;
    public int offsetY;
    public static int drawFlag;
    public boolean moved = false;

    public final void setStat(int idx, int val) {
        // The cast keeps only 16 bits, so values outside the short range wrap.
        stats[idx] = (short) val;
    }

    public final void addStat(int idx, int add) {
        // The compound assignment on a short narrows implicitly, so overflow wraps without error.
        stats[idx] += add;
    }

    private void boostStat(int idx, int pct) {
        // Integer percent change. pct 0 changes nothing, and -75 turns 40 into 10. Small values
        // can round the change to 0: 7 at 10% stays 7.
        stats[idx] += stats[idx] * pct / 100;
    }

    // =====================================================================
    // Rendering entry point
    // =====================================================================

    public final void draw(Graphics g, int screenX, int screenY, boolean isSelected) {
        // Units with type or stage 9 are drawn only while marked.
        if (type == 9 || stage == 9) {
            if (!marked) return;
        }

        // The city panel is shown for the selected unit when isSelected is set, or for any city
        // with an attached unit.
        boolean viewingOwnCitySiege = (isSelected && this == MainCanvas.selectedUnit) || (isCity() && attachedUnit != null);
        boolean fortifiedSiegeVisible = fortified && MainCanvas.overlayEnabled && UnitUtil.isOwnedByPlayer(this);

        if (viewingOwnCitySiege || fortifiedSiegeVisible) {
            if (isCity()) {
                boolean cityIsSiege = attachedUnit != null;
                boolean focused = fortifiedSiegeVisible;
                if (focused) {
                    MainCanvas.sprites[21].drawFrame(g, (MainCanvas.cursorVisible && MainCanvas.cursorUnit == this) ? 1 : 0, screenX, screenY - 30, 0);
                }
                MainCanvas.preparePanels();

                if (this == MainCanvas.selectedUnit || UnitUtil.isOwnedByPlayer(this) && cityIsSiege) {
                    int power = getDefense(false);
                    // The text strings are rebuilt only when the value changes, so an unchanged
                    // panel allocates no strings per frame.
                    if (displayedValue != power) {
                        displayedValue = power;
                        displayedValueText = "" + displayedValue;
                    }
                    if (displayedCount != stats[1]) {
                        displayedCount = stats[1];
                        displayedCountText = "" + displayedCount;
                    }
                    MainCanvas.setElementText(12, 2, name);
                    MainCanvas.setElementText(12, 7, displayedCountText);
                    MainCanvas.setElementText(12, 10, displayedValueText);
                    MainCanvas.setElementFrame(12, 8, isAutoMode() ? 2 : 1);

                    if (UnitUtil.isOwnedByPlayer(this)) {
                        boolean showSiege = attachedUnit != null;
                        if (showSiege) {
                            MainCanvas.setElementText(12, 15, String.valueOf(GameScreen.getTurnsToBuild(this)));
                        }
                        MainCanvas.setElementVisible(12, 15, showSiege);
                        MainCanvas.setElementVisible(12, 13, showSiege);
                    } else {
                        MainCanvas.setElementVisible(12, 15, false);
                    }

                    if (UnitUtil.isOwnedByPlayer(this)) {
                        if (cityIsSiege) {
                            int healthPct = getDamagePercent();
                            MainCanvas.loadElement(12, 14);
                            MainCanvas.elementColor = 0xFF0078CA;
                            MainCanvas.arcStart = 90;
                            // The arc sweeps clockwise from the top. The sweep is capped at 327
                            // degrees: 91% gives -327 after integer truncation, and anything above
                            // 91% is clamped to the same value.
                            MainCanvas.arcAngle = -healthPct * 360 / 100;
                            if (MainCanvas.arcAngle < -327) {
                                MainCanvas.arcAngle = -327;
                            }
                            MainCanvas.elementFilled = true;
                            MainCanvas.storeElement(12, 14);
                        } else {
                            MainCanvas.setElementVisible(12, 14, false);
                        }
                    } else {
                        MainCanvas.setElementVisible(12, 14, false);
                    }
                } else {
                    MainCanvas.setElementVisible(12, 15, cityIsSiege);
                    MainCanvas.setElementVisible(12, 13, cityIsSiege);
                    MainCanvas.setElementVisible(12, 14, cityIsSiege);
                }

                // drawFlag is static, so its value is whatever the last city drawn left behind.
                // When it is 1 the panel was not drawn, and unit markers are then allowed below y
                // 92, which the panel otherwise covers.
                if (!focused && this != MainCanvas.selectedUnit && (!UnitUtil.isOwnedByPlayer(this) || !cityIsSiege) || MainCanvas.menuIndex >= 0) {
                    drawFlag = 1;
                } else {
                    MainCanvas.sprites[5].drawFrame(g, 7, 0, 102, 0);
                    MainCanvas.drawPanel(g, 12, 50, 147);
                    drawFlag = 0;
                }
            }

            if (kind == 0) {
                // Inside this branch kind is 0, so the offset is always 0.
                int hpBarY = screenY + (kind == 0 ? 0 : 10);
                drawHealthBar(g, screenX, hpBarY);
            }
            return;
        }

        // A popupId of -1 means no popup is open.
        if (MainCanvas.popupId == -1 && (screenY < 92 || drawFlag == 1)) {
            if (marked && !isCity()) {
                MainCanvas.sprites[6].setVariant(kind == 0 ? 2 : 0);
                MainCanvas.animations[2].setPosition(screenX, screenY);
                MainCanvas.animations[2].render();
            }
            if (highlighted && (carrier == null || kind != 1)) {
                MainCanvas.sprites[6].setVariant(1);
                MainCanvas.sprites[6].drawFrame(g, 3, screenX, screenY, 0);
            }
        }

        if (kind == 1) {
            sprite.setPosition(screenX, screenY);
            sprite.render();
        }

        int hpBarY = screenY + (kind == 0 ? 0 : 10);
        drawHealthBar(g, screenX, hpBarY);
    }

    private void drawHealthBar(Graphics g, int screenX, int screenY) {
        int cur = stats[8];
        int max = stats[9];
        if (cur != max && type != 8) {
            MainCanvas.loadElement(13, 1);
            int fullWidth = MainCanvas.elementWidth;
            MainCanvas.loadElement(13, 4);
            MainCanvas.elementColor = UnitUtil.isOwnedByPlayer(this) ? 0xFF00FF00 : 0xFFFF0000;
            // Example: full width 40 at 30 of 60 hp gives 20.
            MainCanvas.elementWidth = fullWidth * cur / max;
            MainCanvas.storeElement(13, 4);
            MainCanvas.drawPanel(g, 13, screenX, screenY);
        } else if (!UnitUtil.isOwnedByPlayer(this)) {
            // Undamaged units not owned by the player get a marker 33 px above them.
            MainCanvas.sprites[5].drawFrame(g, 8, screenX, screenY - 33, 0);
        }
    }

    public final boolean isFlagged()       { return stats[11] == 1; }
    public final boolean isStance0()       { return stats[34] == 0; }
    public final boolean isStance1()       { return stats[34] == 1; }
    public final boolean isStance2()       { return stats[34] == 2; }
    public final boolean isStance3()       { return stats[34] == 3; }
    public final boolean isStance4()       { return stats[34] == 4; }
    private boolean isStance5()            { return stats[34] == 5; }

    public final int getCombatStrength()   { return stats[8] * stats[12]; }

    // =====================================================================
    // Computed stats
    // =====================================================================

    public final int getDefense(boolean attackerBonus)
    {
        // With attackerBonus set, stances 2, 4 and 5 use stats[31]. Without it, this value is
        // overwritten by stats[12] and stats[40] is added as a flat bonus.
        int def = isStance2() || isStance4() || isStance5() ? stats[31] : stats[12];
        int flatBonus = 0;
        if (!attackerBonus) {
            def = stats[12];
            flatBonus = 0 + stats[40];
        }

        int carrierBonus = 0;
        int terrainBonus;
        if (isCity() && carrier != null) {
            // A city with a carrier adds a quarter of the carrier's stats[12].
            carrierBonus = carrier.stats[12] / 4;
        }

        if (stats[39] != -1 && GameScreen.isTechKnown(stats[39], UnitUtil.isOwnedByPlayer(this))) {
            flatBonus++;
        }

        int rankBonus;
        // Tile rank counts only when the unit is not engaged, or is a city.
        if (!engaged || isCity()) {
            Tile t;
            rankBonus = (t = MapUtil.getTileAt(col, row)) == null ? 0 : t.rank;
        } else {
            rankBonus = 0;
        }
        // tierTable holds pairs: even index is the experience threshold, odd index is the percent
        // bonus for that tier.
        terrainBonus = rankBonus + MainCanvas.tierTable[(getTier() << 1) + 1];

        if (UnitUtil.isOwnedByPlayer(this)) {
            if (MainCanvas.difficulty == 3 || MainCanvas.difficulty == 4) {
                // On difficulty 3 or 4, player units lose 30 percentage points of terrain bonus,
                // and the total can go negative.
                terrainBonus -= 30;
            }
        }

        // Example: def 20, flat 1, carrier 0, terrain 50 gives 20 + 1 + 0 + 20 * 50 / 100 = 31.
        return def + flatBonus + carrierBonus + def * terrainBonus / 100;
    }

    public final int getKindId() {
        return stats[0];
    }

    public final int getTier()
    {
        int exp = stats[38];
        // Scans pairs from the top and returns the highest tier whose threshold exp reaches. With
        // {0,0,10,15,30,25}, exp 12 gives tier 1. Returns 0 if no threshold is met.
        for (int i = MainCanvas.tierTable.length - 2; i >= 0; i -= 2) {
            if (exp >= MainCanvas.tierTable[i]) {
                return i >> 1;
            }
        }
        return 0;
    }

    // =====================================================================
    // Combat
    // =====================================================================

    public static void resolveCombat(Unit attacker, Unit defender, boolean defenderRetreated)
    {
        // Only living units gain experience. The attacker gets 2 if the defender survives and 3 if
        // it falls. The defender gets 1 after retreating, otherwise 2 if the attacker survives and
        // 3 if it does not.
        if (attacker.stats[8] > 0) {
            if (defender.stats[8] > 0) {
                attacker.gainExperience(2);
            } else {
                attacker.gainExperience(3);
            }
        }

        if (defender.stats[8] > 0) {
            if (defenderRetreated) {
                defender.gainExperience(1);
            } else if (attacker.stats[8] > 0) {
                defender.gainExperience(2);
            } else {
                defender.gainExperience(3);
            }
        }
    }

    private void gainExperience(int amount)
    {
        if (isCity()) return;

        int oldTier = getTier();
        // No experience is added once the tier is at or above the second-highest tier index. A
        // single large gain from just below that can still skip past it.
        if (oldTier >= (MainCanvas.tierTable.length >> 1) - 2) return;

        addStat(38, amount);
        int newTier = getTier();
        // A tier promotion restores full health, but only for damaged units.
        if (newTier > oldTier && stats[8] < stats[9]) {
            changeHealth(stats[9]);
            new StringBuffer().append("Unit ").append(toString()).append("HP restored");
        }
    }

    // =====================================================================
    // State management
    // =====================================================================

    public final void resetState()
    {
        exhausted = false;
        pendingAction = -1;
        pendingArg = -1;
        path.clear();
        targetCell = null;
        targetId = -1;
        resetTurnState();
    }

    final void resetSpriteOffset()
    {
        setSpriteOffset(stats[36], 1);
    }

    final boolean isOnScreen()
    {
        // A 128 px square from the camera, edges inclusive.
        return pixelX >= MainCanvas.scrollX && pixelY >= MainCanvas.scrollY
               && pixelX <= MainCanvas.scrollX + 128 && pixelY <= MainCanvas.scrollY + 128;
    }

    final void playTypeSound()
    {
        if (engaged && isOnScreen()) {
            int sound = -1;
            if (!isCity()) {
                // Sound depends on stats[4]. Other values, and cities, play nothing.
                switch (stats[4]) {
                case 1: sound = 11; break;
                case 2:
                case 3: sound = 14; break;
                case 4: sound = 9; break;
                case 7: sound = 12; break;
                case 8: sound = 8; break;
                }
            }
            if (sound != -1) {
                UnitUtil.playMusic(sound, 1);
            }
        }
    }

    // =====================================================================
    // Combat application
    // =====================================================================

    static final void attackUnit(Unit attacker, Unit defender)
    {
        int atkPower = attacker.getDefense(true);
        int defPower = defender.getDefense(false);

        // Half the attack power is fixed and half scales with the attacker's hp ratio; the sum is
        // multiplied by 4 and divided by the defender's power. For example, power 20 at 5/10 hp
        // gives (10 + 5) << 2 = 60, and 60 / 15 defence = 4. Both attacker.stats[9] and defPower
        // are divisors here.
        int damage = ((atkPower / 2) + (atkPower / 2) * attacker.stats[8] / attacker.stats[9]) << 2;
        damage /= defPower;
        if (attacker.isCity()) {
            // City attackers ignore their own hp. Power 20 gives (10 << 1 << 2) = 80, and 80 / 15
            // = 5. An odd power loses its low bit in the halving.
            damage = (atkPower / 2 << 1 << 2) / defPower;
        }
        if (attacker.stats[8] > 0) {
            // A living attacker always deals at least 1 damage, even against a much stronger
            // defence.
            damage = MainCanvas.max(damage, 1);
        }
        int actualDamage = damage;
        if (defender.defending) {
            // Defending cuts damage by 30%: 10 becomes 7.
            actualDamage = actualDamage * 7 / 10;
        }

        int newHp = defender.stats[8] - actualDamage;
        // An attacker already at 0 hp cannot finish the defender off; the defender is left at 1 hp
        // instead.
        if (newHp <= 0 && attacker.stats[8] <= 0) {
            newHp = 1;
        }
        newHp = MainCanvas.max(newHp, 0);
        defender.setStat(8, newHp);

        // A city brought to 0 hp is spared at 1 hp by stance 2 or 4 attackers. Otherwise the
        // attacker's kind id decides: 0 stores both units and opens the capture dialog, 4 removes
        // the city, and anything else hands it to the attacker.
        if (newHp <= 0 && defender.isCity()) {
            if (attacker.isStance2() || attacker.isStance4()) {
                defender.setStat(8, 1);
            } else {
                int type = attacker.getKindId();
                if (type == 0) {
                    MainCanvas.pendingUnit = defender;
                    MainCanvas.pendingTarget = attacker;
                    MainCanvas.showDialog(22, 4, null);
                } else if (type == 4) {
                    GameUtil.removeUnit(defender);
                    GameScreen.refreshAfterCityChange(true);
                } else {
                    GameUtil.changeOwner(defender, attacker);
                }
            }
        }

        // An engaged city attacker loses its fortification.
        if (attacker.isCity() && attacker.engaged) {
            attacker.fortified = false;
            MainCanvas.notifyEvent(17, false);
        }
    }

    // =====================================================================
    // State transitions
    // =====================================================================

    public final void setMode(int stage, int val) {
        this.stage = stage;
        stageValue = val;
    }

    public final void releaseTile()
    {
        // Only acts while moves remain, and assumes a tile exists at col, row. The tile is
        // replaced by the one with its ownerId, and its counter is adjusted by the negated team.
        if (movesLeft > 0) {
            Tile tile = MapUtil.getTileAt(col, row);
            if (tile.hasTarget()) {
                Tile original = MapUtil.getTileById(tile.ownerId);
                MapUtil.replaceTile(tile.tileX, tile.tileY, original);
                if (tile.phase != -1) {
                    GameScreen.addCounter(tile.getOccupantType(), tile.phase, -tile.team);
                }
            }
            movesLeft = 0;
            if (UnitUtil.isOwnedByPlayer(this)) {
                MainCanvas.targets.add(tile);
            }
        }
    }

    public final void resetTurnState() {
        attacker = null;
        engaged = false;
        defending = false;
        setMode(0, 0);
        if (sprite != null) {
            setSpriteOffset(stats[36], -1);
        }
        // A selected unit with no moves left is deselected.
        if (MainCanvas.selectedUnit == this && movesLeft <= 0) {
            UnitUtil.clearSelection();
        }
    }

    public final boolean boardCarrier(Unit carrier, boolean force)
    {
        // Fails if the carrier is already linked or this unit is not flagged. The link is two-way.
        // Stage 9 hides the unit in draw unless it is marked.
        if (carrier.carrier != null || !isFlagged()) return false;
        MainCanvas.notifyEvent(13, false);
        carrier.carrier = this;
        this.carrier = carrier;
        setMode(9, 0);
        if (marked) UnitUtil.clearSelection();
        return true;
    }

    public final void clearPath()
    {
        pendingAction = -1;
        pendingArg = -1;
        path.clear();
    }

    public final void fortify() {
        setMode(5, 0);
    }

    public final boolean isBuilding()
    {
        return type == 3 || type == 4 || type == 5;
    }

    public final void setMoveTarget(Tile tile)
    {
        if (movesLeft <= 0) return;
        targetCell = tile;
        setMode(10, 0);
        setSpriteOffset(stats[36], -1);
        MainCanvas.notifyEvent(18, false);
    }

    public final boolean isKindOneActive() {
        return kind == 1 && stats[4] == 1;
    }

    public final boolean isUnitStatZero() {
        return kind == 1 && stats[4] == 0;
    }

    public final boolean isCity() {
        return kind == 0;
    }

    public final void startAttack(Unit defender) {
        if (movesLeft <= 0 || !isFlagged()) return;
        attacker = defender;
        fortified = false;
        engaged = true;
        movesLeft = 0;
        MainCanvas.notifyEvent(18, false);
        setMode(6, 0);
    }

    public final boolean canFollowPath(UnitList path)
    {
        int remaining = movesLeft;
        for (int step = 0; step < path.size; step++) {
            Tile tile = (Tile) path.elements[step];
            // Once moves are used up the rest of the path is not checked. Occupants are only
            // tested on the tile where movement stops or on the final step.
            if (remaining <= 0) return true;
            remaining -= tile.moves;
            // copyActionsTo fills the shared MainCanvas.tileUnits buffer and returns the count;
            // anything else that uses that buffer during this loop overwrites it.
            int occupantCount = tile.copyActionsTo(MainCanvas.tileUnits);
            for (int i = 0; i < occupantCount; i++) {
                Unit occupant = (Unit) MainCanvas.tileUnits.elements[i];
                if (remaining > 0 && step != path.size - 1) continue;
                if (isFlagged() && occupant.isFlagged()) {
                    if (!occupant.isCity() || occupant.isCity() && !GameUtil.sameOwner(this, occupant)) {
                        if (occupant.stats[8] > 0) return false;
                    }
                }
                if (isStance0() && (occupant.isStance0() || !GameUtil.sameOwner(this, occupant))) {
                    return false;
                }
            }
        }
        return true;
    }

    public final Unit spawnUnit()
    {
        Unit newUnit = MapUtil.findUnitType(0, 4, 0, true);
        newUnit.setStat(7, GameUtil.findFreeId(stats[0]));
        newUnit.setStat(0, stats[0]);
        newUnit.col = col;
        newUnit.row = row;
        newUnit.pixelX = pixelX;
        newUnit.pixelY = pixelY;
        short myKind = stats[0];
        int duplicates = 0;
        Unit candidate;
        int i;
        for (i = 0; i < MainCanvas.units.size; i++) {
            if ((candidate = (Unit) MainCanvas.units.elements[i]).kind == 0 && candidate.stats[0] == myKind) {
                duplicates++;
            }
        }
        // Auto mode is set before beginTurn(true) because, for a city, beginTurn runs
        // recalculateStats, which reads stats[30]. It is switched on only when no existing kind-0
        // unit shares this kind id.
        newUnit.setAutoMode(duplicates == 0);
        newUnit.beginTurn(true);
        if (UnitUtil.isOwnedByPlayer(newUnit)) {
            MapUtil.revealArea(col, row, 3);
            UnitUtil.refreshUnitState(newUnit);
        }
        UnitUtil.applyDiplomacyFlags(this, false);
        UnitUtil.removeFromQueue(newUnit);
        MainCanvas.notifyEvent(12, false);
        MainCanvas.mapDirty = true;
        GameScreen.refreshAfterCityChange(false);
        GameLogic.updateCityStats();
        MainCanvas.refresh(true);
        MapUtil.computeReachable(col, row, MainCanvas.tileBuffer, 3);
        Tile tile;
        for (i = 0; i < MainCanvas.tileBuffer.size; i++) {
            if ((tile = (Tile) MainCanvas.tileBuffer.elements[i]).active) {
                tile.active = false;
            }
        }
        return newUnit;
    }

    public final void cancelOrders()
    {
        // Drops up to stats[10] steps from the end of the path, stopping early when the path
        // empties.
        short maxSteps = stats[10];
        for (int i = 0; i < maxSteps && path.size > 0; i++) {
            path.removeAt(path.size - 1);
        }
        pendingAction = 6;
        pendingArg = 0;
        engaged = true;
        // With no path left, the unit falls back to mode (1, 3).
        if (!resumePath()) {
            setMode(1, 3);
        }
    }

    public final void rest()
    {
        pendingAction = 6;
        pendingArg = 5;
        if (!resumePath()) {
            setMode(1, 3);
        }
    }

    public final void moveToUnit(Unit target)
    {
        // As in UnitAI's attack search: the unit walks to the target's cell and then captures it
        // (pending action 6, phase 5).
        if (MainCanvas.findUnitPath(path, col, row, target.col, target.row, stats[0], true)) {
            attacker = target;
            rest();
        }
    }

    public final boolean resumePath()
    {
        if (path.size > 0) {
            idle = false;
            setMode(1, 0);
            return true;
        }
        return false;
    }

    final boolean advanceAlongPath()
    {
        if (path.size <= 0 || movesLeft <= 0) return false;

        // The scan only decides whether to move at all. The step actually taken is always path[0],
        // and the path is cleared when no tile qualifies.
        boolean canAdvance = false;
        int remaining = movesLeft;
        for (int i = 0; i < path.size; i++) {
            Tile tile = (Tile) path.elements[i];
            int occupancy = tile.copyActionsTo(MainCanvas.tileUnits);
            short kindId = stats[0];
            short occupantKind = tile.occupant != null ? tile.occupant.stats[0] : -1;

            // A tile held by a different kind the unit cannot transit stops the scan.
            if (occupantKind != -1 && kindId != occupantKind && !UnitAI.areAtWar(kindId, occupantKind)) {
                break;
            }
            if (occupancy == 0 && remaining > 0) {
                canAdvance = true;
                break;
            }
            if (occupancy > 0 && remaining > 0) {
                boolean pathOpen = true;
                for (int j = 0; j < occupancy; j++) {
                    Unit occupant = (Unit) MainCanvas.tileUnits.elements[j];
                    if (pathOpen && isFlagged() && occupant.isFlagged()
                        && (!occupant.isCity() || occupant.isCity() && !GameUtil.sameOwner(this, occupant))
                        && occupant.stats[8] > 0) {
                        pathOpen = false;
                    }
                    if (pathOpen && !isFlagged() && !occupant.isFlagged()) {
                        pathOpen = false;
                    }
                    if (pathOpen
                        && (!isFlagged() || isFlagged() && attacker == null && occupant.isStance0())
                        && !GameUtil.sameOwner(this, occupant)) {
                        pathOpen = false;
                    }
                    if (pathOpen) {
                        continue;
                    }
                    break;
                }
                if (pathOpen) {
                    canAdvance = true;
                    break;
                }
            }
            // A tile's moves are deducted after its occupants are checked, so a tile is judged
            // with the moves held before entering it.
            remaining -= tile.moves;
        }

        if (canAdvance) {
            Tile nextCell = (Tile) path.elements[0];
            path.removeAt(0);
            movesLeft -= nextCell.moves;
            // Moves never go below 0, even after a costly step.
            movesLeft = MainCanvas.max(movesLeft, 0);

            short animDelay = (UnitUtil.isOwnedByPlayer(this) || nextCell.state == 1)
                              ? stats[54] : (short) 10;
            if (animDelay == 0) {
                animDelay = 300;
            }

            int newCol = nextCell.tileX;
            int newRow = nextCell.tileY;
            targetCell = null;
            // Tile action lists are updated only when the cell actually changes.
            if (row != newRow || col != newCol) {
                MapUtil.getTileAt(col, row).removeAction(this);
                row = newRow;
                col = newCol;
                MapUtil.getTileAt(col, row).addAction(this);
                // Uses the same formulas as pixelX and pixelY in the constructor, giving the
                // destination cell's pixels.
                spareValue = MapUtil.cellToPixelX(newCol, newRow);
                spareValue2 = newCol * MainCanvas.tileHeight;
                setSpriteOffset(stats[36], -1);
                setMode(1, 1);
            }
            return true;
        }

        path.clear();
        return false;
    }

    final void changeHealth(int amount)
    {
        // Capped at stats[9]; there is no lower floor.
        setStat(8, MainCanvas.min(stats[8] + amount, stats[9]));
    }

    public final void finishTransport(Unit basis)
    {
        int basisType = basis.stats[4];
        if (basis.kind == 1) {
            MainCanvas.placeUnit(attachedUnit, stats[0], col, row);
        } else if (basis.kind == 3) {
            // State 2 counts as seen, so recalculateStats adds this cell's assist bonuses from
            // then on.
            setCellState(basisType, 2);
            Unit goal = MapUtil.findUnitType(3, 4, basisType, false);
            addStat(40, goal.stats[40]);
            addStat(41, goal.stats[41]);
            addStat(42, goal.stats[42]);
            addStat(43, goal.stats[43]);
            addStat(44, goal.stats[44]);
            addStat(45, goal.stats[45]);
            addStat(46, goal.stats[46]);
            addStat(47, goal.stats[47]);
            addStat(49, goal.stats[49]);
            addStat(50, goal.stats[50]);
            addStat(51, goal.stats[51]);
            addStat(52, goal.stats[52]);
            addStat(48, goal.stats[48]);
        }
        MainCanvas.notifyEvent(14, false);
        MainCanvas.finishedUnits.add(attachedUnit);
        resetTurnState();
    }

    public final boolean isAutoMode() {
        return stats[30] == 1;
    }

    public final void setAutoMode(boolean autoOn) {
        setStat(30, autoOn ? 1 : 0);
        name = MainCanvas.getText(stats[7]);
    }

    // =====================================================================
    // Turn logic
    // =====================================================================

    final void recalculateStats()
    {
        if (isAutoMode()) {
            setStat(15, 3);
            setStat(23, 3);
            setStat(14, 3);
            setStat(19, 1);
            addStat(20, 1);
        } else {
            setStat(15, 0);
            setStat(19, 0);
            setStat(23, 0);
            setStat(14, 1);
        }
        setStat(2, 0);

        int atkBonus = 0;
        int defBonus = 0;

        setStat(18, 2);
        for (int y = 0; y < MainCanvas.mapWidth; y++) {
            for (int x = 0; x < MainCanvas.mapHeight; x++) {
                Tile tile = MainCanvas.tiles[y][x];
                if (tile.occupant == this) {
                    addStat(14, tile.fuel);
                    addStat(18, tile.turnsLeft);
                    addStat(15, tile.supply);
                    if (tile.ammo != -1 && GameScreen.isTechKnown(tile.ammo, UnitUtil.isOwnedByPlayer(this))) {
                        addStat(14, tile.sight);
                        addStat(18, tile.cost);
                        addStat(15, tile.range);
                    }
                }
            }
        }

        int oldMoveSpeed = stats[1];
        for (int cellIndex = 0; cellIndex < cellStates.length; cellIndex++) {
            if (isCellSeen(cellIndex)) {
                Unit assist = MapUtil.findUnitType(3, 4, cellIndex, false);
                addStat(14, assist.stats[51]);
                addStat(18, assist.stats[41]);
                addStat(15, assist.stats[49]);
                addStat(19, assist.stats[44]);
                addStat(20, assist.stats[44]);
                addStat(2, assist.stats[47]);
                // stats[42] is in tenths per size: size 6 with 15 adds 9.
                addStat(23, oldMoveSpeed * assist.stats[42] / 10);
                atkBonus += assist.stats[45];
                defBonus += assist.stats[43];
            }
        }

        int tempHp = 0 + stats[50];
        int speedDelta = stats[1] - stats[27];
        if (speedDelta > 0) {
            addStat(14, speedDelta);
        }

        addStat(23, oldMoveSpeed);
        if (stance == 2) {
            addStat(23, stats[14] / 4);
        }
        if (stance == 1) {
            addStat(15, stats[14] / 4);
        }

        int stanceDef = 0;
        if (stance != 0) {
            // Any nonzero stance costs half the size from stat 2: size 7 gives -3.
            stanceDef = -stats[1] / 2;
        }
        addStat(2, stanceDef);

        boostStat(2, 0);
        addStat(24, getNetIncome());

        int upkeepBonus = 0;
        if (UnitUtil.isOwnedByPlayer(this)) {
            // Player cities keep a quarter of stat 24 on difficulty 2 and none on 3 or 4. Easy
            // difficulty adds 25% to stat 14, and difficulty 3 removes 50%, applied at the end.
            if (MainCanvas.difficulty == 2) {
                boostStat(24, -75);
            } else if (MainCanvas.difficulty == 3 || MainCanvas.difficulty == 4) {
                setStat(24, 0);
            }
            if (MainCanvas.difficulty == 0) {
                upkeepBonus = 25;
            } else if (MainCanvas.difficulty == 3) {
                upkeepBonus = -50;
            }
        }

        int funds = stats[24];
        // Growth is at most one size per call. Stored funds pay the threshold, and the threshold
        // is then recomputed for the new size. Negative funds shrink the city by one size and
        // reset funds to 0.
        if (funds >= stats[25]) {
            if (UnitUtil.isOwnedByPlayer(this)) {
                MainCanvas.notifyEvent(11, false);
            }
            addStat(1, 1);
            addStat(24, -stats[25]);
            setStat(25, getUpkeepPercent());
        }
        if (stats[24] < 0) {
            addStat(1, -1);
            setStat(25, getUpkeepPercent());
            setStat(24, 0);
        }

        // stats[27] - 7 is clamped into the bounds of expansionCosts.
        int xpIdx = stats[27] - 7;
        if (xpIdx < 0) {
            xpIdx = 0;
        } else if (xpIdx >= MainCanvas.expansionCosts.length) {
            xpIdx = MainCanvas.expansionCosts.length - 1;
        }

        // Example: cost 50 with speed factor 100 needs 50; with speed factor 150 it needs 33.
        int neededXp = MainCanvas.expansionCosts[xpIdx] * 100 / MainCanvas.speedFactors[MainCanvas.speedIndex];
        if (stats[20] >= neededXp) {
            addStat(20, -neededXp);
            Unit self = this;
            Tile bestCell = null;
            int bestScore = Integer.MIN_VALUE;

            for (int y = 0; y < MainCanvas.mapWidth; y++) {
                for (int x = 0; x < MainCanvas.mapHeight; x++) {
                    Tile current = MainCanvas.tiles[y][x];
                    if (current.occupant == null || current.occupant != self) continue;

                    for (int dir = 0; dir < 6; dir++) {
                        MapUtil.translateCell(current.tileX, current.tileY, dir, MainCanvas.neighbor);
                        if (!MapUtil.isValidCell(MainCanvas.neighbor[0], MainCanvas.neighbor[1])) continue;
                        if (MapUtil.isOutOfBounds(MainCanvas.neighbor[0], MainCanvas.neighbor[1])) continue;
                        if (MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]].occupant != null) continue;

                        Tile neighbor = MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]];
                        // Example: turnsLeft 2, supply 1, fuel 3 with stats[18] of 3 or less
                        // scores 10 + 7 + 30 = 47, before the move-ready bonus.
                        int turnsWeight = self.stats[18] <= 3 ? 5 : 15;
                        int score = neighbor.turnsLeft * turnsWeight
                                    + neighbor.supply * 7
                                    + neighbor.fuel * 10;
                        if (MapUtil.isMoveReady(neighbor, true)) {
                            score += 30;
                        } else if (MapUtil.isMoveReady(neighbor, false)) {
                            score += 10;
                        }
                        // Only cells within distance 2 of the unit qualify. Ties keep the first
                        // cell found.
                        if (score > bestScore && MainCanvas.distance(self.col, self.row, neighbor.tileX, neighbor.tileY) <= 2) {
                            bestScore = score;
                            bestCell = neighbor;
                        }
                    }
                }
            }

            if (bestCell != null) {
                MainCanvas.claimTile(bestCell, self);
                UnitUtil.relocateUnit(bestCell);
                UnitAI.markTilesInRange(bestCell.tileX, bestCell.tileY, 1);
                if (self.stats[0] == 0) {
                    MapUtil.revealArea(bestCell.tileX, bestCell.tileY, 1);
                }
            }
        }

        // The percentage boosts run last so that they scale the totals accumulated above.
        boostStat(15, tempHp);
        boostStat(19, atkBonus);
        boostStat(20, atkBonus);
        boostStat(23, defBonus);
        boostStat(12, 0);
        boostStat(14, upkeepBonus);
    }

    private int getUpkeepPercent()
    {
        // Size 1 uses index 0, and sizes beyond the table reuse the last entry. Example: cost 40
        // with speed factor 200 gives 20.
        int lvl = stats[1] - 1;
        if (lvl >= MainCanvas.growthCosts.length) {
            lvl = MainCanvas.growthCosts.length - 1;
        }
        return MainCanvas.growthCosts[lvl] * 100 / MainCanvas.speedFactors[MainCanvas.speedIndex];
    }

    // =====================================================================
    // Cell tracking
    // =====================================================================

    public final boolean isCellSeen(int index) {
        return cellStates[index] == 2;
    }

    public final boolean isCellActive(int index) {
        return cellStates[index] == 1;
    }

    public final void setCellState(int index, int val) {
        cellStates[index] = (byte) val;
    }

    public final void setCellFlag(int index, int flag) {
        cellFlags[index] = (byte) flag;
    }

    public final int getFlagFor(Unit other) {
        // Indexed by the other unit's stats[4].
        return cellFlags[other.stats[4]];
    }

    public final boolean isCellFlagged(int index) {
        return cellFlags[index] == 1;
    }

    /**
     * check 1 tests cellFlags; any other value tests cellStates, both against 3.
     */
    public final boolean hasCellMark(int check, int index) {
        if (check == 1) {
            return cellFlags[index] == 3;
        }
        return cellStates[index] == 3;
    }

    // =====================================================================
    // Surplus / type helpers
    // =====================================================================

    public final int getNetIncome() {
        // Each size unit consumes 2: stats[18] 10 at size 3 leaves 4.
        return stats[18] - 2 * stats[1];
    }

    public final boolean isStateChanged() {
        if (type != 1 || subtype == 2) {
            return type != stage || isSiege();
        }
        return true;
    }

    public final boolean isSiege() {
        return type == 6 || stage == 6;
    }

    public final boolean isBusy() {
        return isBuilding() || type != 0 || stage != 0 || path.size > 0 || targetId != -1;
    }

    public final void attachUnitAt(int searchName, int searchSide) {
        Unit goal = MapUtil.findUnitType(searchName, 4, searchSide, false);
        attachUnit(goal);
    }

    public final void attachUnit(Unit template)
    {
        if (template == null) return;

        attachedUnit = template.copy();
        stance = -1;
        // cachedHp is frozen at the full value when the unit is attached, so getDisplayHealth
        // reports it until it is changed.
        attachedUnit.cachedHp = attachedUnit.getHealthPercent();
        setMode(7, 0);
        if (attachedUnit.kind == 1 && attachedUnit.stats[35] != -1) {
            GameScreen.addCounter(stats[0], attachedUnit.stats[35], -1);
        }
    }

    public final int getDamagePercent() {
        if (attachedUnit == null) return 100;
        int maxHp = attachedUnit.getHealthPercent();
        // Example: max 200 with cached 150 gives 25. Returns 100 when nothing is attached.
        return (maxHp - attachedUnit.getDisplayHealth()) * 100 / maxHp;
    }

    public final int getHealthPercent() {
        return stats[5] * 100 / MainCanvas.speedFactors[MainCanvas.speedIndex];
    }

    public final int getDisplayHealth() {
        return cachedHp != -1 ? cachedHp : getHealthPercent();
    }

    // =====================================================================
    // String representation
    // =====================================================================

    public final String toString()
    {
        if (kind == 0) {
            return "< City: " + MainCanvas.getText(stats[7]) + " >";
        }
        return "< Unit: " + (MainCanvas.getText(stats[4]) + "(" + unitNumber + ")") + " >";
    }

    // =====================================================================
    // Construction
    // =====================================================================

    public Unit(int frame, int col, int row, int kind)
    {
        this.frame = frame;
        pixelX = MapUtil.cellToPixelX(col, row);
        pixelY = col * MainCanvas.tileHeight;
        this.row = row;
        this.col = col;
        targetId = -1;
        marked = false;
        this.kind = kind;
        setMode(0, 0);
        pendingAction = -1;
        pendingArg = -1;
        idle = false;
        // Kind 1 starts with 20 moves and all other kinds with 100.
        movesLeft = kind == 1 ? 20 : 100;
        unitNumber = -1;
        // -2 marks a unit that never had anything attached; attachUnit sets -1.
        stance = -2;
    }

    public final Unit copy()
    {
        Unit u = new Unit(frame, col, row, kind);
        // Only frame, position, kind and stats carry over. Every other field takes its constructor
        // default.
        System.arraycopy(stats, 0, u.stats, 0, stats.length);
        return u;
    }

    // =====================================================================
    // Turn start
    // =====================================================================

    public final void beginTurn(boolean newTurn)
    {
        if (isCity()) {
            chooseIdleFrame();
        } else {
            if (sprite == null) {
                sprite = new Sprite2();
            }
            sprite.setSprite(MainCanvas.unitSprites[frame]);
        }

        if (newTurn) {
            if (isCity()) {
                setStat(27, 0);
                int tileX = col;
                int tileY = row;
                UnitList territory = MainCanvas.tileBuffer;
                // The territory is the city's own cell plus one ring of unoccupied neighbours. The
                // size is captured per pass so that tiles added in this pass are not expanded
                // again. tileBuffer is a shared buffer and is cleared first.
                MainCanvas.tileBuffer.clear();
                territory.add(MainCanvas.tiles[tileX][tileY]);
                MapUtil.setOccupant(tileX, tileY, this);
                for (int pass = 0; pass < 1; pass++) {
                    int size = territory.size;
                    for (int i = 0; i < size; i++) {
                        Tile tile = (Tile) territory.elements[i];
                        for (int dir = 0; dir < 6; dir++) {
                            MapUtil.translateCell(tile.tileX, tile.tileY, dir, MainCanvas.neighbor);
                            if (MapUtil.isValidCell(MainCanvas.neighbor[0], MainCanvas.neighbor[1])
                                && !territory.contains(MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]])
                                && MapUtil.getTileAt(MainCanvas.neighbor[0], MainCanvas.neighbor[1]).occupant == null) {
                                territory.add(MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]]);
                                MapUtil.setOccupant(MainCanvas.neighbor[0], MainCanvas.neighbor[1], this);
                                UnitUtil.relocateUnit(MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]]);
                            }
                        }
                    }
                }
                UnitAI.markTilesInRange(col, row, 2);
                // These arrays are reallocated on every beginTurn(true), so any earlier cell
                // states and flags of a city are discarded. recalculateStats below iterates
                // cellStates, so this must happen before it runs.
                cellFlags = new byte[14];
                cellStates = new byte[25];
                // The size is forced to at least 1 so that getUpkeepPercent never indexes below 0.
                if (stats[1] < 1) {
                    setStat(1, 1);
                }
                setStat(26, 0);
                setStat(24, 0);
                setStat(25, getUpkeepPercent());
                recalculateStats();
            } else {
                if (isStance5()) {
                    setSpriteOffset(0, -1);
                } else {
                    setSpriteOffset(0 + stats[36], -1);
                }
                if (isFlagged()) {
                    // This runs every new turn, so the boosts compound: 20 becomes 22, then 24.
                    boostStat(12, 10);
                    boostStat(31, 10);
                }
            }
            pixelX = MapUtil.cellToPixelX(col, row);
            pixelY = col * MainCanvas.tileHeight;
            dirty = false;
        }
    }

    /**
     * Offsets are stored only while a sprite exists.
     */
    public final void setSpriteOffset(int x, int y) {
        if (sprite != null) {
            offsetX = x;
            offsetY = y;
            sprite.playAnim(x, y);
        }
    }

    public final void chooseIdleFrame() {
        // Eras below 3 use frame 13 and later eras use frame 14.
        frame = MainCanvas.era < 3 ? 13 : 14;
    }
}
