/**
 * Runs the stage handlers for a top-level menu and three scrollable list screens, each switching
 * on a mode where 0 builds state, 2 handles touch and 3 draws. handleStage's mode 2 sets
 * spriteRowA, rowCount, the text bases and variant before calling enterScreen, and the list
 * handlers read those fields when they set up. The list handlers share one set of static scroll
 * and selection fields (scrollOffset, lastScrollOffset, maxScroll, rowHeight, headerHeight,
 * groupRows, groupOffsets, selectedGroup, selectedRow), so only one list can be active at a time.
 * A touch release that moved the list less than 10 scaled units counts as a tap, and the tapped
 * position is mapped back to a row. The small slot helpers wrap Effect slot 0 and keep activeSlotA
 * and hasMissionA in step with it.
 */
public final class GameScreen extends GameBase {
  public static int selectedIndex = -1;
  public static int previousState = -1;
  private static boolean pendingCleanup;
  private static int barStartY;
  private static int barEndX;
  private static int cursorY;
  private static int edgeLimit;
  private static int innerLimit;
  private static int maxSlotLevel;
  private static int sparkleFrame;
  private static int[] scratchInts;
  private static boolean dirty;
  public static Effect[] soundPlayers = new Effect[5];
  private static boolean hasSaveData = false;
  private static boolean updatesDirty = false;
  private static int animFrame;
  private static boolean pausedA;
  private static boolean needsLayout = false;
  private static boolean pausedB;
  private static int rowSpacing;
  private static int energyLevel;
  private static int scrollOffset;
  private static int lastScrollOffset;
  private static int maxScroll;
  private static int gameMode;
  private static int nextScreen;
  private static boolean aiEnabled;
  private static int[][] groupMembers;
  private static boolean flagF;
  private static boolean flagE;
  private static boolean gameWon;
  private static boolean flagI;
  private static boolean confirmed;
  private static boolean cachedFlag;
  private static boolean gameOver;
  private static boolean bonusPending;
  private static boolean dragCancelled;
  private static int eventType;
  private static int eventKey;
  private static byte[] bytes;
  private static boolean[][] visited;
  public static ObjectList candidateList;
  private static int volumeLevelSet;
  private static boolean hasMissionA;
  private static boolean actionSent;
  private static int activeSlotA;
  private static int spriteRowA;
  private static int nameTextBase;
  private static int descriptionTextBase;
  private static int rowCount;
  private static int rowHeight;
  private static int headerHeight;
  private static int totalHeight;
  private static int selectedRow;
  private static int[][] groupRows;
  private static int[] groupOffsets;
  private static int selectedGroup;
  private static int variant;
  private static int labelCount;
  private static int[] recipeTable;

  /**
   * Plays soundId once through playSoundEffect with the true flag at the current volumeLevelSet.
   * Every tap and cancel in this class calls it with sound 30.
   */
  public static void queueAction(int soundId, int value) {
    playSoundEffect(0, soundId, 1, true, volumeLevelSet);
  }

  /**
   * Behaves like queueAction except that the flag passed to playSoundEffect is false.
   */
  public static void queueSilentAction(int soundId, int value, boolean flag) {
    playSoundEffect(0, soundId, 1, false, volumeLevelSet);
  }

  /**
   * Does nothing while bytes is null or bytes[122] is 2. Slot 0 is reassigned unless
   * isSlotReady(0) is true and the slot already holds target, so repeating the same choice while
   * the slot is busy does not restart it. activeSlotA records target only for option 0, and
   * hasMissionA becomes true for any nonzero option.
   */
  private static void selectOption(int target, int option) {
    if(bytes != null && bytes[122] != 2) {
      if(!isSlotReady(0) || Effect.getSlotUnit(0) != target) {
        resetSlot(0);
        Effect.assignSlot(0, target, option, volumeLevelSet, 0);
        activeSlotA = option == 0 ? target : -1;
        actionSent = true;
        hasMissionA = option != 0;
      }
    }
  }

  /**
   * Returns Effect.isSlotBusy(slot), and treats an exception from that check as busy.
   */
  private static boolean isSlotReady(int slot) {
    boolean busy;
    try {
      busy = Effect.isSlotBusy(slot);
    } catch(Exception e) {
      busy = true;
    }

    return busy;
  }

  /**
   * Besides clearing the slot, this marks activeSlotA empty with -1 and sets hasMissionA to true.
   */
  private static void resetSlot(int slot) {
    Effect.clearSlot(slot);
    activeSlotA = -1;
    hasMissionA = true;
  }

  /**
   * Clears every Effect slot rather than one, and also resets activeSlotA to -1.
   */
  private static void clearSelection2() {
    Effect.clearAll();
    activeSlotA = -1;
  }

  /**
   * Plays tap sound 30 only while MathUtil.ready is false.
   */
  private static void warnIfNotReady() {
    if(!MathUtil.ready) {
      queueAction(30, 1);
    }
  }

  /**
   * Linear search for a row whose entries at index 0 and 1 equal first and second. A second of -1
   * returns false without searching, so -1 never matches, and an empty array also gives false.
   */
  private static boolean containsPair(int[][] pairs, int first, int second) {
    if(second == -1) {
      return false;
    }
    for(int i = 0; i < pairs.length; i++) {
      if(pairs[i][0] == first && pairs[i][1] == second) {
        return true;
      }
    }

    return false;
  }

  /**
   * Mode 0 picks the scene to play, and mode 2 reacts to a cancel and to a chosen entry. Mode 1
   * and any other value do nothing.
   */
  private static void handleStage(int mode) {
    switch(mode) {
      case 0: {
        // Without save data scene 18 plays. Returning from state 30 in game mode 20 rebuilds the
        // cell list before scene 16, and returning from state 14 plays no scene.
        if(!hasSaveData) {
          playScene(18);
        } else if(gameMode == 20 && previousState == 30) {
          updatesDirty = false;
          nextScreen = 13;
          buildCellList(false);
          refreshCellInfo();
          playScene(16);
        } else {
          if(previousState != 14) {
            playScene(16);
          }
        }
        // These two lines run after every branch above. The false set earlier therefore holds only
        // while buildCellList and refreshCellInfo run.
        startSlot(48, 2);
        updatesDirty = true;
        break;
      }
      case 1:
      default:
        break;
      case 2:
        // A cancel on widget 48 plays the sound and clears its flags without returning, so a
        // pending bonus is still handled in the same call.
        if(dragCancelled && eventType == 48) {
          queueAction(30, 1);
          resetSlotFlags(48, false);
        }
        // For key 0 the names run from 583 to 599 and the descriptions start at 600, right after
        // them. Key 1 likewise gives 617 to 639, then 640. Keys 2 and 3 set variant 1 or 3 for
        // screen 29, and each key returns at once.
        if(bonusPending) {
          switch(eventKey) {
            case 0: {
              spriteRowA = 17;
              rowCount = 17;
              nameTextBase = 583;
              descriptionTextBase = 600;
              enterScreen(28, true, true);
              return;
            }
            case 1: {
              spriteRowA = 18;
              rowCount = 23;
              nameTextBase = 617;
              descriptionTextBase = 640;
              enterScreen(28, true, true);
              return;
            }
            case 2: {
              spriteRowA = 70;
              descriptionTextBase = 1154;
              variant = 1;
              enterScreen(29, true, true);
              return;
            }
            case 3: {
              spriteRowA = 71;
              descriptionTextBase = 1128;
              variant = 3;
              enterScreen(29, true, true);
              return;
            }
            case 4: {
              enterScreen(30, true, true);
              return;
            }
            case 5: {
              enterScreen(31, true, true);
              return;
            }
            // Any other key goes to screen 14 when save data exists and to screen 4 otherwise, and
            // clears updatesDirty.
            default: {
              enterScreen(hasSaveData ? 14 : 4, true, true);
              updatesDirty = false;
              break;
            }
          }
        }
        break;
    }

  }

  /**
   * Shows one flat list of rowCount rows, drawn from widget 50 inside area 12 of widget 49, plus a
   * second scroller kept in GameBase.scrollPos for area 6.
   */
  private static void handleGroupPanel(int mode) {
    switch(mode) {
      case 0:
        restoreSlotState();
        GameBase.setSpriteId(49, 3, spriteRowA);
        startSlot(49, 4);
        GameBase.loadWidgetMetric(49, 12);
        totalHeight = GameBase.lastValue;
        GameBase.loadWidgetMetric(50, 1);
        rowHeight = GameBase.lastValue;
        scrollOffset = 0;
        // With totalHeight 400, rowCount 17 and rowHeight 20 this gives 400 - 340 = 60. A list
        // taller than the area gives 0, and the scrollbar percent then stays 0.
        maxScroll = MathUtil.maxOf(0, totalHeight - rowCount * rowHeight);
        selectedRow = 0;
        updateHeaderSprites();
      // Setup in case 0 falls through to here and stops at this break.
      case 1:
      default:
        break;
      case 2:
        GameBase.loadWidgetMetric(49, 6);
        if(MathUtil.inRect(GameBase.regionX, GameBase.regionY, GameBase.regionW, GameBase.lastValue) && MathUtil.isTouchHeld()) {
          // Each frame a held touch moves scrollPos one step, whatever the drag distance. Dragging
          // up raises it and dragging down lowers it. It stays between 0 and scrollMax - 18, so a
          // scrollMax of 30 caps it at 12.
          if(MathUtil.touchY - MathUtil.touchStartY < 0 && GameBase.scrollPos + 1 <= GameBase.scrollMax - 18) {
            ++GameBase.scrollPos;
          }

          if(MathUtil.touchY - MathUtil.touchStartY > 0 && GameBase.scrollPos > 0) {
            --GameBase.scrollPos;
          }
        }

        updateHeaderSprites();
        GameBase.commitWidget(49);
        GameBase.loadWidgetMetric(49, 12);
        if(MathUtil.inRect(GameBase.regionX, GameBase.regionY, GameBase.regionW, GameBase.lastValue)) {
          if(MathUtil.isTouchHeld()) {
            scrollByDrag();
          } else if(MathUtil.isTouchReleased()) {
            // A release that barely moved the list counts as a tap on a row
            if(MathUtil.scaleDelta(lastScrollOffset - scrollOffset) < 10) {
              GameBase.loadWidgetMetric(49, 12);
              int rowIndex;
              // The row is the offset inside the scrolled list divided by the row height. touchY
              // 130, regionY 100 and scrollOffset -20 give 50 / 20 = row 2. An index at or beyond
              // rowCount is ignored.
              if((rowIndex = (MathUtil.touchY - (GameBase.regionY + scrollOffset)) / rowHeight) < rowCount) {
                selectedRow = rowIndex;
              }

              updateHeaderSprites();
              GameBase.commitWidget(49);
              queueAction(30, 1);
            }

            // Storing the offset at each release lets the next release measure only its own drag.
            // scrollPos also returns to 0 on every release inside area 12.
            lastScrollOffset = scrollOffset;
            GameBase.scrollPos = 0;
          }
        }

        // A cancel on widget 49, key 11, returns to screen 0.
        if(dragCancelled && eventType == 49 && eventKey == 11) {
          queueAction(30, 1);
          resetSlotFlags(49, false);
          enterScreen(0, true, true);
        }
        break;
      case 3:
        // Rows are drawn from regionY + scrollOffset downward, one rowHeight apart. Widget 3 is
        // shown only on the selected row, and each name sprite is nameTextBase + i.
        saveClipRect();
        GameBase.beginWidget(49, 12);
        int clipX = GameBase.regionX;
        int slotY = GameBase.regionY + scrollOffset;
        int i = 0;

        while(true) {
          if(i >= rowCount) {
            restoreClipRect();
            int percent = 0;
            if(maxScroll != 0) {
              // The guard avoids dividing by a maxScroll of 0. scrollOffset -20 with maxScroll 60
              // gives -2000 / 60 = -33 before scaleDelta.
              percent = MathUtil.scaleDelta(scrollOffset * 100 / maxScroll);
            }

            drawScrollbar(49, 4, percent);
            // The area 13 bar appears only when scrollMax exceeds 18, which also keeps the divisor
            // above 0. scrollPos 6 with scrollMax 30 gives 600 / 12 = 50.
            if(GameBase.scrollMax > 18) {
              int offset = GameBase.scrollPos * 100 / (GameBase.scrollMax - 18);
              GameBase.setWidgetVisible(49, 13, true);
              drawScrollbar(49, 13, offset);
            } else {
              GameBase.setWidgetVisible(49, 13, false);
            }
            break;
          }

          GameBase.setWidgetVisible(50, 3, i == selectedRow);
          GameBase.setSpriteId(50, 2, nameTextBase + i);
          GameBase.drawWidget(MathUtil.graphics, 50, clipX, slotY);
          slotY += rowHeight;
          ++i;
        }
    }

  }

  private static void refreshItemDetails() {
    // Variant 1 uses the bases 849, 1154 and 531, and any other variant uses 1026, 1128 and 557.
    // Entry 3 under variant 1 gives name 852, description 1157 and icon 534.
    int group = groupRows[selectedGroup][selectedRow];
    int nameId = (variant == 1 ? 849 : 1026) + group;
    int descriptionId = (variant == 1 ? 1154 : 1128) + group;
    int iconId = (variant == 1 ? 531 : 557) + group;
    GameBase.setSpriteId(51, 8, nameId);
    GameBase.setSpriteId(51, 9, descriptionId);
    GameBase.setSpriteId(51, 10, iconId);
    GameBase.loadWidgetMetric(51, 7);
    // frameCount and frameIndex are set before enableWidget so that widget 7 picks the frame for
    // this entry.
    GameBase.frameCount = variant == 1 ? 8 : 2;
    GameBase.frameIndex = group;
    GameBase.enableWidget(51, 7);
    labelCount = 0;

    // Hides all five label and value pairs, 11 to 15 and 16 to 20, so lines from the previous
    // entry do not linger.
    for(int i = 0; i <= 4; ++i) {
      GameBase.setWidgetVisible(51, i + 11, false);
      GameBase.setWidgetVisible(51, i + 16, false);
    }

    Unit unit;
    int costA = (unit = findUnit(variant, 4, groupRows[selectedGroup][selectedRow], false)).getStat(12);
    int costB = unit.getStat(31);
    int count = unit.getStat(10);
    int costC = unit.getStat(32);
    int costD = unit.getStat(35);
    int extra;
    // Only variant 3 reads stat 28, shown as the name text at 1026 plus that stat. Detail lines
    // are added in a fixed order: this one, costC, costA, costB, count, then costD.
    if((extra = variant == 3 ? unit.getStat(28) : -1) != -1) {
      addDetailLine(1190, MathUtil.textFor(extra + 1026));
    }

    if(costC != 0) {
      // Integer division shows 25 as "2".
      addDetailLine(1182, String.valueOf(costC / 10));
    }

    // Both costs appear only for an active unit, and a zero cost is skipped.
    if(unit.isActive()) {
      if(costA != 0) {
        addDetailLine(1184, String.valueOf(costA));
      }

      if(costB != 0) {
        addDetailLine(1183, String.valueOf(costB));
      }
    }

    if(count > 1) {
      addDetailLine(1185, String.valueOf(count));
    }

    // A costD of -1 means no line. An amount of 3 with costD 2 shows "3 " followed by text 1662,
    // and an amount of 1 or less adds no prefix.
    if(costD != -1) {
      String prefix;
      int amount;
      prefix = (amount = unit.getStat(56)) > 1 ? (new StringBuffer()).append(amount).append(" ").toString() : "";
      addDetailLine(1189, (new StringBuffer()).append(prefix).append(MathUtil.textFor(costD + 1660)).toString());
    }

    GameBase.commitWidget(51);
  }

  /**
   * Fills the next label and value pair (11 + n and 16 + n) and shows both. Callers must reset
   * labelCount to 0 before the first call. Only five pairs exist, so a sixth line is dropped.
   */
  private static void addDetailLine(int textId, String text) {
    if(labelCount > 4) {
      return;
    }

    GameBase.setSpriteId(51, 11 + labelCount, textId);
    GameBase.setWidgetText(51, 16 + labelCount, text);
    GameBase.setWidgetVisible(51, 11 + labelCount, true);
    GameBase.setWidgetVisible(51, 16 + labelCount, true);
    ++labelCount;
  }

  /**
   * Sorts the 26 unit types into 7 groups, then lists them with a header per group, using the same
   * tap and scroll handling as handleRecipeStage.
   */
  private static void handleGroupedSlots(int mode) {
    switch(mode) {
      case 0:
        restoreSlotState();
        GameBase.setSpriteId(51, 6, spriteRowA);
        startSlot(51, 4);
        groupRows = new int[7][];
        groupOffsets = new int[7];
        GameBase.loadWidgetMetric(53, 1);
        rowHeight = GameBase.lastValue;
        GameBase.loadWidgetMetric(52, 2);
        headerHeight = GameBase.lastValue;
        GameBase.loadWidgetMetric(51, 24);
        totalHeight = GameBase.lastValue;

        int g;
        for(g = 0; g < 7; ++g) {
          // The shared candidateList is cleared for each group so members do not carry over.
          candidateList.clear();

          // Units without a group go into the first group
          for(int type = 0; type < 26; ++type) {
            Unit unit;
            int groupOf;
            // Stat 29 indexes groupMembers, and column 1 of that row names the group.
            if((groupOf = (unit = findUnit(variant, 4, type, false)).getStat(29)) == -1) {
              if(g == 0) {
                candidateList.add(unit);
              }
            } else if(groupMembers[groupOf][1] == g) {
              candidateList.add(unit);
            }
          }

          groupRows[g] = new int[candidateList.size];
          // Each group's block is its header plus one row per member. With headerHeight 24,
          // rowHeight 20 and 3 members the block is 84. An empty group draws no header, so its
          // block is 0. These blocks drive both tap hit testing and the scroll limit.
          groupOffsets[g] = candidateList.size == 0 ? 0 : headerHeight + rowHeight * candidateList.size;

          for(int i = 0; i < candidateList.size; ++i) {
            Unit unit = (Unit)candidateList.items[i];
            // Rows keep stat 4 of each member, in type order.
            groupRows[g][i] = unit.getStat(4);
          }
        }

        selectedRow = 0;
        selectedGroup = 0;
        scrollOffset = 0;
        // maxScroll is the area height minus every group block, floored at 0.
        maxScroll = totalHeight;

        for(g = 0; g < groupOffsets.length; ++g) {
          maxScroll -= groupOffsets[g];
        }

        maxScroll = MathUtil.maxOf(maxScroll, 0);
        // Details start on the first row of group 0, matching the selection reset above.
        refreshItemDetails();
      case 1:
      default:
        break;
      case 2:
        GameBase.loadWidgetMetric(51, 24);
        if(MathUtil.inRect(GameBase.regionX, GameBase.regionY, GameBase.regionW, GameBase.lastValue)) {
          if(MathUtil.isTouchHeld()) {
            scrollByDrag();
          } else if(MathUtil.isTouchReleased()) {
            if(MathUtil.scaleDelta(lastScrollOffset - scrollOffset) < 10) {
              GameBase.loadWidgetMetric(51, 24);
              int touchPos;
              int group;
              // touchPos is the tap's offset within the scrolled content. A group of -1 or a row
              // beyond that group's size leaves the selection unchanged, but the tap sound still
              // plays.
              if((group = indexOfOffset(touchPos = MathUtil.touchY - (GameBase.regionY + scrollOffset), groupOffsets)) != -1) {
                int row = findGroupRow(group, touchPos, groupOffsets, rowHeight, headerHeight);
                if(group != -1 && row < groupRows[group].length) {
                  selectedGroup = group;
                  selectedRow = row;
                  refreshItemDetails();
                }
              }

              queueAction(30, 1);
            }

            lastScrollOffset = scrollOffset;
          }
        }

        // A cancel on widget 51, key 23, returns to screen 0.
        if(dragCancelled && eventType == 51 && eventKey == 23) {
          queueAction(30, 1);
          resetSlotFlags(51, false);
          enterScreen(0, true, true);
        }
        break;
      case 3:
        saveClipRect();
        GameBase.beginWidget(51, 24);
        int clipX = GameBase.regionX;
        int slotY = GameBase.regionY + scrollOffset;

        for(g = 0; g < groupRows.length; ++g) {
          for(int r = 0; r < groupRows[g].length; ++r) {
            // A header is drawn only before a group's first row, so an empty group draws nothing,
            // which matches its block of 0. The header sprite is g + 106, drawn 2 pixels higher.
            if(r == 0) {
              GameBase.setSpriteId(52, 1, g + 106);
              GameBase.drawWidget(MathUtil.graphics, 52, clipX, slotY - 2);
              slotY += headerHeight;
            }

            GameBase.setWidgetVisible(53, 3, selectedGroup == g && selectedRow == r);
            GameBase.setSpriteId(53, 2, (variant == 1 ? 849 : 1026) + groupRows[g][r]);
            GameBase.drawWidget(MathUtil.graphics, 53, clipX, slotY);
            slotY += rowHeight;
          }
        }

        restoreClipRect();
        int percent = 0;
        if(maxScroll != 0) {
          percent = MathUtil.scaleDelta(scrollOffset * 100 / maxScroll);
        }

        drawScrollbar(51, 4, percent);
    }

  }

  private static void updateHeaderSprites() {
    GameBase.setSpriteId(49, 5, nameTextBase + selectedRow);
    GameBase.setSpriteId(49, 6, descriptionTextBase + selectedRow);
  }

  // Each recipe takes six ints in the table, the recipe id first
  private static int lookupRecipeField(int recipe, int field) {
    for(int i = 0; i < recipeTable.length; i += 6) {
      if(recipeTable[i] == recipe) {
        // A missing recipe gives -1. Field 1 is the group, and fields 2 to 5 are sprite ids.
        return recipeTable[i + field];
      }
    }

    return -1;
  }

  private static void refreshRecipeDetails() {
    int recipe = groupRows[selectedGroup][selectedRow];
    // Fields 2 to 5 fill sprites 14 to 17, and sprite 18 is fixed at 693.
    GameBase.setSpriteId(54, 14, lookupRecipeField(recipe, 2));
    GameBase.setSpriteId(54, 15, lookupRecipeField(recipe, 3));
    GameBase.setSpriteId(54, 16, lookupRecipeField(recipe, 4));
    GameBase.setSpriteId(54, 17, lookupRecipeField(recipe, 5));
    GameBase.setSpriteId(54, 18, 693);
    Tile tile;
    int attack = (tile = findCityTile(recipe, true)).getAttack();
    int defense = tile.getDefense();
    int health = tile.getHealth();
    // In group 3 a tile with a parent shows only its gain over the parent. An attack of 12 over a
    // parent's 8 shows "+4".
    if(selectedGroup == 3 && tile.parentIndex != -1) {
      Tile parent = findCityTile(tile.parentIndex, true);
      attack -= parent.getAttack();
      defense -= parent.getDefense();
      health -= parent.getHealth();
    }

    GameBase.setWidgetRegion(54, 8, 13, false);
    int lines = 0;
    // Groups above 0 prefix "+". Positive stats fill slots 11 and 8 onward in the order defense,
    // health, attack, with colors 6, 7 and 1.
    String sign = selectedGroup > 0 ? "+" : "";
    if(defense > 0) {
      GameBase.setWidgetText(54, 11, (new StringBuffer()).append(sign).append(defense).toString());
      GameBase.setWidgetColor(54, 8, 6);
      GameBase.setWidgetVisible(54, 11, true);
      GameBase.setWidgetVisible(54, 8, true);
      ++lines;
    }

    if(health > 0) {
      GameBase.setWidgetText(54, lines + 11, (new StringBuffer()).append(sign).append(health).toString());
      GameBase.setWidgetColor(54, lines + 8, 7);
      GameBase.setWidgetVisible(54, lines + 11, true);
      GameBase.setWidgetVisible(54, lines + 8, true);
      ++lines;
    }

    if(attack > 0) {
      GameBase.setWidgetText(54, lines + 11, (new StringBuffer()).append(sign).append(attack).toString());
      GameBase.setWidgetColor(54, lines + 8, 1);
      GameBase.setWidgetVisible(54, lines + 11, true);
      GameBase.setWidgetVisible(54, lines + 8, true);
      ++lines;
    }

    // When no stat is positive, text 694 is shown in slot 11 instead.
    if(lines == 0) {
      GameBase.setSpriteId(54, 11, 694);
      GameBase.setWidgetVisible(54, 11, true);
    }

    GameBase.commitWidget(54);
  }

  /**
   * Lists recipeTable entries grouped by field 1 into 4 groups. The table is counted in one pass,
   * then filled in a second pass so each row array has its exact size.
   */
  private static void handleRecipeStage(int mode) {
    switch(mode) {
      case 0:
        restoreSlotState();
        startSlot(54, 4);
        spriteRowA = 20;
        GameBase.loadWidgetMetric(54, 22);
        totalHeight = GameBase.lastValue;
        GameBase.loadWidgetMetric(56, 1);
        rowHeight = GameBase.lastValue;
        GameBase.loadWidgetMetric(55, 2);
        headerHeight = GameBase.lastValue;
        GameBase.loadWidgetMetric(54, 22);
        totalHeight = GameBase.lastValue;
        GameBase.setSpriteId(54, 7, spriteRowA);
        groupRows = new int[4][];
        groupOffsets = new int[4];
        int g = 0;

        while(true) {
          if(g >= 4) {
            selectedRow = 0;
            selectedGroup = 0;
            scrollOffset = 0;
            maxScroll = totalHeight;

            for(g = 0; g < groupOffsets.length; ++g) {
              maxScroll -= groupOffsets[g];
            }

            maxScroll = MathUtil.maxOf(maxScroll, 0);
            refreshRecipeDetails();
            break;
          }

          int count = 0;

          int i;
          for(i = 0; i < recipeTable.length; i += 6) {
            if(recipeTable[i + 1] == g) {
              ++count;
            }
          }

          groupRows[g] = new int[count];
          // Uses the same block formula as the unit groups, so one header and two rows of 20 with
          // headerHeight 24 give 64.
          groupOffsets[g] = count == 0 ? 0 : headerHeight + rowHeight * count;
          i = 0;

          for(int k = 0; k < recipeTable.length; k += 6) {
            if(recipeTable[k + 1] == g) {
              groupRows[g][i++] = recipeTable[k];
            }
          }

          ++g;
        }
      // Setup falls through to here and stops at this break.
      case 1:
      default:
        break;
      case 2:
        GameBase.loadWidgetMetric(54, 22);
        if(MathUtil.inRect(GameBase.regionX, GameBase.regionY, GameBase.regionW, GameBase.lastValue)) {
          if(MathUtil.isTouchHeld()) {
            scrollByDrag();
          } else if(MathUtil.isTouchReleased()) {
            if(MathUtil.scaleDelta(lastScrollOffset - scrollOffset) < 10) {
              GameBase.loadWidgetMetric(54, 22);
              int touchPos;
              int group;
              if((group = indexOfOffset(touchPos = MathUtil.touchY - (GameBase.regionY + scrollOffset), groupOffsets)) != -1) {
                int row = findGroupRow(group, touchPos, groupOffsets, rowHeight, headerHeight);
                if(group != -1 && row < groupRows[group].length) {
                  selectedGroup = group;
                  selectedRow = row;
                  refreshRecipeDetails();
                }
              }

              queueAction(30, 1);
            }

            lastScrollOffset = scrollOffset;
          }
        }

        if(dragCancelled && eventType == 54 && eventKey == 21) {
          queueAction(30, 1);
          resetSlotFlags(54, false);
          enterScreen(0, true, true);
        }
        break;
      case 3:
        saveClipRect();
        GameBase.beginWidget(54, 22);
        int clipX = GameBase.regionX;
        int slotY = GameBase.regionY + scrollOffset;

        for(g = 0; g < groupRows.length; ++g) {
          for(int r = 0; r < groupRows[g].length; ++r) {
            if(r == 0) {
              // Recipe group headers use sprite g + 695, and each row shows field 2 of its recipe.
              GameBase.setSpriteId(55, 1, g + 695);
              GameBase.drawWidget(MathUtil.graphics, 55, clipX, slotY);
              slotY += headerHeight;
            }

            int recipe = groupRows[g][r];
            GameBase.setWidgetVisible(56, 3, selectedGroup == g && selectedRow == r);
            GameBase.setSpriteId(56, 2, lookupRecipeField(recipe, 2));
            GameBase.drawWidget(MathUtil.graphics, 56, clipX, slotY);
            slotY += rowHeight;
          }
        }

        restoreClipRect();
        GameBase.loadWidgetMetric(54, 5);
        // The selected recipe's tile is drawn in area 5 after restoreClipRect, so the list clip
        // does not cut it off.
        findCityTile(groupRows[selectedGroup][selectedRow], false).draw(MathUtil.graphics, GameBase.regionX, GameBase.regionY);
        int percent = 0;
        if(maxScroll != 0) {
          percent = MathUtil.scaleDelta(scrollOffset * 100 / maxScroll);
        }

        drawScrollbar(54, 4, percent);
    }

  }
}
