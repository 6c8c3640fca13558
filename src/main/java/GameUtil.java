/*
 * Static helpers that work on state shared through MainCanvas fields. Entries in groupStates pack
 * a state in their low 16 bits and an extra value in their high 16 bits, and the state drives
 * which elements paint draws. setCursor and applyAt pair open and close steps on one element.
 * Ownership changes and removals detach a unit's links and may move the capital flag to another
 * unit. Other helpers save and load records, move the cursor, clamp scrolling and flood-fill
 * tiles. Several methods write shared buffers such as MainCanvas.scratch, unitsAtTile and
 * tileBuffer, so each call overwrites what the previous one left there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
   static final String getCivName(int civ) {
      // Text ids are the civ index plus 1092, so civ 3 reads text 1095.
      return MainCanvas.getText(civ + 1092);
   }

   /**
    * The owner id is read before anything changes. changeOwner calls this before it overwrites
    * stats[0], so "same owner" here means the old owner. A production whose stats[35] is not -1
    * adds 1 to the counter keyed by its owner and that value before it is dropped.
    */
   private static void detachLinks(Unit unit) {
      short owner = unit.stats[0];
      if (unit.production != null) {
         if (unit.production.stats[35] != -1) {
            GameScreen.addCounter(unit.production.stats[0], unit.production.stats[35], 1);
         }

         unit.production = null;
      }

      if (unit.garrisonLink != null) {
         UnitUtil.removeFromPlay(unit.garrisonLink, false);
         unit.garrisonLink = null;
      }

      // MainCanvas.unitsAtTile is refilled with the units on this tile. Every other unit there with the
      // same owner is then updated.
      UnitUtil.copyUnitsAt(unit.col, unit.row, MainCanvas.unitsAtTile);

      // The identity check keeps the unit itself in play while its same-owner tile mates are
      // removed.
      for(int i = 0; i < MainCanvas.unitsAtTile.size; ++i) {
         Unit other = (Unit)MainCanvas.unitsAtTile.elements[i];
         if (other != unit && other.stats[0] == owner) {
            UnitUtil.removeFromPlay(other, false);
         }
      }
   }

   // Quitting or exiting a running game (dialogs 8 and 10) saves it: recordData becomes the
   // buffer it is written into, in the store of its kind of game, campaignType, where the loader
   // reads it back (index, 1 at both callers, is the campaign's).
   public static final void saveRunningGame(int index) {
      // The flag is set before saveState, so it is written into the "civ" record.
      MainCanvas.savedRecord[2] = 1;
      saveState();
      // The record buffer is replaced by a fresh 24-byte array before saveGame runs.
      MainCanvas.recordData = new byte[24];
      MainCanvas.saveGame(MainCanvas.campaignType);
   }

   // the upper 16 bits of a state entry hold the extra value
   public static int getExtra(int index) {
      // The mask after the arithmetic shift drops sign-extended bits. For example, entry
      // 0x00030004 gives 3.
      return MainCanvas.groupStates[index] >> 16 & '\uffff';
   }

   /**
    * Zeroes every savedRecord byte except indexes 3 and 4. It sets byte 1 to 4, then writes the
    * record out through saveState.
    */
   public static final void resetFlags() {
      // Byte 23 is read before the loop clears it. Only a value of exactly 1 survives, and any
      // other value becomes 0.
      boolean keepFlag = MainCanvas.savedRecord[23] == 1;

      for(int i = 0; i < MainCanvas.savedRecord.length; ++i) {
         if (i != 3 && i != 4) {
            MainCanvas.savedRecord[i] = 0;
         }
      }

      MainCanvas.savedRecord[23] = (byte)(keepFlag ? 1 : 0);
      MainCanvas.savedRecord[1] = 4;
      saveState();
   }

   /**
    * MainCanvas.selectedUnit must be set before this is called, because both branches dereference
    * it.
    */
   public static void setPendingSelection(Unit target) {
      // A ranged or siege unit attacks the target at once. Otherwise the move path is handed over,
      // the target is set and the unit moves before it attacks.
      if (!MainCanvas.selectedUnit.isRanged() && !MainCanvas.selectedUnit.isSiege()) {
         UnitList.copyInto(MainCanvas.movePath, MainCanvas.selectedUnit.path);
         MainCanvas.movePath.clear();
         MainCanvas.selectedUnit.opponent = target;
         MainCanvas.selectedUnit.moveToAttack();
         // exhausted is cleared after moveToAttack, so it is false afterwards whatever that call
         // set.
         MainCanvas.selectedUnit.exhausted = false;
      } else {
         MainCanvas.selectedUnit.startAttack(target);
      }
   }

   static boolean findPath(UnitList list, int col, int row, int toCol, int toRow) {
      // The fixed arguments -1, 0, true and false are passed to MainCanvas.findPath, which fills
      // list and gives the result.
      return MainCanvas.findPath(list, col, row, toCol, toRow, -1, 0, true, false);
   }

   public static void setExtra(int index, int value) {
      // The value is ORed in and the old high bits are not cleared, so a nonzero extra already
      // present is combined with it. activate only calls this when the extra is 0.
      MainCanvas.groupStates[index] |= value << 16;
   }

   public static boolean isActive(int index) {
      int state;
      // Only states 1 to 7 count as active. A state of 4 from activate gives true, while 0 from
      // clearAll or 8 from release gives false.
      return (state = MainCanvas.groupStates[index] & '\uffff') > 0 && state < 8;
   }

   /**
    * The clip is saved, narrowed to the 128x128 area at the origin, and restored afterwards. The
    * index into elements is also used as the groupStates index, so groupStates must be at least as
    * long as elements.
    */
   public static final void paint(Graphics g) {
      GameLogic.saveClip();
      MainCanvas.setClip(0, 0, 128, 128);
      for(int i = 0; i < MainCanvas.elements.length; ++i) {
         if (isActive(i)) {
            MainCanvas.drawElement(g, i, 0, 0);
         }
      }
      GameLogic.restoreClip();
   }

   public static void release(int index) {
      // The animation is stopped only for states other than 0, 2 and 8. setState then refreshes it
      // for 8.
      if (isSpecialCode(index)) {
         MainCanvas.stopAnimation(index);
      }

      setState(index, 8);
   }

   /**
    * Each entry gets state 0 with its extra kept. setState refreshes each index, and
    * refreshAnimations then runs once more at the end.
    */
   public static void clearAll() {
      for(int i = 0; i < MainCanvas.groupStates.length; ++i) {
         setState(i, 0);
      }

      MainCanvas.refreshAnimations();
   }

   /**
    * Same pattern as clearAll but with state 8, the state that release sets.
    */
   public static void releaseAll() {
      for(int i = 0; i < MainCanvas.groupStates.length; ++i) {
         setState(i, 8);
      }

      MainCanvas.refreshAnimations();
   }

   public static final boolean loadRecord(int id, boolean unusedFlag) {
      MainCanvas.recordData = null;
      // recordData is nulled first, so a failed load leaves null behind. The result is true only
      // for data that is both non-null and non-empty.
      return (MainCanvas.recordData = MainCanvas.loadRecordData(getStoreName(id))) != null && MainCanvas.recordData.length != 0;
   }

   static void updateCursor() {
      // Only one direction is handled per call, checked in the order keys 3, 4, 1, 2, with a step
      // of 5 pixels.
      if (MainCanvas.gameRunning) {
         if (MainCanvas.isKeyPressed(3)) {
            MainCanvas.cursorX -= 5;
            // Horizontal moves are not clamped; only cursorState is set. For example, cursorX 6
            // becomes 1, which is below 3, so the state is 1 and x stays 1.
            if (MainCanvas.cursorX < 3) {
               MainCanvas.cursorState = 1;
            }
         } else if (MainCanvas.isKeyPressed(4)) {
            MainCanvas.cursorX += 5;
            if (MainCanvas.cursorX >= 128 - MainCanvas.panelWidth - 1) {
               MainCanvas.cursorState = 2;
            }
         } else if (MainCanvas.isKeyPressed(1)) {
            MainCanvas.cursorY -= 5;
            if (MainCanvas.cursorY < 12) {
               // Upward moves are clamped at y 12.
               MainCanvas.cursorY = 12;
               MainCanvas.cursorState = 0;
            }
         } else if (MainCanvas.isKeyPressed(2)) {
            MainCanvas.cursorY += 5;
            if (Unit.drawFlag > 0) {
               // While the city panel is not drawn, the bottom limit accounts for panelOffset.
               // Otherwise a fixed 26-pixel margin is used.
               if (MainCanvas.cursorY > 128 - MainCanvas.panelHeight - 1 - MainCanvas.panelOffset) {
                  // For example, panelHeight 20 and panelOffset 10 clamp y at 97.
                  MainCanvas.cursorY = 128 - MainCanvas.panelHeight - 1 - MainCanvas.panelOffset;
                  MainCanvas.cursorState = 3;
               }
            } else if (MainCanvas.cursorY > 128 - MainCanvas.panelHeight - 26) {
               // With panelHeight 20 the clamp is 128 - 20 - 26 = 82.
               MainCanvas.cursorY = 128 - MainCanvas.panelHeight - 26;
               MainCanvas.cursorState = 3;
            }
         }

      }
   }

   public static final boolean hasUnitOfType(int owner) {
      // Scans every unit and returns at the first whose stats[0] equals owner and which
      // isMilitary. An empty list gives false.
      for(int i = 0; i < MainCanvas.units.size; ++i) {
         Unit unit = (Unit)MainCanvas.units.elements[i];
         if (unit.stats[0] == owner && unit.isMilitary()) {
            return true;
         }
      }

      return false;
   }

   public static final void deleteRecord(String recordName) {
      try {
         // The store is deleted only when loadRecordData finds data. A Throwable from either call
         // is swallowed, so the caller gets no signal.
         if (MainCanvas.loadRecordData(recordName) != null) {
            RecordStore.deleteRecordStore(recordName);
         }
      } catch (Throwable e) {
         // failures are ignored
      }
   }

   public static final int ceilDiv(int a, int b) {
      // For positive a and b, 7/2 gives 3 + 1 = 4 and 6/2 gives 3. A b of 0 throws
      // ArithmeticException.
      return a / b + (a % b == 0 ? 0 : 1);
   }

   /**
    * The closing step for setCursor: it reloads the element and reverses the start's step. That
    * means stepAnimationGroup with false, a decrement of animationCounter, or a decrement of
    * frameIndex. An id of -1 does nothing.
    */
   private static void applyAt(int id, int variant) {
      if (id != -1) {
         MainCanvas.loadElement(id, variant);
         if (MainCanvas.animationGroup != -1) {
            MainCanvas.stepAnimationGroup(id, variant, false);
         } else if (MainCanvas.animationCounter >= 0) {
            --MainCanvas.animationCounter;
            MainCanvas.refreshAnimation(id);
         } else {
            --MainCanvas.frameIndex;
         }

         MainCanvas.storeElement(id, variant);
         MainCanvas.setPointerItem(id, variant);
      }
   }

   public static int findFreeId(int seed) {
      // Each seed owns a block of 10 ids, so seed 2 searches 1154 to 1163.
      int base = 1134 + seed * 10;

      for(int offset = 0; offset < 10; ++offset) {
         int candidate = base + offset;
         boolean free = true;

         for(int i = 0; i < MainCanvas.units.size; ++i) {
            Unit unit = (Unit)MainCanvas.units.elements[i];
            // An id is taken when any unit's stats[7] already holds it.
            if (unit.stats[7] == candidate) {
               free = false;
               break;
            }
         }

         if (free) {
            return base + offset;
         }
      }

      // 0 is returned when all ten ids are in use.
      return 0;
   }

   public static void changeOwner(Unit unit, Unit newOwner) {
      // The old owner id is captured before detachLinks and before attribute 0 is overwritten,
      // because findBestUnit needs it afterwards.
      int oldId = unit.getOwner();
      unit.previousOwner = oldId;
      detachLinks(unit);
      unit.setStat(0, newOwner.getOwner());
      // stats[8] becomes half of stats[9], rounded down for non-negative values, so 9 gives 4.
      unit.setStat(8, unit.stats[9] >> 1);
      if (UnitUtil.isOwnedByPlayer(unit)) {
         // The area in radius stats[21] is revealed only when the new owner is the player.
         MapUtil.revealArea(unit.col, unit.row, unit.stats[21]);
      }

      if (unit.isCapital()) {
         unit.setCapital(false);
         // The owner has already changed, so this unit is not a candidate for the old owner's
         // capital.
         findBestUnit(oldId);
      }

      // Checks the unit's own id after the owner change. A count of exactly one makes this
      // unit the capital.
      if (GameScreen.countCitiesOwnedBy(unit.getOwner()) == 1) {
         unit.setCapital(true);
      }

      // The same event 10 and counter reset run at the end of removeUnit.
      unit.setMode(0, 0);
      MainCanvas.notifyEvent(10, false);
      GameScreen.resetCounters();
   }

   public static final void restoreElementStates() {
      // The snapshot at stateIndex must be at least as long as groupStates. Unlike setState, this
      // copy refreshes no animation.
      System.arraycopy(MainCanvas.savedGroupStates[MainCanvas.stateIndex], 0, MainCanvas.groupStates, 0, MainCanvas.groupStates.length);
   }

   static final int sign(int value) {
      // For example, -7 gives -1, 0 gives 0 and 12 gives 1.
      if (value == 0) {
         return value;
      } else {
         return value > 0 ? 1 : -1;
      }
   }

   public static boolean sameOwner(Unit a, Unit b) {
      // A null on either side gives false.
      if (a != null && b != null) {
         if (a.stats[0] == b.stats[0]) {
            return true;
         }
      }

      return false;
   }

   public static void removeUnit(Unit unit) {
      // Every tile on the map is checked, so the cost grows with mapWidth times mapHeight.
      for(int x = 0; x < MainCanvas.mapWidth; ++x) {
         for(int y = 0; y < MainCanvas.mapHeight; ++y) {
            Tile tile = MapUtil.getTileAt(x, y);
            if (tile.ownerCity == unit) {
               tile.ownerCity = null;
            }
         }
      }

      // The action and its phase are zeroed before the map updates below run.
      unit.action = 0;
      unit.phase = 0;
      detachLinks(unit);
      UnitUtil.removeFromPlay(unit, false);
      MainCanvas.notifyEvent(10, false);
      GameScreen.resetCounters();
      // The capital flag and owner are read after the unit has been removed from play. The owner
      // still comes from its stats[0].
      if (unit.isCapital()) {
         findBestUnit(unit.getOwner());
      }

   }

   /**
    * nestingDepth tracks open starts. When a second start arrives, the first is closed through
    * applyAt and the depth falls back, so at most one start stays open. For example, start(5,0)
    * then start(7,1) closes 5/0 and leaves current as 7/1 at depth 1.
    */
   public static final void setCursor(int elementId, int elementVariant, boolean start) {
      if (start) {
         ++MainCanvas.nestingDepth;
         if (MainCanvas.nestingDepth >= 2) {
            applyAt(MainCanvas.currentId, MainCanvas.currentVariant);
            --MainCanvas.nestingDepth;
         }

         MainCanvas.currentId = elementId;
         MainCanvas.currentVariant = elementVariant;
         MainCanvas.loadElement(elementId, elementVariant);
         if (MainCanvas.animationGroup != -1) {
            MainCanvas.stepAnimationGroup(elementId, elementVariant, true);
         } else if (MainCanvas.animationCounter >= 0) {
            ++MainCanvas.animationCounter;
            MainCanvas.refreshAnimation(elementId);
         } else {
            ++MainCanvas.frameIndex;
         }

         MainCanvas.storeElement(elementId, elementVariant);
         MainCanvas.setPointerItem(elementId, elementVariant);
         MainCanvas.lastId = elementId;
         MainCanvas.lastVariant = elementVariant;
      } else {
         // A value of -1 for either argument on the end call means "reuse the id or variant from
         // the last start".
         int id = elementId == -1 ? MainCanvas.currentId : elementId;
         int variant = elementVariant == -1 ? MainCanvas.currentVariant : elementVariant;
         // The depth drops before applyAt, even when id is -1 and applyAt does nothing.
         --MainCanvas.nestingDepth;
         applyAt(id, variant);
      }
   }

   static void updateScroll() {
      // min is applied first, then max, so the lower bound wins if the range is empty. With
      // tileWidth 16, minCol 0 and maxCol 20, scrollX is kept between 0 and 184.
      MainCanvas.scrollX = MainCanvas.max(MainCanvas.min(MainCanvas.scrollX, MainCanvas.maxCol * MainCanvas.tileWidth - 128 - MainCanvas.tileWidth / 2), MainCanvas.minCol * MainCanvas.tileWidth);
      // Vertically the range runs from minRow*tileHeight - 11 to maxRow*tileHeight - 128.
      MainCanvas.scrollY = MainCanvas.max(MainCanvas.min(MainCanvas.scrollY, MainCanvas.maxRow * MainCanvas.tileHeight - 128), MainCanvas.minRow * MainCanvas.tileHeight - 11);
   }

   static final int countOwnedTiles(int owner) {
      // The shared tileBuffer is cleared and left holding the matching tiles, so callers can read
      // it after the count is returned.
      MainCanvas.tileBuffer.clear();
      int x = 0;

      while(true) {
         if (x >= MainCanvas.mapWidth) {
            return MainCanvas.tileBuffer.size;
         }

         for(int y = 0; y < MainCanvas.mapHeight; ++y) {
            Tile tile = MainCanvas.tiles[x][y];
            if (tile.getOwner() == owner) {
               MainCanvas.tileBuffer.add(tile);
            }
         }

         ++x;
      }
   }

   static void drawCursorIcon() {
      // Sprite 36, frame 0, is drawn only while a game runs and AiPlanner has no pending actions.
      if (MainCanvas.gameRunning && !AiPlanner.hasPendingActions()) {
         MainCanvas.sprites[36].drawFrame(MainCanvas.graphics, 0, MainCanvas.cursorX, MainCanvas.cursorY, 0);
      }

   }

   public static final void saveState() {
      // savedRecord is written under the record name "civ".
      MainCanvas.saveRecord("civ", MainCanvas.savedRecord);
   }

   static void floodFill(Tile tile, UnitList list) {
      for(int direction = 0; direction < 6; ++direction) {
         // translateCell writes the neighbour into shared scratch. Its coordinates are read before
         // the recursion reuses scratch, and the next direction recomputes from tile's own fields.
         MapUtil.translateCell(tile.tileX, tile.tileY, direction, MainCanvas.scratch);
         if (MapUtil.isValidCell(MainCanvas.scratch[0], MainCanvas.scratch[1])) {
            Tile neighbor = MainCanvas.tiles[MainCanvas.scratch[0]][MainCanvas.scratch[1]];
            // Tiles with moves of 0 or less are never added. Recursion continues only from
            // tiles with a positive path cost, and the list doubles as the visited set.
            if (neighbor.moves > 0 && !list.contains(neighbor)) {
               MainCanvas.visitTile(neighbor, list);
               list.add(neighbor);
               if (neighbor.pathCost > 0) {
                  // The recursion depth grows with the size of the connected region.
                  floodFill(neighbor, list);
               }
            }
         }
      }

   }

   /**
    * Only the winner is flagged, and no other unit's capital flag is touched here. With no unit
    * scoring above 0, nothing is set.
    */
   private static void findBestUnit(int owner) {
      Unit best = null;
      int bestScore = 0;

      for(int i = 0; i < MainCanvas.units.size; ++i) {
         Unit unit;
         int score;
         if ((unit = (Unit)MainCanvas.units.elements[i]).kind == 0 && unit.stats[0] == owner) {
            // The score is the sum of four attributes. Only units of kind 0 and a score above
            // 0 can be chosen, and ties keep the earlier unit.
            score = unit.stats[1] + unit.stats[14] + unit.stats[23] + unit.stats[27];
            // For example, scores 5, 9, 9 choose the first unit that scores 9.
            if (score > bestScore) {
               bestScore = score;
               best = unit;
            }
         }
      }

      if (best != null) {
         best.setCapital(true);
      }

   }

   static boolean isSpecialCode(int index) {
      // Any state other than 0, 2 and 8 counts, for example 4 after activate.
      if (getState(index) != 0 && getState(index) != 2 && getState(index) != 8) {
         return true;
      } else {
         return false;
      }
   }

   static void setAllFlags(boolean flag) {
      for(int i = 0; i < MainCanvas.visibleFlags.length; ++i) {
         MainCanvas.visibleFlags[i] = flag;
      }

   }

   public static int getState(int index) {
      return MainCanvas.groupStates[index] & '\uffff';
   }

   /**
    * Does the same hand-over as the melee branch of setPendingSelection, but calls moveToCapture
    * and has no ranged check.
    */
   public static void selectUnit(Unit target) {
      UnitList.copyInto(MainCanvas.movePath, MainCanvas.selectedUnit.path);
      MainCanvas.movePath.clear();
      MainCanvas.selectedUnit.opponent = target;
      MainCanvas.selectedUnit.moveToCapture();
      MainCanvas.selectedUnit.exhausted = false;
   }

   public static void activate(int index) {
      // An existing nonzero extra is kept. Only 0 becomes 2.
      setState(index, 4);
      if (getExtra(index) == 0) {
         setExtra(index, 2);
      }

   }

   public static final String getStoreName(int slot) {
      // Slots outside 0 to 2 give null, and loadRecord passes that on to loadRecordData.
      switch(slot) {
      case 0:
         return "iplay";
      case 1:
         return "wt";
      case 2:
         return "qplay";
      default:
         return null;
      }
   }

   static void placeUnit(Unit newUnit, boolean flip) {
      // The unit is spawned at 64,64, the centre of the 128-pixel area.
      MainCanvas.spawnUnit(newUnit, 64, 64, flip, true);
   }

   public static final short[] getSpriteRect(int id, int variant, short[] rect, int offsetX, int offsetY) {
      short[] result = rect;
      // A caller's array is filled and returned; otherwise a new array of 4 is made.
      if (rect == null) {
         result = new short[4];
      }

      MainCanvas.loadElement(id, variant);
      int height = 0;
      int width = 0;
      // Only types 1 and 12 set a size. Any other type gives width and height 0 at the element
      // position.
      if (MainCanvas.elementType == 1) {
         height = MainCanvas.elementHeight;
         width = MainCanvas.elementWidth;
      } else if (MainCanvas.elementType == 12) {
         int frame;
         if ((frame = MainCanvas.frameIndex) == -1) {
            setRect(result, 0, 0, 0, 0, 0);
            return result;
         }

         // Steps back one frame for the element currently open in setCursor, whose start branch
         // advances frameIndex when no counter or group applies.
         if (MainCanvas.animationLocked && MainCanvas.animationCounter < 0 && !MainCanvas.animationPaused && MainCanvas.currentId == id && MainCanvas.currentVariant == variant) {
            --frame;
         }

         if (MainCanvas.sprites[MainCanvas.spriteIndex].getModuleCount(frame) > 0) {
            MainCanvas.sprites[MainCanvas.spriteIndex].getModule(frame, 0, MainCanvas.scratch, 0);
            width = MainCanvas.scratch[2];
            height = MainCanvas.scratch[3];
            // The module offset is added into the shared elementX and elementY, so those fields
            // change for later readers.
            MainCanvas.elementX += MainCanvas.scratch[0];
            MainCanvas.elementY += MainCanvas.scratch[1];
         } else {
            MainCanvas.elementX += MainCanvas.sprites[MainCanvas.spriteIndex].getOffsetX(frame);
            MainCanvas.elementY += MainCanvas.sprites[MainCanvas.spriteIndex].getOffsetY(frame);
            height = MainCanvas.sprites[MainCanvas.spriteIndex].getHeight(frame);
            width = MainCanvas.sprites[MainCanvas.spriteIndex].getWidth(frame);
         }
      }

      if (id == 18 && variant == 1) {
         // Element 18, variant 1, gets 20 extra pixels of height.
         setRect(result, 0, MainCanvas.elementX + offsetX, MainCanvas.elementY + offsetY, width, height + 20);
      } else {
         setRect(result, 0, MainCanvas.elementX + offsetX, MainCanvas.elementY + offsetY, width, height);
      }

      return result;
   }

   private static void setRect(short[] rect, int start, int x, int y, int width, int height) {
      // Values are cast to short, so anything outside -32768 to 32767 wraps.
      rect[0] = (short)x;
      rect[1] = (short)y;
      rect[2] = (short)width;
      rect[3] = (short)height;
   }

   // keeps the extra value in the upper 16 bits and stores the state in the lower ones
   public static void setState(int index, int state) {
      // For example, extra 2 with state 8 stores 0x00020008.
      MainCanvas.groupStates[index] = getExtra(index) << 16 | state;
      if (state == 0 || state == 8) {
         MainCanvas.refreshAnimation(index);
      }

   }
}
