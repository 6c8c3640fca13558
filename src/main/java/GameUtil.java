import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
   static final String getText(int id) {
      return Game.getString(id + 1092);
   }

   private static void removeFromMap(Unit unit) {
      short owner = unit.attributes[0];
      // Detaching the linked unit first adds a relation between its owner and its attribute 35
      // (skipped when that is -1). The link is then dropped so it is not processed again.
      if (unit.linkedUnit != null) {
         if (unit.linkedUnit.attributes[35] != -1) {
            GameScreen.addRelation(unit.linkedUnit.attributes[0], unit.linkedUnit.attributes[35], 1);
         }

         unit.linkedUnit = null;
      }

      if (unit.carriedUnit != null) {
         UnitManager.updateUnit(unit.carriedUnit, false);
         unit.carriedUnit = null;
      }

      // Game.allUnits is refilled with the units on this tile. Every other unit there with the
      // same owner is then updated.
      UnitManager.collectUnitsAt(unit.tileX, unit.tileY, Game.allUnits);

      for(int i = 0; i < Game.allUnits.size; ++i) {
         Unit other = (Unit)Game.allUnits.items[i];
         if (other != unit && other.attributes[0] == owner) {
            UnitManager.updateUnit(other, false);
         }
      }
   }

   public static final void resetState(int index) {
      Game.settings[2] = 1;
      saveState();
      Game.recordData = new byte[24];
   }

   // the upper 16 bits of a state entry hold the extra value
   public static int getExtra(int index) {
      // Returns the upper 16 bits of the entry as a value from 0 to 65535; the mask removes any
      // sign bits that the arithmetic shift carries in from a negative entry.
      return Game.unitStates[index] >> 16 & '\uffff';
   }

   public static final void resetFlags() {
      // Flag 23 is preserved across the reset, and entries 3 and 4 are never cleared. Entry 1 is
      // then set to 4 before saving.
      boolean keepFlag = Game.settings[23] == 1;

      for(int i = 0; i < Game.settings.length; ++i) {
         if (i != 3 && i != 4) {
            Game.settings[i] = (byte)0;
         }
      }

      Game.settings[23] = (byte)(keepFlag ? 1 : 0);
      Game.settings[1] = (byte)4;
      saveState();
   }

   public static void setPendingSelection(Unit target) {
      // A unit that is moving or waiting has the target queued. Otherwise pending work is dropped
      // and the target is set at once.
      if (!Game.selectedUnit.isMoving() && !Game.selectedUnit.isWaiting()) {
         ObjectList.removeAt(Game.pendingList, Game.selectedUnit.listIndex);
         Game.pendingList.clear();
         Game.selectedUnit.setPendingTarget = target;
         Game.selectedUnit.markChanged();
         Game.selectedUnit.needsRedraw = false;
      } else {
         Game.selectedUnit.queueTarget(target);
      }
   }

   static boolean tryPlace(ObjectList list, int x, int y, int width, int height) {
      return Game.checkArea(list, x, y, width, height, -1, 0, true, false);
   }

   public static void setExtra(int index, int value) {
      // This ORs into the upper bits and never clears them first. If an extra value is already
      // set, the result merges both values rather than replacing the old one.
      Game.unitStates[index] |= value << 16;
   }

   public static boolean isActive(int index) {
      int state;
      // A state counts as active only for codes 1 through 7. Code 0 and code 8 or above are both
      // inactive.
      return (state = Game.unitStates[index] & '\uffff') > 0 && state < 8;
   }

   public static final void paint(Graphics g) {
      GameLogic.saveClip();
      Game.setClip(0, 0, 128, 128);
      Game.drawImage(g, 33, 0, 0);
      GameLogic.restoreClip();
   }

   public static void release(int index) {
      if (Effects.isRunning(index)) {
         Effects.stop(index);
      }

      setState(index, 8);
   }

   public static void clearAll() {
      for(int i = 0; i < Game.unitStates.length; ++i) {
         setState(i, 0);
      }

      Effects.refresh();
   }

   public static void releaseAll() {
      for(int i = 0; i < Game.unitStates.length; ++i) {
         setState(i, 8);
      }

      Effects.refresh();
   }

   public static final boolean loadRecord(int id, boolean createIfMissing) {
      Game.recordData = null;
      // The method returns false both when no data is loaded and when the loaded record is empty.
      return (Game.recordData = Game.loadRecordData(getStoreName(id))) != null && Game.recordData.length != 0;
   }

   static void updateCursor() {
      if (Game.gameRunning) {
         if (Game.isKeyPressed(3)) {
            Game.cursorX -= 5;
            if (Game.cursorX < 3) {
               Game.cursorState = 1;
            }
         } else if (Game.isKeyPressed(4)) {
            Game.cursorX += 5;
            // Horizontal movement is not clamped. Crossing an edge only changes cursorState, while
            // vertical movement is clamped.
            if (Game.cursorX >= 128 - Game.panelWidth - 1) {
               Game.cursorState = 2;
            }
         } else if (Game.isKeyPressed(1)) {
            Game.cursorY -= 5;
            if (Game.cursorY < 12) {
               Game.cursorY = 12;
               Game.cursorState = 0;
            }
         } else if (Game.isKeyPressed(2)) {
            Game.cursorY += 5;
            if (Unit.panelMode > 0) {
               // With a panel mode set, the bottom limit accounts for panelOffset. Otherwise a
               // fixed 26-pixel margin is used.
               if (Game.cursorY > 128 - Game.panelHeight - 1 - Game.panelOffset) {
                  Game.cursorY = 128 - Game.panelHeight - 1 - Game.panelOffset;
                  Game.cursorState = 3;
               }
            } else if (Game.cursorY > 128 - Game.panelHeight - 26) {
               Game.cursorY = 128 - Game.panelHeight - 26;
               Game.cursorState = 3;
            }
         }

      }
   }

   public static final boolean hasUnitOfType(int type) {
      for(int i = 0; i < Game.unitList.size; ++i) {
         Unit unit = (Unit)Game.unitList.items[i];
         if (unit.attributes[0] == type && unit.isReady()) {
            return true;
         }
      }

      return false;
   }

   public static final void deleteRecord(String recordName) {
      try {
         // The store is deleted only if loading it returned data.
         if (Game.loadRecordData(recordName) != null) {
            RecordStore.deleteRecordStore(recordName);
         }
      } catch (Throwable e) {
         // failures are ignored
      }
   }

   public static final int ceilDiv(int a, int b) {
      // Rounds the quotient up when there is a remainder. For example, 7/2 gives 3+1=4 and 8/2
      // gives 4. This assumes positive operands: with a=-7 and b=2 it gives -3+1=-2.
      return a / b + (a % b == 0 ? 0 : 1);
   }

   private static void applyAt(int id, int variant) {
      if (id != -1) {
         Game.loadAnimation(id, variant);
         if (Game.animationGroup != -1) {
            Game.stepAnimationGroup(id, variant, false);
         } else if (Game.animationCounter >= 0) {
            --Game.animationCounter;
            Game.refreshAnimation(id);
         } else {
            --Game.frameIndex;
         }

         Game.storeAnimation(id, variant);
         Game.commitAnimation(id, variant);
      }
   }

   public static int findFreeId(int seed) {
      // Each seed owns a block of ten ids starting at 1134+seed*10, so seed 2 checks 1154 to 1163.
      // The method returns 0 when all ten are already used as attribute 7 by some unit.
      int base = 1134 + seed * 10;

      for(int offset = 0; offset < 10; ++offset) {
         int candidate = base + offset;
         boolean free = true;

         for(int i = 0; i < Game.unitList.size; ++i) {
            Unit unit = (Unit)Game.unitList.items[i];
            if (unit.attributes[7] == candidate) {
               free = false;
               break;
            }
         }

         if (free) {
            return base + offset;
         }
      }

      return 0;
   }

   public static void moveUnit(Unit unit, Unit newOwner) {
      // The old owner id is captured before removeFromMap and before attribute 0 is overwritten,
      // because findBestUnit needs it afterwards.
      int oldId = unit.getId();
      unit.previousId = oldId;
      removeFromMap(unit);
      unit.setAttribute(0, newOwner.getId());
      // Attribute 8 is set to half of attribute 9, so 9 becomes 4.
      unit.setAttribute(8, unit.attributes[9] >> 1);
      if (UnitManager.isOnMap(unit)) {
         MapUtil.markTile(unit.tileX, unit.tileY, unit.attributes[21]);
      }

      if (unit.isCityUnit()) {
         unit.setActive(false);
         findBestUnit(oldId);
      }

      // Checks the unit's own id after the owner change. A count of exactly one makes this unit
      // active.
      if (GameScreen.countUnitsOwnedBy(unit.getId()) == 1) {
         unit.setActive(true);
      }

      unit.setFlags(0, 0);
      Game.setRedraw(10, false);
      GameScreen.resetCounters();
   }

   public static final void restoreDefaults() {
      // The current unit states are overwritten from the saved slot at stateIndex.
      System.arraycopy(Game.savedStates[Game.stateIndex], 0, Game.unitStates, 0, Game.unitStates.length);
   }

   static final int sign(int value) {
      if (value == 0) {
         return value;
      } else {
         return value > 0 ? 1 : -1;
      }
   }

   public static boolean sameType(Unit a, Unit b) {
      if (a != null && b != null) {
         if (a.attributes[0] == b.attributes[0]) {
            return true;
         }
      }

      return false;
   }

   public static void removeUnit(Unit unit) {
      // The scan covers the whole map, so every tile still referencing the unit is cleared, not
      // just the tile at its position.
      for(int x = 0; x < Game.mapWidth; ++x) {
         for(int y = 0; y < Game.mapHeight; ++y) {
            Tile tile = MapUtil.getTile(x, y);
            if (tile.unit == unit) {
               tile.unit = null;
            }
         }
      }

      // Health and ammo are zeroed before the map updates below run.
      unit.health = 0;
      unit.ammo = 0;
      removeFromMap(unit);
      UnitManager.updateUnit(unit, false);
      Game.setRedraw(10, false);
      GameScreen.resetCounters();
      if (unit.isCityUnit()) {
         findBestUnit(unit.getId());
      }

   }

   public static final void setCursor(int tx, int ty, boolean start) {
      if (start) {
         // The depth counter tracks nested starts. On a second nested start, the previous id and
         // variant are first stepped back through applyAt, then the depth drops so it stays at
         // most 1 per open start.
         ++Game.nestingDepth;
         if (Game.nestingDepth >= 2) {
            applyAt(Game.currentId, Game.currentVariant);
            --Game.nestingDepth;
         }

         Game.currentId = tx;
         Game.currentVariant = ty;
         Game.loadAnimation(tx, ty);
         if (Game.animationGroup != -1) {
            Game.stepAnimationGroup(tx, ty, true);
         } else if (Game.animationCounter >= 0) {
            ++Game.animationCounter;
            Game.refreshAnimation(tx);
         } else {
            ++Game.frameIndex;
         }

         Game.storeAnimation(tx, ty);
         Game.commitAnimation(tx, ty);
         Game.lastId = tx;
         Game.lastVariant = ty;
      } else {
         // A value of -1 for either coordinate on the end call means "reuse the id or variant from
         // the last start".
         int id = tx == -1 ? Game.currentId : tx;
         int variant = ty == -1 ? Game.currentVariant : ty;
         --Game.nestingDepth;
         applyAt(id, variant);
      }
   }

   static void updateScroll() {
      // Horizontal scroll is clamped between minCol*tileWidth and
      // maxCol*tileWidth-128-tileWidth/2. If the upper bound is below the lower, the lower bound
      // wins because max is applied last.
      Game.scrollX = Game.max(Game.scrollX = Game.min(Game.scrollX, Game.maxCol * Game.tileWidth - 128 - Game.tileWidth / 2), Game.minCol * Game.tileWidth);
      // The vertical limits leave 11 pixels at the top and fit a 128-pixel view at the bottom.
      Game.scrollY = Game.max(Game.scrollY = Game.min(Game.scrollY, Game.maxRow * Game.tileHeight - 128), Game.minRow * Game.tileHeight - 11);
   }

   static final int countByKind(int kind) {
      Game.tileList.clear();
      int x = 0;

      while(true) {
         if (x >= Game.mapWidth) {
            return Game.tileList.size;
         }

         for(int y = 0; y < Game.mapHeight; ++y) {
            Tile tile = Game.tiles[x][y];
            if (tile.getKind() == kind) {
               Game.tileList.add(tile);
            }
         }

         ++x;
      }
   }

   static void drawCursorIcon() {
      if (Game.gameRunning && !AiPlanner.hasPendingActions()) {
         Game.sprites[36].draw(Game.screen, 0, Game.cursorX, Game.cursorY, 0);
      }

   }

   public static final void saveState() {
      Game.saveRecord("civ", Game.settings);
   }

   static void floodFill(Tile tile, ObjectList list) {
      for(int direction = 0; direction < 6; ++direction) {
         MapUtil.getNeighbor(tile.tileX, tile.tileY, direction, Game.scratch);
         if (MapUtil.isInBounds(Game.scratch[0], Game.scratch[1])) {
            Tile neighbor = Game.tiles[Game.scratch[0]][Game.scratch[1]];
            // Tiles with a moveCost of 0 or less are never added. Recursion continues only from
            // tiles with a positive radius, and the list doubles as the visited set.
            if (neighbor.moveCost > 0 && !list.contains(neighbor)) {
               Game.visitTile(neighbor, list);
               list.add(neighbor);
               if (neighbor.radius > 0) {
                  floodFill(neighbor, list);
               }
            }
         }
      }

   }

   private static void findBestUnit(int idx) {
      Unit best = null;
      int bestScore = 0;

      for(int i = 0; i < Game.unitList.size; ++i) {
         Unit unit;
         int score;
         if ((unit = (Unit)Game.unitList.items[i]).status == 0 && unit.attributes[0] == idx) {
            // The score is the sum of four attributes. Only units with status 0 and a score above
            // 0 can be chosen, and ties keep the earlier unit.
            score = unit.attributes[1] + unit.attributes[14] + unit.attributes[23] + unit.attributes[27];
            if (score > bestScore) {
               bestScore = score;
               best = unit;
            }
         }
      }

      if (best != null) {
         best.setActive(true);
      }

   }

   static boolean isSpecialCode(int index) {
      // True for any lower-half code except 0, 2 and 8, including codes above 8.
      if (getState(index) != 0 && getState(index) != 2 && getState(index) != 8) {
         return true;
      } else {
         return false;
      }
   }

   static void setAllFlags(boolean flag) {
      for(int i = 0; i < Game.visibleFlags.length; ++i) {
         Game.visibleFlags[i] = flag;
      }

   }

   public static int getState(int index) {
      return Game.unitStates[index] & '\uffff';
   }

   public static void selectUnit(Unit target) {
      ObjectList.removeAt(Game.pendingList, Game.selectedUnit.listIndex);
      Game.pendingList.clear();
      Game.selectedUnit.setPendingTarget = target;
      Game.selectedUnit.refresh();
      Game.selectedUnit.needsRedraw = false;
   }

   public static void activate(int index) {
      setState(index, 4);
      if (getExtra(index) == 0) {
         setExtra(index, 2);
      }

   }

   public static final String getStoreName(int slot) {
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
      Game.spawnUnit(newUnit, 64, 64, flip, true);
   }

   public static final short[] getSpriteRect(int id, int variant, short[] rect, int offsetX, int offsetY) {
      // A caller-supplied array is filled and returned. A new four-element array is made only when
      // rect is null.
      short[] result = rect;
      if (rect == null) {
         result = new short[4];
      }

      Game.loadAnimation(id, variant);
      int height = 0;
      int width = 0;
      if (Game.apparitionType == 1) {
         height = Game.spriteY;
         width = Game.spriteX;
      } else if (Game.apparitionType == 12) {
         int frame;
         // A frame index of -1 means nothing is shown, so an all-zero rect is returned.
         if ((frame = Game.frameIndex) == -1) {
            setRect(result, 0, 0, 0, 0, 0);
            return result;
         }

         // When the animation is locked, not paused, has no counter, and is the current one, the
         // frame has already advanced past the one being drawn, so the previous frame is measured.
         if (Game.animationLocked && Game.animationCounter < 0 && !Game.animationPaused && Game.currentId == id && Game.currentVariant == variant) {
            --frame;
         }

         if (Game.sprites[Game.spriteIndex].getModuleCount(frame) > 0) {
            Game.sprites[Game.spriteIndex].getModule(frame, 0, Game.scratch, 0);
            width = Game.scratch[2];
            height = Game.scratch[3];
            Game.frameX += Game.scratch[0];
            Game.frameY += Game.scratch[1];
         } else {
            Game.frameX += Game.sprites[Game.spriteIndex].getOffsetX(frame);
            Game.frameY += Game.sprites[Game.spriteIndex].getOffsetY(frame);
            height = Game.sprites[Game.spriteIndex].getHeight(frame);
            width = Game.sprites[Game.spriteIndex].getWidth(frame);
         }
      }

      // Animation 18 variant 1 gets 20 extra pixels of height.
      if (id == 18 && variant == 1) {
         setRect(result, 0, Game.frameX + offsetX, Game.frameY + offsetY, width, height + 20);
      } else {
         setRect(result, 0, Game.frameX + offsetX, Game.frameY + offsetY, width, height);
      }

      return result;
   }

   private static void setRect(short[] rect, int start, int x, int y, int width, int height) {
      rect[0] = (short)x;
      rect[1] = (short)y;
      rect[2] = (short)width;
      rect[3] = (short)height;
   }

   // keeps the extra value in the upper 16 bits and stores the state in the lower ones
   public static void setState(int index, int state) {
      // The extra value is read back before the entry is overwritten, so only the lower 16 bits
      // change. A state wider than 16 bits would spill into the extra field.
      Game.unitStates[index] = getExtra(index) << 16 | state;
      // States 0 and 8 are the ones used by clearAll and by release/releaseAll. Only these two
      // trigger an animation refresh for the index.
      if (state == 0 || state == 8) {
         Game.refreshAnimation(index);
      }

   }
}
