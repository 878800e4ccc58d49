package org.zaltavex.manager;

import org.zaltavex.ZaltaVex;
import org.zaltavex.config.GuardConfig;
import org.zaltavex.manager.checksum.ChecksumData;
import org.zaltavex.manager.clientsession.DecryptedData;
import org.zaltavex.utils.Log;
import org.zaltavex.utils.Utils;

/**
 * Manager for handle all income client data.
 */
public class ZaltaVexManager
{
	/** Client default checksum data for modul scanning */
	private ChecksumData clientDefaultData;
	
	/**
	 * Get instance from lazy holder.
	 * @return instance of class.
	 */
	public static ZaltaVexManager getInstance()
	{
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * Private constructor for the singleton.
	 */
	private ZaltaVexManager()
	{
		
	}
	
	/**
	 * Overload validateClient with default SessionID.
	 * @param ip				Client ip4.
	 * @param data			Client encrypted data.
	 * @return					Decrypted client data if valide and config checks ok, otherwise null.
	 */
	public DecryptedData validateClient(String ip, String data)
	{
		return validateClient(ip, data, -1);
	}
	
	/**
	 * Check if client launch in correct state and his files not corrupted.
	 * @param ip						Client ip4.
	 * @param data					Client encrypted data.
	 * @param sessionId			Server generated SessionID.
	 * @return							Decrypted client data if valide and config checks ok, otherwise null.
	 */
	public DecryptedData validateClient(String ip, String data, long sessionId)
	{
		if (ZaltaVex.getInstance().isDebug())
			Log.debug("Start validate current client data");
		
		DecryptedData decryptedData = null;
		
		// Assigned inside the file checksum condition so that a failing response can be logged.
		FileChecksumResponse fileChecksumResponse = null;
		try
		{
			// A null result means the data could not be decoded, and the client is rejected.
			decryptedData = Utils.decryptData(data);
			if (decryptedData == null)
				return null;
			
			if (ZaltaVex.getInstance().isDebug() && decryptedData != null)
				Log.debug("Decrypt client data ok. Login: [" + decryptedData.getClientLogin() + "] IP: [" + ip + "] HWID: [" + decryptedData.getWindowsHwidInfo() + "]");
			
			// Guard key and ban lists are checked before any detection handling, so a banned
			// client never reaches the session checks.
			if (BanManager.getInstance().checkBan(decryptedData, ip))
				return null;
			
			if (GuardConfig.DETECT_CHECK_ENABLED)
			{
				if (GuardConfig.DETECTED_SESSION_CHANGE != BanManager.DetectResolve.NONE)
				{
					// Runs before the game session check and records a new session id. The game
					// session check still follows for a freshly recorded id.
					if (BanManager.getInstance().sessionBan(decryptedData, ip))
					{
						Log.audit("Error on verification SessionID client<->server");
						Log.audit("Client info = Client IP: [" + ip + "] Client dublicated SessionID: [" + decryptedData.getSessionId() + "]");
						return null;
					}
					
					if (BanManager.getInstance().gameSessionCheck(decryptedData, ip))
					{
						Log.audit("Error on verification game ckeck SessionID client<->server");
						Log.audit("Client info = Client IP: [" + ip + "] Client not verified client SessionID: [" + decryptedData.getCheckSessionId() + "] and server SessionID: [" + decryptedData.getSessionId() + "]");
						return null;
					}
				}
				
				// If either code differs from NONE (1000), both are looked up. An unknown code
				// makes valueOf throw, and the catch below turns that into a null result.
				if (decryptedData.getDetectionInfo() != BanManager.DetectReason.NONE.getId() || decryptedData.getStartUpInfo() != BanManager.DetectReason.NONE.getId())
				{
					BanManager.DetectReason reasonDetected = BanManager.DetectReason.valueOf(decryptedData.getDetectionInfo());
					BanManager.DetectReason reasonStartUp = BanManager.DetectReason.valueOf(decryptedData.getStartUpInfo());
					// Short-circuit: if the detection reason already kicks or bans, the startup
					// reason is not applied.
					if (BanManager.getInstance().detectedBan(decryptedData, ip, reasonDetected) || BanManager.getInstance().detectedBan(decryptedData, ip, reasonStartUp))
					{
						Log.audit("Detected soft/bot/inject/etc...");
						Log.audit("Client info = Client IP: [" + ip + "] Detection info: [" + reasonDetected.getReason() + "] Startup info: [" + reasonStartUp.getReason() + "]");
						return null;
					}
					
					// Reasons with a NONE resolve, or with no case in detectedBan, are only
					// logged, and the client is let through.
					Log.audit("Client info = Client IP: [" + ip + "] Detection info: [" + reasonDetected.getReason() + "] Startup info: [" + reasonStartUp.getReason() + "]");
				}
			}
			// A server checksum of 0 skips this comparison. When either flag is set and
			// setChecksumData never succeeded, the null clientDefaultData throws here and the
			// catch rejects the client.
			if ((GuardConfig.MODULE_CHECKSUM_CLIENT_SERVER_CHECK_ENABLED || GuardConfig.ENABLE_MANUAL_CLIENT_SERVER_CHECKSUM_CHECK) && clientDefaultData.getStrixdrvChecksum() != 0 && clientDefaultData.getStrixdrvChecksum() != decryptedData.getStrixdrvChecksum())
			{
				Log.audit("Client protect version in not verified on this time. Maybe changed client or non used Strix-Guard.");
				Log.audit("Client info = Client IP: [" + ip + "] Client checksum: [" + decryptedData.getStrixdrvChecksum() + "] Server checksum: [" + clientDefaultData.getStrixdrvChecksum() + "]");
				return null;
			}
			if (GuardConfig.MODULE_CHECKSUM_ENABLED && ((fileChecksumResponse = clientDefaultData.checksumVerification(decryptedData)) != FileChecksumResponse.allFileValide))
			{
				Log.audit("Detected modified client file. One or more file changed in client patch.");
				Log.audit("Client info = Client IP: [" + ip + "] Checksum changed info: [" + fileChecksumResponse.getResponse() + "]");
				return null;
			}
			if (ZaltaVex.getInstance().isDebug())
				Log.debug("Current client validate ok. Return to ProtocolVersion and send KeyInit...");
			
			if (GuardConfig.GUARD_ENABLED_AUTHLOG)
				Log.auth("Account: [" + decryptedData.getClientLogin() + "] logged in with IP: [" + ip + "] and HWID: [" + decryptedData.getWindowsHwidInfo() + "]");
		}
		catch (Exception e)
		{
			// Any exception from the steps above ends here, not only a decryption failure, and the
			// client is rejected.
			Log.error("Error on decrypt client data. Unknow info from client. Disconnect...");
			return null;
		}
		
		return decryptedData;
	}
	
	/**
	 * Set checksum info after server initialize for checksum verification operation.
	 * @param checksumData									Client default checksum data from server configuration.
	 * @param requestedStrixDrvChecksum			Default strix-drv checksum info.
	 */
	public void setChecksumData(String[] checksumData, long requestedStrixDrvChecksum)
	{
		try
		{
			// If construction throws, clientDefaultData keeps its previous value, which is null
			// when nothing was set before.
			clientDefaultData = new ChecksumData(checksumData, requestedStrixDrvChecksum);
		}
		catch (Exception e)
		{
			Log.error("Error on decode checksum data. Please check you server configuration.");
		}
	}
	
	/**
	 * Get default checksum client data.
	 * @return Default checksum client data.
	 */
	public ChecksumData getClientDefaultData()
	{
		return clientDefaultData;
	}
	
	/**
	 * Checksum verification return validate.
	 */
	public static enum FileChecksumResponse
    {
        allFileValide("VALIDATE_OK"),
        l2exeChecksum("L2_EXE_CORRUPTED"),
        l2binChecksum("L2_BIN_CORRUPTED"),
        engineChecksum("ENGINE_DLL_CORRUPTED"),
        coreChecksum("CORE_DLL_CORRUPTED"),
        interfaceuChecksum("INTERFACE_U_CORRUPTED"),
        interfacexdatksum("INTERFACE_XDAT_CORRUPTED"),
        nwidnowChecksum("NWINDOW_DLL_CORRUPTED");

        private final String response;

        FileChecksumResponse(String value)
        {
            response = value;
        }
		
        public String getResponse()
        {
            return response;
        }
    }
	
	private static class LazyHolder
	{
		private static final ZaltaVexManager INSTANCE = new ZaltaVexManager();
	}
}
