/*
 * Runs a turn-based map screen through one state dispatcher that sets up a level, tears it down,
 * advances one frame of play, or paints it. A fresh start seeds era-indexed economy values, techs,
 * unit availability and scenario rules. With eraChanged set, the same path instead upgrades or
 * removes obsolete units and keeps the running game's values. A loaded save takes a separate
 * branch that rebuilds lists and restores focus, overlays and pending events. The frame state
 * reads touch input, builds option popups for the selected unit or a tapped stack, acts on HUD
 * slot clicks, then advances messages, turns and AI. Nearly all data lives in static fields shared
 * with the inherited base class, and after clearing its per-frame lists the frame state returns
 * early until setup has set sceneReady.
 */
import javax.microedition.lcdui.Image;

/**
 * Main map screen: sets up a level, then runs the per-frame turn handling.
 */
public final class GameScreen extends GameBase
{
  private static boolean boardReady;

  /**
   * Elapsed time for the current frame, fed to overlay effects, message delays and animation
   * updates.
   */
  private static int frameTime;

  /**
   * Defaults to 10 at setup; scenario 2 raises it to 15 or 20 for difficulty 1 or 2, and scenario
   * 8 sets it to 0.
   */
  private static int baseValue;

  /**
   * When a save is loaded and not resumed, a value of 8 here makes setup call restoreView before
   * rebuilding lists.
   */
  public static int selectedIndex = -1;

  private static int pendingState = -1;

  public static int previousState = -1;

  private static boolean pendingApply;

  private static boolean pendingCleanup;

  private static int historyIndex;

  private static int columnCount;

  private static boolean isPaused;

  private static boolean attackFlag;

  /**
   * Passed unchanged to openScreenWith(8, ...) when the era first reaches 3 while choice is not 1.
   */
  private static byte[] alertData = { 0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2 };

  private static int levelIndex;

  private static boolean canUndo;

  private static int cursorRow;

  private static boolean ready;

  /**
   * Chooses the scenario rule branch at setup. When choice is 1 it also indexes scenarioYears as
   * scenarioId - 4, so only 4 to 17 are in range there. Scenario 4 fixes attackPower at 4.
   */
  private static int scenarioId;

  private static boolean optionLocked;

  /**
   * Selects the rate table when choice is not 1: 0 gives highRates, 1 mediumRates, 2 lowRates. Any
   * other value leaves currentRates as it was.
   */
  private static int balanceMode;

  /**
   * Picks baseValue in scenario 2, and 0 forces rivalTraits[1] to 0 on a fresh start.
   */
  private static int difficulty;

  private static int healthBonus;

  private static int animIndex;

  private static int frameIndex;

  private static int animStep;

  private static int markerX;

  private static int markerY;

  private static int edgeLimit;

  private static int innerLimit;

  private static int cooldown;

  private static int lives;

  private static int scrollOffset;

  private static int[] scratchInts;

  private static int animDelay;

  private static int clipY;

  private static int clipH;

  private static int loadPhase;

  private static int attackPhase;

  private static int colCount;

  /**
   * Points at one of the three rate tables below. The table is shared, not copied, so writes
   * through this field change that table.
   */
  private static short[] currentRates;

  /**
   * Chosen for balanceMode 1. It has 21 entries, as highRates does, while lowRates has 18.
   */
  private static short[] mediumRates = { -4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250, 1700, 10, 1700, 1905, 5, 1905,
      1980, 2, 1980, 32767, 1 };

  private static short[] highRates = { -4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700, 10, 1700, 1905, 5, 1905,
      1980, 2, 1980, 32767, 1 };

  /**
   * Chosen whenever choice is 1, and for balanceMode 2 otherwise.
   */
  private static short[] lowRates = { -4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
      32767, 1 };

  /**
   * Start year indexed by era when choice is not 1; era 3 gives 1250.
   */
  private static short[] eraYears = { -4000, -2000, 250, 1250, 1700, 1905, 1980 };

  /**
   * Start year when choice is 1, indexed by scenarioId - 4; scenarioId 6 reads index 2, which is
   * -3000.
   */
  private static short[] scenarioYears = { -4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020,
      2040 };

  /**
   * Money at a fresh start, indexed by era; era 2 starts with 300.
   */
  private static short[] startingMoney = { 100, 200, 300, 400, 500, 600, 700 };

  /**
   * Feeds credits as thresholds[era] * 100 / getLevelWeight(), using integer division. Era 4 gives
   * 45000 before the division.
   */
  private static short[] thresholds = { 0, 0, 100, 250, 450, 700, 999 };

  /**
   * Per-era value copied into attackCount on a fresh start. Like the other era tables it has seven
   * entries, so era must stay within 0 to 6.
   */
  private static byte[] baseCosts = { 0, 6, 10, 20, 30, 40, 50 };

  /**
   * Per-era value copied into foodAmount on a fresh start.
   */
  private static byte[] moveCosts = { 2, 2, 2, 2, 4, 6, 8 };

  /**
   * Per-era value copied into attackPower, except in scenario 4.
   */
  private static byte[] costs = { 1, 1, 1, 2, 3, 4, 5 };

  /**
   * Per-era value copied into repairPower on a fresh start.
   */
  private static short[] goldRewards = { 3, 4, 20, 50, 90, 120, 130 };

  /**
   * Per-era short lists assigned by reference to attackCosts; eras 0 and 1 get empty arrays.
   */
  private static short[][] unitMoves = { new short[0], new short[0], { 3 }, { 3, 1 }, { 3, 5, 1, 2, 6, 4, 10 },
      { 3, 5, 1, 2, 6, 4, 10 }, { 3, 5, 1, 2, 6, 4, 10, 15 } };

  /**
   * Shares the unitMoves row for the current era rather than holding a copy.
   */
  static short[] attackCosts;

  static int attackCount;

  static int foodAmount;

  static int attackPower;

  static int repairPower;

  /**
   * Checked at the end of a frame; when set, dialog 21 opens and the frame returns at once.
   */
  private static boolean noticePending;

  /**
   * Set after a save is consumed and after the opening tutorial; cleared by the next redraw
   * request or tap.
   */
  private static boolean waitForTap;

  /**
   * Flat triples of era, obsolete unit type and successor type, scanned three entries at a time
   * during an era change.
   */
  private static int[] unitUpgradeTable;

  /**
   * Era at the last setup. The frame state compares it with era to detect the first crossing into
   * era 3.
   */
  private static int lastEra = -1;

  /**
   * Set from the width of frame 0 of the terrain sprite at cell (0, 0), and multiplied by
   * mapColumns for mapPixelWidth.
   */
  private static int tileWidth = 0;

  /**
   * Three quarters of the terrain frame height, so a 32-pixel frame advances rows by 24 pixels.
   */
  private static int tileHeight = 0;

  /**
   * Indexed as [row][col] by the tile replacement loop.
   */
  public static Tile[][] cellGrid;

  /**
   * Templates searched for an unowned tile of matching terrain when an owned tile is replaced.
   */
  private static Tile[] cellTypes;

  /**
   * Holds both cities and other units, all cast to Unit; era conversion replaces entries in place
   * and removes them afterwards.
   */
  private static ObjectList entities = new ObjectList();

  /**
   * This list and the three below are emptied at the start of every frame before the sceneReady
   * check.
   */
  public static ObjectList particleList = new ObjectList();

  public static ObjectList projectileList = new ObjectList();

  public static ObjectList explosionList = new ObjectList();

  public static ObjectList labelList = new ObjectList();

  public static Unit selectedUnit = null;

  public static Sprite[] sprites = new Sprite[38];

  public static Sprite[] tileSprites = new Sprite[57];

  public static Effect[] effects = new Effect[5];

  private static boolean sceneReady = false;

  private static boolean eraChanged = false;

  private static boolean transitionQueued = false;

  /**
   * Out-parameter for screenToCell and cellToScreen; slots 0 and 1 carry the column and row, or
   * the screen x and y.
   */
  public static int[] cellBuffer = new int[4];

  /**
   * Four-value rectangle filled by getSpriteBounds or getBounds, then read by the touch hit tests.
   */
  public static short[] touchBuffer = new short[4];

  /**
   * Subtracted from entity pixel positions to get screen positions; also passed as the effect
   * origin each frame.
   */
  public static int cameraX;

  public static int cameraY;

  private static int dragOriginX;

  private static int dragOriginY;

  private static int dragLastX;

  private static int dragLastY;

  private static int dragTime;

  public static int mapColumns;

  public static int mapRows;

  private static int mapPixelWidth;

  public static int mapPixelHeight;

  public static int humanPlayer;

  /**
   * Player whose turn it is. A fresh start advances it with nextPlayer until it equals
   * humanPlayer.
   */
  public static int currentId;

  /**
   * Owner targeted by diplomacy dialog 20; -1 means none, and setup resets it to -1.
   */
  private static int diplomacyTarget;

  /**
   * Unit handed to diplomacy dialog 20; set to null when the target comes from a path end rather
   * than a tapped unit.
   */
  public static Unit pendingUnit;

  private static int selectionMode;

  public static int happiness;

  public static int goldIncome;

  private static int elapsedTurns;

  private static int eventCount;

  public static int money;

  private static int taxRate;

  private static int taxCounter;

  /**
   * Set only on a fresh start, from thresholds and getLevelWeight.
   */
  public static int credits;

  private static int currentYear;

  /**
   * Index into every era table, so it must stay within 0 to 6.
   */
  public static int era;

  public static int turnNumber;

  /**
   * Tech ids unlocked at setup when choice is 1; entries equal to -1 are skipped.
   */
  private static byte[] campaignTechs = new byte[27];

  /**
   * Reallocated as 27 by 22 on every setup that is not an era change, discarding earlier contents.
   */
  private static byte[][] tileMap;

  public static int[] buildQueue;

  private static boolean mapDirty;

  private static boolean mapLocked = false;

  private static int scrollVelocity;

  private static int hudOffset;

  private static int hudWidth;

  private static int hudHeight;

  private static int hudTimer;

  private static int hudFrame = 0;

  private static byte[] colorBuffer = new byte[3];

  private static boolean fogDirty;

  private static int gameMode;

  private static boolean autoEnd;

  private static long lastTick;

  private static int[] overlayColors = { -1711279828, -1711341568, -1727941833 };

  /**
   * One flag per unit type; a fresh start sets all of them to choice != 1 before unlocking.
   */
  private static boolean[] unitAvailable = new boolean[57];

  /**
   * Both counters reset to 0 on a fresh start.
   */
  public static short[] actionCounts = new short[2];

  private static boolean statsDirty;

  /**
   * Copied into boardCopy on a fresh start that is not an era change; boardCopy must be at least
   * this long.
   */
  private static byte[] saveBuffer;

  private static byte[] boardCopy;

  /**
   * Entries are three-byte records of type id, row and column for each owned tile that setup
   * replaced.
   */
  private static ObjectList removedTiles = new ObjectList();

  /**
   * Reset to -1 on a fresh start and set to -2 in scenario 4.
   */
  private static int highlightCity = -1;

  /**
   * Reset to 0 at setup, with scrollDelay set to 10.
   */
  private static int scrollTimer;

  private static int scrollDelay;

  /**
   * Two rows of 57 entries, zeroed on a fresh start.
   */
  private static byte[][] cellMarks = new byte[2][57];

  /**
   * A nonzero entry means an overlay runs in the matching cardStates slot. A loaded save restarts
   * positive entries with startOverlay.
   */
  private static byte[] armyStances = new byte[5];

  /**
   * Parallel to armyStances. Each frame updates the active slots and calls finishOverlay once a
   * slot's effect finishes.
   */
  private static Effect[] cardStates = new Effect[5];

  private static boolean soundEnabled = true;

  /**
   * Flipped whenever MathUtil.tick(5) fires; the mid-frame map redraw happens only while it is
   * true.
   */
  private static boolean blinkOn = true;

  // state 0 enters the map, 1 leaves it, 2 runs one frame, 3 paints
  private static void handleState(int state)
  {
    switch (state)
    {
    case 0:
      // The full setup runs only while sceneReady is false, which state 1 guarantees. A repeated
      // entry with the scene built only restores the view and menus.
      if (!sceneReady)
      {
        // A loaded save not flagged keepSave is consumed. Its record store is deleted, bit choice
        // of flagBytes[0] is cleared, and the flag record is written back.
        if (loadingSave && !keepSave)
        {
          deleteRecordStore(saveFileName(choice));
          flagBytes[0] = clearBit(flagBytes[0], choice);
          saveCivRecord();
          waitForTap = true;
        }
        canAct = false;
        gameMode = -1;
        // Choice 1 gets 10 HUD columns; every other choice gets 13.
        hudColumns = choice == 1 ? 10 : 13;
        // An era change skips this block, so the running game keeps its economy values, tile sizes
        // and tileMap.
        if (!eraChanged)
        {
          if (!loadingSave)
          {
            // On a fresh start values come from the era tables. Era 4, for example, gives
            // foodAmount 4, attackPower 3 (4 in scenario 4), attackCount 30, repairPower 90 and a
            // seven-entry attackCosts.
            foodAmount = moveCosts[era];
            attackPower = scenarioId == 4 ? 4 : costs[era];
            attackCount = baseCosts[era];
            repairPower = goldRewards[era];
            attackCosts = unitMoves[era];
            if (choice == 1)
            {
              int yearIndex = scenarioId - 4;
              currentYear = scenarioYears[yearIndex];
            }
            else
            {
              currentYear = eraYears[era];
            }
            actionCounts[0] = 0;
            actionCounts[1] = 0;
          }
          diplomacyTarget = -1;
          // Tile size is read from the sprite for the terrain of cell (0, 0), so that sprite must
          // already be loaded. A 32 by 32 frame on a 20 by 15 map gives 640 by 360 pixels.
          int terrain = getTile(0, 0).terrain;
          tileWidth = tileSprites[terrain].frameWidth(0);
          tileHeight = tileSprites[terrain].frameHeight(0) * 3 / 4;
          mapPixelWidth = mapColumns * tileWidth;
          mapPixelHeight = mapRows * tileHeight;
          // Tech flags for both players and all 26 techs, plus item visibility in slot 62, are
          // reset unless a choice 1 save is being loaded.
          if (!loadingSave || choice != 1)
          {
            for (int player = 0; player < 2; player++)
            {
              for (int tech = 0; tech < 26; tech++)
              {
                techKnown[player][tech] = false;
                techOffered[player][tech] = false;
              }
            }
            for (int item = 0; item < GameBase.itemCount(62); item++)
            {
              GameBase.setItemVisible(62, item, false);
            }
            fogDirty = true;
            statsDirty = true;
            mapDirty = true;
          }
          tileMap = new byte[27][22];
        }
        hoverUnit = null;
        lastEra = era;
        // The message queue is reallocated as 20 parallel slots each setup, and messageCount
        // restarts at 0.
        messageText = new String[20];
        messageX = new short[20];
        messageStyle = new short[20];
        messageY = new short[20];
        messageBaseY = new short[20];
        messageAlpha = new short[20];
        messagePinned = new boolean[20];
        messageColor = new byte[20];
        messageAnchor = new byte[20];
        messageDelay = new short[20];
        messageCount = 0;
        messagesFrozen = false;
        // Action slot rows hold 6, 3 and 3 entries; -1 marks an empty entry.
        actionSlots[0] = new int[6];
        actionSlots[1] = new int[3];
        actionSlots[2] = new int[3];
        for (int slot = 0; slot < 3; slot++)
        {
          for (int i = 0; i < actionSlots[slot].length; i++)
          {
            actionSlots[slot][i] = -1;
          }
        }
        effectSprites = new Effect[10];
        effectCoords = new int[130];
        effectImages = new Image[10];
        // Effects 2 to 4 each loop a different animation (0, 1 and 2) of sprite 17.
        effects[2] = new Effect();
        effects[2].setSprite(sprites[17]);
        effects[2].play(0, -1);
        effects[3] = new Effect();
        effects[3].setSprite(sprites[17]);
        effects[3].play(1, -1);
        effects[4] = new Effect();
        effects[4].setSprite(sprites[17]);
        effects[4].play(2, -1);
        initSlots();
        initSlots();
        resetPanels();
        activateSlot(21);
        activateSlot(61);
        setSlotEnabled(41, !loadingSave);
        setSlotEnabled(29, !loadingSave);
        activateSlot(62);
        activateSlot(30);
        GameBase.setItemVisible(30, 0, true);
        GameBase.setItemVisible(30, 1, false);
        layoutSlots();
        if (choice == 1)
          currentRates = lowRates;
        else if (balanceMode == 0)
          currentRates = highRates;
        else if (balanceMode == 1)
          currentRates = mediumRates;
        else if (balanceMode == 2)
          currentRates = lowRates;
        GameBase.setItemSelected(41, 0, true);
        // This branch covers a fresh start and an era change; the else branch further down
        // restores a loaded save.
        if (!loadingSave)
        {
          menuDepth = -1;
          menuTitles = new String[10];
          menuStack = new byte[10];
          menuCursor = new byte[10];
          menuScroll = new byte[10];
          menuTimers = new short[10];
          menuFlags = new byte[10];
          highlightCity = -1;
          boolean available = choice != 1;
          for (int i = 0; i < unitAvailable.length; i++)
          {
            unitAvailable[i] = available;
          }
          for (int i = 0; i < 57; i++)
          {
            cellMarks[0][i] = 0;
            cellMarks[1][i] = 0;
          }
          unlockUnit(0, true, false);
          unlockUnit(0, false, false);
          // Every unit type whose group value is below the current era is unlocked for both flag
          // settings. Era 3 also unlocks type 24.
          for (int unitType = 0; unitType < 57; unitType++)
          {
            if (getGroupValue(unitType) < era)
            {
              unlockUnit(unitType, true, false);
              unlockUnit(unitType, false, false);
            }
          }
          if (era == 3)
          {
            unlockUnit(24, true, false);
            unlockUnit(24, false, false);
          }
          if (!eraChanged)
          {
            System.arraycopy(saveBuffer, 0, boardCopy, 0, saveBuffer.length);
          }
          // Every spawnable tile whose owner resolves to an index and is not fixed is logged in
          // removedTiles before it is replaced.
          for (int row = 0; row < mapRows; row++)
          {
            for (int col = 0; col < mapColumns; col++)
            {
              Tile tile;
              int ownerIndex;
              if (isSpawnable(tile = cellGrid[row][col], true) && (ownerIndex = getTileOwner(tile.ownerId)) >= 0
                  && !isFixed(ownerIndex, true))
              {
                byte[] entry = new byte[3];
                entry[0] = (byte) tile.typeId;
                entry[1] = (byte) row;
                entry[2] = (byte) col;
                removedTiles.add(entry);
                // replace with the first unowned template of the same terrain
                Tile replacement = null;
                for (int t = 0; t < cellTypes.length; t++)
                {
                  Tile template = cellTypes[t];
                  if (tile.terrain == template.terrain && template.ownerId == -1
                      && (template.variant == -1 || template.isBaseVariant()))
                  {
                    replacement = template.copy();
                    break;
                  }
                }
                replaceTile(row, col, replacement);
              }
            }
          }
          resolveTiles(true);
          resolveTiles(false);
          if (eraChanged)
          {
            // candidateList is reused as a removal queue, so units are not removed from entities
            // while it is being indexed.
            candidateList.clear();
            // units made obsolete by the new era are dropped or swapped for their successor
            for (int i = 0; i < entities.size(); i++)
            {
              Unit unit;
              if ((unit = (Unit) entities.get(i)).isCity())
              {
                // A city building an obsolete kind 1 item loses it, its build progress is set to
                // -2, and its order resets to 0.
                if (unit.production != null && unit.production.kind == 1 && isObsolete(era, unit.production.getStat(4)))
                {
                  unit.production = null;
                  unit.buildProgress = -2;
                  unit.setOrder(0);
                }
              }
              else if (isObsolete(era, unit.getStat(4)))
              {
                int unitType = unit.getStat(4);
                int upgrade = -1;
                // Finds the first triple matching both the new era and the unit's type; the third
                // value is the successor type.
                for (int k = 0; k < unitUpgradeTable.length; k += 3)
                {
                  if (unitUpgradeTable[k] == era && unitUpgradeTable[k + 1] == unitType)
                  {
                    upgrade = unitUpgradeTable[k + 2];
                    break;
                  }
                }
                // With no successor the unit is queued for removal, and any partner link is
                // cleared on both sides.
                if (upgrade == -1)
                {
                  candidateList.add(unit);
                  if (unit.partner != null)
                  {
                    unit.partner.partner = null;
                    unit.partner = null;
                  }
                }
                else
                {
                  Unit successor = createUnit(1, 4, upgrade, true);
                  successor.setStat(0, unit.getStat(0));
                  // Health is carried over as an integer percentage. At 30 of 40 the unit is at 75
                  // percent, so a successor with a maximum of 60 starts at 45.
                  int healthPercent = unit.getStat(8) * 100 / unit.getStat(9);
                  successor.setStat(8, successor.getStat(9) * healthPercent / 100);
                  successor.col = unit.col;
                  successor.row = unit.row;
                  successor.setStat(38, unit.getStat(38));
                  if (unit.partner != null)
                  {
                    unit.partner.partner = null;
                    successor.attach(unit.partner, false);
                  }
                  // The successor takes the same index, which keeps the loop's index valid.
                  entities.set(successor, i);
                }
              }
            }
            // Queued units are removed only now, after the scan has finished.
            while (candidateList.size() > 0)
            {
              Unit unit = (Unit) candidateList.get(0);
              candidateList.removeAt(0);
              entities.remove(unit);
            }
            refreshCities(true);
            refreshCities(false);
          }
          else
          {
            // Fresh start: turn, event, diplomacy, wonder and rival state are all reinitialised.
            turnIndex = 0;
            currentNation = 0;
            tradeRoutes = 0;
            eventCount = 0;
            dragSteps = 0;
            cityTotal = 9;
            helpTopic = 4;
            warActive = false;
            peaceActive = false;
            pendingEvent = -1;
            autoCenter = true;
            cheatUsed = false;
            selectionMode = 1;
            changeCount = 0;
            relations = new byte[15][4];
            advisorFlags = new byte[8];
            wonderProgress = new short[21];
            wonderData = new byte[21][3];
            rivalTraits = new byte[7];
            lastWonder = -1;
            for (int i = 0; i < wonderProgress.length; i++)
            {
              wonderProgress[i] = 0;
            }
            grantStartTechs(4, 0);
            grantStartTechs(4, 1);
            // Each rival trait comes from MathUtil.random(0, 4); difficulty 0 then overrides trait
            // 1 with 0.
            for (int i = 0; i < rivalTraits.length; i++)
            {
              rivalTraits[i] = (byte) MathUtil.random(0, 4);
            }
            if (difficulty == 0)
            {
              rivalTraits[1] = 0;
            }
            revealAround(0, 0);
            tutorialPage = 0;
            eventQueue = new byte[10];
            buildQueue = new int[2];
            // Advances through players until humanPlayer comes up, so it relies on nextPlayer
            // eventually returning that id.
            while ((currentId = nextPlayer()) != humanPlayer) {}
            cameraX = 0;
            cameraY = 0;
            happiness = 0;
            elapsedTurns = 0;
            money = startingMoney[era];
            taxCounter = 0;
            credits = thresholds[era] * 100 / getLevelWeight();
            overviewOpen = false;
            menusEnabled = true;
            debugMode = false;
            trackedUnit = -1;
            for (int i = 0; i < enabledRules.length; i++)
            {
              enabledRules[i] = true;
            }
            GameBase.setItemValue(42, 4, 596);
            firstTurn = true;
            grassLayers = new short[2][20];
          }
          rebuildLists();
          updateFog(true, false);
          refreshMap(false, false);
          recalculate();
          // Rule flags are reset to their defaults, then the scenario switch below overrides them.
          if (!eraChanged)
          {
            int scenario = scenarioId;
            showTips = true;
            pendingCount = 0;
            researchEnabled = true;
            diplomacyEnabled = choice != 1;
            citiesEnabled = true;
            barbariansEnabled = true;
            baseValue = 10;
            setTradeEnabled(true);
            disastersEnabled = true;
            wondersEnabled = true;
            spaceRaceEnabled = true;
            victoryRule = 6;
            if (choice == 1)
            {
              for (int i = 0; i < campaignTechs.length; i++)
              {
                if (campaignTechs[i] != -1)
                {
                  unlockTech(campaignTechs[i]);
                }
              }
            }
            switch (scenario)
            {
            // Scenario 2 sets baseValue from difficulty (10, 15 or 20); other difficulties keep
            // the default of 10.
            case 2:
              switch (difficulty)
              {
              case 0:
                baseValue = 10;
                break;
              case 1:
                baseValue = 15;
                break;
              case 2:
                baseValue = 20;
                break;
              default:
                break;
              }
              break;
            case 3:
              clearResearch();
              wondersEnabled = false;
              break;
            case 4:
              setTradeEnabled(false);
              researchEnabled = false;
              highlightCity = -2;
              disastersEnabled = false;
              // Scenario 4 refills every entity's actionPoints from stat 32.
              for (int i = 0; i < entities.size(); i++)
              {
                Unit unit;
                (unit = (Unit) entities.get(i)).actionPoints = unit.getStat(32);
              }
              break;
            case 5:
              setTradeEnabled(false);
              researchEnabled = false;
              disastersEnabled = false;
              break;
            case 6:
              barbariansEnabled = false;
              disastersEnabled = false;
              break;
            case 7:
              cityTotal = 11;
              disastersEnabled = false;
              spaceRaceEnabled = false;
              break;
            case 8:
              barbariansEnabled = false;
              baseValue = 0;
              break;
            case 9:
              victoryRule = 2;
              barbariansEnabled = false;
              break;
            case 12:
              helpTopic = 14;
              wondersEnabled = false;
              break;
            case 14:
              clearResearch();
              citiesEnabled = false;
              break;
            case 16:
              clearResearch();
              citiesEnabled = false;
              wondersEnabled = false;
              break;
            default:
              setTradeEnabled(true);
              break;
            }
            closeMatchingSlots(64, null);
          }
          dy = computeScore();
          // All cities start the level not busy.
          for (int i = 0; i < entities.size(); i++)
          {
            Unit unit;
            if ((unit = (Unit) entities.get(i)).isCity())
            {
              unit.setBusy(false);
            }
          }
          refreshMap(true, true);
          updateVisibility();
          // Every entry of entityActive is marked active.
          for (int i = 0; i < entityActive.length; i++)
          {
            setPlayerActive(i, true);
          }
          scrollDelay = 10;
          scrollTimer = 0;
          inputDelay = 0;
          dragging = false;
        }
        else
        {
          // Loaded save: lists are rebuilt, then each entity's attention, focus and order state is
          // reapplied.
          if (!resumed && selectedIndex == 8)
          {
            restoreView();
          }
          rebuildLists();
          for (int i = 0; i < entities.size(); i++)
          {
            Unit unit;
            if ((unit = (Unit) entities.get(i)).kind == 1)
            {
              // A kind 1 unit needing attention becomes hoverUnit and plays animation 24 of tile
              // sprite 34. Advice 35 is shown too unless choice is 1.
              if (unit.needsAttention())
              {
                hoverUnit = unit;
                particleFx.setSprite(tileSprites[34]);
                particleFx.play(24, -1);
                if (choice != 1)
                {
                  showAdvice(35, true);
                }
              }
              // A unit saved with pendingFocus is selected and centred, then the flag is cleared
              // so this happens once.
              if (unit.pendingFocus)
              {
                deselect();
                selectUnit(unit);
                centerOnSelection();
                unit.pendingFocus = false;
              }
              unit.update();
            }
            else if (unit.isCity())
            {
              // Each city reapplies its current order, and a pending focus on it only clears the
              // tooltip and selection.
              unit.setOrder(unit.currentOrder());
              if (unit.pendingFocus)
              {
                unit.pendingFocus = false;
                hideTooltip();
                deselect();
              }
            }
          }
          for (int i = 0; i < secondaryEntities.size(); i++)
          {
            ((Unit) secondaryEntities.get(i)).refresh(false);
          }
          for (int i = 0; i < tertiaryEntities.size(); i++)
          {
            ((Unit) tertiaryEntities.get(i)).refresh(false);
          }
          // Positive stances restart their overlays, so saved overlays resume.
          for (int i = 0; i < armyStances.length; i++)
          {
            if (armyStances[i] > 0)
            {
              startOverlay(i, armyStances[i]);
            }
          }
          // Trade and treaty flags restored from the save are turned back into events 9 and 11.
          if (tradePending)
          {
            postEvent(9, null);
          }
          if (treatyPending)
          {
            postEvent(11, null);
          }
          GameBase.setItemVisible(62, 1, false);
          GameBase.setItemVisible(62, 2, false);
          updateHud();
          debugMode = savedDebugMode;
          // An open menu whose base state is not 4 keeps the menu blocking.
          if (isMenuOpen() && getMenuState(menuStack[0]) != 4)
          {
            menuBlocking = true;
          }
          // A save taken with the overview open reopens slot 39 and hides the game menus.
          if (overviewOpen)
          {
            hideGameMenus();
            resetSlot(39);
            activateSlot(39);
            refreshSlots();
          }
        }
        startMusic();
        if (!loadingSave)
        {
          // Slot 41 shows frame 5, or frame 3 or 6 by overview state when the slot is visible; a
          // loaded save keeps its frame.
          int frame = 5;
          if (isSlotVisible(41))
          {
            frame = overviewOpen ? 6 : 3;
          }
          GameBase.setItemFrame(41, 0, frame);
        }
        // The first time choice 1 is played, flagBytes[1] is set to 1 and the flag record is
        // saved.
        if (choice == 1 && flagBytes[1] == 0)
        {
          flagBytes[1] = 1;
          saveCivRecord();
        }
        resetCamera();
        loadIcons();
        playSound(24);
        startTurn();
        // The opening tutorial shows only on a fresh start, not after a save, resume or era
        // change.
        if (!loadingSave && !resumed && !eraChanged)
        {
          showTutorial(3);
          waitForTap = true;
        }
        // These one-shot flags are cleared here, so a later entry is treated as an ordinary one.
        loadingSave = false;
        resumed = false;
        eraChanged = false;
        recalculate();
        // When flagBytes[122] equals 1, the view scrolls to the origin.
        if (flagBytes[122] == 1)
        {
          scrollTo(0, 0);
        }
        sceneReady = true;
        keepSave = false;
        fadeIn(8);
        MathUtil.redrawRequested = true;
      }
      else
      {
        // Re-entry with the scene already built restores the view, reopens the top menu and any
        // result slot, and recentres an active selection.
        restoreView();
        if (isMenuOpen())
        {
          activateSlot(menuStack[0]);
        }
        if (resultPending)
        {
          enableSlot(37);
        }
        if (selectedUnit != null && !selectedUnit.isCity() && !selectedUnit.isExhausted() && !isSlotShown(9))
        {
          centerOnSelection();
        }
      }
      // Both entry paths refresh the icons, cursor and map, then accept input.
      updateIcons();
      updateCursor();
      drawMap(true);
      inputReady = true;
      return;
    case 1:
      // Teardown clears selection and result state and frees sprites, sounds, images and music.
      // Setup must run again before another frame is played.
      canSelect = true;
      selectedItemRef = null;
      resultPending = false;
      selectedUnit = null;
      sceneReady = false;
      freeSprites();
      freeSounds();
      clearMessages();
      clearEffects();
      closeUnitMenu();
      clearPaths();
      clearHud();
      Effect.setOrigin(0, 0, 0);
      Effect.resetLayer(0);
      stopMusic();
      releaseImages(true);
      // The autosave is skipped while eraChanged is set, which is the case between the era
      // crossing detected in state 2 and the next setup.
      if (!eraChanged)
      {
        autoSave();
      }
      break;
    case 2:
      {
        // Either a redraw request or a tap dismisses the wait.
        if (waitForTap && (MathUtil.redrawRequested || MathUtil.isTapped()))
        {
          waitForTap = false;
          MathUtil.redrawRequested = false;
        }
        // Back saves the menu state and opens screen 14; the slot click handling below is skipped
        // that frame.
        if (isBackPressed())
        {
          saveMenuState();
          resetSlotFocus(30, 1);
          openScreen(14, false, true);
        }
        else if (slotClicked)
        {
          // Slot 41 item 0 toggles the overview. Opening it sets frame 6, hides the game menus,
          // activates slot 39 and disables slot 62 if the selection did not change. Closing it
          // reverses this.
          if (clickedSlot == 41 && clickedItem == 0)
          {
            if (overviewOpen)
            {
              GameBase.setItemFrame(41, 0, 3);
              enableSlot(62);
              deactivateSlot(39);
            }
            else
            {
              GameBase.setItemFrame(41, 0, 6);
              GameBase.selectItem(62, 6);
              if (!GameBase.selectionChanged)
              {
                disableSlot(62);
              }
              hideGameMenus();
              activateSlot(39);
            }
            overviewOpen = !overviewOpen;
          }
          else if (clickedSlot == 39)
          {
            saveMenuState();
            // Slot 39 items: 2 opens screen 22 only if either side owns something, 3 and 5 step
            // the zoom, 4 opens screen 26, and 53 opens screen 20.
            switch (clickedItem)
            {
            case 2:
              if (countOwned(0) + countOwned(1) != 0)
              {
                openScreen(22, false, true);
                break;
              }
              showMessageBox(MathUtil.getText(1784), 8, false, true, 4);
              break;
            case 3:
              // zoomLevel is clamped to 0 to 3. Stepping past a bound calls zoomLimit instead of
              // zoom, so zooming out from 0 leaves the level at 0.
              if (--zoomLevel < 0)
              {
                zoomLevel = 0;
                zoomLimit(true);
                break;
              }
              zoom(true);
              break;
            case 4:
              openScreen(26, false, true);
              break;
            case 5:
              if (++zoomLevel > 3)
              {
                zoomLevel = 3;
                zoomLimit(false);
                break;
              }
              zoom(false);
              break;
            case 53:
              openScreen(20, false, true);
              break;
            default:
              break;
            }
            resetSlotFocus(30, 1);
          }
        }
        // Fires once, when era first reaches 3 from a lower lastEra and choice is not 1. Clearing
        // sceneReady stops this frame, and eraChanged sends the next setup down the conversion
        // path.
        if (era >= 3 && lastEra < 3 && choice != 1)
        {
          deselect();
          openScreenWith(8, alertData, true);
          sceneReady = false;
          eraChanged = true;
        }
        if (particleList.count > 0)
        {
          particleList.clear();
        }
        if (projectileList.count > 0)
        {
          projectileList.clear();
        }
        if (explosionList.count > 0)
        {
          explosionList.clear();
        }
        if (labelList.count > 0)
        {
          labelList.clear();
        }
        // Nothing past this point runs until setup has finished.
        if (!sceneReady)
        {
          return;
        }
        updateTimers();
        if (!isMenuOpen() && !overviewOpen)
        {
          // Map scrolling is handled only while no menu or overview covers the map.
          handleScroll();
        }
        // Effects draw relative to the camera for this frame.
        Effect.setOrigin(0, cameraX, cameraY);
        Effect.resetLayer(0);
        int elapsed = frameTime;
        for (int i = 0; i < armyStances.length; i++)
        {
          if (armyStances[i] != 0)
          {
            cardStates[i].update(elapsed);
            if (cardStates[i].isFinished())
            {
              finishOverlay(i);
            }
          }
        }
        int delay = frameTime;
        // Each message counts down its delay by the frame time, then rises 2 pixels per frame.
        if (messageText != null)
        {
          for (int i = 0; i < 20; i++)
          {
            if (messageText[i] != null)
            {
              if (messageDelay[i] > 0)
              {
                messageDelay[i] -= delay;
              }
              else
              {
                messageY[i] -= 2;
                // Fading starts once the message is more than 50 pixels from its base. Rising 2
                // pixels a frame, that takes 26 frames; from an alpha of 255, it then takes 32
                // more frames to reach zero.
                if (MathUtil.abs(messageY[i] - messageBaseY[i]) > 50)
                {
                  messageAlpha[i] -= 8;
                }
                if (messageAlpha[i] <= 0)
                {
                  // A pinned message jumps back to its base height instead of being removed.
                  if (messagePinned[i])
                  {
                    messageY[i] = messageBaseY[i];
                  }
                  else
                  {
                    // Later messages shift down one slot. The message moved into slot i is not
                    // handled until the next frame, because the loop moves on.
                    for (int k = i; k < 19; k++)
                    {
                      messageText[k] = messageText[k + 1];
                      messageX[k] = messageX[k + 1];
                      messageStyle[k] = messageStyle[k + 1];
                      messageY[k] = messageY[k + 1];
                      messageBaseY[k] = messageBaseY[k + 1];
                      messageAlpha[k] = messageAlpha[k + 1];
                      messagePinned[k] = messagePinned[k + 1];
                      messageColor[k] = messageColor[k + 1];
                      messageAnchor[k] = messageAnchor[k + 1];
                      messageDelay[k] = messageDelay[k + 1];
                    }
                    if (--messageCount < 0)
                    {
                      messageCount = 19;
                    }
                  }
                }
              }
            }
          }
        }
        // Slot 30 is enabled only with dialogs 28, 18, 59 and 60 closed and no selected unit, or
        // an exhausted one. The end-turn slot 38 is raised once until endTurnShown is cleared
        // elsewhere.
        if (!isDialogOpen(28) && !isDialogOpen(18) && !isDialogOpen(59) && !isDialogOpen(60)
            && (selectedUnit == null || selectedUnit.isExhausted()))
        {
          enableSlot(30);
          if (!endTurnShown && endTurnAllowed)
          {
            if (autoEndTurn)
            {
              enableSlot(38);
              endTurnShown = true;
            }
            else if (countIdleUnits() > 0)
            {
              activateSlot(38);
              endTurnShown = true;
            }
          }
        }
        else
        {
          disableSlot(30);
          setEndTurnReady(false);
        }
        // This check runs after the one above, so scrolling, a phase other than 1, or dialog 39
        // disables slot 30 even when the first check enabled it.
        if (!isScrolling() && isPhase(1) && !isDialogOpen(39))
        {
          enableSlot(29);
          enableSlot(21);
          if (!isMenuOpen())
          {
            enableSlot(62);
          }
        }
        else
        {
          disableSlot(29);
          disableSlot(21);
          disableSlot(62);
          disableSlot(30);
          setEndTurnReady(false);
        }
        // During another player's turn, a shown end-turn slot is marked ready.
        if (currentId != humanPlayer && endTurnShown)
        {
          setEndTurnReady(true);
        }
        // All input, popup and turn handling sits inside this block, which runs only with no menu
        // or overview open.
        if (!isMenuOpen() && !overviewOpen)
        {
          // Once scrolling settles after a focus request, a selected kind 0 unit owned by the
          // human and not automated opens screen 18. The request is then cleared either way.
          if (focusPending && isScrollSettled())
          {
            if (selectedUnit != null && selectedUnit.kind == 0 && selectedUnit.getStat(0) == humanPlayer
                && !selectedUnit.isAutomated())
            {
              saveMenuState();
              openScreen(18, false, true);
            }
            focusPending = false;
          }
          if (MathUtil.tick(5))
          {
            blinkOn = !blinkOn;
          }
          // a tap or drag on a marked unit of the player
          boolean unitTouched = false;
          // Only during the human's turn with no animation running: each marked player unit is
          // hit-tested against the bounds of sprite 19, frame 7.
          if (currentId == humanPlayer && !isAnimating())
          {
            for (int i = 0; i < entities.size(); i++)
            {
              Unit unit;
              if ((unit = (Unit) entities.get(i)).kind == 0 && isPlayerUnit(unit) && unit.hasMarker)
              {
                int screenX = unit.pixelX - cameraX;
                int screenY = unit.pixelY - cameraY;
                getSpriteBounds(19, 7, touchBuffer, screenX, screenY);
                if (!dragging || unit == focusedUnit)
                {
                  if (MathUtil.touchInRect(touchBuffer[0], touchBuffer[1], touchBuffer[2], touchBuffer[3]))
                  {
                    // A tap counts as a selection only when the map is not scrolling. A press or
                    // drag starts tracking focusedUnit instead.
                    if (MathUtil.isTapped())
                    {
                      dragging = false;
                      unitTouched = !isScrolling();
                      break;
                    }
                    if ((MathUtil.isTouchDown() || MathUtil.isTouchDragged()) && !dragging)
                    {
                      focusedUnit = unit;
                      dragging = true;
                      unitTouched = true;
                      break;
                    }
                  }
                  else
                  {
                    dragging = false;
                  }
                }
              }
            }
          }
          // A tracked press selects nothing until dragging ends, so only a tap selects the focused
          // unit here.
          if (unitTouched)
          {
            if (!dragging)
            {
              playSound(38);
              hideTooltip();
              deselect();
              selectUnit(focusedUnit);
            }
          }
          else if (!isAnimating() && currentId == humanPlayer && inputReady)
          {
            if (!isScrolling())
            {
              // A tap on any entity is tested against each entity's screen bounds; the first hit
              // decides what happens, and the loop stops there.
              if (canSelect && inputDelay <= 0 && MathUtil.isTapped())
              {
                for (int i = 0; i < entities.size(); i++)
                {
                  Unit unit;
                  (unit = (Unit) entities.get(i)).getBounds(touchBuffer, unit.pixelX - cameraX, unit.pixelY - cameraY);
                  if (isTouched(touchBuffer, 0))
                  {
                    int col = unit.col;
                    int row;
                    dragStartY = row = unit.row;
                    dragStartX = col;
                    if (isPlayerUnit(unit))
                    {
                      int count = collectUnitsAt(col, row, candidateList);
                      // With a unit already selected, a tap on its own cell deselects it, provided
                      // it is not exhausted and menu 28 is in state 0 or 4. Any other tap on a
                      // player unit does nothing here.
                      if (selectedUnit != null)
                      {
                        if (col == selectedUnit.col && row == selectedUnit.row && !selectedUnit.isExhausted()
                            && (getMenuState(28) == 4 || getMenuState(28) == 0))
                        {
                          deselect();
                        }
                        break;
                      }
                      boolean landTargets = hasMultipleTargets(col, row, true);
                      boolean navalTargets = hasMultipleTargets(col, row, false);
                      // A single unit opens its stack directly; larger stacks add choices to
                      // option list 2.
                      if (count == 1)
                      {
                        openStack(col, row, unit.isLandUnit(), unit.kind);
                        break;
                      }
                      // With no competing land or naval targets, every player unit in the stack is
                      // listed, and cities appear as option 26.
                      if (!landTargets && !navalTargets)
                      {
                        for (int k = 0; k < count; k++)
                        {
                          Unit candidate;
                          if (isPlayerUnit(candidate = (Unit) candidateList.get(k)))
                          {
                            if (candidate.isCity())
                            {
                              addOption(26, 2);
                            }
                            else
                            {
                              addOption(candidate.getStat(4), 2);
                            }
                          }
                        }
                        break;
                      }
                      // Otherwise only player land units that are not cities, or naval units, are
                      // listed, according to which domain has several targets.
                      for (int k = 0; k < count; k++)
                      {
                        Unit candidate;
                        if (isPlayerUnit(candidate = (Unit) candidateList.get(k))
                            && (landTargets && candidate.isLandUnit() && !candidate.isCity()
                                || navalTargets && candidate.isNavalUnit()))
                        {
                          addOption(candidate.getStat(4), 2);
                        }
                      }
                      break;
                    }
                    // An enemy or neutral city on a revealed tile offers option 11 when no unit is
                    // selected and cities are enabled.
                    if (unit.isCity() && selectedUnit == null && getTile(unit.col, unit.row).isRevealed())
                    {
                      if (citiesEnabled)
                      {
                        addOption(11, 1);
                      }
                      break;
                    }
                  }
                }
              }
              // inputDelay must be exactly 0 here, not merely non-positive as in the tap check
              // above.
              if (selectedUnit != null && inputDelay == 0)
              {
                boolean tapped = MathUtil.isTapped();
                switch (selectedUnit.kind)
                {
                case 0:
                  if (tapped && !isSlotShown(1))
                  {
                    screenToCell(MathUtil.touchX, MathUtil.touchY, cellBuffer);
                    int col = cellBuffer[0];
                    int row = cellBuffer[1];
                    // A kind 0 unit offers option 9 only for a target cell within range stat 10
                    // while it has action points left.
                    if (!isTargetAt(col, row, true) && !isTargetAt(col, row, false)
                        || cellDistance(selectedUnit.col, selectedUnit.row, col, row) > selectedUnit.getStat(10)
                        || selectedUnit.actionPoints <= 0)
                    {
                      break;
                    }
                    dragStartX = col;
                    dragStartY = row;
                    addOption(9, 1);
                  }
                  break;
                case 1:
                  if (tapped && !isSlotShown(1) && !selectedUnit.isMoving())
                  {
                    screenToCell(MathUtil.touchX, MathUtil.touchY, cellBuffer);
                    int col = cellBuffer[0];
                    int row = cellBuffer[1];
                    Tile tile = getTile(col, row);
                    // An exhausted unit offers option 12 or 10 on an improvable tile. Otherwise
                    // the tap only plays effect 2 at the cell.
                    if (selectedUnit.isExhausted())
                    {
                      if (canImprove(tile))
                      {
                        addOption(selectedUnit.canBuildCity() ? 12 : 10, 1);
                        dragStartX = col;
                        dragStartY = row;
                        break;
                      }
                      queueEffect(col, row, 2, true);
                      break;
                    }
                    if (selectedUnit.col == col && selectedUnit.row == row)
                    {
                      break;
                    }
                    // Tapping a cell holding exactly one own unit of the same domain moves the
                    // selection to it. The break leaves only this loop, so the code below runs for
                    // the newly selected unit.
                    int count = tile.collectUnits(candidateList);
                    for (int k = 0; k < count; k++)
                    {
                      Unit unit;
                      if (isPlayerUnit(unit = (Unit) candidateList.get(k)) && count == 1
                          && (selectedUnit.isLandUnit() && unit.isLandUnit() && !unit.isCity()
                              || selectedUnit.isNavalUnit() && unit.isNavalUnit()))
                      {
                        deselect();
                        selectUnit(unit);
                        centerOnSelection();
                        break;
                      }
                    }
                    if (!isSlotShown(1))
                    {
                      // When choice is 1, a unit type whose rule is disabled cannot act.
                      if (choice == 1 && !enabledRules[selectedUnit.getStat(4)])
                      {
                        break;
                      }
                      Tile target;
                      int owner = (target = getTile(col, row)).getOwner();
                      boolean canMove = false;
                      int moveFlag = selectedUnit.isLandUnit() ? 16 : 8;
                      // Paths into hostile territory are tried only on revealed tiles. Each path
                      // is first searched with a base mask and, if fitsPath fails, searched again
                      // with 16 added for land units or 8 for others; for a land unit on open
                      // ground that is 71, then 87.
                      if (owner != -1 && owner != humanPlayer && !isAllied(humanPlayer, owner))
                      {
                        if (target.isRevealed() && (canMove = findPath(pathList, selectedUnit.col, selectedUnit.row, col, row,
                            humanPlayer, 0, true, 7, false)) && !selectedUnit.fitsPath(pathList))
                        {
                          canMove = findPath(pathList, selectedUnit.col, selectedUnit.row, col, row, humanPlayer, 0, true,
                              7 | moveFlag, false);
                        }
                      }
                      else if ((canMove = findPath(pathList, selectedUnit.col, selectedUnit.row, col, row, humanPlayer, 0, true,
                          71, false)) && !selectedUnit.fitsPath(pathList))
                      {
                        canMove = findPath(pathList, selectedUnit.col, selectedUnit.row, col, row, humanPlayer, 0, true,
                            0x47 | moveFlag, false);
                      }
                      Unit enemy = null;
                      boolean enemyLand = false;
                      boolean enemyOther = false;
                      boolean enemyBeaten = false;
                      // Another own unit of the same domain on the target cancels the move. Enemy
                      // units are recorded by domain, along with whether any of them has no health
                      // left.
                      int unitsThere = collectUnitsAt(col, row, candidateList);
                      for (int k = 0; k < unitsThere; k++)
                      {
                        Unit unit;
                        if (isPlayerUnit(unit = (Unit) candidateList.get(k)))
                        {
                          if (!unit.isCity() && (unit.isLandUnit() && selectedUnit.isLandUnit()
                              || unit.isNavalUnit() && selectedUnit.isNavalUnit()))
                          {
                            canMove = false;
                          }
                        }
                        else
                        {
                          if (unit.isLandUnit())
                          {
                            enemy = unit;
                            enemyLand = true;
                          }
                          else
                          {
                            enemy = unit;
                            enemyOther = true;
                          }
                          if (unit.getStat(8) <= 0)
                          {
                            enemyBeaten = true;
                          }
                        }
                      }
                      // A clear path offers a move (option 0). An occupied one offers option 8
                      // against non-land enemies, or option 9 against land enemies for melee
                      // units, provided no stack ambiguity exists and the unit has not attacked
                      // yet.
                      if (canMove)
                      {
                        if (!enemyLand && !enemyOther)
                        {
                          addOption(0, 1);
                        }
                        else if (!hasMultipleTargets(selectedUnit.col, selectedUnit.row, true)
                            && !hasMultipleTargets(selectedUnit.col, selectedUnit.row, false)
                            && selectedUnit.canAttackAlong(pathList) && selectedUnit.isLandUnit()
                            && !selectedUnit.hasAttacked && !enemyBeaten)
                        {
                          if (enemyOther && !enemyLand)
                          {
                            addOption(8, 1);
                          }
                          if (!selectedUnit.isRanged() && !selectedUnit.isBomber() && enemyLand)
                          {
                            addOption(9, 1);
                          }
                        }
                      }
                      // Ranged units and bombers can instead strike a revealed land enemy within
                      // range stat 10. The path is cleared because no movement is involved.
                      if (target.isRevealed() && !enemyBeaten && (selectedUnit.isRanged() || selectedUnit.isBomber())
                          && selectedUnit.actionPoints > 0 && enemyLand
                          && !hasMultipleTargets(selectedUnit.col, selectedUnit.row, true)
                          && unitDistance(selectedUnit, enemy) <= selectedUnit.getStat(10) && !selectedUnit.hasAttacked
                          && enemyLand)
                      {
                        addOption(9, 1);
                        pathList.clear();
                        canMove = true;
                      }
                      dragStartX = col;
                      dragStartY = row;
                      // Without a usable option, the tap plays effect 2 at the cell and hides the
                      // tooltip.
                      if (canMove && optionCount(1) != 0)
                      {
                        break;
                      }
                      queueEffect(col, row, 2, true);
                      hideTooltip();
                    }
                  }
                  break;
                default:
                  break;
                }
              }
            }
            // Any tap hides the tooltip and the unit menu before new popups are raised.
            if (MathUtil.isTapped())
            {
              hideTooltip();
              hideUnitMenu();
              aN();
            }
            if (optionCount(1) > 0)
            {
              hideTooltip();
              int options;
              // A lone move option uses popup 24, labelled with the target tile's text, or text
              // 1762 when the tile is unrevealed.
              if ((options = optionCount(1)) == 1 && getOption(1, 0) == 0)
              {
                popupSlot = 24;
                Tile tile;
                int textId = (tile = getTile(dragStartX, dragStartY)).textId;
                if (!tile.isRevealed())
                {
                  textId = 1762;
                }
                labelText.setLength(0);
                labelText.append(MathUtil.getText(textId));
              }
              else
              {
                // Otherwise the popup slot grows with the option count: one option uses 25, two
                // 26, three 27.
                popupSlot = options + 25 - 1;
                labelText.setLength(0);
                for (int k = 0; k < options; k++)
                {
                  GameBase.setItemFrame(popupSlot, options + k + 1, getOption(1, k));
                  // Labels are joined in reverse option order. Options 9 and 8 give text 1495,
                  // then text 1496, joined with a slash.
                  labelText.append(MathUtil.getText(1487 + getOption(1, options - 1 - k)));
                  if (k < options - 1)
                  {
                    labelText.append("/");
                  }
                }
              }
              prepareOptions(1);
              cellToScreen(dragStartX, dragStartY, cellBuffer);
              GameBase.setSlotPosition(popupSlot, cellBuffer[0], cellBuffer[1]);
              activateSlot(popupSlot);
              GameBase.setItemText(31, 1, labelText.toString());
              activateSlot(31);
            }
            // Menu 18 shows up to three stack choices. Each row k uses items k+1, k+4, k+8 and
            // k+11, and unused rows are hidden.
            if (optionCount(2) > 0)
            {
              hideUnitMenu();
              int options = optionCount(2);
              for (int k = 0; k < 3; k++)
              {
                if (k < options)
                {
                  GameBase.setItemVisible(18, k + 11, true);
                  GameBase.setItemVisible(18, k + 8, true);
                  GameBase.setItemVisible(18, k + 1, true);
                  GameBase.setItemVisible(18, k + 4, true);
                  int unitType;
                  String name;
                  // Option 26 stands for a city and is labelled with text 1493.
                  if ((unitType = getOption(2, k)) == 26)
                  {
                    name = MathUtil.getText(1493).toUpperCase();
                  }
                  else
                  {
                    name = MathUtil.getText(unitNameId(1, unitType, true)).toUpperCase();
                  }
                  GameBase.setItemFrame(18, k + 11, unitType);
                  GameBase.setItemText(18, k + 4, name);
                }
                else
                {
                  GameBase.setItemVisible(18, k + 11, false);
                  GameBase.setItemVisible(18, k + 8, false);
                  GameBase.setItemVisible(18, k + 1, false);
                  GameBase.setItemVisible(18, k + 4, false);
                }
              }
              prepareOptions(2);
              activateSlot(18);
            }
          }
          else if (MathUtil.isTapped())
          {
            aN();
          }
          // screen edges the touch point is close to
          scrollEdges = 0;
          // Bits mark which 30-pixel edge band the touch is in. A touch at (300, 20) sets 4 and 8,
          // giving 12.
          if (MathUtil.touchX <= 30)
          {
            scrollEdges |= 2;
          }
          if (MathUtil.touchX >= 290)
          {
            scrollEdges |= 4;
          }
          if (MathUtil.touchY <= 30)
          {
            scrollEdges |= 8;
          }
          if (MathUtil.touchY >= 210)
          {
            scrollEdges |= 0x10;
          }
          if (menusEnabled && slotClicked && clickedSlot == 29)
          {
            new StringBuffer().append("SSSSSSSSSSSSSSSSSSSSSSSSSSSS===").append(clickedItem);
            hideUnitMenu();
            hideTooltip();
            GameBase.selectItem(29, 0);
            // Slot 29 values: 4 selects the next idle unit, 6 ends the turn, 2 and 10 open screens
            // 20 and 23, and 8 resets orders and starts automatic moves.
            if (GameBase.selectedValue == 4)
            {
              Unit unit;
              if ((unit = nextIdleUnit()) != null)
              {
                deselect();
                selectUnit(unit);
                centerOn(unit, false);
              }
              resetSlotFocus(30, 1);
            }
            else if (GameBase.selectedValue == 6)
            {
              endTurn();
              resetSlotFocus(30, 1);
            }
            else if (GameBase.selectedValue == 2)
            {
              saveMenuState();
              openScreen(20, false, true);
              resetSlotFocus(30, 1);
            }
            else if (GameBase.selectedValue == 10)
            {
              saveMenuState();
              openScreen(23, false, true);
              resetSlotFocus(30, 1);
            }
            else if (GameBase.selectedValue == 8)
            {
              closeUnitMenu();
              resetOrders();
              deselect();
              startAutoMove();
              resetSlotFocus(30, 1);
            }
          }
          // Animations, units and messages advance every frame in which no menu or overview is
          // open, whether or not input arrived.
          updateAnimations(frameTime);
          updateUnits();
          updateMessages(frameTime);
          // A click on the active action popup. Popup 24 checks whether the path ends in hostile
          // territory: if so it opens diplomacy dialog 20, otherwise it calls showPathBlocked.
          if (clickedSlot == popupSlot && popupSlot != -1 && slotClicked)
          {
            if (popupSlot == 24)
            {
              hideTooltip();
              if (pathList.size() != 0)
              {
                Tile last;
                if ((last = (Tile) pathList.get(pathList.size() - 1)).getOwner() != -1 && last.getOwner() != humanPlayer
                    && !isAllied(humanPlayer, last.getOwner()))
                {
                  diplomacyTarget = last.getOwner();
                  pendingUnit = null;
                  saveMenuState();
                  openDialog(20, 4);
                }
                else
                {
                  showPathBlocked();
                }
              }
            }
            else
            {
              GameBase.activateItem(clickedSlot, clickedItem);
              int action = GameBase.selectedValue;
              hideTooltip();
              // Every action except 11 needs a selected unit, and each one acts on the cell stored
              // in dragStartX and dragStartY.
              if (selectedUnit != null || action == 11)
              {
                switch (action)
                {
                case 8:
                  {
                    Unit unit;
                    int owner = (unit = getTile(dragStartX, dragStartY).getUnit(0)).getStat(0);
                    // Option 8 on a non-allied owner opens diplomacy with that owner and the unit;
                    // with an ally it shows the unit's info instead.
                    if (!isAllied(humanPlayer, owner))
                    {
                      diplomacyTarget = owner;
                      pendingUnit = unit;
                      openDialog(20, 4);
                      showAdvice(21, true);
                      break;
                    }
                    if (unit != null)
                    {
                      showUnitInfo(unit);
                    }
                    break;
                  }
                case 9:
                  attackAt(dragStartX, dragStartY);
                  break;
                case 10:
                  improveAt(dragStartX, dragStartY);
                  break;
                case 11:
                  {
                    Tile tile;
                    // Option 11 selects the nation owning the tapped tile and opens its info page.
                    selectNation((tile = getTile(dragStartX, dragStartY)).getOwner());
                    openInfoPage(cityTotal, infoPageFor(cityTotal));
                    playSound(27);
                    break;
                  }
                case 12:
                  improveAt(dragStartX, dragStartY);
                  break;
                default:
                  break;
                }
              }
            }
          }
          if (clickedSlot == 18 && slotClicked)
          {
            GameBase.activateItem(clickedSlot, clickedItem);
            int choiceValue = GameBase.selectedValue;
            hideUnitMenu();
            switch (choiceValue)
            {
            // Choosing the city entry (26) opens the land stack on that cell.
            case 26:
              openStack(dragStartX, dragStartY, true, 0);
              break;
            default:
              {
                // A temporary unit of the chosen type is created only to learn whether it is a
                // land unit. The stack entry index is clickedItem - 8 when several targets
                // compete, and 0 otherwise.
                boolean landUnit = createUnit(1, 4, choiceValue, false).isLandUnit();
                int entry = 0;
                if (hasMultipleTargets(dragStartX, dragStartY, true) || hasMultipleTargets(dragStartX, dragStartY, false))
                {
                  entry = clickedItem - 8;
                }
                openStackEntry(dragStartX, dragStartY, landUnit, entry, 1);
                break;
              }
            }
          }
          if (clickedSlot == 28 && slotClicked)
          {
            // Stage 1 builds the order list for a unit without orders, unchecks the last entry and
            // moves to stage 2 only if at least one order exists. In stage 2, items 19 to 24 apply
            // an order and anything else cancels.
            if (orderStage == 1)
            {
              if (!selectedUnit.hasOrders())
              {
                buildOrders();
                int last = optionCount(0) - 1;
                // Each order takes three items. With three orders the last index is 2, so item 8
                // is unchecked.
                if (last >= 0) GameBase.setItemChecked(28, last * 3 + 2, false);
                setOrderMenu(true);
                if (last >= 0)
                {
                  orderStage = 2;
                }
              }
            }
            else if (orderStage == 2)
            {
              if (clickedItem >= 19 && clickedItem <= 24)
              {
                GameBase.selectItem(clickedSlot, clickedItem);
                applyOrder(GameBase.selectedValue);
              }
              else
              {
                cancelOrder();
              }
            }
            resetSlotFocus(42, 1);
            hideTooltip();
          }
          // While the order menu sits in stage 1 and is not held, item 4 stays hidden and the menu
          // stays collapsed.
          if (GameBase.isSlotActive(28) && orderStage == 1 && !orderHeld)
          {
            GameBase.setItemVisible(28, 4, false);
            setOrderMenu(false);
          }
          if (clickedSlot == 21 && slotClicked)
          {
            resetSlotFocus(30, 1);
            boolean listEmptied = false;
            boolean jumpToEntry = false;
            boolean selectEntry = false;
            GameBase.selectItem(clickedSlot, clickedItem);
            int item;
            // Items pair into list types as (item - 1) / 2. Items 1 and 2 give type 0, item 3
            // gives 1, item 13 gives 6, and item 19 gives 9.
            int listType = ((item = GameBase.selectedValue) - 1) / 2;
            switch (item)
            {
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 15:
            case 17:
            case 21:
            case 23:
              jumpToEntry = true;
              break;
            case 13:
              selectEntry = true;
              jumpToEntry = true;
              break;
            case 19:
              saveMenuState();
              openScreen(22, false, true);
              refreshList(listType);
              break;
            default:
              break;
            }
            if (jumpToEntry)
            {
              hideTooltip();
              int list = listIndex(listType);
              // The most recent entry, at the end of the list, is focused and removed. Type 1
              // lists hold tiles; the others hold units, and item 13 also selects the unit.
              int size = unitLists[list].size();
              int col = -1;
              int row = -1;
              if (listType == 1)
              {
                Tile tile;
                if ((tile = (Tile) unitLists[list].get(size - 1)) != null)
                {
                  col = tile.col;
                  row = tile.row;
                  focusTile(tile.col, tile.row, false);
                  unitLists[list].remove(tile);
                  if (size == 1)
                  {
                    listEmptied = true;
                  }
                }
                else
                {
                  listEmptied = true;
                }
              }
              else
              {
                Unit unit;
                if ((unit = (Unit) unitLists[list].get(size - 1)) != null)
                {
                  col = unit.col;
                  row = unit.row;
                  scrollToCell(unit.col, unit.row, 160, 120, false, true, false);
                  unitLists[list].remove(unit);
                  if (size == 1)
                  {
                    listEmptied = true;
                  }
                  if (selectEntry)
                  {
                    deselect();
                    selectUnit(unit);
                    centerOnSelection();
                  }
                }
                else
                {
                  listEmptied = true;
                }
              }
              if (col != -1)
              {
                queueEffect(col, row, 3, true);
              }
            }
            // When the list runs out, an effect plays at the item's position and the list is
            // refreshed.
            if (listEmptied)
            {
              GameBase.selectItem(clickedSlot, clickedItem);
              spawnEffect(tileSprites[50], 0, 1, GameBase.itemX, GameBase.itemY, 1);
              refreshList(listType);
            }
            hoverItem = -1;
          }
          // Turn and AI logic run after all input for the frame has been handled.
          updateTurn();
          updateAi();
          updateCursor();
          // The mid-frame map redraw happens only during blink-on periods.
          if (blinkOn)
          {
            drawMap(false);
          }
          be();
          bf();
          if (isSlotShown(12))
          {
            updateVisibility();
          }
          refreshSlots();
          checkVictory();
          // A pending notice ends the frame early, with dialog 21 open.
          if (noticePending)
          {
            noticePending = false;
            openDialog(21, 4);
            resetSlotFocus(54, 1);
            return;
          }
          // While slot 35 is shown, the frame switches to screen 32 and stops.
          if (isSlotShown(35))
          {
            openScreen(32, false, true);
            return;
          }
          break;
        }
        // Reached only when a menu or the overview is open, so the input block above was skipped;
        // the map is still drawn, and slot 29 stays disabled under an open menu.
        drawMap(false);
        if (isMenuOpen())
        {
          disableSlot(29);
        }
        return;
      }
    case 3:
      // The overlay is painted after the map so it appears on top.
      paint(MathUtil.graphics);
      paintOverlay(MathUtil.graphics);
      return;
    default:
      break;
    }
  }
}
