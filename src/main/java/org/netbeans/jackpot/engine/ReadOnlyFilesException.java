package org.netbeans.jackpot.engine;

import java.io.IOException;

/** Names, a line each, the changed files that could not be written. */
public class ReadOnlyFilesException extends IOException
{
	/**
	 * The message is the list itself, one file name per line.
	 */
	public ReadOnlyFilesException(String files)
	{
		super(files);
	}
}
