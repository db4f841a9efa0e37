package org.netbeans.jackpot.engine;

import java.io.IOException;

/** A source file's text changed on disk after it was parsed. */
public class ExternalModificationException extends IOException
{
	/**
	 * An IOException, so code catching IOException also catches this.
	 */
	public ExternalModificationException(String message)
	{
		super(message);
	}
}
