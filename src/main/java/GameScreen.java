import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every instance shares one set of screen, map, sound and menu
 * data.
 */
public final class GameScreen extends MainCanvas {
    private static int frameCounter;
    private static int tickCounter;
    /**
     * previousScreenState and nextScreenState start at -1, which matches no screen, until a state
     * is assigned.
     */
    private static int previousScreenState = -1;
    public static int nextScreenState = -1;
    private static boolean showDescription;
    private static boolean isTouchActive;
    private static int mainMenuTabIndex;
    private static int[] tabScrollPositions = new int[5];
    private static int[] tabInputHandlingState = new int[20];
    private static byte[] levelData;
    private static int[] menuMusicIds;
    private static int[] playerAttackableUnits;
    private static int[][] trapTooltipIds;
    private static int currentTabIndex;
    private static int buttonCount;
    private static boolean modalActive;
    private static boolean isBusyOrLoading;
    private static byte[] actionCosts = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static Sprite2 musicPlayer;
    private static int inputCooldown;
    private static boolean exitInputEnabled;
    private static int accumulatedMoveDelta;
    private static int selectedTabIndex;
    private static int targetTabIndex;
    private static int tabDifferentialFlags;
    private static int tabVisibility;
    private static boolean menuScrollDragActive;
    private static int borderCooldown;
    /**
     * Each row is an ordering of ids. The rows hold 12 and 17 entries, so loops must use the row's
     * own length rather than a shared count.
     */
    private static final int[][] menuOrders = {{0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
            {0, 1, 7, 12, 14, 13, 23, 16, 17, 15, 22, 24, 20, 18, 19, 21, 25}};
    private static Image backgroundImage;
    private static byte[] mapBytes;
    private static int itemSelectionAnimCounter;
    private static byte[][] enemyAttackValues;
    private static int dialogMessageScreenId;
    private static byte[][] unitTables;
    private static int playerAttackableUnitsCount;
    private static byte[][] textTables;
    private static int currentButtonIndex;
    private static byte[] tileFlags;
    private static int tabScrollSpeed;
    private static byte[] fogData;
    private static int mapForSelectionId;
    private static int selectedTrapType;
    private static int inputCheckTimer;
    private static int totalPowerUsed;
    private static int allyState;
    private static int totalEnemyState;
    private static int attackableUnitsAllMaps;
    private static int techListSize;
    private static int fingersHoldingTab;
    private static short[] spriteSizes;
    private static int[] itemCounts;
    private static byte[][] buildingTables;
    private static int ageRequired;
    private static int animationProgress;
    private static int wallEffectId;
    private static int currentRound;
    private static int nextUnitMapId;
    private static int inputCancelDelay;
    private static int techListStringLength;
    private static int hoverId;
    private static byte[] unitFlags;
    public static short[] mapRaw;
    public static short[] items;
    private static byte[][] mapLayers;
    private static int allyAge;
    private static Image panelImage;
    private static short[] healthTiers;
    /**
     * Read as triples {range start, range end, value}. Each range starts where the previous one
     * ended, and the last range ends at 32767 (Short.MAX_VALUE), leaving it open at the top. This
     * table holds 7 triples (21 values).
     */
    private static short[] yearStepsNormal = {-4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    /**
     * Same triple layout and range bounds as yearStepsNormal; only the third value of some triples
     * differs.
     */
    private static short[] yearStepsLong = {-4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    /**
     * Same triple layout but only 6 triples (18 values): the second range ends at -250 and the
     * last open range starts at 1905. Code indexing by triple must not assume 7 entries here.
     */
    private static short[] yearStepsShort = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
            32767, 1};
    /**
     * These seven years are the range starts used in yearStepsNormal and yearStepsLong (-4000 to
     * 1980), so a change to one table needs the matching change in the others.
     */
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] timelineYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020,
            2040};
    /**
     * eraCosts through eraUnlocks all hold 7 entries, one per era index 0 to 6. Adding an era
     * means growing every one of them.
     */
    private static short[] eraCosts = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static byte[] eraBonuses = {0, 6, 10, 20, 30, 40, 50};
    private static byte[] eraMoves = {2, 2, 2, 2, 4, 6, 8};
    private static byte[] eraLevels = {1, 1, 1, 2, 3, 4, 5};
    private static short[] eraLimits = {3, 4, 20, 50, 90, 120, 130};
    /**
     * The first two eras unlock nothing (empty arrays), and each later list repeats the earlier
     * ids in the same order before adding new ones.
     */
    private static short[][] eraUnlocks = {new short[0], new short[0], {3}, {3, 1}, {3, 5, 1, 2, 6, 4, 10},
            {3, 5, 1, 2, 6, 4, 10}, {3, 5, 1, 2, 6, 4, 10, 15}};
    static short[] eventQueue;
    static int queueLength;
    static int queueHead;
    static int queueTail;
    static int queueLimit;
    private static boolean particleActive;
    private static boolean statsOpen;
    private static int[] scoreTable;
    public static byte[] corners;
    private static int hoverSlot = -1;
    private static int lastHoverSlot = 0;
    private static int dragState = 0;
    public static Tile[][] tileMap;
    private static short[][] routeTables;
    private static Tile selectedTile;
    private static Tile[] neighbourTiles;
    private static UnitList availableUnits = new UnitList();
    private static UnitList effectList = new UnitList();
    public static UnitList particleEffectList = new UnitList();
    public static UnitList selectionEffectList = new UnitList();
    public static UnitList projectileEffectList = new UnitList();
    public static UnitList moveList = new UnitList();
    public static Unit attackingUnit = null;
    public static Unit attackedUnit = null;
    /**
     * The unit arrays that follow, together with unitAvailable and each row of unitCountsPerSide,
     * are sized 57. They are indexed by the same unit id and must stay the same length.
     */
    public static Sprite[] tabSprites = new Sprite[38];
    public static Sprite[] unitSprites = new Sprite[57];
    public static Image[] unitImages = new Image[57];
    public static Sprite2[] soundPlayers = new Sprite2[5];
    private static Sprite[] cornerSprites = new Sprite[4];
    private static boolean selectState = false;
    private static boolean combatState = false;
    public static int[] playerScores = new int[4];
    public static short[] playerColors = new short[4];
    public static int effectFrameCounter;
    public static int cameraMode;
    private static int secondTab;
    private static int baseSizeX;
    private static int targetCameraX;
    private static int animProgress;
    private static int animTarget;
    private static int targetAttackPower;
    public static int viewMode;
    public static int nation;
    private static int bestAttackPower;
    public static int worldId;
    public static int rawWorldId;
    public static int playerCount;
    private static int scoreDelta;
    private static Tile hoverTile;
    public static Unit selectedUnit;
    public static Unit targetUnit;
    private static int playerState;
    private static int prevSelectedAge;
    public static int equippedTrap;
    public static int selectedTroopType;
    private static int totalMenuHeight;
    private static int castleHP;
    public static int moveMapId;
    private static int castlePercentHP;
    private static int totalGenerated;
    private static int totalAttackPower;
    public static int moveSourceId;
    private static int totalPlayerState;
    public static int barrackIdCount;
    public static int energySupport;
    private static byte[] techLevels = new byte[27];
    private static byte[][] enemyMoves;
    public static int[] attackIdsArray;
    private static boolean escapePending;
    private static boolean needsCombatRefresh = false;
    private static Tile cursorTile;
    private static int enemyCastle;
    private static int castleY;
    private static int dstX;
    private static int animValuesStart;
    private static byte[][] npcRelationships;
    private static int animStageNumbers;
    private static int gameDifficulty;
    private static int slotFirst = 0;
    private static int slotSecond = 1;
    private static int slotThird = 2;
    private static int slotCount = 3;
    private static byte[] slotValues = new byte[3];
    private static boolean tutorialNameIsValid;
    /**
     * Sized from slotCount when the class initialises, which gives 3, because slotCount is
     * declared above it. A later change to slotCount does not resize this array, and slotValues is
     * fixed at 3 on its own.
     */
    private static int[] slotTimers = new int[slotCount];
    private static int dragOffsetStart;
    private static int animValuesEnd;
    private static int newWorld;
    private static int totalAllyAttackPower;
    private static int enemyAge;
    private static int wonGold;
    private static int wideBackgroundMinX;
    private static boolean isPaused;
    private static int wideBackgroundSpeed;
    private static Unit tutorialArmy;
    private static long lastTickTime;
    private static int forestMinDistance;
    private static int minimapY;
    private static int mapHeight;
    private static int mapWidth;
    private static int animStart;
    private static int moveEndY;
    private static int moveLocalX;
    private static int moveLocalY;
    static Image[] tutorialImages;
    private static int[] overlayColors = {-1711279828, -1711341568, -1727941833};
    private static int doubleCastleType;
    private static int minimapX;
    private static int forestArea;
    private static int tutorialNumber;
    private static int mapStartY;
    private static int numberCreatedArmies;
    private static int armyNumber;
    private static int[] allyCityIds;
    private static int techCostSum;
    private static boolean[] unitAvailable = new boolean[57];
    public static int[] milestoneIds = {11, 18, 33, 52, 60, 83, 86};
    public static short[] selectedPosition = new short[2];
    private static boolean unitPlaceActive;
    private static int enemyCastleEscapeMapId;
    private static byte[] worldSizesX;
    private static byte[] worldSizesY;
    private static UnitList preloadedArmies = new UnitList();
    private static int developmentOfCircle = -1;
    private static int totalEnemyVisible;
    private static int enemyAgeShown;
    private static int[][] attackedArmyIds;
    private static short[] worldStart;
    private static byte[][] unitCountsPerSide = new byte[2][57];
    private static Image minimapImage;
    private static int selectedNationIndex = -1;
    static boolean moveButtonIsRight;
    private static short[] enemyUnitIdMap;
    private static boolean absoluteLoss;
    private static int openCountries;
    private static int enemyNation;
    /**
     * Seven countdown timers (startTimer, isTimerExpired): milliseconds left, the screen each one
     * runs on (-1 any), whether it runs, and whether it ran out this frame. The game loop counts
     * them down.
     */
    static long[] timers = new long[7];
    static int[] timerScreens = new int[7];
    static boolean[] timerRunning = new boolean[7];
    static boolean[] timerExpired = new boolean[7];
    /**
     * Five map marker slots (addMarker, clearAllMarkers): cell x, cell y, marker type (0 marks a
     * free slot), flip, drawn-on-top flag and the animation. Parallel arrays of length 5.
     */
    private static byte[] markerX = new byte[5];
    private static byte[] markerY = new byte[5];
    private static byte[] markerType = new byte[5];
    private static boolean[] markerFlipped = new boolean[5];
    private static boolean[] markerOnTop = new boolean[5];
    private static Sprite2[] markerAnims = new Sprite2[5];
    private static Sprite2[] effectPlayers;
    private static byte[] fogOfWarCircle;
    private static int openClickedTab;
    private static boolean needsStateSync = true;
    private static boolean enemyEscapedToday;
    private static StringBuffer textBuffer = new StringBuffer();
    private static boolean allowRenaming = true;
    private static int distanceCircle = 0;
    private static int researchTokens = -1;
    /**
     * Read as pairs of values. pairFlags below holds one flag per pair, 30 / 2 = 15, so the table
     * must keep an even length and be declared before pairFlags.
     */
    private static final byte[] pairTable = {0, 0, 7, 14, 6, 12, 5, 10, 12, 24, 11, 22, 10, 20, 13, 36, 9, 18, 8, 16, 2, 4, 4,
            8, 14, 26, 3, 6, 1, 2};
    private static int[][] playerUnitLists = new int[3][];
    /**
     * Depends on pairTable already being initialised. Static fields initialise in textual order,
     * so moving this above pairTable would throw a NullPointerException.
     */
    private static boolean[] pairFlags = new boolean[pairTable.length / 2];
    private static byte[][] modusTables;
    private static boolean deleteFromMoveList;
    private static boolean battleScene;
    private static boolean showFogOfWar;
    static boolean debugEnabled;
    private static int countInMoveList = 0;
    private static int[] menuTextIds = {55, 24, 25, 26, 56, 27, 28, 29, 30, 57, 31, 32, 33, 34, 58, 35, 36, 37};
    /**
     * Groups of three values: 60 entries make 20 groups. The length must stay a multiple of three.
     */
    private static short[] historicEvents = {1215, 1786, 2, 1213, 1785, 2, 1213, 1785, 2, 1216, 1787, 2, 1228, 1788, 2, 1261, 1789,
            2, 1381, 1790, 2, 1382, 1791, 2, 1435, 1793, 2, 1439, 1794, 2, 1446, 1796, 2, 1256, 1800, 3, 1392, 1792, 3,
            1439, 1795, 3, 1446, 1797, 3, 1447, 1798, 3, 1453, 1799, 16, 1453, 1801, 12, 1216, 1803, 6, 1240, 1804, 6};
    private static short[][] cityNameIds;
    private static String[] nationNames;
    private static byte[] attackerBonuses;
    private static byte[] defenderBonuses;
    private static byte[] terrainBonuses;
    private static short[] enemyUnitPosXMap;
    private static byte[] modusForTime;
    private static int defenseModus;
    private static int particleEffectColor = -1;
    private static boolean activateOrderConfirm;
    private static boolean cityHighlighted;
    private static UnitList newsFeedControl = new UnitList();
    private static UnitList pendingEvents = new UnitList();
    public static int ageTimer;
    private static boolean onlyOnce;
    private static Unit resupplyUnit;
    public static Sprite2 menuPlayer = new Sprite2();
    private static int tutorialPointer;
    private static int countDestroyedFrame;
    private static short[] countDestroyed;
    private static Sprite2 ambientPlayer;
    private static int languageIndex;
    private static int countTechsUnused;
    private static int effectColor;
    private static String tutorialText;
    private static String moveText;
    private static short[] enemyUnitPosYMap;
    private static int moveCitySourceId;
    private static int attackerPlayer;
    private static int castlePlayerSumHP;
    private static short[] enemyUnitAgeMap;
    private static byte[][] paraTable;
    private static byte[] paraTableValues;
    private static boolean createArmyIsCanceled;
    private static boolean eventsDisabled;
    private static int foodUpgradeCost;
    private static byte[][] songNameTable;
    private static byte[] templeEffect;
    private static Unit previousCity;
    public static Unit currentMob;
    private static byte[][] mapBiomeTables;
    private static int attackUpgradeCost;
    private static int topCityDistance;
    private static int towerUpgradeCost;
    private static int researchPoints;
    private static int totalIncome;
    private static byte[][] unitGroups;
    private static boolean energyZeroBefore;
    private static boolean techPending;
    private static int cityIdUnderAttack;
    private static int maxPlayerState;
    private static int newTroopType;
    private static short[][] moveLineBorderGrid;
    private static long elapsedCpuTime;
    private static int developmentStrategy;
    private static Unit selectedEnemyUnit;
    private static int currentPlayerScore;
    private static UnitList[] unitListsByPlayer;
    private static byte[] gridBufferSelection;
    private static byte[] gridBufferSecondary;
    private static short[] idLinkingArray;
    private static boolean decayEnabled;
    private static int selectedCity;
    private static int targetCityId;
    private static int townProduction;
    private static int unitCostModifierGold;
    private static int nextUnitType;
    private static byte[] biomes;
    private static byte[] buildingTabImages;
    private static boolean showSelection;
    private static boolean menuTooltipVisible;
    private static boolean tooltipVisible;
    private static boolean hoveringTooltipVisible;
    private static boolean useOtherMenuRendering;
    private static boolean invisibleBackground;
    private static int tooltipLines;
    private static int mainTabIndex;
    private static int unitTabIndex;
    private static int oldCost;
    private static int dragOffsetX;
    private static short[][] spriteRotationMapping;
    private static int[] dragOrigin;
    private static boolean splitMode;
    private static boolean tooltipActive;
    private static StringBuffer tooltipBuffer;
    private static int minMenuScrollY;
    private static boolean reInitFull;
    private static boolean worldSelectMode;
    private static boolean inputPadVisible;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleTimes;
    private static short[] particleSpeedX;
    private static short[] particleSpeedY;
    private static boolean[] particleAlive;
    private static int[][] particleTrails;
    private static boolean highlightRecruitButton;
    private static boolean researchVisible;
    private static boolean tipSelectMode;
    private static boolean unitsVisible;
    private static boolean needInit;
    private static boolean useOldRendering;
    private static long lastMillis;
    private static int lastScreenId;
    private static int oldKeySelectorState;
    private static int oldRenderTab;
    private static int activeScreenId;
    private static int activeWorldId;
    private static int activeHelpId;
    private static int lastTabIndex;
    private static int helpX;
    private static int tutorialX;
    private static boolean needInitSound;
    private static int offsetOfTab;
    private static byte[] activeTabIds;
    private static byte[] needsCostTable;
    private static byte[] needsFoodTable;
    private static byte[] attackPositions;
    private static int splitSlotHeight;
    private static int tabImageWidth;
    private static boolean radarVisibility;
    private static boolean hintState;
    private static boolean performBatching;
    private static boolean gridVisibility;
    private static boolean canvasResize;
    private static Sprite2[] jinglePlayers;
    private static int[] hoverBorders;
    private static Image[] tabImages;
    private static String[] tabTooltips;
    private static short[] enemyUnitWorldMap;
    private static short[] padSizes;
    private static short[] fontOffsets;
    private static short[] grid;
    private static short[] playingField;
    private static byte[] tabLetterIds;
    private static byte[] vesselTypes;
    private static short[] cityIdMap;
    private static boolean[] tabActive;
    private static boolean soundEnabled;
    private static int tutorialSelectWidth;
    private static int techSelectorX;
    private static boolean[][] visibleTiles;
    private static boolean[][] exploredTiles;
    private static int[][] neighbourOffsets;
    private static int[][] neighbourOffsetsEdge;
    private static boolean soundCached;
    private static boolean inputEnemyInfo;
    private static boolean enemyInfoBorderVisible;
    private static boolean mainBorderVisible;
    private static int canvasSizeHeight;
    private static int tutorialRight;
    private static int tutorialDrawSize;
    private static boolean disableIncomeTooltip;
    private static boolean selectNationBorder;
    private static int pauseState;
    private static Tile[] adjacentTiles;
    public static UnitList attackList;
    private static UnitList defendList;
    public static UnitList visibleUnits;
    private static UnitList pathList;
    private static UnitList openList;
    private static UnitList closedList;
    private static boolean musicEnabled;
    private static Unit hoveredUnit;
    private static int saveBackgroundId;
    private static int tabPosition;
    private static int unitAge;
    private static int copyrightShift;
    private static int researchButtonPosX;
    private static int researchButtonPosY;
    private static int unitTabCount;
    private static int mapMenuVisible;
    private static String hoverText;
    private static int unitSelectionFromId;
    private static int researchesSelector;
    private static boolean unitsMax;
    private static int menuId;
    private static String recruitButtonString;
    private static int glowEffect;
    private static String offeredString;
    private static int buttonHeight;
    private static int newsFeedHeight;
    private static int tabPositionY;
    private static boolean validateSplitOnly;
    private static int tabSelectSize;
    private static int mapMenuHeight;
    private static boolean gameOverForValidate;
    private static boolean purchaseButtonTapped;
    private static boolean sellModeActive;
    private static int techMenuWidth;
    private static boolean maxTech;
    private static boolean mobileButtonVisible;
    private static int shiftX;
    private static String hitPointString;
    private static int unitSelectSize;
    private static int gameTimer;
    private static int mapTextureHeight;
    private static boolean[][] tabLetterShown;
    private static boolean[][] tabLetterHighlighted;
    private static boolean playerTurn;
    private static boolean internalVisible;
    private static boolean[] letterActive;
    private static boolean allowResearchSelection;
    private static boolean drawTabPossible;
    private static int animFramePlayer;
    private static int helpTabs;
    static boolean inTutorial;
    public static short[][] navigationTables;
    public static short[] navigation;
    private static short[] unitSlots;
    private static int menuType;
    static Unit focusedUnit;
    static boolean battleDialog;
    private static int uiUpdateCounter;
    private static int helpUp;
    private static int addedInternal;
    private static int tabSelectWidth;
    private static int unitTabWidth;
    private static byte[] mapTooltipIds;
    private static byte[] mapNameIds;
    private static byte[] exitMenuIds;
    private static int gridOffset;
    private static int oldMicroTileOffset;
    private static byte[] jingleIds;
    private static int splitCount;
    private static int[] splitCosts;
    private static int blendAlpha;
    private static int castleAttack;
    private static int unitTabXPos;
    private static int castleHealth;
    private static String[] battleLabels;
    private static int currentTownsProduction;
    private static int tabPositionX;
    private static int microTileOffset;
    private static int inputLeft;
    private static int selectedHumanEntityId;
    private static int tabWidth;
    private static int textOffsetX;
    private static boolean showCoinMultiplyDialog;
    private static int jumpSelector;
    private static Sprite effectSelector;
    private static boolean enemyInfoInput;
    private static boolean hasActive;
    private static int techMenuX;
    private static boolean hasBorderInput;
    private static boolean applicationPaused;
    private static int maxDragRight;
    private static int techMenuHeightMax;
    private static int[][] resourceShortcuts;
    private static int[][] resourceEntries;
    private static int currentCircleSize;
    private static int gridSize;
    private static int spriteCount;
    private static int inputPadHeight;
    private static int frameIndex;
    private static int hoverState;
    private static int moveLeftForEachStep;
    private static int enemyInfoState;
    private static int[][] enemyInfoRows;
    private static int[] enemyInfoValues;
    private static int enemyInfoAttack;
    private static int enemyInfoWidth;
    private static int tutorialWidth;
    private static int[] physicsValues;

    static {
        byte[] ids = {0, 1, 2, 3, 4, 5, 6, 9};
        // Seven groups that together list every id from 0 to 23 exactly once.
        unitGroups = new byte[][]{{1, 7, 23}, {3, 5, 11, 17}, {19, 22}, {2, 9, 13, 20}, {6, 14, 21}, {10, 15, 18},
                {0, 4, 8, 12, 16}};
        developmentStrategy = 3;
        decayEnabled = false;
        invisibleBackground = false;
        dragOrigin = new int[2];
        tooltipBuffer = new StringBuffer();
        reInitFull = true;
        particleX = new int[64];
        particleY = new int[64];
        particleTimes = new int[64];
        particleSpeedX = new short[64];
        particleSpeedY = new short[64];
        particleAlive = new boolean[64];
        // Every particle array holds 64 slots indexed by the same particle number. particleTrails
        // keeps 34 rows of 64.
        particleTrails = new int[34][64];
        highlightRecruitButton = true;
        lastScreenId = -1;
        oldKeySelectorState = -1;
        oldRenderTab = -1;
        activeScreenId = -1;
        activeWorldId = -1;
        activeHelpId = -1;
        lastTabIndex = -1;
        // Six rows of three offsets, one row per entry of adjacentTiles (6). A -1 marks a position
        // with no offset. The edge table below has only three rows.
        neighbourOffsets = new int[][]{{4, 5, -1}, {3, -1, 0}, {2, 1, -1}, {-1, 4, 5}, {3, -1, 0}, {-1, 2, 1}};
        neighbourOffsetsEdge = new int[][]{{4, -1, 5}, {3, -1, 0}, {2, -1, 1}};
        enemyInfoBorderVisible = true;
        mainBorderVisible = true;
        adjacentTiles = new Tile[6];
        // 20 is only the starting capacity passed to UnitList.
        attackList = new UnitList(20);
        defendList = new UnitList(20);
        visibleUnits = new UnitList(20);
        pathList = new UnitList(20);
        openList = new UnitList(20);
        closedList = new UnitList(20);
        musicEnabled = true;
        saveBackgroundId = -1;
        tabPosition = -1;
        unitAge = -1;
        buttonHeight = -1;
        tabLetterShown = new boolean[2][26];
        tabLetterHighlighted = new boolean[2][26];
        internalVisible = true;
        letterActive = new boolean[26];
        allowResearchSelection = true;
        blendAlpha = -1;
        castleAttack = -1;
        unitTabXPos = -1;
        castleHealth = 10;
        techMenuHeightMax = -1;
        // parsePackId runs here during class initialisation, so it is called before any GameScreen
        // instance exists.
        resourceShortcuts = new int[][]{{1, GameLogic.parsePackId("/4")}, {23, GameLogic.parsePackId("/4")}};
        // Each entry is {index, parsePackId(path), number}. The first three use "/2" with 10, the
        // rest "/6" or "/4" with 5.
        resourceEntries = new int[][]{{0, GameLogic.parsePackId("/2"), 10}, {1, GameLogic.parsePackId("/2"), 10}, {2, GameLogic.parsePackId("/2"), 10}, {17, GameLogic.parsePackId("/6"), 5},
                {16, GameLogic.parsePackId("/6"), 5}, {0, GameLogic.parsePackId("/6"), 5}, {43, GameLogic.parsePackId("/6"), 5}, {18, GameLogic.parsePackId("/6"), 5}, {7, GameLogic.parsePackId("/6"), 5},
                {2, GameLogic.parsePackId("/6"), 5}, {23, GameLogic.parsePackId("/6"), 5}, {3, GameLogic.parsePackId("/6"), 5}, {9, GameLogic.parsePackId("/6"), 5}, {26, GameLogic.parsePackId("/6"), 5},
                {40, GameLogic.parsePackId("/6"), 5}, {19, GameLogic.parsePackId("/6"), 5}, {13, GameLogic.parsePackId("/6"), 5}, {41, GameLogic.parsePackId("/6"), 5}, {22, GameLogic.parsePackId("/6"), 5},
                {20, GameLogic.parsePackId("/6"), 5}, {14, GameLogic.parsePackId("/6"), 5}, {45, GameLogic.parsePackId("/6"), 5}, {39, GameLogic.parsePackId("/6"), 5}, {47, GameLogic.parsePackId("/6"), 5},
                {1, GameLogic.parsePackId("/6"), 5}, {28, GameLogic.parsePackId("/6"), 5}, {21, GameLogic.parsePackId("/6"), 5}, {15, GameLogic.parsePackId("/6"), 5}, {52, GameLogic.parsePackId("/6"), 5},
                {15, GameLogic.parsePackId("/4"), 5}};
    }

    // MainCanvas has no constructor without arguments; nothing creates a GameScreen.
    private GameScreen() {
        super(null, null);
    }

    // ---- members the other classes call on GameScreen ----

    // Screen 7, the map: events 0 enter, 1 leave (also tears the game down), 2 update, 3 paint.
    // MainCanvas.levelReady says a level is set up; popupId is the map menu that has the keys (-1
    // none) and menuIndex its entry; turnPhase is 0 on the player's turn and 1..3 while another
    // civ moves (gameStep walks its units).
    static void handleGame(int event) {
        switch (event) {
            case 0:
                if (!MainCanvas.levelReady) {
                    setUpLevel();
                }
                GameUtil.restoreElementStates();
                if (MainCanvas.currentPlayer == 0) {
                    GameUtil.activate(36);
                }
                // Back on the map, a capture asked about (event 19, see targetCommand) is settled.
                GameLogic.clearEvent(19);
                closeMapMenu();
                MainCanvas.needsRedraw = true;
                break;

            case 1:
                // Leaving for a screen of the game (pause, dialogs, lists) keeps the game; this
                // runs only when the game ends or another one is loaded.
                if (MainCanvas.levelReady) {
                    closeMapMenu();
                    UnitUtil.clearSelection();
                    clearAllMarkers();
                    MainCanvas.movePath.clear();
                    MainCanvas.levelReady = false;
                    MainCanvas.gameRunning = false;
                    MainCanvas.turnPhase = 0;
                    GameUtil.releaseAll();
                }
                break;

            case 2:
                updateMap();
                break;

            case 3:
                paintMap(MainCanvas.graphics);
                break;
        }
    }

    // The command ids of the open map menu (popupId), and how many there are.
    private static int[] mapMenuIds = new int[6];
    private static int mapMenuCount;
    // Frames spent waiting for another civ's units to finish their moves.
    private static int aiWaitFrames;

    // The level (or the restored game) the loader has just read: tile size, view bounds, units on
    // their tiles, the turn order and the start values.
    private static void setUpLevel() {
        Tile first = MainCanvas.tiles[0][0];
        Sprite terrain = MainCanvas.unitSprites[first.frame];
        MainCanvas.tileWidth = terrain.getWidth(0);
        // Hex rows overlap: a row is three quarters of a tile high.
        MainCanvas.tileHeight = terrain.getHeight(0) * 3 / 4;
        MainCanvas.minCol = 0;
        MainCanvas.minRow = 0;
        MainCanvas.maxCol = MainCanvas.mapHeight;
        MainCanvas.maxRow = MainCanvas.mapWidth;
        MainCanvas.panelWidth = 0;
        MainCanvas.panelHeight = 0;
        MainCanvas.panelOffset = 0;
        // The mark under a picked unit (Unit.draw), an animation of /4 #6.
        MainCanvas.animations[2] = new Sprite2(MainCanvas.sprites[6], 0, 0);
        MainCanvas.animations[2].playAnim(0, -1);

        if (!MainCanvas.restoringSave) {
            for (int side = 0; side < MainCanvas.techKnown.length; ++side) {
                for (int tech = 0; tech < MainCanvas.techKnown[side].length; ++tech) {
                    MainCanvas.techKnown[side][tech] = 0;
                }
            }
            updateGroupFlags(true);
            updateGroupFlags(false);
            MainCanvas.researchState = 0;
            MainCanvas.activeTech = -1;
            MainCanvas.pendingTech = -1;
            // A new game keeps no civ's flags (war, meetings, demands) of the game before.
            MainCanvas.playerFlags = new int[MainCanvas.playerFlags.length];

            // Every unit type may be moved and units may be picked until a trigger says otherwise.
            for (int type = 0; type < MainCanvas.moveAllowed.length; ++type) {
                MainCanvas.moveAllowed[type] = true;
            }
            MainCanvas.triggersEnabled = true;
            MainCanvas.warnFlag = true;
            // The turn order starts with the player.
            if (UnitUtil.containsSide(0)) {
                while (UnitUtil.nextSide() != 0) {
                    ;
                }
            }
            MainCanvas.currentPlayer = 0;
        }

        GameLogic.updateAllUnits();
        GameLogic.updateCityStats();
        MainCanvas.gameResult = 0;
        MainCanvas.queueLength = -1;
        MainCanvas.restoringSave = false;
        MainCanvas.newGameRequested = false;
        MainCanvas.turnPhase = 0;
        MainCanvas.menuIndex = -1;
        MainCanvas.popupId = -1;

        // The view opens on the player's first city, or else its first unit.
        Unit home = null;
        for (int i = 0; i < MainCanvas.units.size; ++i) {
            Unit unit = (Unit) MainCanvas.units.elements[i];
            if (UnitUtil.isOwnedByPlayer(unit) && (home == null || unit.isCity() && !home.isCity())) {
                home = unit;
            }
        }
        if (home != null) {
            MainCanvas.scrollX = home.pixelX - 64;
            MainCanvas.scrollY = home.pixelY - 64;
        }
        GameUtil.updateScroll();
        MainCanvas.cursorX = home != null ? home.pixelX - MainCanvas.scrollX : 64;
        MainCanvas.cursorY = home != null ? home.pixelY - MainCanvas.scrollY : 64;
        MainCanvas.cursorState = -1;
        MainCanvas.levelReady = true;
        MainCanvas.gameRunning = MainCanvas.currentPlayer == 0;
        MainCanvas.refresh(true);
    }

    private static void updateMap() {
        if (!MainCanvas.levelReady) {
            return;
        }
        // Notices wait in a queue and follow each other every few seconds.
        if (AiPlanner.hasPendingActions() && isTimerExpired(2)) {
            AiPlanner.advanceQueue();
        }
        MainCanvas.animations[2].update(MainCanvas.animSpeed);
        for (int i = 0; i < markerType.length; ++i) {
            if (markerType[i] != 0 && markerAnims[i] != null) {
                markerAnims[i].update(MainCanvas.animSpeed);
                if (markerAnims[i].isFinished()) {
                    clearMarker(i);
                }
            }
        }

        if (MainCanvas.pollKey() == 18) {
            // The left soft key pauses; the map stays set up under the pause menu.
            closeMapMenu();
            MainCanvas.setScreen(13, false, true);
            return;
        }
        // Marks over the player's cities with enemies next to them show while the map has the
        // keys on the player's turn.
        MainCanvas.overlayEnabled = MainCanvas.currentPlayer == 0 && MainCanvas.popupId == -1;
        MainCanvas.cursorVisible = MainCanvas.dragging;
        MainCanvas.cursorUnit = MainCanvas.dragUnit;
        if (MainCanvas.currentPlayer == 0) {
            MainCanvas.gameRunning = true;
            if (MainCanvas.popupId != -1) {
                updateMapMenu();
            } else {
                updateMapInput();
            }
        } else {
            MainCanvas.gameRunning = false;
            updateOtherCiv();
        }

        // Dialog 14's yes posts event 8 (it stays until cleared): updateUnits disbands the
        // selected unit once, and the next one it selects stays.
        boolean disband = GameLogic.hasEvent(8) && MainCanvas.selectedUnit != null;
        GameLogic.updateUnits(MainCanvas.animSpeed);
        if (disband) {
            GameLogic.clearEvent(8);
        }
        checkGameOver();
    }

    // Cursor, scrolling and key 5 on the map while no menu has the keys.
    private static void updateMapInput() {
        GameUtil.updateCursor();
        // At an edge the view scrolls instead of the cursor leaving it (cursorState 0 up, 1 left,
        // 2 right, 3 down).
        switch (MainCanvas.cursorState) {
            case 0:
                MainCanvas.scrollY -= 5;
                break;
            case 1:
                MainCanvas.scrollX -= 5;
                MainCanvas.cursorX = 3;
                break;
            case 2:
                MainCanvas.scrollX += 5;
                MainCanvas.cursorX = 128 - MainCanvas.panelWidth - 2;
                break;
            case 3:
                MainCanvas.scrollY += 5;
                break;
        }
        if (MainCanvas.cursorState != -1) {
            MainCanvas.cursorState = -1;
            GameUtil.updateScroll();
        }

        Unit selected = MainCanvas.selectedUnit;
        if (UnitUtil.checkDragTarget()) {
            // The pointer is on the mark over a city with enemies next to it (the mark lights
            // up); key 5 there picks the city, which may then strike one (handleTouch, kind 0).
            if (!MainCanvas.dragPending) {
                UnitUtil.clearSelection();
                UnitUtil.selectUnit(MainCanvas.dragUnit);
            }
        } else if (selected == null) {
            // Key 5 on a unit selects it (its actions show on menu 21), lists a stack (slots 2)
            // or offers an other civ's city (slots 1).
            UnitUtil.handleUnitTap();
        } else if (MainCanvas.pollKey() == 5 && cursorCellIs(selected.col, selected.row)) {
            // Key 5 on the selected unit's own cell gives the keys to its action menu.
            if (selected.kind == 1 && AiPlanner.countSlots(0) > 0) {
                openMapMenu(21);
            }
        } else {
            // Key 5 held on another cell plans a path there and offers move, attack or capture.
            UnitUtil.handleTouch();
        }

        if (AiPlanner.countSlots(1) > 0) {
            takeSlots(1);
            UnitUtil.updateHeader();
            openMapMenu(MainCanvas.headerMenu);
        } else if (AiPlanner.countSlots(2) > 0) {
            takeSlots(2);
            UnitUtil.buildStackMenu();
            openMapMenu(11);
        } else if (MainCanvas.pollKey() == 19) {
            if (MainCanvas.selectedUnit != null) {
                UnitUtil.clearSelection();
                MainCanvas.movePath.clear();
            } else {
                endTurn();
            }
        }
    }

    private static boolean cursorCellIs(int col, int row) {
        MapUtil.screenToCell(MainCanvas.cursorX, MainCanvas.cursorY, MainCanvas.tmpRect);
        return MainCanvas.tmpRect[0] == col && MainCanvas.tmpRect[1] == row;
    }

    // Copies slot list `list` (cleared when its menu is built) into the map menu's ids.
    private static void takeSlots(int list) {
        mapMenuCount = 0;
        for (int i = 0; i < MainCanvas.slots[list].length && mapMenuCount < mapMenuIds.length; ++i) {
            if (MainCanvas.slots[list][i] != -1) {
                mapMenuIds[mapMenuCount++] = MainCanvas.slots[list][i];
            }
        }
    }

    private static void openMapMenu(int menu) {
        if (menu == 21) {
            // The action menu keeps its ids in slots 0 while the unit is selected.
            takeSlots(0);
        }
        MainCanvas.popupId = menu;
        MainCanvas.menuIndex = 0;
        markMapMenuEntry();
    }

    private static void closeMapMenu() {
        if (MainCanvas.popupId != -1 && MainCanvas.popupId != 21) {
            UnitUtil.flushPendingMenu();
            MainCanvas.setMenuEnabled(MainCanvas.popupId, false);
            GameUtil.release(MainCanvas.popupId);
        }
        // Its marked entry goes back to its place (menu 17 marks none).
        if (MainCanvas.nestingDepth > 0 && MainCanvas.currentId == MainCanvas.popupId) {
            GameUtil.setCursor(-1, -1, false);
        }
        MainCanvas.popupId = -1;
        MainCanvas.menuIndex = -1;
        mapMenuCount = 0;
    }

    // Highlights the entry with the keys: actions are items 12.., the stack list 11.., an option
    // menu of n ids holds them on items n+1.. (menu 17 has no item to mark).
    private static void markMapMenuEntry() {
        int menu = MainCanvas.popupId;
        int item;
        if (menu == 21) {
            item = 12;
            for (int slot = 0, n = 0; slot < 6; ++slot) {
                if (MainCanvas.slots[0][slot] >= 0 && n++ == MainCanvas.menuIndex) {
                    item = 12 + slot;
                    break;
                }
            }
        } else if (menu == 11) {
            item = 11 + MainCanvas.menuIndex;
        } else if (menu == 17) {
            return;
        } else {
            item = mapMenuCount + 1 + MainCanvas.menuIndex;
        }
        GameUtil.setCursor(menu, item, true);
    }

    // Keys on the open map menu: 1-4 step through its entries, 5 runs one, 19 closes it.
    private static void updateMapMenu() {
        int key = MainCanvas.pollKey();
        if (mapMenuCount == 0 || key == 19) {
            if (MainCanvas.popupId != 21 && MainCanvas.popupId != 11) {
                // The way offered with the options is dropped with them.
                MainCanvas.movePath.clear();
            }
            closeMapMenu();
            return;
        }
        if (key == 1 || key == 3) {
            MainCanvas.menuIndex = (MainCanvas.menuIndex + mapMenuCount - 1) % mapMenuCount;
            markMapMenuEntry();
        } else if (key == 2 || key == 4) {
            MainCanvas.menuIndex = (MainCanvas.menuIndex + 1) % mapMenuCount;
            markMapMenuEntry();
        } else if (key == 5) {
            int menu = MainCanvas.popupId;
            int command = mapMenuIds[MainCanvas.menuIndex];
            closeMapMenu();
            if (menu == 21) {
                unitCommand(command);
            } else if (menu == 11) {
                stackChoice(command);
            } else {
                targetCommand(command);
            }
        }
    }

    // The stack list: a unit type (or 14, the city) picked from the units on selectedTile.
    private static void stackChoice(int choice) {
        int count = UnitUtil.copyUnitsAt(MainCanvas.selectedTileX, MainCanvas.selectedTileY, MainCanvas.unitsAtTile);
        for (int i = 0; i < count; ++i) {
            Unit unit = (Unit) MainCanvas.unitsAtTile.elements[i];
            if (UnitUtil.isOwnedByPlayer(unit) && (choice == 14 ? unit.isCity() : !unit.isCity() && unit.stats[4] == choice)) {
                MapUtil.selectUnitAt(unit.col, unit.row, unit.isMilitary(), unit.kind);
                return;
            }
        }
    }

    // Options for the cell the selected unit was sent to (selectedTileX/Y): 0 move, 8 capture,
    // 9 attack, 11 talk to the city's civ.
    private static void targetCommand(int command) {
        Unit selected = MainCanvas.selectedUnit;
        Unit target = null;
        int count = UnitUtil.copyUnitsAt(MainCanvas.selectedTileX, MainCanvas.selectedTileY, MainCanvas.unitsAtTile);
        for (int i = 0; i < count; ++i) {
            Unit unit = (Unit) MainCanvas.unitsAtTile.elements[i];
            if (!UnitUtil.isOwnedByPlayer(unit) && (target == null || command != 8 && unit.isMilitary())) {
                target = unit;
            }
        }
        switch (command) {
            case 0:
                if (selected != null) {
                    // A path into a civ's land asks first (dialog 15); otherwise the unit goes.
                    MapUtil.confirmMovePath();
                }
                break;

            case 8:
            case 9:
                if (selected == null || target == null) {
                    break;
                }
                if (UnitAI.areAtWar(0, target.stats[0])) {
                    if (command == 8) {
                        GameUtil.selectUnit(target);
                    } else {
                        GameUtil.setPendingSelection(target);
                    }
                } else {
                    // Not at war with the owner: dialog 15 (capture: by way of 20) asks first,
                    // and its answer acts on pendingUnit.
                    MainCanvas.targetIndex = target.stats[0];
                    MainCanvas.dealTarget = target.stats[0];
                    MainCanvas.pendingUnit = target;
                    MainCanvas.refreshView(MainCanvas.activeMode);
                    if (command == 8) {
                        MainCanvas.notifyEvent(19, true);
                        MainCanvas.showDialog(20, 4, null);
                    } else {
                        MainCanvas.showDialog(15, 4, null);
                    }
                }
                break;

            case 11:
                if (target != null) {
                    MainCanvas.dealTarget = target.stats[0];
                    MainCanvas.showDialog(17, 4, null);
                }
                break;
        }
    }

    // The selected unit's actions (menu 21, slots 0).
    private static void unitCommand(int command) {
        Unit unit = MainCanvas.selectedUnit;
        if (unit == null) {
            return;
        }
        Tile tile = MapUtil.getTileAt(unit.col, unit.row);
        switch (command) {
            case 0:
                UnitUtil.clearSelection();
                break;
            case 2:
                // Disband, after dialog 14.
                MainCanvas.showDialog(14, 4, null);
                break;
            case 4:
            case 30:
                unit.fortify();
                UnitUtil.clearSelection();
                break;
            case 6:
                unit.setMode(4, 0);
                UnitUtil.clearSelection();
                break;
            case 8:
                unit.foundCity();
                break;
            case 14:
                unit.exhausted = true;
                UnitUtil.clearSelection();
                break;
            case 18:
                unit.exhausted = false;
                unit.resetTurnState();
                break;
            case 26:
                unit.pillage();
                UnitUtil.clearSelection();
                break;
            case 32:
                Unit city = MapUtil.getCityAt(unit.col, unit.row);
                if (city != null) {
                    unit.garrisonIn(city, false);
                }
                break;
            default:
                // A tile improvement the worker builds here.
                for (int i = 0; i < MainCanvas.tileList.length; ++i) {
                    if (MainCanvas.tileList[i].kind == command && MainCanvas.tileList[i].baseType == tile.typeId) {
                        unit.startImprovement(MainCanvas.tileList[i].copy());
                        UnitUtil.clearSelection();
                        break;
                    }
                }
        }
    }

    // The player ends the turn: the next civ in the turn order gets it.
    private static void endTurn() {
        closeMapMenu();
        UnitUtil.clearSelection();
        MainCanvas.movePath.clear();
        handOverTurn();
    }

    private static void handOverTurn() {
        AiPlanner.processTurn();
        aiWaitFrames = 0;
        MainCanvas.turnPhase = MainCanvas.currentPlayer == 0 ? 0 : 1;
        if (MainCanvas.currentPlayer == 0) {
            // A round is over: the civs' research moves on once a round.
            AiPlanner.updateResearch();
        }
    }

    // Scripts /8 #0 (the civ, once a turn), #1 (each city) and #2 (each unit) play the other
    // civs; one city or unit a frame, then their moves play out and the turn goes on.
    private static void updateOtherCiv() {
        switch (MainCanvas.turnPhase) {
            case 1:
                runCivScript(0);
                MainCanvas.gameStep = MainCanvas.units.size;
                MainCanvas.turnPhase = 2;
                break;

            case 2:
                // Scripts can found, build or lose units, so the list may have shrunk.
                MainCanvas.gameStep = Math.min(MainCanvas.gameStep, MainCanvas.units.size);
                while (MainCanvas.gameStep > 0) {
                    Unit unit = (Unit) MainCanvas.units.elements[--MainCanvas.gameStep];
                    if (unit.stats[0] == MainCanvas.currentPlayer) {
                        if (unit.isCity()) {
                            MainCanvas.selectedCity = unit;
                            runCivScript(1);
                            MainCanvas.selectedCity = null;
                        } else {
                            MainCanvas.scriptUnit = unit;
                            runCivScript(2);
                            MainCanvas.scriptUnit = null;
                        }
                        return;
                    }
                }
                MainCanvas.turnPhase = 3;
                break;

            case 3:
                // Waits (a few seconds at most) for the civ's moves and fights to end.
                if (!civUnitsBusy(MainCanvas.currentPlayer) || ++aiWaitFrames > 60) {
                    handOverTurn();
                }
                break;

            default:
                MainCanvas.turnPhase = 1;
        }
    }

    private static void runCivScript(int index) {
        if (MainCanvas.scripts != null && index < MainCanvas.scripts.length && MainCanvas.scripts[index] != null && MainCanvas.scripts[index].length > 1) {
            AiPlanner.runScript(MainCanvas.scripts[index], MainCanvas.scripts[index][1]);
        }
    }

    private static boolean civUnitsBusy(int owner) {
        for (int i = 0; i < MainCanvas.units.size; ++i) {
            Unit unit = (Unit) MainCanvas.units.elements[i];
            if (unit.stats[0] == owner && (unit.nextAction != unit.action || unit.action == 6 || unit.action == 8
                    || unit.action == 1 && (unit.phase != 2 || unit.movesLeft > 0) && unit.phase != 3)) {
                return true;
            }
        }
        return false;
    }

    // The game ends when the player has no city and no unit that can found one (gameResult 2),
    // or when no other civ (but 4, the barbarians) has (gameResult 1).
    private static void checkGameOver() {
        if (MainCanvas.gameResult != 0 || MainCanvas.currentScreen != 7) {
            return;
        }
        boolean playerAlive = false;
        boolean othersAlive = false;
        for (int i = 0; i < MainCanvas.units.size; ++i) {
            Unit unit = (Unit) MainCanvas.units.elements[i];
            if (unit.isCity() || unit.kind == 1 && unit.stats[4] == 0) {
                if (unit.stats[0] == 0) {
                    playerAlive = true;
                } else if (unit.stats[0] != 4) {
                    othersAlive = true;
                }
            }
        }
        if (!playerAlive || !othersAlive) {
            MainCanvas.gameResult = playerAlive ? 1 : 2;
            closeMapMenu();
            // Screen 18 tears the game down when it is left.
            MainCanvas.setScreen(18, false, true);
        }
    }

    // Over the map view (the terrain the prologue's paintTiles draws) come the units, the selected
    // unit's path and the markers; the HUD and then the pointer follow in the epilogue.
    private static void paintMap(Graphics g) {
        if (!MainCanvas.levelReady) {
            return;
        }
        paintMarkers(false);
        UnitAI.drawUnits(g, false);
        if (MainCanvas.selectedUnit != null) {
            UnitAI.drawMovePath(g);
        }
        paintMarkers(true);
    }

    private static void paintMarkers(boolean onTop) {
        for (int i = 0; i < markerType.length; ++i) {
            if (markerType[i] != 0 && markerAnims[i] != null && markerOnTop[i] == onTop) {
                MapUtil.cellToPixel(markerX[i], markerY[i], MainCanvas.screenCoords);
                markerAnims[i].setPosition(MainCanvas.screenCoords[0], MainCanvas.screenCoords[1]);
                markerAnims[i].render();
            }
        }
    }

    // The campaign's levels in the order they are played (the game over screen steps from 6 to 10).
    private static final int[] campaignLevels = {4, 5, 6, 10, 11, 12, 13};
    // Those the player may choose: up to the highest level reached (savedRecord[1]).
    private static int[] missions;

    // Screen 6, the campaign's scenario choice: the missions up to the highest level reached; 5
    // starts the one chosen (MainCanvas.menuIndex) through the loader, the right soft key goes back
    // to the main menu.
    static void handleMissionChoice(int event) {
        switch (event) {
            case 0:
                int count = 1;
                while (count < campaignLevels.length && campaignLevels[count] <= MainCanvas.savedRecord[1]) {
                    ++count;
                }
                missions = new int[count];
                System.arraycopy(campaignLevels, 0, missions, 0, count);
                // The choice starts on the last mission open.
                MainCanvas.menuIndex = count - 1;
                MainCanvas.needsRedraw = true;
                break;

            case 2:
                int key = pollMenuKey(missions);
                if (key == 5 || key == 18) {
                    UnitUtil.playMusic(10, 1);
                    MainCanvas.campaignType = 1;
                    MainCanvas.selectedCiv = 0;
                    MainCanvas.level = missions[MainCanvas.menuIndex];
                    // The loader's title is "Mission" and campaignStage + 1.
                    MainCanvas.campaignStage = MainCanvas.menuIndex;
                    MainCanvas.startEra = 1;
                    MainCanvas.score = 0;
                    MainCanvas.objectiveCount = 0;
                    MainCanvas.resumeRequested = false;
                    MainCanvas.tutorialShown = false;
                    GameLogic.startGame(7, MainCanvas.defaultPacks, true);
                } else if (key == 19) {
                    UnitUtil.playMusic(10, 1);
                    MainCanvas.setScreen(4, true, true);
                } else if (key != -1) {
                    MainCanvas.needsRedraw = true;
                }
                break;

            case 3:
                if (MainCanvas.needsRedraw) {
                    drawBar(0, 0, 128, 128, 0x0F2868);
                    for (int i = 0; i < missions.length; ++i) {
                        int y = 24 + i * 12;
                        if (i == MainCanvas.menuIndex) {
                            drawBar(0, y - 1, 128, 11, 0x346DF0);
                        }
                        MainCanvas.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(1378) + " " + (i + 1), 24, y, Graphics.TOP | Graphics.LEFT);
                    }
                    present();
                }
                break;
        }
    }

    // Screen 16, the city screen: the map opens it over itself on the player's city it selects
    // (MapUtil.selectUnitAt). It shows the city's figures and what it builds; 5 opens the production
    // list (17), the right soft key goes back to the map, the left one pauses.
    static void handleCityScreen(int event) {
        Unit city = MainCanvas.selectedUnit;
        switch (event) {
            case 0:
                MainCanvas.needsRedraw = true;
                break;

            case 2:
                int key = MainCanvas.pollKey();
                if (key == 5) {
                    UnitUtil.playMusic(10, 1);
                    MainCanvas.setScreen(17, true, true);
                } else if (key == 19) {
                    UnitUtil.playMusic(10, 1);
                    UnitUtil.clearSelection();
                    MainCanvas.setScreen(7, true, true);
                } else if (key == 18) {
                    MainCanvas.setScreen(13, true, true);
                }
                break;

            case 3:
                if (MainCanvas.needsRedraw && city != null) {
                    drawBar(0, 0, 128, 128, 0x0F2868);
                    MainCanvas.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(city.stats[7]), 64, 2, Graphics.TOP | Graphics.HCENTER);
                    drawFigure(0, 1400, city.stats[1]);
                    drawFigure(1, 1401, city.getFoodSurplus());
                    drawFigure(2, 1402, city.stats[14]);
                    drawFigure(3, 1403, city.stats[15]);
                    drawFigure(4, 1404, city.stats[23]);
                    drawFigure(5, 1405, city.stats[19]);
                    // What the city builds, and in how many turns (getTurnsToBuild).
                    String building = MainCanvas.getText(1406);
                    if (city.production != null) {
                        building = itemName(city.production) + " " + getTurnsToBuild(city) + " " + MainCanvas.getText(1407);
                    }
                    MainCanvas.fonts[0].drawString(MainCanvas.graphics, building, 4, 90, Graphics.TOP | Graphics.LEFT);
                    MainCanvas.drawWrappedText(MainCanvas.getText(1408), 64, 106, 120, Graphics.TOP | Graphics.HCENTER);
                    present();
                }
                break;
        }
    }

    // A line of the city screen: the text label and value.
    private static void drawFigure(int line, int label, int value) {
        MainCanvas.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(label) + " " + value, 4, 16 + line * 12, Graphics.TOP | Graphics.LEFT);
    }

    // The name of a unit type (kind 1) or a building (kind 3).
    private static String itemName(Unit item) {
        return MainCanvas.getText(item.kind == 3 ? 16 + item.stats[4] : item.stats[4]);
    }

    // The production list of screen 17: the kind (1 unit, 3 building) of each entry << 8 | its type.
    private static int[] production = new int[0];

    // Which units (unitAvailability) and buildings (buildingAvailability) the city may build: 1 may,
    // 2 built (a building), 3 may but the counter of the resource the unit needs (stats[35]) is used
    // up, 0 not.
    private static void updateAvailability(Unit city) {
        for (int type = 0; type < city.unitAvailability.length; ++type) {
            Unit option = MapUtil.findUnitType(1, 4, type, false);
            int state = 0;
            if (option != null) {
                state = option.stats[35] != -1 && counterRow(city.stats[0])[option.stats[35]] <= 0 ? 3 : 1;
            }
            city.setUnitAvailability(type, state);
        }
        for (int type = 0; type < city.buildingAvailability.length; ++type) {
            if (!city.hasBuilt(type)) {
                city.setBuildingAvailability(type, MapUtil.findUnitType(3, 4, type, false) != null ? 1 : 0);
            }
        }
    }

    private static boolean isInProduction(Unit city, int kind, int type) {
        return city.production != null && city.production.kind == kind && city.production.stats[4] == type;
    }

    // Screen 17, the production list of the selected city (from the city screen): the units and
    // buildings it may build, with the turns each takes. 5 on the item in production buys it
    // (dialog 3), on another replaces it (dialog 4) or, when nothing is built, starts it and goes
    // back to the map; the right soft key goes back to the city screen.
    static void handleProductionList(int event) {
        Unit city = MainCanvas.selectedUnit;
        switch (event) {
            case 0:
                // The condition of scenario trigger 26 reads where the list was entered from.
                MainCanvas.lastScreenState = MainCanvas.previousScreen;
                // Back from a dialog or a message the list stays as it was.
                if (MainCanvas.previousScreen != 11 && MainCanvas.previousScreen != 12) {
                    updateAvailability(city);
                    int[] entries = new int[city.unitAvailability.length + city.buildingAvailability.length];
                    int count = 0;
                    MainCanvas.menuIndex = 0;
                    for (int kind = 1; kind <= 3; kind += 2) {
                        int types = kind == 1 ? city.unitAvailability.length : city.buildingAvailability.length;
                        for (int type = 0; type < types; ++type) {
                            int state = kind == 1 ? city.unitAvailability[type] : city.buildingAvailability[type];
                            if (state == 1 || isInProduction(city, kind, type)) {
                                // The list opens on the item in production.
                                if (isInProduction(city, kind, type)) {
                                    MainCanvas.menuIndex = count;
                                }
                                entries[count++] = kind << 8 | type;
                            }
                        }
                    }
                    production = new int[count];
                    System.arraycopy(entries, 0, production, 0, count);
                }
                MainCanvas.needsRedraw = true;
                break;

            case 2:
                int key = pollMenuKey(production);
                if ((key == 5 || key == 18) && production.length > 0) {
                    UnitUtil.playMusic(10, 1);
                    chooseProduction(city, production[MainCanvas.menuIndex] >> 8, production[MainCanvas.menuIndex] & 0xFF);
                } else if (key == 19) {
                    UnitUtil.playMusic(10, 1);
                    MainCanvas.setScreen(16, true, true);
                } else if (key != -1) {
                    MainCanvas.needsRedraw = true;
                }
                break;

            case 3:
                // The choice that starts a building drops the selection and goes back to the map.
                if (MainCanvas.needsRedraw && city != null) {
                    drawBar(0, 0, 128, 128, 0x0F2868);
                    MainCanvas.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(city.stats[7]), 64, 2, Graphics.TOP | Graphics.HCENTER);
                    // Nine rows show; the list scrolls with the choice.
                    int first = Math.max(0, Math.min(MainCanvas.menuIndex - 4, production.length - 9));
                    for (int row = 0; row < 9 && first + row < production.length; ++row) {
                        int i = first + row;
                        int y = 16 + row * 12;
                        if (i == MainCanvas.menuIndex) {
                            drawBar(0, y - 1, 128, 11, 0x346DF0);
                        }
                        int kind = production[i] >> 8;
                        int type = production[i] & 0xFF;
                        Unit item = MapUtil.findUnitType(kind, 4, type, false);
                        int turns = isInProduction(city, kind, type) ? getTurnsToBuild(city)
                                : GameUtil.ceilDiv(item.getCost(), city.stats[14]);
                        MainCanvas.fonts[0].drawString(MainCanvas.graphics, itemName(item), 4, y, Graphics.TOP | Graphics.LEFT);
                        MainCanvas.fonts[0].drawString(MainCanvas.graphics, String.valueOf(turns), 124, y, Graphics.TOP | Graphics.RIGHT);
                    }
                    present();
                }
                break;
        }
    }

    // The choice of the production list.
    private static void chooseProduction(Unit city, int kind, int type) {
        Unit current = city.production;
        MainCanvas.pendingTarget = MapUtil.findUnitType(kind, 4, type, false);
        if (current == null) {
            applySelection();
            MainCanvas.setScreen(7, true, true);
        } else if (isInProduction(city, kind, type)) {
            // Buying what is left costs three gold a point (UnitUtil.handleButton, dialog 3).
            int price = 3 * current.getCostLeft();
            if (MainCanvas.gold >= price) {
                MainCanvas.showPopup(3, 0, AiPlanner.formatString(MainCanvas.getText(1409), new Object[]{itemName(current), String.valueOf(price)}));
            } else {
                UnitUtil.showText(MainCanvas.getText(513), 17, true, true, 0);
            }
        } else {
            MainCanvas.showPopup(4, 0, AiPlanner.formatString(MainCanvas.getText(1410), new Object[]{itemName(current)}));
        }
    }

    // Draws a vertical text menu with item selected highlighted at x, y.
    static void drawMenu(int[] items, int selected, int x, int y, boolean mark) {
        for (int i = 0; i < items.length; ++i) {
            if (i == selected) {
                drawBar(0, y + i * 12 - 1, 128, 11, 0x346DF0);
            }

            MainCanvas.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(items[i]), x, y + i * 12, Graphics.TOP | Graphics.LEFT);
        }

        // mark: the main menu's entry 3 blinks while the promotion module has an offer not seen yet.
        if (mark && Options.isAvailable() && MainCanvas.savedRecord[23] == 0 && MainCanvas.frameCounter % 10 > 5) {
            drawBar(x - 8, y + 3 * 12 + 3, 4, 4, 0xFFFFFF);
        }
    }

    // Menu input: moves MainCanvas.menuIndex and returns the key (-1 for none).
    static int pollMenuKey(int[] items) {
        int key = MainCanvas.pollKey();

        // Up and down go round the entries.
        if (key == 1) {
            MainCanvas.menuIndex = (MainCanvas.menuIndex + items.length - 1) % items.length;
        } else if (key == 2) {
            MainCanvas.menuIndex = (MainCanvas.menuIndex + 1) % items.length;
        }

        return key;
    }

    // Finishes a full-screen menu or dialog frame: draws the focused interface group of the screen
    // over it (the message box) and ends the redraw.
    static void present() {
        if (MainCanvas.focusScreen == MainCanvas.currentScreen) {
            MainCanvas.drawElement(MainCanvas.graphics, MainCanvas.focusGroup, 0, 0);
        }

        MainCanvas.needsRedraw = false;
    }

    static void drawBar(int x, int y, int width, int height, int rgb) {
        MainCanvas.setColor(rgb);
        MainCanvas.drawBackground(x, y, width, height);
    }

    // Renders background scene n into the layer drawn when screenFlags has bit 8.
    static void renderBackgroundScene(int scene) {
        Graphics g = MainCanvas.backgroundLayer.getGraphics();

        if (scene == 2 || scene == 14) {
            // the title and the main menu: the title picture
            MainCanvas.sprites[31].drawFrame(g, 0, 0, 0, 0);
        } else if (scene == 1) {
            // the game over: the map in the layer, darkened
            int[] shade = new int[128];

            for (int i = 0; i < shade.length; ++i) {
                shade[i] = 0xA0000000;
            }

            for (int y = 0; y < 128; ++y) {
                g.drawRGB(shade, 0, 128, 0, y, 128, 1, true);
            }
        }
        // The other scenes leave the layer as it is.
    }

    // Leaves the pause menu for returnScreen.
    static void resumeGame() {
        // The pause button is let go, then the screen paused is entered again.
        if (GameUtil.getState(32) == 4) {
            GameUtil.setState(32, 2);
        }

        MainCanvas.setScreen(MainCanvas.returnScreen, true, true);
    }

    static void showInstructions() {
        // The instructions text in the message box, which returns to this screen.
        MainCanvas.showText(MainCanvas.getText(1377), MainCanvas.currentScreen, true, true, 0, -1);
    }

    // Adds delta to the owner's count of resource index (MainCanvas.playerStats, see
    // recountResources). Land of no side (owner -1) has no count.
    static void addCounter(int owner, int index, int delta) {
        if (owner != -1) {
            counterRow(owner)[index] += delta;
        }
    }

    private static int[] counterRow(int owner) {
        // One row of 11 resources for each of the 27 sides (as stockpile).
        if (MainCanvas.playerStats == null) {
            MainCanvas.playerStats = new int[27][11];
        }
        return MainCanvas.playerStats[owner];
    }

    // Applies the production item chosen in dialog 4 (MainCanvas.pendingTarget) to the selected
    // city: the resource the dropped item held is given back, and the new item starts from the
    // beginning.
    static void applySelection() {
        Unit city = MainCanvas.selectedUnit;
        Unit item = city.production;
        if (item != null && item.kind == 1 && item.stats[35] != -1) {
            addCounter(city.stats[0], item.stats[35], 1);
        }
        city.startProduction(MainCanvas.pendingTarget);
        MainCanvas.pendingTarget = null;
        UnitUtil.clearSelection();
    }

    // Marks the map view out of date (drawn anew on the map's next paint).
    static void setMapDirty(boolean flag) {
        MainCanvas.mapDirty = flag;
    }

    // After a city is destroyed (true) or founded (false): the map view, which shows the cities
    // and their borders, is drawn anew; a destroyed city that was selected is no longer.
    static void refreshAfterCityChange(boolean destroyed) {
        if (destroyed && MainCanvas.selectedUnit != null && !MainCanvas.units.contains(MainCanvas.selectedUnit)) {
            UnitUtil.clearSelection();
        }
        MainCanvas.refreshMap();
    }

    static int countCitiesOwnedBy(int playerIndex) {
        int count = 0;

        for(int i = 0; i < MainCanvas.units.size; ++i) {
            Unit unit = (Unit)MainCanvas.units.elements[i];
            // Only units of kind 0 (cities) are counted.
            if (unit.stats[0] == playerIndex && unit.kind == 0) {
                ++count;
            }
        }

        return count;
    }

    static void resetCounters() {
        for(int i = 0; i < MainCanvas.queue.length; ++i) {
            if (MainCanvas.queue[i] != -1) {
                recountResources(MainCanvas.queue[i]);
            }
        }

    }

    // Recounts one side's resources: each improved cell of its land with a revealed resource
    // (MainCanvas.resourceTechs -2) adds its amount (Tile.resourceAmount), and each unit that needs
    // a resource (stats[35]), in production or on the map, takes one.
    private static void recountResources(int playerIndex) {
        int[] row = counterRow(playerIndex);
        for (int i = 0; i < row.length; ++i) {
            row[i] = 0;
        }

        for (int x = 0; x < MainCanvas.mapWidth; ++x) {
            for (int y = 0; y < MainCanvas.mapHeight; ++y) {
                Tile tile = MainCanvas.tiles[x][y];
                if (tile.getOwner() == playerIndex && tile.isImprovement() && tile.resource != -1
                        && MainCanvas.resourceTechs[tile.resource] == -2) {
                    row[tile.resource] += tile.resourceAmount;
                }
            }
        }

        for (int i = 0; i < MainCanvas.units.size; ++i) {
            Unit unit = (Unit) MainCanvas.units.elements[i];
            if (unit.stats[0] == playerIndex) {
                if (unit.isCity() && unit.production != null && unit.production.kind == 1 && unit.production.stats[35] != -1) {
                    --row[unit.production.stats[35]];
                } else if (unit.kind == 1 && unit.stats[35] != -1) {
                    --row[unit.stats[35]];
                }
            }
        }
    }

    static int getTurnsToBuild(Unit unit) {
        // -1 means there is no unit or nothing in production.
        if (unit != null && unit.production != null) {
            return GameUtil.ceilDiv(unit.production.getCostLeft(), unit.stats[14]);
        } else {
            return -1;
        }
    }

    /**
     * side chooses row 0 (true) or row 1. The result is true only for mark 2.
     */
    static boolean isTechKnown(int tech, boolean side)
    {
        int row = side ? 0 : 1;
        if(MainCanvas.techKnown[row][tech] == 2)
            return true;
        else
            return false;
    }

    static void enableLinked(int tech)
    {
        // Only the first group headed by tech is expanded. learnTech marks each member unlocked,
        // so a member is never expanded twice and the recursion ends.
        for(int j = 0; j < MainCanvas.techTree.length; j++)
            if(MainCanvas.techTree[j][0] == tech)
            {
                for(int k = 2; k < MainCanvas.techTree[j].length; k++)
                {
                    int member = MainCanvas.techTree[j][k];
                    if(!MainCanvas.unlocked[member])
                    {
                        // Both rows are marked, so a propagated entry counts as done on both
                        // sides.
                        MainCanvas.learnTech(member, true, true);
                        MainCanvas.learnTech(member, false, true);
                        enableLinked(member);
                    }
                }

                break;
            }

    }

    static void updateGroupFlags(boolean side)
    {
        int row = side ? 0 : 1;
        for(int i = 0; i < MainCanvas.techTree.length; i++)
        {
            if(isTechKnown(MainCanvas.techTree[i][0], side))
                continue;
            boolean membersKnown = true;
            for(int j = 2; j < MainCanvas.techTree[i].length; j++)
                membersKnown &= isTechKnown(MainCanvas.techTree[i][j], side);

            // An entry becomes ready when every member from index 2 on is fixed. A group with no
            // members is ready at once. In a campaign (campaignType 1) the entry must also already
            // be unlocked.
            if(membersKnown && (MainCanvas.unlocked[MainCanvas.techTree[i][0]] && MainCanvas.campaignType == 1 || MainCanvas.campaignType != 1))
                MainCanvas.techKnown[row][MainCanvas.techTree[i][0]] = 1;
        }

    }

    static boolean isAllComplete(boolean side)
    {
        // True once every unlocked entry is fixed in the chosen row. Entries never unlocked
        // are ignored.
        for(int i = 0; i < 43; i++)
            if(!isTechKnown(i, side) && MainCanvas.unlocked[i])
                return false;

        return true;
    }

    static void startTimer(int timer, long millis, int screen)
    {
        timers[timer] = millis;
        timerScreens[timer] = screen;
        timerRunning[timer] = true;
        timerExpired[timer] = false;
    }

    /**
     * A timer counts as expired once its value reaches 0 or below.
     */
    static boolean isTimerExpired(int timer)
    {
        if(timers[timer] <= 0L)
            return true;
        else
            return false;
    }

    static void addMarker(int x, int y, int type, boolean flipped)
    {
        int slot = -1;
        // markerType value 0 marks a free slot and the first free one is taken. When all five are
        // in use the request is dropped without notice. Values are stored as bytes, so anything
        // outside -128..127 wraps.
        for(int i = 0; i < markerType.length; i++)
            if(markerType[i] == 0)
            {
                slot = i;
                break;
            }

        if(slot != -1)
        {
            markerX[slot] = (byte)x;
            markerY[slot] = (byte)y;
            markerType[slot] = (byte)type;
            markerFlipped[slot] = flipped;
            configureMarker(slot, type);
        }
    }

    // Sets up the sprite and animation of the marker in slot for its type: 1 the arrow of
    // scenario trigger 14 (animation 1 over a cell with units, else 0), 5 the sign of a city in
    // revolt. Both are drawn over the units. A flipped marker plays once, the others loop.
    private static void configureMarker(int slot, int type) {
        Sprite sprite = null;
        int anim = -1;

        switch (type) {
            case 1:
                sprite = MainCanvas.sprites[32];
                anim = MapUtil.isTileOccupied(markerX[slot], markerY[slot]) ? 1 : 0;
                break;
            case 5:
                sprite = MainCanvas.sprites[22];
                anim = 3;
                break;
        }

        markerOnTop[slot] = true;
        if (markerAnims[slot] == null) {
            markerAnims[slot] = new Sprite2();
        }
        markerAnims[slot].setSprite(sprite);
        if (sprite != null) {
            markerAnims[slot].playAnim(anim, markerFlipped[slot] ? 1 : -1);
        }
    }

    static void clearAllMarkers() {
        for (int i = 0; i < markerType.length; i++) {
            clearMarker(i);
        }
    }

    private static void clearMarker(int slot) {
        // -1 means no marker, so it is ignored and never indexes the arrays.
        if (slot == -1) {
            return;
        }

        markerX[slot] = -1;
        markerY[slot] = -1;
        markerType[slot] = 0;
    }
}
