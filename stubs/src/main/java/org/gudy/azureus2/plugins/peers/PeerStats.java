// Stand-in for the host client's plug-in API type PeerStats (not the real host).
package org.gudy.azureus2.plugins.peers;

/**
 * Byte counts and average rates (bytes/s) of one peer.
 */
public interface PeerStats {
	long getTotalSent();

	long getTotalReceived();

	int getUploadAverage();

	int getDownloadAverage();
}
