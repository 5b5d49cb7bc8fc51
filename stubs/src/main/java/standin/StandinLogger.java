// Stand-in host: the host client's logger (not the real host).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.logging.LoggerChannel;

/**
 * Channels print "[name] text" to stdout; alerts print as "[name] ALERT: text" and their texts are
 * kept in alerts.
 */
class StandinLogger implements Logger {
	public final List<String> alerts = Collections.synchronizedList(new ArrayList<String>());

	public LoggerChannel getChannel(final String name) {
		return new LoggerChannel() {
			public void log(String message) {
				System.out.println("[" + name + "] " + message);
			}

			public void logAlert(int alertType, String message) {
				System.out.println("[" + name + "] ALERT: " + message);
				alerts.add(message);
			}
		};
	}
}
