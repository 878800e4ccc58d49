package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.zaltavex.ZaltaVex;
import org.zaltavex.manager.BanManager;
import org.zaltavex.manager.ZaltaVexManager;
import org.zaltavex.manager.clientsession.DecryptedData;

/**
 * Stand-in for the game server that runs behind the guard: ZaltaVex GameServer args...
 * Reads standard input: a line "IP DATA" is a connecting client, a line "reload" reloads the ban list.
 */
public class GameServer
{
	public static void main(String... args) throws Exception
	{
		System.out.println("Game server started with arguments " + Arrays.toString(args));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
		{
			if (line.trim().equals("reload"))
			{
				BanManager.getInstance().reload();
				continue;
			}
			
			String[] client = line.trim().split(" ", 2);
			if (!ZaltaVex.getInstance().isProtectEnabled())
			{
				System.out.println("accepted");
				continue;
			}
			DecryptedData decryptedData = ZaltaVexManager.getInstance().validateClient(client[0], client.length > 1 ? client[1] : "");
			System.out.println(decryptedData != null ? "accepted " + decryptedData.getClientLogin() : "rejected");
		}
	}
}
