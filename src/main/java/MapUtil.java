public final class MapUtil {
	
	/**
	 * Nearest unit in MainCanvas.units for which isCity() is true and stats[0] equals owner,
	 * skipping units on origin's own cell. Returns null when none qualifies.
	 */
	public static final Unit findNearestCity(Unit origin, int owner, boolean unusedFlag, boolean skipFinished, boolean skipPending) {
		Unit nearest = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < MainCanvas.units.size; i++) {
			Unit candidate;
			if ((candidate = (Unit)MainCanvas.units.elements[i]).isCity() && candidate.stats[0] == owner) {
				Tile tile = getTileAt(candidate.col, candidate.row);
				boolean samePosition = false;
				if (candidate.col == origin.col && candidate.row == origin.row)
					samePosition = true;
				if (!samePosition && (!skipFinished || !hasFinishedAction(tile)) && (!skipPending || !hasPendingAction(tile))) {
					int dist;
					// Strict less-than keeps the earlier of equally distant candidates.
					if ((dist = MainCanvas.distance(origin, candidate)) < bestDistance) {
						bestDistance = dist;
						nearest = candidate;
					}
				}
			}
		}
		return nearest;
	}
	
	public static Tile pickRandomImprovement(Tile source) {
		// unitsAtTile is a shared buffer; its previous contents are discarded.
		MainCanvas.unitsAtTile.clear();
		for (int i = 0; i < MainCanvas.tileList.length; i++) {
			Tile entry = MainCanvas.tileList[i];
			int target = entry.requiredTech;
			// Takes entries owned by source whose requiredTech is -1 or passes GameScreen.isTechKnown;
			// copies are stored, so changes to the result do not reach tileList.
			if (entry.baseType == source.typeId && 
					(target == -1 || 
						GameScreen.isTechKnown(target, 
								source.getOwner() == 0)
					)
				)
				MainCanvas.unitsAtTile.add(MainCanvas.tileList[i].copy());
		}
		if (MainCanvas.unitsAtTile.size > 0) {
			return (Tile)MainCanvas.unitsAtTile.elements[MainCanvas.randomInt(0, MainCanvas.unitsAtTile.size)];
		}
		return null;
	}
	
	static boolean hasSeveralUnits(int col, int row, boolean flagged) {
		int count = 0;
		Tile tile;
		// The first unit is examined without a null check, so the cell must hold at least one
		// unit.
		Unit unit = (tile = getTileAt(col, row)).firstUnit();
		
		do {
			if ((flagged && unit.isMilitary() && !unit.isCity()) ||
					(!flagged && !unit.isMilitary())
			   ) {
				count++;
			}
		} while ((unit = tile.nextUnit()) != null);
		
		if (count > 1)
			return true;
		return false;
	}
		
	public static final Tile getTileById(int id) {
		for (int i = 0; i < MainCanvas.tileList.length; i++) {
			if (MainCanvas.tileList[i].typeId == id) {
				return MainCanvas.tileList[i].copy();
			}
		}
		return null;
	}
	
	// finds the hex offset for a direction; odd and even columns use different rows of the table
	public static void getDirectionOffset(int col, int direction, int[] resultArg) { 
		// Even columns search rows 0..2 of hexOffsets and odd columns rows 3..5; for example, col
		// 5 gives start 3 and end 6.
		int start = col % 2 * 3;
		int end = col % 2 * 3 + 3;
		
		for (int i = start; i < end; i++) {
			for (int j = 0; j < 3; j++) {
				if (MainCanvas.hexOffsets[i][j] == direction) {
					// Turns the table position into a delta of -1..1 on each axis. If several
					// entries match, the last one wins; if none match, resultArg keeps its old
					// values.
					resultArg[0] = i - col % 2 * 3 - 1;
					resultArg[1] = j - 1;
				}
			}
		}
	}
	
	/**
	 * Returns the first player-owned unit of kind 0 with stance -2; always null while
	 * MainCanvas.locked is set.
	 */
	static Unit findIdleTarget() {
		for (int i = 0; i < MainCanvas.units.size; i++) {
			Unit unit;
			if ((unit = (Unit)MainCanvas.units.elements[i]).kind == 0 && 
					unit.stance == -2 && 
					UnitUtil.isOwnedByPlayer(unit) && !MainCanvas.locked
			   ) {
				return unit;
			}
		}
		return null;
	}
	
	public static boolean hasPendingAction(Tile tile) {
		Unit unit = tile.firstUnit();
		
		do {
			// firstUnit returns null on an empty tile, and the loop then ends at once.
			if (unit != null && !unit.isMilitary())
				return true;
		} while ((unit = tile.nextUnit()) != null);
		
		return false;
	}
	
	static void screenToCell(int screenX, int screenY, int[] resultArg) {
		// Half a tile height is added before dividing, so columns round to the nearest column. Even
		// columns add half a tile width before the row division. The result holds the column first,
		// then the row, as everywhere (tiles[col][row]).
		int col = (screenY + MainCanvas.scrollY + MainCanvas.tileHeight / 2) / MainCanvas.tileHeight;
		int row = (screenX + MainCanvas.scrollX + (1 - col % 2) * MainCanvas.tileWidth / 2) / MainCanvas.tileWidth;
		resultArg[0] = col;
		resultArg[1] = row;
	}
	
	/**
	 * Starts from the cell at (col,row) and grows outward one ring per pass. A given list is
	 * reused and cleared; otherwise a new one is made. A range of 0 yields only the start cell.
	 */
	public static final UnitList computeReachable(int col, int row, UnitList list, int range) {
	      UnitList result = list;
	      if(list == null) {
	         result = new UnitList();
	      }

	      result.clear();
	      result.add(MainCanvas.tiles[col][row]);

	      for(int pass = 0; pass < range; ++pass) {
	         int index = 0;

	         // count is fixed before the pass, so cells added during the pass are expanded only in
	         // the next one. Earlier cells are rescanned, and contains() skips duplicates.
	         for(int count = result.size; index < count; ++index) {
	            Tile tile = (Tile) result.elements[index];

	            for(int dir = 0; dir < 6; ++dir) {
	               translateCell(tile.tileX, tile.tileY, dir, MainCanvas.cellBuf);
	               if(isValidCell(MainCanvas.cellBuf[0], MainCanvas.cellBuf[1]) && !result.contains(MainCanvas.tiles[MainCanvas.cellBuf[0]][MainCanvas.cellBuf[1]])) {
	                  result.add(MainCanvas.tiles[MainCanvas.cellBuf[0]][MainCanvas.cellBuf[1]]);
	               }
	            }
	         }
	      }

	      return result;
	   }

	
	static void confirmMovePath() {
		// An empty path does nothing.
		if (MainCanvas.movePath.size == 0) {
			return;
		}
		Tile last;
		// If the last path cell has an owner that is neither 0 nor transitable from
		// owner 0, that owner is stored and dialog 15 opens. Otherwise the planned move starts.
		if ((last = 
				(Tile)MainCanvas.movePath.elements
						[MainCanvas.movePath.size - 1]).getOwner() != -1 && 
					last.getOwner() != 0 && 
					!UnitAI.areAtWar(0, last.getOwner())
		   ) {
			MainCanvas.targetIndex = last.getOwner();
			MainCanvas.pendingUnit = null;
			MainCanvas.refreshView(MainCanvas.activeMode);
			MainCanvas.showDialog(15, 4, null);
		}
		else {
			UnitUtil.startMovePath();
		}
	}
	
	public static Tile findTileByKind(int kind, Tile owner) {
		for (int i = 0; i < MainCanvas.tileList.length; i++) {
			if (MainCanvas.tileList[i].kind == kind && MainCanvas.tileList[i].baseType == owner.typeId)
				return MainCanvas.tileList[i].copy();
		}
		return null;
	}
	
	/**
	 * The outer ring of cells also counts as out of bounds, unlike in isValidCell.
	 */
	static boolean isOutOfBounds(int x, int y) {
		if (x >= 1 && 
			x < MainCanvas.mapWidth - 1 && 
				y >= 1 && 
				y < MainCanvas.mapHeight - 1
		   )
			return false;
		return true;
	}
	
	static void fillFlags(boolean value) {
		for (int i = 0; i < MainCanvas.seenFlags.length; i++) {
			// Stores the negation of value in every entry.
			MainCanvas.seenFlags[i] = !value;
		}
	}
	
	static final int distanceToTile(Unit unit, Tile tile) {
		// Returns the map distance between the unit's cell and the tile's cell.
		return MainCanvas.distance(unit.col, unit.row, tile.tileX, tile.tileY);
	}
	
	public static boolean hasFinishedAction(Tile tile) {
		Unit unit;
		for (unit = tile.firstUnit(); 
				unit != null; 
				unit = tile.nextUnit()) {
			if (unit.isMilitary())
				return true;
		}
		return false;
	}
	
	public static final void translateCell(int col, int row, int direction, int[] resultArg) {
		getDirectionOffset(col, direction, resultArg);
		resultArg[0] = resultArg[0] + col;
		resultArg[1] = resultArg[1] + row;
	}
	
	static int toScreenY(int col, int row) {
		// Same formula as the second coordinate of cellToPixel.
		return col * MainCanvas.tileHeight - MainCanvas.scrollY;
	}
	
	public static boolean isMoveReady(Tile tile, boolean limited) {
		// A phase of -1 is never ready; with limited set, phases 5 and above are rejected as well.
		if (limited) {
			if (tile.resource == -1 || tile.resource >= 5)
				return false;
		}
		else if (tile.resource == -1) {
			return false;
		}
		return true;
	}
	
	static int sumStatAt(int owner, int statIndex) {
		int total = 0;
		for (int i = 0; i < MainCanvas.units.size; i++) {
			Unit unit = (Unit)MainCanvas.units.elements[i];
			if (unit.stats[0] == owner)
				total += unit.stats[statIndex];
		}
		return total;
	}
	
	public static final boolean isTileOccupied(int col, int row) {
		// True when the cell holds at least one unit. The cell must be on the map, since getTileAt
		// returns null otherwise.
		return getTileAt(col, row).hasUnits();
	}
	
	static boolean isValidCell(int col, int row) {
		if (col >= 0 && 
			col < MainCanvas.mapWidth && 
				row >= 0 && 
				row < MainCanvas.mapHeight
		   )
			return true;
		return false;
	}
	
	// linear interpolation with step in the range 0..900
	static final int interpolate(int from, int to, int step, int unusedValue, boolean unusedFlag) {
	      // For example, from 100 to 400 at step 300 gives 100 + 300 * 300 / 900 = 200.
	      return from + (to - from) * step / 900;
	   }
	
	/**
	 * Every unfinished cell within range becomes finished and marked, and its direct neighbours
	 * are marked too. The map is redrawn only when something changed.
	 */
	public static final boolean revealArea(int col, int row, int range) {
		UnitList seed;
		boolean changed = false;
		
		seed = computeReachable(col, row, null, range);

		for (int i = 0; i < seed.size; i++) {
			Tile tile;
			if (!(tile = (Tile) seed.elements[i]).isRevealed()) {
				changed = true;
				tile.state = 1;
				tile.marked = true;
				
				// Fills the shared MainCanvas.reachable buffer with this cell and its valid
				// neighbours.
				computeReachable(tile.tileX, tile.tileY, MainCanvas.reachable, 1);

				for (int k = 0; k < MainCanvas.reachable.size; k++) {
					((Tile)MainCanvas.reachable.elements[k]).marked = true;
				}
			}
		}
		if (changed) {
			MainCanvas.dirtyView = true;
			MainCanvas.refreshMap();
		}
		return changed;
	}
	
	public static final Tile getTileAt(int col, int row) {
		if (isValidCell(col, row)) {
			return MainCanvas.tiles[col][row];
		}
		return null;
	}
	
	/**
	 * A subType of -1 accepts any stats[4]. exclude is compared by identity. This uses the tile's
	 * cursor, so it cannot run inside another iteration over the same tile.
	 */
	public static boolean hasOtherMatch(Tile tile, int kind, int subType, Unit exclude) {
		Unit unit;
		for (unit = tile.firstUnit(); unit != null; unit = tile.nextUnit()) {
			if (unit.kind == kind) {
				if (subType == -1 || unit.stats[4] == subType) {
					if (unit != exclude)
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * resultArg needs at least six entries; directions that lead off the map get null.
	 */
	public static final void getNeighbors(int col, int row, Tile[] resultArg) {
		for (int i = 0; i < 6; i++) {
			translateCell(col, row, i, MainCanvas.cellBuf);
			if (isValidCell(MainCanvas.cellBuf[0], MainCanvas.cellBuf[1])) {
				resultArg[i] = getTileAt(MainCanvas.cellBuf[0], MainCanvas.cellBuf[1]);
			}
			else {
				resultArg[i] = null;
			}
		}
	}
	
	/**
	 * The new tile takes the old tile's state, its owner city and the same unit list object, and its
	 * coordinates are set to the cell.
	 */
	public static final void replaceTile(int col, int row, Tile newTile) {
		Tile oldTile = MainCanvas.tiles[col][row];
		newTile.state = oldTile.state;
		newTile.ownerCity = oldTile.ownerCity;
		newTile.units = oldTile.units;
		newTile.tileX = col;
		newTile.tileY = row;
		MainCanvas.tiles[col][row] = newTile;
	}
	
	/**
	 * Replaces the contents of unitsAtTile with kind 1 units whose stats[34] equals targetType; a
	 * targetType of 6 also takes any military unit.
	 */
	public static void collectTargets(int targetType) {
		MainCanvas.unitsAtTile.clear();
		for (int i = 0; i < MainCanvas.allUnits.size; i++) {
			Unit unit;
			if ((unit = (Unit)MainCanvas.allUnits.elements[i]).kind == 1 && 
					(unit.stats[34] == targetType || 
					(targetType == 6 && unit.isMilitary()))
			   ) {
				MainCanvas.unitsAtTile.add(unit);
			}
		}
	}
	
	/**
	 * The cell must be on the map; returns the first unit for which isCity() is true.
	 */
	static Unit getCityAt(int col, int row) {
		Tile tile;
		Unit unit = (tile = getTileAt(col, row)).firstUnit();
		
		do {
			if (unit != null && unit.isCity())
				return unit;
		} while ((unit = tile.nextUnit()) != null);
		
		return null;
	}
	
	/**
	 * Returns the first match in allUnits; with makeCopy set, the caller gets a copy instead of
	 * the shared unit.
	 */
	public static final Unit findUnitType(int kind, int unusedArg, int subType, boolean makeCopy) {
		for (int i = 0; i < MainCanvas.allUnits.size; i++) {
			Unit unit;
			if ((unit = (Unit)MainCanvas.allUnits.elements[i]).kind == kind && 
					unit.stats[4] == subType
			   ) {
				if (makeCopy)
					return unit.copy();
				return unit;
			}
		}
		return null;
	}
	
	public static void selectUnitAt(int col, int row, boolean flagged, int kind) {
		// Only the first i entries of unitsAtTile, i being copyUnitsAt's result, are scanned. Only
		// the first matching unit is selected.
		for (int i = UnitUtil.copyUnitsAt(col, row, MainCanvas.unitsAtTile), j = 0; j < i; j++) {
			Unit unit;
			if ((unit = (Unit)MainCanvas.unitsAtTile.elements[j]).kind == kind && unit.isMilitary() == flagged) {
				UnitUtil.clearSelection();
				UnitUtil.selectUnit(unit);
				if (kind != 0) {
					UnitUtil.buildActionMenu();
					return;
				}
				// For kind 0, dialog 16 opens only when the game is neither locked nor busy.
				if (!MainCanvas.locked && !MainCanvas.busy) {
					MainCanvas.refreshView(MainCanvas.activeMode);
					MainCanvas.showDialog(16, false, true);
					return;
				}
				return;
			}
		}
	}
	
	static int cellToPixelX(int col, int row) {
		// Odd columns shift by half a tile width; for example, tileWidth 40, col 3 and row 2 give
		// 80 + 20 = 100.
		return row * MainCanvas.tileWidth + MainCanvas.tileWidth * (col % 2) / 2;
	}
	
	public static final void setOccupant(int col, int row, Unit occupant) {
		MainCanvas.claimTile(getTileAt(col, row), occupant);
	}
	
	public static boolean hasForeignUnit(int col, int row, boolean flagged) {
		// Overwrites unitsAtTile with the cell's units; the cell must be on the map.
		getTileAt(col, row).copyUnitsTo(MainCanvas.unitsAtTile);
		for (int i = 0; i < MainCanvas.unitsAtTile.size; i++) {
			Unit unit;
			if ((unit = (Unit)MainCanvas.unitsAtTile.elements[i]).kind == 1 && 
					((flagged && unit.isMilitary()) || 
						(!flagged && !unit.isMilitary())
					) && 
						!UnitUtil.isOwnedByPlayer(unit)
			   )
				return true;
		}
		return false;
	}
	
	static void cellToPixel(int col, int row, int[] resultArg) {
		resultArg[0] = cellToPixelX(col, row) - MainCanvas.scrollX;
		resultArg[1] = col * MainCanvas.tileHeight - MainCanvas.scrollY;
	}
	
	static int toScreenX(int col, int row) {
		return cellToPixelX(col, row) - MainCanvas.scrollX;
	}    
}
