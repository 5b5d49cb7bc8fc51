// Stand-in host: a plain replacement for the host client that loads the plug-in (not the real host).
package standin;

import com.aelitis.azureus.core.AzureusCoreFactory;
import com.aelitis.azureus.plugins.upnp.UPnPPlugin;

import java.io.File;
import java.util.List;

import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginManager;

/**
 * Builds the plug-in interface and everything behind it: downloads, timers, logger, UI, the UPnP
 * plug-in and the core. Its core, a StandinCore, is the one that AzureusCoreFactory hands out.
 */
public class StandinHost {
	final File pluginDir;
	final long startTime = System.currentTimeMillis();
	final StandinDownloadManager downloadManager = new StandinDownloadManager(this);
	final StandinTorrentManager torrentManager = new StandinTorrentManager();
	final StandinUtilities utilities = new StandinUtilities();
	final StandinLogger logger = new StandinLogger();
	final StandinUIManager uiManager = new StandinUIManager();
	final PluginManager pluginManager = new PluginManager() {
		public PluginInterface getPluginInterfaceByClass(Class<?> pluginClass) {
			for (PluginInterface p : new PluginInterface[] { pi, upnpPi }) {
				if (pluginClass.isInstance(p.getPlugin())) {
					return p;
				}
			}
			return null;
		}
	};
	private final UPnPPlugin upnp = new UPnPPlugin();
	private final StandinPluginInterface upnpPi;
	private final StandinPluginInterface pi;

	public StandinHost(File pluginDir) {
		this.pluginDir = pluginDir;
		AzureusCoreFactory.setSingleton(new StandinCore(downloadManager));
		upnpPi = new StandinPluginInterface(this, "UPnP", "1.0", upnp);
		upnp.initialize(upnpPi);
		pi = new StandinPluginInterface(this, "Dasu", "2.5", null);
	}

	/**
	 * The plug-in interface the plug-in is given at start.
	 */
	public PluginInterface getPluginInterface() {
		return pi;
	}

	/**
	 * Adds a download (hash: SHA-1 of the name) and tells the download listeners.
	 */
	public StandinDownload addDownload(String name, int state) {
		StandinDownload d = new StandinDownload(name, state);
		downloadManager.add(d);
		return d;
	}

	public void removeDownload(StandinDownload d) {
		downloadManager.remove(d);
	}

	/**
	 * The live list of downloads, including those the plug-in added.
	 */
	public List<StandinDownload> getDownloads() {
		return downloadManager.downloads;
	}

	/**
	 * Calls p.initialize, then initializationComplete() on every plug-in listener.
	 */
	public void start(Plugin p) {
		pi.plugin = p;
		p.initialize(pi);
		pi.initializationComplete();
	}

	/**
	 * closedownInitiated(), then closedownComplete() on every plug-in listener; then cancels the
	 * host timers.
	 */
	public void closedown() {
		pi.closedown();
		utilities.cancelTimers();
	}

	public UPnPPlugin getUPnPPlugin() {
		return upnp;
	}

	/**
	 * The texts of all alerts logged on any logger channel, oldest first.
	 */
	public List<String> getAlerts() {
		return logger.alerts;
	}
}
