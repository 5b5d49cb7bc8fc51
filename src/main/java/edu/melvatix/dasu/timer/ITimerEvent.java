/*
 * Handle to one scheduled periodic event; cancel stops its further runs.
 */
package edu.melvatix.dasu.timer;

public interface ITimerEvent
{
	public void cancel();
}
