// Stand-in for the host client's plug-in API type DownloadAnnounceResult (not the real host).
package org.gudy.azureus2.plugins.download;

/**
 * The last answer of the tracker to an announce.
 */
public interface DownloadAnnounceResult {
	DownloadAnnounceResultPeer[] getPeers();
}
