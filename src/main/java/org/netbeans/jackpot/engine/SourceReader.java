package org.netbeans.jackpot.engine;

import java.io.CharArrayReader;

/**
 * Reads a source file's text forward only; a SourceRewriter copies or skips what it reads.
 */
public class SourceReader extends CharArrayReader
{
	public SourceReader(char[] text)
	{
		super(text);
	}

	int getPos()
	{
		return pos;
	}

	/** Skips the rest of the current line, its line end included. */
	public void nextLine()
	{
		// Stops after a '\n' or at the end of text; a lone '\r' does not end a line.
		while (pos < count && buf[pos++] != '\n')
			;
	}
}
