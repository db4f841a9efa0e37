package org.netbeans.jackpot.engine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.tools.JavaFileObject;

/**
 * Holds the text that each source file had when it was parsed, and opens the files for rewriting.
 */
public class ApplicationContext
{
	/**
	 * A file not read in the constructor has no entry here, so it compares unequal and counts as
	 * changed.
	 */
	private final Map<JavaFileObject,byte[]> parsedText = new HashMap<JavaFileObject,byte[]>();

	public ApplicationContext(Iterable<? extends JavaFileObject> files)
		throws IOException
	{
		for (JavaFileObject file : files)
			parsedText.put(file, Files.readAllBytes(Path.of(file.toUri())));
	}

	public SourceRewriter getSourceRewriter(JavaFileObject file)
		throws IOException
	{
		Path path = Path.of(file.toUri());
		if (!Files.exists(path))
			throw new FileNotFoundException(path.toString());
		// The owner's write bit counts too, since a superuser may write any file.
		if (!Files.isWritable(path) || !Files.getPosixFilePermissions(path).contains(PosixFilePermission.OWNER_WRITE))
			throw new IOException(path + " is read-only");
		// Compares raw bytes, so any change, even one of line endings only, counts.
		if (!Arrays.equals(Files.readAllBytes(path), parsedText.get(file)))
			throw new ExternalModificationException(path + " changed since it was parsed");
		return new SourceRewriter(file);
	}
}
