/*
 * Holds the texts of the registration windows as static strings. loadInterfaceLanguage first sets
 * currentLanguage, then fills each non-final text field through text, which returns the Russian or
 * the English string depending on that setting. The non-final fields stay null until
 * loadInterfaceLanguage has run, so it must be called before any window reads them, and again
 * after each change of language. Some texts hold numbered placeholders such as {0}, listed in the
 * comments above them.
 */
package RenreZa;

/**
 * The texts of the registration windows, in the interface language loaded last. The names ending
 * in _EN and _RU stay in their language, for the windows shown before a language is chosen.
 */
public final class Resources
{
	public static final String MENU_LANGUAGE_EN="English";
	public static final String MENU_LANGUAGE_RU="Русский";
	public static final String WND_TITLE_COUNTRY_LIST_EN="Choose your country";
	public static final String WND_TITLE_COUNTRY_LIST_RU="Выберите страну";
	public static final String WND_TITLE_ERROR_ALERT_EN="Error";
	public static final String WND_TITLE_ERROR_ALERT_RU="Ошибка";
	public static final String TEXT_ALERT_ERROR_CODE_0_EN="The registration service did not answer. Please try again later.";
	public static final String TEXT_ALERT_ERROR_CODE_0_RU="Сервис регистрации не ответил. Попробуйте позже.";

	/**
	 * Starts empty, which text treats as English, so a text read before any language is loaded
	 * comes out English.
	 */
	public static String currentLanguage="";

	public static String BTN_OK, BTN_CANCEL, BTN_BACK, BTN_EXIT, BTN_SELECT;
	public static String MENU_ACTIVATE_GAME, MENU_SERIAL_NUMBER, MENU_CHANGE_COUNTRY, MENU_INTERFACE_LANGUAGE,
			MENU_SEND_TO_FRIEND, MENU_MORE_GAMES, MENU_HELP;
	public static String WND_TITLE_ACTIVATE, WND_TITLE_SERIAL_NUMBER, WND_TITLE_COUNTRY_LIST, WND_TITLE_ERROR_ALERT;
	public static String TEXT_ACTIVATE_FORM, TEXT_ACTIVATE_IN_PROGRESS_ALERT, TEXT_ALERT_ERROR_CODE_0, TEXT_HELP,
			TEXT_SEND_TO_FRIEND, TEXT_SENT_TO_FRIEND_OK, TEXT_SENT_TO_FRIEND_FAILED, TEXT_SERIAL_NUMBER_RIGHT,
			TEXT_SERIAL_NUMBER_WRONG;

	/** Loads the texts of the language named MENU_LANGUAGE_RU or, for any other name, English. */
	public static void loadInterfaceLanguage(String language)
	{
		// This must come first, because every text call below reads currentLanguage. Only an exact
		// match with "Русский" picks Russian; "English", "" or any other name gives English. A
		// null language throws NullPointerException before any field changes.
		currentLanguage=(language.compareTo(MENU_LANGUAGE_RU)==0)?MENU_LANGUAGE_RU:MENU_LANGUAGE_EN;
		BTN_OK=text("OK", "OK");
		BTN_CANCEL=text("Cancel", "Отмена");
		BTN_BACK=text("Back", "Назад");
		BTN_EXIT=text("Exit", "Выход");
		BTN_SELECT=text("Select", "Выбрать");
		MENU_ACTIVATE_GAME=text("Activate game", "Активировать игру");
		MENU_SERIAL_NUMBER=text("Serial number", "Серийный номер");
		MENU_CHANGE_COUNTRY=text("Change country", "Сменить страну");
		MENU_INTERFACE_LANGUAGE=text("Language", "Язык");
		MENU_SEND_TO_FRIEND=text("Send to a friend", "Отправить другу");
		MENU_MORE_GAMES=text("More games", "Другие игры");
		MENU_HELP=text("Help", "Помощь");
		WND_TITLE_ACTIVATE=text("Activation", "Активация");
		// Reuses the menu text, so this line must stay after MENU_SERIAL_NUMBER is set.
		WND_TITLE_SERIAL_NUMBER=MENU_SERIAL_NUMBER;
		// Built from the fixed-language constants, so this title has the same wording as the
		// windows shown before a language is chosen.
		WND_TITLE_COUNTRY_LIST=text(WND_TITLE_COUNTRY_LIST_EN, WND_TITLE_COUNTRY_LIST_RU);
		WND_TITLE_ERROR_ALERT=text(WND_TITLE_ERROR_ALERT_EN, WND_TITLE_ERROR_ALERT_RU);
		// {0} OK, {1} Serial number, {2} the price
		TEXT_ACTIVATE_FORM=text("The trial is over. Press {0} to buy the full game by SMS; it costs {2}. If you have a serial number, choose {1}.",
				"Пробный период окончен. Нажмите {0}, чтобы купить полную игру по SMS, стоимость {2}. Если у вас есть серийный номер, выберите {1}.");
		TEXT_ACTIVATE_IN_PROGRESS_ALERT=text("Activating, please wait...", "Идёт активация, подождите...");
		// Also built from the fixed-language pair, so the loaded error text has the same wording
		// as the fixed-language constants.
		TEXT_ALERT_ERROR_CODE_0=text(TEXT_ALERT_ERROR_CODE_0_EN, TEXT_ALERT_ERROR_CODE_0_RU);
		// {0} the country, {1} Change country, {2} OK, {3} Activate game, {4} Serial number, {5} the price
		TEXT_HELP=text("Your country: {0}. If it is wrong, choose {1} and press {2}. To buy the full game choose {3}: "
				+"one SMS is sent, it costs {5}. To enter the serial number you got, choose {4}.",
				"Ваша страна: {0}. Если она неверна, выберите {1} и нажмите {2}. Чтобы купить полную игру, выберите {3}: "
				+"будет отправлено одно SMS стоимостью {5}. Чтобы ввести полученный серийный номер, выберите {4}.");
		// {0} OK
		TEXT_SEND_TO_FRIEND=text("Enter your friend's phone number and press {0}. Your friend gets an SMS with a link to the game.",
				"Введите номер телефона друга и нажмите {0}. Друг получит SMS со ссылкой на игру.");
		TEXT_SENT_TO_FRIEND_OK=text("The message has been sent.", "Сообщение отправлено.");
		TEXT_SENT_TO_FRIEND_FAILED=text("The message could not be sent.", "Не удалось отправить сообщение.");
		TEXT_SERIAL_NUMBER_RIGHT=text("Serial number accepted. Thank you!", "Серийный номер принят. Спасибо!");
		TEXT_SERIAL_NUMBER_WRONG=text("Wrong serial number.", "Неверный серийный номер.");
	}

	private static String text(String english, String russian)
	{
		// Compares by content, so a currentLanguage equal to "Русский" selects Russian even if it
		// is a different String object; any other value, including the initial empty string,
		// returns english.
		return (currentLanguage.compareTo(MENU_LANGUAGE_RU)==0)?russian:english;
	}
}
