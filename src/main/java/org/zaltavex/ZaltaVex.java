/*
 * Starts the guard and then hands control to a host program. main loads the class named by the
 * first argument, creates the singleton, then calls that class's static main with the remaining
 * arguments. Creating the singleton loads the configuration. Only when protection is enabled does
 * it run each enabled update check once, schedule it to repeat on the shared pool, and create the
 * ban manager singleton. Both checks share state through GuardConfig's static fields: the server
 * check fills the current version string, and the client check stores the latest client checksum
 * and copies it into the manager's default client data.
 */
package org.zaltavex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;

import org.zaltavex.config.GuardConfig;
import org.zaltavex.manager.BanManager;
import org.zaltavex.manager.ZaltaVexManager;
import org.zaltavex.utils.Log;
import org.zaltavex.utils.ThreadPoolManager;

public class ZaltaVex
{
	/**
	 * Handles of the repeating check tasks; each is set only when its update option is on and
	 * otherwise stays null.
	 */
	ScheduledFuture<?> serverCheckThread;
	ScheduledFuture<?> clientCheckThread;
	
	/**
	 * The holder class is initialised on the first call, so the constructor runs exactly once,
	 * even if several threads call this together.
	 */
	public static ZaltaVex getInstance()
	{
		return LazyHolder.INSTANCE;
	}
	
	private ZaltaVex()
	{
		// Any exception during startup is logged and swallowed, so the instance still exists but
		// may hold a partly completed setup.
		try
		{
			Log.info("|========== Strix-Guard: Init...==========|");
			GuardConfig.init();
			if (isProtectEnabled()) // lazy holder for Bann manager init processing
			{
				// The config must already be loaded here, because the loader flags and guard key
				// read by the checks are set by GuardConfig.init.
				startCheckThread();
				BanManager.getInstance();
			}
			Log.info("|========== Strix-Guard: Inited ==========|");
		}
		catch (Exception e)
		{
			Log.error("Strix-Guard return exception on init. StackTrace: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	public boolean isProtectEnabled()
	{
		return GuardConfig.GUARD_ENABLED;
	}
	
	public boolean isDebug()
	{
		return GuardConfig.GUARD_DEBUG_ENABLED;
	}
	
	private void startCheckThread()
	{
		if (GuardConfig.UPDATE_SERVER_UPDATER_LOADER)
		{
			checkServerSideUpdates();
			// The first check has already run just above, so the scheduled task waits one full
			// period before repeating; the warning text in the check calls this period 10 minutes.
			serverCheckThread =	ThreadPoolManager.getInstance().scheduleAtFixedRate(new Runnable() {
	            @Override
	            public void run()
	            {
	            	checkServerSideUpdates();
				}
	        }, 600000, 600000);
		}
		
		if (GuardConfig.UPDATE_CLIENT_SERVER_CHECKSUM_LOADER)
		{
			checkClientSideUpdates();
			// Same pattern with a period one tenth as long, which the client warning calls 1
			// minute.
			clientCheckThread =	ThreadPoolManager.getInstance().scheduleAtFixedRate(new Runnable() {
	            @Override
	            public void run()
	            {
	            	checkClientSideUpdates();
				}
	        }, 60000, 60000);
		}
	}
	
	/**
	 * Reads every response line but keeps only the last. A line containing an html tag is taken as
	 * an error page and ends this run early. If the last line lacks the local version, the third
	 * slash-separated field is reported as the newer version, so "a/b/3.0" gives "3.0". An empty
	 * response leaves lastLine empty, and the split then throws and ends in the catch. On a match,
	 * the version string is stored only the first time, with "{v}" replaced by the local version.
	 */
	private void checkServerSideUpdates()
	{
		BufferedReader in = null;
		try
		{
			URLConnection conn = new URL(GuardConfig.STRIX_SERVER_UPDATE_CHECK_URL).openConnection();
			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("User-Agent", "ZaltaVex/" + GuardConfig.GUARD_KEY + "/" + GuardConfig.STRIX_SERVER_VERSION);
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			String inputLine = "";
			String lastLine = "";
			while ((inputLine = in.readLine()) != null)
			{
				if (inputLine.contains("<html>"))
				{
					// Server not valid, not correct return or other warnings
					Log.warn("Update server Strix-Guard not avaliable on this time! Retry to check: 10min");
					return;
				}
				lastLine = inputLine; // allways read only last line
			}
			
			if (!lastLine.contains(GuardConfig.STRIX_SERVER_VERSION))
			{
				// Info: new version avaliable for download
				Log.info("Please update server side Strix-Guard on your server! Latest version [" + lastLine.split("/")[2].trim() + "] avaliable from Strix-Guard team support.");
			}
			else
			{
				if (GuardConfig.STRIX_CURRENT_VERSION == null || GuardConfig.STRIX_CURRENT_VERSION.isEmpty())
				{
					GuardConfig.STRIX_CURRENT_VERSION = lastLine.replace("{v}", GuardConfig.STRIX_SERVER_VERSION);
					Log.info(GuardConfig.STRIX_CURRENT_VERSION);
				}
			}
		}
		catch(Exception e)
		{
			Log.error("Error on check server guard version. Please check update to manualy or Strix-Guard team support!");
		}
		finally
		{
			if (in != null)
				try { in.close(); } catch (Exception e) { Log.error("Error on close buffer server check. Send this info to Strix-Guard team support!"); }
		}
	}
	
	/**
	 * Each response line is parsed as a long, and each valid line overwrites the stored checksum,
	 * so the last line wins. A non-numeric line throws and stops the loop. The error is logged
	 * only while no checksum is stored, so once a value exists, later failures are silent.
	 */
	private void checkClientSideUpdates()
	{
		BufferedReader in = null;
		try
		{
			URLConnection conn = new URL(GuardConfig.STRIX_CLIENT_UPDATE_CHECK_URL).openConnection();
			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("User-Agent", "ZaltaVex/" + GuardConfig.GUARD_KEY + "/" + GuardConfig.STRIX_SERVER_VERSION);
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			String inputLine = "";

			while ((inputLine = in.readLine()) != null)
			{
				if (inputLine.contains("<html>"))
				{
					// Server not valid, not correct return or other warnings
					Log.warn("Update server Strix-Guard not avaliable on this time! Retry to check: 1min");
					// Unlike the server check this breaks instead of returning, but any checksum
					// already stored from earlier lines is kept.
					break;
				}
				
				// Zero means no checksum is known yet, either from the local file at config load
				// or from an earlier fetch.
				if (GuardConfig.STRIX_CLIENT_CHECKSUM_DATA == 0)
				{
					Log.info("Strix-Guard client checksum received. Checksum: " + Long.parseLong(inputLine));
				}
				else if (GuardConfig.STRIX_CLIENT_CHECKSUM_DATA > 0 && GuardConfig.STRIX_CLIENT_CHECKSUM_DATA != Long.parseLong(inputLine))
				{
					Log.info("Strix-Guard client updated now! All client received new version. New Checksum: " + Long.parseLong(inputLine));
				}
				
				GuardConfig.STRIX_CLIENT_CHECKSUM_DATA = Long.parseLong(inputLine);
				ZaltaVexManager.getInstance().getClientDefaultData().setStrixdrvChecksum(GuardConfig.STRIX_CLIENT_CHECKSUM_DATA);
			}
		}
		catch(Exception e)
		{
			if (GuardConfig.STRIX_CLIENT_CHECKSUM_DATA == 0)
				Log.error("Error on request client checksum or set this info. Please disable client checksum verification on this time!");
		}
		finally
		{
			if (in != null)
				try { in.close(); } catch (Exception e) { Log.error("Error on close buffer client check. Send this info to Strix-Guard team support!"); }
		}
	}
	
	private static class LazyHolder
	{
		private static final ZaltaVex INSTANCE = new ZaltaVex();
	}
	
	/**
	 * For example, arguments {"a.B", "-p", "7777"} invoke a.B.main with {"-p", "7777"}. The guard
	 * is initialised before the host's main runs. If the class lacks a declared main(String[]),
	 * getDeclaredMethod throws NoSuchMethodException, which propagates out of this method.
	 */
	public static void main(String ... args) throws Exception
	{
		if (args.length == 0)
		{
			Log.error("Strix: Main class not specified!");
			return;
		}
		
		Class<?> clazz = null;
		try
		{
			clazz = Class.forName(args[0]);
		}
		catch (Exception e)
		{
		}
		
		if (clazz == null)
		{
			Log.error("Strix: Main class not found : " + args[0] + "!");
			return;
		}
		
		getInstance();
		
		Method main = clazz.getDeclaredMethod("main", String[].class);
		args = Arrays.copyOfRange(args, 1, args.length);
		// The array is wrapped in an Object[] so invoke passes it as the single String[] argument
		// instead of spreading its elements as separate arguments.
		main.invoke(null, new Object[]{args});
	}
}
