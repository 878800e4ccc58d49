/*
 * Uses this class's own main as the game server's main, so the test can see whether ZaltaVex.main
 * handed control to the named class and with which arguments. The first two calls must fail before
 * any main runs. The third must pass its arguments on and leave the config and ban-list load
 * messages in the general log.
 */
package org.zaltavex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.zaltavex.config.GuardConfig;

/**
 * The launcher: ZaltaVex GameServerMainClass args...; this class stands in as the game server.
 */
public class ZaltaVexTest
{
	/**
	 * This field is static and stays null until main runs. Nothing resets it, so the null check
	 * below relies on no earlier call in this JVM having run main.
	 */
	static String[] gameServerArgs;
	
	public static void main(String... args)
	{
		gameServerArgs = args;
	}
	
	@Test
	void logsMissingOrUnknownClassElseLoadsGuardAndRunsItsMain() throws Exception
	{
		// The ban lines hold one IP and one login and no HWID, matching the counts asserted at the
		// end.
		GuardFiles.reset(new String[] { "zaltavex.globalconfig.GuardEnabled=true" }, "127.0.0.9", "bad_login");
		
		ZaltaVex.main();
		ZaltaVex.main("no.such.GameServer", "-x");
		String errors = GuardFiles.read(GuardConfig.ERROR_LOG_FILE);
		assertTrue(errors.contains("Strix: Main class not specified!"), errors);
		assertTrue(errors.contains("Strix: Main class not found : no.such.GameServer!"), errors);
		assertNull(gameServerArgs);
		
		ZaltaVex.main(ZaltaVexTest.class.getName(), "-port", "7777");
		// ZaltaVex drops its first argument, the class name, and passes only the rest.
		assertArrayEquals(new String[] { "-port", "7777" }, gameServerArgs);
		String general = GuardFiles.read(GuardConfig.LOG_FILE);
		assertTrue(general.contains("Guard configuration file loaded! Guard: Enabled"), general);
		assertTrue(general.contains("Loaded 0 hwid(s), 1 ip(s), 1 login(s) from banned_info.xml."), general);
	}
}
