// Stand-in for the host client's plug-in API type Peer (not the real host).
package org.gudy.azureus2.plugins.peers;

public interface Peer {
	String getIp();

	String getClient();

	PeerManager getManager();

	boolean isInteresting();

	boolean isInterested();

	boolean isSeed();

	PeerStats getStats();
}
