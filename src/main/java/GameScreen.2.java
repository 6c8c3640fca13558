/*
 * Runs one frame of game-screen logic and the economy numbers behind it, all through static state
 * shared by these methods. update() first matches pointer input against the items of kind-4 slots,
 * then counts down per-screen timers and sends scene events to the focused screen. After that it
 * advances every slot's state machine and follows the player's volume. A queued screen switch is
 * applied last, so it only takes effect on the next frame's events. updateEconomy() combines unit
 * sums, unhappiness and upkeep into money and thresholdAccum, and computeHappinessLevel() maps
 * thresholdAccum to a level.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameBase {
  private static boolean volumeChecked;

  private static int frameTime;

  private static int happinessBonus;

  /**
   * Id of the current screen, passed to onSceneEvent and matched against timerScreen; -1 until the
   * first switch.
   */
  public static int focusedIndex = -1;

  /**
   * Screen switch queued for the end of the frame; -1 means nothing is queued.
   */
  private static int pendingState = -1;

  public static int prevFocusedIndex = -1;

  private static boolean pendingEnter;

  private static boolean pendingCleanup;

  private static int historyIndex;

  /**
   * Ring of the last five screens, indexed by historyIndex % 5, so going back further than five
   * screens reads overwritten entries.
   */
  private static int[] stateHistory = new int[5];

  private static int[] uiPanelFlags = new int[20];

  private static int screenFlags;

  public static short[] score;

  private static short[] yearTable = { -4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040 };

  private static short[] stepTable = { 100, 200, 300, 400, 500, 600, 700 };

  private static boolean gamePaused;

  private static ObjectList mapObjects = new ObjectList();

  public static Unit unit = null;

  public static Sound[] SFX = new Sound[5];

  private static boolean soundLoopRunning = false;

  private static boolean mapLoaded = false;

  public static short[] itemRect = new short[4];

  public static int currentLevel;

  private static int canMoveNow;

  public static int thresholdAccum;

  public static int happinessLevel;

  private static int weightSum;

  private static int upkeepRelief;

  public static int money;

  private static int expenses;

  private static int incomeTotal;

  private static int interestCounter;

  public static int credits;

  private static boolean suspended;

  private static boolean overlayShown = false;

  private static byte[] levelData;

  private static short[] valueTable;

  private static short[] bonusTable;

  /**
   * The timer arrays share one index: ms left, the screen it runs on (-1 for any screen), a
   * running flag, and an expired flag that stays true for a single frame.
   */
  private static long[] timerRemaining = new long[7];

  private static int[] timerScreen = new int[7];

  private static boolean[] timerRunning = new boolean[7];

  private static boolean[] timerExpired = new boolean[7];

  private static final byte[] DUST_PARTICLE_RAND = { 0, 0, 7, 14, 6, 12, 5, 10, 12, 24, 11, 22, 10, 20, 13, 36, 9, 18, 8, 16, 2, 4, 4, 8, 14, 26, 3, 6, 1, 2 };

  private static byte[] dustParticleRand;

  private static ObjectList glowEffects = new ObjectList();

  private static ObjectList projectiles = new ObjectList();

  private static boolean showTip;

  private static boolean tipFrameCounter;

  private static boolean setPaidFrames;

  private static int[] flag;

  private static short[] slotX;

  private static short[] slotY;

  private static boolean[] slotEnabled;

  private static boolean slotsSettled;

  private static boolean preventPause;

  private static boolean exitPending;

  private static boolean quickTap;

  private static boolean dragEnabled;

  private static boolean handlePointerReleased;

  private static long pointerLastPressed;

  private static int pressedSlot;

  private static int pressedItem;

  private static int tappedSlot;

  private static int tappedItem;

  private static byte[] flagBytes;

  private static byte[] stateBytes;

  private static int pendingLevel;

  private static boolean volumeEnabled;

  private static int volumeLevelSet;

  private static int volumeLevelCurrent;

  public final void update() {
    try {
      // frameTime keeps this frame's delta for the tickSlot loop further down.
      int dt = frameTime = Engine.frameTime;
      for (int i = 0; i < 5; i++) { if (SFX != null && SFX[i] != null) SFX[i].update(dt); }
      // quickTap is set on pointer release below and cleared here, so it lasts one frame.
      if (quickTap || exitPending) quickTap = false;
      for (int n = 0; n < entityTypes.length; n++) {
        // Items are scanned from the highest index down and the first match breaks out, so the
        // higher index wins where item rectangles overlap.
        if (kindTable(n) == 4 && slotsSettled && !preventPause && entityActive[n]) {
          int itemCount = GameBase.getItemCount(n);
          short x = entityX[n];
          short y = entityY[n];
          for (int i = itemCount - 1; i >= 0; i--) {
            GameBase.selectItem(n, i);
            if (GameBase.itemVisible&&GameBase.itemEnabled) {
              getSlotBounds(n, i, itemRect, x, y);
              // On a new hit the previously tapped item gets its command first, then focus moves
              // to the hit item and it becomes both pressed and tapped.
              if ((pollRect(itemRect, 0) || checkRect(itemRect, 0))) {
                if ((tappedSlot == n && tappedItem == i)) break;
                sendSlotCommand(tappedSlot, tappedItem);
                GameBase.setItemFocus(n, i, true);
                pressedSlot = n;
                pressedItem = i;
                tappedSlot = n;
                tappedItem = i;
                dragEnabled = true;
                handlePointerReleased = true;
                break;
              }
              // Once the pointer leaves or is no longer held, the pressed item's command is sent
              // and the press time is stored for the quick-tap check.
              if ((tappedSlot == n && tappedItem == i)) {
                // Keep the focus while the pointer is still held inside the item
                if (isRectHeld(itemRect, 0) && Engine.pointerInRect(4, itemRect[0], itemRect[1], itemRect[2], itemRect[3])) continue;
                pointerLastPressed = System.currentTimeMillis();
                sendSlotCommand(pressedSlot, pressedItem);
                handlePointerReleased = false;
                tappedSlot = -1;
                tappedItem = -1;
                break;
              } 
            } 
          } 
        } 
      } 
      if (Engine.pointerPressed() && (focusedIndex == 8 || focusedIndex == 25)) preventPause = !dragEnabled;
      // A release counts as a quick tap when it comes under 100 ms after pointerLastPressed and
      // strictly inside 0..320 by 0..240.
      if (Engine.pointerReleased()) { if ((System.currentTimeMillis() - pointerLastPressed) < 100L && Engine.pointerX > 0 && Engine.pointerX < 320 && Engine.pointerY > 0 && Engine.pointerY < 240) quickTap = true; if (preventPause) preventPause = false; }
      if (pendingEnter) { onSceneEvent(focusedIndex, 0); pendingEnter = false; }
      // Example: 30 ms left and dt 50 gives -20, which is clamped to 0 and flagged expired for
      // this frame only.
      for (int t = 0; t < 7; t++) {
        timerExpired[t] = false;
        if ((timerScreen[t] == focusedIndex || timerScreen[t] == -1) && timerRunning[t] && timerRemaining[t] > 0L) {
          timerRemaining[t] -= dt;
          if (timerRemaining[t] <= 0L) { timerExpired[t] = true; timerRemaining[t] = 0L; }
        } 
      } 
      // Each frame sends events in the order 0 (when pendingEnter is set), 2, 3, then 1 (when
      // pendingCleanup is set).
      onSceneEvent(focusedIndex, 2);
      onSceneEvent(focusedIndex, 3);
      if (pendingCleanup) { onSceneEvent(focusedIndex, 1); pendingCleanup = false; }
      // exitPending is raised when a kind-6 slot settles and is consumed here on the following
      // frame.
      if (exitPending) {
        exitPending = false;
        handlePointerReleased = false;
        slotsSettled = true;
      } 
      boolean allSettled = true;
      for (int i = 0; i < entityTypes.length; i++) {
        if (kindTable(i) != 0) {
          GameBase.updateSlot(i);
          if (GameBase.isSlotSettled(i)) {
            // When a slot settles, kind 3 moves to 4 and marks the slots settled, kind 6 moves to
            // 7 and raises exitPending, and kind 7 resets to 0.
            if (kindTable(i) == 3) {
              setSlotState(i, 4);
              slotsSettled = true;
            } else if (kindTable(i) == 6) {
              exitPending = true;
              setSlotState(i, 7);
            } else if (kindTable(i) == 7) {
              setSlotState(i, 0);
            } 
          } 
        } 
        // slotsSettled turns true only once every slot reports settled in the same frame.
        if (!slotsSettled && !GameBase.isSlotSettled(i)) allSettled = false;
      } 
      if (!slotsSettled) slotsSettled = allSettled;
      for (int i = 0; i < entityTypes.length; i++) { if (kindTable(i) == 4) GameBase.tickSlot(i, frameTime); }
      if (Engine.pointerReleased()) dragEnabled = false;
      // Follow changes of the player's volume and store the new level
      if (volumeEnabled&&!volumeChecked) { if (focusedIndex!=3&&flagBytes != null&&flagBytes[122]!=2) { try { Controllable ctrl; if ((ctrl=Sound.getPlayer(0)) != null) { int vol = ((VolumeControl) ctrl.getControl("VolumeControl")).getLevel(); if (vol < 1) vol = 1; if (volumeLevelCurrent != vol) { volumeLevelCurrent = vol; if (vol > 95) vol = 100; else if (vol < 1) vol = 1; volumeLevelSet = vol; saveSysRecord(); } } } catch (Exception r) {}; Sound.refresh(); } }
      // Runs after this frame's scene events, so the new screen gets its events on the next frame.
      applyPendingState();
      for (int i = 0; i < uiPanelFlags.length; i++) { if (uiPanelFlags[i] > 0) uiPanelFlags[i] = 0; }
    } catch (Throwable u) {
      u.printStackTrace();
    }

  }

  /**
   * Updates map objects, glow effects and projectiles in that order, after clearing
   * Unit.frameFlag. When slot 9 is present and a unit is held, that unit is queued for action 47
   * with effect 6, removed, and the status panel is refreshed.
   */
  private static void updateObjs(int dt) {
    Unit.frameFlag = false;
    for (int i = 0; i < mapObjects.count; i++) {
      ((Unit) mapObjects.items[i]).update(dt);
    }
    for (int i = 0; i < glowEffects.count; i++) {
      ((Unit) glowEffects.items[i]).update(dt);
    }
    for (int i = 0; i < projectiles.count; i++) {
      ((Unit) projectiles.items[i]).update(dt);
    }
    if (hasSlot(9) && unit != null) { queueAction(47, 1); queueEffect(unit.x, unit.y, 6, true); removeUnit(unit, true, true); updateStatusPanel(true); }
  }

  /**
   * flagChange adds one period of net income before the clamp. Example: money 99990 plus net 20
   * gives 100010, which is capped to 99999, and a negative balance is raised to 0.
   */
  static void updateEconomy(boolean flagChange, boolean triggerReward) {
    if (flagChange) { recalcIncome(); money += incomeTotal - expenses; }
    if (triggerReward && pendingLevel!=-1) credits += sumUnitValues(currentLevel, 19);
    // Capped at 999 whatever the unit sum is.
    interestCounter = Engine.min(sumUnitValues(currentLevel, 23), 999);
    weightSum = sumWeights(currentLevel);
    int newValue = sumUnitValues(currentLevel, 2);
    int unhappy = calcUnhappy();
    int upkeep = calcUpkeep(currentLevel) - upkeepRelief;
    // Positive terms are unit value, weights and the bonus; unhappiness and upkeep reduced by
    // relief are subtracted.
    thresholdAccum = newValue + weightSum + happinessBonus - unhappy - upkeep;
    money = Engine.min(Engine.max(0, money), 99999);
    // Only the panel refresh happens here; happinessLevel itself changes only in
    // updateHappinessLevel.
    if (computeHappinessLevel() != happinessLevel) updateStatusPanel(true);
  }

  public static void recalcIncome() {
    // Income is the sum of stats 15 and 16 over the current level's units.
    incomeTotal = (incomeTotal = sumUnitValues(currentLevel, 15)) + sumUnitValues(currentLevel, 16);
    // Expenses are the time bonus plus the unit bonus plus a tenth of the total value, using
    // integer division.
    expenses = (expenses = (expenses = calcTimeBonus()) + calcUnitBonus()) + calcTotalValue() / 10; }

  private static int calcUnhappy() {
    // Two points per unit. With unlock 1, each active idle player unit takes one back, so the
    // result can go negative.
    int unhappy = 2 * countUnitsOf(currentLevel);
    if (isUnlocked(1)) {
      for (int i = 0; i < mapObjects.count; i++) {
        Unit u;
        if (isPlayerUnit(u = (Unit) mapObjects.items[i]) && u.isActive() && u.isIdle()) {
          unhappy--;
        }
      }
    }
    return unhappy;
  }

  /**
   * Sums stat 1 over active units owned by level with kind not 0, then halves it. Example: 41
   * halves to 20, and with unlock 4 on the current level 20 + (-500/100) gives 15.
   */
  private static int calcUpkeep(int level) {
    int upkeep = 0;
    for (int i = 0; i < mapObjects.count; i++) {
      Unit u;
      if ((u = (Unit) mapObjects.items[i]).isActive() && u.getOwner() == level && u.kind != 0) {
        upkeep += u.getStat(1);
      }
    }
    int halfUpkeep = upkeep / 2;
    if (level == currentLevel && isUnlocked(4)) {
      halfUpkeep += halfUpkeep * -25 / 100;
    }
    return halfUpkeep;
  }

  private static void updateHappinessLevel() {
    happinessLevel=computeHappinessLevel();
  }

  /**
   * Bands: 11 and above gives 1, 0..10 gives 0, -9..-1 gives 2, -19..-10 gives 3, and -20 or less
   * gives 4. Example: -10 fails > -10 but passes > -20, so the level is 3.
   */
  private static int computeHappinessLevel() {
    int level;
    if (thresholdAccum >= 11) {
      level = 1;
    } else if (thresholdAccum >= 0) {
      level = 0;
    } else if (thresholdAccum > -10) {
      level = 2;
    } else if (thresholdAccum > -20) {
      level = 3;
    } else {
      level = 4;
    }
    return level;
  }

  private static void applyPendingState() {
    if (pendingState != -1) {
      // State 0 goes back through the history; any other state is pushed onto it
      if (pendingState == 0 && historyIndex > 0) {
        historyIndex--;
        focusedIndex = stateHistory[historyIndex % 5];
      } else {
        stateHistory[historyIndex % 5] = focusedIndex;
        historyIndex++;
        focusedIndex = pendingState;
      }
      pendingState = -1;
      // screenFlags is rebuilt on every switch, so bit 8 holds only while one of the listed screens is
      // focused.
      screenFlags = 0;
      switch (focusedIndex) {
      case 1:
      case 2:
      case 4:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 19:
      case 23:
      case 27:
      case 33:
        screenFlags |= 8;
        break;
      default:
        break;
      }
    }
  }

  /**
   * Queues a switch through setState, with both flags true.
   */
  private static void setPendingState(int state) { setState(state, true, true); }

  /**
   * Always requests state 0, passing enter on to setState.
   */
  private static void resetState(boolean cleanup, boolean enter) { setState(0, true, enter); }
}
