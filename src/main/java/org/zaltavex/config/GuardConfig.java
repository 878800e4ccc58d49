/*
 * Loads the guard settings from a properties file into public static fields that the rest of the
 * guard reads directly. When the enabled flag is false or absent, only GUARD_ENABLED is set and
 * every other setting keeps its Java default. When it is enabled, the loader reads the keys and
 * maps each detection option to a BanManager.DetectResolve action. It may also take the CRC32 of a
 * local client file as the client checksum, then passes the module checksum list and that checksum
 * to ZaltaVexManager. Any I/O or parse failure turns the guard off.
 */
package org.zaltavex.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.zaltavex.manager.BanManager;
import org.zaltavex.manager.ZaltaVexManager;
import org.zaltavex.utils.Log;

/**
 * <pre>
 * This class loads the Guard config file on "init".
 *
 * File: strix-guard/config/strix_guard_config.properties
 */
public class GuardConfig
{
	private static final String CONFIG_FILE = "strix-guard/config/strix_guard_config.properties"; // path to config file
	public static final String LOG_FILE = "strix-guard/log/general.log"; // path to file
	public static final String DEBUG_LOG_FILE = "strix-guard/log/debug.log"; // path to file
	public static final String AUDIT_LOG_FILE = "strix-guard/log/audit.log"; // path to file
	public static final String ERROR_LOG_FILE = "strix-guard/log/error.log"; // path to file
	public static final String AUTH_LOG_FILE = "strix-guard/log/auth.log"; // path to file
	public static final String STRIX_SERVER_UPDATE_CHECK_URL = "https://updates.guard-service.example/prot_server_updater/version.txt";
	public static final String STRIX_CLIENT_UPDATE_CHECK_URL = "https://updates.guard-service.example/prot_updater/version.txt";
	public static final String STRIX_SERVER_VERSION = "2.2";
	/**
	 * Stays null until the server update check first finds a matching version.
	 */
	public static String STRIX_CURRENT_VERSION;
	/**
	 * Zero marks that no client checksum is known; it is set from the local file during parsing or
	 * later by the client update check.
	 */
	public static long STRIX_CLIENT_CHECKSUM_DATA = 0;
	
	//Guard loader control and configs
	public static boolean GUARD_ENABLED;
	public static boolean GUARD_DEBUG_ENABLED;
	public static String GUARD_KEY;
	public static long GUARD_SECOND_KEY;
	public static boolean GUARD_ENABLED_AUTHLOG;
	public static boolean DETECT_CHECK_ENABLED;
	public static int BAN_CHECK_COUNT;
	public static BanManager.DetectResolve DETECTED_BOT;
	public static BanManager.DetectResolve DETECTED_CLICKER;
	public static BanManager.DetectResolve DETECTED_SYSTEM_PATH_CHANGE;
	public static BanManager.DetectResolve DETECTED_HOOK_CLIENT_FUNCTIONS;
	public static BanManager.DetectResolve DETECTED_SESSION_CHANGE;
	public static BanManager.DetectResolve DETECTED_CLIENT_LAUNCHED_WITHOUT_UPDATER;
	public static boolean UPDATE_CLIENT_SERVER_CHECKSUM_LOADER;
	public static boolean ENABLE_MANUAL_CLIENT_SERVER_CHECKSUM_CHECK;
	public static boolean UPDATE_SERVER_UPDATER_LOADER;
	
	// Strix protect detect feature confs
	public static boolean MODULE_CHECKSUM_ENABLED;
	public static boolean MODULE_CHECKSUM_CLIENT_SERVER_CHECK_ENABLED;
	public static boolean MODULE_DRAW_ENABLED;
	public static boolean MODULE_DRAW_FPS;
	public static boolean MODULE_DRAW_PING;
	public static boolean MODULE_DRAW_TIME;
	public static String MODULE_DRAW_TEXT;
	
	/**
	 * Returns the final GUARD_ENABLED value. Fields assigned before a failure keep their values
	 * even though the guard ends up disabled.
	 */
	private static boolean parseConfigFile()
	{
		FileInputStream fileInputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		
		try
		{
			fileInputStream = new FileInputStream(new File(CONFIG_FILE));
			inputStreamReader = new InputStreamReader(fileInputStream, Charset.forName("UTF-8"));
			bufferedReader = new BufferedReader(inputStreamReader);
			Properties protectionSettings = new Properties();
			protectionSettings.load(bufferedReader);
			
			GUARD_ENABLED = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.globalconfig.GuardEnabled", "false"));
			if (GUARD_ENABLED)
			{
				// This inner catch returns early when GuardSecondKey is not numeric; the outer
				// finally still runs and closes the streams.
				try
				{
					GUARD_KEY = protectionSettings.getProperty("zaltavex.globalconfig.GuardKey", "NOT_INITED_KEY");
					GUARD_SECOND_KEY = Long.parseLong(protectionSettings.getProperty("zaltavex.globalconfig.GuardSecondKey", "0"));
				}
				catch (Exception e)
				{
					Log.error("Error on load key string from guard config. Please check GuardKey and GuardSecondKey in strix-guard/config/strix_guard_config.properties");
					GUARD_ENABLED = false;
					return GUARD_ENABLED;
				}
				
				GUARD_DEBUG_ENABLED = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.globalconfig.GuardDebugEnabled", "false"));
				GUARD_ENABLED_AUTHLOG = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.globalconfig.GuardAuthLogEnabled", "false"));
				
				//Detected resovle configs
				DETECT_CHECK_ENABLED = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.detectconfig.DetectInfoCheckEnabled", "false"));
				// A non-numeric count throws NumberFormatException, which is an
				// IllegalArgumentException, so it is caught below and disables the guard.
				BAN_CHECK_COUNT = Integer.parseInt(protectionSettings.getProperty("zaltavex.detectconfig.BanCheckCount", "2"));
				// valueOf needs the exact, case-sensitive constant name; an unknown name throws
				// IllegalArgumentException and disables the guard.
				DETECTED_BOT = BanManager.DetectResolve.valueOf(protectionSettings.getProperty("zaltavex.detectconfig.BotDetect", "NONE"));
				DETECTED_CLICKER = BanManager.DetectResolve.valueOf(protectionSettings.getProperty("zaltavex.detectconfig.ClickerDetect", "NONE"));
				DETECTED_SYSTEM_PATH_CHANGE = BanManager.DetectResolve.valueOf(protectionSettings.getProperty("zaltavex.detectconfig.InterfaceChange", "NONE"));
				DETECTED_HOOK_CLIENT_FUNCTIONS = BanManager.DetectResolve.valueOf(protectionSettings.getProperty("zaltavex.detectconfig.HookDetect", "NONE"));
				DETECTED_SESSION_CHANGE = BanManager.DetectResolve.valueOf(protectionSettings.getProperty("zaltavex.detectconfig.SessionChangeDetect", "NONE"));
				DETECTED_CLIENT_LAUNCHED_WITHOUT_UPDATER = BanManager.DetectResolve.valueOf(protectionSettings.getProperty("zaltavex.detectconfig.ClientLaunchedWithoutUpdater", "NONE"));
				
				//Loader structure
				UPDATE_CLIENT_SERVER_CHECKSUM_LOADER = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.updateconfig.CllientServerChecksumLoader", "false"));
				ENABLE_MANUAL_CLIENT_SERVER_CHECKSUM_CHECK = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.updateconfig.EnableManualChecksumCheck", "false"));
				// This runs before setChecksumData below so the manager receives the local file's
				// checksum; if the file cannot be read, the value stays 0.
				if (ENABLE_MANUAL_CLIENT_SERVER_CHECKSUM_CHECK)
					STRIX_CLIENT_CHECKSUM_DATA = getFileChecksum("strix-guard/config/checksum/strixdrv.nsx");
				UPDATE_SERVER_UPDATER_LOADER = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.updateconfig.ServerUpdateLoader", "false"));
				
				//Modul Configurate
				MODULE_CHECKSUM_ENABLED = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.moduleconfig.ModuleChecksumEnabled", "false"));
				// Spaces are stripped before splitting, so "1; 2;3" becomes ["1", "2", "3"]; the
				// default yields seven "0" entries.
				ZaltaVexManager.getInstance().setChecksumData(protectionSettings.getProperty("zaltavex.moduleconfig.ModuleChecksumFile", "0; 0; 0; 0; 0; 0; 0").trim().replaceAll(" ", "").split(";"), STRIX_CLIENT_CHECKSUM_DATA);
				MODULE_CHECKSUM_CLIENT_SERVER_CHECK_ENABLED = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.moduleconfig.CllientServerChecksumCheckEnabled", "false"));

				//Modul Draw config
				MODULE_DRAW_ENABLED = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.moduleconfig.ModuleDrawEnabled", "false"));
				MODULE_DRAW_FPS = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.moduleconfig.ModuleDrawFPS", "false"));
				MODULE_DRAW_PING = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.moduleconfig.ModuleDrawPING", "false"));
				MODULE_DRAW_TIME = Boolean.parseBoolean(protectionSettings.getProperty("zaltavex.moduleconfig.ModuleDrawTIME", "false"));
				// This property has no default, so the field is null when the key is missing.
				MODULE_DRAW_TEXT = protectionSettings.getProperty("zaltavex.moduleconfig.ModuleDrawText");
			}
		}
		catch (IOException | IllegalArgumentException exception)
		{
			Log.error("Config file not found or parser return error. Please check strix-guard/config/strix_guard_config.properties file");
			GUARD_ENABLED = false;
		}
		finally
		{
			// Closing the BufferedReader already closes the wrapped streams; the later closes then
			// have no further effect on these JDK stream classes.
			if (bufferedReader != null)
				try { bufferedReader.close(); } catch (IOException e) { e.printStackTrace(); }
			if (inputStreamReader != null)
				try { inputStreamReader.close(); } catch (IOException e) { e.printStackTrace(); }
			if (fileInputStream != null)
				try { fileInputStream.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return GUARD_ENABLED;
	}
	
	/**
	 * Computes the CRC32 of the whole file, an unsigned 32-bit value from 0 to 4294967295 held in
	 * a long. Any error returns 0, which is the same value callers treat as "no checksum", and
	 * only nonzero results are logged.
	 */
	public static long getFileChecksum(String filePath)
	{
		CheckedInputStream checkedInputStream = null;
		long fileChecksum = 0;
		
		try
		{
			checkedInputStream = new CheckedInputStream(new FileInputStream(filePath), new CRC32());
			byte[] buf = new byte[128];
			// CheckedInputStream updates the CRC as bytes pass through, so the loop body is empty;
			// read returns -1 only at end of file, which ends the loop.
			while (checkedInputStream.read(buf) >= 0) {}
			fileChecksum = checkedInputStream.getChecksum().getValue();
			if (checkedInputStream != null)
				checkedInputStream.close();
		}
		catch (Exception e)
		{
			Log.error("Error on load file for checksum validation. Checksum seted to null(0) and disabled. File path: " + filePath);
			return fileChecksum;
		}
		finally
		{
			if (checkedInputStream != null)
				try { checkedInputStream.close(); } catch (Exception e) { e.printStackTrace(); }
			
			if (fileChecksum != 0)
				Log.info("Loaded validate file: [" + filePath + "] checksum: [" + fileChecksum + "]");
		}
		
		return fileChecksum;
	}
	
	/**
	 * The singleton's constructor calls this before the guard reads any field. Calling it again
	 * re-reads the file, but the fields in the enabled branch are refreshed only if the guard is
	 * still enabled.
	 */
	public static void init()
	{
		boolean loaded = parseConfigFile();
		Log.info("Guard configuration file loaded! Guard: " + (loaded ? "Enabled" : "Disabled"));
	}
}
