// Stand-in host: the host client's plug-in interface implementation (not the real host).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.PluginManager;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.utils.Utilities;

/**
 * One plug-in's view of the host. Listeners added after initialisation completed get
 * initializationComplete() at once.
 */
class StandinPluginInterface implements PluginInterface {
	private final StandinHost host;
	private final String name;
	private final String version;
	volatile Plugin plugin;
	private final List<PluginListener> listeners = new CopyOnWriteArrayList<PluginListener>();
	private boolean initialized = false;

	StandinPluginInterface(StandinHost host, String name, String version, Plugin plugin) {
		this.host = host;
		this.name = name;
		this.version = version;
		this.plugin = plugin;
	}

	public DownloadManager getDownloadManager() {
		return host.downloadManager;
	}

	public TorrentManager getTorrentManager() {
		return host.torrentManager;
	}

	public Utilities getUtilities() {
		return host.utilities;
	}

	public String getPluginVersion() {
		return version;
	}

	public String getPluginName() {
		return name;
	}

	public String getPluginDirectoryName() {
		return host.pluginDir.getPath();
	}

	public PluginManager getPluginManager() {
		return host.pluginManager;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public Logger getLogger() {
		return host.logger;
	}

	public UIManager getUIManager() {
		return host.uiManager;
	}

	public void addListener(PluginListener l) {
		boolean now;
		synchronized (this) {
			listeners.add(l);
			now = initialized;
		}
		if (now) {
			l.initializationComplete();
		}
	}

	public void removeListener(PluginListener l) {
		listeners.remove(l);
	}

	void initializationComplete() {
		List<PluginListener> current;
		synchronized (this) {
			initialized = true;
			current = new ArrayList<PluginListener>(listeners);
		}
		for (PluginListener l : current) {
			l.initializationComplete();
		}
	}

	void closedown() {
		for (PluginListener l : listeners) {
			l.closedownInitiated();
		}
		for (PluginListener l : listeners) {
			l.closedownComplete();
		}
	}
}
