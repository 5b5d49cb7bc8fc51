/*
 * Holds the plugin's runtime settings in one shared object returned by getInstance, with defaults
 * set in the field initializers. loadProperties copies recognised "dasu." keys from a Properties
 * map into the fields. writeProperties does the reverse and saves the map to the first file path
 * that accepts it. After loading, a missing uuid or UUIDid is created and written back, so later
 * runs reuse the same identity. A few setters refuse values above a hard limit, and loading
 * dasu.sampleInterval also sets the static RSTPacketStats.INTERVAL.
 */
package edu.melvatix.dasu;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import edu.melvatix.dasu.stats.Statistics;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class DasuConfiguration {
	private static final boolean DEBUG = false;
	// Invariant - there is only ONE config!
	private static DasuConfiguration self = null;

	// Location of the list of Dasu servers to read config data from
	public final static String DASU_SERVER_LIST_LOC =
		"http://www.server-list.example/dasu/ws/dasu-list.dat";
	/**
	 * The default location of the top-level Dasu server
	 */
	public final static String DASU_DEFAULT_SERVER =
		"http://main-server.example";

	/**
	 * The default location of the Dasu server to post stats to
	 */
	public final static String DASU_DEFAULT_REPORTER_SCRIPT =
		"/dasu/ws.v2/reportStats.php";

	/**
	 * Like the other script constants, this is a server-relative path beginning with "/" and holds
	 * no host, unlike DASU_DEFAULT_SERVER.
	 */
	public final static String NDT_SCRIPT =
		"/dasu/ws.v2/ndt.php";

	/**
	 * The default location of the Dasu config from the main config server
	 */
	public final static String CONFIG_LIST =
		"/dasu/ws.v2/config-list.dat";

	public final static String INTERF_TYPES_SCRIPT =
	    "/dasu/ws.v2/InterferenceTypes.php";
	
	public final static String AME_SCRIPT =
	    "/dasu/ws.v2/AMExperiment.php";

	/**
	 * Persisted under the key dasu.enableStats, not a key named after the field.
	 */
	private boolean recordStats = true;
	private boolean sendToDatabase = true;
	private boolean enablePopups = true;
	private boolean enableAzureusSpeedTest = true;
	/**
	 * Persisted as dasu.stats.peerUpdate; the other "Sec" fields use the dasu.stats.* or
	 * dasu.update.* key families shown in writeProperties.
	 */
	private int peerUpdateIntervalSec = 30;
	private boolean doTraceroute = true;
	private int tracerouteTimeout = 60;
	private int dbUpdateFreqSec = 30;
	private int updateCheckFreqSec = 43200; //12 hours
	private int maxPeers = 100;
	
	/**
	 * Stays null until loadProperties reads dasu.uuid or generates a random UUID string;
	 * writeProperties needs it non-null, because Properties, being a Hashtable, rejects null
	 * values.
	 */
	private String uuid = null;
	/**
	 * -1 means no numeric id has been assigned yet; loadProperties asks Statistics for one only
	 * while it is still -1.
	 */
	private int UUIDid = -1;
	
	// The freq. of dasu's scheduler
	private int schedulerInterval = 302;
	// The freq. of dasu's asycn msg check
	private int AMCSleepInterval = 30;
	// The freq. of dasu's manager 
	private int managerSleepInterval = 30;	
	// The freq. of dasu's non-urgent AME check
	private int AMECheckupInterval = 300; 
	// The freq. of dasu's message manager
	private int messageManagerInterval = 3600;
	// Store max 200 log entries
	private int maxLogEntries = 200;
	// Keep 20 historic signal keys and ...
	private int maxHistoricSignals = 20;
	// .. 370 signals per key
	private int maxNumEntriesPerHistoricSignal = 370;
	/**
	 * Written as its float text, e.g. 2.0f becomes "2.0", and read back with Float.valueOf.
	 */
	private float inferenceVersion = 2.0f;
	
	// Specifies max. of 40 historic signals keys.
	private final int maxHistoricSignalsHARDLIMIT = 40;
	// Max. number of signals per historic signal key
	private final int maxNumEntriesPerHistoricSignalHARDLIMIT = 740;
	/**
	 * Ceiling for setMaxPings, which ignores larger values: setMaxPings(50) leaves maxPings at its
	 * previous value, 10 by default. There is no lower bound check.
	 */
	private final int maxPingsHARDLIMIT = 40;
	/**
	 * Neither writeProperties nor loadProperties handles this field, so it changes only through
	 * setDbReconnectInterval.
	 */
	private int dbReconnectInterval = 900;
	private int reportingTimeout = 60;
	private int maxPings = 10;
	private boolean streamDebug = false;
	private boolean runExperiments = false;
	private boolean visualize = false;
	private boolean ignoreStateChangeRST = false;
	/**
	 * Persisted as dasu.stateChangeRSTInterval; the loaded text goes through the setter unchanged.
	 */
	private int stateChangeRSTInterval = 2;
	
	// Measure percent differences based on this interval size.
	private int sampleInterval = 30;
	
	// Should sampleInterval be overridden?
	private boolean override = false;
	
	// The percent difference beyond which a warning will get fired.
	private int pctDiffTrigger = 10;
	
	// Set to true to supress warnings.
	private boolean suppressWarnings = false;
	
	// Evaluate the impact of every traffic class on every signal key
	private boolean globalOverride = false;
	
	// The number of sample intervals to keep RST packets for
	private int RSTimeWindowSize = 1;
	
	// The number of time units over which the RST time window is measured
	private int timeSpan = 5;
	
	/**
	 * Interval in seconds, persisted under dasu.stats.dbUpdate.
	 */
	public int getDbUpdateFreqSec() {
		return dbUpdateFreqSec;
	}

	public void setDbUpdateFreqSec(int dbUpdateFreqSec) {
		this.dbUpdateFreqSec = dbUpdateFreqSec;
	}

	public int getTracerouteTimeout() {
		return tracerouteTimeout;
	}

	public void setTracerouteTimeout(int tracerouteTimeout) {
		this.tracerouteTimeout = tracerouteTimeout;
	}

	public int getMaxPeers() {
		return maxPeers;
	}

	public void setMaxPeers(int maxPeers) {
		this.maxPeers = maxPeers;
	}

	public int getUpdateCheckFreqSec() {
		return updateCheckFreqSec;
	}

	public void setUpdateCheckFreqSec(int updateCheckFreqSec) {
		this.updateCheckFreqSec = updateCheckFreqSec;
	}

	/**
	 * Synchronized, so threads racing on the first call all receive the same lazily created
	 * instance.
	 */
	public static synchronized DasuConfiguration getInstance() {
		if (self == null) {
			self = new DasuConfiguration();
		}
		return self;
	}

	public boolean isDoTraceroute() {
		return doTraceroute;
	}

	public void setDoTraceroute(boolean doTraceroute) {
		this.doTraceroute = doTraceroute;
	}

	public int getPeerUpdateIntervalSec() {
		return peerUpdateIntervalSec;
	}

	public void setPeerUpdateIntervalSec(int peerUpdateIntervalSec) {
		this.peerUpdateIntervalSec = peerUpdateIntervalSec;
	}

	public boolean isRecordStats() {
		return recordStats;
	}

	public void setRecordStats(boolean recordStats) {
		this.recordStats = recordStats;
	}

	public boolean isEnablePopups() {
		return enablePopups;
	}

	public void setEnablePopups(boolean enablePopups) {
		this.enablePopups = enablePopups;
	}

	public boolean isEnableAzureusSpeedTest() {
		return enableAzureusSpeedTest;
	}

	public void setEnableAzureusSpeedTest(boolean enableAzureusSpeedTest) {
		this.enableAzureusSpeedTest = enableAzureusSpeedTest;
	}

	public boolean isSendToDatabase() {
		return sendToDatabase;
	}

	public void setSendToDatabase(boolean sendToDatabase) {
		this.sendToDatabase = sendToDatabase;
	}

	/**
	 * Puts every persisted field into props as a string, replacing any earlier value for those
	 * keys and keeping other keys. It then tries each path in locations in order and stops after
	 * the first successful store. A failing path only prints a stack trace before the next path is
	 * tried. If the list is empty or every path fails, nothing is saved and no exception reaches
	 * the caller. dasu.pctDiffTrigger is not among the keys written.
	 */
	public void writeProperties(Properties props, ArrayList<String> locations) {
		props.put("dasu.enableStats", (recordStats?"true":"false"));
		props.put("dasu.enablePopups", (enablePopups?"true":"false"));
		props.put("dasu.enableAzureusSpeedTest", (enableAzureusSpeedTest?"true":"false"));
		props.put("dasu.sendToDatabase", (sendToDatabase?"true":"false"));
		props.put("dasu.override", (override?"true":"false"));
		props.put("dasu.stats.dbUpdate", dbUpdateFreqSec+"");
		props.put("dasu.stats.tracerouteTimeout", tracerouteTimeout+"");
		props.put("dasu.update.updateCheck", updateCheckFreqSec+"");
		props.put("dasu.doTraceroute", (doTraceroute?"true":"false"));
		props.put("dasu.stats.peerUpdate", peerUpdateIntervalSec+"");
		props.put("dasu.reportingTimeout", reportingTimeout+"");
		props.put("dasu.maxPings", maxPings+"");
	
		// uuid must be non-null here, or put throws NullPointerException; loadProperties ensures
		// this before calling.
		props.put("dasu.uuid", uuid);
	
		// Writing the string form also replaces the Integer that loadProperties may have put under
		// this key. Properties.store accepts only String values.
		props.put("dasu.UUIDid", UUIDid+"");
		
		props.put("dasu.streamDebug", (streamDebug?"true":"false"));
		
		props.put("dasu.runExperiments", (runExperiments?"true":"false"));
		props.put("dasu.visualize", (visualize?"true":"false"));
		props.put("dasu.ignoreStateChangeRST", (ignoreStateChangeRST?"true":"false"));
		
		props.put("dasu.sampleInterval", sampleInterval+"");
		props.put("dasu.suppressWarnings", (suppressWarnings?"true":"false"));
		props.put("dasu.globalOverride", (globalOverride?"true":"false"));
		
		props.put("dasu.schedulerInterval", schedulerInterval+"");
		props.put("dasu.messageManagerInterval", messageManagerInterval+"");		
		props.put("dasu.AMECheckupInterval", AMECheckupInterval+"");
		props.put("dasu.stateChangeRSTInterval", stateChangeRSTInterval+"");
		props.put("dasu.AMCSleepInterval", AMCSleepInterval+"");
		props.put("dasu.managerSleepInterval", managerSleepInterval+"");
		props.put("dasu.maxLogEntries", maxLogEntries+"");
		
		props.put("dasu.maxHistoricSignals", maxHistoricSignals+"");
		props.put("dasu.maxNumEntriesPerHistoricSignal", maxNumEntriesPerHistoricSignal+"");
		props.put("dasu.inference.version", inferenceVersion+"");
		
		props.put("dasu.RSTimeWindowSize", RSTimeWindowSize+"");
		props.put("dasu.RSTimeSpan", timeSpan+"");
		
		// The try-with-resources closes each stream even when store fails, before the loop moves
		// on to the next location.
		for (String filename : locations) {
			try (FileOutputStream fos = new FileOutputStream(filename)) {
				props.store(fos, "");
				// If we could write to one properties file, we need not continue
				break;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each entry is handled in its own try, so a bad value only logs and skips that key. Examples
	 * are "abc" for an integer key, which makes Integer.valueOf throw, or a non-String key or
	 * value, which fails the cast. Unrecognised keys are ignored. Booleans are true only for the
	 * exact text "true": "TRUE" or "yes" gives false. Numeric keys go through the setters, so the
	 * capped ones keep their old value when the loaded value is over the limit.
	 */
	public void loadProperties(Properties props) {
		for(Map.Entry<Object, Object> ent : props.entrySet()) {
			String key, value;
			try {
				key = (String)ent.getKey();
				value = (String)ent.getValue();
				if (key.equals("dasu.enableStats")) {
					// The field is set directly here, with no setter call.
					recordStats = value.equals("true");
				} else if (key.equals("dasu.stats.dbUpdate")) {
					setDbUpdateFreqSec(Integer.valueOf(value));
				} else if (key.equals("dasu.stats.tracerouteTimeout")) {
					setTracerouteTimeout(Integer.valueOf(value));
				} else if (key.equals("dasu.update.updateCheck")) {
					setUpdateCheckFreqSec(Integer.valueOf(value));
				} else if (key.equals("dasu.doTraceroute")) {
					doTraceroute = value.equals("true");
				} else if (key.equals("dasu.enablePopups")) {
					enablePopups = value.equals("true");
				} else if (key.equals("dasu.enableAzureusSpeedTest")) {
					enableAzureusSpeedTest = value.equals("true");
				} else if (key.equals("dasu.sendToDatabase")) {
					sendToDatabase = value.equals("true");
				} else if (key.equals("dasu.stats.peerUpdate")) {
					setPeerUpdateIntervalSec(Integer.valueOf(value));
				} else if (key.equals("dasu.reportingTimeout")) {
					setReportingTimeout(Integer.valueOf(value));
				} else if (key.equals("dasu.maxPings")) {
					setMaxPings(Integer.valueOf(value));
				} else if (key.equals("dasu.uuid")) {
					uuid = value;
				} else if (key.equals("dasu.UUIDid")) {
					setUUIDid(Integer.valueOf(value));
				} else if (key.equals("dasu.streamDebug")) {
					streamDebug = value.equals("true");
				} else if (key.equals("dasu.runExperiments")) {
					runExperiments = value.equals("true");
				} else if (key.equals("dasu.visualize")) {
					visualize = value.equals("true");
				} else if (key.equals("dasu.ignoreStateChangeRST")) {
					ignoreStateChangeRST = value.equals("true");
				} else if (key.equals("dasu.sampleInterval")) {
					// Assigned directly rather than through setSampleInterval, because the static
					// interval below must change along with it.
					sampleInterval = Integer.valueOf(value);
					// Converts seconds to milliseconds for RSTPacketStats, e.g. 30 becomes 30000.
					// Only this load path updates INTERVAL; setSampleInterval does not.
					RSTPacketStats.INTERVAL = sampleInterval * 1000;
				} else if (key.equals("dasu.override")) {
					override = value.equals("true");
				} else if (key.equals("dasu.pctDiffTrigger")) {
					setPctDiffTrigger(Integer.valueOf(value));
				} else if (key.equals("dasu.suppressWarnings")) {
					suppressWarnings = value.equals("true");
				} else if (key.equals("dasu.globalOverride")) {
					globalOverride = value.equals("true");
				} else if (key.equals("dasu.inference.version")) {
					// Parsed as a float, unlike the other numeric keys, which use Integer.valueOf.
					setInferenceVersion(Float.valueOf(value));
				} else if (key.equals("dasu.schedulerInterval")) {
					setSchedulerInterval(Integer.valueOf(value));
				} else if (key.equals("dasu.messageManagerInterval")) {
					setMessageManagerInterval(Integer.valueOf(value));
				} else if (key.equals("dasu.AMECheckupInterval")) {
					setAMECheckupInterval(Integer.valueOf(value));
				} else if (key.equals("dasu.stateChangeRSTInterval")) {
					setStateChangeRSTInterval(Integer.valueOf(value));
				} else if (key.equals("dasu.AMCSleepInterval")) {
					setAMCSleepInterval(Integer.valueOf(value));
				} else if (key.equals("dasu.managerSleepInterval")) {
					setManagerSleepInterval(Integer.valueOf(value));
				} else if (key.equals("dasu.maxLogEntries")) {
					setMaxLogEntries(Integer.valueOf(value));
				} else if (key.equals("dasu.maxHistoricSignals")) {
					setMaxHistoricSignals(Integer.valueOf(value));
				} else if (key.equals("dasu.maxNumEntriesPerHistoricSignal")) {
					setMaxNumEntriesPerHistoricSignal(Integer.valueOf(value));
				} else if (key.equals("dasu.RSTimeWindowSize")) {
					setRSTimeWindowSize(Integer.valueOf(value));
				} else if (key.equals("dasu.RSTimeSpan")) {
					setTimeSpan(Integer.valueOf(value));
				}
			} catch (Exception e) {
				System.err.println("Error processing property...");
				e.printStackTrace();
			} catch (Error e) {
				System.err.println("Error processing property...");
				e.printStackTrace();
			}
		}
		
		// Set default values - we write back so it's persistent!
		boolean write = false;
		// Runs only when no dasu.uuid entry was loaded. The new id is also put into props, so the
		// written file keeps it.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			props.put("dasu.uuid", uuid);
			write = true;
		}
		// Also runs when the file holds dasu.UUIDid=-1. If makeUUIDid still returns -1, nothing is
		// recorded and the request repeats on the next load.
		if (UUIDid == -1) {
			UUIDid = Statistics.getInstance().makeUUIDid(uuid);
			if (UUIDid != -1) {
				// This stores an Integer, not a String; the writeProperties call below replaces it
				// with the string form before the map is saved.
				props.put("dasu.UUIDid", UUIDid);
				write = true;
			}
		}
		// The file is rewritten only when an identifier was generated; a load that changes nothing
		// leaves the file as it was.
		if (write) {
			this.writeProperties(props, MainGeneric.getPropertiesLocations());
		}

	}

	
	/**
	 * Gets the dbReconnectInterval, in seconds
	 * @return A dbReconnectInterval, in seconds
	 */
	public int getDbReconnectInterval() {
		return dbReconnectInterval;
	}

	/**
	 * Sets the dbReconnectInterval, in seconds
	 * @param dbReconnectInterval the dbReconnectInterval to set
	 */
	public void setDbReconnectInterval(int dbReconnectInterval) {
		this.dbReconnectInterval = dbReconnectInterval;
	}

	/**
	 * Sets the timeout that should be used during collection (e.g. ping, tracert, etc)
	 * @param timeout The timeout to set in secs
	 */
	public void setReportingTimeout(int timeout) {
		this.reportingTimeout = timeout;
	}

	/**
	 * Gets the timeout that should be used during collection (e.g. ping, tracert, etc)
	 * @return A reporting timeout in secs
	 */
	public int getReportingTimeout() {
		return reportingTimeout;
	}

	/**
	 * Sets the maximum number of pings; values above the hard limit are ignored.
	 * @param maxPings The maximum number of pings
	 */
	public void setMaxPings(int maxPings) {
		// Accepts any value up to and including 40, negatives included.
		if (maxPings <= this.maxPingsHARDLIMIT) {
			this.maxPings = maxPings;
		}
	}

	/**
	 * Gets the maximum number of pings.
	 * @return max pings
	 */
	public int getMaxPings() {
		return maxPings;
	}

	public void setInferenceVersion(float value) {
		this.inferenceVersion = value;
	}
	
	public float getInferenceVersion() {
		return this.inferenceVersion;
	}
	
	public String getUUID() {
		return uuid;
	}

	public int getUUIDid() {
		return UUIDid;
	}

	/**
	 * Setting null makes a later writeProperties call throw when it puts dasu.uuid.
	 */
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Setting -1 marks the id unassigned again; the next loadProperties only requests a new one if
	 * the loaded map also leaves it at -1.
	 */
	public void setUUIDid(int uuidid) {
		this.UUIDid = uuidid;
	}

	public boolean isStreamDebug() {
		return streamDebug;
	}

	public void setStreamDebug(boolean streamDebug) {
		this.streamDebug = streamDebug;
	}

	public boolean isRunExperiments() {
		return runExperiments;
	}

	public void setRunExperiments(boolean runExperiments) {
		this.runExperiments = runExperiments;
	}

	public boolean isVisualize() {
		return visualize;
	}

	public boolean isIgnoreStateChangeRST() {
		return ignoreStateChangeRST;
	}

	public int getSampleInterval() {
		return sampleInterval;
	}

	/**
	 * Changes only this field; RSTPacketStats.INTERVAL stays at whatever loadProperties last set.
	 */
	public void setSampleInterval(int sampleInterval) {
		this.sampleInterval = sampleInterval;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}
	
	public boolean isOverride() {
		return override;
	}
	
	public int getSchedulerInterval() {
		return schedulerInterval;
	}
	public void setSchedulerInterval(int interval) {
		this.schedulerInterval = interval;
	}
	public int getAMECheckupInterval() {
		return AMECheckupInterval;
	}
	public void setAMECheckupInterval(int interval) {
		this.AMECheckupInterval = interval;
	}
	public int getMessageManagerInterval() {
		return messageManagerInterval;
	}
	public void setMessageManagerInterval(int interval) {
		this.messageManagerInterval = interval;
	}
	public int getStateChangeRSTInterval() {
		return stateChangeRSTInterval;
	}
	public void setStateChangeRSTInterval(int interval) {
		this.stateChangeRSTInterval = interval;
	}
	public int getAMCSleepInterval() {
		return AMCSleepInterval;
	}
	public void setAMCSleepInterval(int interval) {
		this.AMCSleepInterval = interval;
	}
	public int getManagerSleepInterval() {
		return managerSleepInterval;
	}
	public void setManagerSleepInterval(int interval) {
		this.managerSleepInterval = interval;
	}
	
	public int getMaxLogEntries() {
		return maxLogEntries;
	}
	public void setMaxLogEntries(int entries) {
		this.maxLogEntries = entries;
	}	
	
	public int getMaxHistoricSignals() {
		return this.maxHistoricSignals;
	}
	public void setMaxHistoricSignals(int entries) {
		// Caps at 40, twice the default of 20; larger values are silently ignored and the old
		// count is kept.
		if (entries <= this.maxHistoricSignalsHARDLIMIT) {
			this.maxHistoricSignals = entries;
		}
	}	
	
	public int getMaxNumEntriesPerHistoricSignal() {
		return this.maxNumEntriesPerHistoricSignal;
	}
	public void setMaxNumEntriesPerHistoricSignal(int entries) {
		// Caps at 740, twice the default of 370; e.g. 800 is ignored while 740 is accepted.
		if (entries <= this.maxNumEntriesPerHistoricSignalHARDLIMIT) {
			this.maxNumEntriesPerHistoricSignal = entries;
		}
	}		
	
	/**
	 * The int field is boxed on return.
	 */
	public Integer getPctDiffTrigger() {
		return pctDiffTrigger;
	}

	/**
	 * A null argument throws NullPointerException when it is unboxed into the int field.
	 */
	public void setPctDiffTrigger(Integer pctDiffTrigger) {
		this.pctDiffTrigger = pctDiffTrigger;
	}

	public boolean isSuppressWarnings() {
		return suppressWarnings;
	}

	public void setSuppressWarnings(boolean suppressWarnings) {
		this.suppressWarnings = suppressWarnings;
	}

	public boolean isGlobalOverride() {
		return globalOverride;
	}

	public void setGlobalOverride(boolean globalOverride) {
		this.globalOverride = globalOverride;
	}

	
	/**
	 * Returns the same field as isVisualize.
	 */
	public boolean getVisualize() {
		return this.visualize;
	}
	
	/**
	 * Returns the same field as isIgnoreStateChangeRST.
	 */
	public boolean getIgnoreStateChangeRST() {
		return this.ignoreStateChangeRST;
	}
	
	public void setVisualize(boolean visualize) {
		this.visualize = visualize;
	}
	public void setIgnoreStateChangeRST(boolean ignoreStateChangeRST) {
		this.ignoreStateChangeRST = ignoreStateChangeRST;
	}

	/**
	 * Persisted under dasu.RSTimeWindowSize.
	 */
	public int getRSTimeWindowSize() {
		return RSTimeWindowSize;
	}

	/**
	 * Persisted under dasu.RSTimeSpan, a key that differs from the field name.
	 */
	public int getTimeSpan() {
		return timeSpan;
	}

	public void setRSTimeWindowSize(int timeWindowSize) {
		RSTimeWindowSize = timeWindowSize;
	}

	public void setTimeSpan(int timeSpan) {
		this.timeSpan = timeSpan;
	}
}
