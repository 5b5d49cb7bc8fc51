// Stand-in host: the host client's torrent manager (not the real host).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.gudy.azureus2.plugins.torrent.Torrent;
import org.gudy.azureus2.plugins.torrent.TorrentDownloader;
import org.gudy.azureus2.plugins.torrent.TorrentException;
import org.gudy.azureus2.plugins.torrent.TorrentManager;

/**
 * The URL downloader reads the URL's bytes; the torrent's hash is their SHA-1.
 */
class StandinTorrentManager implements TorrentManager {
	public TorrentDownloader getURLDownloader(final URL url) {
		return new TorrentDownloader() {
			public Torrent download() throws TorrentException {
				try (InputStream in = url.openStream()) {
					// The bytes are hashed whole and never decoded, so any content gives a
					// Torrent; a real torrent's hash is the SHA-1 of its bencoded info dictionary.
					return new StandinTorrent(StandinTorrent.sha1(in.readAllBytes()));
				} catch (IOException e) {
					throw new TorrentException("cannot read " + url, e);
				}
			}
		};
	}
}
