/*
 * Tests call reset first to get a fresh strix-guard/ tree, then write or read single files in it.
 * All paths are relative, so everything lands under the working directory.
 */
package org.zaltavex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Lays out strix-guard/ in the tests' scratch folder (surefire's working directory).
 */
public final class GuardFiles
{
	public static final String CONFIG_FILE = "strix-guard/config/strix_guard_config.properties";
	public static final String BAN_FILE = "strix-guard/banned/banned_info.xml";
	
	/** A fresh strix-guard/ with these config lines and the given ban list lines. */
	public static void reset(String[] configLines, String... banLines) throws IOException
	{
		Path root = Paths.get("strix-guard");
		if (Files.exists(root))
		{
			try (Stream<Path> paths = Files.walk(root))
			{
				// Reverse order puts each child before its parent, so every folder is already
				// empty when it is deleted. Delete results are ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		write(CONFIG_FILE, String.join("\n", configLines));
		// With no ban lines the join gives "", which writes an empty ban file.
		write(BAN_FILE, String.join("\n", banLines));
	}
	
	public static void write(String path, String text) throws IOException
	{
		Files.createDirectories(Paths.get(path).getParent());
		// Files.write truncates a file that already exists.
		Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
	}
	
	public static String read(String path) throws IOException
	{
		// A missing file reads as "", so a contains assertion fails instead of throwing.
		return Files.exists(Paths.get(path)) ? new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8) : "";
	}
}
