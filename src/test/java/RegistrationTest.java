/*
 * Starts the MIDlet with its trial already used up, then walks the activation windows by choosing
 * list entries by their text and sending commands. After each step it waits for the window class
 * it expects. Class setup keeps the first displayable that is not the game canvas, and each test
 * reopens the activation menu through choose, so no test depends on the window an earlier one left
 * open. shows polls the current displayable for up to 3 s and casts it to the class asked for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import Reg.CountryShort;
import Reg.Registrator;
import RenreZa.ActivateForm;
import RenreZa.BaseAlert;
import RenreZa.CountryList;
import RenreZa.ErrorAlert;
import RenreZa.FormActivateInProgress;
import RenreZa.HelpAlert;
import RenreZa.LanguageList;
import RenreZa.Resources;
import RenreZa.SendToFriendAlert;
import RenreZa.SendToFriendForm;
import RenreZa.SentToFriendAlert;
import RenreZa.SerialNumberForm;
import RenreZa.WindowsManager;

/** The registration windows once the trial is over. Each test starts from the activation menu. */
public class RegistrationTest {
	private static Displayable first;

	@BeforeClass
	public static void startAfterTheTrial() {
		Emulator.start(RegistrationTest::trialPlayed);
		// The result is not asserted here; the first test checks that what appeared is the
		// activation menu.
		Emulator.waitFor(() -> Emulator.current() != null && !(Emulator.current() instanceof MainCanvas), 10000);
		first = Emulator.current();
	}

	/** All trial minutes played (4: no game flag sets another delay), in the United Kingdom. */
	static void trialPlayed() {
		Registrator registrator = new Registrator(null);
		registrator.setDemoModeElapsed(4);
		registrator.setCountry(4);
	}

	@Test
	public void theActivationMenuReplacesTheGameWithoutMoreGames() {
		assertTrue(first instanceof ActivateForm);
		assertEquals(Arrays.asList("Activate game", "Serial number", "Change country", "Language", "Send to a friend",
				"Help", "Exit"), items((List) first));
	}

	@Test
	public void activatingShowsProgressThenTheError() {
		choose(Resources.MENU_ACTIVATE_GAME);
		shows(FormActivateInProgress.class);
		// Activation passes through the progress form and ends on the error alert carrying the
		// code-0 text.
		assertEquals(Resources.TEXT_ALERT_ERROR_CODE_0, shows(ErrorAlert.class).getString());
		backToTheMenu(Command.OK);
	}

	@Test
	public void emptyAndWrongSerialNumbersAreRefused() {
		choose(Resources.MENU_SERIAL_NUMBER);
		// Both the empty and the malformed serial get the same refusal, and OK on the alert
		// returns to the serial form for the next try.
		for (String serial : new String[] { "", "1234-5678" }) {
			shows(SerialNumberForm.class).setString(serial);
			Emulator.command(Command.OK);
			assertEquals(Resources.TEXT_SERIAL_NUMBER_WRONG, shows(BaseAlert.class).getString());
			Emulator.command(Command.OK);
		}
		shows(SerialNumberForm.class);
		backToTheMenu(Command.CANCEL);
	}

	@Test
	public void aChosenCountrySetsTheLanguageThenTheErrorFollowsAsNoGameCodeComes() {
		choose(Resources.MENU_CHANGE_COUNTRY);
		select(CountryList.class, "Russia");
		// Choosing Russia also switches the texts to Russian, which the error and menu titles
		// show; choosing the United Kingdom switches them back to English.
		assertEquals("Ошибка", shows(ErrorAlert.class).getTitle());
		assertEquals("Активация", backToTheMenu(Command.OK).getTitle());
		choose(Resources.MENU_CHANGE_COUNTRY);
		select(CountryList.class, "United Kingdom");
		assertEquals("Error", shows(ErrorAlert.class).getTitle());
		assertEquals("Activation", backToTheMenu(Command.OK).getTitle());
		// A new Registrator reports the chosen country, so the choice is kept beyond these
		// windows.
		assertEquals("United Kingdom", new Registrator(null).getCountryInfo().name());
	}

	@Test
	public void theInterfaceLanguageSwitchesTheTexts() {
		choose(Resources.MENU_INTERFACE_LANGUAGE);
		select(LanguageList.class, "Русский");
		assertTrue(items(shows(ActivateForm.class)).contains("Помощь"));
		choose(Resources.MENU_INTERFACE_LANGUAGE);
		select(LanguageList.class, "English");
		assertTrue(items(shows(ActivateForm.class)).contains("Help"));
	}

	@Test
	public void sendingToAFriendFails() {
		choose(Resources.MENU_SEND_TO_FRIEND);
		shows(SendToFriendAlert.class);
		Emulator.command(Command.OK);
		// The number typed into the form; sending to it ends on the failure alert.
		shows(SendToFriendForm.class).setString("5550100");
		Emulator.command(Command.OK);
		assertEquals(Resources.TEXT_SENT_TO_FRIEND_FAILED, shows(SentToFriendAlert.class).getString());
		backToTheMenu(Command.OK);
	}

	@Test
	public void helpNamesTheCountryAndThePrice() {
		choose(Resources.MENU_HELP);
		CountryShort country = new Registrator(null).getCountryInfo();
		String text = shows(HelpAlert.class).getString();
		assertTrue(text, text.contains(country.name()) && text.contains(country.priceReg()));
		backToTheMenu(Command.OK);
		// After help is closed the activation menu stays and the game canvas does not come back.
		assertFalse(Emulator.current() instanceof MainCanvas);
	}

	@Test
	public void pausingAndResumingKeepsTheActivationMenu() throws Exception {
		WindowsManager.switchDisplay(4);
		shows(ActivateForm.class);
		// Pausing and restarting through the MIDlet access must not bring the game back; the sleep
		// gives startApp time to switch the display if it did.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.sleep(200);
		shows(ActivateForm.class);
	}

	/** Opens the activation menu and chooses the entry. */
	private static void choose(String entry) {
		// Display 4 is the activation menu, which the selection below expects to be showing.
		WindowsManager.switchDisplay(4);
		select(ActivateForm.class, entry);
	}

	private static ActivateForm backToTheMenu(int commandType) {
		Emulator.command(commandType);
		return shows(ActivateForm.class);
	}

	private static void select(Class<? extends List> window, String item) {
		List list = shows(window);
		int index = items(list).indexOf(item);
		assertTrue(item, index >= 0);
		// Selecting the entry alone is not enough: the list acts on it only when the OK command
		// follows.
		list.setSelectedIndex(index, true);
		Emulator.command(Command.OK);
	}

	private static java.util.List<String> items(List list) {
		java.util.List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++)
			items.add(list.getString(i));
		return items;
	}

	/** Waits for a window of that class and returns it. */
	private static <T> T shows(Class<T> window) {
		// The window's class name is the failure message, so a timeout shows which window never
		// appeared.
		assertTrue(window.getSimpleName(), Emulator.waitFor(() -> window.isInstance(Emulator.current()), 3000));
		return window.cast(Emulator.current());
	}
}
