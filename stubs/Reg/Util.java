package Reg;

import java.util.Vector;

/**
 * Stand-in for the outside registration library: its string helpers, done for real.
 */
public final class Util
{
	/** Cuts text at each separator; empty pieces, also at the ends, are kept. */
	public static String[] split(String separator, String text)
	{
		Vector parts=new Vector();
		int from=0, at;
		while ((at=text.indexOf(separator, from))!=-1)
		{
			parts.addElement(text.substring(from, at));
			from=at+separator.length();
		}
		parts.addElement(text.substring(from));
		String[] result=new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Puts args[i] in place of each "{i}" in text. */
	public static String format(String text, String[] args)
	{
		for (int i=0; i<args.length; i++)
		{
			String[] parts=split("{"+i+"}", text);
			StringBuffer result=new StringBuffer(parts[0]);
			for (int j=1; j<parts.length; j++)
				result.append(args[i]).append(parts[j]);
			text=result.toString();
		}
		return text;
	}
}
