package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the game client's part of the guard: makes the client data string that the game
 * server hands to ZaltaVexManager.validateClient.
 * Usage: GameClient GUARD_KEY KEY SESSION_ID DETECTION STARTUP L2EXE L2BIN ENGINE CORE INTERFACE_U
 * INTERFACE_XDAT NWINDOW STRIXDRV WINDOWS_HWID VMP_HWID LOGIN CHECK_SESSION_ID
 */
public class GameClient
{
	/**
	 * @param guardKey	The guard key both sides share.
	 * @param values		The 16 client values, joined by "||".
	 * @return					Base64 of the joined UTF-8 text XOR the UTF-8 bytes of the guard key, repeated.
	 */
	public static String encrypt(String guardKey, String... values)
	{
		byte[] text = String.join("||", values).getBytes(StandardCharsets.UTF_8);
		byte[] key = guardKey.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < text.length; i++)
			text[i] ^= key[i % key.length];
		return Base64.getEncoder().encodeToString(text);
	}
	
	public static void main(String... args)
	{
		if (args.length != 17)
		{
			System.err.println("Usage: GameClient GUARD_KEY and the 16 client values");
			System.exit(1);
		}
		System.out.println(encrypt(args[0], Arrays.copyOfRange(args, 1, args.length)));
	}
}
