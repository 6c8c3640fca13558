import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Which units and buildings a city may build: the list of screen 17 as it is entered. */
public class ProductionListTest {
	private Unit city;

	private static Unit type(int kind, int type, int resource) {
		Unit unit = new Unit(0, 0, 0, kind);
		unit.setStat(4, type);
		unit.setStat(35, resource);
		MainCanvas.allUnits.add(unit);
		return unit;
	}

	@Before
	public void aCityOfThePlayer() {
		MainCanvas.allUnits = new UnitList();
		// units 0 and 2 (unit 2 needs resource 3), buildings 0 and 1
		type(1, 0, -1);
		type(1, 2, 3);
		type(3, 0, -1);
		type(3, 1, -1);
		MainCanvas.playerStats = new int[27][11];
		city = new Unit(0, 1, 1, 0);
		city.unitAvailability = new byte[14];
		city.buildingAvailability = new byte[25];
		MainCanvas.selectedUnit = city;
		MainCanvas.previousScreen = 16;
	}

	@Test
	public void aUnitWhoseResourceIsUsedUpAndABuildingTheCityHasAreNotOffered() {
		city.setBuildingAvailability(1, 2);
		GameScreen.handleProductionList(0);
		assertEquals(1, city.unitAvailability[0]);
		assertEquals(3, city.unitAvailability[2]);
		assertEquals(0, city.unitAvailability[1]);
		assertEquals(1, city.buildingAvailability[0]);
		assertEquals(2, city.buildingAvailability[1]);
		// unit 0 and building 0; the list opens on the first
		assertEquals(0, MainCanvas.menuIndex);
		MainCanvas.playerStats[0][3] = 1;
		GameScreen.handleProductionList(0);
		assertEquals(1, city.unitAvailability[2]);
	}

	@Test
	public void theListOpensOnWhatTheCityBuilds() {
		city.production = MapUtil.findUnitType(3, 4, 0, true);
		GameScreen.handleProductionList(0);
		// unit 0, then building 0
		assertEquals(1, MainCanvas.menuIndex);
	}
}
