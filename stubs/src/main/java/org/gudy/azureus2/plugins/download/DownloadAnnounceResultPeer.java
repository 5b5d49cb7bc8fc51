// Stand-in for the host client's plug-in API type DownloadAnnounceResultPeer (not the real host).
package org.gudy.azureus2.plugins.download;

public interface DownloadAnnounceResultPeer {
	String getAddress();

	int getPort();

	int getUDPPort();
}
