/*
 * Lets guard code mark a client as protected and store its VMP and Windows hardware ids.
 */
package org.zaltavex.network;

public interface IStrixClient
{
	void setProtected(boolean isProtected);

	boolean isProtected();

	void setVMPHWID(String vmphwid);

	String getVMPHWID();

	void setWindowsHWID(String windowshwid);

	String getWindowInfo();
}
