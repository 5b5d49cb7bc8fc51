// Stand-in host: the host client's utilities (not the real host).
package standin;

import java.net.InetAddress;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;
import org.gudy.azureus2.plugins.utils.Utilities;

/**
 * Timers run on daemon java.util.Timer threads; the host cancels them all at closedown.
 */
class StandinUtilities implements Utilities {
	private final List<Timer> timers = new CopyOnWriteArrayList<Timer>();

	public UTTimer createTimer(String name, boolean lightweight) {
		final Timer timer = new Timer(name, true);
		timers.add(timer);
		return new UTTimer() {
			public UTTimerEvent addPeriodicEvent(long periodMillis, UTTimerEventPerformer performer) {
				PeriodicEvent event = new PeriodicEvent(performer);
				timer.schedule(event.task, periodMillis, periodMillis);
				return event;
			}

			public void destroy() {
				timer.cancel();
			}
		};
	}

	void cancelTimers() {
		for (Timer timer : timers) {
			timer.cancel();
		}
	}

	public void createThread(String name, Runnable target) {
		Thread t = new Thread(target, name);
		t.setDaemon(true);
		t.start();
	}

	public boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public boolean isOSX() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	public boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}

	/**
	 * The stand-in host never asks outside: its public address is the loopback address.
	 */
	public InetAddress getPublicAddress() {
		return InetAddress.getLoopbackAddress();
	}

	private static class PeriodicEvent implements UTTimerEvent {
		final TimerTask task;

		PeriodicEvent(final UTTimerEventPerformer performer) {
			task = new TimerTask() {
				public void run() {
					// a failing performer must not end the timer's other events
					try {
						performer.perform(PeriodicEvent.this);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			};
		}

		public void cancel() {
			task.cancel();
		}
	}
}
