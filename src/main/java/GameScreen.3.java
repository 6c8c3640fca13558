import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Scene controller: static state shared by all scenes and the per-scene event dispatch.
public final class GameScreen extends GameBase {
    /**
     * Time step passed to update on each unfinished dialog box and on the loading marker during
     * every update event.
     */
    private static int frameTime;
    private static int baseValue;
    public static int selectedIndex = -1;
    /**
     * Read when scene 25 leaves: map state, window 30 rows and the saved draw mode are restored
     * only when this equals 8.
     */
    private static int previousState = -1;
    /**
     * Compared by several enter and update events to choose behaviour by the value it holds, for
     * example 3 in scenes 2, 4 and 10, and 12 in scenes 2, 4, 12, 13 and 14.
     */
    public static int pendingState = -1;
    private static boolean tutorialActive;
    private static boolean pendingCleanup;
    private static int gameMode;
    /**
     * Per-pack share of the 0 to 100 progress value; loading is finished when loadingPack reaches
     * this array's length, and scene 3's leave event drops it.
     */
    private static byte[] packSizes;
    /**
     * Number of entries to load from each pack, indexed by pack; allocated with 12 slots in scene
     * 3's enter event, matching the 12 rows of resourceFlags.
     */
    private static int[] entryCounts;
    /**
     * Entries already loaded from each pack; a pack is finished when its count here equals its
     * entryCounts value, and it is reset to 0 when loadingPack moves onto that pack.
     */
    private static int[] packProgress;
    /**
     * One int array per pack index, sized in scene 1's enter event; each array's length bounds the
     * entry loops for that pack, for example 38 for "/4", which matches the 38 slots of sprites.
     */
    private static int[][] resourceFlags;
    /**
     * -1 means the next loading pass is the request phase; after that it walks pack indices from 0
     * upward until it equals packSizes.length.
     */
    private static int loadingPack;
    /**
     * Step that scene 3 switches to once loading is done; it also picks which resource set is
     * requested and whether the loading hints are shown.
     */
    private static int targetStep;
    /**
     * When set at the end of loading, scene 3 waits for a tap instead of switching at once.
     */
    private static boolean isPaused;
    /**
     * Set when loading is finished but paused; scene 3's update event then shows a flashing prompt
     * and moves on only after a tap.
     */
    private static boolean waitingForTap;
    /**
     * Passed unchanged as the data argument to loadState and enterLoading.
     */
    private static byte[] alertData = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    /**
     * Marker effect drawn along the progress bar while markerShown is set; updated each loading
     * frame and dropped when scene 3 is left.
     */
    private static Effect loadingMarker;
    /**
     * Tile entry of "/6" that the request phase also asks for while markerShown is set.
     */
    private static int loadingSpriteId;
    private static boolean markerShown;
    /**
     * Start and end points of the bar that the loading marker moves along; paint interpolates
     * between them by loadProgress out of 100.
     */
    private static int barStartX;
    private static int barStartY;
    private static int barEndX;
    private static int barEndY;
    /**
     * Sum of finished packs' shares plus the part of the current pack's share already loaded,
     * recomputed after every loading pass.
     */
    private static int loadProgress;
    /**
     * While true, scene 3's update event does nothing but poll isSlotReady(0), so loading waits
     * for slot 0.
     */
    private static boolean needsLayout;
    /**
     * Selects the level tier in scene 3 (rows 4 to 17 map onto levelIndex2 0 to 5), names the "/3"
     * entry requested for a game, and gives the text offset 487 + cursorRow - 4 used in the menu.
     */
    private static int cursorRow;
    /**
     * Image drawn at the top-left corner in every paint event while stateFlags bit 0x4 is set;
     * replaced by each image loaded from "/7".
     */
    private static Image backgroundImage;
    private static int coinCount;
    private static int animIndex;
    private static int frameIndex;
    private static int animFrame2;
    private static int cursorX2;
    private static int edgeLimit;
    private static int innerLimit;
    private static int cooldown;
    private static int dragDeltaY;
    private static int[] scratchInts;
    /**
     * Paint layer switches: bit 0x10 clears the 320 by 240 screen to black, bit 0x8 draws
     * layerImage and bit 0x4 draws backgroundImage, in that order.
     */
    private static int stateFlags;
    /**
     * Startup stage for scene 1: 0 waits for the first timer, 1 loads game assets, 2 waits for the
     * second timer and then calls loadState.
     */
    private static int loadPhase;
    private static short[] eraYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] eraPoints = {100, 200, 300, 400, 500, 600, 700};
    private static byte[] eraSteps = {1, 1, 1, 2, 3, 4, 5};
    private static boolean statusFlag;
    /**
     * Tile size in pixels used to turn map bounds into camera limits; scene 25 halves both values
     * for the overview and keeps the old ones in mapOffsetX and mapOffsetY.
     */
    private static int tileWidth = 0;
    private static int tileHeight = 0;
    /**
     * Loaded from "/4", whose flag array has the same 38 entries.
     */
    public static Sprite[] sprites = new Sprite[38];
    /**
     * Loaded from "/6", whose flag array has the same 57 entries.
     */
    public static Sprite[] tileSprites = new Sprite[57];
    public static Image[] images = new Image[57];
    public static Effect[] soundPlayers = new Effect[5];
    /**
     * Fonts loaded from "/2"; for the loaded index i, metrics come from resource i + 4 and a text
     * sprite is built when the entry id has bit 0x10 set.
     */
    private static Sprite[] imageBank = new Sprite[4];
    /**
     * When set, scene 3's enter event calls showStep(1) and scene 13 also shows window 61.
     */
    private static boolean active = false;
    /**
     * When set, scene 3 shows the fixed hint text 485 instead of a random one and keeps tileFlags
     * and cycleIndex as they are.
     */
    private static boolean resumingGame = false;
    private static boolean hasFocus = false;
    /**
     * Out buffer for screenToWorld: index 0 receives the world x and index 1 the world y.
     */
    public static int[] cellBuffer = new int[4];
    public static int cameraX;
    public static int cameraY;
    private static int menuStage;
    private static int pendingX;
    /**
     * Map limits in tiles; scene 25 multiplies them by the tile size to clamp the camera target.
     */
    private static int mapLeft;
    private static int mapTop;
    private static int mapRight;
    private static int mapBottom;
    /**
     * Level offset added to many text ids, for example 138 + currentLevel for the name and 160 +
     * currentLevel for a second label; scene 5 can replace it with selectedLevel.
     */
    public static int currentLevel;
    /**
     * Reset to 0 on a fresh load only when allowDragFlag is not set; loading slot 2 from the menu
     * sets that flag first.
     */
    private static int cycleIndex;
    private static int saveSlot;
    public static int credits;
    /**
     * Tier derived from cursorRow in scene 3's enter event; also chooses which unit tiles and
     * which of tiles 43 or 40 and 45 get loaded.
     */
    public static int levelIndex2;
    public static int cityTotal;
    /**
     * Set to -1 in all 27 slots when scene 3 starts a load that is not a resume.
     */
    private static byte[] tileFlags = new byte[27];
    private static boolean canUndo;
    private static boolean forceUpdate = false;
    private static int groupTwoSize = 2;
    private static int groupCount = 3;
    private static byte[] selectionBytes = new byte[3];
    private static boolean dirty;
    private static int rowSpacing;
    private static int energyLevel;
    /**
     * Scene to return to from the pause menu of scene 14; -1 once that menu has resumed.
     */
    private static int returnScene;
    /**
     * Menu window of scene 14: 2 when choice is 1, otherwise 1.
     */
    private static int currentSceneSlot;
    private static boolean animate;
    /**
     * Counts update events in scene 6; at 20 the screen is cleared and the count starts over.
     */
    private static int frameCount;
    private static Unit animator;
    private static long lastTick;
    /**
     * Level shown in scene 5's picker; it cycles through 0 to 20 and never rests on 4.
     */
    private static int selectedLevel;
    /**
     * Tile size in force before scene 25 halved it for the overview.
     */
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int targetCameraX;
    private static int targetCameraY;
    private static int viewW;
    private static int viewH;
    /**
     * Frame of window 41 item 0 before scene 25 set it to 5; restored when scene 25 is left.
     */
    private static int savedDrawMode;
    /**
     * Scene 25 allocates 27 slots and fills indices 0 to 2 with tinted copies of images[4].
     */
    static Image[] iconImages;
    /**
     * Packed ARGB tints, one per tinted icon built in scene 25.
     */
    private static int[] tintColors = {-1711279828, -1711341568, -1727941833};
    private static int[] idBits;
    private static boolean aiEnabled;
    private static Image layerImage;
    private static boolean confirmed;
    /**
     * Unfinished dialog boxes are updated each frame and finished ones are set to null; while any
     * is unfinished, visible stays false.
     */
    private static Effect[] dialogBoxes;
    /**
     * False only while at least one dialog box was still running at the last update.
     */
    private static boolean visible = true;
    private static boolean effectsEnabled;
    private static boolean hintsEnabled = true;
    /**
     * Pointer target cleared on a finished tap, or when the pointer is down and isOwnedBy(null,
     * pendingTarget) is false.
     */
    private static int pendingTarget = -1;
    private static boolean introShown;
    /**
     * Row currentLevel, column 0 is added to 849 to pick a text id in scene 10.
     */
    private static short[][] entryTable2;
    private static byte[] saveBytes;
    private static byte[] elevationData;
    private static byte[] moistureData;
    private static boolean confirmed2;
    private static boolean hasPendingInput;
    private static boolean gameOver;
    private static byte[] collisionMap;
    /**
     * Cleared whenever "/9" is prepared, before its entries are loaded again by loadAiData.
     */
    private static byte[][] aiData;
    private static boolean alwaysOn;
    private static boolean hasPending;
    private static boolean scrollActive;
    private static boolean dragging;
    private static boolean buttonHeld;
    /**
     * Reset to -1 in scene 1 together with pathX; the loop uses pathY.length for both, so the two
     * arrays must be at least that long.
     */
    private static int[] pathY;
    private static int[] pathX;
    private static boolean wavePending;
    /**
     * Set when a window item was activated; menus read eventType and eventKey to find which one.
     */
    private static boolean bonusPending;
    /**
     * Set when a drag on a window ended without activating; handlers reset or idle the window and
     * queue action 30.
     */
    private static boolean dragCancelled;
    private static int eventType;
    private static int eventKey;
    private static byte[] ownerBytes;
    /**
     * Saved record: scene code reads and writes index 0 (flag 2), 1, 3, 4 and 122; scene 2 sets
     * 122 to 2, and scene 3 only waits for layout when index 122 is 0.
     */
    private static byte[] bytes;
    /**
     * Menu choice from scene 4: 0, 1 or 2; it steers scene 5's picker and scene 14's window.
     */
    private static int choice;
    private static boolean allowDragFlag;
    private static boolean hintsDisabled;
    private static short[] hpTable2;
    /**
     * Kind of message box shown by scene 12; values 7, 15, 21, 22, 23 and anything above 14 change
     * rows, windows or key handling there.
     */
    private static int boxValue;
    private static int primaryWindow;
    private static int altRowId;
    /**
     * labelX is the text row, labelId the window and labelScene the scene played when scene 12
     * opens a message box.
     */
    private static int labelX;
    private static int labelId;
    private static int labelScene;
    private static String lastText;
    private static int boxReward;
    /**
     * Index used for frame 4 and for texts 160 + code and 138 + code on window 34.
     */
    private static int lastCommandCode;
    /**
     * When set, scene 12's next enter calls cancelSlot on its window once and clears the flag.
     */
    private static boolean needsNav;
    private static int focusedItem;
    /**
     * Copies of the open message box kept while the pause menu runs, so scene 14 can reopen the
     * same box on resume.
     */
    private static String savedTitle;
    private static int savedBoxValue;
    private static int savedRow;
    private static int savedReward;
    private static boolean savedFlag;
    private static int altIconIndex;
    private static int primaryIconIndex;
    private static boolean hasIcon;
    private static boolean hasCheck;
    private static boolean showAltRow;
    /**
     * dialogTier, dialogOpen and dialogSkip pick what scene 13 opens after its dialog is accepted;
     * dialogReturn is the scene it plays on enter.
     */
    private static int dialogTier;
    private static boolean dialogOpen;
    private static boolean dialogSkip;
    private static int dialogReturn;
    private static String currentText;
    /**
     * Read by scene 4's enter event: when returning from step 9 with this set, window 0 is
     * cancelled before it starts.
     */
    private static boolean exitPending;
    private static boolean actionSent;
    private static int activeSlot;
    /**
     * One row per sprite group; column 2 holds the group size passed to Sprite.setGroupSize.
     */
    private static int[][] levelData;

    // Handles one event of one scene. Events: 0 = enter, 1 = leave, 2 = update, 3 = paint.
    private static void onSceneEvent(final int scene, final int event) {
        // Common update work runs before the scene's own handler, so every handler sees actionSent
        // cleared and pendingTarget already updated.
        if (event == 2) {
            GameScreen.actionSent = false;
            if (GameScreen.pendingTarget != -1 && (MathUtil.wasTapped() || (MathUtil.isPointerDown() && !isOwnedBy(null, GameScreen.pendingTarget)))) {
                GameScreen.pendingTarget = -1;
            }
            // visible is set true first and only an unfinished box can set it false again, so a
            // list with no live boxes ends up visible and its finished entries end up null.
            if (!GameScreen.visible) {
                GameScreen.visible = true;
                for (int i = 0; i < GameScreen.dialogBoxes.length; ++i) {
                    if (GameScreen.dialogBoxes[i] != null) {
                        if (!GameScreen.dialogBoxes[i].isFinished()) {
                            GameScreen.visible = false;
                            GameScreen.dialogBoxes[i].update(GameScreen.frameTime);
                        }
                        else {
                            GameScreen.dialogBoxes[i] = null;
                        }
                    }
                }
            }
        }
        else if (event == 3) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so both images are drawn with their
            // top-left corner at the screen origin; the overlay is drawn last, over all three
            // layers.
            if ((GameScreen.stateFlags & 0x10) != 0x0) {
                MathUtil.setColor(0);
                MathUtil.fillRect(0, 0, 320, 240);
            }
            if ((GameScreen.stateFlags & 0x8) != 0x0) {
                MathUtil.drawImage(MathUtil.graphics, GameScreen.layerImage, 0, 0, 20, false);
            }
            if ((GameScreen.stateFlags & 0x4) != 0x0) {
                MathUtil.drawImage(MathUtil.graphics, GameScreen.backgroundImage, 0, 0, 20, false);
            }
            paintOverlay(MathUtil.graphics, false);
        }
        // After the shared work, control passes to the handler of the current scene;
        // afterSceneEvent runs once at the end for every scene and event.
        switch (scene) {
            case 1: {
                switch (event) {
                    case 0: {
                        // One sprite group per row of levelData, each sized from column 2 of its
                        // row.
                        Sprite.initGroups(GameScreen.levelData.length);
                        for (int j = 0; j < GameScreen.levelData.length; ++j) {
                            Sprite.setGroupSize(j, GameScreen.levelData[j][2]);
                        }
                        GameScreen.loadPhase = 0;
                        MathUtil.tickRate = 33;
                        (GameScreen.resourceFlags = new int[12][])[0] = new int[0];
                        GameScreen.resourceFlags[parseIndex("/1")] = new int[2];
                        GameScreen.resourceFlags[parseIndex("/2")] = new int[8];
                        GameScreen.resourceFlags[parseIndex("/3")] = new int[18];
                        GameScreen.resourceFlags[parseIndex("/4")] = new int[38];
                        GameScreen.resourceFlags[parseIndex("/5")] = new int[128];
                        GameScreen.resourceFlags[parseIndex("/6")] = new int[57];
                        GameScreen.resourceFlags[parseIndex("/7")] = new int[3];
                        GameScreen.resourceFlags[parseIndex("/8")] = new int[2];
                        GameScreen.resourceFlags[parseIndex("/9")] = new int[15];
                        GameScreen.resourceFlags[parseIndex("/10")] = new int[0];
                        GameScreen.resourceFlags[parseIndex("/11")] = new int[64];
                        // Layer 0 is created for the full 320 by 240 screen before its image is
                        // taken below.
                        Effect.setScreenSize(320, 240);
                        Effect.createLayer(0, 30, 30, 320, 240, 0);
                        // Layer 0's image is stored as layerImage and set as the background.
                        // Paint draws it when stateFlags bit 0x8 is set.
                        GameBase.setBackground(GameScreen.layerImage = Effect.getLayerImage(0));
                        // "/7" is opened only for this one image and closed again before the scene
                        // plays.
                        MathUtil.openPack("/7");
                        GameScreen.backgroundImage = loadImage(1, true);
                        MathUtil.closePack();
                        playScene(3);
                        // Clears every path point to -1.
                        for (int k = 0; k < GameScreen.pathY.length; ++k) {
                            GameScreen.pathY[k] = -1;
                            GameScreen.pathX[k] = -1;
                        }
                        loadStartupResources();
                        MathUtil.resetTiming();
                        // Timer 0 runs 3000 ms; loadPhase 0 in the update event waits for it.
                        startTimer(0, 3000L, -1);
                        break;
                    }
                    case 2: {
                        // Each update runs at most one stage: stage 0 after the first 3000 ms
                        // shows image 2, then leaves image 0 as background and restarts the timer;
                        // stage 1 loads game assets in one update; stage 2 calls loadState on
                        // every update once the second timer has expired.
                        switch (GameScreen.loadPhase) {
                            case 0: {
                                if (isTimerExpired(0)) {
                                    MathUtil.openPack("/7");
                                    GameScreen.backgroundImage = loadImage(2, true);
                                    playScene(3);
                                    GameScreen.backgroundImage = loadImage(0, true);
                                    // Clears the load flag of "/7" entry 0 after that image has
                                    // been read here, so a later loader pass does not count it as
                                    // pending.
                                    clearLoadFlag(parseIndex("/7"), 0);
                                    MathUtil.closePack();
                                    ++GameScreen.loadPhase;
                                    startTimer(0, 3000L, -1);
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                loadGameAssets();
                                ++GameScreen.loadPhase;
                                break;
                            }
                            case 2: {
                                if (isTimerExpired(0)) {
                                    loadState(2, GameScreen.alertData, false);
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (event) {
                    case 0:
                        // Enter plays scene 14 and releases sprite 36 of "/4", passing the entry
                        // id read from the same pack.
                        playScene(14);

                        final int spritePack;
                        releaseSprite(spritePack = parseIndex("/4"), GameScreen.sprites, 36, GameScreen.soundPlayers, getEntryId(spritePack, 36));
                        break;
                    case 2:
                        // Arriving from state 3 marks bytes[122] as 2 and shows a message instead
                        // of waiting for a tap; scene 3 later skips its layout wait because index
                        // 122 is no longer 0.
                        if (GameScreen.pendingState == 3) {
                            GameScreen.bytes[122] = 2;
                            showMessage(6, 0, 61);
                            break;
                        }
                        if (MathUtil.wasTapped()) {
                            goToStep(4);
                            break;
                        }
                        break;
                    case 3:
                        // Only when entered from state 12 is text 39 drawn; anchor 17 is TOP |
                        // HCENTER, so it is centred at x 160 on the 320-wide screen and blinks
                        // with shouldFlashCursor.
                        if (GameScreen.pendingState == 12) {
                            if (shouldFlashCursor()) {
                                GameScreen.imageBank[0].drawString(MathUtil.graphics, MathUtil.getText(39), 160, 210, 17);
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                }
                break;
            }
            case 3: {
                switch (event) {
                    case 0: {
                        // For each group, the inner loop acts only when other equals group, so
                        // each group's saved frames are restored once before it is reset and
                        // resized from levelData.
                        for (int group = 0; group < GameScreen.levelData.length; ++group) {
                            // Restores every saved frame of the group before the group is reset. A
                            // saved value packs two fields: frame >> 10 gives the high part, and
                            // frame & 0x3FF gives the low 10 bits (0 to 1023). For example, 2053
                            // splits into 2 and 5. A value of -1 or a null member is skipped.
                            for (int other = 0; other < GameScreen.levelData.length; ++other) {
                                if (group == other) {
                                    for (int k = 0; k < Sprite.savedFrames[group].length; ++k) {
                                        final Sprite member = Sprite.groupMembers[group][k];
                                        final short frame = Sprite.savedFrames[group][k];
                                        if (member != null && frame != -1) {
                                            member.restoreFrame(frame >> 10, frame & 0x3FF);
                                        }
                                    }
                                }
                            }
                            Sprite.resetGroup(group);
                            Sprite.setGroupSize(group, GameScreen.levelData[group][2]);
                        }
                        // Dialog boxes from earlier scenes are dropped so the common update does
                        // not keep ticking them during loading.
                        if (GameScreen.dialogBoxes != null) {
                            for (int i = 0; i < GameScreen.dialogBoxes.length; ++i) {
                                GameScreen.dialogBoxes[i] = null;
                            }
                        }
                        GameScreen.visible = true;
                        // The layout wait is used only when a saved record exists, its index 122
                        // is 0, slot 0 is ready and layer 0 reports state 30; in every other case
                        // the selection is cleared at once.
                        GameScreen.needsLayout = (GameScreen.bytes != null && GameScreen.bytes[122] == 0 && isSlotReady(0));
                        if (GameScreen.needsLayout) {
                            GameScreen.needsLayout = (Effect.getLayerState(0) == 30);
                        }
                        if (!GameScreen.needsLayout) {
                            clearSelection2();
                        }
                        // Rows 2 and 3 leave levelIndex2 unchanged; rows 4 to 6 and any other row
                        // give 0, 7 gives 1, 8 and 9 give 2, 10 and 11 give 3, 12 to 14 give 4, 15
                        // to 17 give 5. For example, cursorRow 13 yields tier 4, which cityTotal
                        // copies.
                        switch (GameScreen.cursorRow) {
                            case 2:
                            case 3: {
                                break;
                            }
                            case 4: {
                                GameScreen.levelIndex2 = 0;
                                break;
                            }
                            case 5: {
                                GameScreen.levelIndex2 = 0;
                                break;
                            }
                            case 6: {
                                GameScreen.levelIndex2 = 0;
                                break;
                            }
                            case 7: {
                                GameScreen.levelIndex2 = 1;
                                break;
                            }
                            case 8: {
                                GameScreen.levelIndex2 = 2;
                                break;
                            }
                            case 9: {
                                GameScreen.levelIndex2 = 2;
                                break;
                            }
                            case 10: {
                                GameScreen.levelIndex2 = 3;
                                break;
                            }
                            case 11: {
                                GameScreen.levelIndex2 = 3;
                                break;
                            }
                            case 12: {
                                GameScreen.levelIndex2 = 4;
                                break;
                            }
                            case 13: {
                                GameScreen.levelIndex2 = 4;
                                break;
                            }
                            case 14: {
                                GameScreen.levelIndex2 = 4;
                                break;
                            }
                            case 15: {
                                GameScreen.levelIndex2 = 5;
                                break;
                            }
                            case 16: {
                                GameScreen.levelIndex2 = 5;
                                break;
                            }
                            case 17: {
                                GameScreen.levelIndex2 = 5;
                                break;
                            }
                            default: {
                                GameScreen.levelIndex2 = 0;
                                break;
                            }
                        }
                        GameScreen.cityTotal = GameScreen.levelIndex2;
                        // Loading hint texts: a fixed one when resuming, otherwise a random one of 455..470
                        int hintText = -1;
                        // hintSpan is also the gap between the two text ids: with span 15, a
                        // random id of 460 puts 460 on row 7 and 475 on row 8; on a resume, 485
                        // and 486 are used.
                        int hintSpan = 0;
                        switch (GameScreen.targetStep) {
                            case 8:
                            case 10: {
                                if (!GameScreen.hintsDisabled) {
                                    if (GameScreen.resumingGame) {
                                        hintText = 485;
                                        hintSpan = 1;
                                        break;
                                    }
                                    hintSpan = 15;
                                }
                                break;
                            }
                        }
                        // For target steps other than 8 and 10, or with hints disabled, hintId
                        // stays -1 and both hint rows are hidden.
                        final int hintId = (hintSpan > 1) ? MathUtil.randomRange(455, 470) : hintText;
                        GameBase.setVisible(45, 8, hintId != -1);
                        GameBase.setVisible(45, 7, hintId != -1);
                        GameBase.setTextId(45, 7, hintId);
                        GameBase.setTextId(45, 8, hintId + hintSpan);
                        // Steps here reset the slots and the per-pack counters; loadingPack -1
                        // makes the next loading pass the request phase.
                        if (GameScreen.active) {
                            showStep(1);
                        }
                        GameScreen.waitingForTap = false;
                        resetAllSlots();
                        GameScreen.entryCounts = new int[12];
                        GameScreen.packProgress = new int[12];
                        initBackground();
                        GameScreen.loadingPack = -1;
                        // A fresh load clears all 27 tile flags; the cycle index is kept when
                        // allowDragFlag was set by loading slot 2.
                        if (!GameScreen.resumingGame) {
                            for (int i = 0; i < GameScreen.tileFlags.length; ++i) {
                                GameScreen.tileFlags[i] = -1;
                            }
                            if (!GameScreen.allowDragFlag) {
                                GameScreen.cycleIndex = 0;
                            }
                        }
                        GameBase.setVisible(45, 14, true);
                        // Target step 2 hides items 0 to 4 of window 45 and plays scene 14
                        // instead.
                        final boolean showItems = GameScreen.targetStep != 2;
                        if (!showItems) {
                            playScene(14);
                        }
                        GameBase.setVisible(45, 0, showItems);
                        GameBase.setVisible(45, 2, showItems);
                        GameBase.setVisible(45, 4, showItems);
                        GameBase.setVisible(45, 1, showItems);
                        GameBase.setVisible(45, 3, showItems);
                        // Progress starts at 0 with text 901 on row 14; loading does not begin
                        // until window 45 is shown.
                        setProgress(0);
                        GameBase.setText(45, 14, MathUtil.getText(901));
                        startSlot(45, 4);
                        break;
                    }
                    case 2: {
                        // needsLayout becomes false as soon as slot 0 reports ready, and loading
                        // starts on the following update.
                        if (GameScreen.needsLayout) {
                            GameScreen.needsLayout = isSlotReady(0);
                            break;
                        }
                        if (GameScreen.markerShown) {
                            GameScreen.loadingMarker.update(GameScreen.frameTime);
                        }
                        // With loading done but paused, row 14 blinks text 39 and row 11 takes the
                        // width read from row 12; only a tap leaves for targetStep.
                        if (GameScreen.waitingForTap) {
                            GameBase.setTextId(45, 14, 39);
                            GameBase.setVisible(45, 14, shouldFlashCursor());
                            GameBase.loadItem(45, 12);
                            GameBase.setWidth(45, 11, GameBase.itemWidth);
                            if (MathUtil.wasTapped()) {
                                goToStep(GameScreen.targetStep);
                                break;
                            }
                            break;
                        }
                        if (!GameBase.isWindowShown(45)) {
                            break;
                        }
                        // Start of this update's 30 ms loading budget, checked after each pass of
                        // the loop below.
                        final long currentTimeMillis = System.currentTimeMillis();
                        // Loads resources for up to 30 ms per update, one pack after another
                        do {
                            // loadingPack -1 is the request phase. In that phase, every entry
                            // needed by the target scene is flagged and every pack is prepared.
                            // After the request phase, loadingPack walks the pack indices from 0
                            // upward, and entryCounts and packProgress are read at that index.
                            if (GameScreen.loadingPack == -1) {
                                // Each request names a pack, an entry index and two further
                                // arguments; a common set is asked for first, then a set chosen by
                                // target: 2 adds "/4" entry 36 and falls into the 4, 7 and 11 set,
                                // 6 adds tile 43 and window 19, and any other target loads the
                                // full game set.
                                clearLoadRequests();
                                final int target = GameScreen.targetStep;
                                requestResource("/4", 30, 0, -1);
                                requestResource("/4", 7, 12, -1);
                                requestResource("/4", 9, 12, -1);
                                requestResource("/2", 0, 16, -1);
                                requestResource("/2", 1, 16, -1);
                                requestResource("/2", 2, 12, -1);
                                requestResource("/3", 0, 0, 0);
                                requestResource("/3", 1, 0, 0);
                                requestResource("/4", 21, 12, -1);
                                requestResource("/4", 20, 12, -1);
                                requestResource("/4", 34, 12, -1);
                                requestResource("/4", 8, 12, -1);
                                requestResource("/4", 2, 32, -1);
                                requestResource("/4", 4, 32, -1);
                                requestResource("/4", 6, 16, -1);
                                requestResource("/4", 35, 16, -1);
                                requestResource("/4", 27, 12, -1);
                                requestResource("/4", 12, 12, -1);
                                requestResource("/6", 6, 280, -1);
                                requestResource("/6", 32, 280, -1);
                                requestResource("/6", 33, 280, -1);
                                requestResource("/6", 31, 280, -1);
                                requestResource("/6", 4, 280, -1);
                                requestResource("/6", 24, 12, -1);
                                requestResource("/6", 11, 280, -1);
                                requestResource("/6", 12, 268, -1);
                                requestResource("/6", 8, 280, -1);
                                requestResource("/6", 10, 280, -1);
                                requestResource("/6", 29, 280, -1);
                                requestResource("/6", 27, 280, -1);
                                requestResource("/6", 25, 280, -1);
                                requestResource("/6", 5, 280, -1);
                                requestResource("/6", 38, 12, -1);
                                requestResource("/6", 35, 12, -1);
                                requestResource("/6", 30, 12, -1);
                                requestResource("/6", 53, 12, -1);
                                requestResource("/6", 51, 12, -1);
                                requestResource("/6", 44, 12, -1);
                                requestResource("/6", 48, 12, -1);
                                requestResource("/6", 49, 12, -1);
                                requestResource("/6", 46, 12, -1);
                                requestResource("/6", 42, 12, -1);
                                requestResource("/6", 36, 12, -1);
                                requestResource("/6", 37, 12, -1);
                                requestResource("/11", 0, 0, 0);
                                requestResource("/11", 30, 0, 0);
                                requestWindow(45);
                                requestWindow(13);
                                requestWindow(15);
                                requestResource("/8", 1, -1, -1);
                                // Case 2 has no break, so target 2 also gets every request of
                                // targets 4, 7 and 11.
                                switch (target) {
                                    case 2:
                                        requestResource("/4", 36, 0, 0);
                                        // falls through to the menu resources
                                    case 4:
                                    case 7:
                                    case 11:
                                        requestResourceFlagged("/4", 14, 32, -1, true);
                                        requestResource("/7", 0, 0, 0);
                                        requestWindow(0);
                                        requestWindow(6);
                                        requestResource("/4", 0, 4, 1);
                                        requestWindow(22);
                                        requestResource("/11", 1, 0, 0);
                                        requestResource("/11", 4, 0, 0);
                                        break;
                                    case 6:
                                        requestResource("/6", 43, 12, -1);
                                        requestWindow(19);
                                        break;
                                    default:
                                        // The "/3" section requested is the one indexed by
                                        // cursorRow.
                                        requestResource("/3", GameScreen.cursorRow, 0, 0);
                                        requestResource("/6", 50, 12, -1);
                                        requestResource("/6", 52, 16, -1);
                                        requestResource("/6", 55, 12, -1);
                                        requestResource("/4", 29, 12, -1);
                                        requestResource("/4", 11, 0, -1);
                                        requestResource("/4", 10, 12, -1);
                                        requestResource("/4", 31, 12, -1);
                                        requestResourceFlagged("/4", 14, 16, -1, true);
                                        requestResource("/4", 32, 12, -1);
                                        requestResource("/4", 23, 12, -1);
                                        requestResource("/4", 16, 16, -1);
                                        requestResource("/4", 28, 12, -1);
                                        requestWindow(10);
                                        requestWindow(12);
                                        requestWindow(61);
                                        requestWindow(41);
                                        requestWindow(28);
                                        requestWindow(59);
                                        requestWindow(60);
                                        requestWindow(21);
                                        requestWindow(29);
                                        requestWindow(25);
                                        requestWindow(1);
                                        requestResource("/4", 22, 12, -1);
                                        requestResource("/4", 15, 16, -1);
                                        requestResource("/4", 17, 12, -1);
                                        requestResource("/4", 26, 12, -1);
                                        requestResourceFlagged("/4", 18, 16, -1, true);
                                        requestResource("/6", 34, 12, -1);
                                        requestResource("/6", 54, 12, -1);
                                        // Unit tiles are requested only for the 26 unit ids
                                        // available at the current tier; findEntry gives the "/6"
                                        // index of each unit's sprite.
                                        for (int i = 0; i < 26; ++i) {
                                            if (isUnitAvailable(i, GameScreen.levelIndex2)) {
                                                requestResource("/6", findEntry(1, 4, i, false).spriteIndex, 12, -1);
                                            }
                                        }
                                        // Tiers 0 to 2 load tile 43; tier 3 and above load tiles
                                        // 40 and 45.
                                        if (GameScreen.levelIndex2 < 3) {
                                            requestResource("/6", 43, 12, -1);
                                        }
                                        else {
                                            requestResource("/6", 40, 12, -1);
                                            requestResource("/6", 45, 12, -1);
                                        }
                                        requestResource("/2", 3, 12, -1);
                                        requestResource("/9", 0, -1, -1);
                                        requestResource("/11", 2, 0, 0);
                                        requestResource("/11", 9, 0, 0);
                                        requestResource("/11", 3, 0, 0);
                                        requestResource("/11", 28, 0, 0);
                                        requestResource("/11", 45, 0, 0);
                                        requestResource("/11", 31, 0, 0);
                                        requestResource("/11", 36, 0, 0);
                                        requestResource("/11", 53, 0, 0);
                                        requestResource("/11", 34, 0, 0);
                                        requestResource("/11", 29, 0, 0);
                                        requestResource("/11", 40, 0, 0);
                                        requestResource("/11", 27, 0, 0);
                                        requestResource("/11", 37, 0, 0);
                                        requestResource("/11", 33, 0, 0);
                                        requestResource("/11", 35, 0, 0);
                                        requestResource("/11", 32, 0, 0);
                                        requestResource("/11", 43, 0, 0);
                                        requestResource("/11", 42, 0, 0);
                                        requestResource("/11", 38, 0, 0);
                                        requestResource("/11", 41, 0, 0);
                                        requestResource("/11", 39, 0, 0);
                                        requestResource("/11", 56, 0, 0);
                                        requestResource("/11", 59, 0, 0);
                                        requestResource("/11", 46, 0, 0);
                                        requestResource("/11", 49, 0, 0);
                                        requestResource("/11", 50, 0, 0);
                                        requestResource("/11", 51, 0, 0);
                                        requestResource("/11", 52, 0, 0);
                                        requestResource("/11", 47, 0, 0);
                                        requestResource("/11", 58, 0, 0);
                                        requestResource("/11", 55, 0, 0);
                                        requestResource("/11", 54, 0, 0);
                                        requestResource("/11", 44, 0, 0);
                                        // Requests "/11" entries 5 to 25, that is, i + 5 for i
                                        // from 0 to 20.
                                        for (int i = 0; i < 21; ++i) {
                                            requestResource("/11", i + 5, 0, 0);
                                        }
                                        break;
                                }
                                // With markerShown set, the tile named by loadingSpriteId is also
                                // requested. That entry is what the marker drawing in the paint
                                // event uses.
                                if (GameScreen.markerShown) {
                                    requestResource("/6", GameScreen.loadingSpriteId, 12, -1);
                                }
                                // Each pack is prepared by name once its entries have been
                                // flagged; pack names without a branch here get no preparation,
                                // and "/9" is prepared by clearing aiData and the flags of all its
                                // entries.
                                for (int i = 0; i < GameScreen.resourceFlags.length; ++i) {
                                    final String name;
                                    if ((name = packName(i)).equals("/4")) {
                                        prepareSpritePack();
                                    }
                                    else if (name.equals("/6")) {
                                        prepareTilePack();
                                    }
                                    else if (name.equals("/2")) {
                                        prepareFontPack();
                                    }
                                    else if (name.equals("/7")) {
                                        prepareImagePack();
                                    }
                                    else if (name.equals("/3")) {
                                        prepareSectionPack();
                                    }
                                    else if (name.equals("/8")) {
                                        prepareTextPack();
                                    }
                                    else if (name.equals("/9")) {
                                        GameScreen.aiData = null;
                                        final int aiPack = parseIndex("/9");
                                        for (int j = 0; j < GameScreen.resourceFlags[aiPack].length; ++j) {
                                            setEntryFlags(aiPack, j, 0);
                                        }
                                    }
                                    else if (name.equals("/11")) {
                                        prepareSoundPack();
                                    }
                                }
                                // The collector runs once, after preparation has dropped old
                                // resources and before any new entry is read.
                                System.gc();
                            }
                            else if (GameScreen.entryCounts[GameScreen.loadingPack] != 0) {
                                final int pack;
                                // "/7" loads the first entry whose id has bit 0x1 set and clears
                                // that flag, so each pass takes a different image; finding none
                                // flagged raises a RuntimeException, so the entry count for "/7"
                                // must not exceed its flagged entries.
                                if ((pack = GameScreen.loadingPack) == parseIndex("/7")) {
                                    final int imagePack = parseIndex("/7");
                                    boolean noneFlagged = true;
                                    for (int i = 0; i < GameScreen.resourceFlags[imagePack].length; ++i) {
                                        if ((getEntryId(imagePack, i) & 0x1) != 0x0) {
                                            new StringBuffer().append("Load image: ").append(i);
                                            clearLoadFlag(imagePack, i);
                                            GameScreen.backgroundImage = loadImage(i, true);
                                            noneFlagged = false;
                                            break;
                                        }
                                    }
                                    if (noneFlagged) {
                                        throw new RuntimeException("No sprites for loading!");
                                    }
                                }
                                else if (pack == parseIndex("/3")) {
                                    loadSection(pack);
                                }
                                else if (pack == parseIndex("/4")) {
                                    loadFirstSprite("/4", GameScreen.sprites);
                                }
                                else if (pack == parseIndex("/2")) {
                                    // loadFirstSprite returns the slot it filled, which selects
                                    // both the metrics resource (slot + 4) and the entry flags
                                    // checked for bit 0x10.
                                    final int loadFirstSprite = loadFirstSprite("/2", GameScreen.imageBank);
                                    GameScreen.imageBank[loadFirstSprite].setMetrics((short[])MathUtil.getResource(loadFirstSprite + 4));
                                    if ((getEntryId(parseIndex("/2"), loadFirstSprite) & 0x10) != 0x0) {
                                        buildTextSprite(loadFirstSprite);
                                    }
                                }
                                else if (pack == parseIndex("/6")) {
                                    loadFirstSprite("/6", GameScreen.tileSprites);
                                }
                                else if (pack == parseIndex("/8")) {
                                    loadTexts();
                                }
                                else if (pack == parseIndex("/9")) {
                                    loadAiData();
                                }
                                else if (pack == parseIndex("/11")) {
                                    loadFirstSound();
                                }
                                ++GameScreen.packProgress[GameScreen.loadingPack];
                            }
                            // A pack is finished after the request phase or when its progress
                            // reaches its count; loadingPack then moves to the next index and the
                            // loop ends for this update, so each pack change, and each empty pack,
                            // costs one update.
                            if (GameScreen.loadingPack == -1 || GameScreen.packProgress[GameScreen.loadingPack] == GameScreen.entryCounts[GameScreen.loadingPack]) {
                                // Running past the last pack ends loading. If the game is paused,
                                // loading stops here and waits for a tap at the waitingForTap branch.
                                // Otherwise it goes straight to the step held in targetStep.
                                if (++GameScreen.loadingPack == GameScreen.packSizes.length) {
                                    if (GameScreen.isPaused) {
                                        GameScreen.markerShown = false;
                                        GameScreen.waitingForTap = true;
                                    }
                                    else {
                                        goToStep(GameScreen.targetStep);
                                    }
                                }
                                else {
                                    // The pack file is "/" followed by the index, for example
                                    // index 6 opens "/6"; packs with nothing to load are not
                                    // opened.
                                    if (GameScreen.entryCounts[GameScreen.loadingPack] > 0) {
                                        new StringBuffer().append("Open pack: ").append(GameScreen.loadingPack);
                                        MathUtil.openPack(new StringBuffer().append("/").append(GameScreen.loadingPack).toString());
                                    }
                                    GameScreen.packProgress[GameScreen.loadingPack] = 0;
                                }
                                break;
                            }
                        } while (System.currentTimeMillis() - currentTimeMillis < 30L);
                        // Once loadingPack has run past the last pack, the current-pack share is
                        // 0. In that case the sum of all sizes alone gives the progress.
                        final int packTotal = (GameScreen.loadingPack < GameScreen.packSizes.length) ? GameScreen.entryCounts[GameScreen.loadingPack] : 0;
                        GameScreen.loadProgress = ((packTotal > 0) ? (GameScreen.packProgress[GameScreen.loadingPack] * GameScreen.packSizes[GameScreen.loadingPack] / packTotal) : 0);
                        for (int i = 0; i < GameScreen.loadingPack; ++i) {
                            GameScreen.loadProgress += GameScreen.packSizes[i];
                        }
                        setProgress(GameScreen.loadProgress);
                        break;
                    }
                    case 3: {
                        if (GameScreen.markerShown) {
                            // The marker follows the bar from the start point to the end point by
                            // loadProgress, with 100 passed as the full value.
                            final int barX = lerp(GameScreen.barStartX, GameScreen.barEndX, GameScreen.loadProgress, 100, false);
                            final int barY = lerp(GameScreen.barStartY, GameScreen.barEndY, GameScreen.loadProgress, 100, false);
                            GameScreen.loadingMarker.setPosition(barX, barY);
                            GameScreen.loadingMarker.draw();
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Leaving closes the pack still open and drops the loading counters and
                        // the marker.
                        idleSlot(45);
                        GameScreen.packSizes = null;
                        GameScreen.entryCounts = null;
                        GameScreen.packProgress = null;
                        MathUtil.closePack();
                        GameScreen.loadingMarker = null;
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (event) {
                    case 0: {
                        // Items 8 and 10 follow the primary setting and items 9 and 11 the
                        // secondary one; item 16 shows text 9 when flag 2 of bytes[0] is set,
                        // otherwise text 1.
                        final boolean primaryEnabled = Renderer.isPrimaryEnabled();
                        GameBase.setVisible(0, 8, primaryEnabled);
                        GameBase.setVisible(0, 10, primaryEnabled);
                        final boolean secondaryEnabled = Renderer.isSecondaryEnabled();
                        GameBase.setVisible(0, 9, secondaryEnabled);
                        GameBase.setVisible(0, 11, secondaryEnabled);
                        GameBase.setTextId(0, 16, isFlagSet(GameScreen.bytes[0], 2) ? 9 : 1);
                        // Track 1 restarts only when returning from states 3, 7 or 9; window 0 is
                        // cancelled before starting when coming from 12, or from 9 with
                        // exitPending set.
                        if (GameScreen.pendingState == 3 || GameScreen.pendingState == 7 || GameScreen.pendingState == 9) {
                            playTrack(1, 1);
                        }
                        if (GameScreen.pendingState == 12 || (GameScreen.pendingState == 9 && GameScreen.exitPending)) {
                            cancelSlot(0);
                        }
                        startSlot(0, 4);
                        playScene(2);
                        break;
                    }
                    case 2: {
                        // A cancelled drag queues action 30; key 7 idles window 0 and shows
                        // message 65, while any other key only resets the window.
                        if (GameScreen.dragCancelled) {
                            queueAction(30, 1);
                            if (GameScreen.eventKey == 7) {
                                idleSlot(0);
                                showMessage(1, 2, 65);
                            }
                            else {
                                resetSlot(0);
                            }
                        }
                        if (GameScreen.bonusPending) {
                            switch (GameScreen.eventKey) {
                                // Key 3 sets choice 0: an occupied slot 0 asks for confirmation,
                                // an empty slot on the first run sets bytes[1] to 1, saves and
                                // shows message 62, and later runs go to step 24.
                                case 3: {
                                    GameScreen.choice = 0;
                                    if (checkSaveSlot(0, true)) {
                                        // The confirmation text is text 68, a line break, then the
                                        // level name and tier name in brackets; for example
                                        // currentLevel 2 and levelIndex2 1 use texts 140 and 107.
                                        showMessageBox(7, 2, new StringBuffer().append(MathUtil.getText(68)).append("\n(").append(MathUtil.getText(138 + GameScreen.currentLevel)).append(", ").append(MathUtil.getText(106 + GameScreen.levelIndex2)).append(")").toString());
                                        break;
                                    }
                                    if (GameScreen.bytes[1] == 0) {
                                        GameScreen.bytes[1] = 1;
                                        saveCivRecord();
                                        showMessage(5, 2, 62);
                                        break;
                                    }
                                    goToStep(24);
                                    break;
                                }
                                // Key 1 sets choice 2 and loads slot 2 when it holds data, setting
                                // allowDragFlag so scene 3 keeps cycleIndex; an empty slot resets
                                // the menu selection.
                                case 1: {
                                    GameScreen.choice = 2;
                                    if (checkSaveSlot(2, true)) {
                                        GameScreen.allowDragFlag = true;
                                        loadState(8, GameScreen.alertData, true);
                                        break;
                                    }
                                    resetMenuSelection();
                                    break;
                                }
                                // Key 2 sets choice 1; an occupied slot 1 asks for confirmation
                                // using text 487 + cursorRow - 4 (cursorRow 4 gives 487),
                                // otherwise bytes[3] chooses step 5 when 0 or step 7.
                                case 2: {
                                    GameScreen.choice = 1;
                                    if (checkSaveSlot(1, true)) {
                                        showMessageBox(7, 2, new StringBuffer().append(MathUtil.getText(68)).append("\n(").append(MathUtil.getText(138 + GameScreen.currentLevel)).append(", ").append(MathUtil.getText(487 + GameScreen.cursorRow - 4)).append(")").toString());
                                        break;
                                    }
                                    if (GameScreen.bytes[3] == 0) {
                                        goToStep(5);
                                        break;
                                    }
                                    goToStep(7);
                                    break;
                                }
                                case 4: {
                                    goToStep(15);
                                    break;
                                }
                                case 5: {
                                    goToStep(27);
                                    break;
                                }
                                case 6: {
                                    goToStep(11);
                                    break;
                                }
                                // Keys 8 and 9 both lead to step 9 and differ only in exitPending,
                                // which this scene's enter event reads on return.
                                case 8: {
                                    GameScreen.exitPending = false;
                                    goToStep(9);
                                    break;
                                }
                                case 9: {
                                    GameScreen.exitPending = true;
                                    goToStep(9);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // The item position is turned a quarter: x and y swap and the new y is 240
                        // minus the old x. For example, an item at (30, 50) gives itemX 50 and
                        // itemY 210, and the frame is drawn at (210, 50) with transform 3.
                        if (GameScreen.wavePending && Renderer.isPrimaryEnabled() && GameScreen.ownerBytes[1] == 0) {
                            GameBase.loadItem(0, 0);
                            final int frame = GameScreen.sprites[6].findFrame(32, 0);
                            final int x = GameBase.itemX;
                            GameBase.itemX = GameBase.itemY;
                            GameBase.itemY = 240 - x;
                            Renderer.drawRotated(MathUtil.graphics, GameScreen.sprites[6].getFrameImage(frame, 0), GameBase.itemY, GameBase.itemX, 3);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (event) {
                    case 0: {
                        // Choice 1 starts the picker at level 0 and plays scene 0; other choices
                        // start at currentLevel and play scene 16.
                        GameScreen.selectedLevel = (GameScreen.choice == 1) ? 0 : GameScreen.currentLevel;
                        playScene((GameScreen.choice == 1) ? 0 : 16);
                        updateSelection();
                        showWindow(8);
                        break;
                    }
                    case 1: {
                        resetSlot(8);
                        break;
                    }
                    case 2: {
                        if (GameScreen.dragCancelled && GameScreen.eventType == 8) {
                            switch (GameScreen.eventKey) {
                                // Key 10 accepts: choice 1 stores the level in bytes[4] and saves,
                                // then goes to step 7; other choices set currentLevel and go to
                                // step 24.
                                case 10: {
                                    if (GameScreen.choice == 1) {
                                        GameScreen.bytes[4] = (byte) GameScreen.selectedLevel;
                                        saveCivRecord();
                                    }
                                    else {
                                        GameScreen.currentLevel = GameScreen.selectedLevel;
                                    }
                                    goToStep((GameScreen.choice == 1) ? 7 : 24);
                                    break;
                                }
                                case 11: {
                                    goToStep((GameScreen.choice == 1) ? 4 : 24);
                                    break;
                                }
                                // Stepping down from 0 wraps to 20, and landing on 4 moves one
                                // further to 3; stepping up from 20 wraps to 0, and landing on 4
                                // moves on to 5.
                                case 12: {
                                    // entry 4 is skipped when cycling
                                    if (--GameScreen.selectedLevel < 0) {
                                        GameScreen.selectedLevel = 20;
                                    }
                                    else if (GameScreen.selectedLevel == 4) {
                                        --GameScreen.selectedLevel;
                                    }
                                    updateSelection();
                                    playScene((GameScreen.choice == 1) ? 2 : 16);
                                    GameBase.refreshWindow(8);
                                    break;
                                }
                                case 13: {
                                    if (++GameScreen.selectedLevel > 20) {
                                        GameScreen.selectedLevel = 0;
                                    }
                                    else if (GameScreen.selectedLevel == 4) {
                                        ++GameScreen.selectedLevel;
                                    }
                                    updateSelection();
                                    playScene((GameScreen.choice == 1) ? 2 : 16);
                                    GameBase.refreshWindow(8);
                                    break;
                                }
                            }
                            // Action 30 is queued after any key in window 8, including keys with
                            // no case here.
                            queueAction(30, 1);
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (event) {
                    case 0: {
                        System.out.println("--------- 0-100 ----------------");
                        MathUtil.setColor(0);
                        MathUtil.fillRect(0, 0, 320, 240);
                        // The counter starts at 0 and a Unit is created and activated for the draw
                        // loop below.
                        GameScreen.frameCount = 0;
                        (GameScreen.animator = new Unit(43, 4, 4, 0)).setActive(true);
                        GameScreen.lastTick = System.currentTimeMillis();
                        break;
                    }
                    case 2: {
                        // Updates with frameCount 0 to 19 each draw the unit 200 times; at 20 the
                        // screen is cleared, a white colour and the default system font
                        // (Font.getFont(0, 0, 0)) are set and the counter drops to 0, then rises
                        // to 1, so later cycles have 19 drawing updates.
                        if (GameScreen.frameCount == 20) {
                            GameScreen.lastTick -= System.currentTimeMillis();
                            MathUtil.setColor(0);
                            MathUtil.fillRect(0, 0, 320, 240);
                            MathUtil.setColor(16777215);
                            MathUtil.setFont(Font.getFont(0, 0, 0));
                            GameScreen.frameCount = 0;
                            GameScreen.lastTick = System.currentTimeMillis();
                        }
                        else {
                            for (int i = 0; i < 200; ++i) {
                                GameScreen.animator.draw(MathUtil.graphics, true);
                            }
                        }
                        ++GameScreen.frameCount;
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (event) {
                    case 0: {
                        // Coming from state 3 shows step 0 and plays track 5 + currentLevel before
                        // the scene starts.
                        if (GameScreen.pendingState == 3) {
                            showStep(0);
                            playTrack(5 + GameScreen.currentLevel, 1);
                        }
                        playScene(4);
                        resetWindows();
                        showWindow(61);
                        // Window 7 is filled from the level: texts 91, 159, 181 and 202 are
                        // formatted with level-specific texts at offsets 138, 160, 203 and 849
                        // plus entryTable2's column 0, and frames 1 and 2 use the level directly.
                        GameBase.setText(7, 5, formatText(91, 138 + GameScreen.currentLevel));
                        GameBase.setFrame(7, 1, 0 + GameScreen.currentLevel);
                        GameBase.setFrame(7, 2, 0 + GameScreen.currentLevel);
                        GameBase.setText(7, 6, formatText(159, 160 + GameScreen.currentLevel));
                        GameBase.setTextId(7, 7, 181 + GameScreen.currentLevel);
                        final String[] array = new String[2];
                        array[0] = MathUtil.getText(203 + GameScreen.currentLevel);
                        array[1] = MathUtil.getText(849 + GameScreen.entryTable2[GameScreen.currentLevel][0]);
                        GameBase.setText(7, 8, formatTextArgs(202, array));
                        showWindow(7);
                        break;
                    }
                    case 2: {
                        // Confirm saves the current slot and opens step 14, whose enter event
                        // stores this scene's state as returnScene.
                        if (isConfirmPressed()) {
                            saveCurrentSlot();
                            warnIfNotReady();
                            goToStep(14);
                            break;
                        }
                        // A cancelled drag on window 7 queues action 30 and moves on to step 8.
                        if (GameScreen.dragCancelled && GameScreen.eventType == 7) {
                            queueAction(30, 1);
                            goToStep(8);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (event) {
                    case 0: {
                        // Opens the message box described by the label fields; the branch depends
                        // on whether the box has an icon.
                        playScene(GameScreen.labelScene);
                        GameBase.setText(GameScreen.labelId, GameScreen.labelX, GameScreen.lastText);
                        if (GameScreen.hasIcon) {
                            GameBase.setFrame(GameScreen.labelId, GameScreen.primaryWindow, GameScreen.primaryIconIndex);
                            GameBase.setEnabled(GameScreen.labelId, GameScreen.primaryWindow, true);
                            if (GameScreen.altRowId != -1) {
                                GameBase.setVisible(GameScreen.labelId, GameScreen.altRowId, GameScreen.showAltRow);
                                GameBase.setFrame(GameScreen.labelId, GameScreen.altRowId, GameScreen.altIconIndex);
                            }
                            // Window 34 shows text 1572 by default; boxValue 21 or 22 switches to
                            // text 529, hides rows 3 and 5, and uses frame 21 for 21 or
                            // lastCommandCode for 22.
                            if (GameScreen.labelId == 34) {
                                GameBase.setTextId(GameScreen.labelId, 2, 1572);
                                if (GameScreen.boxValue == 21 || GameScreen.boxValue == 22) {
                                    GameBase.setTextId(GameScreen.labelId, 2, 529);
                                    GameBase.setVisible(GameScreen.labelId, 3, false);
                                    GameBase.setVisible(GameScreen.labelId, 5, false);
                                    GameBase.setFrame(GameScreen.labelId, 4, (GameScreen.boxValue == 21) ? 21 : GameScreen.lastCommandCode);
                                }
                                else {
                                    GameBase.setFrame(GameScreen.labelId, 4, GameScreen.lastCommandCode);
                                    // Row 3 reads as the name from text 160 + code followed by
                                    // text 138 + code in brackets; row 5 is hidden for boxValue 23
                                    // and shows frame 1 when isFlagUnset is true for the code.
                                    GameBase.setText(GameScreen.labelId, 3, new StringBuffer().append(MathUtil.getText(160 + GameScreen.lastCommandCode)).append(" (").append(MathUtil.getText(138 + GameScreen.lastCommandCode)).append(")").toString());
                                    GameBase.setVisible(GameScreen.labelId, 3, true);
                                    final boolean unset = isFlagUnset(GameScreen.lastCommandCode);
                                    GameBase.setVisible(GameScreen.labelId, 5, GameScreen.boxValue != 23);
                                    GameBase.setFrame(GameScreen.labelId, 5, unset ? 1 : 0);
                                }
                                GameBase.setVisible(GameScreen.labelId, 7, GameScreen.hasCheck);
                                GameBase.setVisible(GameScreen.labelId, 9, GameScreen.hasCheck);
                                GameBase.setVisible(GameScreen.labelId, 8, GameScreen.hasCheck);
                                // Rows 7 to 9 follow hasCheck, and row 9 shows the reward number
                                // only when they are visible.
                                if (GameScreen.hasCheck) {
                                    GameBase.setText(GameScreen.labelId, 9, String.valueOf(GameScreen.boxReward));
                                }
                            }
                        }
                        else {
                            GameBase.setVisible(GameScreen.labelId, 7, GameScreen.boxValue == 7);
                            GameBase.loadItem(GameScreen.labelId, GameScreen.labelX);
                            // wrapText returns line data whose first value decides the box size:
                            // below 5 gives frame 0, otherwise frame 1.
                            final short[] lineBreaks = GameScreen.imageBank[GameBase.itemSprite].wrapText(GameScreen.lastText, GameBase.itemWidth, false);
                            final int boxFrame = (lineBreaks[0] < 5) ? 0 : 1;
                            GameBase.setFrame(GameScreen.labelId, 1, boxFrame);
                            GameBase.loadItem(GameScreen.labelId, 1);
                            // The centre is the box item's x plus half its frame width, for
                            // example x 40 with width 200 gives 140; both the primary and
                            // alternate rows are placed there.
                            final int centerX = GameBase.itemX + (GameScreen.sprites[GameBase.itemSprite].getFrameWidth(GameBase.itemFrame) >> 1);
                            GameBase.setItemX(GameScreen.labelId, GameScreen.primaryWindow, centerX);
                            GameBase.setItemX(GameScreen.labelId, GameScreen.altRowId, centerX);
                        }
                        resetWindows();
                        // needsNav is set by scene 14 before reopening a box, so the window is
                        // cancelled once and the flag cleared.
                        if (GameScreen.needsNav) {
                            cancelSlot(GameScreen.labelId);
                            GameScreen.needsNav = false;
                        }
                        showWindow(GameScreen.labelId);
                        // Boxes with boxValue above 14 also show window 61.
                        if (GameScreen.boxValue > 14) {
                            showWindow(61);
                        }
                        if (GameScreen.pendingState != 12) {
                            GameScreen.focusedItem = -1;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Confirm copies the box's title, type, row, check flag and reward into
                        // the saved fields and sets returnScene 12, so scene 14 can rebuild the
                        // box on resume.
                        if (isConfirmPressed()) {
                            warnIfNotReady();
                            GameScreen.savedTitle = GameScreen.lastText;
                            GameScreen.savedBoxValue = GameScreen.boxValue;
                            GameScreen.savedRow = GameScreen.labelScene;
                            GameScreen.savedFlag = GameScreen.hasCheck;
                            GameScreen.savedReward = GameScreen.boxReward;
                            GameScreen.returnScene = 12;
                            goToStep(14);
                            break;
                        }
                        if (GameScreen.eventType == GameScreen.labelId) {
                            if (GameScreen.dragCancelled) {
                                resetSlot(GameScreen.labelId);
                            }
                            if (GameScreen.bonusPending) {
                                // Action 30 is queued for every key except the primary key of a
                                // boxValue 15 box; key 7 closes the message, any other key goes to
                                // handleAction with the box type.
                                if (GameScreen.boxValue != 15 || GameScreen.eventKey != GameScreen.primaryWindow) {
                                    queueAction(30, 1);
                                }
                                if (GameScreen.eventKey == 7) {
                                    closeMessage(true, true);
                                }
                                else {
                                    handleAction(GameScreen.boxValue, GameScreen.eventKey);
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (event) {
                    case 0: {
                        resetWindows();
                        // Row 3 of window 9 gets the dialog text; coming back from step 14 cancels
                        // the window first, and action 42 is queued each time the dialog opens.
                        GameBase.setText(9, 3, GameScreen.currentText);
                        playScene(GameScreen.dialogReturn);
                        if (GameScreen.pendingState == 14) {
                            cancelSlot(9);
                        }
                        showWindow(9);
                        if (GameScreen.active) {
                            showWindow(61);
                        }
                        queueAction(42, 1);
                        break;
                    }
                    case 2: {
                        // Confirm opens 14 through showDialog with returnScene 13.
                        if (isConfirmPressed()) {
                            saveCurrentSlot();
                            warnIfNotReady();
                            GameScreen.returnScene = 13;
                            showDialog(14, false, true);
                            break;
                        }
                        if (GameScreen.dragCancelled && GameScreen.eventType == 9) {
                            queueAction(30, 1);
                            resetSlot(9);
                        }
                        // An accepted dialog either starts loading with dialogTier and alertData
                        // when dialogSkip is set, or opens dialogTier through showDialog.
                        if (GameScreen.bonusPending) {
                            if (GameScreen.dialogSkip) {
                                enterLoading(GameScreen.dialogTier, GameScreen.alertData);
                                break;
                            }
                            showDialog(GameScreen.dialogTier, true, GameScreen.dialogOpen);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Leaving drops the dialog text, so the next enter event must find a new
                        // currentText.
                        GameScreen.currentText = null;
                        break;
                    }
                }
                break;
            }
            case 14: {
                switch (event) {
                    case 0: {
                        GameScreen.activeSlot = -1;
                        GameScreen.activeSlot = -1;
                        // The selection is cleared on a reset request or when slot 0 is ready
                        // while layer 0 is not in state 30.
                        if (MathUtil.resetRequested || (isSlotReady(0) && Effect.getLayerState(0) != 30)) {
                            clearSelection2();
                        }
                        // Coming back from 15 or 27 keeps returnScene; states 12 and 13 set
                        // returnScene themselves before opening this menu, so only other states
                        // are stored here.
                        if (GameScreen.pendingState != 15 && GameScreen.pendingState != 27) {
                            if (GameScreen.pendingState != 12 && GameScreen.pendingState != 13 && GameScreen.pendingState != 27) {
                                GameScreen.returnScene = GameScreen.pendingState;
                            }
                            resetWindows();
                            // The background scene is skipped when a box of type 8, 10 or 12
                            // opened the menu; otherwise it follows returnScene, for example 17
                            // plays scene 6 and a box whose labelScene is 4 plays scene 20.
                            if (GameScreen.pendingState != 12 || (GameScreen.boxValue != 8 && GameScreen.boxValue != 10 && GameScreen.boxValue != 12)) {
                                switch (GameScreen.returnScene) {
                                    case 12: {
                                        playScene((GameScreen.labelScene == 4) ? 20 : GameScreen.labelScene);
                                        break;
                                    }
                                    case 13:
                                    case 27: {
                                        break;
                                    }
                                    case 17: {
                                        playScene(6);
                                        break;
                                    }
                                    case 18: {
                                        playScene(7);
                                        break;
                                    }
                                    case 20: {
                                        playScene(9);
                                        break;
                                    }
                                    case 21: {
                                        playScene(13);
                                        break;
                                    }
                                    case 22: {
                                        playScene(11);
                                        break;
                                    }
                                    case 25: {
                                        playScene(12);
                                        break;
                                    }
                                    case 26: {
                                        playScene(15);
                                        break;
                                    }
                                    default: {
                                        playScene(20);
                                        break;
                                    }
                                }
                            }
                        }
                        // The menu window is 2 for choice 1 and 1 otherwise; item 0 is forced to
                        // frame 18 whenever it shows another frame.
                        GameScreen.currentSceneSlot = ((GameScreen.choice == 1) ? 2 : 1);
                        if (GameScreen.animate) {
                            cancelSlot(GameScreen.currentSceneSlot);
                            GameScreen.animate = false;
                        }
                        showWindow(GameScreen.currentSceneSlot);
                        GameBase.loadItem(GameScreen.currentSceneSlot, 0);
                        if (GameBase.itemFrame != 18) {
                            GameBase.setFrame(GameScreen.currentSceneSlot, 0, 18);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        resetSlot(GameScreen.currentSceneSlot);
                        break;
                    }
                    case 2: {
                        // Only events from this scene's own window are handled.
                        if (GameScreen.eventType == GameScreen.currentSceneSlot) {
                            if (GameScreen.dragCancelled) {
                                GameBase.lookupItem(GameScreen.eventType, GameScreen.eventKey);
                                // Item ids 15, 14 and 13 idle the window before showing their
                                // message; item 10 shows message 54 without idling; any other item
                                // resets the window. Action 30 is queued in every case.
                                switch (GameBase.itemId) {
                                    case 15: {
                                        idleSlot(GameScreen.currentSceneSlot);
                                        showMessage(10, 0, 66);
                                        break;
                                    }
                                    case 14: {
                                        idleSlot(GameScreen.currentSceneSlot);
                                        showMessage(8, 0, 51);
                                        break;
                                    }
                                    case 13: {
                                        idleSlot(GameScreen.currentSceneSlot);
                                        showMessage(13, 0, 52);
                                        break;
                                    }
                                    case 10: {
                                        showMessage(12, 0, 54);
                                        break;
                                    }
                                    default: {
                                        resetSlot(GameScreen.currentSceneSlot);
                                        break;
                                    }
                                }
                                queueAction(30, 1);
                            }
                            if (GameScreen.bonusPending) {
                                GameBase.lookupItem(GameScreen.eventType, GameScreen.eventKey);
                                switch (GameBase.itemId) {
                                    case 11: {
                                        goToStep(15);
                                        break;
                                    }
                                    case 12: {
                                        goToStep(27);
                                        break;
                                    }
                                    // Resume: a box opened from scene 12 is rebuilt from the saved
                                    // fields, with hasCheck and boxReward set from their copies
                                    // after showMessageBox returns; any other return goes to
                                    // returnScene as a step.
                                    case 9: {
                                        clearSelection2();
                                        if (GameScreen.returnScene == 12) {
                                            GameScreen.needsNav = true;
                                            showMessageBox(GameScreen.savedBoxValue, GameScreen.savedRow, GameScreen.savedTitle);
                                            GameScreen.savedBoxValue = -1;
                                            GameScreen.hasCheck = GameScreen.savedFlag;
                                            GameScreen.boxReward = GameScreen.savedReward;
                                        }
                                        else {
                                            goToStep(GameScreen.returnScene);
                                        }
                                        // returnScene is cleared after a resume, so a later menu
                                        // open without a stored scene plays scene 20.
                                        GameScreen.returnScene = -1;
                                        break;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
                break;
            }
            case 7:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 8:
            case 20:
            case 21:
            case 22:
            case 9:
            case 23:
            case 24:
            case 11: {
                // These scenes each pass the event to their own handler; scene 8 passes it to
                // showStep.
                switch (scene) {
                    case 7: {
                        handleScene7(event);
                        break;
                    }
                    case 8: {
                        showStep(event);
                        break;
                    }
                    case 9: {
                        handleScene9(event);
                        break;
                    }
                    case 11: {
                        handleScene11(event);
                        break;
                    }
                    case 15: {
                        handleScene15(event);
                        break;
                    }
                    case 16: {
                        handleScene16(event);
                        break;
                    }
                    case 17: {
                        handleScene17(event);
                        break;
                    }
                    case 18: {
                        handleScene18(event);
                        break;
                    }
                    case 19: {
                        handleScene19(event);
                        break;
                    }
                    case 20: {
                        handleScene20(event);
                        break;
                    }
                    case 21: {
                        handleScene21(event);
                        break;
                    }
                    case 22: {
                        handleScene22(event);
                        break;
                    }
                    case 23: {
                        handleScene23(event);
                        break;
                    }
                    case 24: {
                        handleScene24(event);
                        break;
                    }
                }
                break;
            }
            case 25: {
                switch (event) {
                    case 0: {
                        // Map state is saved first so the leave event can restore it after the
                        // overview has changed the tile size and camera.
                        saveMapState();
                        prepareMapView();
                        if (GameScreen.pendingState == 8) {
                            // Switch the map to half-size tiles for the overview
                            GameScreen.targetCameraX = GameScreen.cameraX * 50 / 100;
                            GameScreen.targetCameraY = GameScreen.cameraY * 50 / 100;
                            GameScreen.viewW = 160;
                            GameScreen.viewH = 120;
                            GameScreen.mapOffsetX = GameScreen.tileWidth;
                            GameScreen.mapOffsetY = GameScreen.tileHeight;
                            GameScreen.tileWidth = GameScreen.tileWidth * 50 / 100;
                            GameScreen.tileHeight = GameScreen.tileHeight * 50 / 100;
                            GameScreen.cameraX = GameScreen.targetCameraX + GameScreen.viewW / 2 - 160;
                            GameScreen.cameraY = GameScreen.targetCameraY + GameScreen.viewH / 2 - 120;
                            GameBase.setVisible(30, 0, false);
                            GameBase.setVisible(30, 1, true);
                            // Item 0 of window 41 is switched to frame 5 and disabled, with its
                            // old frame kept in savedDrawMode for the leave event.
                            GameBase.loadItem(41, 0);
                            GameScreen.savedDrawMode = GameBase.itemFrame;
                            GameBase.itemFrame = 5;
                            GameBase.storeItem(41, 0);
                            GameBase.setEnabled(41, 0, false);
                            showWindow(30);
                            showWindow(61);
                            showWindow(41);
                            GameScreen.iconImages = new Image[27];
                            final Image image;
                            // The source pixels are read once; each of the three tints starts from
                            // a fresh copy of them.
                            final int width = (image = GameScreen.images[4]).getWidth();
                            final int height = image.getHeight();
                            final int[] pixels = new int[width * height];
                            final int[] tinted = new int[width * height];
                            image.getRGB(pixels, 0, width, 0, 0, width, height);
                            // Tinted copies: source alpha scaled by the tint alpha, colour taken from the tint
                            for (int i = 0; i < 3; ++i) {
                                System.arraycopy(pixels, 0, tinted, 0, tinted.length);
                                final int tint = GameScreen.tintColors[i];
                                for (int row = 0; row < height; ++row) {
                                    for (int col = 0; col < width; ++col) {
                                        // Each pixel keeps only its alpha, scaled by the tint's
                                        // alpha, and takes the tint's colour; for example source
                                        // alpha 128 with tint alpha 200 gives 128 * 200 / 255 =
                                        // 100.
                                        final int datum = tinted[row * width + col];
                                        tinted[row * width + col] = packArgb(alphaOf(datum) * alphaOf(tint) / 255, redOf(tint), greenOf(tint), blueOf(tint));
                                    }
                                }
                                GameScreen.iconImages[i] = Image.createRGBImage(tinted, width, height, true);
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Confirm saves the current slot and opens the pause menu at step 14.
                        if (isConfirmPressed()) {
                            saveCurrentSlot();
                            warnIfNotReady();
                            goToStep(14);
                            break;
                        }
                        computeMapBounds(false);
                        updateScroll();
                        handleTurnEnd();
                        // A plain tap (no scroll, no long drag) centres the view on the tapped
                        // world point.
                        if (MathUtil.wasTapped() && !isScrolling()) {
                            if (!isDragFarEnough()) {
                                final int tapX = MathUtil.pointerX;
                                final int tapY = MathUtil.pointerY;
                                screenToWorld(tapX, tapY, GameScreen.cellBuffer);
                                final int worldX = GameScreen.cellBuffer[0];
                                final int worldY = GameScreen.cellBuffer[1];
                                GameScreen.targetCameraX = worldX - GameScreen.viewW / 2;
                                GameScreen.targetCameraY = worldY - GameScreen.viewH / 2;
                                // The target is clamped to the range from mapLeft * tileWidth to
                                // mapRight * tileWidth - viewW; example mapLeft 0, mapRight 40,
                                // tileWidth 16, viewW 160 gives 0 to 480, so a tap at world x 20
                                // asks for -60 and is clamped to 0. max is applied last, so the
                                // left edge wins on a map narrower than the view.
                                GameScreen.targetCameraX = MathUtil.max(MathUtil.min(GameScreen.targetCameraX, GameScreen.mapRight * GameScreen.tileWidth - GameScreen.viewW), GameScreen.mapLeft * GameScreen.tileWidth);
                                GameScreen.targetCameraY = MathUtil.max(MathUtil.min(GameScreen.targetCameraY, GameScreen.mapBottom * GameScreen.tileHeight - GameScreen.viewH), GameScreen.mapTop * GameScreen.tileHeight);
                            }
                            // Drag state is reset after every tap, whether or not the camera
                            // moved.
                            resetDragState();
                        }
                        // Key 19 leaves the overview for step 8.
                        if (MathUtil.getKey() == 19) {
                            goToStep(8);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Only when the previous state was 8 were the map and window 41 changed on
                        // enter, so only then are they restored.
                        if (GameScreen.previousState == 8) {
                            restoreMapState();
                            GameBase.setVisible(30, 0, true);
                            GameBase.setVisible(30, 1, false);
                            GameBase.setFrame(41, 0, GameScreen.savedDrawMode);
                            GameBase.setEnabled(41, 0, GameScreen.savedDrawMode != 5);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        drawMiniMap(MathUtil.graphics);
                        drawMapCursor(MathUtil.graphics);
                        break;
                    }
                }
                break;
            }
            case 26: {
                handleScene26(event);
                break;
            }
            case 27: {
                handleScene27(event);
                break;
            }
            case 28: {
                handleScene28(event);
                break;
            }
            case 29: {
                handleScene29(event);
                break;
            }
            case 30: {
                handleScene30(event);
                break;
            }
            case 31: {
                handleScene31(event);
                break;
            }
            case 32: {
                handleScene32(event);
                break;
            }
            case 33: {
                handleScene33(event);
                break;
            }
        }
        // Runs for every scene and event, after the scene's own handler.
        afterSceneEvent(event);
    }

    // The canvas side: constructor, key, pointer, show/hide, and initialize().
    GameScreen(Object owner, Object context) {
        super((MIDlet) owner, (Display) context);
        // Screen 1 is set before setupScreen runs.
        setScreen(1, false, true);
        setupScreen();
    }

    // Forwards a fixed key code instead of the pressed one.
    protected final void keyPressed(int keyCode) {
        // The real keyCode is discarded, so MainCanvas receives -11111 for every key and cannot
        // tell keys apart.
        super.keyPressed(-11111);
    }

    /**
     * The current sound is stopped before the base class handles hiding; on screen 9, Options is
     * paused as well.
     */
    public final void hideNotify() {
        UnitUtil.stopSound(MainCanvas.currentSound);
        super.hideNotify();
        if (screenState == 9) {
            Options.setPaused(true);
        }
    }

    public final void showNotify() {
        // resumedFromPause is set before the base call so the base sees it, and set again
        // afterwards while still on screen 8, so the flag holds after the base call returns.
        if (screenState == 8) {
            resumedFromPause = true;
        }
        super.showNotify();
        if (screenState == 9) {
            Options.setPaused(false);
        }
        if (screenState == 8) {
            resumedFromPause = true;
        }
    }

    public static void initialize() {
        // initStarted is set before any loading and coreLoaded only after global data and
        // settings, so other code can tell how far startup got.
        initStarted = true;
        loadGlobalData();
        loadSettings();
        coreLoaded = true;
        loadImages();
        if (gameInProgress) {
            // A saved game restores its view except on screens 3, 32, 19 and 33, and on screen 12
            // with subState 11; map and units are loaded in either case.
            if (screenState != 3 && screenState != 32 && screenState != 19 && screenState != 33
                    && (screenState != 12 || subState != 11)) {
                restoreView(savedViewIndex);
            }
            loadMap();
            loadUnits();
        }
        // Fonts, sprites, tiles, sounds and texts load after any saved map, and finishLoading is
        // called last.
        loadFonts();
        loadSprites();
        loadTiles();
        loadSounds();
        loadTexts();
        MainCanvas.finishLoading();
    }

    protected final void pointerPressed(int x, int y) {
        // The base class always sees the press first. Options receives it only on screen 9,
        // and the release and drag handlers below follow the same order.
        super.pointerPressed(x, y);
        if (screenState == 9) {
            Options.pointerPressed(x, y);
        }
    }

    /**
     * Release and drag reach the base class first and Options only on screen 9, like the press.
     */
    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        if (screenState == 9) {
            Options.pointerReleased(x, y);
        }
    }

    protected final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        if (screenState == 9) {
            Options.pointerDragged(x, y);
        }
    }

}
