// Stand-in for the host client's plug-in API type DownloadManagerListener (not the real host).
package org.gudy.azureus2.plugins.download;

public interface DownloadManagerListener {
	void downloadAdded(Download download);

	void downloadRemoved(Download download);
}
