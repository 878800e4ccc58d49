/*
 * Parses a decoded client message, given as a string array, into immutable session, detection,
 * file checksum and hardware id values. Only the even positions 0 through 30 are read, so the
 * array needs at least 31 entries. Bad numeric text surfaces as NumberFormatException from the
 * constructor.
 */
package org.zaltavex.manager.clientsession;

public class DecryptedData
{
	private final String key;
	private final long sessionId;
	private final int detectionInfo;
	private final int startUpInfo;
	private final long l2exeChecksum;
	private final long l2binChecksum;
	private final long engineChecksum;
	private final long coreChecksum;
	private final long interfaceuChecksum;
	private final long interfacexdatChecksum;
	private final long nwindowChecksum;
	private final long strixdrvChecksum;
	private final long checkSessionId;
	private final String windowsHwidInfo;
	private final String vmpHwidInfo;
	private final String clientLogin;

	public DecryptedData(final String[] decodedData)
	{
		key = decodedData[0];
		// Session id text of 20 or more characters has its first 10 characters dropped before
		// parsing: for "12345678900000000042" the text "0000000042" is parsed, giving 42. Shorter
		// text is parsed whole.
		if (decodedData[2].length() >= 20)
		{
			sessionId = Long.parseLong(decodedData[2].substring(10));
		}
		else
		{
			sessionId = Long.parseLong(decodedData[2]);
		}
		detectionInfo = Integer.parseInt(decodedData[4]);
		startUpInfo = Integer.parseInt(decodedData[6]);
		// Each checksum is masked to its low 32 bits, which gives an unsigned value: "-1" becomes
		// 4294967295 and "4294967297" becomes 1. ChecksumData compares against this form.
		l2exeChecksum = Long.parseLong(decodedData[8]) & 0xFFFFFFFFL;
		l2binChecksum = Long.parseLong(decodedData[10]) & 0xFFFFFFFFL;
		engineChecksum = Long.parseLong(decodedData[12]) & 0xFFFFFFFFL;
		coreChecksum = Long.parseLong(decodedData[14]) & 0xFFFFFFFFL;
		interfaceuChecksum = Long.parseLong(decodedData[16]) & 0xFFFFFFFFL;
		interfacexdatChecksum = Long.parseLong(decodedData[18]) & 0xFFFFFFFFL;
		nwindowChecksum = Long.parseLong(decodedData[20]) & 0xFFFFFFFFL;
		strixdrvChecksum = Long.parseLong(decodedData[22]) & 0xFFFFFFFFL;
		windowsHwidInfo = decodedData[24];
		vmpHwidInfo = decodedData[26];
		clientLogin = decodedData[28];
		// checkSessionId is parsed whole, without the prefix trimming applied to sessionId.
		checkSessionId = Long.parseLong(decodedData[30]);
	}

	public String getClientLogin()
	{
		return clientLogin;
	}

	public String getKey()
	{
		return key;
	}

	public long getSessionId()
	{
		return sessionId;
	}

	public int getDetectionInfo()
	{
		return detectionInfo;
	}

	public int getStartUpInfo()
	{
		return startUpInfo;
	}

	public long getL2exeChecksum()
	{
		return l2exeChecksum;
	}

	public long getL2binChecksum()
	{
		return l2binChecksum;
	}

	public long getEngineChecksum()
	{
		return engineChecksum;
	}

	public long getCoreChecksum()
	{
		return coreChecksum;
	}

	public long getInterfaceuChecksum()
	{
		return interfaceuChecksum;
	}

	public long getInterfacexdatChecksum()
	{
		return interfacexdatChecksum;
	}

	public long getNwindowChecksum()
	{
		return nwindowChecksum;
	}

	public long getStrixdrvChecksum()
	{
		return strixdrvChecksum;
	}

	public String getWindowsHwidInfo()
	{
		return windowsHwidInfo;
	}

	public String getVmpHwidInfo()
	{
		return vmpHwidInfo;
	}

	public long getCheckSessionId()
	{
		return checkSessionId;
	}
}
