/*
 * Periodic scheduler that feeds cron commands into the rule engine. start creates a dedicated
 * timer whose ticks call perform. perform reads the local clock and picks every registered job
 * whose hour set and weekday set match. It then compares the slot number stored for the job with
 * slot() for the current time, so each job fires at most once per slot. Commands are collected
 * under the jobs lock and asserted only after it is released; registerCronJob and removeCronJob
 * share that lock with perform.
 */
package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.CronjobType;
import edu.melvatix.dasu.measurement.SourceType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Runs the registered cron jobs. Every getSchedulerInterval() seconds it fires each job whose
 * hour and weekday match the local time and that has not yet run in the current part of its
 * period (the hour, day, week or month, halved for the TWICE types; CUSTOM runs once in each
 * listed hour). Firing a job asserts FactFireAction("cronjob", command) to the rule engine.
 */
public class DasuCronScheduler implements ITimerEventPerformer
{
	private static final boolean DEBUG = false;

	/**
	 * Created lazily by getInstance, which is synchronized so only one instance is ever made.
	 */
	private static DasuCronScheduler self = null;

	/**
	 * Each job with the slot it last ran in, -1 for never.
	 */
	private final HashMap<CronjobEntry, Long> jobs = new HashMap<CronjobEntry, Long>();

	private ITimer timer;

	public static synchronized DasuCronScheduler getInstance()
	{
		if (self == null)
			self = new DasuCronScheduler();
		return self;
	}

	/**
	 * Starts checking the jobs on a timer of its own.
	 */
	public void start()
	{
		timer = MainGeneric.createTimer("DasuCronScheduler");
		// The interval is configured in seconds and the timer takes milliseconds.
		timer.addPeriodicEvent(DasuConfiguration.getInstance().getSchedulerInterval() * 1000L, this);
	}

	public void stop()
	{
		if (timer != null)
			timer.destroy();
		timer = null;
	}

	public void registerCronJob(CronjobEntry job)
	{
		synchronized (jobs)
		{
			// putIfAbsent keeps the stored slot of an equal entry already registered, so
			// registering again does not make it fire twice in one slot. Real slots are always
			// positive, so -1 lets a new job fire at its first matching tick.
			jobs.putIfAbsent(job, -1L);
		}
	}

	public void removeCronJob(CronjobEntry job)
	{
		synchronized (jobs)
		{
			jobs.remove(job);
		}
	}

	/**
	 * One check of all jobs. The commands are fired after the lock is released, since rules they
	 * trigger may add or remove jobs.
	 */
	public void perform(ITimerEvent event)
	{
		final Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK gives Calendar.SUNDAY (1) for Sunday, so subtracting it yields 0 for Sunday
		// up to 6 for Saturday, the numbering the days set uses. Sunday as first day of week also
		// fixes where WEEK_OF_YEAR starts a week in slot.
		now.setFirstDayOfWeek(Calendar.SUNDAY);
		final int hour = now.get(Calendar.HOUR_OF_DAY);
		final int day = now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		final LinkedList<String> commands = new LinkedList<String>();
		synchronized (jobs)
		{
			for (final Map.Entry<CronjobEntry, Long> ent : jobs.entrySet())
			{
				final CronjobEntry job = ent.getKey();
				final long slot = slot(job.type, now);
				// Example for TWICE_PER_DAY: a job that fired at 13:00 stored slot day*10+1
				// (13*2/24 = 1). At 14:00 the slot is again day*10+1 (14*2/24 = 1), so it does not
				// fire a second time in the afternoon half.
				if (job.hours.contains(hour) && job.days.contains(day) && ent.getValue() != slot)
				{
					// The slot is recorded before the command is fired, so later ticks in the same
					// slot skip the job.
					ent.setValue(slot);
					commands.add(job.commandToExecute);
				}
			}
		}
		for (final String command : commands)
		{
			if (DEBUG)
				System.out.println("DasuCronScheduler: firing " + command);
			AMCoordinatorV2.assertToEngine(SourceType.RE, new FactFireAction("cronjob", command));
		}
	}

	/**
	 * Number of the part of the job's period that the time falls in: the period itself for the
	 * ONCE types and CUSTOM, its first or second half for the TWICE types.
	 */
	private static long slot(CronjobType type, Calendar c)
	{
		// times splits the period into halves for the TWICE types. Each case shifts a period
		// number one decimal place left and adds the index of the part the time falls in.
		final int times = type.name().startsWith("TWICE") ? 2 : 1;
		// Unique per calendar day: year Y and day of year 45 give Y*1000+45.
		final long day = c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
		switch (type)
		{
		case ONCE_PER_DAY:
		case TWICE_PER_DAY:
			// Hour 18 with times 2 gives 18*2/24 = 1, the second half of the day; with times 1 the
			// index is always 0.
			return day * 10 + c.get(Calendar.HOUR_OF_DAY) * times / 24;
		case ONCE_PER_WEEK:
		case TWICE_PER_WEEK:
			return (c.getWeekYear() * 100L + c.get(Calendar.WEEK_OF_YEAR)) * 10
					+ ((c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) * 24 + c.get(Calendar.HOUR_OF_DAY)) * times / 168;
		case ONCE_PER_MONTH:
		case TWICE_PER_MONTH:
			return (c.get(Calendar.YEAR) * 100L + c.get(Calendar.MONTH)) * 10
					+ (c.get(Calendar.DAY_OF_MONTH) - 1) * times / c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Here the minute picks the half of the hour: minute 30 gives 30*2/60 = 1. CUSTOM has
		// times 1, so its whole hour is one slot.
		default:
			// ONCE_PER_HOUR, TWICE_PER_HOUR and CUSTOM
			return (day * 100 + c.get(Calendar.HOUR_OF_DAY)) * 10 + c.get(Calendar.MINUTE) * times / 60;
		}
	}
}
