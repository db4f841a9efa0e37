package org.netbeans.jackpot.engine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import javax.tools.JavaFileObject;

/**
 * Builds a source file's new text from pieces of its old text and new text, and replaces the
 * file's text with it when closed with save.
 */
public class SourceRewriter
{
	private final File file;
	private final StringBuilder text = new StringBuilder();

	public SourceRewriter(JavaFileObject file)
	{
		this.file = new File(file.toUri());
	}

	/** Copies the old text from the reader's position up to pos. */
	public void copyTo(SourceReader in, int pos)
		throws IOException
	{
		int c;
		// Stops at pos or at the end of text; if the reader is already at or past pos, nothing is
		// copied.
		while (in.getPos() < pos && (c = in.read()) != -1)
			text.append((char) c);
	}

	/** Drops the old text from the reader's position up to pos. */
	public void skipThrough(SourceReader in, int pos)
		throws IOException
	{
		// CharArrayReader.skip skips nothing for a negative count and stops at the end of text.
		in.skip(pos - in.getPos());
	}

	public void writeTo(String s)
	{
		text.append(s);
	}

	public void writeTo(char c)
	{
		text.append(c);
	}

	public void copyRest(SourceReader in)
		throws IOException
	{
		// Integer.MAX_VALUE serves as a bound beyond every position, so the rest of the text is
		// copied.
		copyTo(in, Integer.MAX_VALUE);
	}

	public void close(boolean save)
	{
		// Without save the file on disk is left untouched.
		if (!save)
			return;
		// Replaces the file's whole text with the built text.
		try (Writer w = new FileWriter(file))
		{
			w.write(text.toString());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
