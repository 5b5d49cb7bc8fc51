/*
 * Timer-driven popup queue. addMessage stamps each message with the current clock and appends it.
 * Each tick, perform first purges expired messages and non-repeatable ones whose id was already
 * shown. It then takes the head of the queue, records its id if the message is non-repeatable, and
 * logs it as an alert outside the lock. The pending list and the shown set are both guarded by the
 * pending lock.
 */
package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.util.Util;

import java.util.HashSet;
import java.util.LinkedList;

import org.gudy.azureus2.plugins.logging.LoggerChannel;

/**
 * Queue of popup messages for the user. Every getMessageManagerInterval() seconds, while popups
 * are enabled, the oldest pending message is shown as a host alert. Messages older than their
 * timeout (seconds, -1 for none) are dropped, and a non-repeatable id is shown only once.
 */
public class DasuMessageManager implements ITimerEventPerformer
{
	private static DasuMessageManager self = null;

	private final LinkedList<Message> pending = new LinkedList<Message>();

	/**
	 * Ids of the non-repeatable messages already shown.
	 */
	private final HashSet<String> shown = new HashSet<String>();

	private ITimer timer;

	private static class Message
	{
		String id;
		String msg;
		int timeout;
		boolean repeatable;
		/**
		 * Set when addMessage creates the message, so the timeout counts from queuing, not from
		 * showing.
		 */
		long added = Util.currentGMTTime();
	}

	public static synchronized DasuMessageManager getInstance()
	{
		if (self == null)
			self = new DasuMessageManager();
		return self;
	}

	/**
	 * Starts showing messages on a timer of its own.
	 */
	public void start()
	{
		timer = MainGeneric.createTimer("DasuMessageManager");
		timer.addPeriodicEvent(DasuConfiguration.getInstance().getMessageManagerInterval() * 1000L, this);
	}

	public void stop()
	{
		if (timer != null)
			timer.destroy();
		timer = null;
	}

	public void addMessage(String id, String msg, int timeout, boolean repeatable)
	{
		final Message m = new Message();
		m.id = id;
		m.msg = msg;
		m.timeout = timeout;
		m.repeatable = repeatable;
		synchronized (pending)
		{
			pending.add(m);
		}
	}

	/**
	 * One check: drops expired and already shown messages, then shows the oldest one left.
	 */
	public void perform(ITimerEvent event)
	{
		// With popups off nothing is purged or shown; messages stay queued and keep ageing, so
		// they may expire before popups return.
		if (!DasuConfiguration.getInstance().isEnablePopups())
			return;
		final Message next;
		synchronized (pending)
		{
			final long now = Util.currentGMTTime();
			// A message with timeout 60 that was added 61 s ago is dropped, and timeout -1 never
			// expires. A queued non-repeatable message whose id is already in shown is dropped
			// without being shown.
			pending.removeIf(m -> (m.timeout >= 0 && now - m.added > m.timeout * 1000L)
					|| (!m.repeatable && shown.contains(m.id)));
			next = pending.poll();
			// The id is recorded in the same lock as the purge, so other queued messages with that
			// id are dropped at the next tick.
			if (next != null && !next.repeatable)
				shown.add(next.id);
		}
		if (next != null)
			Main.getLogger().logAlert(LoggerChannel.LT_INFORMATION, next.msg);
	}
}
