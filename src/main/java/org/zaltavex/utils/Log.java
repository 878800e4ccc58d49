/*
 * Each public level method picks a target file from GuardConfig and a level tag, then passes both
 * to write. info and warn share the general log, while error, debug, audit and auth each get their
 * own file. write is synchronized on the class, so lines written through Log never interleave
 * within one file or on the console.
 */
package org.zaltavex.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.zaltavex.config.GuardConfig;

/**
 * Guard logger. Each call appends one time-stamped line to the log file under strix-guard/log/
 * that GuardConfig names for it, and prints the same line on the console.
 */
public class Log
{
	public static void info(String message)
	{
		write(GuardConfig.LOG_FILE, "INFO", message);
	}
	
	public static void warn(String message)
	{
		write(GuardConfig.LOG_FILE, "WARN", message);
	}
	
	public static void error(String message)
	{
		write(GuardConfig.ERROR_LOG_FILE, "ERROR", message);
	}
	
	public static void debug(String message)
	{
		write(GuardConfig.DEBUG_LOG_FILE, "DEBUG", message);
	}
	
	public static void audit(String message)
	{
		write(GuardConfig.AUDIT_LOG_FILE, "AUDIT", message);
	}
	
	public static void auth(String message)
	{
		write(GuardConfig.AUTH_LOG_FILE, "AUTH", message);
	}
	
	private static synchronized void write(String filePath, String level, String message)
	{
		// The timestamp has a two-digit year and a 24-hour clock. A new SimpleDateFormat is built
		// on every call.
		String line = "[" + new SimpleDateFormat("yy.MM.dd HH:mm:ss").format(Calendar.getInstance().getTime()) + "] " + level + ": " + message;
		System.out.println(line);
		
		File file = new File(filePath);
		// The path must have a parent folder, because getParentFile() gives null for a bare file
		// name. mkdirs creates any missing folders and does nothing when they already exist.
		file.getParentFile().mkdirs();
		// Append mode keeps the earlier lines. The writer is closed after every line, so nothing
		// stays buffered between calls.
		try (FileWriter fwrite = new FileWriter(file, true))
		{
			fwrite.write(line + System.lineSeparator());
		}
		catch (IOException e)
		{
			// A failed write only prints the path to stderr. The line has already gone to stdout,
			// and the caller never sees the failure.
			System.err.println("Cannot write log file: " + filePath);
		}
	}
}
