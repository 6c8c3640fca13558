/**
 * Builds a random hex-style board and populates it. Loaded tile templates in cellTypes and enemy
 * entries in enemyUnits come from byte records. Heights are generated, smoothed and stretched,
 * then mapped through thresholds to template tiles. Those tiles are refined by neighbour counts,
 * sprinkled with preset groups, and scored so that the best sites in six board sections are
 * marked. Start groups of units are placed with owners 21 upward, and remapSymbols must run after
 * that placement because it rewrites owners 21 to 26 in tileFlags, units and entryTable. Every
 * step shares the static grids, lists and the cellBuffer scratch array.
 */
public final class GameScreen extends GameBase {

	private static boolean attackFlag;
	public static int selectedIndex = -1;
	private static boolean isPaused;
	private static boolean needsRedraw;
	private static boolean fogEnabled;
	private static boolean autoEndTurn;
	private static int bestScore;
	private static int comboCount;
	private static int queueSize;
	private static int lowHeightLimit;
	private static int midHeightLimit;
	private static int highHeightLimit;
	private static int edgeLimit;
	private static int innerLimit;
	private static int cooldown;
	/**
	 * Used as a percent chance per tile in generateLevel: a roll below it may revert the tile to
	 * its base type.
	 */
	private static int revertChance;
	/**
	 * Number of start groups buildPaths places; scratchInts holds one row/column pair per group.
	 */
	private static int startCount;
	/**
	 * Indexed by bestScore in getLevelWeight, so bestScore must stay within its length.
	 */
	private static short[] levelWeights;
	private static int[] scratchInts;
	private static byte[][] dataTableD;
	private static int attemptCount;
	private static byte[][] byteTableE;
	public static Tile[][] cellGrid;
	private static short[][] entryTable;
	private static Tile[] cellTypes;
	private static ObjectList units = new ObjectList();
	private static ObjectList enemyUnits = new ObjectList();
	public static Player[] players = new Player[5];
	private static boolean initialized = false;
	/**
	 * toCellOffset writes the row delta into index 0 and the column delta into index 1; every
	 * neighbour loop overwrites it, so each result is read straight after the call.
	 */
	public static int[] cellBuffer = new int[4];
	public static int mapRows;
	public static int boardHeight;
	public static int currentLevel;
	public static int levelIndex2;
	/**
	 * remapSymbols looks here for entries holding owner ids 21 to 26 and swaps in their
	 * replacements.
	 */
	private static byte[] tileFlags = new byte[27];
	private static boolean loaded = false;
	private static boolean debugMode;
	private static boolean hasSaved;
	private static boolean isTutorial;
	private static String[] textLines;
	private static boolean soundOn;
	private static String statusText;
	private static short[] byteValues;
	private static short[] wordValues;
	private static int[] innerOffsets;
	private static int[] boundOffsets;
	private static int[] queueIds;
	private static byte[] rawData;
	private static boolean[][] visibilityMap;
	public static ObjectList openList;
	private static ObjectList listB;
	private static ObjectList candidateTiles;
	public static short[][] deathStats;
	public static short[] cellValues;
	private static short[] bonusCounts;

	/**
	 * Reads a 16-bit entry count, then for each entry a kind byte, a 16-bit id, a stat count byte
	 * and that many (byte key, 16-bit value) stat pairs, rebuilding enemyUnits from scratch.
	 */
	private static final void loadEntries(byte[] data) {
		setReadBuffer(data);
		try {
			enemyUnits.clear();
			int count = readUnsignedShort();
			for (int i = 0; i < count; i++) {
				int kind = readUnsignedByte();
				int id = readUnsignedShort();
				int statCount = readUnsignedByte();

				Unit unit = new Unit(id, 0, 0, kind);
				for (int j = 0; j < statCount; j++) {
					unit.putStat(readUnsignedByte(), (short) readUnsignedShort());
				}
				// Attribute 8 starts equal to attribute 9 for every loaded unit.
				unit.setAttribute(8, unit.getAttribute(9));
				enemyUnits.add(unit);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		rawData = null;
	}

	private static final void loadCells(byte[] data) {
		setReadBuffer(data);
		try {
			int count = readUnsignedShort();
			// Each record is a fixed run of fields in this order; a read failure leaves the
			// remaining slots null.
			cellTypes = new Tile[count];

			for (int i = 0; i < count; i++) {
				int typeId = readUnsignedShort();
				int baseTypeId = readUnsignedShort();
				// 0xFFFF marks "none" and becomes -1, which findPresetCell and buildCellGrid test
				// for; overlay and decor images use the same rule.
				if (baseTypeId == 0xFFFF) {
					baseTypeId = -1;
				}
				byte elevation = readByte();
				byte variant = readByte();
				boolean impassable = readByte() == 1;

				int imageId = readUnsignedShort();
				int overlayImageId = readUnsignedShort();
				if (overlayImageId == 0xFFFF) {
					overlayImageId = -1;
				}
				int decorImageId = readUnsignedShort();
				if (decorImageId == 0xFFFF) {
					decorImageId = -1;
				}
				byte moveCost = readByte();
				byte visionRange = readByte();
				byte attackModifier = readByte();
				byte defenseModifier = readByte();
				boolean hasBonus = readByte() == 1;

				short buildCost = (short) readUnsignedShort();

				byte food = readByte();
				byte production = readByte();
				byte trade = readByte();
				byte presetGroup = readByte();
				byte combatBonus = readByte();
				byte defenseBonus = readByte();
				byte foodBonus = readByte();
				byte productionBonus = readByte();
				byte tradeBonus = readByte();
				byte scienceBonus = readByte();
				byte goldBonus = readByte();

				Tile cellType;
				(cellType = new Tile()).hasBonus = hasBonus;
				cellType.foodBonus = foodBonus;
				cellType.productionBonus = productionBonus;
				cellType.tradeBonus = tradeBonus;
				cellType.scienceBonus = scienceBonus;
				cellType.goldBonus = goldBonus;

				cellType.defenseBonus = defenseBonus;
				cellType.combatBonus = combatBonus;
				cellType.presetGroup = presetGroup;
				cellType.moveCost = moveCost;

				cellType.decorImageId = decorImageId;
				cellType.baseTypeId = baseTypeId;
				cellType.defenseModifier = defenseModifier;
				cellType.visionRange = visionRange;
				cellType.attackModifier = attackModifier;
				cellType.buildCost = buildCost;
				// Templates carry no position; buildCellGrid sets row and col on each placed tile.
				cellType.row = 0;
				cellType.col = 0;
				cellType.elevation = elevation;
				cellType.setFood(food);
				cellType.setProduction(production);
				cellType.setTrade(trade);
				cellType.variant = variant;
				cellType.overlayImageId = overlayImageId;
				cellType.imageId = imageId;
				cellType.impassable = impassable;
				cellType.typeId = typeId;

				cellTypes[i] = cellType;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		rawData = null;
	}

	public static final int getLevelWeight() {
		return levelWeights[bestScore];
	}

	/**
	 * Fills a boardHeight by mapRows array with random heights, smooths it, then stretches it so
	 * 63 is the midpoint.
	 */
	private static byte[][] buildHeightMap() {
		byte[][] array = new byte[boardHeight][mapRows];

		for (int i = 0; i < array.length; i++) {
			for (int j = 0; j < array[i].length; j++) {
				array[i][j] = (byte) MathUtil.random(0, 0x7F);
			}
		}

		int minHeight = 0x7FFFFFFF;
		int maxHeight = -2147483648;

		// average each cell with its six neighbours
		for (int i = 0; i < boardHeight; i++) {
			// Smoothing is done in place, so cells visited earlier feed their already averaged
			// values into later neighbours; the offsets depend on the row passed to toCellOffset.
			for (int j = 0; j < mapRows; j++) {
				int sum = array[i][j];
				int count = 1;

				for (int k = 0; k < 6; k++) {
					toCellOffset(i, k, cellBuffer);
					int neighborRow = i + cellBuffer[0];
					int neighborCol = j + cellBuffer[1];
					if (isInBounds(neighborRow, neighborCol)) {
						sum += array[neighborRow][neighborCol];
						count++;
					}
				}

				// Integer average over the cell and its in-bounds neighbours; the minimum and
				// maximum feed the stretch below.
				sum /= count;
				minHeight = MathUtil.min(minHeight, sum);
				maxHeight = MathUtil.max(maxHeight, sum);
				array[i][j] = (byte) sum;
			}
		}

		// stretch the values below and above 63 to the full range
		for (int i = 0; i < boardHeight; i++) {
			for (int j = 0; j < mapRows; j++) {
				int height;
				// Example with minHeight 40 and maxHeight 90: 50 becomes 10*63/23 = 27, and 90
				// becomes 27*63/27+63 = 126.
				if ((height = array[i][j]) < 63) {
					height = (height - minHeight) * 63 / (63 - minHeight);
				} else if (height >= 63) {
					height = (height - 63) * 63 / (maxHeight - 63) + 63;
				}
				array[i][j] = (byte) height;
			}
		}

		return array;
	}

	/**
	 * Maps each height to a template tile: up to lowHeightLimit gives type 0x5B, up to
	 * midHeightLimit a row-banded tile from pickEdgeCell, up to highHeightLimit 0x55, and above
	 * that 0x56.
	 */
	private static Tile[][] buildCellGrid(byte[][] heightMap) {
		Tile[][] grid = new Tile[boardHeight][mapRows];

		for (int i = 0; i < boardHeight; i++) {
			for (int j = 0; j < mapRows; j++) {
				byte height = heightMap[i][j];
				Tile tile;
				if (height <= lowHeightLimit) {
					tile = findCityTile(0x5B, true);
				} else if (height <= midHeightLimit) {
					tile = pickEdgeCell(i);
				} else if (height <= highHeightLimit) {
					tile = findCityTile(0x55, true);
				} else {
					tile = findCityTile(0x56, true);
				}

				tile.row = i;
				tile.col = j;
				grid[i][j] = tile;
				// Border tiles keep their type but get elevation -1, which buildPaths uses to drop
				// them from its placement pool.
				if (isEdgeTile(i, j)) {
					tile.elevation = -1;
					tile.setState(1);
				} else if ((i == 1 && j == 1) || (i == 1 && j == mapRows - 1 - 1) || (i == boardHeight - 1 - 1 && j == 1) || (i == boardHeight - 1 - 1 && j == mapRows - 1 - 1)) {
					grid[i][j] = tile = findCityTile(0x56, true);
					tile.row = i;
					tile.col = j;
				}

				// Images for the base, overlay and decor of every placed tile are loaded here; -1
				// means the tile has no such layer.
				loadEntry("/6", tile.imageId, 12, -1);
				if (tile.overlayImageId != -1) {
					loadEntry("/6", tile.overlayImageId, 12, -1);
				}
				if (tile.decorImageId != -1) {
					loadEntry("/6", tile.decorImageId, 12, -1);
				}
			}
		}

		return grid;
	}

	/**
	 * Picks a tile by the row's scaled position: below edgeLimit always 0x59, then bands up to
	 * innerLimit and cooldown, then the rest, each band taking its alternate type when random(0,
	 * 3) returns 0.
	 */
	private static Tile pickEdgeCell(int row) {
		int scaled;
		if ((scaled = scaleRow(row)) < edgeLimit) {
			return findCityTile(0x59, true);
		}
		if (scaled < innerLimit) {
			if (MathUtil.random(0, 3) == 0) {
				return findCityTile(0x59, true);
			}
			return findCityTile(0x5A, true);
		}
		if (scaled < cooldown) {
			if (MathUtil.random(0, 3) == 0) {
				return findCityTile(0x54, true);
			}
			return findCityTile(0x57, true);
		}

		if (MathUtil.random(0, 3) == 0) {
			return findCityTile(0x57, true);
		}
		return findCityTile(0x58, true);
	}

	private static int scaleRow(int row) {
		// Example with boardHeight 40: row 10 gives 1270/40 = 31 and row 39 gives 123.
		return row * 127 / boardHeight;
	}

	/**
	 * Second pass over the grid: type 85 tiles in rows scaled below edgeLimit become 0x59, and
	 * type 91 tiles are checked against their neighbours.
	 */
	private static void assignCellTypes(Tile[][] grid) {
		for (int i = 0; i < boardHeight; i++) {
			for (int j = 0; j < mapRows; j++) {
				Tile tile = grid[i][j];
				int h = scaleRow(i);

				switch (tile.typeId) {
				case 85:
					if (h < edgeLimit) {
						replaceTile(i, j, findCityTile(0x59, true));
					}
					break;

				case 91:
					boolean allWater = true;

					for (int dir = 0; dir < 6; dir++) {
						toCellOffset(i, dir, cellBuffer);
						int neighborRow = i + cellBuffer[0];
						int neighborCol = j + cellBuffer[1];
						// Neighbours are read from cellGrid rather than the grid argument, so the
						// two must be the same board; out-of-bounds neighbours count as water
						// here.
						if (isInBounds(neighborRow, neighborCol) && !(cellGrid[neighborRow][neighborCol].isWater())) {
							allWater = false;
							break;
						}
					}

					if (allWater) {
						replaceTile(i, j, findCityTile(0x5C, true));
					} else {
						int waterNeighbors = 0;

						for (int dir = 0; dir < 6; dir++) {
							toCellOffset(i, dir, cellBuffer);
							int neighborRow = i + cellBuffer[0];
							int neighborCol = j + cellBuffer[1];
							if (isInBounds(neighborRow, neighborCol) && cellGrid[neighborRow][neighborCol].isWater()) {
								waterNeighbors++;
							}
						}

						// A type 91 tile with some land nearby but fewer than three water
						// neighbours is swapped for a row-banded tile.
						if (waterNeighbors < 3) {
							replaceTile(i, j, pickEdgeCell(i));
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Repeatedly takes the highest positive score in one section and marks that tile as a site if
	 * it is inner, habitable and not spawnable, stopping after count sites or numRows*numCols
	 * tries.
	 */
	private static void selectPeaks(int[][] scores, int count, int startRow, int startCol, int numRows, int numCols) {
		int chosen = 0;
		int maxTries = numRows * numCols;
		int tries = 0;

		while (chosen < count && tries < maxTries) {
			int maxScore = 0;
			int row = startRow;
			int col = startCol;

			// The row loop runs over numCols and the column loop over numRows; generateLevel
			// passes the section width as numRows and its height as numCols.
			for (int i = startRow; i < startRow + numCols; i++) {
				for (int j = startCol; j < startCol + numRows; j++) {
					// maxScore starts at 0, so cells scored 0 or -1 are never picked; if none is
					// positive the section's corner is tried and only the try count advances.
					if (scores[i][j] > maxScore) {
						maxScore = scores[i][j];
						row = i;
						col = j;
					}
				}
			}

			Tile tile = getTile(row, col);
			tries++;

			if (isInnerTile(row, col) && tile.isHabitable() && !isSpawnable(tile, false)) {
				tile.markedSite = true;
				chosen++;
				// Clearing the chosen cell and its neighbours to -1 stops adjacent sites being
				// chosen later.
				scores[row][col] = -1;

				for (int i = 0; i < 6; i++) {
					toCellOffset(row, i, cellBuffer);
					int nr = row + cellBuffer[0];
					int nc = col + cellBuffer[1];
					if (isInBounds(nr, nc)) {
						scores[nr][nc] = -1;
					}
				}
			}
		}

	}

	/**
	 * Reverts some tiles to base types, places preset groups 0 to 10, scores inner habitable tiles
	 * by their surroundings, then marks peak sites in six sections.
	 */
	private static void generateLevel() {
		for (int i = 0; i < boardHeight; i++) {
			for (int j = 0; j < mapRows; j++) {
				int roll = MathUtil.random(0, 100);
				Tile tile = cellGrid[i][j];

				// revertChance acts as a percent chance per tile. Only tiles whose baseTypeId is 0,
				// 1 or 2 revert to that base type.
				if (roll < revertChance) {
					int baseType = tile.baseTypeId;

					if (baseType == 0 || baseType == 1 || baseType == 2) {
						replaceTile(i, j, findCityTile(baseType, true));
					}
				}
			}
		}

		// byteTableE[comboCount][i] gives how many tiles of preset group i to place.
		for (int i = 0; i < 11; i++) {
			byte target = byteTableE[comboCount][i];

			openList.clear();

			for (int j = 0; j < boardHeight; j++) {
				for (int k = 0; k < mapRows; k++) {
					Tile tile = cellGrid[j][k];
					// Only tiles more than two cells from every border with a matching preset are
					// candidates.
					if (j > 2 && j < boardHeight - 2 && k > 2 && k < mapRows - 2) {
						Tile preset = findPresetCell(tile, i);
						if (preset != null) {
							openList.add(tile);
						}
					}
				}
			}

			if (openList.size != 0) {
				int placed = 0;
				int tries = 0;

				// First pass prefers tiles with no unclaimed spawnable tile within radius 1; it
				// stops once the target is met or tries exceed the target.
				while (openList.size != 0) {
					int index = MathUtil.random(0, openList.size);
					Tile tile = (Tile) openList.items[index];
					tries++;
					collectTiles(tile.row, tile.col, candidateTiles, 1);
					boolean spawnableNear = false;

					for (int k = 0; k < candidateTiles.size; k++) {
						Tile other = (Tile) candidateTiles.items[k];
						if (other != null && isSpawnable(other, false) && !(other.isClaimed())) {
							spawnableNear = true;
							break;
						}
					}

					if (!spawnableNear) {
						replaceTile(tile.row, tile.col, findPresetCell(tile, i));
						openList.remove(index);
						placed++;
					}

					if (placed >= target || tries > target) {
						break;
					}
				}

				// If the target is still short, remaining candidates are replaced at random
				// without the neighbour rule.
				if (placed < target) {
					while (openList.size != 0) {
						int index = MathUtil.random(0, openList.size);
						Tile tile = (Tile) openList.items[index];
						replaceTile(tile.row, tile.col, findPresetCell(tile, i));
						openList.remove(index);

						if (++placed >= target) {
							break;
						}
					}
				}
			}
		}

		int[][] array = new int[boardHeight][mapRows];

		for (int row = 0; row < boardHeight; row++) {
			for (int col = 0; col < mapRows; col++) {
				Tile tile = getTile(row, col);
				if (isInnerTile(row, col)) {
					if (tile.isHabitable() && !isSpawnable(tile, false)) {
						// Only inner, habitable, non-spawnable tiles are scored; the others stay 0
						// and selectPeaks never picks them.
						int score = 0;
						collectTiles(row, col, openList, 1);

						for (int k = 0; k < openList.size; k++) {
							Tile near = (Tile) openList.items[k];
							int value = 0;
							// Example: a nearby tile with food 2, trade 1 and production 1 gives
							// 10+7+10 = 27, plus 30 if spawnable with true, making 57.
							value += near.getFood() * 5 + near.getTrade() * 7 + near.getProduction() * 10;
							if (isSpawnable(near, true)) {
								value += 30;
							} else if (isSpawnable(near, false)) {
								value += 10;
							}
							score += value;
						}

						array[row][col] = score;
					}
				}
			}
		}

		// The board is split into two rows of three sections; with mapRows 60 and boardHeight 40,
		// each section is 20 by 20 and gets 2400/19/6 = 21 sites.
		int sectionCols = mapRows / 3;
		int sectionRows = boardHeight / 2;
		int perSection = ((mapRows * boardHeight) / 19) / 6;

		selectPeaks(array, perSection, 0, 0, sectionCols, sectionRows);
		selectPeaks(array, perSection, 0, sectionCols, sectionCols, sectionRows);
		selectPeaks(array, perSection, 0, sectionCols * 2, sectionCols, sectionRows);
		selectPeaks(array, perSection, sectionRows, 0, sectionCols, sectionRows);
		selectPeaks(array, perSection, sectionRows, sectionCols, sectionCols, sectionRows);
		selectPeaks(array, perSection, sectionRows, sectionCols * 2, sectionCols, sectionRows);
	}

	private static Tile findPresetCell(Tile tile, int group) {
		// The first template in cellTypes order that matches wins.
		for (int i = 0; i < cellTypes.length; i++) {
			Tile cellType;
			if ((cellType = cellTypes[i]).presetGroup == group) {
				// A match must be in the group, share the tile's imageId and have no base type. A
				// copy is returned, or null if nothing matches.
				if (tile.imageId == cellType.imageId && cellType.baseTypeId == -1) {
					return cellType.copy();
				}
			}
		}
		return null;
	}

	/**
	 * Maps base types 0, 1 and 2 to template types 84, 87 and 90; any other type gives null.
	 */
	public static Tile mapCellType(Tile tile) {
		switch (tile.typeId) {
        case 0:
            return findCityTile(84, true);
        case 1:
            return findCityTile(87, true);
        case 2:
            return findCityTile(90, true);
        default:
            return null;
        }
	}

	private static boolean[] blockedCells = new boolean[0x39];

	/**
	 * Places startCount unit groups: for each group it finds a far-enough start cell, gathers a
	 * tile pool around it, and places the unit counts listed for levelIndex2 with owner 21 plus
	 * the group number.
	 */
	private static void buildPaths() {
		int placedCount = 0;
		// Zero-filled pairs; a (0, 0) pair marks an unused slot.
		scratchInts = new int[startCount << 1];

		while (placedCount < startCount) {
			int owner = 21 + placedCount;
			byte[] array = dataTableD[levelIndex2];
			int total = 0;

			// dataTableD rows are (unit type, count) pairs; the radius is a third of the total, at
			// least 1, so 7 units give radius 2.
			for (int i = 0; i < array.length; i += 2) {
				total += array[i + 1];
			}

			int radius = MathUtil.max(1, total / 3);
			// The tiles collected into openList around the start form the pool the unit loop draws
			// from.

			attemptCount = 0;

			while (true) {
				// Keeps the start at least radius+1 cells from the low borders so the pool fits on
				// the board.
				int row = MathUtil.random(radius + 1, boardHeight - 1 - radius);
				int col = MathUtil.random(radius + 1, mapRows - 1 - radius);

				attemptCount++;

				if (getTile(row, col).elevation >= 0) {
					boolean farEnough = true;

					// compare the candidate with the start positions stored so far
					for (int i = 0; i < scratchInts.length; i += 2) {
						int otherRow = scratchInts[i];
						int otherCol = scratchInts[i + 1];

						// A stored start blocks the candidate unless it is further than 9 cells
						// away and a path exists between them; after 100 attempts the path test is
						// dropped but the distance rule stays.
						if (otherRow == 0 || otherCol == 0 || tileDistance(row, col, otherRow, otherCol) > 9
								&& (findPath(listB, otherRow, otherCol, row, col, -1, 0, false, 0, false) || attemptCount >= 100)) {
							continue;
						}
						farEnough = false;
						break;
					}

					if (farEnough) {
						// Records the accepted start in the first empty slot so later groups are
						// compared against it.
						for (int i = 0; i < scratchInts.length; i += 2) {
							int storedRow = scratchInts[i];
							int storedCol = scratchInts[i + 1];
							if (storedRow == 0 && storedCol == 0) {
								scratchInts[i] = row;
								scratchInts[i + 1] = col;
								break;
							}
						}

						collectTiles(row, col, openList, radius);

						for (int i = 0; i < openList.size; i++) {
							Tile tile = (Tile) openList.items[i];
							// Drops tiles with negative elevation and border tiles from the pool;
							// i-- rechecks the index after the removal.
							if (tile.elevation < 0 || isEdgeTile(tile.row, tile.col)) {
								openList.remove(i);
								i--;
							}
						}

						for (int i = 0; i < array.length; i += 2) {
							byte unitType = array[i];
							int remaining = array[i + 1];

							// The template is only queried for its properties; the unit actually
							// placed comes from the second findUnit call with true.
							Unit template = findUnit(1, 4, unitType, false);

							while (remaining > 0 && openList.size > 0) {
								int index = MathUtil.random(0, openList.size);
								Tile tile = (Tile) openList.items[index];

								boolean place = true;
								// A non-land unit or a sea tile blocks placement, unless the unit
								// needsEscort and the tile holds no non-land unit.
								if (!template.isLandUnit() || isSeaTile(tile)) {
									place = false;
									if (template.needsEscort()) {
										Unit other = tile.firstUnit();
										boolean found = false;

										do {
											if (other != null && !other.isLandUnit()) {
												found = true;
												break;
											}
										} while ((other = tile.nextUnit()) != null);

										place = !found;
									}
								}

								if (place) {
									int tileRow = tile.row;
									int tileCol = tile.col;

									Unit unit = findUnit(1, 4, unitType, true);
									unit.setAttribute(0, owner);
									unit.row = tileRow;
									unit.col = tileCol;
									addUnit(unit);

									remaining--;
								}

								// A tile leaves the pool once it holds two units or cannot take
								// this unit. If the pool empties first, the rest of that type's
								// count is dropped.
								if (!place || tile.unitCount() == 2) {
									openList.remove(index);
								}
							}
						}

						// Queuing the owner lets remapSymbols and isQueued treat it as active.
						addToQueue(owner);

						placedCount++;
						break;
					}
				}
			}
		}
	}

	/**
	 * Gives owners 21 to 26 random ids in 0 to 20, skipping 4 and queued ids, and rewrites every
	 * reference to them before queuing 4 and building per-owner tables.
	 */
	private static void remapSymbols() {
		for (int i = 21; i < 21 + 6; i++) {

			int replacement;
			while ((replacement = MathUtil.random(0, 21)) == 4 || isQueued(replacement)) {
			}

			// Owner 21 always becomes currentLevel, even though a random id was drawn.
			if (i == 21) {
				replacement = currentLevel;
			}

			// Only the first matching tileFlags entry is rewritten.
			for (int k = 0; k < tileFlags.length; k++) {
				if (tileFlags[k] == i) {
					tileFlags[k] = (byte) replacement;
					break;
				}
			}

			for (int k = 0; k < units.size; k++) {
				Unit unit = (Unit) units.items[k];
				if (unit.getAttribute(0) == i) {
					unit.setAttribute(0, replacement);
				}
			}

			if (entryTable != null) {
				for (int k = 0; k < entryTable.length; k++) {
					short[] array = entryTable[k];

					// Each entryTable row skips element 0 and then holds two sections, each a
					// count followed by that many (tag, value) pairs; tag 2 pairs name an owner.
					int pos = 1;

					for (int pass = 0; pass < 2; pass++) {
						short count = array[pos++];

						for (int idx = pos; idx < pos + (count << 1); idx += 2) {
							if (array[idx] == 2 && array[idx + 1] == i) {
								array[idx + 1] = (short) replacement;
							}
						}
						// Example with count 2: pairs sit at 2 to 5, element 6 is skipped, and the
						// next count is read at 7.
						pos += count * 2 + 1;
					}
				}
			}

			// cellValues and bonusCounts carry the old owner's values over, so both need at least
			// 27 entries.
			cellValues[replacement] = cellValues[i];
			bonusCounts[replacement] = bonusCounts[i];
		}

		addToQueue(4);

		// Only queued owner ids get a 26-entry stats array; the other slots stay null.
		deathStats = new short[21 + 6][];
		for (int i = 0; i < deathStats.length; i++) {
			if (isQueued(i)) {
				deathStats[i] = new short[26];
			}
		}

		// Combat units get their attribute 7 id from nextFreeId before any non-combat unit does,
		// so they take each owner's lower-ordered ids.
		for (int i = 0; i < units.size; i++) {
			Unit unit;
			if ((unit = (Unit) units.items[i]).kind == 0 && unit.isCombat()) {
				unit.setAttribute(7, nextFreeId(unit.getAttribute(0)));
				unit.setCombat(true);
			}
		}

		for (int i = 0; i < units.size; i++) {
			Unit unit;
			if ((unit = (Unit) units.items[i]).kind == 0 && !unit.isCombat()) {
				unit.setAttribute(7, nextFreeId(unit.getAttribute(0)));
				unit.setCombat(false);
			}
		}

	}
}
