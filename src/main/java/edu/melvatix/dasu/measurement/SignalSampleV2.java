package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.DasuConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Fixed-length time series: a time span split into equal slots, where each named signal keeps one
 * float per slot and all signals share one timestamp per slot. Every access goes through
 * toInterval to map a time in milliseconds to a slot index.
 */
public class SignalSampleV2 implements Serializable {
	private static final long serialVersionUID = 1221642255540144145L;
	private String name; 				//name, e.g. battery levels	
	private TimeType timeSpanType; 		//e.g. year
	private TimeType intervalType; 		//e.g. month
	private int intervalLength; 		//e.g. intervalType = month, intervalLength = 3
	private int size;
	private LinkedHashMap<String, ArrayList<Float>> signalsValues; //named values (e.g. batteryLevel, batteryTemp--> values
	private ArrayList<Long> timeStamps; // stores when the values were recorded
										// they are stored and retrieved according to an interval
										// where the intervals are beginning of the month, beginning of the week, etc.  	
	private HashMap<String, String> units; //signal units (e.g. cur)		
	
	private static boolean DEBUG = false;
	
	
	public SignalSampleV2(String name, TimeType timeSpanType, TimeType intervalType, int intervalLength)throws Exception{
		if(DEBUG){
			System.out.println("DEBUG: New SignalSample(): ");
			System.out.println("timeSpanType: "+timeSpanType);
			System.out.println("intervalType: "+intervalType);
			System.out.println("intervalLength: "+intervalLength);
		}
		this.name = name;
		
		// The interval type must be strictly shorter than the span type, e.g. HOUR inside DAY,
		// never DAY inside DAY.
		if(timeSpanType.getVal() <= intervalType.getVal())
			throw new Exception("Interval length must be great than intervalType");

		// One interval of intervalLength units must still fit inside the span.
		if(intervalType.getVal()*(intervalLength) >  timeSpanType.getVal())
			throw new Exception("The number of intervals of the specified type exceed the specified time span");

		// Caps the slot count, e.g. a DAY span with HOUR intervals of length 2 gives 86400/7200 =
		// 12 slots.
		if((timeSpanType.getVal()/ (intervalType.getVal()*intervalLength)) > DasuConfiguration.getInstance().getMaxNumEntriesPerHistoricSignal())
			throw new Exception("The number of samples per timeSpan is too large");

		this.timeSpanType = timeSpanType;
		this.intervalType = intervalType;
		this.intervalLength = intervalLength;

		this.units = new HashMap<String, String>();
		this.signalsValues = new LinkedHashMap<String, ArrayList<Float>>();
		this.timeStamps = new ArrayList<Long>();
		
		//TODO this assumes only corner cases where the interval length is either seconds, hours, days, weeks, or months...need to make the general case.  			
		if(timeSpanType.equals(TimeType.YEAR)){
			if(intervalType.equals(TimeType.MONTH)){
				// The bound is inclusive and each pass appends at index i/intervalLength, which
				// equals the current list size. With MONTH intervals of length 3, i runs 0, 3, 6,
				// 9 and gives slots 0..3.
				for(int i = 0; i <= Calendar.getInstance().getMaximum(Calendar.MONTH); i+=intervalLength)				
					this.timeStamps.add((i/intervalLength), 0L);
			} else if(intervalType.equals(TimeType.WEEK)){
				for(int i = 0; i <= Calendar.getInstance().getMaximum(Calendar.WEEK_OF_YEAR); i+=intervalLength)
					this.timeStamps.add((i/intervalLength), 0L);
			} else if(intervalType.equals(TimeType.DAY)){
				for(int i = 0; i <= Calendar.getInstance().getMaximum(Calendar.DAY_OF_YEAR); i+=intervalLength)
					this.timeStamps.add((i/intervalLength), 0L);
			} else {
				// Within a YEAR span, only MONTH, WEEK and DAY intervals are accepted.
				throw new Exception("The number of samples per timeSpan is too large");
			}
		} else {
			// Slot count is span / (intervalLength*intervalType), rounded up. For an HOUR span
			// with MINUTE intervals of length 5, i steps by 300 and fills slots 0..11.
			for(int i = 0; i < timeSpanType.getVal(); i+=(intervalLength*intervalType.getVal())){
				this.timeStamps.add((i/intervalLength)/intervalType.getVal(), 0L);
			} 
		}
		// The slot count is fixed from here on, and set() pads each new signal to exactly this
		// length.
		size = timeStamps.size();
	}
	
	public String getName() {
		return name;
	}
	
	public String getUnits(String signalName) {
		return units.get(signalName);
	}
	
	/**
	 * Returns the time last stored in the slot holding this time, or 0 if that slot was never set.
	 */
	public long getTimeStamp(long time){
		//must convert time to interval
		
		return timeStamps.get(toInterval(time));
	}
	
	public HashMap<Integer, Long> getTimeStampsHash(){
		HashMap<Integer, Long> ret = new HashMap<Integer, Long>();
		for(int i = 0; i < timeStamps.size(); i++)
			ret.put(i, timeStamps.get(i));
		
		return ret;
	}
	
	/**
	 * An unknown signal yields an empty map.
	 */
	public HashMap<Integer, Float> getValuesHash(String signalName){
		HashMap<Integer, Float> ret = new HashMap<Integer, Float>();
		if(signalsValues.containsKey(signalName)){
			ArrayList<Float> signal = signalsValues.get(signalName);
			for(int i=0; i < signal.size(); i++)
				ret.put(i, signal.get(i));
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * Returns 0 for an unknown signal. A slot that was never written holds the -0.0f placeholder.
	 */
	public float get(String signalName, long time){
		if (signalsValues.containsKey(signalName)){
			//return value of this sample at the specified time
			return signalsValues.get(signalName).get(toInterval(time));
		}
		return 0;
	}
	
	public String toString(){
		String ret = "SingnalSample: " + name + " timeSpanType: "+timeSpanType + " intervalType: " + intervalType + " invervalLength: " + intervalLength+ " units: "+units + "\n";
		ret += "timeStamps: [";
		for(int i = 0; i < timeStamps.size(); i++){
			ret += i+"="+timeStamps.get(i) +", ";
		}
		ret += "]\n";
		for(String signal : signalsValues.keySet()){
			ret += signal+": [";
			for(int i = 0; i < signalsValues.get(signal).size(); i++){
				ret += i+"="+signalsValues.get(signal).get(i)+", ";
			}
			ret += "]\n";
		}
		return ret;
	}
	
	/**
	 * Returns the slots before the one holding time, not including it. numIntervals/intervalLength
	 * is integer division, so 7 with length 3 gives 2 slots. The start is clamped at slot 0.
	 */
	public Collection<Float> getValuesSubsetPast(String signalName, Long time, int numIntervals){
		
		if(signalsValues.containsKey(signalName)){
			int index = toInterval(time);
			if((index - numIntervals/intervalLength)<0)
				return new ArrayList<Float>(signalsValues.get(signalName).subList(0, index));
			else
				return new ArrayList<Float>(signalsValues.get(signalName).subList(index - numIntervals/intervalLength, index));
		}
		
		return new ArrayList<Float>();
	}
	
	public Collection<Long> getTimeStampSubsetPast(Long time, int numIntervals){
		
		int index = toInterval(time);
		if((index - numIntervals/intervalLength)<0)
			return new ArrayList<Long>(timeStamps.subList(0, index));
		else
			return new ArrayList<Long>(timeStamps.subList(index - numIntervals/intervalLength, index));
	}
	
	/**
	 * Creates the signal on first use, then overwrites the slot's value and the shared timestamp.
	 * The unit given last wins for the whole signal. Returns false and changes nothing if the slot
	 * lies past the end.
	 */
	public boolean set(String signalName, Long time, float val, String unit){
		int key = toInterval(time);
		
		//check if it is a new signal and if so, create an item value to place it in
		if(!signalsValues.containsKey(signalName)){
			//if so, add new values
			signalsValues.put(signalName, new ArrayList<Float>(size));
			//set the values to something basically zero so the X axes match
			for(int i = 0; i < size; i++)
				signalsValues.get(signalName).add(-0.0f);
		}
		
		//get the values of this signal
		ArrayList<Float> values = signalsValues.get(signalName);
		if(values.size() <= key){
			System.out.println("There's something wrong with the timeline!!");
			return false;
		}
	
		//set the value
		values.set(key, val);
		//update time stamp
		timeStamps.set(key, time);
		//set the unit
		units.put(signalName, unit);
				
		//all is well
		return true;
	}
	
	/**
	 * -0.0f compares equal to 0, so the placeholder counts as unset, and so does a stored value of
	 * exactly 0.
	 */
	public boolean isSet(String signalName, long time){
		
		if(signalsValues.containsKey(signalName)){
			//return value of this sample at the specified time
			if(signalsValues.get(signalName).get(toInterval(time)) != 0)
				return true;
			else
				return false;
		}
		return false;
	}
	
	/*
	 * takes as input an arbitrary time in milliseconds as measured by the java Calendar.getTimeInMillis(), 
	 * using this and the set timeSpanType, intervalType, and intervalLength, the function returns
	 * an index into the timeStamp and signalValue lists
	 */
	private int toInterval(long timeRecorded){
		// Uses the default time zone and calendar of the JVM.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeRecorded);

		int interval = 0;
		
		// YEAR spans index directly from the calendar field. MONTH is already zero-based, and
		// DAY_OF_YEAR is shifted down by one; weeks are counted in days from January 1, as
		// WEEK_OF_YEAR puts the last days of December into the next year's first week.
		if(timeSpanType.equals(TimeType.YEAR)){ //recall: starts at 0
			
			if(intervalType.equals(TimeType.MONTH)){
				return (int) Math.floor((double)c.get(Calendar.MONTH)/intervalLength);
			} else if(intervalType.equals(TimeType.WEEK)){
				return (int) Math.floor((double)((c.get(Calendar.DAY_OF_YEAR)-1)/7)/intervalLength);
			} else if(intervalType.equals(TimeType.DAY)){
				return (int) Math.floor((double)(c.get(Calendar.DAY_OF_YEAR)-1)/intervalLength);
			}
		}
		
		// For other spans, this builds the offset in seconds from the span's start, then divides
		// by the slot width. Span and interval pairs not listed here leave the offset at 0, which
		// maps to slot 0.
		if(timeSpanType.equals(TimeType.MONTH)){ //recall: starts at 1
			if(intervalType.equals(TimeType.WEEK)){  
				// weeks counted in days from the first of the month, as a 31-day month has five
				// slots while the calendar may give it six weeks
				int week = (c.get(Calendar.DAY_OF_MONTH)-1)/7;
				interval = week*7*24*60*60;
			} else if(intervalType.equals(TimeType.DAY)){
				int day = c.get(Calendar.DAY_OF_MONTH)-1;
				interval = day*24*60*60;
			} else if(intervalType.equals(TimeType.HOUR)){
				int day = c.get(Calendar.DAY_OF_MONTH)-1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				interval = day*24*60*60 + hour*60*60;
			} else if(intervalType.equals(TimeType.MINUTE)){
				int day = c.get(Calendar.DAY_OF_MONTH)-1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval = day*24*60*60 + hour*60*60 + min*60;
			} else if(intervalType.equals(TimeType.SECOND)){
				int week = (c.get(Calendar.DAY_OF_MONTH)-1)/7;
				int day = (c.get(Calendar.DAY_OF_MONTH)-1)%7;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				interval = week*7*24*60*60 + day*24*60*60 + hour*60*60 + min*60+sec;
			} 
			
		} else if(timeSpanType.equals(TimeType.WEEK)){ //recall: starts at 1
			
			if(intervalType.equals(TimeType.DAY)){
				int day = c.get(Calendar.DAY_OF_WEEK)-1;
				interval = day*24*60*60;
			} else if(intervalType.equals(TimeType.HOUR)){
				int day = c.get(Calendar.DAY_OF_WEEK)-1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				interval = day*24*60*60 + hour*60*60;
			} else if(intervalType.equals(TimeType.MINUTE)){
				int day = c.get(Calendar.DAY_OF_WEEK)-1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval = day*24*60*60 + hour*60*60 + min*60;
			} else if(intervalType.equals(TimeType.SECOND)){
				int day = c.get(Calendar.DAY_OF_WEEK)-1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				interval = day*24*60*60 + hour*60*60 + min*60+sec;
			} 
			
		} else	if(timeSpanType.equals(TimeType.DAY)){ //recall: starts at 0
			if(intervalType.equals(TimeType.HOUR)){
				int hour = c.get(Calendar.HOUR_OF_DAY); //24 hour clock
				interval = hour*60*60;
			} else if(intervalType.equals(TimeType.MINUTE)){
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval = hour*60*60 + min*60;
			} else if(intervalType.equals(TimeType.SECOND)){
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				interval = hour*60*60 + min*60+sec;
			} 
		} else if(timeSpanType.equals(TimeType.HOUR)){
			if(intervalType.equals(TimeType.MINUTE)){
				int min = c.get(Calendar.MINUTE);
				interval= min*60;
			} else	if(intervalType.equals(TimeType.SECOND)){
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				interval = min*60 + sec;
			} 
		} else if(timeSpanType.equals(TimeType.MINUTE)){
			if(intervalType.equals(TimeType.SECOND)){
				int sec = c.get(Calendar.SECOND);
				interval = sec;
			} 
		}
		
				
		if(DEBUG){
			System.out.println("interval: "+interval);
			System.out.println("divisor: "+intervalLength*intervalType.getVal());
		}

		// For example, a DAY span with HOUR intervals of length 2 at 13:45 gives 46800/7200 = 6.5,
		// which floors to slot 6.
		return (int) Math.floor((double)interval/(intervalLength*intervalType.getVal()));
	}
	
	
}
