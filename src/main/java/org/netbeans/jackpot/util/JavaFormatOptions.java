package org.netbeans.jackpot.util;

/**
 * How new source text is laid out.
 */
public class JavaFormatOptions
{
	/** Classes of one package that get a star import instead of single ones. */
	public int starThreshold = 5;
	/** Uses of a class that get it imported; fewer leave it qualified. */
	public int useThreshold = 1;
	/** Whether an else follows its then block on the same line. */
	public boolean cuddleElse = true;

	/**
	 * A new instance on each call, so changing its fields affects only that caller.
	 */
	public static JavaFormatOptions getDefault()
	{
		return new JavaFormatOptions();
	}
}
