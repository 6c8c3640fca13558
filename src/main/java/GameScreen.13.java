/**
 * Holds the whole game screen's state in static fields and drives cutscenes, combat effects and
 * the computer players' turns from them. The two scene handlers take a phase number (0 sets up, 1
 * leaves, 2 updates, 3 paints) and keep their own sub-phase in a field between calls. runAiTurn is
 * a state machine over aiPhase and aiStep that is called again and again, doing a small slice of
 * work each time: a research check, scripted steps, bombard passes, then one unit per call.
 * Several methods share workList and targetList as scratch buffers, so each call overwrites what
 * an earlier one collected.
 */
public final class GameScreen extends GameBase {
    /**
     * Elapsed time handed to every animation, unit and curve update in the scene handlers.
     */
    private static int frameDelta;
    public static int selectedSlot = -1;
    private static boolean inputLocked;
    private static boolean menuVisible;
    private static boolean needsRepaint;
    /**
     * Passed to loadState(11, ..., false) when the ending text is dismissed.
     */
    private static byte[] restartData = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static boolean resumePending;
    private static int blinkTimer;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int[] nationScores;
    private static int aiDelay;
    private static byte[] researchOrder;
    private static short[] eraYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020,
            2040};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static byte[] eraFactors = {2, 2, 2, 2, 4, 6, 8};
    private static byte[] eraLevels = {1, 1, 1, 2, 3, 4, 5};
    private static boolean soundMuted;
    private static Tile[] tiles;
    /**
     * Walked from the end by runAiTurn step 6 using aiUnitIndex; entries can be null and are
     * skipped there.
     */
    private static ObjectList allUnits = new ObjectList();
    private static ObjectList scratchList = new ObjectList();
    /**
     * Slot 50 holds the star sprite used by the ending scene.
     */
    public static Sprite[] sprites = new Sprite[57];
    /**
     * In the ending, font 1 wraps and draws the closing text and font 0 draws the blinking prompt.
     */
    private static Sprite[] fonts = new Sprite[4];
    private static boolean initialized = false;
    /**
     * Filled by Unit.project; index 3 is used to lift damage numbers above the target.
     */
    public static short[] screenRect = new short[4];
    public static int viewX;
    public static int viewY;
    private static int menuIndex;
    private static int menuCount;
    public static int gameMode;
    public static int playerNation;
    public static int currentNation;
    private static int styleIndex;
    private static int turnCount;
    public static int gameLevel;
    private static byte[] unitCounts = new byte[27];
    private static boolean mapDirty;
    private static boolean battleActive;
    private static byte[] nationStates = new byte[5];
    private static boolean eventPending;
    private static String[] messageLines;
    private static boolean gridVisible;
    private static boolean fogVisible;
    /**
     * registerUnit puts a unit here when its stat 0 equals playerNation and into enemyUnits
     * otherwise; checkHints walks only this list.
     */
    private static ObjectList playerUnits = new ObjectList();
    private static ObjectList enemyUnits = new ObjectList();
    private static boolean autoEndTurn;
    /**
     * Placed at (160, 190) when the intro starts and deactivated when the ending starts.
     */
    private static Unit sceneUnit;
    public static Animation mainAnimation = new Animation();
    /**
     * Intro sub-phase: 0 scrolls until settled, 1 waits for timer 6, 2 waits for slot 36.
     */
    private static int introPhase;
    private static int highlightedStar;
    /**
     * Three shorts per star (x, y, frame), so 32 stars take 96 entries.
     */
    private static short[] stars;
    private static Animation starAnimation;
    /**
     * Ending sub-phase: 0 until slot 37 appears, then 1 shows the text and waits for a key.
     */
    private static int endingPhase;
    private static int promptX;
    private static int promptY;
    private static String endingText;
    private static String promptText;
    private static short[] endingLines;
    /**
     * aiPhase 0 waits for the nation's active units, 1 runs the numbered aiStep sequence, 2 waits
     * again and ends the turn.
     */
    private static int aiPhase;
    private static int aiStep;
    /**
     * Counts down through allUnits during step 6; set to allUnits.size before that step starts.
     */
    private static int aiUnitIndex;
    /**
     * Three counters per nation; decreaseCooldowns lowers the current nation's counters by one
     * each turn, stopping at zero.
     */
    private static byte[][] nationCooldowns;
    /**
     * Style codes, as the AI log strings name them: 0 expansion aggressive, 1 expansion peaceful,
     * 2 industrious aggressive, 3 industrious peaceful.
     */
    private static byte[] playStyles;
    /**
     * Once true, later runAiTurn calls skip the research block.
     */
    private static boolean researchChecked;
    /**
     * True on the first bombard pass, which uses kind 22 attackers; the second pass tries kind 24,
     * then kind 23.
     */
    private static boolean firstAttackPass;
    private static int cityScriptId;
    /**
     * Column 1 of each row is the argument passed to executeScriptStep for that script.
     */
    private static byte[][] scriptTable;
    private static byte[] techLevels;
    private static Unit scriptUnit;
    public static Unit scriptCity;
    /**
     * Column 0 equal to 2 is the only state in which resumeScript restarts a script.
     */
    private static byte[][] scriptStates;
    private static int lastNation;
    /**
     * 0 means no research under way and a tech is picked next; 1 means the chosen tech keeps being
     * updated.
     */
    private static int researchState;
    private static int researchCost;
    private static int researchTech;
    /**
     * Each call in AI step 1 spends one to add a unit to the attack group before moving on to step
     * 2.
     */
    private static int extraMoves;
    private static boolean navalHintShown;
    private static boolean landHintShown;
    private static boolean hintsEnabled;
    private static boolean hintPending;
    private static boolean introActive;
    private static byte[] storeFlags;
    private static int saveIndex;
    private static int aiScriptId;
    public static ObjectList workList;
    public static ObjectList targetList;
    private static int sceneResult;
    private static boolean endingDone;

    /**
     * Gathers the units on a tile into the shared targetList and damages each one with
     * computeDamage, lowering stat 8 and clamping it at zero. A kind 0 unit brought to zero or
     * below is put back to 1 instead, so it survives. For example, with health 5 and damage 7 the
     * local health is -2 and the stat is written as 0. For a kind 0 target it then becomes 1. A
     * kind 1 target survives only in the local value; it keeps 0.
     */
    private static void attackArea(Tile tile, Unit attacker) {
        tile.collectUnits(targetList);
        for (int index = 0; index < targetList.size; index++) {
            Unit target = (Unit) targetList.items[index];
            // Busy kind 1 units are skipped entirely; every other unit takes damage.
            if (target.kind != 1 || !isUnitBusy(target)) {
                int damage = computeDamage(attacker, target);
                // Left unclamped in the local so the branches below can tell survival (above zero)
                // from defeat.
                int health = target.getStat(8) - damage;
                target.setStat(8, Engine.max(health, 0));
                if (health > 0) {
                    // Fills screenRect with the target's projected bounds, which the message below
                    // uses for its height offset.
                    target.project(screenRect, target.pixelX, target.pixelY);
                    String text = new StringBuffer().append("-").append(damage).toString();
                    // The floating "-damage" text appears only when the target survives the hit.
                    addMessage(text, target.pixelX, target.pixelY - screenRect[3], 3, 255, 3, 0, false);
                } else if (target.kind == 0) {
                    // a kind 0 target keeps one point of health
                    health = 1;
                    target.setStat(8, 1);
                }
                // Player units: a defeated kind 1 unit goes to slot 4, and any hit kind 0 unit
                // goes to slot 3 and adds slot 19. Any hit on a non-player unit adds slot 29.
                if (isPlayerUnit(target)) {
                    if (target.kind == 1) {
                        // A kind 1 unit that survived has health above zero, so only a defeated
                        // one reaches slot 4.
                        if (health <= 0) {
                            setSlotUnit(4, target);
                        }
                    } else if (target.kind == 0) {
                        setSlotUnit(3, target);
                        addSlot(19, false);
                    }
                } else {
                    addSlot(29, false);
                }
            }
        }
    }

    /**
     * The list is picked by comparing stat 0 with playerNation, while the nation refreshed is the
     * one getOwner returns.
     */
    public static void registerUnit(Unit unit) {
        boolean ownedByPlayer = unit.getStat(0) == playerNation;
        if (ownedByPlayer) {
            playerUnits.add(unit);
        } else {
            enemyUnits.add(unit);
        }
        refreshNation(unit.getOwner());
    }

    /**
     * For each player unit with status 0, a unit whose stat 4 is 22 asks for hint 1 unless naval
     * hints were shown, and any other unit asks for hint 0 unless land hints were shown.
     * hintPending is cleared before the scan.
     */
    private static void checkHints() {
        hintPending = false;
        for (int index = 0; index < playerUnits.size; index++) {
            Unit unit = (Unit) playerUnits.items[index];
            if (unit.status == 0) {
                if (unit.getStat(4) == 22) {
                    if (!navalHintShown) {
                        showHint(1);
                    }
                } else if (!landHintShown) {
                    showHint(0);
                }
            }
        }
    }

    // phase 0 sets up, 1 leaves, 2 updates, 3 paints
    private static void introScene(int phase) {
        switch (phase) {
            case 0:
                idleAllSlots();
                // Puts the scene unit at (160, 190) before the camera scroll starts.
                placeUnit(sceneUnit, 160, 190, false, true);
                startTimer(1, 900L, 32);
                setCinematicMode(true);
                introActive = true;
                introPhase = 0;
                return;
            case 1:
                removeSlot(35);
                break;
            case 2:
                switch (introPhase) {
                    case 0:
                        updateScroll();
                        if (isScrollSettled()) {
                            introPhase = 1;
                            // Scrolling is done; timer 6 now sets the pause before the unit is
                            // activated.
                            startTimer(6, 3000L, -1);
                        }
                        break;
                    case 1:
                        if (isTimerExpired(6)) {
                            mainAnimation.play(25, 1);
                            introPhase = 2;
                            sceneUnit.activate();
                            // Starts animation 25, wakes the scene unit and queues action 44 all
                            // in one step, so they begin in the same update.
                            queueAction(44, 1);
                        }
                        break;
                    case 2:
                        // Slot 36 marks the end of the intro; sceneResult becomes 1 and slot 19
                        // changes mode.
                        if (hasSlot(36)) {
                            removeSlot(36);
                            sceneResult = 1;
                            setSlotMode(19, true, true);
                        }
                        break;
                    default:
                        break;
                }
                // Runs on every update whatever the sub-phase, so the camera offset, cinematic
                // flag and curve stay current during all three sub-phases.
                Animation.setOffset(0, viewX, viewY);
                Animation.flush(0);
                setCinematicMode(false);
                applyCurve(frameDelta);
                mainAnimation.update(frameDelta);
                return;
            case 3:
                paintMapFrame(Engine.graphics);
                drawAllUnits(Engine.graphics);
                return;
            default:
                break;
        }
    }

    // phase 0 sets up, 1 leaves, 2 updates, 3 paints
    private static void endingScene(int phase) {
        switch (phase) {
            case 0:
                loadScene(19);
                // x, y and frame for each of the 32 stars
                stars = new short[96];
                // Each star gets a random position across the 320 by 240 screen and a random
                // starting frame.
                for (int star = 0; star < 32; star++) {
                    int x = Engine.random(0, 320);
                    int y = Engine.random(0, 240);
                    int frame = Engine.random(0, 2);
                    stars[star * 3] = (short) x;
                    stars[star * 3 + 1] = (short) y;
                    stars[star * 3 + 2] = (short) frame;
                }
                (starAnimation = new Animation()).setSprite(sprites[50]);
                starAnimation.play(4, 1);
                sceneUnit.deactivate();
                highlightedStar = 0;
                GameBase.placeText(45, 14);
                promptX = GameBase.textX;
                promptY = GameBase.textY;
                promptText = Engine.getString(39);
                endingText = Engine.getString(1783);
                // Wraps the ending text to 320 pixels once, so painting only replays the stored
                // line breaks.
                endingLines = fonts[1].wrapText(endingText, 320, false);
                endingPhase = 0;
                setButtons(2, 1);
                return;
            case 1:
                // The record is saved with flag 2 set before the save-slot file for saveIndex is
                // deleted.
                storeFlags[2] = 1;
                saveCivRecord();
                deleteStore(getDataFileName(saveIndex));
                break;
            case 2:
                starAnimation.update(frameDelta);
                sceneUnit.update(frameDelta);
                mainAnimation.update(frameDelta);
                if (starAnimation.isFinished()) {
                    starAnimation.play(4, 1);
                    // Each time the twinkle animation finishes, the highlight moves to the next
                    // star, wrapping from 31 back to 0.
                    highlightedStar = ++highlightedStar % 32;
                }
                for (int star = 0; star < 32; star++) {
                    int y = stars[star * 3 + 1];
                    // Stars drift down one pixel per update; a star at y 250 moves to 251, passes
                    // the limit and restarts at -10, just above the top edge.
                    if (++y > 250) {
                        y = -10;
                    }
                    stars[star * 3 + 1] = (short) y;
                }
                switch (endingPhase) {
                    case 0:
                        if (hasSlot(37)) {
                            // Returns right away, so the text and prompt first appear on the next
                            // update.
                            endingPhase = 1;
                            return;
                        }
                        break;
                    case 1:
                        if (Engine.anyKeyPressed()) {
                            endingDone = true;
                            // Any key after the text is shown leaves the ending and loads state 11
                            // with restartData.
                            loadState(11, restartData, false);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                {
                    for (int star = 0; star < 32; star++) {
                        // The highlighted star is skipped here because starAnimation draws it at
                        // the same position and frame below.
                        if (star != highlightedStar) {
                            short x = stars[star * 3];
                            short y = stars[star * 3 + 1];
                            short frame = stars[star * 3 + 2];
                            sprites[50].setFrame(frame);
                            sprites[50].draw(Engine.graphics, 35, x, y, 0);
                        }
                    }
                    short x = stars[highlightedStar * 3];
                    short y = stars[highlightedStar * 3 + 1];
                    short frame = stars[highlightedStar * 3 + 2];
                    starAnimation.setFrame(frame);
                    starAnimation.setPosition(x, y);
                    starAnimation.draw();
                    switch (endingPhase) {
                        case 0:
                            sceneUnit.draw(Engine.graphics, false);
                            return;
                        case 1:
                            fonts[1].drawWrapped(Engine.graphics, endingText, endingLines, 160, 120, 0, -1, 3);
                            // The prompt is drawn only on frames where shouldFlashCursor allows
                            // it, which makes it blink.
                            if (shouldFlashCursor()) {
                                fonts[0].drawString(Engine.graphics, promptText, promptX, promptY, 3);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * True for style codes 0 and 2 only.
     */
    private static boolean isAggressiveStyle(int nation) {
        if (playStyles[nation] != 0 && playStyles[nation] != 2) {
            return false;
        }
        return true;
    }

    /**
     * True for style codes 0 and 1 only.
     */
    private static boolean isExpansionStyle(int nation) {
        if (playStyles[nation] != 0 && playStyles[nation] != 1) {
            return false;
        }
        return true;
    }

    private static void setAiState(int phase, int step) {
        aiPhase = phase;
        aiStep = step;
    }

    /**
     * Collects the tiles within range of (x, y) into the shared workList, overwriting it, and
     * clears their marks.
     */
    public static void clearTileMarks(int x, int y, int range) {
        collectTiles(x, y, workList, range);
        for (int index = 0; index < workList.size; index++) {
            Tile tile = (Tile) workList.items[index];
            if (tile.marked) {
                tile.marked = false;
            }
        }
    }

    private static void markNation(int nation) {
        setFlag(nation, 2);
    }

    private static void decreaseCooldowns() {
        for (int index = 0; index < 3; index++) {
            if (nationCooldowns[currentNation][index] > 0) {
                nationCooldowns[currentNation][index]--;
            }
        }
    }

    /**
     * Advances the current computer nation's turn by one small step per call; the player's nation
     * returns at once.
     */
    private static void runAiTurn() {
        if (currentNation == playerNation) {
            return;
        }
        if (!researchChecked) {
            switch (researchState) {
                case 0:
                    {
                        // first tech in research order that can be started
                        int index = 0;
                        byte tech;
                        // Linear search: the first entry of researchOrder that isFlagged accepts
                        // wins, or -1 if none does.
                        while (true) {
                            if (index >= researchOrder.length) {
                                tech = -1;
                                break;
                            }
                            byte candidate;
                            if (isFlagged(candidate = researchOrder[index], false)) {
                                tech = candidate;
                                break;
                            }
                            index++;
                        }
                        // Tech 24 is started only when isFixed(24, true) also holds; otherwise
                        // nothing starts this turn.
                        if (tech != -1 && (tech != 24 || isFixed(tech, true))) {
                            researchTech = tech;
                            researchCost = getResearchCost(tech);
                            researchState = 1;
                            new StringBuffer().append("Start research ").append(getTechName(tech)).append(" < cost = ")
                                    .append(researchCost).append(">");
                            updateResearch();
                        }
                        break;
                    }
                case 1:
                    updateResearch();
                    break;
                default:
                    break;
            }
            researchChecked = true;
        }
        switch (aiPhase) {
            case 0:
                // Waits until the nation has no active unit before starting the step sequence.
                if (!hasActiveUnit(currentNation)) {
                    setAiState(1, 0);
                    return;
                }
                break;
            case 1:
                switch (aiStep) {
                    case 0:
                        {
                            new StringBuffer().append("Begin turn ").append(turnCount);
                            StringBuffer buffer = new StringBuffer().append("Nation: ").append(getNationName(currentNation))
                                    .append(" (play style : ");
                            String style;
                            switch (playStyles[styleIndex]) {
                                case 0:
                                    style = "Expansion, Agressive";
                                    break;
                                case 1:
                                    style = "Expansion, Peaceful";
                                    break;
                                case 2:
                                    style = "Industrios, Agressive";
                                    break;
                                case 3:
                                    style = "Industrios, Peaceful";
                                    break;
                                default:
                                    style = "!Undefined style!";
                                    break;
                            }
                            buffer.append(style).append(")");
                            lastNation = currentNation;
                            // Nation 4 skips cooldowns, its script and steps 1 to 5, going
                            // straight to the per-unit pass.
                            if (currentNation != 4) {
                                decreaseCooldowns();
                                executeScriptStep(aiScriptId, scriptTable[aiScriptId][1]);
                                setAiState(1, 1);
                                break;
                            }
                            aiUnitIndex = allUnits.size;
                            setAiState(1, 6);
                            break;
                        }
                    case 1:
                        if (extraMoves > 0) {
                            extraMoves--;
                            addToAttackGroup(currentNation, true);
                            break;
                        }
                        setAiState(1, 2);
                        break;
                    case 2:
                        {
                            // After script 6, one random unit from collectAttackersFor is removed
                            // when the nation's flag is unset and its city is not understaffed.
                            executeScriptStep(6, scriptTable[6][1]);
                            int nation = currentNation;
                            if (isFlagUnset(nation) && !isCityUnderstaffed(nation)) {
                                collectAttackersFor(nation, workList);
                                if (workList.size > 0) {
                                    int pick = Engine.random(0, workList.size);
                                    Unit unit = (Unit) workList.items[pick];
                                    removeUnit(unit, false, true);
                                    new StringBuffer().append("Disband obsolete unit: ").append(unit);
                                }
                            }
                            resetCityState(currentNation);
                            firstAttackPass = true;
                            setAiState(1, 3);
                            break;
                        }
                    case 3:
                        {
                            int nation = currentNation;
                            boolean firstPass = firstAttackPass;
                            // Bombarding happens only for nations other than 4 whose flag is set;
                            // step 5 follows either way.
                            if (nation != 4 && !isFlagUnset(nation)) {
                                Unit attacker;
                                if (firstPass) {
                                    attacker = findUnitOfKind(nation, 22);
                                } else if ((attacker = findUnitOfKind(nation, 24)) == null) {
                                    attacker = findUnitOfKind(nation, 23);
                                }
                                if (attacker != null) {
                                    new StringBuffer().append(attacker).append(" find target to attack");
                                    collectNearbyUnits(attacker, targetList);
                                    Unit target;
                                    // Kind 22 attackers pick a target with findBestTargetTile; all
                                    // other kinds use findBestTileNear.
                                    if (attacker.getStat(4) == 22) {
                                        target = findBestTargetTile(attacker, targetList);
                                    } else {
                                        target = findBestTileNear(attacker, targetList);
                                    }
                                    if (target != null) {
                                        Tile tile = getTile(target.tileX, target.tileY);
                                        new StringBuffer().append("Start bombard tile ").append(tile);
                                        // Centers the view on the target tile before the attacker
                                        // is given it, so the bombard is on screen.
                                        centerOnCell(tile.column, tile.row, false);
                                        attacker.setTarget(tile);
                                    }
                                }
                            }
                            setAiState(1, 5);
                            break;
                        }
                    case 5:
                        // Waits while a commander is still active; then it repeats step 3 once for
                        // the second pass, and after that starts the unit pass at the end of
                        // allUnits.
                        if (!hasCommander(currentNation)) {
                            if (firstAttackPass) {
                                firstAttackPass = false;
                                setAiState(1, 3);
                                break;
                            }
                            aiUnitIndex = allUnits.size;
                            setAiState(1, 6);
                            break;
                        }
                        break;
                    case 6:
                        // one unit of the current nation is handled per call
                        while (aiUnitIndex > 0) {
                            aiUnitIndex--;
                            Unit unit = (Unit) allUnits.items[aiUnitIndex];
                            if (unit != null && unit.getOwner() == currentNation) {
                                long startTime = System.currentTimeMillis();
                                if (unit.kind == 0) {
                                    if (!unit.hasActed()) {
                                        scriptUnit = unit;
                                        // scriptUnit is set only while script 5 runs for a unit
                                        // that has not acted, and cleared right after.
                                        updateAvailability(unit);
                                        executeScriptStep(5, scriptTable[5][1]);
                                        scriptUnit = null;
                                    }
                                    if (attackTargets(unit, 1, targetList)) {
                                        ObjectList targets = targetList;
                                        // attackTargets filled targetList; after sorting, the
                                        // first entry is the one engaged.
                                        sortTargets(unit);
                                        Unit target = (Unit) targets.items[0];
                                        unit.engage(target);
                                        Unit partner = unit.partner;
                                        Unit other = findOtherIdleUnit(unit);
                                        // The partner joins the attack only if the target is
                                        // vulnerable, no other idle unit was found, and the
                                        // partner is idle or can reinforce. The link is cleared on
                                        // both units first.
                                        if (target.isVulnerable() && other == null && partner != null
                                                && (partner.isIdle() || partner.canReinforce())) {
                                            partner.partner = null;
                                            unit.partner = null;
                                            partner.engage(target);
                                        }
                                    }
                                } else if (unit.kind == 1 && !unit.hasActed()) {
                                    scriptCity = unit;
                                    // Cities run one script at most: threatened runs script 0;
                                    // needing defenders makes nation 4 wander and others run
                                    // script 1; vulnerable runs the city script.
                                    if (unit.isThreatened()) {
                                        executeScriptStep(0, scriptTable[0][1]);
                                    } else if (unit.needsDefenders()) {
                                        if (currentNation == 4) {
                                            wanderUnit(unit);
                                        } else {
                                            executeScriptStep(1, scriptTable[1][1]);
                                        }
                                    } else if (unit.isVulnerable()) {
                                        executeScriptStep(cityScriptId, scriptTable[cityScriptId][1]);
                                    }
                                    scriptCity = null;
                                }
                                new StringBuffer().append("Unit type = ").append(unit.toString()).append("time: ")
                                        .append(System.currentTimeMillis() - startTime);
                                return;
                            }
                        }
                        setAiState(2, 0);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // Once no unit of the nation is active, the state goes back to phase 0, step 0,
                // and the turn ends.
                if (!hasActiveUnit(currentNation)) {
                    setAiState(0, 0);
                    endAiTurn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns column 1 of the script's row, the same argument runAiTurn passes to
     * executeScriptStep.
     */
    static final int getScriptArg(int script) {
        return scriptTable[script][1];
    }

    public static void setLastNation(int nation) {
        lastNation = nation;
    }

    /**
     * Restarts the script from step 0 only when its state is 2; any other state leaves it
     * untouched.
     */
    private static void resumeScript(int script) {
        if (scriptStates[script][0] == 2) {
            executeScriptStep(script, 0);
        }
    }
}
