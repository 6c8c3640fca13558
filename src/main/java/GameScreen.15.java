/**
 * Drives the computer players' turn decisions: whether to build settlers, which unit or building a
 * city starts, and where settlers, workers and threatened units move. It also keeps per-player bit
 * flags and byte counters, and builds event messages together with a gold amount. Candidates are
 * ranked with a shared pattern: a static scratch list (openList, candidateList, candidateTiles or
 * pathTiles) is filled and the nearest entry is tried first. Failing entries are removed and the
 * next nearest is tried, until a move starts or the list is empty. The StringBuffer expressions
 * only build debug text that is discarded. They never affect results.
 */
public final class GameScreen extends GameBase {
	private static boolean pendingFlag;
	public static int selectedIndex = -1;
	public static int highlightIndex = -1;
	private static boolean stateFlag;
	private static boolean modeFlag;
	private static boolean optionFlag;
	private static boolean toggleFlag;
	private static boolean statusFlag;
	private static int[] valueTable;
	private static int tickCount;
	private static short[] yearSteps = {-4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700, 10, 1700, 1905, 5, 1905,
			1980, 2, 1980, 32767, 1};
	private static short[] fastYearSteps = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
			32767, 1};
	private static byte[] highScale = {2, 2, 2, 2, 4, 6, 8};
	private static byte[] lowScale = {1, 1, 1, 2, 3, 4, 5};
	static short[] shortValues;
	private static boolean busyFlag;
	private static boolean readyFlag;
	private static ObjectList units = new ObjectList();
	public static Record[] records = new Record[5];
	public static int viewValue;
	public static int mapGridHeight;
	public static int mapGridWidth;
	public static int modeValue;
	public static int humanPlayer;
	private static int currentCiv;
	public static int counterValue;
	public static int targetCongestion;
	public static int limitValue;
	private static boolean[] slotFlags = new boolean[57];
	private static byte[] byteValues;
	private static String[] labels;
	private static byte[] extraBytes;
	public static Record currentRecord = new Record();
	private static String messageText;
	private static short[] playerFlags;
	private static byte[][] playerCounters;
	private static boolean enabledFlag;
	private static byte[] searchDistances;
	private static int activePlayer;
	private static byte[][] buildingGroups;
	private static boolean warMode;
	private static boolean activeFlag;
	private static int updateCount;
	private static short[][] goldTable;
	private static long timerStart;
	private static boolean dirtyFlag;
	public static ObjectList openList;
	public static ObjectList candidateList;
	private static ObjectList candidateTiles;
	private static ObjectList pathTiles;
	private static int goldStep;
	private static int messageIcon;
	private static int messageFrame;
	private static boolean messageShowsCost;
	private static byte[] tileBytes;

	/**
	 * Returns false at once when the active player already has a settler or
	 * countWithCommand(player, 0, false) is above zero. Otherwise it sums a score over that
	 * player's cities and reports whether the sum is not negative, so a player with no cities gets
	 * true.
	 */
	private static boolean isSettlerScorePositive() {
		int player = activePlayer;
		int settlers = 0;
		for (int index = 0; index < units.size; index++) {
			RoadStep unit = (RoadStep) units.items[index];
			if (unit.isSettler() && unit.getStat(0) == player) {
				settlers++;
			}
		}
		if (settlers + countWithCommand(player, 0, false) > 0) {
			return false;
		}
		int score = 0;
		for (int index = 0; index < units.size; index++) {
			RoadStep city = (RoadStep) units.items[index];
			if (city.isCity() && city.getStat(0) == activePlayer) {
				// Example: stat 1 = 8 and stat 27 = 5 give k1 = 3 and k2 = -1. That scores 3*2 -
				// 10 = -4 when currentCiv is water-passable and 3*5 - 10 = 5 otherwise.
				int k1 = city.getStat(1) - city.getStat(27);
				int k2 = city.getStat(27) - 7 + 1;
				new StringBuffer().append("k1 = ").append(k1).append("; k2 = ").append(k2);
				int cityScore = isWaterPassable(currentCiv) ? (k1 << 1) + k2 * 10 : k1 * 5 + k2 * 10;
				new StringBuffer().append("Settler score in ").append(city).append(" = ").append(cityScore);
				score += cityScore;
			}
		}
		boolean positive = score >= 0;
		new StringBuffer().append("Settler score = ").append(score);
		return positive;
	}

	/**
	 * Starts production of the unit found for this kind only when at least 60% of the counted
	 * targets are reachable. Checking total first keeps the percentage from dividing by zero.
	 */
	private static boolean tryStartUnitProduction(RoadStep city, int kind) {
		RoadStep unit = findCityRoadStep(1, 4, kind, false);
		int total;
		if ((total = countReachable(city.getOwner(), unit.getStat(35), false)) == 0) {
			return false;
		}
		int reachable = countReachable(city.getOwner(), unit.getStat(35), true);
		// Integer percentage, truncated: 5 of 9 gives 55 and fails, 6 of 10 gives exactly 60 and
		// passes.
		if (reachable * 100 / total < 60) {
			return false;
		}
		// Production starts only when checkProduction returns 1. Any other result leaves the city
		// unchanged and reports false.
		if (city.checkProduction(unit) == 1) {
			city.startProduction(unit);
			return true;
		}
		return false;
	}

	/**
	 * Draws a new random kind from randomRange(1, 7) on every pass and stops at the first one that
	 * yields a unit. It then starts that unit unconditionally.
	 */
	private static void startRandomMilitaryUnit(RoadStep city) {
		RoadStep unit;
		while ((unit = findNearestRoadStep(city, MathUtil.randomRange(1, 7))) == null) {
		}
		city.startProduction(unit);
		new StringBuffer().append("Start Production Random Military Unit: ").append(unit);
	}

	/**
	 * Scans only building group 6 and orders the first entry the city can build, using order slot
	 * 3 as tryStartBuilding does.
	 */
	private static boolean tryStartSpecialBuilding(RoadStep city) {
		for (int index = 0; index < buildingGroups[6].length; index++) {
			byte building = buildingGroups[6][index];
			if (city.canBuild(building)) {
				city.setOrder(3, building);
				new StringBuffer().append("City ").append(city).append(" start build ").append(MathUtil.getText(building + 1026));
				return true;
			}
		}
		return false;
	}

	/**
	 * Ranks the building groups by weights that depend on whether currentCiv is water-passable. It
	 * then orders the first buildable building in the best-ranked group.
	 */
	private static boolean tryStartBuilding(RoadStep city) {
		byte[][] groups = new byte[buildingGroups.length][];
		int secondWeight;
		int fourthWeight;
		int firstWeight;
		if (isWaterPassable(currentCiv)) {
			secondWeight = 5;
			fourthWeight = 4;
			firstWeight = 2;
		} else {
			fourthWeight = 5;
			firstWeight = 4;
			secondWeight = 2;
		}
		byte[] weights = new byte[7];
		weights[0] = (byte) firstWeight;
		weights[1] = (byte) secondWeight;
		weights[2] = 3;
		weights[3] = (byte) fourthWeight;
		weights[4] = 1;
		weights[5] = 1;
		weights[6] = -1;
		// Orders the building groups by descending weight
		for (int order = 0; order < groups.length; order++) {
			byte best = weights[0];
			int bestIndex = 0;
			for (int index = 1; index < weights.length; index++) {
				if (weights[index] > best) {
					best = weights[index];
					bestIndex = index;
				}
			}
			// Marking the picked weight as -1 takes it out of later passes.
			weights[bestIndex] = -1;
			groups[order] = buildingGroups[bestIndex];
		}
		for (int group = 0; group < groups.length; group++) {
			for (int index = 0; index < groups[group].length; index++) {
				if (city.canBuild(groups[group][index])) {
					city.setOrder(3, groups[group][index]);
					new StringBuffer().append("City ").append(city).append(" start build ")
							.append(MathUtil.getText(1026 + groups[group][index]));
					return true;
				}
			}
		}
		new StringBuffer().append("City ").append(city).append(" can't start build building");
		return false;
	}

	/**
	 * Runs the reset only for players that areRolesDifferent does not separate from the human
	 * player.
	 */
	private static void handleCityTurn(int player) {
		if (areRolesDifferent(humanPlayer, player)) {
			return;
		}
		updateCity(player);
	}

	/**
	 * Sets flags 0 and 2, clears flags 3 to 6 and sets counter slot 0 to 10. It then clears orders
	 * and restores moves for the player's living non-city units that have no target and are not in
	 * state 6.
	 */
	private static void updateCity(int player) {
		if (!hasFlag(player, 2)) {
			setFlag(player, 2);
		}
		setBuildValue(player, 0, 10);
		setFlag(player, 0);
		clearFlag(player, 3);
		clearFlag(player, 4);
		clearFlag(player, 5);
		clearFlag(player, 6);
		updateCount++;
		for (int index = 0; index < units.size; index++) {
			RoadStep unit = (RoadStep) units.items[index];
			if (unit.getOwner() == player && unit.isAlive() && !unit.isCity() && unit.target == null && unit.state != 6) {
				unit.resetOrders();
				unit.restoreMoves();
			}
		}
		addSlot(28, false);
	}

	/**
	 * After refreshTiles runs for the player, chainMove is applied to every tile then held in
	 * openList.
	 */
	private static void updateTiles(int player) {
		refreshTiles(player);
		for (int index = 0; index < openList.size; index++) {
			chainMove((Tile) openList.items[index]);
		}
	}

	/**
	 * Bit 0 of a player's flags is what areRolesDifferent tests for pairs involving the human
	 * player.
	 */
	private static boolean isFlagUnset(int player) {
		return !hasFlag(player, 0);
	}

	/**
	 * Bit 1 is set only while warMode is on; otherwise the call does nothing.
	 */
	private static void setFlagIfEnabled(int player) {
		if (!warMode) {
			return;
		}
		setFlag(player, 1);
	}

	/**
	 * playerFlags holds shorts, so only bits 0 to 15 can be stored. The compound assignment
	 * narrows the int result back to short.
	 */
	private static void setFlag(int player, int bit) {
		playerFlags[player] |= 1 << bit;
	}

	private static void clearFlag(int player, int bit) {
		playerFlags[player] &= ~(1 << bit);
	}

	private static boolean hasFlag(int player, int bit) {
		return (playerFlags[player] & 1 << bit) != 0;
	}

	/**
	 * The value is narrowed to a byte, so anything above 127 wraps to a negative number.
	 */
	private static void setBuildValue(int player, int slot, int value) {
		playerCounters[player][slot] = (byte) value;
	}

	/**
	 * Picks a text, icon and frame for the event type and variant, then shows the text for the
	 * player. It records the icon, the frame and whether a cost applies. For cost messages it
	 * recomputes goldStep from the two sides' summed costs.
	 */
	private static void setProductionTask(int type, int variant, int player) {
		boolean showCost = false;
		int useTextId = 1;
		int inverse = 0;
		int icon = -1;
		int frame = -1;
		// The random offset is added to a base chosen by type. Types 29 and 31 assign textId
		// outright, so the offset is discarded for them.
		int textId = MathUtil.randomRange(0, 3);
		String text = null;
		switch (type) {
			case 23:
				textId += 1521;
				icon = 36;
				frame = 32;
				break;
			case 24:
				textId += 1527;
				icon = 38;
				frame = 32;
				break;
			case 25:
				textId += 1524;
				icon = 38;
				frame = 42;
				break;
			case 26:
				frame = 40;
				switch (variant) {
					case 0:
						textId += 1530;
						break;
					case 1:
						textId += 1533;
						break;
					case 2:
						textId += 1536;
						break;
					case 3:
						textId += 1539;
						break;
					case 4:
						textId += 1542;
						showCost = true;
						break;
					case 5:
						textId += 1545;
						break;
					case 6:
						textId += 1548;
						break;
					case 7:
						textId += 1551;
						break;
					case 8:
						textId += 1554;
						break;
					default:
						break;
				}
				break;
			case 27:
				icon = 52;
				switch (variant) {
					case 0:
						frame = 32;
						textId += 1557;
						break;
					case 1:
						showCost = true;
						frame = 48;
						textId += 1542;
						break;
					default:
						break;
				}
				break;
			case 28:
				showCost = true;
				inverse = 1;
				icon = 52;
				frame = 42;
				switch (variant) {
					case 0:
						textId += 1560;
						break;
					case 1:
						textId += 1566;
						break;
					case 2:
						textId += 1569;
						break;
					case 3:
						textId += 1563;
						break;
					default:
						break;
				}
				break;
			case 29:
				icon = 22;
				frame = 24;
				textId = 64;
				break;
			// Type 30 formats goldStep into the text before this call recomputes it. The amount
			// shown is therefore whatever an earlier cost message left there.
			case 30:
				{
					icon = 22;
					frame = 24;
					String[] args = new String[2];
					args[0] = new StringBuffer().append("").append(goldStep).toString();
					args[1] = MathUtil.getText(player + 138);
					useTextId = 0;
					switch (variant) {
						case 0:
							text = formatText(1575, args);
							break;
						case 1:
							text = formatText(1576, args);
							break;
						case 2:
							args[0] = args[1];
							text = formatText(1577, args);
							break;
						case 3:
							args[0] = args[1];
							text = formatText(1578, args);
							break;
						default:
							break;
					}
					break;
				}
			case 31:
				frame = 26;
				switch (variant) {
					case 0:
						textId = 1573;
						break;
					case 1:
						textId = 1574;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// Only type 30 clears useTextId. Its text stays null when the variant is outside 0 to 3.
		if (useTextId != 0) {
			showText(type, player, MathUtil.getText(textId));
		} else {
			showText(type, player, text);
		}
		messageIcon = icon;
		messageFrame = frame;
		messageShowsCost = showCost;
		if (showCost) {
			int row = inverse != 0 ? 1 : 0;
			// The +1 on each sum keeps the later division away from zero when a side has nothing
			// counted.
			int playerStrength = sumCost(player, true, true, true, true, true, true, true) + 1;
			int humanStrength = sumCost(humanPlayer, true, true, true, true, true, true, true) + 1;
			short baseCost = goldTable[row][targetCongestion];
			int ratio;
			// The ratio is clamped to 1 to 10. Example: with inverse 0, sums of 29 and 9 become 30
			// and 10, giving ratio 3 and an amount of three times the table value for
			// targetCongestion.
			if ((ratio = inverse != 0 ? playerStrength / humanStrength : humanStrength / playerStrength) == 0) {
				ratio = 1;
			} else if (ratio > 10) {
				ratio = 10;
			}
			int amount = ratio * baseCost;
			// For inverse messages when humanPlayer is 10, a quarter is taken off, truncated: 40
			// becomes 30.
			if (inverse != 0 && humanPlayer == 10) {
				amount -= amount / 4;
			}
			goldStep = amount;
		}
	}

	/**
	 * Compares countDeployed with total/count + count*3. For example, total 20 over 4 units needs
	 * 5 + 12 = 17. With no units, needed stays 0.
	 */
	private static boolean isCityUnderstaffed(int player) {
		int total = sumUnitValues(player, 1);
		int count = countUnitsOf(player);
		int needed = 0;
		if (count > 0) {
			needed = total / count + count * 3;
		}
		return countDeployed(player) < needed;
	}

	/**
	 * Equal players are never separated, and player 4 is separated from everyone else. Two players
	 * who are both not the human are not separated. Otherwise the result is whether the non-human
	 * side has flag bit 0 set.
	 */
	public static boolean areRolesDifferent(int first, int second) {
		if (first == second) {
			return false;
		}
		if (first != 4 && second != 4) {
			if (first != humanPlayer && second != humanPlayer) {
				return false;
			}
			return !isFlagUnset(first == humanPlayer ? second : first);
		}
		return true;
	}

	/**
	 * Collects every land tile without a city, then tries them nearest-first by distanceToTile. It
	 * stops at the first tile where the suitability check passes and startMove succeeds. Each
	 * failed tile is removed, so the selection is quadratic in the tile count.
	 */
	private static void sendSettlerToTile(RoadStep settler) {
		new StringBuffer().append("Curtime = ").append(System.currentTimeMillis());
		openList.clear();
		for (int x = 0; x < mapGridWidth; x++) {
			for (int y = 0; y < mapGridHeight; y++) {
				Tile tile;
				if ((tile = getTile(x, y)).isLand && !tile.hasCity) {
					openList.add(tile);
				}
			}
		}
		long startTime = System.currentTimeMillis();
		new StringBuffer().append("Start sort curtime = ").append(System.currentTimeMillis());
		new StringBuffer().append("tiles count = ").append(openList.size);
		while (openList.size > 0) {
			int bestIndex = -1;
			int bestDistance = Integer.MAX_VALUE;
			for (int index = 0; index < openList.size; index++) {
				int distance;
				if ((distance = distanceToTile(settler, (Tile) openList.items[index])) < bestDistance) {
					bestIndex = index;
					bestDistance = distance;
				}
			}
			Tile tile = (Tile) openList.items[bestIndex];
			if (isTileSuitable2(settler.moveType, settler.x, settler.y, tile.x, tile.y, activePlayer, 0, true, 79, true) && settler.startMove()) {
				new StringBuffer().append("Settler ").append(settler).append(" go to tile ").append(tile.x).append(";")
						.append(tile.y);
				new StringBuffer().append("Path Found time = ").append(System.currentTimeMillis() - startTime);
				return;
			}
			openList.removeAt(bestIndex);
		}
		new StringBuffer().append("Settler ").append(settler).append(" can't find good tile!");
	}

	/**
	 * Uses the first friendly city within distance 2 and never acts for owner 4. If a unit at that
	 * city can defend or attack, the unit stays and the method returns false. Otherwise it tries
	 * tiles from a radius-3 ring around the city, nearest first, and marks a successful mover with
	 * aiState 18.
	 */
	private static boolean tryRetreatFromCity(RoadStep unit) {
		new StringBuffer().append(unit).append(" TryRetreatFromCity.");
		RoadStep nearCity = null;
		for (int index = 0; index < units.size; index++) {
			RoadStep other = (RoadStep) units.items[index];
			if (other.isCity() && isFriendly(unit, other) && unitDistance(unit, other) <= 2) {
				nearCity = other;
				break;
			}
		}
		if (nearCity != null && nearCity.isCity() && unit.getOwner() != 4) {
			for (int index = 0; index < units.size; index++) {
				RoadStep other = (RoadStep) units.items[index];
				if (other.location == nearCity && (other.canDefend() || other.canAttack()) && unitDistance(other, nearCity) <= 2) {
					return false;
				}
			}
			ObjectList tiles;
			(tiles = candidateTiles).clear();
			addRingTiles(nearCity.x, nearCity.y, tiles, 3);
			while (tiles.size > 0) {
				int bestIndex = -1;
				int bestDistance = Integer.MAX_VALUE;
				for (int index = 0; index < tiles.size; index++) {
					int distance;
					if ((distance = distanceToTile(unit, (Tile) tiles.items[index])) < bestDistance) {
						bestDistance = distance;
						bestIndex = index;
					}
				}
				if (bestIndex == -1) {
					return false;
				}
				Tile tile = (Tile) tiles.items[bestIndex];
				if (isTileSuitable2(unit.moveType, unit.x, unit.y, tile.x, tile.y, unit.getOwner(), 0, true, 79, true) && unit.startMove()) {
					new StringBuffer().append(unit).append(" retreat from city to < ").append(tile);
					unit.aiState = 18;
					return true;
				}
				tiles.removeAt(bestIndex);
			}
			return false;
		}
		return false;
	}

	private static boolean isEnemyNear(RoadStep unit) {
		// searchDistances[0] is the radius for this search. timerStart is set next so
		// printElapsedTime measures the scan.
		byte maxDistance = searchDistances[0];
		new StringBuffer().append("AI_IsEnemyNear ").append(unit).append(" ? (Check distanse = ").append(maxDistance);
		timerStart = System.currentTimeMillis();
		for (int index = 0; index < units.size; index++) {
			RoadStep other = (RoadStep) units.items[index];
			if (!isFriendly(unit, other) && unitDistance(unit, other) <= maxDistance) {
				printElapsedTime();
				return true;
			}
		}
		printElapsedTime();
		return false;
	}

	private static boolean canImproveCurrentTile(RoadStep unit) {
		return isTileSuitable(unit, getTile(unit.x, unit.y));
	}

	/**
	 * Rejects tiles with a city and tiles within three cells of any map edge. For width 40, x must
	 * lie in 3 to 36. It also rejects tiles within distance 2 of any city, and tiles owned by
	 * someone the unit does not match. Owner -1 counts as unowned.
	 */
	private static boolean isTileSuitable(RoadStep unit, Tile tile) {
		if (tile.hasCity) {
			return false;
		}
		int x = tile.x;
		int y = tile.y;
		if (!(x >= 3 && x < mapGridWidth - 3 && y >= 3 && y < mapGridHeight - 3)) {
			return false;
		}
		for (int index = 0; index < units.size; index++) {
			RoadStep other = (RoadStep) units.items[index];
			if (other.isCity() && distanceToTile(other, tile) <= 2) {
				return false;
			}
		}
		if (tile.getOwner() != -1 && !isOwnedBy(tile, unit)) {
			return false;
		}
		return true;
	}

	private static boolean tryGoToNearbyCity(RoadStep unit) {
		RoadStep city;
		if ((city = findLeadUnit(unit.x, unit.y)) == null) {
			return false;
		}
		// Fills openList with tiles within radius 1 of the unit returned by findLeadUnit. The
		// first collected entry is dropped before the remaining tiles are tried in list order.
		collectTiles(city.x, city.y, openList, 1);
		openList.removeAt(0);
		for (int index = 0; index < openList.size; index++) {
			Tile tile = (Tile) openList.items[index];
			if (isTileSuitable2(unit.moveType, unit.x, unit.y, tile.x, tile.y, unit.getOwner(), 0, true, 23, true) && unit.startMove()) {
				return true;
			}
		}
		return false;
	}

	private static void printElapsedTime() {
		int elapsed = (int) (System.currentTimeMillis() - timerStart);
		new StringBuffer().append("Time:").append(elapsed);
	}

	/**
	 * First tries the worker's own tile: if it passes both checks, the worker builds there when
	 * the tile has a city and otherwise moves to the tile findNearestTile returned. Failing that,
	 * it filters each listed city's tiles and sends the worker to the first tile that remains.
	 */
	private static boolean tryImproveTile(RoadStep worker, boolean requireSpawnable, boolean spawnFlag) {
		Tile current = getTile(worker.x, worker.y);
		Tile target;
		if ((target = findNearestTile(current, true)) != null && canAttackTile(current, worker)) {
			if (current.hasCity) {
				worker.buildImprovement();
			} else {
				worker.moveTo(target);
			}
			return true;
		}
		byte maxDistance = searchDistances[0];
		new StringBuffer().append("Worker search nonimproved tile (search dist = ").append(maxDistance).append(")");
		fillUnitsOfType(worker.getStat(0), candidateList);
		for (int cityIndex = 0; cityIndex < candidateList.size; cityIndex++) {
			RoadStep city = (RoadStep) candidateList.items[cityIndex];
			new StringBuffer().append("Try find nonupgraded tile at ").append(city);
			city.fillTiles(openList);
			int index = 0;
			// Filters in place: the index advances only past kept tiles, because removeAt shifts
			// the later entries down. A maxDistance of -1 means no distance limit.
			while (index < openList.size) {
				Tile tile;
				if (findNearestTile(tile = (Tile) openList.items[index], true) != null && canAttackTile(tile, worker)
						&& (!requireSpawnable || isSpawnable(tile, spawnFlag))
						&& (maxDistance == -1 || distanceToTile(worker, tile) <= maxDistance)) {
					index++;
					continue;
				}
				openList.removeAt(index);
			}
			if (openList.size < 1) {
				new StringBuffer().append("No good tiles at ").append(city);
			} else {
				// Only the first remaining tile of a city is tried. If the worker cannot start
				// moving there, the search continues with the next city.
				Tile tile = (Tile) openList.items[0];
				if (isTileSuitable2(worker.moveType, worker.x, worker.y, tile.x, tile.y, worker.getOwner(), 0, true, 79, true) && worker.startMove()) {
					new StringBuffer().append("Worker go to tile <").append(tile.x).append(";").append(tile.y)
							.append("> ");
					return true;
				}
			}
		}
		return false;
	}

	private static boolean tryBuildRoad(RoadStep worker) {
		boolean playerUnit = isPlayerUnit(worker);
		int roadType;
		// Road type 1 is used when isFixed(38) holds, otherwise type 0 needs isFixed(7). With
		// neither, no road is built.
		if (isFixed(38, playerUnit)) {
			roadType = 1;
		} else {
			if (!isFixed(7, playerUnit)) {
				return false;
			}
			roadType = 0;
		}
		RoadStep capital;
		if ((capital = findIdleUnit(activePlayer)) == null) {
			return false;
		}
		openList.clear();
		candidateList.clear();
		RoadStep nearest = null;
		for (int index = 0; index < units.size; index++) {
			RoadStep city = (RoadStep) units.items[index];
			if (city.isCity() && city.getOwner() == activePlayer && !city.isConnected() && !city.hasRoadTask()) {
				candidateList.add(city);
			}
		}
		new StringBuffer().append("Found ").append(candidateList.size).append(" nonconnected cities");
		if (candidateList.size != 0) {
			// Takes the unconnected city nearest the worker and removes it from the candidates.
			// This repeats until a path from that city to the unit from findIdleUnit is found or
			// no candidates remain.
			do {
				int bestDistance = Integer.MAX_VALUE;
				for (int index = 0; index < candidateList.size; index++) {
					RoadStep city = (RoadStep) candidateList.items[index];
					int distance;
					if ((distance = unitDistance(worker, city)) < bestDistance) {
						bestDistance = distance;
						nearest = city;
					}
				}
				candidateList.remove(nearest);
			} while (!findPathInto(pathTiles, nearest.x, nearest.y, capital.x, capital.y, worker.getOwner(), 0, true, 64, false) && candidateList.size != 0);
			Tile start;
			// The road starts at the tile pickTile chooses from the path. The worker must first be
			// able to reach that tile.
			if (pathTiles.size > 0 && (start = pickTile(pathTiles)) != null
					&& isTileSuitable2(worker.moveType, worker.x, worker.y, start.x, start.y, worker.getStat(0), 0, true, 127, true)) {
				worker.buildRoad(start.x, start.y, capital.x, capital.y, roadType);
				new StringBuffer().append("Worker build road from ").append(nearest).append(" to ").append(capital);
				return true;
			}
			return false;
		}
		return false;
	}
}
