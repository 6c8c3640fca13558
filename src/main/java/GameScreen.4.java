/*
 * Tracks which game resources are requested, loaded and released, loads them into shared static
 * arrays, and parses level data into the tile grid, the unit list and the trigger table. loadEntry
 * records a request as bit flags in resourceFlags. A loader such as loadSpriteEntry, loadSection
 * or loadTexts turns that request into a loaded entry through clearLoadFlag. markLoadedForRelease
 * and the reload methods then decide what is dropped. parseLevel feeds this cycle by requesting
 * every sprite that its tiles and units use while it reads the map. All state is static and shared
 * with GameBase, so a load pass depends on the order of these calls rather than on instances.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

    private static int selectedIndex;
    private static boolean pendingApply;
    private static boolean pendingCleanup;
    /**
     * Slots are matched by absolute value, so a negative entry counts as the same slot as its
     * positive one; removeSlot2 writes 0 into a freed slot.
     */
    private static int[] flashTimers;
    private static byte[] packSizes;
    /**
     * Count of load requests per resource table, raised by loadEntryFlags each time an entry gets
     * a new request.
     */
    private static int[] entryCounts;
    /**
     * One word per table and entry: the low 12 bits hold the entry flags and the high 16 bits hold
     * the count passed to loadEntryFlags.
     */
    private static int[][] resourceFlags;
    private static int targetStep;
    private static boolean isPaused;
    private static Effect loadingMarker;
    private static int loadingSpriteId;
    private static boolean markerShown;
    private static int barStartX;
    private static int barStartY;
    private static int barEndX;
    private static int barEndY;
    /**
     * Two groups of tile ids used by isTileAllowed: the first group for levels below 3, the second
     * for all other levels.
     */
    private static final int[][] levelOrder;
    private static boolean ready;
    private static Image backgroundImage;
    private static byte[] currentData;
    private static byte[][] resourceTable;
    private static int comboCount;
    private static byte[][] dataTableB;
    private static int coinCount;
    private static byte[][] dataTableC;
    private static int healthBonus;
    private static byte[] animFrames;
    private static int animIndex;
    private static byte[] byteBlockF;
    private static int frameIndex;
    private static int animFrame2;
    private static int cursorX2;
    private static int cursorY2;
    private static int edgeLimit;
    private static int innerLimit;
    private static int cooldown;
    private static int dragDeltaY;
    private static int lives;
    private static int[] scratchInts;
    private static short[] bossSpawnTable;
    private static short[] levelThresholds;
    /**
     * Indexed [row][column]; parseLevel sizes it boardHeight rows by mapRows columns.
     */
    public static Tile[][] cellGrid;
    /**
     * Each row holds a header, a condition count, the condition pairs, an action type, an action
     * count and the action pairs, as parseLevel lays them out.
     */
    private static short[][] entryTable;
    private static ObjectList entities;
    public static Sprite[] sprites;
    public static Sprite[] tileSprites;
    public static Image[] images;
    public static Effect[] soundPlayers;
    private static Sprite[] imageBank;
    private static boolean hasSaveData;
    private static boolean soundActive;
    private static boolean updatesDirty;
    public static int mapRows;
    public static int boardHeight;
    public static int credits;
    public static int levelIndex2;
    public static int cityTotal;
    private static boolean needsLayout;
    private static boolean forceUpdate;
    private static boolean busy;
    private static boolean flagA;
    private static boolean aiEnabled;
    private static boolean confirmed;
    private static boolean visible;
    private static boolean flagE;
    private static boolean animate;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean flagI;
    private static String[] labels;
    private static boolean confirmed2;
    private static short[] hpValues;
    private static short[] attackValues;
    private static byte[][] aiData;
    private static int[] blocked3;
    private static byte[] rawData;
    private static int choice;
    private static boolean allowDragFlag;
    private static boolean flagAo;
    private static boolean[][] visited;
    private static int depthLevel;
    public static short[] cellValues;
    private static short[] bonusCounts;
    private static int[][] flaglessEntries;
    /**
     * loadSpriteEntry reads each row as sprite index, table number and palette value, in positions
     * 0, 1 and 2.
     */
    private static int[][] levelData;

    static {
        selectedIndex = -1;
        entities = new ObjectList();
        // loadSpriteEntry writes array[index], so these sizes bound the sprite indexes each table
        // can load; an index past the end throws.
        sprites = new Sprite[38];
        tileSprites = new Sprite[57];
        images = new Image[57];
        soundPlayers = new Effect[5];
        imageBank = new Sprite[4];
        hasSaveData = false;
        soundActive = false;
        updatesDirty = false;
        forceUpdate = false;
        visible = true;
        animate = true;
        levelOrder = new int[][] { { 0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12 }, { 0, 1, 7, 12, 14, 13, 23, 16, 17, 15, 22, 24, 20, 18, 19, 21, 25 } };
        bossSpawnTable = new short[] { -4000, -2000, 250, 1250, 1700, 1905, 1980 };
        levelThresholds = new short[] { 0, 0, 100, 250, 450, 700, 999 };
    }

    public static void addActiveSlot(final int value) {
        addSlot(value, false);
    }

    private static void removeSlot2(final int value) {
        // Clears every matching slot, not just the first, and a value of 0 also matches slots that
        // are already cleared.
        for (int i = 0; i < GameScreen.flashTimers.length; ++i) {
            if (Utils.abs(GameScreen.flashTimers[i]) == value) {
                GameScreen.flashTimers[i] = 0;
            }
        }
    }

    public static final boolean hasSlot(final int value) {
        // Linear scan that ignores the sign of stored values, so a stored -5 reports slot 5 as
        // present.
        for (int i = 0; i < GameScreen.flashTimers.length; ++i) {
            if (Utils.abs(GameScreen.flashTimers[i]) == value) {
                return true;
            }
        }
        return false;
    }

    private static void loadState(final int step, final byte[] data, final boolean paused) {
        // The fields are set before beginLoad(3, true, true) is called, so the new step, data and
        // pause flag are in place for any code that call reaches.
        GameScreen.isPaused = paused;
        GameScreen.packSizes = data;
        GameScreen.targetStep = step;
        beginLoad(3, true, true);
    }

    /**
     * Only target steps 8 and 10 get this. Levels below 3 pick from 3 to 12, and later levels
     * pick from 12 to 22.
     */
    private static final void initBackground() {
        // Cleared first, so a step other than 8 or 10 leaves no marker from an earlier load.
        GameScreen.markerShown = false;
        if (GameScreen.targetStep == 8 || GameScreen.targetStep == 10) {
            GameScreen.markerShown = true;
            int type;
            if (GameScreen.levelIndex2 < 3) {
                type = Utils.randomRange(3, 12);
            }
            else {
                type = Utils.randomRange(12, 22);
            }
            Unit unit = findUnit(1, 4, type, false);
            GameScreen.loadingSpriteId = unit.spriteId;
            Utils.openResource("/6");
            try {
                loadSpriteEntry(parseIndex("/6"), GameScreen.tileSprites, GameScreen.loadingSpriteId, 12, -1);
            }
            catch (Exception ex) {
                if (GameScreen.levelIndex2 < 3) {
                    type = Utils.randomRange(3, 12);
                }
                else {
                    type = Utils.randomRange(12, 22);
                }
                unit = findUnit(1, 4, type, false);
                GameScreen.loadingSpriteId = unit.spriteId;
                loadSpriteEntry(parseIndex("/6"), GameScreen.tileSprites, GameScreen.loadingSpriteId, 12, -1);
            }
            // Property 36 of the chosen unit gives the animation the marker plays.
            final int animation = unit.get(36);
            GameScreen.loadingMarker = new Effect();
            GameScreen.loadingMarker.setSprite(GameScreen.tileSprites[GameScreen.loadingSpriteId]);
            GameScreen.loadingMarker.setAnimation(animation, -1);
            // Layout element 5 of group 45 gives the bar start and element 6 gives its end; each
            // is read back from GameBase.layoutX and layoutY right after its computeLayout call.
            computeLayout(45, 5);
            GameScreen.barStartX = GameBase.layoutX;
            GameScreen.barStartY = GameBase.layoutY;
            computeLayout(45, 6);
            GameScreen.barEndX = GameBase.layoutX;
            GameScreen.barEndY = GameBase.layoutY;
        }
    }

    private static void setProgress(final int percent) {
        // Element 12 is measured to get the full width, and element 11 is set to the given share
        // of it. With layoutWidth 200 and percent 35 it gets 200 * 35 / 100 = 70. Integer division
        // rounds down, and percent is not clamped.
        computeLayout(45, 12);
        GameBase.setLayoutSize(45, 11, GameBase.layoutWidth * percent / 100);
    }

    private static final boolean isTileAllowed(final int tile, final int level) {
        // Level 3 and above use the second group. Tile 7 is only in the second group, so it is
        // allowed at level 3 but not at level 2.
        final int group = (level < 3) ? 0 : 1;
        for (int k = 0; k < levelOrder[group].length; k++) {
            if (levelOrder[group][k] == tile) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last argument is stored as the count in the high 16 bits; callers in this class pass -1,
     * which becomes 0xFFFF.
     */
    private static void loadEntry(final String s, final int col, final int value, final int mask) {
        loadEntryFlags(s, col, value, mask, false);
    }

    private static void loadEntryFlags(final String s, final int col, final int value, final int count, final boolean forceZero) {
        // The table row comes from the path after its first character, so "/6" selects row 6.
        final int row = Integer.parseInt(s.substring(1));
        int entry = getEntryId(row, col);
        // forceZero skips both checks below, so the request is written again and entryCounts is
        // raised even for an entry that is already requested or loaded.
        if (forceZero) {
            entry = 0;
        }
        // A pending request is left as it is, so repeated calls for the same sprite are counted
        // once.
        if ((entry & 0x1) != 0x0) {
            return;
        }
        // An entry that is already loaded is kept. Only its release bit 0x2 is cleared, so the
        // reload pass after markLoadedForRelease leaves it in memory, and entryCounts is not
        // raised for it.
        if ((entry & 0x4) != 0x0) {
            GameScreen.resourceFlags[row][col] = (entry & 0xFFFFFFFD);
            return;
        }
        // Example: value 12 and count -1 give (13 & 0xFFF) | 0xFFFF0000 = 0xFFFF000D. The old bits
        // of the entry are replaced, not merged.
        GameScreen.resourceFlags[row][col] = ((value | 0x1) & 0xFFF | (count & 0xFFFF) << 16);
        ++GameScreen.entryCounts[row];
    }

    /**
     * Sets release bit 0x2 on each loaded entry in every table. Entries requested again through
     * loadEntry lose the bit, and the reload methods drop the ones still carrying it, so this must
     * run before the new requests of a pass.
     */
    private static void markLoadedForRelease() {
        int j;
        for (int i = 0; i < GameScreen.resourceFlags.length; ++i) {
            j = 0;
            while (j < GameScreen.resourceFlags[i].length) {
                if ((GameScreen.resourceFlags[i][j] & 0x4) != 0x0) {
                    GameScreen.resourceFlags[i][j] |= 0x2;
                }
                ++j;
            }
        }
    }

    // Low 12 bits hold the entry flags: 0x1 load requested, 0x4 loaded, 0x2 release requested.
    private static int getEntryId(final int row, final int col) {
        return GameScreen.resourceFlags[row][col] & 0xFFF;
    }

    /**
     * Keeps the count in the upper 20 bits and replaces only the flag bits, then returns the whole
     * word, count included.
     */
    private static int setEntryId(final int row, final int col, final int value) {
        GameScreen.resourceFlags[row][col] = ((GameScreen.resourceFlags[row][col] & 0xFFFFF000) | (value & 0xFFF));
        return GameScreen.resourceFlags[row][col];
    }

    /**
     * Handles only the first requested entry of the section and then returns, so a caller must
     * call it again until no entry there has bit 0x1 set. Only the path "/3" reads data; for any
     * other section the request is just marked loaded.
     */
    private static void loadSection(final int section) {
        for (int j = 0; j < GameScreen.resourceFlags[section].length; ++j) {
            if ((getEntryId(section, j) & 0x1) != 0x0) {
                new StringBuffer().append("Load resource manual: ").append(j);
                final String path = resourcePath(section);
                if (path.equals("/3")) {
                    GameScreen.currentData = Utils.readEntry(j);
                    // Entry 0 goes to applyPrimaryData and entry 1 goes to loadCells. Entry 2 and
                    // higher either load world data or parse a level, and only entry 2 also
                    // generates the board.
                    if (j == 0) {
                        applyPrimaryData(GameScreen.currentData);
                    }
                    else if (j == 1) {
                        loadCells(GameScreen.currentData);
                    }
                    else if (j == 2) {
                        // flagAo takes precedence over allowDragFlag. With flagAo set, world data
                        // 3 is loaded in place of the parsed level, and the same precedence
                        // applies to entries above 2.
                        if (GameScreen.flagAo) {
                            loadWorldData(3, false);
                        }
                        else if (GameScreen.allowDragFlag) {
                            loadWorldData(GameScreen.choice, false);
                        }
                        else {
                            parseLevel(GameScreen.currentData);
                            // A stored value of 3 in comboCount, coinCount or healthBonus asks for
                            // a random row from Utils.randomRange(0, 3). The value picked is
                            // written back, so later passes reuse it.
                            if (GameScreen.comboCount == 3) {
                                GameScreen.comboCount = Utils.randomRange(0, 3);
                            }
                            // Row comboCount of resourceTable gives mapRows, boardHeight and
                            // lives, which replace the sizes parseLevel just read.
                            GameScreen.mapRows = GameScreen.resourceTable[GameScreen.comboCount][0];
                            GameScreen.boardHeight = GameScreen.resourceTable[GameScreen.comboCount][1];
                            GameScreen.lives = GameScreen.resourceTable[GameScreen.comboCount][2];
                            // animIndex and frameIndex are reset to 1 inside the index
                            // expressions, so element 1 of animFrames and of byteBlockF is always
                            // read here.
                            GameScreen.animFrame2 = GameScreen.animFrames[GameScreen.animIndex = 1];
                            if (GameScreen.coinCount == 3) {
                                GameScreen.coinCount = Utils.randomRange(0, 3);
                            }
                            GameScreen.cursorY2 = GameScreen.dataTableB[GameScreen.coinCount][0];
                            GameScreen.cursorX2 = GameScreen.dataTableB[GameScreen.coinCount][1];
                            if (GameScreen.healthBonus == 3) {
                                GameScreen.healthBonus = Utils.randomRange(0, 3);
                            }
                            GameScreen.edgeLimit = GameScreen.dataTableC[GameScreen.healthBonus][0];
                            GameScreen.innerLimit = GameScreen.dataTableC[GameScreen.healthBonus][1];
                            GameScreen.cooldown = GameScreen.dataTableC[GameScreen.healthBonus][2];
                            GameScreen.dragDeltaY = GameScreen.byteBlockF[GameScreen.frameIndex = 1];
                            // The height map is built only after all the size and limit fields are
                            // set. The grid is built from it before the steps that assign cell
                            // types, generate the level, build paths and remap symbols.
                            final byte[][] heightMap = buildHeightMap();
                            GameScreen.cellGrid = buildCellGrid(heightMap);
                            assignCellTypes(GameScreen.cellGrid);
                            generateLevel();
                            buildPaths();
                            remapSymbols();
                        }
                    }
                    else if (GameScreen.flagAo) {
                        loadWorldData(3, false);
                    }
                    else if (GameScreen.allowDragFlag) {
                        loadWorldData(GameScreen.choice, false);
                    }
                    else {
                        parseLevel(GameScreen.currentData);
                        remapSymbols();
                    }
                }
                // The entry is marked loaded even when no branch read data, so a section other
                // than "/3" is not asked for again.
                clearLoadFlag(section, j);
                return;
            }
        }
    }

    /**
     * Drops the first character and parses the rest, so "/4" gives 4; a path without a number
     * after its first character throws NumberFormatException.
     */
    private static int parseIndex(final String s) {
        return Integer.parseInt(s.substring(1));
    }

    /**
     * Inverse of parseIndex: 3 gives "/3", which loadSection compares against.
     */
    private static String resourcePath(final int index) {
        return new StringBuffer().append("/").append(index).toString();
    }

    private static void loadTexts() {
        // Unlike loadSection, it loads every requested text of table 8 in one call. The flag is
        // cleared before Utils.loadText runs, so the entry counts as loaded even if that call
        // throws.
        final int resIndex = parseIndex("/8");
        for (int i = 0; i < GameScreen.resourceFlags[resIndex].length; ++i) {
            if ((getEntryId(resIndex, i) & 0x1) != 0x0) {
                new StringBuffer().append("Load text: ").append(i);
                clearLoadFlag(resIndex, i);
                Utils.loadText("/8", i);
            }
        }
    }

    /**
     * Moves an entry from requested to loaded by clearing bit 0x1 and setting bit 0x4, leaving the
     * count and the other bits as they were.
     */
    private static void clearLoadFlag(final int table, final int slot) {
        GameScreen.resourceFlags[table][slot] &= 0xFFFFFFFE;
        GameScreen.resourceFlags[table][slot] |= 0x4;
    }

    /**
     * Creates array[index] from entry index and then applies the flag bits. 0x4 loads animations,
     * 0x100 makes a half-size image in images[index], and 0x10 loads a per-index frame set for
     * tables 4 and 6. 0x8 builds the sprite and 0x20 caches it. It ends by marking the entry
     * loaded and, for levelData entries, binding a palette.
     */
    private static final void loadSpriteEntry(final int table, final Sprite[] array, final int index, int flags, final int animMask) {
        // Entries listed in flaglessEntries or levelData load with flags 0. They get no animations, no
        // half-size image, no per-slot frame selection, no build and no caching.
        if (containsPair(GameScreen.flaglessEntries, index, table)) {
            flags = 0;
        }
        if (containsPair(GameScreen.levelData, index, table)) {
            flags = 0;
        }
        array[index] = new Sprite();
        final byte[] data = Utils.readEntry(index);
        array[index].load(data, 0);
        if ((flags & 0x4) != 0x0) {
            // animMask 0 loads only animation 0. Otherwise bit i selects animation i, and the loop
            // stops when no higher bit is left or animationCount is reached. Mask 5 loads
            // animations 0 and 2; mask -1 loads all of them, since -1 >> i never reaches 0.
            if (animMask == 0) {
                array[index].loadAnimation(0, 0, -1, -1);
            }
            else {
                final int animationCount = array[index].animationCount();
                for (int i = 0; animMask >> i != 0 && i < animationCount; ++i) {
                    if ((animMask >> i & 0x1) != 0x0) {
                        array[index].loadAnimation(i, 0, -1, -1);
                    }
                }
            }
        }
        if ((flags & 0x100) != 0x0) {
            // Half-size RGB copy of the first frame
            final Sprite source = array[index];
            final int height = source.getFrameHeight(0);
            final int width = source.getFrameWidth(0);
            // Nearest-neighbour downscale that takes every second pixel: width 31 gives
            // scaledWidth 15 and source columns 0, 2, ..., 28.
            final int scaledWidth = width * 50 / 100;
            final int scaledHeight = height * 50 / 100;
            // Pixels are kept only long enough to copy the first frame; clearPixels and
            // setKeepPixels(false) release them once the image is made.
            source.setKeepPixels(true);
            source.loadModules(0, 0, 0);
            final int[] pixels = source.getPixels(0);
            final int[] scaled = new int[scaledWidth * scaledHeight];
            for (int y = 0; y < scaledHeight; ++y) {
                for (int x = 0; x < scaledWidth; ++x) {
                    final int srcY = y * 100 / 50;
                    final int srcX = x * 100 / 50;
                    if (srcY < height && srcX < width) {
                        scaled[y * scaledWidth + x] = pixels[srcY * width + srcX];
                    }
                }
            }
            // A bright pixel whose left or upper-left neighbour is darker or off the image turns black
            for (int y = 0; y < scaledHeight; ++y) {
                for (int x = 0; x < scaledWidth; ++x) {
                    // Only bright pixels are tested. With x = 0 or y = 0 a neighbour lies off the
                    // image, so every bright pixel in the left column or top row turns black. A
                    // neighbour of exactly 240 counts as neither bright nor darker.
                    if (brightness(scaled[y * scaledWidth + x]) > 240) {
                        int darker = 0;
                        for (int ny = y - 1; ny <= y; ++ny) {
                            for (int nx = x - 1; nx < x; ++nx) {
                                if (ny >= 0 && ny < scaledHeight && nx >= 0 && nx < scaledWidth) {
                                    if (brightness(scaled[ny * scaledWidth + nx]) < 240) {
                                        ++darker;
                                    }
                                }
                                else {
                                    ++darker;
                                }
                            }
                        }
                        if (darker > 0) {
                            // -16777216 is 0xFF000000, which is opaque black in the ARGB form that
                            // createRGBImage reads with alpha processing on.
                            scaled[y * scaledWidth + x] = -16777216;
                        }
                    }
                }
            }
            final Image image = Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);
            source.clearPixels();
            source.setKeepPixels(false);
            // Stored in images at the sprite's index whichever array holds the sprite, so the same
            // index from different tables shares one slot.
            images[index] = image;
        }
        if ((flags & 0x10) != 0x0) {
            final Sprite sprite = array[index];
            // Only tables 4 and 6 have frame sets here; other tables and unlisted indexes load
            // nothing under 0x10.
            if (table == parseIndex("/4")) {
                switch (index) {
                    case 12: {
                        // Frames 0 to 25 follow isTileAllowed for the current level; frames 26 to
                        // 29 always load.
                        for (int j = 0; j < 26; ++j) {
                            if (isTileAllowed(j, GameScreen.levelIndex2)) {
                                sprite.loadFrame(0, j);
                            }
                        }
                        sprite.loadFrame(0, 26);
                        sprite.loadFrame(0, 27);
                        sprite.loadFrame(0, 28);
                        sprite.loadFrame(0, 29);
                        sprite.build();
                        break;
                    }
                    case 1: {
                        sprite.loadAnimation(0, 0, -1, -1);
                        sprite.build();
                        break;
                    }
                    case 6: {
                        sprite.loadFrameRange(0, 24, 27, -1);
                        sprite.loadFrame(0, 2);
                        sprite.loadFrame(0, 0);
                        if (Platform.isFeatureEnabled()) {
                            sprite.loadFrame(0, 32);
                            break;
                        }
                        break;
                    }
                    case 14: {
                        for (int k = 0; k < sprite.frameCount(); ++k) {
                            // Frame 21 always loads; other frames load only when their number is
                            // queued.
                            if (k == 21 || isQueued(k)) {
                                sprite.loadModules(0, k, k);
                            }
                        }
                        sprite.build();
                        break;
                    }
                    case 15: {
                        for (int l = 0; l < sprite.paletteCount; ++l) {
                            if (isQueued(l)) {
                                sprite.loadModules(l, 0, 0);
                                sprite.loadModules(l, 6, 6);
                            }
                        }
                        sprite.loadFrameRange(0, 1, 6, -1);
                        sprite.build();
                        break;
                    }
                    case 18: {
                        // Palettes come in pairs for each queued id, palette / 2, and the odd one
                        // of each pair gets opacity 127. Tile t loads frames 2t to 2t + 2. For
                        // example, palette 3 follows id 1 and is set to opacity 127.
                        for (int palette = 0; palette < sprite.paletteCount; ++palette) {
                            if (isQueued(palette / 2)) {
                                if (palette % 2 != 0) {
                                    sprite.setOpacity(palette, 127);
                                }
                                for (int tile = 0; tile < 26; ++tile) {
                                    if (isTileAllowed(tile, GameScreen.levelIndex2)) {
                                        sprite.loadFrameRange(palette, tile << 1, (tile << 1) + 2, -1);
                                    }
                                }
                            }
                        }
                        sprite.build();
                        break;
                    }
                    case 35: {
                        sprite.loadFrameRange(0, 0, sprite.frameCount(), -1);
                        for (int anim = 1; anim < sprite.animationCount(); ++anim) {
                            sprite.loadFrame(anim, 0);
                        }
                        sprite.build();
                        break;
                    }
                }
            }
            else if (table == parseIndex("/6")) {
                switch (index) {
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 24:
                    case 25:
                    case 27:
                    case 29:
                    case 31:
                    case 32:
                    case 33: {
                        // These indexes load modules 0 to 2 and a frame range starting at 3, but
                        // they are not built here; a build comes only from flag 0x8.
                        sprite.loadModules(0, 0, 2);
                        sprite.loadFrameRange(0, 3, -1, -1);
                        break;
                    }
                    case 52: {
                        for (int palette = 0; palette < sprite.paletteCount; ++palette) {
                            if (isQueued(palette)) {
                                sprite.loadModules(palette, 0, -1);
                            }
                        }
                        sprite.build();
                        break;
                    }
                }
            }
        }
        // Building takes precedence: with 0x8 set, 0x20 caching is skipped, and caching also needs
        // Settings.cacheEnabled.
        if ((flags & 0x8) != 0x0) {
            array[index].build();
        }
        else if ((flags & 0x20) != 0x0 && Settings.cacheEnabled) {
            array[index].setCached(true);
        }
        clearLoadFlag(table, index);
        // The row number of the first matching levelData row becomes the palette slot that is
        // registered and then used by the sprite.
        if (containsPair(GameScreen.levelData, index, table)) {
            int found = -1;
            for (int i = 0; i < GameScreen.levelData.length; ++i) {
                if (GameScreen.levelData[i][0] == index && GameScreen.levelData[i][1] == table) {
                    found = i;
                    break;
                }
            }
            if (found != -1) {
                Sprite.registerPalette(found, GameScreen.levelData[found][2]);
                array[index].usePalette(found);
            }
        }
    }

    private static void parseTags(final int n) {
        // beginTags returns the end of the tag data and readTag moves GameBase.tagCursor forward,
        // so the loop runs until the cursor reaches that end. Each tag goes to processTag first;
        // tags of type 0 and 12 then request sprite tagValue from table 4 with flags 12.
        for (int length = GameBase.beginTags(n), i = 0; GameBase.tagCursor < length; ++i) {
            GameBase.readTag(i);
            GameBase.processTag(GameBase.tagType);
            switch (GameBase.tagType) {
                case 0:
                case 12: {
                    loadEntry("/4", GameBase.tagValue, 12, -1);
                    break;
                }
            }
        }
    }

    private static void loadUiSprites() {
        // Only the UI table passes soundPlayers; the map and text tables pass null.
        reloadSprites(parseIndex("/4"), GameScreen.sprites, GameScreen.soundPlayers);
    }

    private static void loadMapSprites() {
        reloadSprites(parseIndex("/6"), GameScreen.tileSprites, null);
    }

    /**
     * Stops at the first entry that has release bit 0x2, or at entry 0 when ready is set. It
     * clears loaded bit 0x4, leaves 0x2 as it was, and drops backgroundImage.
     */
    private static void reloadBackground() {
        final int resIndex = parseIndex("/7");
        for (int i = 0; i < GameScreen.resourceFlags[resIndex].length; ++i) {
            final int flags = getEntryId(resIndex, i);
            if ((flags & 0x2) != 0x0 || GameScreen.ready) {
                setEntryId(resIndex, i, flags & 0xFFFFFFFB);
                GameScreen.backgroundImage = null;
                return;
            }
        }
    }

    /**
     * Same scan as reloadBackground, but it clears both 0x4 and 0x2 and drops the grid, the
     * trigger table and all entities.
     */
    private static void reloadMapData() {
        final int resIndex = parseIndex("/3");
        for (int i = 0; i < GameScreen.resourceFlags[resIndex].length; ++i) {
            final int flags = getEntryId(resIndex, i);
            if ((flags & 0x2) != 0x0 || GameScreen.ready) {
                setEntryId(resIndex, i, flags & 0xFFFFFFFB & 0xFFFFFFFD);
                GameScreen.cellGrid = null;
                GameScreen.entryTable = null;
                GameScreen.entities.clear();
                return;
            }
        }
    }

    /**
     * Unlike the two methods above, it goes on through every entry, so with ready set every text
     * is unloaded.
     */
    private static void reloadTexts() {
        final int resIndex = parseIndex("/8");
        for (int i = 0; i < GameScreen.resourceFlags[resIndex].length; ++i) {
            final int flags = getEntryId(resIndex, i);
            if ((flags & 0x2) != 0x0 || GameScreen.ready) {
                setEntryId(resIndex, i, flags & 0xFFFFFFFB);
                Utils.unloadText(i);
            }
        }
    }

    private static final void loadTextSprites() {
        reloadSprites(parseIndex("/2"), GameScreen.imageBank, null);
    }

    /**
     * Each character is mapped to a frame by frameForChar; "-+0" adds three frames to the
     * animation in that order.
     */
    private static void appendChars(final Sprite sprite, final String text, final int animation) {
        for (int i = 0; i < text.length(); ++i) {
            sprite.loadFrame(animation, sprite.frameForChar(text.charAt(i)));
        }
    }

    /**
     * Returns null if reading or decoding fails. Transform 5 is Sprite.TRANS_ROT90 in MIDP, so the
     * result is rotated 90 degrees clockwise; if only that rotated copy fails, the unrotated image
     * is returned.
     */
    private static Image loadImage(final int index, final boolean flag) {
        Image image = null;
        try {
            final byte[] data = Utils.readEntry(index);
            final Image decoded = Utils.createImage(data, 0, data.length);
            image = decoded;
            image = Image.createImage(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), 5);
        }
        catch (Throwable t) {}
        return image;
    }

    /**
     * Reads entries 0 to 14 in order into a new aiData array, replacing any earlier one.
     */
    private static void loadAiData() {
        GameScreen.aiData = new byte[15][];
        for (int i = 0; i < 15; ++i) {
            new StringBuffer().append("Load ai data: ").append(i);
            GameScreen.aiData[i] = Utils.readEntry(i);
        }
    }

    /**
     * Index 0 gets animations 0 and 1 plus the sign and digit characters in animation 2. Index 1
     * gets animation 0 plus the characters of texts 7 and 8 in animation 1, as the platform checks
     * allow. Other indexes are left unbuilt.
     */
    private static void buildTextSprite(final int index) {
        final Sprite sprite = GameScreen.imageBank[index];
        switch (index) {
            case 0: {
                sprite.loadAnimation(0, 0, -1, -1);
                sprite.loadAnimation(1, 0, -1, -1);
                appendChars(sprite, "-+0123456789", 2);
                sprite.build();
                break;
            }
            case 1: {
                sprite.loadAnimation(0, 0, -1, -1);
                if (Platform.isFeatureEnabled()) {
                    appendChars(sprite, Utils.getText(7), 1);
                }
                if (Platform.isExtraFeatureEnabled()) {
                    appendChars(sprite, Utils.getText(8), 1);
                }
                sprite.build();
                break;
            }
        }
    }

    /**
     * Reads a level in this order: width and height bytes, one unsigned short cell id per cell row
     * by row, the units, the marked tiles and the trigger entries. Every sprite a tile or unit
     * uses is requested from table 6 as it is read.
     */
    private static final void parseLevel(final byte[] array) {
        GameScreen.entities.clear();
        GameScreen.depthLevel = 0;
        setReadBuffer(array);
        try {
            GameScreen.mapRows = readUnsignedByte();
            // mapRows, the first byte, becomes the column count; boardHeight, the second byte, is
            // the row count.
            GameScreen.cellGrid = new Tile[GameScreen.boardHeight = readUnsignedByte()][GameScreen.mapRows];
            for (int i = 0; i < GameScreen.boardHeight; ++i) {
                for (int j = 0; j < GameScreen.mapRows; ++j) {
                    final int cellId = readUnsignedShort();
                    final Tile tile = findCityTile(cellId, true);
                    tile.row = i;
                    tile.col = j;
                    loadEntry("/6", tile.spriteId, 12, -1);
                    if (tile.overlaySpriteId != -1) {
                        loadEntry("/6", tile.overlaySpriteId, 12, -1);
                    }
                    if (tile.extraSpriteId != -1) {
                        loadEntry("/6", tile.extraSpriteId, 12, -1);
                    }
                    GameScreen.cellGrid[i][j] = tile;
                }
            }
            // Each unit is column, row and kind bytes, a type id short and a property count,
            // followed by that many pairs of a byte key and a short value.
            for (int unitCount = readUnsignedShort(), k = 0; k < unitCount; ++k) {
                final int column = readUnsignedByte();
                final int row = readUnsignedByte();
                final int kind = readUnsignedByte();
                final int typeId = readUnsignedShort();
                final int propertyCount = readUnsignedByte();
                final Unit unit = new Unit(typeId, column, row, kind);
                for (int l = 0; l < propertyCount; ++l) {
                    unit.set(readUnsignedByte(), (short)readUnsignedShort());
                }
                // A unit whose property 8 is zero takes the value of property 9 instead.
                if (unit.get(8) == 0) {
                    unit.set(8, unit.get(9));
                }
                GameScreen.entities.add(unit);
                loadEntry("/6", typeId, 12, -1);
                addToQueue(unit.get(0));
            }
            for (int markedCount = readUnsignedShort(), i = 0; i < markedCount; ++i) {
                // Both bytes go to getTile in the order they are read.
                getTile(readUnsignedByte(), readUnsignedByte()).marked = true;
            }
            GameScreen.entryTable = new short[readUnsignedShort()][];
            for (int index = 0; index < GameScreen.entryTable.length; ++index) {
                // length is read as a signed byte and must equal 4 + 2 * (conditions + actions);
                // one condition and one action give 8. A smaller or negative length throws and
                // ends parsing through the catch below.
                final byte length = readByte();
                GameScreen.entryTable[index] = new short[length];
                final byte header = readByte();
                final byte conditionCount = readByte();
                int pos = 0;
                final short[] entry = GameScreen.entryTable[index];
                entry[pos++] = header;
                entry[pos++] = conditionCount;
                for (int k = 0; k < conditionCount; ++k) {
                    GameScreen.entryTable[index][pos++] = (short)readByte();
                    GameScreen.entryTable[index][pos++] = (short)readUnsignedShort();
                }
                final byte actionType = readByte();
                final byte actionCount = readByte();
                GameScreen.entryTable[index][pos++] = actionType;
                // actionStart marks the position of the action count and is passed to
                // findTriggerParam together with the key it looks up.
                final int actionStart = pos;
                GameScreen.entryTable[index][pos++] = actionCount;
                for (int k = 0; k < actionCount; ++k) {
                    GameScreen.entryTable[index][pos++] = (short)readByte();
                    GameScreen.entryTable[index][pos++] = (short)readUnsignedShort();
                }
                // Type 3 raises depthLevel when the value found for key 16 is 0. Type 6 queues the
                // value for key 2 and counts it in cellValues, and type 8 counts it in
                // bonusCounts.
                if (actionType == 3) {
                    if (findTriggerParam(16, index, actionStart) == 0) {
                        ++GameScreen.depthLevel;
                    }
                }
                else if (actionType == 6) {
                    final int triggerParam = findTriggerParam(2, index, actionStart);
                    addToQueue(triggerParam);
                    ++GameScreen.cellValues[triggerParam];
                }
                else if (actionType == 8) {
                    final int triggerParam = findTriggerParam(2, index, actionStart);
                    ++GameScreen.bonusCounts[triggerParam];
                }
            }
        }
        catch (Exception ex) {
            // Any read error ends parsing here and leaves the grid, entities and triggers read so
            // far in place.
            ex.printStackTrace();
            ex.getMessage();
        }
        // Cleared whether parsing succeeded or failed.
        GameScreen.rawData = null;
    }
}
