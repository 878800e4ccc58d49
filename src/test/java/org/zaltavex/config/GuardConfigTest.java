/*
 * Each test rewrites the config through GuardFiles.reset and calls GuardConfig.init directly. It
 * then reads GuardConfig's static fields and the default checksums kept by ZaltaVexManager. Those
 * values are static, so a test must call init after its reset, or it sees what the previous init
 * left.
 */
package org.zaltavex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.zaltavex.GuardFiles;
import org.zaltavex.manager.BanManager;
import org.zaltavex.manager.ZaltaVexManager;
import org.zaltavex.manager.checksum.ChecksumData;

public class GuardConfigTest
{
	/**
	 * Returns the CRC32 of the text's UTF-8 bytes as an unsigned 32-bit value held in a long. This
	 * is the value the test expects the guard to take from a checksum file with that content.
	 */
	private static long crc32(String text)
	{
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}
	
	@Test
	void readsValuesAndTakesMinusOneChecksumsFromTheirFiles() throws Exception
	{
		GuardFiles.reset(new String[] {
			"zaltavex.globalconfig.GuardEnabled=true",
			"zaltavex.globalconfig.GuardKey=KEY1",
			"zaltavex.globalconfig.GuardSecondKey=20",
			"zaltavex.detectconfig.BanCheckCount=1",
			"zaltavex.detectconfig.BotDetect=BAN_HWID",
			"zaltavex.updateconfig.EnableManualChecksumCheck=true",
			"zaltavex.moduleconfig.ModuleChecksumFile=-1; 5; 0; 0; 0; 0; 7" });
		GuardFiles.write("strix-guard/config/checksum/l2.exe", "client exe");
		GuardFiles.write("strix-guard/config/checksum/strixdrv.nsx", "client driver");
		
		GuardConfig.init();
		
		assertTrue(GuardConfig.GUARD_ENABLED);
		assertEquals("KEY1", GuardConfig.GUARD_KEY);
		assertEquals(20, GuardConfig.GUARD_SECOND_KEY);
		assertEquals(1, GuardConfig.BAN_CHECK_COUNT);
		assertEquals(BanManager.DetectResolve.BAN_HWID, GuardConfig.DETECTED_BOT);
		// ClickerDetect is absent from the file, and NONE is the value expected for it.
		assertEquals(BanManager.DetectResolve.NONE, GuardConfig.DETECTED_CLICKER);
		ChecksumData checksumData = ZaltaVexManager.getInstance().getClientDefaultData();
		assertEquals(crc32("client exe"), checksumData.getL2exeChecksum());
		assertEquals(5, checksumData.getL2binChecksum());
		assertEquals(7, checksumData.getNwindowChecksum());
		assertEquals(crc32("client driver"), checksumData.getStrixdrvChecksum());
	}
	
	@Test
	void badSecondKeyTurnsGuardOff() throws Exception
	{
		// "twenty" is not an integer, and init is expected to turn the guard off and log an error
		// rather than throw.
		GuardFiles.reset(new String[] { "zaltavex.globalconfig.GuardEnabled=true", "zaltavex.globalconfig.GuardSecondKey=twenty" });
		
		GuardConfig.init();
		
		assertFalse(GuardConfig.GUARD_ENABLED);
		assertTrue(GuardFiles.read(GuardConfig.ERROR_LOG_FILE).contains("Please check GuardKey and GuardSecondKey"));
	}
	
	@Test
	void badBanCheckCountOrDetectResolveTurnsGuardOff() throws Exception
	{
		// Each bad line gets its own reset. A non-numeric count and an unknown resolve name are
		// both expected to give the same error and a disabled guard.
		for (String badLine : new String[] { "zaltavex.detectconfig.BanCheckCount=two", "zaltavex.detectconfig.BotDetect=BANN" })
		{
			GuardFiles.reset(new String[] { "zaltavex.globalconfig.GuardEnabled=true", badLine });
			
			GuardConfig.init();
			
			assertFalse(GuardConfig.GUARD_ENABLED, badLine);
			// reset also deletes strix-guard/log/, so the message read here must come from this
			// iteration's init.
			assertTrue(GuardFiles.read(GuardConfig.ERROR_LOG_FILE).contains("Config file not found or parser return error"), badLine);
		}
	}
}
