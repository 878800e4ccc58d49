/*
 * Turns ban-list lines and client data strings into values. getLine strips a line's comment, and
 * the three find methods each test the whole remaining entry against one pattern. decryptData
 * reverses the client's Base64 and repeated-key XOR, then splits the text on bars into a
 * DecryptedData.
 */
package org.zaltavex.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import org.zaltavex.config.GuardConfig;
import org.zaltavex.manager.clientsession.DecryptedData;

public class Utils
{
	/** SID-CPU-HDD-MAC: two to four groups of letters and digits joined by '-'. */
	private static final Pattern HWID_PATTERN = Pattern.compile("[A-Za-z0-9]+(-[A-Za-z0-9]+){1,3}");
	private static final Pattern IP_PATTERN = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
	private static final Pattern LOGIN_PATTERN = Pattern.compile("\\w+");
	
	/**
	 * @param line	One line of the ban list.
	 * @return			The entry before the first '#' comment, trimmed; empty for a blank or comment-only line.
	 */
	public static String getLine(String line)
	{
		int commentIndex = line.indexOf('#');
		return (commentIndex < 0 ? line : line.substring(0, commentIndex)).trim();
	}
	
	public static String findHWID(String line)
	{
		// Each find method returns its input unchanged on a full match and null otherwise.
		return HWID_PATTERN.matcher(line).matches() ? line : null;
	}
	
	public static String findIP(String line)
	{
		return IP_PATTERN.matcher(line).matches() ? line : null;
	}
	
	public static String findLogin(String line)
	{
		return LOGIN_PATTERN.matcher(line).matches() ? line : null;
	}
	
	/**
	 * Client data is Base64 of the UTF-8 values joined by "||", XOR the UTF-8 bytes of the guard key, repeated.
	 * @param data	Client encrypted data.
	 * @return			Decrypted client data, or null when the data is empty or not valid Base64.
	 */
	public static DecryptedData decryptData(String data)
	{
		if (data == null || data.isEmpty())
			return null;
		
		byte[] decoded;
		try
		{
			decoded = Base64.getDecoder().decode(data);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		
		// GUARD_KEY must not be empty, since key.length is the divisor in the loop below.
		byte[] key = GuardConfig.GUARD_KEY.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < decoded.length; i++)
			decoded[i] ^= key[i % key.length];
		
		// The regex \| splits at every single bar, so "a||b" gives "a", "", "b". Sixteen joined
		// values therefore give 31 entries, with the values at the even indexes.
		return new DecryptedData(new String(decoded, StandardCharsets.UTF_8).split("\\|"));
	}
}
