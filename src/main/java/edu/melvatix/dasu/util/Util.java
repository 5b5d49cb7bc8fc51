/*
 * Static time helpers and the ping callback type; all times are epoch milliseconds.
 */
package edu.melvatix.dasu.util;

/**
 * Clock helpers. Dasu time is the GMT clock corrected by the offset between this machine and the
 * Dasu server (local minus server), which DasuManager sets at start.
 */
public class Util
{
	/**
	 * Local minus server time, in ms.
	 */
	public static long dasuTimeOffset = 0;

	public static long currentGMTTime()
	{
		return System.currentTimeMillis();
	}

	public static long currentDasuTime()
	{
		// Subtracting local-minus-server turns local time into server time: if this clock runs
		// 2000 ms ahead, the offset is 2000 and the result matches the server.
		return currentGMTTime() - dasuTimeOffset;
	}

	/**
	 * Callback of PingManager.doPing.
	 */
	public static abstract class PingResponse
	{
		/**
		 * @param rtt round trip in ms, negative when the ping failed
		 */
		public abstract void response(double rtt);
	}
}
