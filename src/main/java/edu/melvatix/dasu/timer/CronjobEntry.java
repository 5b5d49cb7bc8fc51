/*
 * Value object for one scheduled job: an id, the hour and weekday sets it may fire in, the command
 * text and how often it repeats. equals and hashCode cover all five fields, so the entry works as
 * a HashMap key in DasuCronScheduler, where registering an equal entry again keeps the first one.
 */
package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.measurement.CronjobType;

import java.util.HashSet;
import java.util.Objects;

/**
 * A job for DasuCronScheduler: the command to fire in the listed hours (0-23) of the listed
 * weekdays (0 = Sunday), as often as its CronjobType says. Entries compare by value, so a new
 * entry with the same fields finds the registered one.
 */
public class CronjobEntry
{
	final String id;
	final HashSet<Integer> hours;
	final HashSet<Integer> days;
	final String commandToExecute;
	final CronjobType type;

	/**
	 * The two sets are kept as passed in, not copied, and hashCode depends on them, so a caller
	 * must not change them while the entry is registered.
	 */
	public CronjobEntry(String id, HashSet<Integer> hours, HashSet<Integer> days,
			String commandToExecute, CronjobType type)
	{
		this.id = id;
		this.hours = hours;
		this.days = days;
		this.commandToExecute = commandToExecute;
		this.type = type;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof CronjobEntry))
			return false;
		final CronjobEntry e = (CronjobEntry) o;
		return Objects.equals(id, e.id) && Objects.equals(hours, e.hours)
				&& Objects.equals(days, e.days)
				&& Objects.equals(commandToExecute, e.commandToExecute) && type == e.type;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, hours, days, commandToExecute, type);
	}
}
