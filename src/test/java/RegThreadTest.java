/*
 * Calls the private getDemoDelay by reflection once for each flag string and checks the minutes it
 * returns. Config.distInfo is replaced for each case and restored in finally, so tests that run
 * later see the shipped value.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import Reg.Config;
import RenreZa.RegThread;

public class RegThreadTest {
	/** The trial minutes: 4, unless the game flags hold a "DELAY=minutes" pair. */
	@Test
	public void theDelayFlagSetsTheTrialMinutes() throws Exception {
		Method delay = RegThread.class.getDeclaredMethod("getDemoDelay");
		delay.setAccessible(true);
		// Pairs are flag text and expected minutes: a lowercase key among comma-separated pairs is
		// still read, while an empty value, a missing '=', a non-number or a different key all
		// fall back to 4.
		String[][] cases = { { "", "4" }, { "DELAY=2", "2" }, { "sound=on,delay=7", "7" }, { "DELAY=", "4" },
				{ "DELAY", "4" }, { "DELAY=x", "4" }, { "DELAYS=3", "4" } };
		Config.DistInfo shipped = Config.distInfo;
		try {
			for (String[] c : cases) {
				Config.distInfo = new Config.DistInfo(c[0]);
				assertEquals(c[0], Integer.valueOf(c[1]), delay.invoke(null));
			}
		} finally {
			Config.distInfo = shipped;
		}
	}
}
