package Reg;

/**
 * Stand-in for the outside registration library: the distributor's settings built into the game.
 * This build has none, so the game flags are empty.
 */
public final class Config
{
	public static DistInfo distInfo=new DistInfo("");

	public static final class DistInfo
	{
		private final String gameFlags;

		public DistInfo(String gameFlags)
		{
			this.gameFlags=gameFlags;
		}

		/** The flags, as "NAME=value" pairs between commas. */
		public String gameFlags()
		{
			return gameFlags;
		}
	}
}
