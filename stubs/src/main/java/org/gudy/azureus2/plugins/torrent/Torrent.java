// Stand-in for the host client's plug-in API type Torrent (not the real host).
package org.gudy.azureus2.plugins.torrent;

public interface Torrent {
	byte[] getHash();
}
