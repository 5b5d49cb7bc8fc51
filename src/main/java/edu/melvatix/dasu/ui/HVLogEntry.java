/*
 * Holds one log record for display: a timestamp, a type text, a status, a progress text and a list
 * of description objects of mixed kinds. Every field is mutable through setters, and
 * InterferenceEventUI builds one of these and hands it to DasuView.
 */
package edu.melvatix.dasu.ui;

import java.io.Serializable;
import java.util.ArrayList;

public class HVLogEntry implements Serializable 
{
	private long time;
	private String interferenceType;
	private String status;
	private String progress;
	private ArrayList<Object> descriptionObjects;
	
	/**
	 * Time starts at 0 and the type and description list stay null, while status and progress get
	 * the same defaults as the three-argument constructor.
	 */
	public HVLogEntry()
	{
		status = "unknown";
		progress = "";
	}
	
	public HVLogEntry(long time, String interferenceType, ArrayList<Object> descriptionObjects) 
	{
		this.time = time;
		this.interferenceType = interferenceType;
		this.descriptionObjects = descriptionObjects;
		status = "unknown";
		progress = "";
	}
	public HVLogEntry(long time, String interferenceType, String status, ArrayList<Object> descriptionObjects, String progress) 
	{
		this.time = time;
		this.interferenceType = interferenceType;
		this.status = status;
		// A null progress is turned into the empty string, so getProgress returns non-null right
		// after this constructor; status is stored as given, even if null.
		if (progress == null)
			progress = "";
		this.progress = progress;
		this.descriptionObjects = descriptionObjects;
	}
	
	public void setTime (long time) {
		this.time = time;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getProgress() {
		return progress;
	}
	public void setProgress(String progress) {
		this.progress = progress;
	}
	
	public void setType (String type) {
		this.interferenceType = type;
	}
	/**
	 * The list is stored by reference, so items InterferenceEventUI later appends to its own list
	 * appear here as well.
	 */
	public void setDescriptionObjects (ArrayList<Object> descriptionObjects) {
		this.descriptionObjects = descriptionObjects;
	}
	
	public long getTime () {
		return time;
	}
	public String getType () {
		return this.interferenceType;
	}
	public ArrayList<Object> getDescriptionObjects () {
		return this.descriptionObjects;
	}
}
