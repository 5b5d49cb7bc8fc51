// Stand-in host: a torrent of the host client (not the real host).
package standin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.gudy.azureus2.plugins.torrent.Torrent;

class StandinTorrent implements Torrent {
	private final byte[] hash;

	StandinTorrent(byte[] hash) {
		this.hash = hash;
	}

	public byte[] getHash() {
		return hash;
	}

	static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] data) {
		return HexFormat.of().formatHex(data);
	}
}
