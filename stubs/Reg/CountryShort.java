package Reg;

/**
 * Stand-in for the outside registration library: a country of its billing table.
 */
public final class CountryShort
{
	private final String id, code, name, priceReg;

	CountryShort(String id, String code, String name, String priceReg)
	{
		this.id=id;
		this.code=code;
		this.name=name;
		this.priceReg=priceReg;
	}

	/** "-1" for no country chosen. */
	public String id()
	{
		return id;
	}

	/** The country's two-letter code. */
	public String code()
	{
		return code;
	}

	public String name()
	{
		return name;
	}

	/** The price of the registration SMS. */
	public String priceReg()
	{
		return priceReg;
	}
}
