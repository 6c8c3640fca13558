package Reg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the outside SMS billing and registration library. It answers as for a game that was
 * never paid for: never registered, every serial number refused, activation never succeeds and no
 * SMS is sent. It keeps the trial minutes played (record 1) and the chosen country (record 2) in
 * the record store "reg", so both survive a restart.
 */
public final class Registrator
{
	private static final String STORE="reg";
	private static final int DEMO=1, COUNTRY=2;
	/** The first values of the records: no trial minute played, no country chosen. */
	private static final int[] INITIAL={0, -1};
	private static final CountryShort NONE=new CountryShort("-1", "", "", "");
	private static final CountryShort[] COUNTRIES={
		new CountryShort("1", "ru", "Russia", "90 RUB"),
		new CountryShort("2", "ua", "Ukraine", "25 UAH"),
		new CountryShort("3", "kz", "Kazakhstan", "500 KZT"),
		new CountryShort("4", "de", "Germany", "2.99 EUR"),
		new CountryShort("5", "gb", "United Kingdom", "3 GBP")};
	/** The error code for "the service did not answer". */
	private static final int NO_ANSWER=1;

	/**
	 * Checks that each "name, icon, class" entry is the running MIDlet: its class, with the icon
	 * among its resources. Returns "" when all match, otherwise the entries that do not.
	 */
	public static String CheckMidletsSecutiry(MIDlet midlet, String[] midlets)
	{
		String failed="";
		for (int i=0; i<midlets.length; i++)
		{
			String[] info=Util.split(",", midlets[i]);
			if (info.length!=3 || info[2].trim().compareTo(midlet.getClass().getName())!=0 || !hasResource(midlet, info[1].trim()))
				failed+=midlets[i]+"\n";
		}
		return failed;
	}

	private static boolean hasResource(MIDlet midlet, String name)
	{
		InputStream in=midlet.getClass().getResourceAsStream(name);
		if (in==null)
			return false;
		try
		{
			in.close();
		}catch (IOException e){}
		return true;
	}

	public Registrator(MIDlet midlet)
	{
	}

	public int getDemoModeElapsed()
	{
		return read(DEMO);
	}

	/** Keeps the trial minutes played and returns them. */
	public int setDemoModeElapsed(int minutes)
	{
		write(DEMO, minutes);
		return minutes;
	}

	public boolean isRegistered()
	{
		return false;
	}

	/** The chosen country, or one with id "-1" while none is. */
	public CountryShort getCountryInfo()
	{
		int country=read(COUNTRY);
		return (country<0)?NONE:COUNTRIES[country];
	}

	public Vector getCountriesList()
	{
		Vector list=new Vector();
		for (int i=0; i<COUNTRIES.length; i++)
			list.addElement(COUNTRIES[i]);
		return list;
	}

	/** Chooses the country at that place of getCountriesList(). */
	public boolean setCountry(int index)
	{
		if (index<0 || index>=COUNTRIES.length)
			return false;
		write(COUNTRY, index);
		return true;
	}

	/** The code the service gives for the chosen country; there is no service to ask. */
	public String getActivationKey()
	{
		return "";
	}

	/** Why the last request failed. */
	public int getErrorCode()
	{
		return NO_ANSWER;
	}

	/** Buys the game by SMS: none is sent; it fails after the second a request takes at least. */
	public boolean activate()
	{
		try
		{
			Thread.sleep(1000);
		}catch (InterruptedException e){}
		return false;
	}

	public boolean checkSerial(String serial, int mode)
	{
		return false;
	}

	public boolean sendFriendSms(String phone, boolean flag)
	{
		return false;
	}

	/** The link a friend's SMS would carry (a placeholder). */
	public String getGameLink()
	{
		return "http://example.com/game";
	}

	/** There is no link to more games. */
	public String getMoreGamesLink()
	{
		return "";
	}

	private static RecordStore open() throws Exception
	{
		RecordStore store=RecordStore.openRecordStore(STORE, true);
		for (int record=store.getNumRecords(); record<INITIAL.length; record++)
		{
			byte[] data=Integer.toString(INITIAL[record]).getBytes();
			store.addRecord(data, 0, data.length);
		}
		return store;
	}

	private static int read(int record)
	{
		try
		{
			RecordStore store=open();
			try
			{
				return Integer.parseInt(new String(store.getRecord(record)));
			}finally
			{
				store.closeRecordStore();
			}
		}catch (Exception e)
		{
			return INITIAL[record-1];
		}
	}

	private static void write(int record, int value)
	{
		try
		{
			RecordStore store=open();
			byte[] data=Integer.toString(value).getBytes();
			store.setRecord(record, data, 0, data.length);
			store.closeRecordStore();
		}catch (Exception e){}
	}
}
