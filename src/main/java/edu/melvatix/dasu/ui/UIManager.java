/*
 * Keeps interference events by name in insertion order, creating each one on its first request. It
 * pushes the HVLogEntry of every event to DasuView as a single list. Events tied to a download are
 * keyed by the name followed by the did.
 */
package edu.melvatix.dasu.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class UIManager implements Serializable {
		
	
	/**
	 * Insertion order sets the order of the entries handed to the view.
	 */
	LinkedHashMap<String, InterferenceEventUI> events;
	Long lastUpdate = -1L;
	public UIManager () {
		
		events = new LinkedHashMap<String, InterferenceEventUI>();
		lastUpdate = System.currentTimeMillis();
	}
	
	/**
	 * Includes every event's entry, even one whose own drawUI would refuse because of counted
	 * errors.
	 */
	public void drawUI () {
			
		ArrayList<HVLogEntry> array = new ArrayList<HVLogEntry>();
		Iterator<InterferenceEventUI> iter = events.values().iterator();
		while (iter.hasNext())
		{
			array.add(iter.next().getHVLogEntry());
		}
		DasuView.getInstance().setInterferenceEvents(array);
	}
	
	public InterferenceEventUI getEvent(String eventName)
	{		
		if (!events.containsKey(eventName)) {
			events.put( eventName, new InterferenceEventUI(eventName) );
		}
		return events.get(eventName);
	}
	public InterferenceEventUI getEvent(String eventName, Long did)
	{		
		// The key is the name plus the did text, e.g. "Slow" and 42 give "Slow42"; a null did
		// throws NullPointerException.
		if (!events.containsKey(eventName+did.toString())) {
			events.put( eventName+did.toString(), new InterferenceEventUI(eventName, did) );
		}
		return events.get(eventName+did.toString());
	}
	/**
	 * Replaces any event stored under that name and redraws straight away.
	 */
	public void setEvent(String name, InterferenceEventUI event)
	{
		events.put(name, event);
		this.drawUI();
	}
	public void setEvent(String eventName, Long did, InterferenceEventUI event)
	{
		events.put(eventName+did.toString(), event);
		this.drawUI();
	}
}
