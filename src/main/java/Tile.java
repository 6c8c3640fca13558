/**
 * Holds either one map cell or one tile-type record: terrain and yield values, drawing frames, the
 * units standing on it, path-search fields (pathCost, parent) and the owning city. Units sit in a
 * small list that starts with room for 2 and grows by one slot. firstUnit resets a single cursor
 * that nextUnit advances, so starting a second walk over the same tile inside a loop restarts the
 * first one. copy duplicates the values into a fresh Tile with its own list holding the same
 * units.
 */
public final class Tile {
	
	boolean visible;
	int resourceAmount;
	int defenseBonus;
	int resource;
	int baseType;
	int buildTurns;
	int attack;
	int defense;
	int textId;
	int kind;
	int typeId;
	int tileX;
	int tileY;
	int moves;
	int state;
	int food;
	int trade;
	int shields;
	int bonusTech;
	int experience;
	int bonusFood;
	int bonusTrade;
	int bonusShields;
	int requiredTech;
	
	private int flags = 0;
	
	int frame;
	int overlayFrame;
	boolean citySite;
	int extraFrame;
	/**
	 * Drawn when the Tile is built, so every new Tile gets its own random value, copies included.
	 */
	int facing = MainCanvas.randomInt(0, 3);
	
	UnitList units;
	
	int pathCost;
	Tile parent;
	Unit ownerCity;
	
	boolean marked = false;
	// position used by firstUnit/nextUnit iteration
	private int cursor;
	
	public Tile() {
		// Starts with room for 2 units and grows by one slot each time it overflows.
		units = new UnitList(2, 1);
	}
	
	public final void addUnit(Unit unit) {
		units.add(unit);
	}
	
	public final void removeUnit(Unit unit) {
		units.remove(unit);
	}
	
	public final boolean hasUnits() {
		if (units.size > 0)
			return true;
		return false;
	}
	
	public final boolean hasCity() {
		if (findCity() != null)
			return true;
		return false;
	}
	
	public final Unit findCity() {
		for (int i = 0; i < units.size; i++) {
			Unit unit;
			if ((unit = (Unit)units.elements[i]).isCity()) {
				return unit;
			}
		}
		return null;
	}
	
	public final Unit firstUnit() {
		cursor = 0;
		return nextUnit();
	}
	
	public final Unit nextUnit() {
		// Returns null once the cursor passes the last unit; on an empty list size - 1 is -1, so
		// the first call already returns null.
		if (cursor > units.size - 1)
			return null;
		return (Unit)units.elements[cursor++];
	}
	
	public final int copyUnitsTo(UnitList target) {
		// target is cleared first, so it ends up holding exactly this tile's units, and the
		// returned count equals target's new size.
		UnitList.copyInto(units, target);
		return units.size;
	}
	
	public final boolean isRevealed() {
		if (state == 1)
			return true;
		return false;
	}
	
	/**
	 * The unit list is a new list holding the same unit references. parent, ownerCity, visible,
	 * pathCost and marked are not copied, and facing is drawn at random again.
	 */
	public final Tile copy() {
		Tile result;
		(result = new Tile()).typeId = typeId;
		result.tileX = tileX;
		result.tileY = tileY;
		result.moves = moves;
		result.state = state;
		result.food = food;
		result.trade = trade;
		result.shields = shields;
		result.flags = flags;
		result.frame = frame;
		result.overlayFrame = overlayFrame;
		result.citySite = citySite;
		result.extraFrame = extraFrame;
		result.resourceAmount = resourceAmount;
		result.resource = resource;
		result.baseType = baseType;
		result.buildTurns = buildTurns;
		result.attack = attack;
		result.textId = textId;
		result.defense = defense;
		result.kind = kind;
		result.defenseBonus = defenseBonus;
		result.bonusFood = bonusFood;
		result.bonusTrade = bonusTrade;
		result.bonusShields = bonusShields;
		result.bonusTech = bonusTech;
		result.requiredTech = requiredTech;
		result.experience = experience;
		UnitList.copyInto(units, result.units);
		return result;
	}
	
	/**
	 * -1 for a cell no city owns, otherwise the owner city's stats[0].
	 */
	public final int getOwner() {
		if (ownerCity == null)
			return -1;
		return ownerCity.stats[0];
	}
	
	public final boolean isImprovement() {
		// A baseType of -1 means the tile is no improvement.
		if (baseType != -1)
			return true;
		return false;
	}
}
