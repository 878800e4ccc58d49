/*
 * Writes two version files, starts the HTTPS server behind a local proxy, and points the JVM's
 * proxy and trust-store properties at it. Only then does it call ZaltaVex.getInstance, whose
 * update loaders have already logged their results when the test reads the log right after. The
 * test then checks that validateClient compares the client's strixdrv value with the checksum it
 * received.
 */
package org.zaltavex;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.zaltavex.config.GuardConfig;
import org.zaltavex.manager.ZaltaVexManager;

import standin.GameClient;
import standin.UpdateServer;

/**
 * Both update loaders, reaching the update server stand-in on this machine over HTTPS through the JVM's
 * proxy settings, and trusting its certificate alone.
 */
public class UpdateCheckTest
{
	private static String[] client(long strixdrvChecksum)
	{
		// Index 11 carries the strixdrv checksum. Every other value stays fixed, so the two calls
		// below differ only there.
		return new String[] { "KEY", "500", "1000", "1000", "0", "0", "0", "0", "0", "0", "0", String.valueOf(strixdrvChecksum), "S-C-H-M", "VMP", "alice", "500" };
	}
	
	@Test
	void logsServerVersionAndChecksClientsAgainstReceivedChecksum() throws Exception
	{
		GuardFiles.reset(new String[] {
			"zaltavex.globalconfig.GuardEnabled=true",
			"zaltavex.globalconfig.GuardKey=KEY",
			"zaltavex.updateconfig.ServerUpdateLoader=true",
			"zaltavex.updateconfig.CllientServerChecksumLoader=true",
			"zaltavex.moduleconfig.CllientServerChecksumCheckEnabled=true" });
		// Served at /prot_server_updater/version.txt. The test expects the text of that line to
		// appear in the general log as an INFO entry.
		GuardFiles.write("updates/prot_server_updater/version.txt", "strix-guard/server/2.2\n");
		// The value 4242 is logged as the received client checksum, and clients are checked
		// against it below.
		GuardFiles.write("updates/prot_updater/version.txt", "4242\n");
		// Port 0 lets the system pick a free port, which getLocalPort reads back.
		ServerSocket proxy = UpdateServer.start(0, "updates", "update-server.p12");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		System.setProperty("javax.net.ssl.trustStore", "update-server.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", UpdateServer.PASSWORD);
		try
		{
			ZaltaVex.getInstance();
			
			String general = GuardFiles.read(GuardConfig.LOG_FILE);
			assertTrue(general.contains("INFO: strix-guard/server/2.2"), general);
			assertTrue(general.contains("Strix-Guard client checksum received. Checksum: 4242"), general);
			// 4242 matches the received checksum and is accepted, while 4243, one higher, is
			// rejected.
			assertNotNull(ZaltaVexManager.getInstance().validateClient("127.0.0.2", GameClient.encrypt("KEY", client(4242))));
			assertNull(ZaltaVexManager.getInstance().validateClient("127.0.0.2", GameClient.encrypt("KEY", client(4243))));
		}
		finally
		{
			// Closing the proxy ends its accept loop, which stops the HTTPS server. The system
			// properties set above stay in force for the rest of this JVM.
			proxy.close();
		}
	}
}
