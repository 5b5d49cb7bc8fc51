/*
 * Adapter from ITimer to java.util.Timer. Each periodic event becomes a TimerTask on the single
 * thread this DasuTimer owns, and the returned ITimerEvent cancels only that task.
 */
package edu.melvatix.dasu.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ITimer on a daemon java.util.Timer. The first run of a periodic event comes one period after it
 * is added.
 */
public class DasuTimer implements ITimer
{
	private Timer timer;

	public DasuTimer(String name)
	{
		// A daemon thread, so a live timer does not keep the JVM running.
		timer = new Timer(name, true);
	}

	public ITimerEvent addPeriodicEvent(long periodMs, final ITimerEventPerformer performer)
	{
		final TimerTask task = new TimerTask() {
			public void run()
			{
				// Catching here stops one failing perform from killing the Timer thread, which
				// would end every other task on it.
				try {
					performer.perform(event(this));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Fixed-delay scheduling: a late run pushes the following runs back.
		timer.schedule(task, periodMs, periodMs);
		return event(task);
	}

	private static ITimerEvent event(final TimerTask task)
	{
		return new ITimerEvent() {
			public void cancel()
			{
				task.cancel();
			}
		};
	}

	public void destroy()
	{
		timer.cancel();
	}
}
