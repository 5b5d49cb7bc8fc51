/*
 * Callback run on every tick of a periodic event, given that event's handle.
 */
package edu.melvatix.dasu.timer;

public interface ITimerEventPerformer
{
	public void perform(ITimerEvent event);
}
