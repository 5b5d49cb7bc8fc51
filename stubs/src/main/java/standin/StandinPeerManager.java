// Stand-in host: the host client's peer manager of one download (not the real host).
package standin;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.peers.PeerManagerStats;

/**
 * The peers of a download; seeds and leechers are counted from their seed flags.
 */
class StandinPeerManager implements PeerManager, PeerManagerStats {
	private final StandinDownload download;

	StandinPeerManager(StandinDownload download) {
		this.download = download;
	}

	public Download getDownload() {
		return download;
	}

	public PeerManagerStats getStats() {
		return this;
	}

	public Peer[] getPeers() {
		return download.peers.toArray(new Peer[0]);
	}

	public int getConnectedSeeds() {
		int n = 0;
		for (StandinPeer p : download.peers) {
			n += p.seed ? 1 : 0;
		}
		return n;
	}

	public int getConnectedLeechers() {
		return download.peers.size() - getConnectedSeeds();
	}
}
