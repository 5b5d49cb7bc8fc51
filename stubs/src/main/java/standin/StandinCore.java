// Stand-in host: the host client's core and global manager (not the real host).
package standin;

import com.aelitis.azureus.core.AzureusCore;

import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.core3.global.GlobalManagerStats;
import org.gudy.azureus2.plugins.download.Download;

/**
 * The swarm peer rate is what the selected downloads exchange with their peers (bytes/s).
 */
class StandinCore implements AzureusCore, GlobalManager, GlobalManagerStats {
	private final StandinDownloadManager downloadManager;

	StandinCore(StandinDownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	public GlobalManager getGlobalManager() {
		return this;
	}

	public GlobalManagerStats getStats() {
		return this;
	}

	public long getTotalSwarmsPeerRate(boolean downloading, boolean seeding) {
		long rate = 0;
		for (StandinDownload d : downloadManager.downloads) {
			if ((downloading && d.state == Download.ST_DOWNLOADING) || (seeding && d.state == Download.ST_SEEDING)) {
				for (StandinPeer p : d.peers) {
					rate += p.uploadRate + p.downloadRate;
				}
			}
		}
		return rate;
	}
}
