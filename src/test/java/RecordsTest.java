/*
 * Saves a 24-byte settings record and reads it back from the record store, checking that every
 * byte comes back and that resetFlags rewrites byte 1 to 4 and stores it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RecordsTest {
	@Test
	public void theSettingsRecordComesBackWhole() {
		Emulator.start();
		// A fresh emulator holds no record by this name.
		assertNull(MainCanvas.loadRecordData("qplay"));
		byte[] settings = new byte[24];
		settings[3] = settings[4] = settings[23] = 1;
		MainCanvas.savedRecord = settings;
		GameUtil.saveState();
		// Byte 1 is changed in the shared array, so the comparison shows that resetFlags both
		// changed it and saved it.
		settings[1] = 9;
		GameUtil.resetFlags();
		byte[] record = MainCanvas.loadRecordData("civ");
		assertArrayEquals(settings, record);
		assertEquals(4, record[1]);
	}
}
