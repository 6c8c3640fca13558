/*
 * Holds one piece of game state, either a city (kind 0), a mobile unit (kind 1) or a building item
 * (kind 3), with its numbers kept in a 55-entry short stats array read and written by index. For a
 * city, beginTurn(true) claims initial territory, reallocates the availability arrays and calls
 * recalculateStats, which rebuilds yields, growth and border expansion. Movement runs through
 * path, resumePath and advanceAlongPath, and combat through startAttack, attackUnit and
 * resolveCombat. Requested actions go through setMode into nextAction and nextPhase. Several
 * methods fill shared MainCanvas buffers such as tileUnits, tileBuffer and neighbor, so their
 * contents hold only until the next caller refills them.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit
{
    // --- Kind, actions and frame ---
    int kind;
    /**
     * Current action code. The methods below compare it with fixed values: 1 with path following,
     * 6 with fighting, 7 with starting production, 9 with being garrisoned, 10 with working an
     * improvement, and 3 to 5 with isBuilding.
     */
    int action;
    /**
     * Written only through setMode. isStateChanged compares it with action to detect a switch that
     * has been requested but not yet taken.
     */
    int nextAction;
    /**
     * Action to take once the path is used up, where -1 means none. moveToAttack and moveToCapture
     * set it to 6, with pendingPhase 0 or 5.
     */
    int pendingAction;
    int pendingPhase;
    int phase;
    int nextPhase;
    int frame;

    // --- Position fields ---
    int row;
    int col;
    /**
     * Pixel target set when advanceAlongPath moves the unit to a new cell, while pixelX and pixelY
     * hold the position used for on-screen tests.
     */
    int destPixelX;
    int destPixelY;
    int pixelX;
    int pixelY;
    /**
     * -1 means no target. isBusy treats any other value as busy.
     */
    int targetId;

    // --- State flags ---
    boolean idle;
    boolean defending;
    /**
     * Movement budget: 20 from the constructor for kind 1 and 100 otherwise. Path steps subtract
     * each tile's moves, while attacking and pillaging set it to 0.
     */
    int movesLeft;
    /**
     * Copy of the template being built, or null when nothing is in production. draw and
     * getProgressPercent both branch on null.
     */
    Unit production;
    /**
     * -1 means getCostLeft falls back to the full getCost value.
     */
    int costLeft = -1;

    // --- Stance / behavior ---
    int stance;
    int unitNumber;
    Unit opponent;
    /**
     * Two-way link between a city and its garrisoned unit, set on both sides by garrisonIn.
     * getStrength adds a quarter of the garrison's stats[12] to a city.
     */
    Unit garrisonLink;
    int garrisonCount;
    /**
     * Tiles in travel order. Element 0 is the next cell, and advanceAlongPath removes it after
     * each step.
     */
    UnitList path = new UnitList();

    // --- Rendering ---
    Sprite2 sprite;
    /**
     * Tile being worked, set by startImprovement and cleared by resetState or by any step along
     * the path.
     */
    Tile improvement;

    boolean selected;
    boolean engaged;
    boolean highlighted;
    boolean exhausted;
    boolean enemyInRange;
    boolean hasAttacked;
    boolean spotted;

    // --- Display text (cached to avoid allocation in draw) ---
    private String name;
    int selectCount;
    int previousOwner = -1;
    /**
     * Last values turned into text, so that draw builds a new String only when the number changes.
     */
    private int displayedValue;
    private int displayedCount;
    private String displayedValueText;
    private String displayedCountText;

    // --- Stats array ---
    public short[] stats = new short[55];

    /**
     * Per-type state bytes where 1 means it may be built, 2 means built and 3 means used up. A
     * city gets 14 unit slots and 25 building slots in beginTurn(true), and these stay null for
     * non-city units.
     */
    byte[] unitAvailability;
    byte[] buildingAvailability;

    // --- Graphics / animation ---
    public int anim;
    public int animLoops;
    /**
     * Shared by every unit. A city that skips its panel in draw sets 1, which lets overlays for
     * units drawn later ignore the screenY < 92 limit, and drawing the panel resets it to 0.
     */
    public static int drawFlag;
    public boolean moved = false;

    /**
     * The cast keeps the low 16 bits, so a value of 40000 wraps to a negative short.
     */
    public final void setStat(int idx, int val) {
        stats[idx] = (short) val;
    }

    /**
     * The compound assignment narrows to short just as setStat does.
     */
    public final void addStat(int idx, int add) {
        stats[idx] += add;
    }

    /**
     * Integer percentage change, truncated toward zero. Example: 25 with pct 10 gives 25 + 250 /
     * 100 = 27, and 40 with pct -75 gives 40 - 30 = 10. A pct of 0 leaves the value unchanged.
     */
    private void boostStat(int idx, int pct) {
        stats[idx] += stats[idx] * pct / 100;
    }

    // =====================================================================
    // Rendering entry point
    // =====================================================================

    public final void draw(Graphics g, int screenX, int screenY, boolean isSelected) {
        // Units whose action or next action is 9 are drawn only while selected.
        if (action == 9 || nextAction == 9) {
            // A hidden unit that is not selected draws nothing, not even its health bar.
            if (!selected) return;
        }

        // The city panel is shown for the selected unit when isSelected is set, or for any city
        // with something in production.
        boolean selectedOrProducing = (isSelected && this == MainCanvas.selectedUnit) || (isCity() && production != null);
        // Covers a player-owned unit with an enemy in range while the overlay is on.
        boolean inRangeVisible = enemyInRange && MainCanvas.overlayEnabled && UnitUtil.isOwnedByPlayer(this);

        // This branch ends with a return, so the selection overlays, sprite and normal health bar
        // below are skipped for any unit that enters it. Only a city draws anything inside it.
        if (selectedOrProducing || inRangeVisible) {
            if (isCity()) {
                boolean hasProduction = production != null;
                boolean focused = inRangeVisible;
                if (focused) {
                    // Frame 1 marks the city under the visible cursor, and the frame is drawn 30
                    // pixels above the city.
                    MainCanvas.sprites[21].drawFrame(g, (MainCanvas.cursorVisible && MainCanvas.cursorUnit == this) ? 1 : 0, screenX, screenY - 30, 0);
                }
                // Runs before the element writes on panel 12 below.
                MainCanvas.preparePanels();

                // && binds tighter than ||, so this is the selected city, or a player-owned city
                // with production.
                if (this == MainCanvas.selectedUnit || UnitUtil.isOwnedByPlayer(this) && hasProduction) {
                    int power = getStrength(false);
                    // The strength shown is the defending value from getStrength(false).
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
                    // Element 8 uses frame 2 for a capital and frame 1 otherwise.
                    MainCanvas.setElementFrame(12, 8, isCapital() ? 2 : 1);

                    if (UnitUtil.isOwnedByPlayer(this)) {
                        boolean showProduction = production != null;
                        if (showProduction) {
                            MainCanvas.setElementText(12, 15, String.valueOf(GameScreen.getTurnsToBuild(this)));
                        }
                        MainCanvas.setElementVisible(12, 15, showProduction);
                        MainCanvas.setElementVisible(12, 13, showProduction);
                    } else {
                        MainCanvas.setElementVisible(12, 15, false);
                    }

                    if (UnitUtil.isOwnedByPlayer(this)) {
                        if (hasProduction) {
                            // Turns build progress into a pie arc starting at 90 degrees. Example:
                            // 50 percent gives -50 * 360 / 100 = -180.
                            int progressPct = getProgressPercent();
                            MainCanvas.loadElement(12, 14);
                            MainCanvas.elementColor = 0xFF0078CA;
                            MainCanvas.arcStart = 90;
                            MainCanvas.arcAngle = -progressPct * 360 / 100;
                            // From 91 percent upward the computed angle passes -327, for example
                            // -360 at 100 percent, so the arc stops at -327.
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
                    // For a city that is neither selected nor player-owned with production, the
                    // three production elements follow hasProduction alone.
                    MainCanvas.setElementVisible(12, 15, hasProduction);
                    MainCanvas.setElementVisible(12, 13, hasProduction);
                    MainCanvas.setElementVisible(12, 14, hasProduction);
                }

                // Parsed as (not focused, not selected, and not an owned producing city) or a menu
                // open. In that case the panel is skipped and drawFlag becomes 1, otherwise the
                // panel is drawn at fixed screen coordinates.
                if (!focused && this != MainCanvas.selectedUnit && (!UnitUtil.isOwnedByPlayer(this) || !hasProduction) || MainCanvas.menuIndex >= 0) {
                    drawFlag = 1;
                } else {
                    MainCanvas.sprites[5].drawFrame(g, 7, 0, 102, 0);
                    MainCanvas.drawPanel(g, 12, 50, 147);
                    drawFlag = 0;
                }
            }

            if (kind == 0) {
                // Only cities reach this call, so the bar sits at screenY itself.
                int hpBarY = screenY + (kind == 0 ? 0 : 10);
                drawHealthBar(g, screenX, hpBarY);
            }
            return;
        }

        // Overlays are drawn only when no popup is open, and only in the upper screen area unless
        // the last city panel pass set drawFlag to 1.
        if (MainCanvas.popupId == -1 && (screenY < 92 || drawFlag == 1)) {
            if (selected && !isCity()) {
                MainCanvas.sprites[6].setVariant(kind == 0 ? 2 : 0);
                // The selection ring is the shared animations[2], moved to this unit for each
                // draw.
                MainCanvas.animations[2].setPosition(screenX, screenY);
                MainCanvas.animations[2].render();
            }
            // A kind 1 unit with a garrison link gets no highlight frame.
            if (highlighted && (garrisonLink == null || kind != 1)) {
                MainCanvas.sprites[6].setVariant(1);
                MainCanvas.sprites[6].drawFrame(g, 3, screenX, screenY, 0);
            }
        }

        // Only kind 1 renders its own sprite here. beginTurn creates that sprite for every
        // non-city unit.
        if (kind == 1) {
            sprite.setPosition(screenX, screenY);
            sprite.render();
        }

        // The bar sits 10 pixels lower for non-city units than for cities.
        int hpBarY = screenY + (kind == 0 ? 0 : 10);
        drawHealthBar(g, screenX, hpBarY);
    }

    private void drawHealthBar(Graphics g, int screenX, int screenY) {
        // A damaged unit gets a bar whose fill is element 1's width scaled by health, for example
        // width 40 with 15 of 20 health gives 30. It is green for the player and red otherwise,
        // and is not drawn while action is 8.
        int cur = stats[8];
        int max = stats[9];
        if (cur != max && action != 8) {
            MainCanvas.loadElement(13, 1);
            int fullWidth = MainCanvas.elementWidth;
            MainCanvas.loadElement(13, 4);
            MainCanvas.elementColor = UnitUtil.isOwnedByPlayer(this) ? 0xFF00FF00 : 0xFFFF0000;
            MainCanvas.elementWidth = fullWidth * cur / max;
            MainCanvas.storeElement(13, 4);
            MainCanvas.drawPanel(g, 13, screenX, screenY);
        } else if (!UnitUtil.isOwnedByPlayer(this)) {
            // At full health, units not owned by the player show frame 8, 33 pixels above.
            MainCanvas.sprites[5].drawFrame(g, 8, screenX, screenY - 33, 0);
        }
    }

    public final boolean isMilitary()      { return stats[11] == 1; }
    /**
     * stats[34] selects one of six categories, 0 to 5, and a value outside that range matches none
     * of these tests.
     */
    public final boolean isCivilian()      { return stats[34] == 0; }
    public final boolean isMelee()         { return stats[34] == 1; }
    public final boolean isRanged()        { return stats[34] == 2; }
    public final boolean isFast()          { return stats[34] == 3; }
    public final boolean isSiege()         { return stats[34] == 4; }
    private boolean isFlying()             { return stats[34] == 5; }

    /**
     * Current health times stats[12]. Example: 8 health with 5 gives 40.
     */
    public final int getCombatStrength()   { return stats[8] * stats[12]; }

    // =====================================================================
    // Computed stats
    // =====================================================================

    public final int getStrength(boolean attacking)
    {
        // When attacking, ranged, siege and flying units use stats[31]. Otherwise this value is
        // overwritten by stats[12] and stats[40] is added as a flat bonus.
        int base = isRanged() || isSiege() || isFlying() ? stats[31] : stats[12];
        int flatBonus = 0;
        if (!attacking) {
            base = stats[12];
            flatBonus = stats[40];
        }

        // The garrison bonus is added flat and is not scaled by terrain.
        int garrisonBonus = 0;
        int terrainBonus;
        if (isCity() && garrisonLink != null) {
            // A city with a garrison adds a quarter of the garrison's stats[12].
            garrisonBonus = garrisonLink.stats[12] / 4;
        }

        // stats[39] of -1 means no tech applies. A known tech adds 1 flat point.
        if (stats[39] != -1 && GameScreen.isTechKnown(stats[39], UnitUtil.isOwnedByPlayer(this))) {
            flatBonus++;
        }

        int tileBonus;
        // The tile's defense bonus counts only when the unit is not engaged, or is a city.
        if (!engaged || isCity()) {
            Tile t;
            // A missing tile contributes 0 instead of failing.
            tileBonus = (t = MapUtil.getTileAt(col, row)) == null ? 0 : t.defenseBonus;
        } else {
            tileBonus = 0;
        }
        // tierTable holds (threshold, bonus) pairs, so the bonus for tier t sits at index 2t + 1.
        // Example: tier 2 reads index 5.
        terrainBonus = tileBonus + MainCanvas.tierTable[(getTier() << 1) + 1];

        // Player-owned units at difficulty 3 or 4 lose 30 points of percentage bonus, which can
        // make the scaled part negative.
        if (UnitUtil.isOwnedByPlayer(this)) {
            if (MainCanvas.difficulty == 3 || MainCanvas.difficulty == 4) {
                terrainBonus -= 30;
            }
        }

        // Example: base 20, flat 1, garrison 0, terrain 50 gives 20 + 1 + 0 + 20 * 50 / 100 = 31.
        return base + flatBonus + garrisonBonus + base * terrainBonus / 100;
    }

    public final int getOwner() {
        return stats[0];
    }

    public final int getTier()
    {
        // Scans pairs from the last one down and returns the first whose threshold is at most the
        // experience. Example: with thresholds 0, 10 and 30, experience 12 gives tier 1, and any
        // value below every threshold gives 0.
        int exp = stats[38];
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
        // Only units still above 0 health gain. An attacker gets 2 if the defender survived and 3
        // if it fell. This relies on health already having been applied by attackUnit.
        if (attacker.stats[8] > 0) {
            if (defender.stats[8] > 0) {
                attacker.gainExperience(2);
            } else {
                attacker.gainExperience(3);
            }
        }

        // A surviving defender gets 1 after retreating, 2 if the attacker also survived, and 3 if
        // the attacker fell.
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
        // Cities never gain experience.
        if (isCity()) return;

        int oldTier = getTier();
        // Gain stops at the second-highest tier. Example: a table of 4 pairs gives tiers 0 to 3,
        // and tier 2 or above gains nothing.
        if (oldTier >= (MainCanvas.tierTable.length >> 1) - 2) return;

        addStat(38, amount);
        int newTier = getTier();
        // Reaching a new tier restores a damaged unit. changeHealth adds the maximum and clamps
        // the result to it.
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
        // Clears orders, path, improvement and target, then resets the turn state, mode and
        // animation.
        exhausted = false;
        pendingAction = -1;
        pendingPhase = -1;
        path.clear();
        improvement = null;
        targetId = -1;
        resetTurnState();
    }

    final void playAnimOnce()
    {
        // Loop count 1 here, while the other playAnim calls in this class pass -1.
        playAnim(stats[36], 1);
    }

    final boolean isOnScreen()
    {
        // Tests a 128 by 128 pixel window starting at the scroll offset, with both edges included.
        return pixelX >= MainCanvas.scrollX && pixelY >= MainCanvas.scrollY
               && pixelX <= MainCanvas.scrollX + 128 && pixelY <= MainCanvas.scrollY + 128;
    }

    final void playTypeSound()
    {
        // Only engaged, visible non-city units make a sound, chosen by type stats[4]. Types
        // without a case stay silent.
        if (engaged && isOnScreen()) {
            int sound = -1;
            if (!isCity()) {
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
        // The attacker's power counts half in full and half scaled by its health, and is
        // multiplied by 4 before dividing by the defender's power. Example: power 20, health 10 of
        // 20, defence 10 gives (10 + 5) * 4 / 10 = 6.
        int atkPower = attacker.getStrength(true);
        int defPower = defender.getStrength(false);

        int damage = ((atkPower / 2) + (atkPower / 2) * attacker.stats[8] / attacker.stats[9]) << 2;
        damage /= defPower;
        if (attacker.isCity()) {
            // A city attacker ignores its own health. Example: power 20 and defence 10 gives 10 *
            // 8 / 10 = 8, and an odd power loses its half to the division by 2.
            damage = (atkPower / 2 << 1 << 2) / defPower;
        }
        if (attacker.stats[8] > 0) {
            // A living attacker always deals at least 1.
            damage = MainCanvas.max(damage, 1);
        }
        int actualDamage = damage;
        if (defender.defending) {
            // A defending unit takes 70 percent, truncated. Example: 6 becomes 4.
            actualDamage = actualDamage * 7 / 10;
        }

        int newHp = defender.stats[8] - actualDamage;
        // A dead attacker cannot kill, so a defender that would drop to 0 keeps 1.
        if (newHp <= 0 && attacker.stats[8] <= 0) {
            newHp = 1;
        }
        newHp = MainCanvas.max(newHp, 0);
        // Health is clamped at 0 before it is stored.
        defender.setStat(8, newHp);

        // A city brought to 0 hp is spared at 1 hp by ranged or siege attackers. Otherwise the
        // attacker's owner decides: 0 stores both units and opens the capture dialog, 4 removes
        // the city, and anything else hands it to the attacker.
        if (newHp <= 0 && defender.isCity()) {
            if (attacker.isRanged() || attacker.isSiege()) {
                defender.setStat(8, 1);
            } else {
                int owner = attacker.getOwner();
                if (owner == 0) {
                    MainCanvas.pendingUnit = defender;
                    MainCanvas.pendingTarget = attacker;
                    MainCanvas.showDialog(22, 4, null);
                } else if (owner == 4) {
                    GameUtil.removeUnit(defender);
                    GameScreen.refreshAfterCityChange(true);
                } else {
                    GameUtil.changeOwner(defender, attacker);
                }
            }
        }

        // An engaged city attacker loses its enemyInRange mark.
        if (attacker.isCity() && attacker.engaged) {
            attacker.enemyInRange = false;
            // Sent with the same false flag as the other notifyEvent calls here.
            MainCanvas.notifyEvent(17, false);
        }
    }

    // =====================================================================
    // State transitions
    // =====================================================================

    public final void setMode(int newAction, int newPhase) {
        // Only queues the change. action and phase stay as they are here.
        nextAction = newAction;
        nextPhase = newPhase;
    }

    public final void pillage()
    {
        // Only acts while moves remain, and assumes a tile exists at col, row. The tile is
        // replaced by its base type, and its resource counter is adjusted by the negated amount.
        if (movesLeft > 0) {
            Tile tile = MapUtil.getTileAt(col, row);
            // Only improvement tiles change. The move is spent and, for the player, the tile is
            // added to targets even when nothing was pillaged.
            if (tile.isImprovement()) {
                Tile original = MapUtil.getTileById(tile.baseType);
                MapUtil.replaceTile(tile.tileX, tile.tileY, original);
                if (tile.resource != -1) {
                    GameScreen.addCounter(tile.getOwner(), tile.resource, -tile.resourceAmount);
                }
            }
            movesLeft = 0;
            if (UnitUtil.isOwnedByPlayer(this)) {
                MainCanvas.targets.add(tile);
            }
        }
    }

    public final void resetTurnState() {
        opponent = null;
        engaged = false;
        defending = false;
        setMode(0, 0);
        if (sprite != null) {
            // Restarts the looping animation from stats[36], but only when a sprite exists.
            playAnim(stats[36], -1);
        }
        // A selected unit with no moves left is deselected at this point.
        if (MainCanvas.selectedUnit == this && movesLeft <= 0) {
            UnitUtil.clearSelection();
        }
    }

    public final boolean garrisonIn(Unit city, boolean force)
    {
        // Fails if the city is already linked or this unit is not military. The link is two-way.
        // Action 9 hides the unit in draw unless it is selected.
        if (city.garrisonLink != null || !isMilitary()) return false;
        MainCanvas.notifyEvent(13, false);
        city.garrisonLink = this;
        this.garrisonLink = city;
        setMode(9, 0);
        // Deselects this unit if it was the selected one.
        if (selected) UnitUtil.clearSelection();
        return true;
    }

    public final void clearPath()
    {
        // Unlike resetState, this keeps the improvement, the target and the mode.
        pendingAction = -1;
        pendingPhase = -1;
        path.clear();
    }

    public final void fortify() {
        setMode(5, 0);
    }

    public final boolean isBuilding()
    {
        // These three action codes count as building for isBusy.
        return action == 3 || action == 4 || action == 5;
    }

    public final void startImprovement(Tile tile)
    {
        // Needs moves left. The improvement stays set until a step along the path or resetState
        // clears it.
        if (movesLeft <= 0) return;
        improvement = tile;
        setMode(10, 0);
        playAnim(stats[36], -1);
        MainCanvas.notifyEvent(18, false);
    }

    public final boolean isWorker() {
        // Worker and settler are types 1 and 0 of kind 1.
        return kind == 1 && stats[4] == 1;
    }

    public final boolean isSettler() {
        return kind == 1 && stats[4] == 0;
    }

    public final boolean isCity() {
        return kind == 0;
    }

    public final void startAttack(Unit defender) {
        // Needs moves and a military unit. All remaining moves are spent, so the unit cannot also
        // move this turn.
        if (movesLeft <= 0 || !isMilitary()) return;
        opponent = defender;
        enemyInRange = false;
        engaged = true;
        movesLeft = 0;
        MainCanvas.notifyEvent(18, false);
        setMode(6, 0);
    }

    public final boolean canFollowPath(UnitList path)
    {
        // Simulates the move budget over the path and returns true as soon as it runs out before a
        // step, so later tiles are not checked. An empty path returns true.
        int remaining = movesLeft;
        for (int step = 0; step < path.size; step++) {
            Tile tile = (Tile) path.elements[step];
            if (remaining <= 0) return true;
            remaining -= tile.moves;
            // copyUnitsTo fills the shared MainCanvas.tileUnits buffer and returns the count;
            // anything else that uses that buffer during this loop overwrites it.
            int occupantCount = tile.copyUnitsTo(MainCanvas.tileUnits);
            for (int i = 0; i < occupantCount; i++) {
                Unit occupant = (Unit) MainCanvas.tileUnits.elements[i];
                // Occupants are checked only on the step where the budget runs out or on the last
                // tile. Example: 3 moves over tiles costing 1, 1 and 2 skips the first two tiles
                // and checks the third.
                if (remaining > 0 && step != path.size - 1) continue;
                // A military unit is blocked by any living military occupant other than a city of
                // its own owner.
                if (isMilitary() && occupant.isMilitary()) {
                    if (!occupant.isCity() || occupant.isCity() && !GameUtil.sameOwner(this, occupant)) {
                        if (occupant.stats[8] > 0) return false;
                    }
                }
                // A civilian is blocked by another civilian, or by any occupant of a different
                // owner.
                if (isCivilian() && (occupant.isCivilian() || !GameUtil.sameOwner(this, occupant))) {
                    return false;
                }
            }
        }
        return true;
    }

    public final Unit foundCity()
    {
        Unit city = MapUtil.findUnitType(0, 4, 0, true);
        // stats[7] becomes a free id for this owner. setCapital and toString read it as a text id.
        city.setStat(7, GameUtil.findFreeId(stats[0]));
        city.setStat(0, stats[0]);
        city.col = col;
        city.row = row;
        city.pixelX = pixelX;
        city.pixelY = pixelY;
        // Counts the owner's cities already in play, before the new one is added.
        short owner = stats[0];
        int cityCount = 0;
        Unit candidate;
        int i;
        for (i = 0; i < MainCanvas.units.size; i++) {
            if ((candidate = (Unit) MainCanvas.units.elements[i]).kind == 0 && candidate.stats[0] == owner) {
                cityCount++;
            }
        }
        // The capital flag is set before beginTurn(true) because, for a city, beginTurn runs
        // recalculateStats, which reads stats[30]. It is switched on only when the owner has no
        // other city.
        city.setCapital(cityCount == 0);
        city.beginTurn(true);
        if (UnitUtil.isOwnedByPlayer(city)) {
            // Player-owned cities reveal a radius of 3 and refresh the enemy-in-range marks.
            MapUtil.revealArea(col, row, 3);
            UnitUtil.refreshEnemyInRange(city);
        }
        // The founding unit leaves play and the city takes its place.
        UnitUtil.removeFromPlay(this, false);
        UnitUtil.addToPlay(city);
        MainCanvas.notifyEvent(12, false);
        MainCanvas.mapDirty = true;
        GameScreen.refreshAfterCityChange(false);
        GameLogic.updateCityStats();
        MainCanvas.refresh(true);
        // Cells within 3 of the city lose their citySite mark.
        MapUtil.computeReachable(col, row, MainCanvas.tileBuffer, 3);
        Tile tile;
        for (i = 0; i < MainCanvas.tileBuffer.size; i++) {
            if ((tile = (Tile) MainCanvas.tileBuffer.elements[i]).citySite) {
                tile.citySite = false;
            }
        }
        return city;
    }

    public final void moveToAttack()
    {
        // Drops up to stats[10] cells from the end of the path, so the unit stops that far short
        // of its target. Example: a 5-cell path with stats[10] of 2 keeps 3.
        short maxSteps = stats[10];
        for (int i = 0; i < maxSteps && path.size > 0; i++) {
            path.removeAt(path.size - 1);
        }
        pendingAction = 6;
        pendingPhase = 0;
        engaged = true;
        // When no path remains, the unit switches straight to mode 1, phase 3.
        if (!resumePath()) {
            setMode(1, 3);
        }
    }

    public final void moveToCapture()
    {
        // Unlike moveToAttack, the path is used unchanged and engaged is not set.
        pendingAction = 6;
        pendingPhase = 5;
        if (!resumePath()) {
            setMode(1, 3);
        }
    }

    public final void moveToUnit(Unit target)
    {
        // As in UnitAI's attack search: the unit walks to the target's cell and then captures it
        // (pending action 6, phase 5).
        if (MainCanvas.findUnitPath(path, col, row, target.col, target.row, stats[0], true)) {
            opponent = target;
            moveToCapture();
        }
    }

    public final boolean resumePath()
    {
        // Marks the unit not idle and starts path following at phase 0.
        if (path.size > 0) {
            idle = false;
            setMode(1, 0);
            return true;
        }
        return false;
    }

    final boolean advanceAlongPath()
    {
        // Scans the path for any cell it can reach and enter, but moves at most one cell, path
        // element 0.
        if (path.size <= 0 || movesLeft <= 0) return false;

        boolean canAdvance = false;
        int remaining = movesLeft;
        for (int i = 0; i < path.size; i++) {
            Tile tile = (Tile) path.elements[i];
            int occupancy = tile.copyUnitsTo(MainCanvas.tileUnits);
            short owner = stats[0];
            // -1 when the tile belongs to no city.
            short landOwner = tile.ownerCity != null ? tile.ownerCity.stats[0] : -1;

            // A tile held by a different owner whose land the unit cannot transit stops the scan.
            if (landOwner != -1 && owner != landOwner && !UnitAI.areAtWar(owner, landOwner)) {
                break;
            }
            // An empty tile reachable with the remaining budget allows the step.
            if (occupancy == 0 && remaining > 0) {
                canAdvance = true;
                break;
            }
            if (occupancy > 0 && remaining > 0) {
                boolean pathOpen = true;
                for (int j = 0; j < occupancy; j++) {
                    Unit occupant = (Unit) MainCanvas.tileUnits.elements[j];
                    // A military unit is blocked by a living military occupant unless it is a city
                    // of its own owner.
                    if (pathOpen && isMilitary() && occupant.isMilitary()
                        && (!occupant.isCity() || occupant.isCity() && !GameUtil.sameOwner(this, occupant))
                        && occupant.stats[8] > 0) {
                        pathOpen = false;
                    }
                    // Two non-military units cannot share a tile.
                    if (pathOpen && !isMilitary() && !occupant.isMilitary()) {
                        pathOpen = false;
                    }
                    // A foreign occupant blocks a non-military unit, and blocks a military unit
                    // that has no opponent when the occupant is civilian.
                    if (pathOpen
                        && (!isMilitary() || isMilitary() && opponent == null && occupant.isCivilian())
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
            // The cost is paid after the tile is checked, so each tile is tested with the budget
            // left before entering it.
            remaining -= tile.moves;
        }

        if (canAdvance) {
            Tile nextCell = (Tile) path.elements[0];
            path.removeAt(0);
            movesLeft -= nextCell.moves;
            // movesLeft cannot go below 0 even if the cell costs more than remains.
            movesLeft = MainCanvas.max(movesLeft, 0);

            short animDelay = (UnitUtil.isOwnedByPlayer(this) || nextCell.state == 1)
                              ? stats[54] : 10;
            if (animDelay == 0) {
                animDelay = 300;
            }

            int newCol = nextCell.tileX;
            int newRow = nextCell.tileY;
            improvement = null;
            // Tile unit lists are updated only when the cell actually changes.
            if (row != newRow || col != newCol) {
                MapUtil.getTileAt(col, row).removeUnit(this);
                row = newRow;
                col = newCol;
                MapUtil.getTileAt(col, row).addUnit(this);
                // The pixel target is recomputed from the new cell, and the mode becomes moving at
                // phase 1.
                destPixelX = MapUtil.cellToPixelX(newCol, newRow);
                destPixelY = newCol * MainCanvas.tileHeight;
                playAnim(stats[36], -1);
                setMode(1, 1);
            }
            return true;
        }

        // When no cell is open, the whole path is dropped so the unit stops.
        path.clear();
        return false;
    }

    final void changeHealth(int amount)
    {
        // Clamped only at the maximum, so a negative amount can take health below 0.
        setStat(8, MainCanvas.min(stats[8] + amount, stats[9]));
    }

    public final void finishProduction(Unit item)
    {
        int itemType = item.stats[4];
        if (item.kind == 1) {
            // A finished unit is placed as the production copy on the city's cell under the city's
            // owner.
            MainCanvas.placeUnit(production, stats[0], col, row);
        } else if (item.kind == 3) {
            // State 2 counts as built, so recalculateStats adds this building's bonuses from
            // then on.
            setBuildingAvailability(itemType, 2);
            Unit goal = MapUtil.findUnitType(3, 4, itemType, false);
            // Adds the building's stats 40 to 52 to the city right away. recalculateStats later
            // reads a few of them again through hasBuilt.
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
        // production is queued in finishedUnits but is not cleared here.
        MainCanvas.finishedUnits.add(production);
        resetTurnState();
    }

    public final boolean isCapital() {
        return stats[30] == 1;
    }

    public final void setCapital(boolean capital) {
        setStat(30, capital ? 1 : 0);
        // name is reloaded from stats[7] each time, so draw shows the name current at this call.
        name = MainCanvas.getText(stats[7]);
    }

    // =====================================================================
    // Turn logic
    // =====================================================================

    final void recalculateStats()
    {
        // A capital sets fixed bases and adds 1 to stats[20], which keeps accumulating across
        // calls, while the other entries are reset.
        if (isCapital()) {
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

        int cultureBonus = 0;
        int scienceBonus = 0;

        // Food starts at 2, and each owned tile then adds its yields.
        setStat(18, 2);
        for (int y = 0; y < MainCanvas.mapWidth; y++) {
            for (int x = 0; x < MainCanvas.mapHeight; x++) {
                Tile tile = MainCanvas.tiles[y][x];
                if (tile.ownerCity == this) {
                    addStat(14, tile.shields);
                    addStat(18, tile.food);
                    addStat(15, tile.trade);
                    // Tile bonuses apply only once the owner knows the tile's bonus tech.
                    if (tile.bonusTech != -1 && GameScreen.isTechKnown(tile.bonusTech, UnitUtil.isOwnedByPlayer(this))) {
                        addStat(14, tile.bonusShields);
                        addStat(18, tile.bonusFood);
                        addStat(15, tile.bonusTrade);
                    }
                }
            }
        }

        int size = stats[1];
        for (int type = 0; type < buildingAvailability.length; type++) {
            // stats[44] of each built building feeds both stats[19] and stats[20].
            if (hasBuilt(type)) {
                Unit building = MapUtil.findUnitType(3, 4, type, false);
                addStat(14, building.stats[51]);
                addStat(18, building.stats[41]);
                addStat(15, building.stats[49]);
                addStat(19, building.stats[44]);
                addStat(20, building.stats[44]);
                addStat(2, building.stats[47]);
                // Scaled by size in tenths. Example: size 6 with 5 gives 3.
                addStat(23, size * building.stats[42] / 10);
                cultureBonus += building.stats[45];
                scienceBonus += building.stats[43];
            }
        }

        // Read before this call changes the stat, and applied as a percentage to stats[15] at the
        // end.
        int goldBonus = stats[50];
        // beginTurn(true) sets stats[27] to 0, so right after that this adds the full size to
        // stats[14].
        int speedDelta = stats[1] - stats[27];
        if (speedDelta > 0) {
            addStat(14, speedDelta);
        }

        addStat(23, size);
        if (stance == 2) {
            addStat(23, stats[14] / 4);
        }
        if (stance == 1) {
            addStat(15, stats[14] / 4);
        }

        int stanceDef = 0;
        if (stance != 0) {
            // Example: size 5 gives -2, which is added to stats[2].
            stanceDef = -stats[1] / 2;
        }
        addStat(2, stanceDef);

        boostStat(2, 0);
        // The surplus is added to stored food in stats[24], and a negative surplus draws it down.
        addStat(24, getFoodSurplus());

        int productionBonus = 0;
        if (UnitUtil.isOwnedByPlayer(this)) {
            if (MainCanvas.difficulty == 2) {
                // Applies to the whole stored amount, not just this turn's surplus. Example: 40
                // stored becomes 10.
                boostStat(24, -75);
            } else if (MainCanvas.difficulty == 3 || MainCanvas.difficulty == 4) {
                setStat(24, 0);
            }
            if (MainCanvas.difficulty == 0) {
                productionBonus = 25;
            } else if (MainCanvas.difficulty == 3) {
                productionBonus = -50;
            }
        }

        int foodStored = stats[24];
        // Growth is at most one size per call. Stored food pays the threshold, and the threshold
        // is then recomputed for the new size. Negative stored food shrinks the city by one size
        // and resets it to 0.
        if (foodStored >= stats[25]) {
            if (UnitUtil.isOwnedByPlayer(this)) {
                // Example: 25 stored against a threshold of 20 grows the city by one size and
                // leaves 5.
                MainCanvas.notifyEvent(11, false);
            }
            addStat(1, 1);
            addStat(24, -stats[25]);
            setStat(25, getGrowthCost());
        }
        if (stats[24] < 0) {
            addStat(1, -1);
            setStat(25, getGrowthCost());
            setStat(24, 0);
        }

        // Clamped into the table, so any stats[27] of 7 or less reads entry 0.
        int costIndex = stats[27] - 7;
        if (costIndex < 0) {
            costIndex = 0;
        } else if (costIndex >= MainCanvas.expansionCosts.length) {
            costIndex = MainCanvas.expansionCosts.length - 1;
        }

        // Scaled by the game speed factor. Example: a cost of 50 with factor 100 gives 50, and
        // with factor 200 gives 25.
        int cultureNeeded = MainCanvas.expansionCosts[costIndex] * 100 / MainCanvas.speedFactors[MainCanvas.speedIndex];
        // At most one tile is claimed per call, and the cost is paid even if no candidate is
        // found.
        if (stats[20] >= cultureNeeded) {
            addStat(20, -cultureNeeded);
            Unit self = this;
            Tile bestCell = null;
            int bestScore = Integer.MIN_VALUE;

            for (int y = 0; y < MainCanvas.mapWidth; y++) {
                for (int x = 0; x < MainCanvas.mapHeight; x++) {
                    Tile current = MainCanvas.tiles[y][x];
                    // Only tiles of this city are expanded from.
                    if (current.ownerCity == null || current.ownerCity != self) continue;

                    // Six neighbours per cell. Invalid, out-of-bounds and already claimed
                    // neighbours are skipped.
                    for (int dir = 0; dir < 6; dir++) {
                        MapUtil.translateCell(current.tileX, current.tileY, dir, MainCanvas.neighbor);
                        if (!MapUtil.isValidCell(MainCanvas.neighbor[0], MainCanvas.neighbor[1])) continue;
                        if (MapUtil.isOutOfBounds(MainCanvas.neighbor[0], MainCanvas.neighbor[1])) continue;
                        if (MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]].ownerCity != null) continue;

                        Tile neighbor = MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]];
                        // Example: food 2, trade 1, shields 3 with stats[18] of 3 or less
                        // scores 10 + 7 + 30 = 47, before the move-ready bonus.
                        int foodWeight = self.stats[18] <= 3 ? 5 : 15;
                        int score = neighbor.food * foodWeight
                                    + neighbor.trade * 7
                                    + neighbor.shields * 10;
                        if (MapUtil.isMoveReady(neighbor, true)) {
                            score += 30;
                        } else if (MapUtil.isMoveReady(neighbor, false)) {
                            score += 10;
                        }
                        // Ties keep the first cell found, and only cells within distance 2 of the
                        // city qualify.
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
                // Owner 0 also reveals the area around the new tile.
                if (self.stats[0] == 0) {
                    MapUtil.revealArea(bestCell.tileX, bestCell.tileY, 1);
                }
            }
        }

        // The percentages run last, so they scale the totals including tile and building yields.
        boostStat(15, goldBonus);
        boostStat(19, cultureBonus);
        boostStat(20, cultureBonus);
        boostStat(23, scienceBonus);
        boostStat(12, 0);
        boostStat(14, productionBonus);
    }

    private int getGrowthCost()
    {
        // Indexes by size minus 1, clamped at the top of the table. Example: size 3 reads entry 2,
        // then scales by the speed factor.
        int lvl = stats[1] - 1;
        if (lvl >= MainCanvas.growthCosts.length) {
            lvl = MainCanvas.growthCosts.length - 1;
        }
        return MainCanvas.growthCosts[lvl] * 100 / MainCanvas.speedFactors[MainCanvas.speedIndex];
    }

    // =====================================================================
    // Unit and building availability
    // =====================================================================

    public final boolean hasBuilt(int type) {
        // 2 is the built state that finishProduction sets.
        return buildingAvailability[type] == 2;
    }

    public final boolean mayBuildBuilding(int type) {
        return buildingAvailability[type] == 1;
    }

    public final void setBuildingAvailability(int type, int state) {
        buildingAvailability[type] = (byte) state;
    }

    public final void setUnitAvailability(int type, int state) {
        unitAvailability[type] = (byte) state;
    }

    public final int getUnitAvailability(Unit unit) {
        // Indexed by the unit's type, stats[4].
        return unitAvailability[unit.stats[4]];
    }

    public final boolean mayBuildUnit(int type) {
        return unitAvailability[type] == 1;
    }

    /**
     * itemKind 1 tests unitAvailability and any other value buildingAvailability, both against 3.
     */
    public final boolean isCounterUsedUp(int itemKind, int type) {
        if (itemKind == 1) {
            return unitAvailability[type] == 3;
        }
        // Uses the same value 3 as unitAvailability.
        return buildingAvailability[type] == 3;
    }

    // =====================================================================
    // Surplus / type helpers
    // =====================================================================

    public final int getFoodSurplus() {
        // Each size point eats 2 food. Example: 9 food at size 3 leaves 3.
        return stats[18] - 2 * stats[1];
    }

    public final boolean isStateChanged() {
        // A unit on action 1 reports a change unless it is in phase 2, and any other unit reports
        // one when a switch is queued or it is fighting.
        if (action != 1 || phase == 2) {
            return action != nextAction || isFighting();
        }
        return true;
    }

    public final boolean isFighting() {
        return action == 6 || nextAction == 6;
    }

    public final boolean isBusy() {
        // Any action, queued action, path or target counts as busy.
        return isBuilding() || action != 0 || nextAction != 0 || path.size > 0 || targetId != -1;
    }

    public final void startProductionOf(int itemKind, int itemType) {
        // A missing template makes startProduction return without a change.
        Unit goal = MapUtil.findUnitType(itemKind, 4, itemType, false);
        startProduction(goal);
    }

    public final void startProduction(Unit template)
    {
        if (template == null) return;

        // Only the template's stats and placement fields carry over through copy.
        production = template.copy();
        stance = -1;
        // costLeft is frozen at the full value when production starts, so getCostLeft
        // reports it until it is changed.
        production.costLeft = production.getCost();
        setMode(7, 0);
        // Starting a kind 1 item whose stats[35] is not -1 takes 1 from that counter of the owner.
        if (production.kind == 1 && production.stats[35] != -1) {
            GameScreen.addCounter(stats[0], production.stats[35], -1);
        }
    }

    public final int getProgressPercent() {
        if (production == null) return 100;
        int cost = production.getCost();
        // Example: cost 200 with 150 left gives 25. Returns 100 when nothing is in production.
        return (cost - production.getCostLeft()) * 100 / cost;
    }

    public final int getCost() {
        // Example: stats[5] of 60 with speed factor 150 gives 40.
        return stats[5] * 100 / MainCanvas.speedFactors[MainCanvas.speedIndex];
    }

    public final int getCostLeft() {
        return costLeft != -1 ? costLeft : getCost();
    }

    // =====================================================================
    // String representation
    // =====================================================================

    public final String toString()
    {
        // Cities show their name text. Units show their type text and unitNumber.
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
        // The starting pixel position is derived from the cell in the same way as in beginTurn and
        // advanceAlongPath.
        pixelX = MapUtil.cellToPixelX(col, row);
        pixelY = col * MainCanvas.tileHeight;
        this.row = row;
        this.col = col;
        targetId = -1;
        selected = false;
        this.kind = kind;
        setMode(0, 0);
        pendingAction = -1;
        pendingPhase = -1;
        idle = false;
        // Kind 1 starts with 20 moves and every other kind with 100.
        movesLeft = kind == 1 ? 20 : 100;
        unitNumber = -1;
        // -2 marks a unit with nothing in production; startProduction sets -1.
        stance = -2;
    }

    public final Unit copy()
    {
        // Copies frame, cell, kind and stats only. Every other field takes the constructor
        // defaults.
        Unit u = new Unit(frame, col, row, kind);
        System.arraycopy(stats, 0, u.stats, 0, stats.length);
        return u;
    }

    // =====================================================================
    // Turn start
    // =====================================================================

    public final void beginTurn(boolean newTurn)
    {
        // Cities choose a frame by era, and other units bind their sprite from unitSprites[frame].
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
                // tileBuffer is shared, and its contents are replaced by this city's claimed
                // cells.
                MainCanvas.tileBuffer.clear();
                territory.add(MainCanvas.tiles[tileX][tileY]);
                MapUtil.setOccupant(tileX, tileY, this);
                // One pass over a snapshot of the size, so only the city cell's direct unclaimed
                // neighbours are claimed.
                for (int pass = 0; pass < 1; pass++) {
                    int size = territory.size;
                    for (int i = 0; i < size; i++) {
                        Tile tile = (Tile) territory.elements[i];
                        for (int dir = 0; dir < 6; dir++) {
                            MapUtil.translateCell(tile.tileX, tile.tileY, dir, MainCanvas.neighbor);
                            if (MapUtil.isValidCell(MainCanvas.neighbor[0], MainCanvas.neighbor[1])
                                && !territory.contains(MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]])
                                && MapUtil.getTileAt(MainCanvas.neighbor[0], MainCanvas.neighbor[1]).ownerCity == null) {
                                territory.add(MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]]);
                                MapUtil.setOccupant(MainCanvas.neighbor[0], MainCanvas.neighbor[1], this);
                                UnitUtil.relocateUnit(MainCanvas.tiles[MainCanvas.neighbor[0]][MainCanvas.neighbor[1]]);
                            }
                        }
                    }
                }
                UnitAI.markTilesInRange(col, row, 2);
                // These arrays are reallocated on every beginTurn(true), so any earlier unit and
                // building availability of a city is discarded. recalculateStats below iterates
                // buildingAvailability, so this must happen before it runs.
                unitAvailability = new byte[14];
                buildingAvailability = new byte[25];
                // The size is forced to at least 1 so that getGrowthCost never indexes below 0.
                if (stats[1] < 1) {
                    setStat(1, 1);
                }
                setStat(26, 0);
                setStat(24, 0);
                setStat(25, getGrowthCost());
                recalculateStats();
            } else {
                if (isFlying()) {
                    // Flying units loop animation 0 instead of stats[36].
                    playAnim(0, -1);
                } else {
                    playAnim(stats[36], -1);
                }
                if (isMilitary()) {
                    // Each call with newTurn true raises stats[12] and stats[31] by 10 percent
                    // again. Example: 20 becomes 22, then 24.
                    boostStat(12, 10);
                    boostStat(31, 10);
                }
            }
            // The pixel position snaps back to the cell, and the spotted mark is cleared.
            pixelX = MapUtil.cellToPixelX(col, row);
            pixelY = col * MainCanvas.tileHeight;
            spotted = false;
        }
    }

    /**
     * The animation is stored only while a sprite exists.
     */
    public final void playAnim(int animation, int loops) {
        if (sprite != null) {
            anim = animation;
            animLoops = loops;
            sprite.playAnim(animation, loops);
        }
    }

    public final void chooseIdleFrame() {
        // Frame 13 before era 3, 14 from era 3 on.
        frame = MainCanvas.era < 3 ? 13 : 14;
    }
}
