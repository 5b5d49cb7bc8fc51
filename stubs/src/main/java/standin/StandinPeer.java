// Stand-in host: one connected peer of the host client (not the real host).
package standin;

import org.gudy.azureus2.plugins.download.DownloadAnnounceResultPeer;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.peers.PeerStats;

/**
 * A peer of a StandinDownload: public fields for its address, client, byte counts and rates
 * (bytes/s). It is its own statistics and its own entry in the announce result.
 */
public class StandinPeer implements Peer, PeerStats, DownloadAnnounceResultPeer {
	public String ip;
	public String client;
	public int port;
	public int udpPort;
	public long sent = 0;
	public long received = 0;
	public boolean seed = false;
	public boolean interesting = true;
	public boolean interested = true;
	public int uploadRate = 0;
	public int downloadRate = 0;

	private final StandinDownload download;

	public StandinPeer(StandinDownload download, String ip, String client, int port) {
		this.download = download;
		this.ip = ip;
		this.client = client;
		this.port = port;
		this.udpPort = port;
	}

	public String getIp() {
		return ip;
	}

	public String getClient() {
		return client;
	}

	/**
	 * The download's peer manager, also while the download is stopped.
	 */
	public PeerManager getManager() {
		return download.peerManager;
	}

	public boolean isInteresting() {
		return interesting;
	}

	public boolean isInterested() {
		return interested;
	}

	public boolean isSeed() {
		return seed;
	}

	public PeerStats getStats() {
		return this;
	}

	public long getTotalSent() {
		return sent;
	}

	public long getTotalReceived() {
		return received;
	}

	public int getUploadAverage() {
		return uploadRate;
	}

	public int getDownloadAverage() {
		return downloadRate;
	}

	public String getAddress() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public int getUDPPort() {
		return udpPort;
	}

	public String toString() {
		return ip + ":" + port;
	}
}
