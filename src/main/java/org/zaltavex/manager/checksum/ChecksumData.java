/*
 * Holds the reference checksums for seven client files, plus a separately supplied driver
 * checksum, and compares them with the values a client reported. The constructor parses seven
 * numeric strings and replaces any -1 with a checksum taken from a configured file path.
 * checksumVerification then checks the files in a fixed order against a DecryptedData and returns
 * the first mismatch as a ZaltaVexManager.FileChecksumResponse. The driver value is only stored
 * and exposed through its getter and setter; it is never compared here.
 */
package org.zaltavex.manager.checksum;

import org.zaltavex.config.GuardConfig;
import org.zaltavex.manager.ZaltaVexManager;
import org.zaltavex.manager.clientsession.DecryptedData;

public class ChecksumData
{
	private long l2exeChecksum;
	private long l2binChecksum;
	private long engineChecksum;
	private long coreChecksum;
	private long interfaceuChecksum;
	private long interfacexdatChecksum;
	private long nwindowChecksum;
	private long strixDrvChecksum;

	/**
	 * checksumData needs at least seven entries, in the order l2exe, l2bin, engine, core,
	 * interfaceu, interfacexdat, nwindow; extra entries are ignored. Fewer entries throw
	 * ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException, before
	 * any field is set.
	 */
	public ChecksumData(final String[] checksumData, final long strixDrvChecksum)
	{
		final long l2exeChecksumL = Long.parseLong(checksumData[0]);
		final long l2binChecksumL = Long.parseLong(checksumData[1]);
		final long engineChecksumL = Long.parseLong(checksumData[2]);
		final long coreChecksumL = Long.parseLong(checksumData[3]);
		final long interfaceuChecksumL = Long.parseLong(checksumData[4]);
		final long interfacexdatChecksumL = Long.parseLong(checksumData[5]);
		final long nwindowChecksumL = Long.parseLong(checksumData[6]);

		this.strixDrvChecksum = strixDrvChecksum;
		// A value of -1 means the reference comes from GuardConfig.getFileChecksum for the
		// matching path under the checksum config folder; any other value, including 0, is kept as
		// given.
		l2exeChecksum = (l2exeChecksumL == -1) ? GuardConfig.getFileChecksum("strix-guard/config/checksum/l2.exe") : l2exeChecksumL;
		l2binChecksum = (l2binChecksumL == -1) ? GuardConfig.getFileChecksum("strix-guard/config/checksum/l2.bin") : l2binChecksumL;
		engineChecksum = (engineChecksumL == -1) ? GuardConfig.getFileChecksum("strix-guard/config/checksum/engine.dll") : engineChecksumL;
		coreChecksum = (coreChecksumL == -1) ? GuardConfig.getFileChecksum("strix-guard/config/checksum/core.dll") : coreChecksumL;
		interfaceuChecksum = (interfaceuChecksumL == -1) ? GuardConfig.getFileChecksum("strix-guard/config/checksum/interface.u") : interfaceuChecksumL;
		interfacexdatChecksum = (interfacexdatChecksumL == -1) ? GuardConfig.getFileChecksum("strix-guard/config/checksum/interface.xdat") : interfacexdatChecksumL;
		nwindowChecksum = (nwindowChecksumL == -1) ? GuardConfig.getFileChecksum("strix-guard/config/checksum/nwindow.dll") : nwindowChecksumL;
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

	public void setStrixdrvChecksum(final long checksum)
	{
		strixDrvChecksum = checksum;
	}

	public long getStrixdrvChecksum()
	{
		return strixDrvChecksum;
	}

	/**
	 * A stored value of zero or below skips that file. Client values arrive masked to
	 * 0..4294967295, so a positive reference above that range never matches. Only the first
	 * failing file is reported: if both engine and core differ, the result is engineChecksum.
	 */
	public ZaltaVexManager.FileChecksumResponse checksumVerification(final DecryptedData clientData)
	{
		if (l2exeChecksum > 0 && l2exeChecksum != clientData.getL2exeChecksum())
		{
			return ZaltaVexManager.FileChecksumResponse.l2exeChecksum;
		}
		if (l2binChecksum > 0 && l2binChecksum != clientData.getL2binChecksum())
		{
			return ZaltaVexManager.FileChecksumResponse.l2binChecksum;
		}
		if (engineChecksum > 0 && engineChecksum != clientData.getEngineChecksum())
		{
			return ZaltaVexManager.FileChecksumResponse.engineChecksum;
		}
		if (coreChecksum > 0 && coreChecksum != clientData.getCoreChecksum())
		{
			return ZaltaVexManager.FileChecksumResponse.coreChecksum;
		}
		if (interfaceuChecksum > 0 && interfaceuChecksum != clientData.getInterfaceuChecksum())
		{
			return ZaltaVexManager.FileChecksumResponse.interfaceuChecksum;
		}
		if (interfacexdatChecksum > 0 && interfacexdatChecksum != clientData.getInterfacexdatChecksum())
		{
			return ZaltaVexManager.FileChecksumResponse.interfacexdatksum;
		}
		if (nwindowChecksum > 0 && nwindowChecksum != clientData.getNwindowChecksum())
		{
			return ZaltaVexManager.FileChecksumResponse.nwidnowChecksum;
		}

		// Reached only when every enabled file matched or was skipped.
		return ZaltaVexManager.FileChecksumResponse.allFileValide;
	}
}
