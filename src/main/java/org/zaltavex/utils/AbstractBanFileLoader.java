/*
 * Keeps in-memory ban lists for hardware ids, IPs and logins, loaded from a text file and extended
 * at runtime. A hardware id is split on '-' into up to four parts, each held in its own set, and a
 * HWID counts as banned when enough parts match. load rebuilds every set from the file and swaps
 * them in under the object lock, and reload repeats this only after the file's modification time
 * changes. The add*Ban methods append a line to the file and update the sets directly, and all set
 * access is synchronized on this instance.
 */
package org.zaltavex.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.zaltavex.config.GuardConfig;
import org.zaltavex.manager.BanManager;

public abstract class AbstractBanFileLoader
{
	/**
	 * load replaces these references wholesale, so they are read and changed only while holding
	 * this object's lock.
	 */
	private Set<String> bannedSIDs = new HashSet<>();
	private Set<String> bannedCPUs = new HashSet<>();
	private Set<String> bannedHDDs = new HashSet<>();
	private Set<String> bannedMACs = new HashSet<>();
	private Set<String> bannedIPs = new HashSet<>();
	private Set<String> bannedLogins = new HashSet<>();

	private final File file;
	/**
	 * Last modification time seen, so reload can tell a changed file from one already loaded or
	 * written by writeBan; it is set before the first load.
	 */
	private final AtomicLong lastModified;

	protected AbstractBanFileLoader(String fileName)
	{
		file = new File(fileName);
		lastModified = new AtomicLong(file.lastModified());
		load();
	}

	private void load()
	{
		if(!file.canRead())
			return;

		// Filled locally without the lock, so if reading fails partway the old sets stay in use
		// untouched.
		Set<String> bannedSIDs = new HashSet<>();
		Set<String> bannedCPUs = new HashSet<>();
		Set<String> bannedHDDs = new HashSet<>();
		Set<String> bannedMACs = new HashSet<>();
		Set<String> bannedIPs = new HashSet<>();
		Set<String> bannedLogins = new HashSet<>();

		BufferedReader fread = null;
		try
		{
			fread = new BufferedReader(new FileReader(file));
			String line;

			while((line = fread.readLine()) != null)
			{
				line = Utils.getLine(line);

				if(line == null || line.isEmpty())
					continue;

				String ban;

				// Each line feeds only one category, tried as HWID first, then IP, then login; a
				// line that matches none is ignored.
				if((ban = Utils.findHWID(line)) != null)
				{
					String[] hwid = ban.split("-");
					if(hwid.length > 0)
						bannedSIDs.add(hwid[0]);
					if(hwid.length > 1)
						bannedCPUs.add(hwid[1]);
					if(hwid.length > 2)
						bannedHDDs.add(hwid[2]);
					if(hwid.length > 3)
						bannedMACs.add(hwid[3]);
				}
				else if((ban = Utils.findIP(line)) != null)
					bannedIPs.add(ban);
				else if((ban = Utils.findLogin(line)) != null)
					bannedLogins.add(ban);
			}
		}
		catch(IOException e)
		{
			Log.error("Cannot load banned info!");
			return;
		}
		finally
		{
			if(fread != null)
				try { fread.close(); } catch(Exception e) { }
		}

		synchronized(this)
		{
			this.bannedSIDs = bannedSIDs;
			this.bannedCPUs = bannedCPUs;
			this.bannedHDDs = bannedHDDs;
			this.bannedMACs = bannedMACs;
			this.bannedIPs = bannedIPs;
			this.bannedLogins = bannedLogins;
		}

		Log.info("Loaded " + (bannedSIDs.size() + bannedCPUs.size() + bannedHDDs.size() + bannedMACs.size()) + " hwid(s), " + bannedIPs.size() + " ip(s), " + bannedLogins.size() + " login(s) from " + file.getName() + '.');
	}

	public void reload()
	{
		long modified = file.lastModified();

		// getAndSet stores the new time and compares it with the old one in one step, so of two
		// concurrent callers only one sees the change and loads. A missing file reports 0 each
		// time and so never triggers a reload.
		if(lastModified.getAndSet(modified) == modified)
			return;

		load();
	}

	public void addHWIDBan(String hwid, String ip, String account, BanManager.BanType type, String reason)
	{
		// The appended line starts with a newline, then the banned value, a tab and a '#' note
		// carrying the yy.MM.dd HH:mm:ss time; null ip, account, type or reason parts are left
		// out. The file is written before the sets are updated.
		writeBan("\n" + hwid + "\t" +
			"# added : " + new SimpleDateFormat("yy.MM.dd HH:mm:ss").format(Calendar.getInstance().getTime()) +
			(ip != null ? " ip : " + ip : "") +
			(account != null ? " account : " + account : "") +
			(type != null ? " type : " + type.toString() : "") +
			(reason != null ? " reason: " + reason : ""));

		addHWID(hwid);
	}

	public void addLoginBan(String hwid, String ip, String account, BanManager.BanType type, String reason)
	{
		writeBan("\n" + account + "\t" +
			"# added : " + new SimpleDateFormat("yy.MM.dd HH:mm:ss").format(Calendar.getInstance().getTime()) +
			(ip != null ? " ip : " + ip : "") +
			(account != null ? " account : " + account : "") +
			(type != null ? " type : " + type.toString() : "") +
			(reason != null ? " reason: " + reason : ""));

		addLogin(account);
	}

	public void addIPBan(String hwid, String ip, String account, BanManager.BanType type, String reason)
	{
		writeBan("\n" + ip + "\t" +
			"# added : " + new SimpleDateFormat("yy.MM.dd HH:mm:ss").format(Calendar.getInstance().getTime()) +
			(ip != null ? " ip : " + ip : "") +
			(account != null ? " account : " + account : "") +
			(type != null ? " type : " + type.toString() : "") +
			(reason != null ? " reason: " + reason : ""));

		addIP(ip);
	}


	protected boolean addHWID(String hwid)
	{
		synchronized(this)
		{
			// Parts are matched by position: in "s-c-h-m" the first goes to SIDs, the second to
			// CPUs and so on, and any part beyond the fourth is ignored. Returns true if any part
			// was new.
			String[] hwids = hwid.split("-");
			boolean isAdded = false;

			if(hwids.length > 0 && !bannedSIDs.contains(hwids[0]))
			{
				bannedSIDs.add(hwids[0]);
				isAdded = true;
			}

			if(hwids.length > 1 && !bannedCPUs.contains(hwids[1]))
			{
				bannedCPUs.add(hwids[1]);
				isAdded = true;
			}

			if(hwids.length > 2 && !bannedHDDs.contains(hwids[2]))
			{
				bannedHDDs.add(hwids[2]);
				isAdded = true;
			}

			if(hwids.length > 3 && !bannedMACs.contains(hwids[3]))
			{
				bannedMACs.add(hwids[3]);
				isAdded = true;
			}

			return isAdded;
		}
	}

	protected boolean addIP(String ip)
	{
		synchronized(this)
		{
			if(!bannedIPs.contains(ip))
			{
				bannedIPs.add(ip);
				return true;
			}

			return false;
		}
	}

	protected boolean addLogin(String account)
	{
		synchronized(this)
		{
			if(!bannedLogins.contains(account))
			{
				bannedLogins.add(account);
				return true;
			}

			return false;
		}
	}

	public boolean isHWIDBanned(String hwid)
	{
		synchronized(this)
		{
			int checkBanCount = 0;
			String[] hwids = hwid.split("-");

			if(hwids.length > 0 && bannedSIDs.contains(hwids[0]))
				++checkBanCount;
			if(hwids.length > 1 && bannedCPUs.contains(hwids[1]))
				++checkBanCount;
			if(hwids.length > 2 && bannedHDDs.contains(hwids[2]))
				++checkBanCount;
			if(hwids.length > 3 && bannedMACs.contains(hwids[3]))
				++checkBanCount;

			// The comparison is strictly greater: with BAN_CHECK_COUNT of 1, a hwid whose first
			// and third parts are listed scores 2 and is banned, while one matching part is not.
			return checkBanCount > GuardConfig.BAN_CHECK_COUNT;
		}
	}

	public boolean isLoginBanned(String login)
	{
		synchronized(this)
		{
			return bannedLogins.contains(login);
		}
	}

	public boolean isIPBanned(String ip)
	{
		synchronized(this)
		{
			return bannedIPs.contains(ip);
		}
	}

	protected void writeBan(String ban)
	{
		FileWriter fwrite = null;
		try
		{
			fwrite = new FileWriter(file, true);
			fwrite.write(ban);
		}
		catch(IOException e)
		{
			Log.error("Cannot write banned info!");
		}
		finally
		{
			// Refreshing lastModified after a successful close keeps reload from re-reading a
			// change this loader has already applied in memory.
			if(fwrite != null)
				try { fwrite.close(); lastModified.set(file.lastModified()); } catch(Exception e) { }
		}
	}
}
