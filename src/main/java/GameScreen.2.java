import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameBase {
  private static boolean volumeChecked;

  private static int pauseFrames;

  private static int delta1;

  public static int focusedIndex = -1;

  private static int pendingState = -1;

  public static int prevFocusedIndex = -1;

  private static boolean pendingEnter;

  private static boolean pendingCleanup;

  private static int paletteIndex;

  private static int[] stateHistory = new int[5];

  private static int[] uiPanelFlags = new int[20];

  private static int intTab;

  public static short[] score;

  private static short[] yearTable = { -4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040 };

  private static short[] stepTable = { 100, 200, 300, 400, 500, 600, 700 };

  private static boolean gamePaused;

  private static ObjectList mapObjects = new ObjectList();

  public static Unit unit = null;

  public static Sound[] SFX = new Sound[5];

  private static boolean soundLoopRunning = false;

  private static boolean mapLoaded = false;

  public static short[] CYC_RECT = new short[4];

  public static int currentLevel;

  private static int canMoveNow;

  public static int thresholdAccum;

  public static int happinessLevel;

  private static int delta0;

  private static int delta2;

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

  private static long[] unit_transformTimerMax = new long[7];

  private static int[] unit_transformTypeTemp = new int[7];

  private static boolean[] unit_onAttackTemp = new boolean[7];

  private static boolean[] unit_isTransformedTemp = new boolean[7];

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

  private static boolean flagShow;

  private static boolean preventPause;

  private static boolean exitPending;

  private static boolean dontReadCollision;

  private static boolean dragEnabled;

  private static boolean handlePointerReleased;

  private static long pointerLastPressed;

  private static int pressWasX;

  private static int pressWasY;

  private static int cycTapX;

  private static int cycTapY;

  private static byte[] flagBytes;

  private static byte[] stateBytes;

  private static int pendingLevel;

  private static boolean volumeEnabled;

  private static int volumeLevelSet;

  private static int volumeLevelCurrent;

  public final void update() {
    try {
      int pauseDeltaTime = pauseFrames = Engine.frameTime;
      for (int i = 0; i < 5; i++) { if (SFX != null && SFX[i] != null) SFX[i].update(pauseDeltaTime); }
      // A quick-tap flag set on release lives only until the start of the next frame.
      if (dontReadCollision || exitPending) dontReadCollision = false;
      for (int n = 0; n < entityTypes.length; n++) {
        if (kindTable(n) == 4 && flagShow && !preventPause && entityActive[n]) {
          int o = n;
          int p = GameBase.getItemCount(n);
          short x = entityX[o];
          short y = entityY[o];
          // Items are tested from the last index down and the first hit ends the scan, so later
          // items win overlaps.
          for (int i = p - 1; i >= 0; i--) {
            GameBase.selectItem(o, i);
            boolean ss;
            if ((ss = (GameBase.itemVisible&&GameBase.itemEnabled)) == true) {
              getSlotBounds(o, i, CYC_RECT, x, y);
              if ((pollRect(CYC_RECT, 0) || checkRect(CYC_RECT, 0))) {
                if ((cycTapX == o && cycTapY == i)) break;
                // The previously tapped item gets its command before focus moves to the new one.
                sendSlotCommand(cycTapX, cycTapY);
                int r = i;
                int c = o;
                int cyc_oX = r;
                GameBase.setItemFocus(o, cyc_oX, true);
                pressWasX = c;
                pressWasY = r;
                cycTapX = c;
                cycTapY = r;
                dragEnabled = true;
                handlePointerReleased = true;
                break;
              }
              if ((cycTapX == o && cycTapY == i)) {
                // Keep the focus while the pointer is still held inside the item
                if (isRectHeld(CYC_RECT, 0) && Engine.pointerInRect(4, CYC_RECT[0], CYC_RECT[1], CYC_RECT[2], CYC_RECT[3])) continue;
                pointerLastPressed = System.currentTimeMillis();
                // Fires on release outside the item, then clears the tap so it cannot repeat.
                sendSlotCommand(pressWasX, pressWasY);
                handlePointerReleased = false;
                cycTapX = -1;
                cycTapY = -1;
                break;
              } 
            } 
          } 
        } 
      } 
      // On screens 8 and 25 a press blocks pausing unless an item drag is active.
      if (Engine.pointerPressed() && (focusedIndex == 8 || focusedIndex == 25)) preventPause = !dragEnabled;
      // A release within 100 ms of the last item command, strictly inside the 320x240 area, counts
      // as a quick tap.
      if (Engine.pointerReleased()) { if ((System.currentTimeMillis() - pointerLastPressed) < 100L && Engine.pointerX > 0 && Engine.pointerX < 320 && Engine.pointerY > 0 && Engine.pointerY < 240) dontReadCollision = true; if (preventPause) preventPause = false; }
      if (pendingEnter) { onSceneEvent(focusedIndex, 0); pendingEnter = false; }
      int dt = pauseDeltaTime;
      for (int unit_i = 0; unit_i < 7; unit_i++) {
        unit_isTransformedTemp[unit_i] = false;
        // Timers tick only while their screen is focused or they are bound to -1, and the expired
        // flag stays true for one frame.
        if ((unit_transformTypeTemp[unit_i] == focusedIndex || unit_transformTypeTemp[unit_i] == -1) && unit_onAttackTemp[unit_i] && unit_transformTimerMax[unit_i] > 0L) {
          unit_transformTimerMax[unit_i] -= dt;
          if (unit_transformTimerMax[unit_i] <= 0L) { unit_isTransformedTemp[unit_i] = true; unit_transformTimerMax[unit_i] = 0L; }
        } 
      } 
      onSceneEvent(focusedIndex, 2);
      onSceneEvent(focusedIndex, 3);
      // Runs after events 2 and 3, so a state set during them gets its cleanup on the old screen
      // this frame.
      if (pendingCleanup) { onSceneEvent(focusedIndex, 1); pendingCleanup = false; }
      if (exitPending) {
        exitPending = false;
        handlePointerReleased = false;
        flagShow = true;
      } 
      boolean q = true;
      for (int i3 = 0; i3 < entityTypes.length; i3++) {
        if (kindTable(i3) != 0) {
          GameBase.updateSlot(i3);
          if (GameBase.isSlotSettled(i3)) {
            if (kindTable(i3) == 3) {
              setSlotState(i3, 4);
              flagShow = true;
            } else if (kindTable(i3) == 6) {
              exitPending = true;
              setSlotState(i3, 7);
            } else if (kindTable(i3) == 7) {
              setSlotState(i3, 0);
            } 
          } 
        } 
        // flagShow turns true only once every slot reports settled in the same frame.
        if (!flagShow && !GameBase.isSlotSettled(i3)) q = false;
      } 
      if (!flagShow) flagShow = q;
      for (int i4 = 0; i4 < entityTypes.length; i4++) { if (kindTable(i4) == 4) GameBase.tickSlot(i4, pauseFrames); }
      if (Engine.pointerReleased()) dragEnabled = false;
      // Follow changes of the player's volume and store the new level
      if (volumeEnabled&&!volumeChecked) { if (focusedIndex!=3&&flagBytes != null&&flagBytes[122]!=2) { try { Controllable ctrl; if ((ctrl=Sound.getPlayer(0)) != null) { int vol = ((VolumeControl) ctrl.getControl("VolumeControl")).getLevel(); if (vol < 1) vol = 1; if (volumeLevelCurrent != vol) { volumeLevelCurrent = vol; if (vol > 95) vol = 100; else if (vol < 1) vol = 1; volumeLevelSet = vol; saveSysRecord(); } } } catch (Exception r) {}; Sound.refresh(); } }
      // The switch lands at the end of the frame; the enter event reaches the new screen on the
      // next update.
      applyPendingState();
      // Positive panel flags are cleared every frame, so they act as one-frame signals.
      for (int i5 = 0; i5 < uiPanelFlags.length; i5++) { if (uiPanelFlags[i5] > 0) uiPanelFlags[i5] = 0; }
    } catch (Throwable u) {
      // Any error ends the frame early, skipping pending state changes until the next update.
      u.printStackTrace();
    }

  }

  private static void updateObjs(int dt) {
    Unit.frameFlag = false;
    for (int i = 0; i < mapObjects.count; i++) {
      Unit ss;
      (ss = (Unit) mapObjects.items[i]).update(dt);
    }
    int dt12 = dt;
    for (int i = 0; i < glowEffects.count; i++) {
      Unit ss;
      (ss = (Unit) glowEffects.items[i]).update(dt12);
    }
    for (int i = 0; i < projectiles.count; i++) {
      Unit ss;
      (ss = (Unit) projectiles.items[i]).update(dt12);
    }
    // Slot 9 removes the current unit with an effect at its position.
    if (hasSlot(9) && unit != null) { queueAction(47, 1); queueEffect(unit.x, unit.y, 6, true); removeUnit(unit, true, true); updateStatusPanel(true); }
  }

  static void updateEconomy(boolean flagChange, boolean triggerReward) {
    if (flagChange) { recalcIncome(); money += incomeTotal - expenses; }
    if (triggerReward && pendingLevel!=-1) credits += sumUnitValues(currentLevel, 19);
    interestCounter = Engine.min(sumUnitValues(currentLevel, 23), 999);
    delta0 = sumWeights(currentLevel);
    int newValue = sumUnitValues(currentLevel, 2);
    int temp = calcUnhappy();
    int newValue75 = calcUpkeep(currentLevel) - delta2;
    thresholdAccum = newValue + delta0 + delta1 - temp - newValue75;
    // Money is clamped to 0..99999 after income is applied, so debt never carries over.
    money = Engine.min(money = Engine.max(0, money), 99999);
    int normalizedTemp;
    // Only redraws the panel; happinessLevel itself is updated by updateHappinessLevel, so this
    // fires on every call until then.
    if ((normalizedTemp = computeHappinessLevel()) != happinessLevel) updateStatusPanel(true);
  }

  public static void recalcIncome() {
    incomeTotal = (incomeTotal = sumUnitValues(currentLevel, 15)) + sumUnitValues(currentLevel, 16);
    // Expenses are time bonus plus unit bonus plus a tenth of total value, e.g. 30 + 20 + 455 / 10
    // = 95.
    expenses = (expenses = (expenses = calcTimeBonus()) + calcUnitBonus()) + calcTotalValue() / 10; }

  private static int calcUnhappy() {
    // Two per unit, minus one per active idle player unit once unlock 1 is owned.
    int i = 2 * countUnitsOf(currentLevel);
    if (isUnlocked(1)) {
      for (int i4 = 0; i4 < mapObjects.count; i4++) {
        Unit ss;
        if (isPlayerUnit(ss = (Unit) mapObjects.items[i4]) && ss.isActive() && ss.isIdle()) {
          i--;
        }
      }
    }
    return i;
  }

  private static int calcUpkeep(int level) {
    int upkeep = 0;
    for (int i = 0; i < mapObjects.count; i++) {
      Unit ss;
      if ((ss = (Unit) mapObjects.items[i]).isActive() && ss.getOwner() == level && ss.kind != 0) {
        upkeep += ss.getStat(1);
      }
    }
    int i4 = upkeep / 2;
    if (level == currentLevel && isUnlocked(4)) {
      // Integer division truncates toward zero, so upkeep 10 becomes 10 + (-250 / 100) = 8, not
      // 7.5.
      i4 += i4 * -25 / 100;
    }
    return i4;
  }

  private static void updateHappinessLevel() {
    happinessLevel=computeHappinessLevel();
  }

  private static int computeHappinessLevel() {
    int level;
    // The level order is not monotonic: 11 and up gives 1, 0 to 10 gives 0, -1 to -9 gives 2, -10
    // to -19 gives 3, -20 and below gives 4.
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
      if (pendingState == 0 && paletteIndex > 0) {
        paletteIndex--;
        focusedIndex = stateHistory[paletteIndex % 5];
      } else {
        stateHistory[paletteIndex % 5] = focusedIndex;
        paletteIndex++;
        focusedIndex = pendingState;
      }
      pendingState = -1;
      int i = focusedIndex;
      // intTab is rebuilt on every switch, so bit 8 holds only while one of the listed screens is
      // focused.
      intTab = 0;
      switch (i) {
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
        int i11;
        intTab |= (i11 = 8);
        break;
      default:
        break;
      }
    }
  }

  private static void setPendingState(int i) { setState(i, true, true); }

  /**
   * Always targets state 0 with cleanup; only the enter flag is passed through.
   */
  private static void resetState(boolean flag, boolean flag1) { setState(0, true, flag1); }
}
