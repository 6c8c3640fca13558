/**
 * Keeps the static state and logic of a turn-based map screen. It tallies resources per player,
 * runs a unit detail panel with a scrollable cargo list and a tile stats popup, fills an info
 * panel for menu entries, and marks which cargo and unit options each owner can pick.
 * computeWeights fills a player's tileMap row with gross and net amounts, weightAt reads them
 * back, and updateAvailability compares net amounts with option costs to mark options as short.
 * buildScreen is called with a phase id: 0 builds panel 10, 1 tears it down, 2 handles input each
 * frame and 3 draws the cargo rows. Every field is static and shared between these calls, so
 * tileMap, cellValues and bonusCounts must be allocated before the methods that index them run.
 */
public final class GameScreen extends GameBase {
   public static int selectedIndex = -1;
   private static int previousState = -1;
   private static boolean inputLocked2;
   private static boolean needsRedraw3;
   private static int pendingAction;
   private static boolean isPaused;
   private static int pendingAction2;
   private static int cursorY2;
   private static int[] scratchInts;
   private static int attackPhase;
   public static short[] powerFlags;
   private static short[] levelThresholds = new short[]{0, 0, 100, 250, 450, 700, 999};
   private static boolean dirty;
   private static int[] dangerLevels;
   private static Tile[] cellTypes;
   /**
    * Every Unit on the map; computeWeights, applyToUnits and updateAvailability each scan the
    * whole list and filter it by owner or by city.
    */
   private static ObjectList units = new ObjectList();
   public static Unit selectedUnit = null;
   public static Sprite[] tileSprites = new Sprite[57];
   public static Effect[] soundPlayers = new Effect[5];
   private static boolean hasSaveData = false;
   private static boolean soundActive = false;
   private static boolean built = false;
   /**
    * Receives the cell that pixelToTile computes from a pointer position; elements 0 and 1 are
    * passed to getTile as column and row.
    */
   public static int[] cellBuffer = new int[4];
   private static int animFrame;
   public static int playerId;
   public static int currentId;
   public static int highlightCol;
   public static int levelIndex2;
   public static int cityTotal;
   private static byte[] tileFlags = new byte[27];
   /**
    * One row per player: column kind holds the gross amount of that kind, column kind + 11 the net
    * amount after upkeep. resetState sets it to null, so it must be reallocated before
    * computeWeights runs.
    */
   private static byte[][] tileMap;
   private static boolean hasFocus2;
   private static boolean paused = false;
   /**
    * The tile whose stats the popup shows last, so the popup texts are rebuilt only when the
    * pointer reaches a different tile.
    */
   private static Tile hoverSlot;
   private static int cellHeight;
   /**
    * Vertical offset of the cargo rows, kept between -cargoOverflow and 0.
    */
   private static int cargoScroll;
   private static int cargoOverflow;
   private static int selectedEntry;
   private static byte[][] menuEntries;
   private static int actionCost;
   /**
    * Index of the next info row that addRow writes; showSelectedInfo sets it back to 0 before it
    * fills the rows.
    */
   private static int buttonIndex;
   private static boolean busy;
   private static int energyLevel;
   private static boolean flagA;
   private static boolean aiEnabled;
   private static ObjectList messageQueue = new ObjectList();
   private static boolean confirmed;
   private static boolean visible = true;
   private static boolean flagE;
   private static boolean flagG;
   private static String[] labels;
   private static byte[] byteBuffer;
   private static ObjectList bonusList = new ObjectList();
   private static ObjectList deadList = new ObjectList();
   private static short[] attackValues;
   private static byte[][] buildValues;
   private static byte[] collisionMap;
   private static boolean cachedFlag;
   private static boolean gameOver2;
   private static byte[] biomeData;
   private static boolean flagR;
   private static boolean flagS;
   private static boolean dragging;
   private static boolean buttonHeld;
   private static short[][] grassLayers;
   private static boolean debugMode;
   private static boolean cancelPressed;
   private static boolean busyFlagA;
   private static int eventType;
   private static int eventKey;
   private static int choice;
   /**
    * Scratch list shared by several methods; computeWeights reads it first as Tile objects and
    * then, after fillUnitsOfType, as Unit objects, so its contents change between calls.
    */
   public static ObjectList openList;
   public static ObjectList candidateList;
   /**
    * Indexed as [side][slot], where side 0 is the player and 1 is everyone else, as
    * updateAvailability computes it.
    */
   private static boolean[][] blockedMap;
   private static boolean[][] itemOwned;
   public static short[] cellValues;
   private static short[] bonusCounts;
   private static byte[] bitMask;

   /**
    * Drops the per-game arrays, zeroes cellValues and bonusCounts in place (so both must already
    * exist) and replaces bitMask with a fresh 10-byte array before releasing resources.
    */
   private static void resetState() {
      debugMode = false;
      biomeData = null;
      attackValues = null;
      collisionMap = null;
      buildValues = null;
      tileMap = null;
      messageQueue.clear();
      clearAttackState();
      bitMask = new byte[10];

      for(int i = 0; i < cellValues.length; ++i) {
         cellValues[i] = 0;
      }

      for(int i = 0; i < bonusCounts.length; ++i) {
         bonusCounts[i] = 0;
      }

      grassLayers = null;
      releaseResources();
   }

   private static void handleTurnEnd() {
      // Only acts when busyFlagA is set and the event is 30. It queues action 30, then moves from
      // state 8 to 25 after trySpecialAction and a save, or from 25 back to 8; any other
      // selectedIndex only queues the action.
      if (busyFlagA) {
         switch(eventType) {
         case 30:
            queueAction(30, 1);
            switch(selectedIndex) {
            case 8:
               trySpecialAction();
               saveSlotState(selectedIndex);
               changeState(25, false, true);
               break;
            case 25:
               changeState(8, true, true);
            }
         }
      }

   }

   // Columns 0..10 hold the gross amounts per kind, columns 11 and up the amounts left after upkeep.
   public static void computeWeights(int playerIndex) {
      // Clears the whole row, so gross and net both start at 0 before anything is added.
      for(int i = 0; i < tileMap[playerIndex].length; ++i) {
         tileMap[playerIndex][i] = 0;
      }

      countTilesOfKind(playerIndex);

      Tile tile;
      int kind;
      int type;
      for(int i = 0; i < openList.size; ++i) {
         tile = (Tile)openList.items[i];
         kind = tile.kind;
         if (kind != -1) {
            type = getTileType(kind);
            // A tile counts when its kind has no tile type (-1) or its type is fixed for this
            // side; its cost is added to both the gross and the net column.
            if (type == -1 || isFixed(type, playerIndex == playerId)) {
               int cost = tile.cost;
               tileMap[playerIndex][kind] += cost;
               tileMap[playerIndex][kind + 11] += cost;
            }
         }
      }

      // The bonuses add up: the player with power 6 gets 30 percent, player index 18 gets 25, and
      // both together would give 55.
      int bonusPercent = 0;
      if (playerIndex == playerId && hasPower(6)) {
         bonusPercent += 30;
      }

      if (playerIndex == 18) {
         bonusPercent += 25;
      }

      int slot;
      if (bonusPercent > 0) {
         for(slot = 0; slot < 5; ++slot) {
            // Only kinds 0 to 4 get the bonus, and integer division truncates: a gross of 40 at 30
            // percent becomes 40 + 1200 / 100 = 52. Net is then reset to the new gross, which
            // works only because no upkeep has been taken yet.
            tileMap[playerIndex][slot] += tileMap[playerIndex][slot] * bonusPercent / 100;
            tileMap[playerIndex][slot + 11] = tileMap[playerIndex][slot];
         }
      }

      Unit unit;
      // Upkeep: each unit of this player costs 1 of the kind in its stat 35. A city with a ref
      // whose stat 35 is set is charged in the ref's kind instead, 4 when the ref is major,
      // otherwise 1.
      for(slot = 0; slot < units.size; ++slot) {
         unit = (Unit)units.items[slot];
         if (unit.getStat(0) == playerIndex) {
            if (unit.isCity() && unit.unitRef != null && unit.unitRef.getStat(35) != -1) {
               if (unit.unitRef.isMajor()) {
                  tileMap[playerIndex][unit.unitRef.getStat(35) + 11] -= 4;
               } else {
                  --tileMap[playerIndex][unit.unitRef.getStat(35) + 11];
               }
            } else if (unit.getStat(35) != -1) {
               --tileMap[playerIndex][unit.getStat(35) + 11];
            }
         }
      }

      // The player pays 1 per bonusList entry, every other player 1 per deadList entry, each in
      // the entry's stat 35 kind.
      if (playerIndex == playerId) {
         for(slot = 0; slot < bonusList.size; ++slot) {
            unit = (Unit)bonusList.items[slot];
            --tileMap[playerIndex][unit.getStat(35) + 11];
         }
      } else {
         for(slot = 0; slot < deadList.size; ++slot) {
            unit = (Unit)deadList.items[slot];
            --tileMap[playerIndex][unit.getStat(35) + 11];
         }
      }

      // openList is refilled here, and the loop below reads it as units, not tiles.
      fillUnitsOfType(playerIndex, openList);

      for(slot = 0; slot < openList.size; ++slot) {
         unit = (Unit)openList.items[slot];

         // Each cargo slot a unit holds costs 1 of the kind named by that slot's cargo definition,
         // unless the definition's stat 35 is -1.
         for(int j = 0; j < unit.cargo.length; ++j) {
            Unit cargoUnit = findUnit(3, 4, j, false);
            if (unit.hasCargo(j) && cargoUnit.getStat(35) != -1) {
               --tileMap[playerIndex][cargoUnit.getStat(35) + 11];
            }
         }
      }

   }

   private static int weightAt(int playerIndex, int slot, boolean net) {
      // With net set, slot 2 reads column 13 rather than column 2.
      int offset = net ? 11 : 0;
      return tileMap[playerIndex][slot + offset];
   }

   private static int sumWeights(int playerIndex) {
      int total = 0;
      // hasBonus is 0 or 1, so the share of gross / cost below is added only while power 4 is
      // held.
      int hasBonus = hasPower(4) ? 1 : 0;

      for(int kind = 5; kind < 11; ++kind) {
         Tile tile = null;

         for(int i = 0; i < cellTypes.length; ++i) {
            // The first cell type with a positive cost and this kind gives the divisor. Kinds with
            // no such cell type add nothing, not even their gross.
            if (cellTypes[i].cost > 0 && kind == cellTypes[i].kind) {
               tile = cellTypes[i];
               break;
            }
         }

         int divisor = tile == null ? 0 : tile.cost;
         if (tileMap[playerIndex][kind] > 0 && divisor != 0) {
            // Example: a gross of 30 with a cost of 4 and power 4 gives 30 + 30 / 4 = 37; without
            // the power it gives 30.
            total += tileMap[playerIndex][kind] + tileMap[playerIndex][kind] * hasBonus / divisor;
         }
      }

      return total;
   }

   private static boolean hasDangerEntry(int minValue, int value) {
      // dangerLevels is read in steps of three; only the first two values of each group are
      // compared and the third is skipped.
      for(int i = 0; i < dangerLevels.length; i += 3) {
         if (dangerLevels[i] >= minValue && dangerLevels[i + 1] == value) {
            return true;
         }
      }

      return false;
   }

   private static void applyToUnits(boolean playerSide) {
      for(int i = 0; i < units.size; ++i) {
         Unit unit = (Unit)units.items[i];
         // Refreshes only cities, and only those on the requested side: the player's side when
         // playerSide is true, all others when it is false.
         if (unit.isCity() && (playerSide ? isPlayerUnit(unit) : !isPlayerUnit(unit))) {
            unit.refresh();
         }
      }

   }

   private static void buildScreen(int screenId) {
      switch(screenId) {
      case 0:
         prepareLayout();
         playScene(5);
         startSlot(10, 4);
         startSlot(61, 2);
         startSlot(62, 2);
         // The elements for the unit's current production are shown only when it has a unitRef;
         // element 33 is shown in its place when there is none.
         boolean hasUnit = selectedUnit.unitRef != null;
         GameBase.setVisible(10, 34, hasUnit);
         GameBase.setVisible(10, 36, hasUnit);
         GameBase.setVisible(10, 37, hasUnit);
         GameBase.setVisible(10, 39, hasUnit);
         GameBase.setVisible(10, 41, hasUnit);
         GameBase.setVisible(10, 42, hasUnit);
         GameBase.setVisible(10, 40, hasUnit);
         GameBase.setVisible(10, 38, hasUnit);
         GameBase.setVisible(10, 33, !hasUnit);
         int cost;
         if (hasUnit) {
            GameBase.setTextId(10, 36, spriteFor(selectedUnit.unitRef, true));
            cost = computeCost(selectedUnit);
            GameBase.setText(10, 37, formatText(MathUtil.getString(81), String.valueOf(cost)));
            int percent = selectedUnit.getProgress();
            GameBase.loadElement(10, 39);
            GameBase.elemColor = 58256;
            GameBase.elemStartAngle = 90;
            // The arc starts at 90 degrees and sweeps with a negative angle: 25 percent gives -90,
            // a quarter turn.
            GameBase.elemArcAngle = -(percent * 360) / 100;
            GameBase.storeElement(10, 39);
            GameBase.loadElement(10, 41);
            // Image set 8 for refs with flagZero 1, else 2, the same choice showSelectedInfo makes
            // for its entry type.
            GameBase.elemImageSet = selectedUnit.unitRef.flagZero == 1 ? 8 : 2;
            GameBase.elemImageIndex = selectedUnit.unitRef.getStat(4);
            GameBase.storeElement(10, 41);
         }

         GameBase.setText(10, 7, MathUtil.getString(selectedUnit.getStat(7)));
         GameBase.setText(10, 8, formatWith(72, String.valueOf(selectedUnit.getStat(1))));
         int turnsLeft;
         // A positive count is shown as is, 0 is shown as "1" and a negative count as "-".
         GameBase.setText(10, 9, formatWith(73, (turnsLeft = selectedUnit.getTurnsLeft()) > 0 ? String.valueOf(turnsLeft) : (turnsLeft == 0 ? "1" : "-")));
         GameBase.setText(10, 11, String.valueOf(selectedUnit.getLevel()));
         GameBase.setText(10, 12, String.valueOf(selectedUnit.getStat(14)));
         GameBase.setText(10, 13, String.valueOf(selectedUnit.getStat(15)));
         GameBase.setText(10, 14, String.valueOf(selectedUnit.getStat(23)));
         GameBase.setText(10, 15, String.valueOf(selectedUnit.getStat(19)));
         Unit selected = selectedUnit;
         // Collects the tiles within range 2 of the unit, and the loop below counts the ones with
         // no owner or owned by this unit.
         fillTilesInRange(selected.col, selected.row, openList, 2, true);
         int matchCount = 0;

         int upkeep;
         for(int i = 0; i < openList.size; ++i) {
            Tile tile = (Tile)openList.items[i];
            if (tile.owner == null || tile.owner == selected) {
               ++matchCount;
            }
         }

         // Upkeep is shown only when stat 19 is nonzero and stat 27 is below the free-tile count.
         // A stock at or under stat 20 gives 1; otherwise the excess is divided by stat 19 through
         // ceilDiv, so stock 17, stat 20 of 5 and stat 19 of 4 pass 12 and 4.
         if (selectedUnit.getStat(19) != 0 && selectedUnit.getStat(27) < matchCount) {
            if (selectedUnit.getStock() <= selectedUnit.getStat(20)) {
               upkeep = 1;
            } else {
               upkeep = ceilDiv(selectedUnit.getStock() - selectedUnit.getStat(20), selectedUnit.getStat(19));
            }
         } else {
            upkeep = 0;
         }

         GameBase.setText(10, 10, upkeep == 0 ? "-" : formatWith(73, String.valueOf(upkeep)));
         GameBase.loadElement(23, 2);
         // Row height of the cargo layout, used in phase 3 to stack the rows.
         cellHeight = GameBase.elemHeight;
         cargoScroll = 0;
         cargoOverflow = 0;
         int ownedCount = 0;

         for(int i = 0; i < selectedUnit.cargo.length; ++i) {
            if (selectedUnit.hasCargo(i)) {
               ++ownedCount;
            }
         }

         GameBase.loadElement(10, 44);
         int totalHeight;
         // cargoOverflow is how far the cargo list overflows its box. Example: 5 rows of 20 px in a 60
         // px box give 40. It stays 0 when everything fits, which hides the scrollbar.
         if ((totalHeight = ownedCount * cellHeight) > GameBase.elemHeight) {
            cargoOverflow = totalHeight - GameBase.elemHeight;
         }

         // Element 3 appears only with no cargo; elements 4 and 21 appear only when the list
         // overflows.
         GameBase.setVisible(10, 3, ownedCount == 0);
         GameBase.setVisible(10, 4, cargoOverflow != 0);
         GameBase.setVisible(10, 21, cargoOverflow != 0);
         GameBase.setVisible(10, 35, hasFocus2);
         return;
      case 1:
         saveClipRect(selectedUnit, true);
         resetSlotFlags(10, false);
         removeSlot2(11);
         // The selection is cleared only when the screen is left from state 8.
         if (previousState == 8) {
            clearSelection();
         }
         break;
      case 2:
         // A confirm saves the slot and switches to state 14, then returns at once, so the rest of
         // this frame's input is skipped.
         if (isConfirmPressed()) {
            saveSlotState(selectedIndex);
            warnIfNotReady();
            changeState(14, true, true);
            selectedIndex = 14;
            return;
         }

         processQueue();
         if (eventType == 10) {
            // eventKey is copied before completeSlot and resetSlotFlags run, and the switch reads
            // the copy. Keys 33 and 34 lead to state 18, key 35 to state 8.
            int savedEventKey = eventKey;
            if (busyFlagA) {
               completeSlot(10);
               resetSlotFlags(10, false);
            }

            if (cancelPressed) {
               switch(savedEventKey) {
               case 33:
               case 34:
                  changeState(18, true, true);
                  queueAction(30, 1);
                  break;
               case 35:
                  changeState(8, true, true);
                  queueAction(30, 1);
               }
            }
         }

         Tile tile;
         // drag scrolls the cargo list, clamped to its overflow
         if (cargoOverflow > 0 && MathUtil.isDragging()) {
            GameBase.loadElement(10, 44);
            if (MathUtil.isPointerIn(GameBase.elemX, GameBase.elemY, GameBase.elemWidth, GameBase.elemHeight)) {
               cargoScroll += MathUtil.pointerY - MathUtil.prevPointerY;
               // The scroll offset stays between -cargoOverflow and 0, so the first row never moves
               // below the top of the box.
               if (cargoScroll < -cargoOverflow) {
                  cargoScroll = -cargoOverflow;
               } else if (cargoScroll > 0) {
                  cargoScroll = 0;
               }
            }
         }

         if (MathUtil.isPressed()) {
            // A press is mapped to a map cell. If the cell has no tile or belongs to another unit,
            // an open popup is closed with transition 3 and nothing else happens.
            pixelToTile(MathUtil.pointerX, MathUtil.pointerY, cellBuffer);
            tile = getTile(cellBuffer[0], cellBuffer[1]);
            if (tile == null || tile.owner != selectedUnit) {
               if (paused) {
                  GameBase.setVisible(10, 23, true);
                  GameBase.startTransition(10, 3, false);
                  paused = false;
               }
               return;
            }

            GameBase.setVisible(10, 23, true);
            // Stats are recomputed only when the tile under the pointer changes.
            if (hoverSlot != tile) {
               int defValue = tile.getDefense();
               int atkValue = tile.getAttack();
               int hpValue = tile.getHealth();
               // Bonus stats count only when the tile has a bonus type that is fixed for the
               // player. Fortification then adds 1 health and 2 attack: attack 3, health 2 become
               // 5 and 3.
               if (tile.bonusType > -1 && isFixed(tile.bonusType, true)) {
                  defValue += tile.bonusDefense;
                  atkValue += tile.bonusAttack;
                  hpValue += tile.bonusHealth;
               }

               if (tile.isFortified()) {
                  ++hpValue;
                  atkValue += 2;
               }

               GameBase.setText(10, 27, String.valueOf(atkValue));
               GameBase.setText(10, 29, String.valueOf(defValue));
               GameBase.setText(10, 28, String.valueOf(hpValue));
               // Each stat icon has a second frame that is used when the stat is 0.
               GameBase.setFrame(10, 30, atkValue == 0 ? 8 : 9);
               GameBase.setFrame(10, 32, defValue == 0 ? 22 : 23);
               GameBase.setFrame(10, 31, hpValue == 0 ? 15 : 16);
               hoverSlot = tile;
            }

            // paused marks the popup as open, so transition 2 runs once per press and a release
            // closes it again with transition 3.
            if (paused) {
               return;
            }

            GameBase.startTransition(10, 2, false);
            paused = true;
         } else if (MathUtil.isReleased() && paused) {
            GameBase.startTransition(10, 3, false);
            paused = false;
         }

         return;
      case 3:
         GameBase.loadElement(10, 44);
         int startX = GameBase.elemX;
         int startY = GameBase.elemY;
         restoreClipRect();
         GameBase.clipToElement(10, 44);
         // Drawing is clipped to element 44, and only held cargo takes a row, so the rows leave no
         // gaps.
         int rowIndex = 0;

         for(int i = 0; i < selectedUnit.cargo.length; ++i) {
            if (selectedUnit.hasCargo(i)) {
               GameBase.setFrame(23, 0, i);
               GameBase.setTextId(23, 3, i + 1026);
               // Row y is the box top plus rowIndex * cellHeight plus the scroll offset, which is
               // 0 or negative.
               GameBase.drawLayout(MathUtil.graphics, 23, startX, startY + rowIndex * cellHeight + cargoScroll);
               ++rowIndex;
            }
         }

         resetClip();
         // Scroll position as a percentage: an offset of -20 with an overflow of 40 gives 50. With
         // no overflow it passes 0 and avoids dividing by zero.
         drawScrollbar(10, 4, cargoOverflow > 0 ? -cargoScroll * 100 / cargoOverflow : 0);
         return;
      }

   }

   private static void showSelectedInfo() {
      // Each menu entry is a pair of type and sub-id. The entry counts as selected when it matches
      // the type and stat 4 of the unit's current ref.
      byte type = menuEntries[selectedEntry][0];
      byte sub = menuEntries[selectedEntry][1];
      boolean isSelected = selectedUnit.unitRef != null && selectedUnit.unitRef.flagZero == type && sub == selectedUnit.unitRef.getStat(4);
      // Sub-id 25 of type 1 or 3 is special: its cost is hidden, and its button is disabled when
      // it is also the selected entry.
      boolean isSpecialA = type == 1 && sub == 25;
      boolean isSpecialB = type == 3 && sub == 25;
      GameBase.loadElement(12, 27);
      GameBase.elemImageIndex = isSelected ? 8 : 6;
      GameBase.elemEnabled = !isSelected || !isSpecialA && !isSpecialB;
      GameBase.storeElement(12, 27);
      GameBase.setVisible(12, 29, isSelected && !isSpecialA && !isSpecialB);
      if (isSelected && !isSpecialA && !isSpecialB) {
         // The cost shown for the selected entry is three times getCost.
         GameBase.setText(12, 29, String.valueOf(3 * selectedUnit.unitRef.getCost()));
      }

      // clear the six info rows before filling them again
      buttonIndex = 0;

      for(int i = 0; i < 6; ++i) {
         addInfoLine(-1, -1);
      }

      buttonIndex = 0;
      if (type != 4) {
         GameBase.setVisible(12, 9, true);
         GameBase.loadElement(12, 8);
         GameBase.elemImageIndex = sub;
         GameBase.elemImageSet = type == 1 ? 8 : 2;
         GameBase.elemEnabled = true;
         GameBase.storeElement(12, 8);
         // Shows the current ref when the entry is selected, otherwise the definition that
         // findUnit finds for this type and sub-id.
         Unit shown = isSelected ? selectedUnit.unitRef : findUnit(type, 4, sub, false);
         GameBase.setVisible(12, 9, !isSpecialA && !isSpecialB);
         GameBase.setVisible(12, 24, !isSpecialA && !isSpecialB);
         if (!isSpecialA) {
            GameBase.setText(12, 24, String.valueOf(3 * shown.getCost()));
         }

         GameBase.setTextId(12, 6, spriteFor(shown, false));
         // Type 1 names start at text id 1154, the other types at 1128.
         GameBase.setTextId(12, 16, sub + (type == 1 ? 1154 : 1128));
         int costA = shown.getStat(12);
         int costB = shown.getStat(31);
         int costC = shown.getStat(10);
         int costD = shown.getStat(32);
         int costE = shown.getStat(35);
         int costF = shown.getStat(17);
         // Stats 12 and 31 are raised by a percentage that getEntryValue gives for this sub-id and
         // owner: 20 at 15 percent becomes 20 + 300 / 100 = 23.
         if (shown.usesOwnerBonus()) {
            int ownerId = selectedUnit.getStat(0);
            int bonusA = costA + costA * getEntryValue(sub, ownerId) / 100;
            int bonusB = costB + costB * getEntryValue(sub, ownerId) / 100;
            if (bonusA != 0) {
               addInfoLine(1184, bonusA);
            }

            if (bonusB != 0) {
               addInfoLine(1183, bonusB);
            }
         }

         if (costD != 0) {
            // Stat 32 is shown divided by 10 with truncation, so 25 shows as 2.
            addInfoLine(1182, costD / 10);
         }

         if (costC > 1) {
            addInfoLine(1185, costC);
         }

         if (costF > 0) {
            addInfoLine(shown.isMajor() ? 1188 : 1187, costF);
         }

         if (costE != -1) {
            boolean available = selectedUnit.isAvailable(type, sub);
            int countValue;
            // A count above 1 prefixes the resource name, such as "2 ". The row gets style 1 when
            // the owner can pick this entry.
            String prefix = (countValue = shown.getStat(56)) > 1 ? countValue + " " : "";
            addRow(1189, prefix + MathUtil.getString(costE + 1660), available);
         }
      } else {
         GameBase.setVisible(12, 9, false);
         GameBase.setVisible(12, 24, false);
         GameBase.setTextId(12, 6, sub + 1122);
         GameBase.setTextId(12, 16, sub + 1125);
         int imageSet = -1;
         int imageIndex = -1;
         // Type 4 entries use fixed images for sub-ids 0 to 2; any other sub-id leaves both values
         // at -1.
         switch(sub) {
         case 0:
            imageSet = 8;
            imageIndex = 27;
            break;
         case 1:
            imageSet = 9;
            imageIndex = 51;
            break;
         case 2:
            imageSet = 9;
            imageIndex = 50;
         }

         GameBase.loadElement(12, 8);
         GameBase.elemImageSet = imageSet;
         GameBase.elemImageIndex = imageIndex;
         GameBase.storeElement(12, 8);
      }

      GameBase.setTextId(12, 17, 1120);
   }

   private static void addInfoLine(int labelId, int value) {
      // A value of -1 gives an empty text, which is how the six rows are blanked.
      addRow(labelId, value == -1 ? "" : String.valueOf(value), false);
   }

   private static void addRow(int labelId, String text, boolean flag) {
      // Label elements start at 10 and value elements at 18. showSelectedInfo writes at most six
      // rows after each reset, matching the six rows it clears.
      GameBase.setStyle(12, 10 + buttonIndex, flag ? 1 : 0);
      GameBase.setStyle(12, 18 + buttonIndex, flag ? 1 : 0);
      GameBase.setTextId(12, 10 + buttonIndex, labelId);
      GameBase.setText(12, 18 + buttonIndex, text);
      ++buttonIndex;
   }

   private static void updateAvailability(Unit owner) {
      // Side 0 is the player and 1 is anyone else, which picks the row of itemOwned and
      // blockedMap.
      int side = isPlayerUnit(owner) ? 0 : 1;

      for(int slot = 0; slot < owner.cargo.length; ++slot) {
         Unit option = findUnit(3, 4, slot, false);
         boolean notTaken = !itemOwned[side][slot] && !owner.hasCargo(slot);
         int requiredCargo = option.getStat(28);
         int requiredType = option.getStat(29);
         // A cargo option also needs the cargo named by its stat 28 and the type named by its stat
         // 29 to be fixed, unless either stat is -1.
         boolean allowed = notTaken && !owner.hasCargo(slot) && (requiredCargo == -1 || owner.hasCargo(requiredCargo)) && (requiredType == -1 || isFixed(requiredType, true));
         // Restricted and major options are limited to capitals, and major ones are blocked
         // entirely while choice is 1.
         if (option.isRestricted() || option.isMajor()) {
            allowed = allowed && owner.isCapital();
         }

         if (option.isMajor() && choice == 1) {
            allowed = false;
         }

         // 3 = allowed but short of resources, 1 = allowed, 2 = already owned, 0 = unavailable
         int state;
         if (allowed) {
            int resourceKind = option.getStat(35);
            int cost = option.getStat(56);
            // Cargo is short when the net amount is below its cost (stat 56). Unit options below
            // are short only when the net amount is 0 or less.
            state = resourceKind != -1 && weightAt(owner.getStat(0), resourceKind, true) < cost ? 3 : 1;
         } else {
            state = owner.hasCargo(slot) ? 2 : 0;
         }

         owner.setCargoState(slot, state);
      }

      for(int slot = 0; slot < owner.unitOptions.length; ++slot) {
         Unit option = findUnit(1, 4, slot, false);
         boolean notBlocked = !blockedMap[side][slot];
         int requiredType = option.getStat(29);
         // A unit option needs a loaded sprite, and options that need a building also require a
         // capital holding cargo 24.
         boolean allowed = notBlocked && (requiredType == -1 || isFixed(requiredType, isPlayerUnit(owner))) && tileSprites[option.spriteIndex] != null;
         if (option.needsBuilding()) {
            allowed = allowed && owner.isCapital() && owner.hasCargo(24);
         }

         if (currentId == playerId && option.isLimited() && highlightCol == 3) {
            allowed = false;
         }

         int state;
         if (allowed) {
            int resourceKind = option.getStat(35);
            // The option the owner is already producing ignores its resource, so it is never
            // marked as short.
            if (owner.unitRef != null && owner.unitRef.getStat(4) == option.getStat(4)) {
               resourceKind = -1;
            }

            // Unlike cargo, a unit option is short only when the net amount of its kind is 0 or
            // less.
            state = resourceKind != -1 && weightAt(owner.getStat(0), resourceKind, true) <= 0 ? 3 : 1;
         } else {
            state = 0;
         }

         owner.setUnitState(slot, state);
      }

      candidateList.clear();

      // options whose predecessor is still available get disabled below
      for(int slot = 0; slot < owner.unitOptions.length; ++slot) {
         Unit option = findUnit(1, 4, slot, false);
         // An option goes into the list when it is not offered (state 1 or 3) or when its
         // predecessor (stat 37) has a nonzero state. Example: option state 1 with predecessor
         // state 1 is disabled, but with predecessor state 0 it keeps 1.
         int owned = owner.getUnitState(option);
         int predecessorState = 0;
         Unit predecessor = findUnit(1, 4, option.getStat(37), false);
         if (predecessor != null) {
            predecessorState = owner.getUnitState(predecessor);
         }

         boolean unlocked = false;
         if (owned == 1 || owned == 3) {
            unlocked = true;
         }

         if (!unlocked || predecessorState != 0) {
            candidateList.add(option);
         }
      }

      while(candidateList.size > 0) {
         // Drains the list from the front, setting each candidate's state to 0 by its stat 4.
         Unit candidate = (Unit)candidateList.items[0];
         candidateList.remove(0);
         owner.setUnitState(candidate.getStat(4), 0);
      }

      int ownerId = owner.getOwnerId();
      int limitedCount = 0;

      // Counts limited items for this owner: its own limited units, plus cities whose name id lies
      // in the owner's block (owner 2 covers 265 to 274), plus its cities producing a limited ref.
      for(int i = 0; i < units.size; ++i) {
         Unit unit = (Unit)units.items[i];
         if (unit.getStat(0) == ownerId && unit.isLimited()) {
            ++limitedCount;
         } else if (unit.isCity()) {
            int nameId = unit.getStat(7);
            int firstId = 245 + ownerId * 10;
            boolean inRange = false;

            // the name id lies in the owner's block of ten ids
            for(int k = 0; k < 10; ++k) {
               if (firstId + k == nameId) {
                  inRange = true;
                  break;
               }
            }

            if (inRange) {
               ++limitedCount;
            }

            if (unit.getStat(0) == ownerId && unit.unitRef != null && unit.unitRef.isLimited()) {
               ++limitedCount;
            }
         }
      }

      // With 10 or more, option 0 is disabled unless the owner is already producing a limited ref.
      if (limitedCount >= 10 && (owner.unitRef == null || !owner.unitRef.isLimited())) {
         owner.setUnitState(0, 0);
      }

   }

}
