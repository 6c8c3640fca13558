import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import RenreZa.ActivateForm;

/** In a JVM of its own, as it ends the MIDlet. */
public class RegistrationExitTest {
	@Test
	public void exitInTheActivationMenuEndsTheGame() {
		Emulator.start(RegistrationTest::trialPlayed);
		assertTrue(Emulator.waitFor(() -> Emulator.current() instanceof ActivateForm, 10000));
		List menu = (List) Emulator.current();
		assertEquals("Exit", menu.getString(menu.size() - 1));
		menu.setSelectedIndex(menu.size() - 1, true);
		Emulator.command(Command.OK);
		// the emulator's launcher takes over once the MIDlet is gone
		assertTrue(Emulator.waitFor(() -> MIDletBridge.getMIDletContext().isLauncher(), 3000));
	}
}
