// Stand-in host: the example start of the plug-in in the stand-in host (not the real host).
package standin;

import java.io.File;

import org.gudy.azureus2.plugins.download.Download;

/**
 * Starts the plug-in in a stand-in host with two downloads, one seeding and one downloading, and
 * runs until killed; the host then closes down.
 * Usage: Example [plug-in directory, default ./dasu-plugin]
 */
public class Example {
	public static void main(String[] args) throws InterruptedException {
		File dir = new File(args.length > 0 ? args[0] : "dasu-plugin");
		dir.mkdirs();
		final StandinHost host = new StandinHost(dir);

		StandinDownload seeding = host.addDownload("example-seeding", Download.ST_SEEDING);
		seeding.size = 700L * 1024 * 1024;
		seeding.uploadRate = 60000;
		seeding.availability = 4;
		seeding.seeds = 12;
		seeding.leechers = 30;
		addPeer(seeding, "127.0.0.2", "Example Client 1.0", 6882, false, 40000, 0);
		addPeer(seeding, "127.0.0.3", "Example Client 2.1", 6883, false, 20000, 0);

		StandinDownload downloading = host.addDownload("example-downloading", Download.ST_DOWNLOADING);
		downloading.size = 350L * 1024 * 1024;
		downloading.downloadRate = 150000;
		downloading.uploadRate = 10000;
		downloading.availability = 2.5f;
		downloading.seeds = 8;
		downloading.leechers = 15;
		addPeer(downloading, "127.0.0.4", "Example Client 1.0", 6884, true, 0, 90000);
		addPeer(downloading, "127.0.0.5", "Example Client 2.1", 6885, true, 0, 50000);
		addPeer(downloading, "127.0.0.6", "Example Client 2.1", 6886, false, 10000, 10000);

		host.start(new edu.melvatix.dasu.Main());
		Runtime.getRuntime().addShutdownHook(new Thread(host::closedown, "Closedown"));
		while (true) {
			Thread.sleep(60000);
		}
	}

	private static void addPeer(StandinDownload d, String ip, String client, int port, boolean seed, int uploadRate, int downloadRate) {
		StandinPeer p = d.addPeer(ip, client, port);
		p.seed = seed;
		p.uploadRate = uploadRate;
		p.downloadRate = downloadRate;
		p.sent = uploadRate * 600L;
		p.received = downloadRate * 600L;
	}
}
