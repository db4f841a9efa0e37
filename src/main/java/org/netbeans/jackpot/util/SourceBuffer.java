package org.netbeans.jackpot.util;

import java.io.IOException;
import java.util.Arrays;

import javax.tools.JavaFileObject;

/**
 * A source file's text, with its lines.
 */
public class SourceBuffer
{
	public final char[] src;

	public SourceBuffer(JavaFileObject file)
		throws IOException
	{
		src = file.getCharContent(true).toString().toCharArray();
	}

	/**
	 * The array itself; writes to it change this buffer.
	 */
	public char[] getChars()
	{
		return src;
	}

	/** Returns the number, from 0, of the line that holds pos. */
	public int getLineNumber(int pos)
	{
		int line = 0;
		for (int i = 0; i < pos && i < src.length; i++)
			if (src[i] == '\n')
				line++;
		return line;
	}

	/** Returns the line's text without its line end. */
	public char[] getLine(int line)
	{
		int start = 0;
		// A line past the last one yields an empty array.
		while (line-- > 0)
			while (start < src.length && src[start++] != '\n')
				;
		int end = start;
		// Stopping at '\r' drops a CRLF ending as well.
		while (end < src.length && src[end] != '\n' && src[end] != '\r')
			end++;
		return Arrays.copyOfRange(src, start, end);
	}
}
