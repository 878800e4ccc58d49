/*
 * layOutGuard writes, once, a config with every check on, a ban list holding one HWID, one IP and
 * one login, and the strixdrv file whose CRC32 clients must send. Each test builds clean 16-value
 * clients and changes one index to trip one check. Ban-list changes and used session ids carry
 * over between tests in any order, so each test uses its own logins and IPs, and every client gets
 * a new session id.
 */
package org.zaltavex.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zaltavex.GuardFiles;
import org.zaltavex.config.GuardConfig;
import org.zaltavex.manager.clientsession.DecryptedData;

import standin.GameClient;

/**
 * validateClient as the game server calls it, with every check of the config turned on.
 */
public class ValidateClientTest
{
	/**
	 * This key must equal GuardKey in the config. It goes at index 0 of every client and is also
	 * the XOR key used in validate.
	 */
	private static final String KEY = "GuardKey7";
	private static final String DRIVER = "client driver";
	private static long strixdrvChecksum;
	/**
	 * This counter starts at 500 and goes up once per built client, because a repeated session id
	 * is rejected.
	 */
	private static long nextSessionId = 500;
	
	@BeforeAll
	static void layOutGuard() throws Exception
	{
		GuardFiles.reset(new String[] {
			"zaltavex.globalconfig.GuardEnabled=true",
			"zaltavex.globalconfig.GuardKey=" + KEY,
			"zaltavex.globalconfig.GuardSecondKey=20",
			"zaltavex.globalconfig.GuardAuthLogEnabled=true",
			"zaltavex.detectconfig.DetectInfoCheckEnabled=true",
			"zaltavex.detectconfig.BotDetect=BAN",
			"zaltavex.detectconfig.SessionChangeDetect=KICK",
			"zaltavex.updateconfig.EnableManualChecksumCheck=true",
			"zaltavex.moduleconfig.ModuleChecksumEnabled=true",
			"zaltavex.moduleconfig.ModuleChecksumFile=0; 0; 77; 0; 0; 0; 0" },
			"S1-C1-H1-M1\t# hand ban", "127.0.0.66", "banned_login");
		GuardFiles.write("strix-guard/config/checksum/strixdrv.nsx", DRIVER);
		CRC32 crc = new CRC32();
		crc.update(DRIVER.getBytes(StandardCharsets.UTF_8));
		strixdrvChecksum = crc.getValue();
	}
	
	/** The 16 values of a clean client, with a session id of its own and the check id that matches it. */
	private static String[] client(String login)
	{
		long sessionId = nextSessionId++;
		// Clean clients send 1000 at index 2 and index 3. Index 11 is strixdrv, index 12 the HWID
		// and index 14 the login. For alice with session 500, the HWID is
		// aliceS-aliceC-aliceH-aliceM, which shares no part with S1-C1-H1-M1, and the check id is
		// 520.
		return new String[] { KEY, String.valueOf(sessionId), "1000", "1000", "0", "0", "77", "0", "0", "0", "0", String.valueOf(strixdrvChecksum), login + "S-" + login + "C-" + login + "H-" + login + "M", "VMP", login, String.valueOf(sessionId + 20) };
	}
	
	private static String[] client(String login, int index, String value)
	{
		String[] values = client(login);
		// The value is replaced in a freshly built client, so that client's session id is still
		// new.
		values[index] = value;
		return values;
	}
	
	private static DecryptedData validate(String ip, String[] values)
	{
		return ZaltaVexManager.getInstance().validateClient(ip, GameClient.encrypt(KEY, values));
	}
	
	@Test
	void admitsCleanClientAndRejectsDataThatWontDecrypt() throws Exception
	{
		DecryptedData decryptedData = validate("127.0.0.2", client("alice"));
		assertNotNull(decryptedData);
		assertEquals("alice", decryptedData.getClientLogin());
		assertTrue(GuardFiles.read(GuardConfig.AUTH_LOG_FILE).contains("Account: [alice] logged in with IP: [127.0.0.2]"));
		
		// Three inputs must all give null: empty data, text that is not Base64, and a client that
		// decrypts but has only 3 values, which split into 5 entries.
		assertNull(ZaltaVexManager.getInstance().validateClient("127.0.0.2", ""));
		assertNull(ZaltaVexManager.getInstance().validateClient("127.0.0.2", "not Base64!"));
		assertNull(validate("127.0.0.2", new String[] { KEY, "500", "1000" }));
		assertTrue(GuardFiles.read(GuardConfig.ERROR_LOG_FILE).contains("Error on decrypt client data"));
	}
	
	@Test
	void rejectsWrongKeyAndBansReadFromTheFile()
	{
		assertNull(validate("127.0.0.3", client("bob", 0, "OtherKey")));
		// Three parts banned is more than BanCheckCount (2); two are not.
		assertNull(validate("127.0.0.3", client("bob", 12, "S1-C1-H1-M9")));
		// Only S1 and C1 match here.
		assertNotNull(validate("127.0.0.3", client("bob", 12, "S1-C1-H9-M9")));
		// This call is rejected because the login is on the ban list, and the next one because the
		// IP is.
		assertNull(validate("127.0.0.3", client("banned_login")));
		assertNull(validate("127.0.0.66", client("bob")));
	}
	
	@Test
	void rejectsDuplicateSessionAndWrongCheckSession()
	{
		String[] values = client("carol");
		assertNotNull(validate("127.0.0.4", values));
		// Sending the identical values again repeats the session id, and the client is rejected.
		assertNull(validate("127.0.0.4", values));
		
		String[] changed = client("carol");
		// The check id no longer equals session id + 20. For example, session 503 expects 523 and
		// is sent 524.
		changed[15] = String.valueOf(Long.parseLong(changed[15]) + 1);
		assertNull(validate("127.0.0.4", changed));
	}
	
	@Test
	void handlesDetectionCodesByTheirResolve() throws Exception
	{
		// BotDetect=BAN: the client is rejected and its IP appended to the ban list.
		assertNull(validate("127.0.0.77", client("dave", 2, "1003")));
		String bans = GuardFiles.read(GuardFiles.BAN_FILE);
		// The ban is appended on a new line with a tab and a comment, the same form getLine strips
		// on the next load.
		assertTrue(bans.contains("\n127.0.0.77\t# added : "), bans);
		assertTrue(bans.contains("reason: Adrenalin detected. Automatical"), bans);
		// The IP ban takes effect at once, so even a clean client from that IP is rejected.
		assertNull(validate("127.0.0.77", client("dave")));
		
		// ClickerDetect=NONE: only audited.
		assertNotNull(validate("127.0.0.5", client("erin", 2, "1007")));
		assertTrue(GuardFiles.read(GuardConfig.AUDIT_LOG_FILE).contains("Detection info: [Clicker detected. Automatical]"));
		
		// This client is rejected although index 2 is clean; only index 3 differs from a clean
		// client.
		assertNull(validate("127.0.0.5", client("erin", 3, "1999")));
	}
	
	@Test
	void rejectsStrixdrvAndModuleChecksumMismatch() throws Exception
	{
		// A strixdrv value one above the file's CRC32 is rejected.
		assertNull(validate("127.0.0.6", client("frank", 11, String.valueOf(strixdrvChecksum + 1))));
		// An engine value of 78 instead of the configured 77 is rejected and audited as
		// ENGINE_DLL_CORRUPTED.
		assertNull(validate("127.0.0.6", client("frank", 6, "78")));
		assertTrue(GuardFiles.read(GuardConfig.AUDIT_LOG_FILE).contains("Checksum changed info: [ENGINE_DLL_CORRUPTED]"));
	}
	
	@Test
	void reloadTakesHandEditOfBanList() throws Exception
	{
		assertNotNull(validate("127.0.0.7", client("grace")));
		// The ban file never ends with a newline, so the appended entry needs its own leading one.
		Files.write(Paths.get(GuardFiles.BAN_FILE), "\ngrace\t# hand ban".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		File banFile = new File(GuardFiles.BAN_FILE);
		// Moves the modification time 2 s ahead, so the file looks newer than at any earlier load
		// even where file timestamps are coarse.
		banFile.setLastModified(banFile.lastModified() + 2000);
		
		BanManager.getInstance().reload();
		
		// After the reload, grace is rejected by login.
		assertNull(validate("127.0.0.7", client("grace")));
	}
}
