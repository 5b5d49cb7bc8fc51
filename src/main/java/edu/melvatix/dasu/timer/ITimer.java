/*
 * A timer that runs performers repeatedly until it is destroyed.
 */
package edu.melvatix.dasu.timer;

/**
 * A named timer running periodic events.
 */
public interface ITimer
{
	public ITimerEvent addPeriodicEvent(long periodMs, ITimerEventPerformer performer);

	public void destroy();
}
