package org.zaltavex.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.zaltavex.config.GuardConfig;
import org.zaltavex.manager.clientsession.DecryptedData;
import org.zaltavex.utils.AbstractBanFileLoader;

/**
 * Manager for all ban info.
 */
public class BanManager extends AbstractBanFileLoader
{
	/**
	 * Relative path handed to the base loader, which holds the IP, login and HWID ban lists used
	 * below.
	 */
	private static final String INPUT_XML = "strix-guard/banned/banned_info.xml";
	
	/**
	 * Session ids already accepted by sessionBan. Entries are only ever added, so an id seen once
	 * counts as a duplicate for every later request while this instance lives.
	 */
	private List<Long> sessionIdList = new ArrayList<>();
	
	/**
	 * Lazily created singleton. The JVM initializes the holder class once, on the first call.
	 */
	public static BanManager getInstance()
	{
		return BanManager.LazyHolder.INSTANCE;
	}
	
	private BanManager()
	{
		super(INPUT_XML);
	}
	
	/**
	 * Checks if the current session ID is valid.<br>
	 * If the check session ID minus the second key differs from the
	 * original session ID, or if the check session ID is not greater than 0,
	 * a session ID change is detected.<br>
	 * It then sends a response based on the configured resolve on session change.
	 * @param decryptedData	The decrypted data containing the session ID.
	 * @param ip						The IP address of the client.
	 * @return							True if a session ID change was detected and action taken, false otherwise.
	 */
	public boolean gameSessionCheck(DecryptedData decryptedData, String ip)
	{
		boolean finalBannedReason = false;
		// The client must return its session id offset by the second key. Example: session id 500
		// and key 20 pass only with check id 520; 519, or any check id of 0 or below, is a
		// mismatch.
		if (decryptedData.getCheckSessionId() <= 0 || decryptedData.getCheckSessionId() - GuardConfig.GUARD_SECOND_KEY != decryptedData.getSessionId())
		{
			// NONE has no case here, so with that setting a mismatch is ignored and false is
			// returned.
			switch (GuardConfig.DETECTED_SESSION_CHANGE)
			{
				case KICK:
				{
					finalBannedReason = true;
					break;
				}
				case BAN:
				{
					addIPBan(ip, ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, "Client game session has been changed");
					finalBannedReason = true;
					break;
				}
				case BAN_ACC:
				{
					addLoginBan(decryptedData.getClientLogin(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, "Client game session has been changed");
					finalBannedReason = true;
					break;
				}
				case BAN_HWID:
				{
					addHWIDBan(decryptedData.getWindowsHwidInfo(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, "Client game session has been changed");
					finalBannedReason = true;
					break;
				}
			}
		}
		return finalBannedReason;
	}
	
	/**
	 * Checks if the session ID is already in use.<br>
	 * If the session ID is already in use, it responds based on the configured session replace settings.<br>
	 * If the session ID is not in use, it adds it to the list of session IDs.
	 * @param decryptedData	The decrypted data of the client request.
	 * @param ip						The IP address of the client.
	 * @return							{@code true} if a ban or kick is issued, {@code false} otherwise.
	 */
	public boolean sessionBan(DecryptedData decryptedData, String ip)
	{
		boolean finalBannedReason = false;
		// A repeat of a recorded session id is handled here; a new id falls through and is stored.
		if (sessionIdList.contains(decryptedData.getSessionId()))
		{
			// Uses the same session-change setting as gameSessionCheck rather than a setting of
			// its own.
			switch (GuardConfig.DETECTED_SESSION_CHANGE)
			{
				case KICK:
				{
					finalBannedReason = true;
					break;
				}
				case BAN:
				{
					addIPBan(ip, ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, "Client session has been changed or system dublicat");
					finalBannedReason = true;
					break;
				}
				case BAN_ACC:
				{
					addLoginBan(decryptedData.getClientLogin(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, "Client session has been changed or system dublicat");
					finalBannedReason = true;
					break;
				}
				case BAN_HWID:
				{
					addHWIDBan(decryptedData.getWindowsHwidInfo(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, "Client session has been changed or system dublicat");
					finalBannedReason = true;
					break;
				}
			}
			// The duplicate is not added again, so the list holds each id at most once.
			return finalBannedReason;
		}
		
		// Only reached for a first-seen id. The id stays recorded even if later checks in the same
		// request reject the client.
		sessionIdList.add(decryptedData.getSessionId());
		
		return finalBannedReason;
	}
	
	/**
	 * Detects and handles bot, hook, API, click, or modul inject. <br>
	 * Applies ban or kick actions based on the detected reason and game configuration settings.
	 * @param decryptedData	The decrypted data of the request.
	 * @param ip						The IP address of the client.
	 * @param reason				The reason for the ban.
	 * @return							true if the client is banned, kicked, or blocked for specific reasons, false otherwise.
	 */
	public boolean detectedBan(DecryptedData decryptedData, String ip, DetectReason reason)
	{
		boolean finalBannedReason = false;
		// NONE and the virtual machine, debugger and updater-on-virtual-machine startup reasons
		// have no case here, so they return false and never cause a kick or ban.
		switch (reason)
		{
            case ADRENALIN:
            case L2TOWER:
            case L2WALKER:
            case ADRENALIN_OLD:
            {
                // Each group of reasons follows its own config setting. A NONE setting matches no
                // case and leaves the result false.
                switch (GuardConfig.DETECTED_BOT)
                {
                    case KICK:
                    {
                        finalBannedReason = true;
                    }break;
                    case BAN:
                    {
                        addIPBan(ip, ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_ACC:
                    {
                        addLoginBan(decryptedData.getClientLogin(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_HWID:
                    {
                        addHWIDBan(decryptedData.getWindowsHwidInfo(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                }
            }break;
            case CRUD_NT:
            case DUPE_INJECTION:
            case HOOK_API:
            case L2HLAPEX:
            case FUNCTION_TRAMPLINE:
            case CHEAT_ENGINE_WALKER_INJECT:
            case INVALIDE_RET_ADDRESS:
            case UNHIDE_CLIENT_MODULES:
            {
                switch (GuardConfig.DETECTED_HOOK_CLIENT_FUNCTIONS)
                {
                    case KICK:
                    {
                        finalBannedReason = true;
                    }break;
                    case BAN:
                    {
                        addIPBan(ip, ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_ACC:
                    {
                        addLoginBan(decryptedData.getClientLogin(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_HWID:
                    {
                        addHWIDBan(decryptedData.getWindowsHwidInfo(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                }
            }break;
            case CLICKER:
            {
                switch (GuardConfig.DETECTED_CLICKER)
                {
                    case KICK:
                    {
                        finalBannedReason = true;
                    }break;
                    case BAN:
                    {
                        addIPBan(ip, ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_ACC:
                    {
                        addLoginBan(decryptedData.getClientLogin(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_HWID:
                    {
                        addHWIDBan(decryptedData.getWindowsHwidInfo(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                }
            }break;
            case CHANGE_SYSTEM_FILE:
            {
                switch (GuardConfig.DETECTED_SYSTEM_PATH_CHANGE)
                {
                    case KICK:
                    {
                        finalBannedReason = true;
                    }break;
                    case BAN:
                    {
                        addIPBan(ip, ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_ACC:
                    {
                        addLoginBan(decryptedData.getClientLogin(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_HWID:
                    {
                        addHWIDBan(decryptedData.getWindowsHwidInfo(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                }
            }break;
            case LAUNCHED_WITHOUT_UPDATER:
            {
                switch (GuardConfig.DETECTED_CLIENT_LAUNCHED_WITHOUT_UPDATER)
                {
                    case KICK:
                    {
                        finalBannedReason = true;
                    }break;
                    case BAN:
                    {
                        addIPBan(ip, ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_ACC:
                    {
                        addLoginBan(decryptedData.getClientLogin(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                    case BAN_HWID:
                    {
                        addHWIDBan(decryptedData.getWindowsHwidInfo(), ip, decryptedData.getClientLogin(), BanType.AUTOMATIC_BAN, reason.getReason());
                        finalBannedReason = true;
                    }break;
                }
            }break;
		}
		return finalBannedReason;
	}
	
	/**
	 * Checks if the client is banned. Makes a check based on the client's key, HWID, login, and IP address.
	 * @param decryptedData	The decrypted client data to be checked for banned items.
	 * @param ip						The client's IP address.
	 * @return							{@code true} if the client is banned for any reason, otherwise {@code false}.
	 */
	public boolean checkBan(DecryptedData decryptedData, String ip)
	{
		// Short-circuits in this order. A key that does not contain the configured guard key is
		// treated as banned before any list lookup.
		return !decryptedData.getKey().contains(GuardConfig.GUARD_KEY) || isHWIDBanned(decryptedData.getWindowsHwidInfo()) || isLoginBanned(decryptedData.getClientLogin()) || isIPBanned(ip);
	}
	
	private static class LazyHolder
	{
		private static final BanManager INSTANCE = new BanManager();
	}
	
	/**
	 * Ids 1000 to 1014 are runtime detection codes and 1101 to 1104 are startup codes; the
	 * decrypted data carries one of each, with 1000 meaning nothing found.
	 */
	public static enum DetectReason
	{
        NONE(1000, "None reason"),
        L2TOWER(1001, "L2Tower detected. Automatical"),
        L2WALKER(1002, "L2Walker detected. Automatical"),
        ADRENALIN(1003, "Adrenalin detected. Automatical"),
        ADRENALIN_OLD(1004, "Adrenalin old detect. Automatical"),
        CHEAT_ENGINE_WALKER_INJECT(1005, "Cheat Engine walker inject detected. Automatical"),
        CRUD_NT(1006, "Cruded NT functions detected. Automatical"),
        CLICKER(1007, "Clicker detected. Automatical"),
        L2HLAPEX(1008, "Detected hlapex inject in socket. Automatical"),
        DUPE_INJECTION(1009, "Detected injection from another dll. Automatical"),
        FUNCTION_TRAMPLINE(1010, "Detected hooked critical function in client. Automatical"),
        CHANGE_SYSTEM_FILE(1011, "Changed system path file detected in client active work. Automatical"),
        INVALIDE_RET_ADDRESS(1012, "Detected use client functions. Automatical"),
        HOOK_API(1013, "Hooked/Spliced detected. Automatical"),
        UNHIDE_CLIENT_MODULES(1014, "Detected unhide client modules. Automatical"),
        LAUNCHED_WITHOUT_UPDATER(1101, "Detected client launch without updater/launcher. Automatical"),
        LAUNCHED_ON_VIRTUAL_MACHINE(1102, "Detected client launch in virtual machine. Automatical"),
        LAUNCHED_ON_DEBBUGER_SOFT(1103, "Detected client launch on debbuger soft. Automatical"),
        LAUNCHED_WITH_UPDATER_ON_VIRTUAL_MACHINE(1104, "Detected client launch with updater/launcher on virtual machine. Automatical");

        private final int id;
        private final String reason;

        DetectReason(int id, String reason)
        {
            this.id = id;
            this.reason = reason;
        }

        public int getId()
        {
            return id;
        }

        public String getReason()
        {
            return reason;
        }

        /**
         * Looks up by numeric id, unlike the generated valueOf(String). Linear scan over all
         * constants; an unknown id throws NoSuchElementException.
         */
        public static DetectReason valueOf(int id)
        {
            for (DetectReason reason : values())
            {
                if (reason.getId() == id)
                    return reason;
            }
            throw new NoSuchElementException("Not find DetectReason by id: " + id);
        }
    }
	
	/**
	 * NONE turns the action off, because the switches in this class have no case for it.
	 */
	public enum DetectResolve
	{
		NONE,
		KICK,
		BAN,
		BAN_ACC,
		BAN_HWID
	}
	
	/**
	 * Only AUTOMATIC_BAN is used in this class.
	 */
	public enum BanType
	{
		AUTOMATIC_BAN,
		API,
		GAME_SEVER
	}
}
