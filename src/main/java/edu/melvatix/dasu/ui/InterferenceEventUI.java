/*
 * Builds one event entry for the view in steps. A constructor creates an HVLogEntry with a
 * timestamp and type text, the add methods append text rows, HVRow lines and HVPlot charts to a
 * shared description list, and drawUI hands the entry to DasuView. Plots come either from
 * caller-supplied x/y collections or from the entry logs held in DasuManager's static fact
 * objects. For the logs, a field named by the caller is read from each record by reflection.
 * Failures raise an error counter, and any nonzero count keeps drawUI from publishing.
 */
package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.stats.DownloadStatsDynamic;
import edu.melvatix.dasu.stats.DynamicLocalPeerStat;
import edu.melvatix.dasu.stats.NetstatSystemStats;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class InterferenceEventUI implements Serializable {

	/**
	 * Only ever incremented, so a single failed lookup or plot blocks every later drawUI on this
	 * instance.
	 */
	private int errors = 0;
	private HVLogEntry interferenceEntry = null;
	/**
	 * The same list object is stored in interferenceEntry, so appends here reach the entry
	 * directly.
	 */
	private ArrayList<Object> msgList = null;
	
	private static boolean DEBUG = true;
	
	// setup a new empty InterferenceEvent
	public InterferenceEventUI(String interferenceDescription, long did)	{
		interferenceEntry = new HVLogEntry();
		msgList = new ArrayList<Object>();
		interferenceEntry.setDescriptionObjects( msgList );
		long time = System.currentTimeMillis();
	
		if (DasuManager.didFactMap.containsKey(did))
		{
			interferenceDescription = interferenceDescription.concat(", (torrent: " + DasuManager.didFactMap.get(did).getDownloadName() + ")");
		} else {
			errors++;
			if (DEBUG) System.out.println("InterferenceEventUI: " + did + " does not exist! size: " + DasuManager.didFactMap.size());
		}
		interferenceEntry.setTime(time);
		interferenceEntry.setType(interferenceDescription);	
	}
	/**
	 * No download id is involved, so this constructor performs no lookup and cannot count an
	 * error.
	 */
	public InterferenceEventUI(String interferenceDescription )	{
		interferenceEntry = new HVLogEntry();
		msgList = new ArrayList<Object>();
		this.interferenceEntry.setDescriptionObjects( msgList );
		interferenceEntry.setTime(System.currentTimeMillis());
		interferenceEntry.setType(interferenceDescription);	
	}
	
	
	
	public HVLogEntry getHVLogEntry()
	{
		return this.interferenceEntry;
	}

	// standard wrapped text message
	public void addDescriptionLine(String line) {
		// The line goes in a one-element list of strings, the shape used for a wrapped message.
		ArrayList<String> description = new ArrayList<String>();
		description.add(line);
		msgList.add( description );
	}
	
	// multiple line description message not wrapped
	public void addDescriptionLine(String[] list) {
		// Copies the array into a new ArrayList, so later changes to the array do not alter the
		// stored message.
		msgList.add( new ArrayList(Arrays.asList(list)));
	}
	
	// full screen, small font, no wrapping
	public void addFullScreenDescriptionLine(String line) {
		msgList.add(new HVRow(line));
	}
	
	public void addPlot(String type, String field, String title, String xLabel, String yLabel)
	{
		// drawPlot returns null on failure, which counts an error and blocks drawUI.
		HVPlot plot = drawPlot(type, field, title, xLabel, yLabel);
		if (plot != null) {
			msgList.add(plot);
		} else {
			errors++;
		}
	}

	public void addPlot(String type, Long did, String field, String title, String xLabel, String yLabel)
	{
		HVPlot plot = drawPlot(type, did, field, title, xLabel, yLabel);
		if (plot != null) {
			msgList.add(plot);
		} else {
			if (DEBUG) System.out.println("addPlot: " + did + " does not exist!");
			errors++;	
		}
	}
	
	/**
	 * Without x values the points are numbered 1 to n, and -1 for type and format selects the
	 * HVPlot defaults.
	 */
	public void addPlot(String title, Collection<Float> yValues, String xLabel, String yLabel) {
		addPlot( title, null, yValues, xLabel, yLabel, -1, -1);
	}

	public void addPlot(String title, Float[] yValues, String xLabel, String yLabel) {
		addPlot( title, Arrays.asList(yValues), xLabel, yLabel);
	}
	
	public void addPlot(String title, Collection<Long> xValues, Collection<Float> yValues, String xLabel, String yLabel) {
		addPlot( title, xValues, yValues, xLabel, yLabel, -1, -1);
	}

	/**
	 * A non-null xValues must hold at least one element, since its first element is read
	 * unconditionally. When xValues is null, or its first and last values are equal, x becomes 1
	 * to n for the n y values. For example, xValues [5, 7, 5] with three y values gives x = 1, 2,
	 * 3.
	 */
	public void addPlot(String title, Collection<Long> xValues, Collection<Float> yValues, 
			String xLabel, String yLabel, int plotType, int xLabelFormat) {
		ArrayList<Long> xAxis = new ArrayList<Long>();

		if (xValues != null)
		{
			Iterator<Long> iter = xValues.iterator();
			long first = iter.next();
			long last = first;
			while (iter.hasNext()) { last = iter.next(); }
			
			if (last == first) 	// x values don't make sense, set regular values.
			{
				for (long i = 1; i <= yValues.size(); i++ ) {
					xAxis.add(i);
				}
			} else {
				// This cast needs xValues to be an ArrayList at runtime, otherwise a
				// ClassCastException is thrown; size agreement with yValues is checked later in
				// createPlot.
				xAxis = (ArrayList<Long>)xValues;
			}
		} else {
			for (long i = 1; i <= yValues.size(); i++ ) {
				xAxis.add(i);
			}
		}
		
		HVPlot plot = createPlot(title, xAxis, yValues, xLabel, yLabel, plotType, xLabelFormat);
		if (plot != null) {
			msgList.add(plot);
		} else {
			if (DEBUG) System.out.println("addPlot: error with supplied values!");
			errors++;
		}
	}

	
	
	/**
	 * Publishes only when no error has been counted, setting the description list on the entry
	 * before passing it to DasuView.
	 */
	public void drawUI()
	{
		if (errors == 0)
		{
			interferenceEntry.setDescriptionObjects( msgList );
			DasuView.getInstance().addNewInterferenceEntry(interferenceEntry);
		} else {
			System.out.println("InterferenceDrawUI: There has been an error!!");	
		}
	}
	
	/**
	 * Reads the log for did from didFactMap (DownloadStatsDynamic) or rstFactMap (RSTStat). Each
	 * record becomes a point with x = timeRecorded + Util.dasuTimeOffset and y = the named field
	 * unboxed as an Integer. Returns null when the name matches neither, the did is absent or the
	 * log is empty. Because dataValues is declared outside the try, points read before a caught
	 * reflection exception still form a plot.
	 */
	private HVPlot drawPlot(String name, Long did, String field, String title, String xLabel, String yLabel)
	{
		ArrayList<Pair<Long, Float>> dataValues = new ArrayList<Pair<Long, Float>>();

		try
		{
			if (name.equals("DownloadStatsDynamic"))
			{
				if (DasuManager.didFactMap.containsKey(did))
				{
					Iterator iter = DasuManager.didFactMap.get(did).entryLog.iterator();
					if (DEBUG) System.out.println("didFact plot");
					while (iter.hasNext())
					{
						DownloadStatsDynamic entry = ((DownloadStatsDynamic) iter.next());
						Long timeRecorded = entry.timeRecorded;
						// getField finds only public fields, inherited ones included; a field that
						// is not an Integer makes this cast throw ClassCastException, which none
						// of the catch clauses handle.
						float val = (float) (Integer) entry.getClass().getField(field).get(entry);
						dataValues.add(new Pair(timeRecorded + Util.dasuTimeOffset, val));
						if (DEBUG) System.out.println(timeRecorded + " " + val);
					}
				}
			}
			else if (name.equals("RSTStat"))
			{
				if (DasuManager.rstFactMap.containsKey(did))
				{
					Iterator iter = DasuManager.rstFactMap.get(did).entryLog.iterator();
					if (DEBUG) System.out.println("rstFact plot");
					{
						while (iter.hasNext())
						{
							RSTStat entry = ((RSTStat) iter.next());
							Long timeRecorded = entry.timeRecorded;
							float val = (float) (Integer) entry.getClass().getField(field).get(entry);
							dataValues.add(new Pair(timeRecorded + Util.dasuTimeOffset, val));
							if (DEBUG) System.out.println(timeRecorded + " " + val);
						}
					}
				}
			}
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}

		if (dataValues.size() > 0) {
			HVPlot plot = new HVPlot(dataValues, title, xLabel, yLabel, -1, -1);
			System.out.println(dataValues);
			return (plot);
		} 
		return null;
	}
	
	/**
	 * Pairs xValues and yValues in iteration order. It never returns null: when either collection
	 * is null, their sizes differ, or both are empty, it returns a plot with null points and
	 * default labels.
	 */
	public HVPlot createPlot(String title, Collection<Long> xValues, Collection<Float> yValues, String xLabel, String yLabel, int plotType, int xLabelFormat) {
		ArrayList<Pair<Long, Float>> dataValues = new ArrayList<Pair<Long, Float>>();
		
		if (xValues != null && yValues != null && (xValues.size() == yValues.size())) {
			Iterator<Long> xIter = xValues.iterator();
			Iterator<Float> yIter = yValues.iterator();

			while (xIter.hasNext()) {
				dataValues.add(new Pair(xIter.next(), yIter.next()));
			} 

			if (dataValues.size() > 0) {
				return new HVPlot(dataValues, title, xLabel, yLabel, plotType, xLabelFormat);
			}
		} else {
			System.out.println("createPlot: Error, invalid array size...\n");
		}
		return( new HVPlot() );
	}
	
	
	
	/**
	 * Returns null when name is unknown, no entries exist or a reflection error occurs.
	 */
	private HVPlot drawPlot( String name, String field, String title, String xLabel, String yLabel )
	{
		try
		{
			Iterator iter = null;
			ArrayList<Pair<Long, Float>> dataValues = new ArrayList<Pair<Long, Float>>();
			
			if (name.equals("RSTSystemStats"))
			{
				// RSTSystemStats reads the single systemFact log rather than a per-download one,
				// and each field must hold an Integer.
				iter = DasuManager.systemFact.entryLog.iterator();
				if (DEBUG) System.out.println("RSTSystemStats PLOT");
				while (iter.hasNext())
				{
					NetstatSystemStats entry = ((NetstatSystemStats) iter.next());
					Long timeRecorded = entry.timeRecorded;
					float val = (float) (Integer) entry.getClass().getField(field).get(entry);
					dataValues.add(new Pair(timeRecorded + Util.dasuTimeOffset, val));
					if (DEBUG) System.out.println( timeRecorded + " " + val );
				}
			} else if (name.equals("DynamicLocalPeerStat")) {
					iter = DasuManager.localPeerFact.entryLog.iterator();
					{
						while (iter.hasNext())
						{
							DynamicLocalPeerStat entry = ((DynamicLocalPeerStat) iter.next());
							// This log takes its x source from currentTime, not timeRecorded.
							Long timeRecorded = entry.currentTime;
							Float val = 0f;
							// Local peer fields may be Integer or Float; any other type makes the
							// Float cast throw ClassCastException.
							if( entry.getClass().getField(field).get(entry) instanceof Integer ){
								val = (float) (Integer) entry.getClass().getField(field).get(entry);
							} else {
								val = (Float) entry.getClass().getField(field).get(entry);	
							}
							dataValues.add(new Pair(timeRecorded + Util.dasuTimeOffset, val));
						}
					}
				}
			
			// Because this check sits inside the try, a caught reflection exception discards any
			// points already read, and null is returned.
			if (dataValues.size() > 0)
			{
				return new HVPlot(dataValues, title, xLabel, yLabel, -1, -1);
			} 
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return null;
	}	
	
	public void clearDescription() {
		// The cleared list is also msgList, so later add calls start again from an empty
		// description.
		interferenceEntry.getDescriptionObjects().clear();
	}	
	public void setStatus(String status) {
		this.interferenceEntry.setStatus( status );
		// Changing status, or progress below, also moves the entry's timestamp to the current
		// time.
		this.setTime(System.currentTimeMillis());
	}
	public String getStatus() {	return interferenceEntry.getStatus();	}
	public void setTime(Long time) {	interferenceEntry.setTime(time);	}
	public Long getTime() {		return interferenceEntry.getTime();	}
	public void setProgress(String progress) {
		this.interferenceEntry.setProgress( progress );
		this.setTime(System.currentTimeMillis());
	}
	public String getProgress() { return interferenceEntry.getProgress();	}

}
