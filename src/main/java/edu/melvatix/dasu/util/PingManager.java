/*
 * Singleton that runs each ping on a new daemon thread. It reports the round trip to the caller's
 * callback exactly once, giving -1 on timeout or error.
 */
package edu.melvatix.dasu.util;

import edu.melvatix.dasu.DasuConfiguration;

import java.net.InetAddress;

import org.gudy.azureus2.plugins.PluginInterface;

/**
 * Pings on a worker thread: the round trip of InetAddress.isReachable, or -1 when the host does
 * not answer within the reporting timeout.
 */
public class PingManager
{
	private static PingManager self = null;

	public static synchronized PingManager getInstance()
	{
		if (self == null) {
			self = new PingManager();
		}
		return self;
	}

	public void doPing(final String ip, PluginInterface pi, final Util.PingResponse callback)
	{
		Thread t = new Thread("DasuPing " + ip) {
			public void run()
			{
				double rtt = -1;
				try {
					InetAddress addr = InetAddress.getByName(ip);
					long start = System.nanoTime();
					// The timeout setting is in seconds, and isReachable takes milliseconds.
					if (addr.isReachable(DasuConfiguration.getInstance().getReportingTimeout() * 1000)) {
						// Dividing the nanoTime difference by 1e6 gives fractional milliseconds:
						// 12,500,000 ns is 12.5 ms.
						rtt = (System.nanoTime() - start) / 1000000.0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called after the try, so the callback runs once on the ping thread for success,
				// timeout and exception alike.
				callback.response(rtt);
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
