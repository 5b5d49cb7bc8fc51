// Stand-in for the host client's plug-in API type DownloadScrapeResult (not the real host).
package org.gudy.azureus2.plugins.download;

import java.net.URL;

/**
 * The last answer of the tracker to a scrape.
 */
public interface DownloadScrapeResult {
	int RT_SUCCESS = 1;
	int RT_ERROR = 2;

	int getResponseType();

	int getSeedCount();

	int getNonSeedCount();

	URL getURL();

	String getStatus();
}
