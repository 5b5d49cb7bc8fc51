package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.MainGeneric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ProbeScheduler {
	/**
	 * Keyed by slot start in ms. The TreeMap makes printSchedule list slots in time order.
	 */
	Map<Long,List<ProbeEntry>> schedule = new TreeMap<Long,List<ProbeEntry>>();
	
	
	public class ProbeEntry
	{
        Integer priority;
		String ip;
        String probeType;

        ProbeEntry ( Integer prior, String ip, String type )
        {
        	priority = prior;
        	this.ip = ip;
        	probeType = type;
        }
        
        public void print() {
        	System.out.println( probeType + " " + ip + " " + priority);
        }
	}
	
	ProbeScheduler() {
		
	}
	
	public int countProbes(List<ProbeEntry> list, String probeType) {		
		int count = 0;
		for(ProbeEntry l :list) {
			if(l.probeType.equals(probeType))
				count++;
		}
		return count;
	}
	
	/**
	 * Adds to the existing schedule without clearing it. Ping tasks are placed before tr and
	 * pathload.
	 */
	public void createSched(Set<ProbeTask> pingList, Set<ProbeTask> trList, Set<ProbeTask> pathloadList) {
		Map<Long,List<ProbeEntry>> tmap = new TreeMap<Long,List<ProbeEntry>>();
		
		addTasks(pingList, "ping");
		addTasks(trList, "tr");
		addTasks(pathloadList, "pathload");
	}
	
	/*
	 * Places each IP of each task into the schedule slot of its start time,
	 * moving on to later slots while a slot is full for this probe type.
	 */
	public void addTasks(Set<ProbeTask> probeList, String probeType) {
		for ( ProbeTask pt: probeList)
		{
			// Drops milliseconds. Together with the minute and second floor below, 10:47:33.250
			// becomes 10:40:00. getCurrentSchedule needs this exact key.
			Date d = new Date( ( pt.startTime / 1000 ) * 1000 ) ;

			// floor the start to its 20-minute slot
			d.setMinutes( ( d.getMinutes() / MainGeneric.getProbeInterval() ) * MainGeneric.getProbeInterval() );
			d.setSeconds(0);
			long interval = d.getTime();
			
            int prior = pt.priority;
            
            // interval carries over between the IPs of one task, so each IP lands in the previous
            // IP's slot or a later one.
            for ( String ip: pt.ipsToProbe) {
            	
            	ProbeEntry t = new ProbeEntry(prior, ip, probeType);
            	
            	if ( !schedule.containsKey( interval ))
            		schedule.put( interval, new ArrayList<ProbeEntry>() );
            
            	while(true) {
            		// limit the number of probes of this type per slot
            		if(countProbes(schedule.get(interval), probeType) < MainGeneric.getMaxNumProbes(probeType)) {
            			schedule.get(interval).add(t);
            		}
            		else {           
            			// A full slot pushes the entry getProbeInterval() minutes later, creating
            			// that slot if needed.
            			interval += MainGeneric.getProbeInterval() *1000*60;
            			if ( !schedule.containsKey( interval ))
            				schedule.put( interval, new ArrayList<ProbeEntry>() );
            		}
            		// break when added
            		if(schedule.get(interval).contains(t))
            			break;
            	}
            }
		}
	}
	
	/**
	 * Returns the stored list itself when present. An unknown time gets a new empty list that is
	 * not stored.
	 */
	public List<ProbeEntry> getCurrentSchedule(Long time) {	
		if(schedule.containsKey(time))
			return schedule.get(time);
		else
			return new ArrayList<ProbeEntry>();
	}
	
	public void printSchedule() {
		for(long k: schedule.keySet()) {
			System.out.println(k + ": ");
			for(ProbeEntry task : schedule.get(k)) {
				task.print();
			}
			System.out.println();
		}
	}
}
