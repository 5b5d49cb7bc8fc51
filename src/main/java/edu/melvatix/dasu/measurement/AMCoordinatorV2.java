/*
 * Coordinates the client's active measurements. Probe and test requests are queued here. A
 * coordinator thread running run dispatches them to per-type probe module threads and to test
 * runners, within per-minute and per-hour rate limits. Results posted back as events are turned
 * into facts for a rule engine. In-flight work is tracked in dispatchedEvents and dispatchedTests,
 * and entries leave them when the matching result is processed, which frees the destination or the
 * single test slot. Short-term histories and tallies, mostly held by the persistent data manager,
 * enforce the limits; NDT probes and tests count only once their result commits them, while other
 * probes count at dispatch.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.drools.FactForcedSeedingThroughPortTestResult;
import edu.melvatix.dasu.drools.FactHttpProbeResult;
import edu.melvatix.dasu.drools.FactNdtProbeResult;
import edu.melvatix.dasu.drools.FactPingProbeResult;
import edu.melvatix.dasu.drools.FactScrapeProbeResult;
import edu.melvatix.dasu.drools.FactSpeedTestResult;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.FactTestResult;
import edu.melvatix.dasu.drools.FactTraceResult;
import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.timer.DasuCronScheduler;
import edu.melvatix.dasu.timer.DasuMessageManager;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.ui.UIManager;
import edu.melvatix.dasu.util.HashMapCache;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.gudy.azureus2.core3.util.AEThread;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.torrent.Torrent;
import org.gudy.azureus2.plugins.torrent.TorrentDownloader;
import org.gudy.azureus2.plugins.torrent.TorrentException;
import org.gudy.azureus2.plugins.torrent.TorrentManager;

/**
 * All state is static; the single instance exists to be run as the coordinator loop, and creating
 * it marks the coordinator active.
 */
public class AMCoordinatorV2 implements Runnable {
	/**
	 * Read by the loop in run before each pass; clearing it, directly or through a HALT event,
	 * ends the loop after the current pass.
	 */
	private static boolean active = false;
	private static boolean pause = false;
	private static AMCoordinatorV2 self = null;
	/**
	 * When true, diagnostic messages go to standard output.
	 */
	private static boolean DEBUG = false;
	/**
	 * In seconds: run waits on events for up to sleepInterval*1000 ms when none is queued, so a
	 * value of 30 gives roughly one scheduling pass every 30 s while idle.
	 */
	private static int sleepInterval = DasuConfiguration.getInstance().getAMCSleepInterval();
	
	/**
	 * NDT and NDT2 map to the same module instance, so they share one thread and one result table;
	 * every other probe type has its own module.
	 */
	private static Hashtable<ProbeType,DasuProbeModule> probeModules = null;
	/* probes types for regular AMCoordinator tasks */
	private static Hashtable<ProbeType,PriorityBlockingQueue<Pair<Long, ProbeTask>>> probeTaskQueue = null; 
	/* tests requested either by AMC or RE Coordinator */
	private static BlockingQueue<TestTask> testQueue = null; 
	/* Measurement result container. 
	 * Fact templates to be used by rule engine are committed to this table. */
	public static Hashtable<Long, FactTestResult> testResultTable = null;
	
	/* Latest dispatched test type and its Sourcetype */
	private static Hashtable<TestType,SourceType> dispatchedTests = null;
	
	/**
	 * Width of the short-term window in minutes: the limits are maxProbePerMin*shortTermInterval,
	 * and history entries expire after shortTermInterval*60000 ms.
	 */
	private static int shortTermInterval = 1;  // 1 minute
	private static ITimer hourlyHistoryUpdaterTimer;
	/**
	 * Per-type caps. The per-minute maps allow that many per minute of window, and the hourly ones
	 * that many between two hourly resets; PING, for instance, may go out 5 times a minute and 100
	 * times an hour.
	 */
	private static Hashtable<ProbeType,Integer> maxProbePerMin = new Hashtable<ProbeType, Integer>();
	private static Hashtable<TestType,Integer> maxTestPerMin = new Hashtable<TestType, Integer>();
	private static Hashtable<ProbeType,Integer> maxProbePerHour = new Hashtable<ProbeType, Integer>();
	private static Hashtable<TestType,Integer> maxTestPerHour = new Hashtable<TestType, Integer>();
	/**
	 * Insertion-ordered map from (type, destination) to the millisecond time of the latest counted
	 * dispatch. The oldest entries come first, which lets the expiry loops stop at the first fresh
	 * entry.
	 */
	private static LinkedHashMap<Pair<ProbeType,String>,Long> shortTermProbeHistory = DasuManager.getPersistentDataManager().getShortTermProbeHistory();
	private static LinkedHashMap<Pair<TestType,String>,Long> shortTermTestHistory = DasuManager.getPersistentDataManager().getShortTermTestHistory();
	/**
	 * Number of entries per type in the short-term histories, kept in step by the append and
	 * expiry methods, so it counts distinct destinations rather than dispatches.
	 */
	private static Hashtable<ProbeType,Integer> shortTermProbeTally = DasuManager.getPersistentDataManager().getShortTermProbeTally();
	private static Hashtable<TestType,Integer> shortTermTestTally = DasuManager.getPersistentDataManager().getShortTermTestTally();
	/* Temporary containers are needed because we have to rollback recent history 
	 * as measurements may fail */
	private static LinkedHashMap<Pair<ProbeType,String>,Long> temporaryShortTermProbeHistory = new LinkedHashMap<Pair<ProbeType,String>,Long>();
	/**
	 * Keyed by test type alone, so only one pending test of a type can await its result; a second
	 * append of the same type replaces the first.
	 */
	private static LinkedHashMap<TestType,Pair<String,Long>> temporaryShortTermTestHistory = new LinkedHashMap<TestType,Pair<String,Long>>();
	/**
	 * Counts every committed probe or test, repeats included; the hourly timer resets them to
	 * zero.
	 */
	private static Hashtable<ProbeType,Integer> hourlyProbeTally = DasuManager.getPersistentDataManager().getHourlyProbeTally();
	private static Hashtable<TestType,Integer> hourlyTestTally = DasuManager.getPersistentDataManager().getHourlyTestTally();
	/* If prioritized (re) tasks are scheduled, the probe type queue is modified. */
	private static BlockingQueue<ProbeType> REProbeTaskQueue = null;
	
	/**
	 * Result and request notifications for the coordinator loop; result events carry the id under
	 * which their result was stored. The queue object is also the monitor for the loop's timed
	 * wait and for the notify calls.
	 */
	protected static PriorityBlockingQueue<Pair<Long,EventType>> events = null;
	/* corresponding event listeners of the dispatched probes 
	/  String is destination (IP/host) for probes 
	/  SourceType is origin of probe task */
	private static Hashtable<Pair<ProbeType,String>,SourceType> dispatchedEvents = null; 
	
	/* Prevent from adding identical task to queue. */
	private static HashMapCache<Integer,Long> taskLogHistory = DasuManager.getPersistentDataManager().getTaskLogHistory(); 
	/* Torrents stopped temporarily while an NDT probe runs */
	private static LinkedList<Download> activeTorrents = new LinkedList<Download>();
	/**
	 * Named sample sets served by the historicSample methods; the table comes from the persistent
	 * data manager.
	 */
	private static Hashtable<String,SignalSampleV2> historicSamples = DasuManager.getPersistentDataManager().getHistoricSamplesV2();


	private AMCoordinatorV2() {
		setActive(true);
	}

	/**
	 * After stop clears self, the next call builds a fresh instance, which sets active back to
	 * true.
	 */
	public static AMCoordinatorV2 getInstance() {
		if (self == null) {
			self = new AMCoordinatorV2();
		}
		return self;		
	}

	/**
	 * Fills the limit tables and starts the hourly reset timer; initialize calls it after the
	 * modules have started.
	 */
	private static void initializeProbeLimits () {
		maxProbePerHour.put(ProbeType.PING, 100);
		maxProbePerHour.put(ProbeType.TRACEROUTE, 200);
		maxProbePerHour.put(ProbeType.NDT, 1);
		maxProbePerHour.put(ProbeType.HTTP, 200);
		maxProbePerHour.put(ProbeType.NDT2, 5);
		maxProbePerHour.put(ProbeType.SCRAPE, 60);

		maxTestPerHour.put(TestType.AZUREUS_DL, 2);
		maxTestPerHour.put(TestType.AZUREUS_UL, 2);
		maxTestPerHour.put(TestType.AZUREUS_DL_ENCRYPTION, 2);
		maxTestPerHour.put(TestType.AZUREUS_UL_ENCRYPTION, 2);
		maxTestPerHour.put(TestType.AZUREUS_UPNP, 100);
		// launchTest looks up both limits of every test type; this one is never committed to the
		// history, so its tally stays 0 and the values only keep the lookups from failing.
		maxTestPerHour.put(TestType.FORCE_SEEDING_THROUGH_PORT, 1);
		
		maxProbePerMin.put(ProbeType.PING, 5);
		maxProbePerMin.put(ProbeType.TRACEROUTE, 10);
		maxProbePerMin.put(ProbeType.HTTP, 20);
		maxProbePerMin.put(ProbeType.NDT, 1);
		maxProbePerMin.put(ProbeType.NDT2, 1);
		maxProbePerMin.put(ProbeType.SCRAPE, 1);

		maxTestPerMin.put(TestType.AZUREUS_UPNP, 10);
		maxTestPerMin.put(TestType.AZUREUS_DL, 2);
		maxTestPerMin.put(TestType.AZUREUS_UL, 2);
		maxTestPerMin.put(TestType.AZUREUS_DL_ENCRYPTION, 2);
		maxTestPerMin.put(TestType.AZUREUS_UL_ENCRYPTION, 2);
		maxTestPerMin.put(TestType.FORCE_SEEDING_THROUGH_PORT, 1);

		// Tallies restored by the persistent data manager are kept. Only when the short-term probe
		// tally is empty are all four tally maps seeded with zero for every probe and test type,
		// because the limit checks unbox these values.
		if (shortTermProbeTally.size() == 0) {		
			for (ProbeType p : ProbeType.values()) {
				shortTermProbeTally.put(p, 0);
				hourlyProbeTally.put(p, 0);
			}
			for (TestType t : TestType.values()) {
				shortTermTestTally.put(t, 0);
				hourlyTestTally.put(t, 0);
			}
		}

		// Each initialize creates a fresh timer in hourlyHistoryUpdaterTimer, which is the one
		// stop destroys.
		launchHourlyProbeHistoryUpdater();
	}

	/**
	 * Runs at the start of run, so these containers exist only once the coordinator thread has
	 * begun.
	 */
	private static void initialize () {
		probeModules = new Hashtable<ProbeType,DasuProbeModule>();
		probeTaskQueue = new Hashtable<ProbeType,PriorityBlockingQueue<Pair<Long,ProbeTask>>>();
		testQueue = new LinkedBlockingQueue<TestTask>();
		testResultTable = new Hashtable<Long, FactTestResult>();
		dispatchedTests = new Hashtable<TestType, SourceType>();
		REProbeTaskQueue = new LinkedBlockingQueue<ProbeType>();
		events = new PriorityBlockingQueue<Pair<Long,EventType>>();
		dispatchedEvents = new Hashtable<Pair<ProbeType,String>,SourceType>();
		
		// One queue per probe type, so any type can be looked up later without a missing entry.
		for (ProbeType pt : ProbeType.values()) {
			probeTaskQueue.put(pt, new PriorityBlockingQueue<Pair<Long,ProbeTask>>());
		}
		startDasuAmModules();
		initializeProbeLimits();
	}

	/**
	 * Registers a module for every probe type and starts only those module threads that are not
	 * already alive.
	 */
	private static void startDasuAmModules() {
		if (DEBUG) {
			System.out.println("AMCoordinator: startDasuAmModules()");
		}
		probeModules.put(ProbeType.PING, DasuPingModuleV2.getInstance());
		probeModules.put(ProbeType.TRACEROUTE, DasuTraceRouteModuleV2.getInstance());
		probeModules.put(ProbeType.HTTP, DasuHttpModule.getInstance());
		probeModules.put(ProbeType.NDT, DasuNdtModule.getInstance());
		probeModules.put(ProbeType.NDT2, DasuNdtModule.getInstance());
		probeModules.put(ProbeType.SCRAPE, DasuScrapeModule.getInstance());
		
		for (ProbeType pt : ProbeType.values()) {
			if (!probeModules.get(pt).isAlive())
				probeModules.get(pt).start();
		}
	}

	/**
	 * Interrupts the NDT module unless it is idle in a timed wait, then calls stopModule on every
	 * live module.
	 */
	private static void stopDasuAmModules() {
		for (ProbeType pt : ProbeType.values()) {
			// Returns at once if initialize never ran.
			if(probeModules == null) return;
			if (probeModules.get(pt).isAlive()) {
				// TIMED_WAITING is read as idle throughout this class; an NDT module in any other
				// state is interrupted before stopModule is called.
				if (pt.equals(ProbeType.NDT) && !probeModules.get(pt).getState().equals(Thread.State.TIMED_WAITING)) {
					probeModules.get(pt).interrupt();
				}
				probeModules.get(pt).stopModule();
			}
		}
	}

	/**
	 * Adds a test task to the coordinator
	 * @param testType test request from client option
	 * @return false if testType is disabled or too many tests are requested
	 */
	public static boolean addTestTask(TestType testType) {
		// A request made without a source is attributed to the rule engine, which exempts it from
		// the rate limits in addTestTask.
		return addTestTask(testType, SourceType.RE, null);
	}
	
	/**
	 * Adds a test task to the coordinator
	 * @param testType test request from client option
	 * @param params test parameters for custom test
	 * @return false if testType is disabled or too many tests are requested
	 */
	public static boolean addTestTask(TestType testType, Object[] params) {
		return addTestTask(testType, SourceType.RE, params);
	}
	
	/**
	 * Adds a test task to the coordinator
	 * @param testType test request from client option
	 * @param param a test parameter for custom test
	 * @return false if testType is disabled or too many tests are requested
	 */
	public static boolean addTestTask(TestType testType, Object param) {
		// Wraps the single value in a one-element array.
		return addTestTask(testType, SourceType.RE, new Object[]{param});		
	}	

	/**
	 * Generic function for adding a test task
	 * 
	 * @param testType test request
	 * @param sourceType origin of the test request
	 * @param params test parameters, may be null
	 * @return false if testType is disabled, too many tests are requested, or a forced-seeding
	 *         test has no port
	 */
	public static boolean addTestTask(TestType testType, SourceType sourceType, Object[] params) {
		// Expires stale short-term entries first, so the limit check below sees current tallies.
		updateTestHistory();
		// Forced seeding needs at least a port, which launchTest later pops from the parameters.
		if (testType.equals(TestType.FORCE_SEEDING_THROUGH_PORT) && params == null)
			return false;
		// UPnP and forced-seeding tests are always accepted at this point; the Azureus speed test
		// types are accepted only when the configuration enables them.
		if ((testType.equals(TestType.AZUREUS_UPNP) || testType.equals(TestType.FORCE_SEEDING_THROUGH_PORT))
			||	(DasuConfiguration.getInstance().isEnableAzureusSpeedTest())) {
			// Rule-engine requests skip the limits here, while others are refused once a tally
			// reaches its cap. With AZUREUS_DL capped at 2 per minute and 2 per hour, a third
			// non-RE request after two committed runs in the current hour returns false.
			if (sourceType != SourceType.RE && 
					(shortTermTestTally.get(testType) >= maxTestPerMin.get(testType)*shortTermInterval
							|| hourlyTestTally.get(testType) >= maxTestPerHour.get(testType))) {
				if (DEBUG) {
					System.out.println("DROP: Too many tests of type " + testType 
							+ ", try again later... " +
							"ShortTerm: " + shortTermTestTally.get(testType) +
							" hourly: " + hourlyTestTally.get(testType)
					);
				}
				return false;
			}
			else {
				// The test is only queued; launchTest checks the limits again, for every source,
				// when it dequeues it.
				if (params != null)
					return testQueue.add(new TestTask(testType, params, sourceType));
				else
					return testQueue.add(new TestTask(testType, sourceType));
			}
		}
		else {
			if (DEBUG) {
				System.out.println("DROP: Azureus Speed test disabled at this time...");
			}
			return false;
		}
		
	}

	/**
	 * Queues a probe task for the coordinator loop and returns whether it was queued. Rule-engine
	 * tasks skip the rate limits. A task is refused when its id is already in the task log or its
	 * end time is not before the current Dasu time.
	 */
	public static boolean addProbeTask(ProbeTask pt) {
		updateProbeHistory();
		if (DEBUG) {
			for (ProbeType p : probeTaskQueue.keySet()) {
				System.out.print(p + " " + probeTaskQueue.get(p).size() + " ");
			}
			System.out.println("\n");
		}
		if (pt.sourceType != SourceType.RE && 
				(shortTermProbeTally.get(pt.probeType) >= maxProbePerMin.get(pt.probeType)*shortTermInterval
						|| hourlyProbeTally.get(pt.probeType) >= maxProbePerHour.get(pt.probeType))) {
			if (DEBUG) {
				System.out.println("DROP: Too many probes of type " + pt.probeType 
						+ ", try again later... " +
						"ShortTerm: " + shortTermProbeTally.get(pt.probeType) +
						" hourly: " + hourlyProbeTally.get(pt.probeType)
				);
			}
			return false;
		}

		else {
			// taskLogHistory holds ids already handled, so the same task is not queued twice.
			if (taskLogHistory.containsKey(pt.taskId)) {
				return false;
			}
			if (pt.endTime < Util.currentDasuTime()) {
				// Entries in a type's queue are keyed by the task's start time.
				boolean ret = probeTaskQueue.get(pt.probeType).add(new Pair<Long, ProbeTask>(pt.startTime,pt));
				// For a task with priority -1, an RE_REQUEST event is posted and the waiting loop
				// is woken; the handler pops one probe type from REProbeTaskQueue and launches
				// that type.
				if (pt.priority == -1) {
					synchronized (events) {
						Long id = System.nanoTime();
						// With an empty queue the id is the current System.nanoTime; otherwise it
						// is the head's key minus 1,000,000, so a head key of 5,000,000 gives
						// 4,000,000.
						if (events.size() != 0) {
							id = events.peek().getKey()-1000000l;
						}
						events.add(new Pair<Long, EventType>(id, EventType.RE_REQUEST));
						// notifyAll ends the loop's timed wait in run early.
						events.notifyAll();
					}					
				}
				return ret;
			}
		}		
		return false;
	}

	/**
	 * Builds a one-destination BULK task for the given source and hands it to addProbeTask, so the
	 * rate limits apply unless the source is RE.
	 */
	public static boolean addLowPriorityProbe(String ip, ProbeType pt, SourceType st) {
		// Ping and traceroute need a valid IP address; NDT may have a null destination only while
		// the NDT module knows at least one server.
		if ((pt.equals(ProbeType.PING) || pt.equals(ProbeType.TRACEROUTE))  
				&& !DasuProbeModule.isValidIp(ip)) {
			if (DEBUG) {
				System.out.println("Invalid IP");
			}
			return false;
		}
		else if ((pt.equals(ProbeType.NDT) || pt.equals(ProbeType.NDT2)) && (ip == null) && (DasuNdtModule.getServers().size() == 0)) {
			if (DEBUG) {
				System.out.println("Invalid server name");
			}
			return false;
		}
		// creates a ProbeTask
		ArrayList<String> ipList = new ArrayList<String>();
		ipList.add(ip);
		// The single destination becomes ipsToProbe; popProbeSubTask takes it off and drops the
		// task once the list is empty.
		ProbeTask task = new ProbeTask(-1, -1, (long) 0, (long) 0, ipList, pt, TaskType.BULK, st);
		task.sourceType = st;
		return addProbeTask(task);
	}

	/**
	 * Same checks as addLowPriorityProbe, but the task is attributed to the rule engine and routed
	 * through the priority path.
	 */
	public static boolean addPriorityProbe(String ip, ProbeType pt) {
		if ((pt.equals(ProbeType.PING) || pt.equals(ProbeType.TRACEROUTE))  
				&& !DasuProbeModule.isValidIp(ip)) {
			if (DEBUG) {
				System.out.println("Invalid IP");
			}
			return false;
		}
		else if ((pt.equals(ProbeType.NDT) || pt.equals(ProbeType.NDT2)) && (ip == null) && (DasuNdtModule.getServers().size() == 0)) {
			if (DEBUG) {
				System.out.println("Invalid server name");
			}
			return false;
		}
		// creates a ProbeTask
		ArrayList<String> ipList = new ArrayList<String>();
		ipList.add(ip);
		ProbeTask task = new ProbeTask(-1, -1, (long) 0, (long) 0, ipList, pt, TaskType.BULK, SourceType.RE);
		return addPriorityProbe(task);
	}

	/**
	 * Forces the rule-engine source, which skips the rate limits, and records the probe type in
	 * REProbeTaskQueue before queueing the task so the RE_REQUEST handler finds it. If the task is
	 * refused, one occurrence of the type is taken back out. Before the coordinator has
	 * initialized, REProbeTaskQueue is null and the method returns false.
	 */
	public static boolean addPriorityProbe(ProbeTask task) {
		boolean ret = false;
		task.sourceType = SourceType.RE;
		if (REProbeTaskQueue != null) {
			REProbeTaskQueue.add(task.probeType);
			ret = addProbeTask(task);
			if (!ret) {
				REProbeTaskQueue.remove(task.probeType);
			}
		}
		return ret;
	}

	/**
	 * Takes one destination off the head task of the given type's queue and returns it as a
	 * subtask, or null when nothing goes out this call. The while loop applies only to a head task
	 * whose id and key are both other than -1; a task with -1 in either goes straight to dispatch.
	 */
	private static ProbeSubTask popProbeSubTask(ProbeType pt) { 
		PriorityBlockingQueue<Pair<Long,ProbeTask>> taskQueue = probeTaskQueue.get(pt);
		ProbeSubTask ret = null;
		Pair<Long,ProbeTask> firstTask = null;
		firstTask = taskQueue.peek();
		// already launched prioritized task that is in queue
		while (firstTask != null 
				&& (firstTask.getValue().taskId != -1 && firstTask.getKey() != -1)) {  
			// A task whose end time has not yet passed is removed from the queue, and nothing is
			// dispatched this call.
			if (firstTask.getValue().endTime >= Util.currentDasuTime()) {
				taskQueue.poll();
				firstTask = null;
				break;
			}
			else if (firstTask.getValue().startTime >= Util.currentDasuTime()) {
				// wait until the task's start time has passed
				continue;
			}
			else {
				firstTask = null;
				break;
			}
		}
		
		if (firstTask != null) {
			ProbeTask task = firstTask.getValue();
			
			// A task with no destinations left is dropped without dispatching anything.
			if (task.ipsToProbe.size() == 0) {
				taskQueue.poll();
			}
			else if (!dispatchedEvents.keySet().contains(new Pair<ProbeType,String>(firstTask.getValue().probeType, firstTask.getValue().ipsToProbe.get(0)))) {
				// The first destination is removed from the task, so a task with three addresses
				// yields three subtasks over three calls and leaves the queue on the last one.
				if (task.params != null)
					ret = new ProbeSubTask(task.ipsToProbe.remove(0), task.sourceType, task.taskId, task.params);
				else 
					ret = new ProbeSubTask(task.ipsToProbe.remove(0), task.sourceType, task.taskId);
				if (task.ipsToProbe.size() == 0) {
					taskQueue.poll();
				}
			}
		}
		return ret;
	}

	/**
	 * Removes and returns the head entry, or null when the queue is empty.
	 */
	private static Pair<Long,ProbeTask> popProbeTask(ProbeType pt) { 
		PriorityBlockingQueue<Pair<Long,ProbeTask>> taskQueue = probeTaskQueue.get(pt);
		return taskQueue.poll();
	}

	/**
	 * Dispatches one NDT or NDT2 measurement when the rate limits allow it and the NDT module is
	 * idle, pausing the other probe modules meanwhile; processNdt lifts the pauses when the result
	 * arrives. The limit check here applies to every source, the rule engine included.
	 */
	private static void launchNDTProbe(ProbeType pt) {
		//  pst records the latest probe subtask
		ProbeSubTask pst = null;

		updateProbeHistory();
		if (DEBUG) {
			System.out.println("TALLIES: " + pt + " " +shortTermProbeTally.get(pt) +
					" " + hourlyProbeTally.get(pt));
		}
		if (shortTermProbeTally.get(pt) < maxProbePerMin.get(pt)*shortTermInterval 
				&& hourlyProbeTally.get(pt) < maxProbePerHour.get(pt)) {
			// While a measurement is running nothing is popped, so the task stays queued.
			if (probeModules.get(pt).getState() == Thread.State.TIMED_WAITING) {
				pst = popProbeSubTask(pt);
				if (pst != null) {
					// for NDT, stop other probes and stop active torrent downloads
					// 1) stop all nonNDT probes
					// 2) stop torrents

					// pause all other probes
					probeModules.get(ProbeType.HTTP).setPause(true);
					probeModules.get(ProbeType.PING).setPause(true);
					probeModules.get(ProbeType.TRACEROUTE).setPause(true);
					probeModules.get(ProbeType.SCRAPE).setPause(true);

					// Polls up to 10 times with 2 s sleeps, which gives the modules about 20 s to
					// reach a timed wait; after that it continues whether or not they have.
					int i = 0;
					while ((probeModules.get(ProbeType.HTTP).getState() != Thread.State.TIMED_WAITING
							|| probeModules.get(ProbeType.PING).getState() != Thread.State.TIMED_WAITING
							|| probeModules.get(ProbeType.TRACEROUTE).getState() != Thread.State.TIMED_WAITING
							|| probeModules.get(ProbeType.SCRAPE).getState() != Thread.State.TIMED_WAITING)
							&& i++ < 10) {
						if (DEBUG) {
							System.out.println("Waiting for ProbeModules to pause...");
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Only NDT stops the torrents; NDT2 runs with them active, and processNdt
					// restarts them only for NDT.
					if (pt.equals(ProbeType.NDT)) {
						if (DEBUG) {
							System.out.println("Temporarily stopping all (" + activeTorrents.size() + ") active torrents");
						}
						stopActiveTorrents();
					}

					probeModules.get(pt).probe(pst.ipAddress, pst.taskId);
					// A null destination is recorded under the empty string, which is the key
					// processNdt falls back to when the reported server is not found.
					dispatchedEvents.put(new Pair<ProbeType,String>(pt, pst.ipAddress == null ? "" : pst.ipAddress), pst.sourceType);
					// NDT counts toward the limits only after processNdt commits this pending
					// entry on success; a failed run is rolled back and never counted. The pending
					// entry keeps the raw address, which may be null.
					appendToTemporaryProbeHistory(pt, pst.ipAddress, System.currentTimeMillis());

					if (DEBUG) {
						System.out.println("assertToEngine(pst.sourceType, new FactFireAction(\"activeTest\", \"NDT\")");
					}
					// Tells the requesting engine that an active NDT measurement has started.
					assertToEngine(pst.sourceType, new FactFireAction("activeTest", "NDT"));
				}
			}
		}
		else {
			if (DEBUG) {
				System.out.println("WAIT: Too many probes of type " + pt 
						+ ", wait for some time... " +
						"ShortTerm: " + shortTermProbeTally.get(pt) +
						" hourly: " + hourlyProbeTally.get(pt)
				);
			}
		}

	}
	/**
	 * Dispatches at most one destination of the given type per call. A null type, which
	 * processAMRequest passes when REProbeTaskQueue is empty, is ignored, and the NDT types go to
	 * launchNDTProbe.
	 */
	private static void launchProbe(ProbeType pt) {
		if (pt == null) {
			return;
		}
		if (pt.equals(ProbeType.NDT) || pt.equals(ProbeType.NDT2)) {
			launchNDTProbe(pt);
			return;
		}

		//  pst records the latest probe subtask
		ProbeSubTask pst = null;

		updateProbeHistory();
		if (DEBUG) {
			System.out.println("TALLIES: " + pt + " " +shortTermProbeTally.get(pt) +
					" " + hourlyProbeTally.get(pt));
		}
		// Limits apply to every source here, so a rule-engine task accepted past the caps waits in
		// its queue until the tallies drop.
		if (shortTermProbeTally.get(pt) < maxProbePerMin.get(pt)*shortTermInterval 
				&& hourlyProbeTally.get(pt) < maxProbePerHour.get(pt)) {
			if (probeModules.get(pt).getState() == Thread.State.TIMED_WAITING) {
				pst = popProbeSubTask(pt);
				if (pst != null) {
					// Scrape probes get the subtask's parameter map, and traceroutes with
					// SourceType.NULL use the module's low-priority call; all other probes use the
					// common probe call.
					if (pt.equals(ProbeType.SCRAPE)) {
						((DasuScrapeModule)probeModules.get(pt)).probe(pst.ipAddress, pst.taskId, pst.params);
					}
					else if (pt.equals(ProbeType.TRACEROUTE) && pst.sourceType.equals(SourceType.NULL)) {
						((DasuTraceRouteModuleV2)probeModules.get(pt)).probeWithLowPriority(pst.ipAddress, pst.taskId);
					}
					else
						probeModules.get(pt).probe(pst.ipAddress, pst.taskId);
					// Unlike NDT, these probes are counted as soon as they are dispatched,
					// whatever their result.
					dispatchedEvents.put(new Pair<ProbeType,String>(pt, pst.ipAddress == null ? "" : pst.ipAddress), pst.sourceType);
					appendToProbeHistory(pt, pst.ipAddress, System.currentTimeMillis());
				}
			}
		}
		else {
			if (DEBUG) {
				System.out.println("WAIT: Too many probes of type " + pt 
						+ ", wait for some time... " +
						"ShortTerm: " + shortTermProbeTally.get(pt) +
						" hourly: " + hourlyProbeTally.get(pt)
				);
			}
		}

	}

	/**
	 * Starts the next queued test only while no test is in flight, so tests run one at a time. The
	 * matching process method clears dispatchedTests when the result event arrives.
	 */
	private void launchTest() {
		updateTestHistory();
		// no other tests running concurrently
		if (dispatchedTests.size() == 0) {
			TestTask test = null;

			test = testQueue.poll();

			// Limits apply to all sources here, including tests the rule engine queued past the
			// caps in addTestTask.
			if (shortTermTestTally.get(test.testType) < maxTestPerMin.get(test.testType)*shortTermInterval 
					&& hourlyTestTally.get(test.testType) < maxTestPerHour.get(test.testType)) {
				// The test waits in the temporary history, keyed by type and its first parameter
				// as a string; a UPnP test on port 6881 is pending as (AZUREUS_UPNP, "6881") until
				// its result commits or rolls it back.
				if (test.params != null)
					appendToTemporaryTestHistory(test.testType, Integer.toString((Integer) test.params.peek()), System.currentTimeMillis());
				else
					appendToTemporaryTestHistory(test.testType, null, System.currentTimeMillis());
				switch (test.testType) {
				case AZUREUS_UPNP: 
					// The UPnP test pops its port; without parameters, doUpnpTest() uses port
					// 12345.
					if (test.params != null) { 
						doUpnpTest((Integer) test.params.pop()); 
					} 
					else { 
						doUpnpTest(); 
					}
					break;                

				case FORCE_SEEDING_THROUGH_PORT:
					if (test.params != null && test.params.size() > 1) {
						// Java evaluates arguments left to right, so the first value popped is the
						// port and the second the sleep interval.
						doForceSeedingThroughPort((Integer) test.params.pop(), (Integer) test.params.pop());
					}
					else {
						// With a single parameter, only the port is given.
						doForceSeedingThroughPort((Integer) test.params.pop());
					}
					break;

				default:
					doSpeedTest(test.testType);
				break;
				}
				// Recording the test marks the slot busy. That blocks further tests and, for the
				// four Azureus speed types, all probe launches until the result is processed.
				dispatchedTests.put(test.testType, test.sourceType);
			} 
			else {
				// A test over its limit goes back to the tail of the queue and is retried on a
				// later pass.
				testQueue.add(test);
				if (DEBUG) {
					System.out.println("WAIT: Too many tests of type " + test.testType + 
							", wait for some time... " + 
							"ShortTerm: " + shortTermProbeTally.get(test.testType) +
							" hourly: " + hourlyProbeTally.get(test.testType));
				}
			}
		}		
	}

	/**
	 * Server loop periodically checks probe task queues and launches measurements.
	 */
	public void run() {
		// Builds the queues and starts the modules from this thread, then waits 5 s before the
		// first pass.
		initialize();

		try {
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		Pair<Long,EventType> event = null;

		while (isActive()) {
			
			if (dispatchedEvents.contains(ProbeType.NDT)) {
				continue;
			}
			
			event = null;

			// launch specified or requested active tests                        
			if (testQueue.size() != 0) {
				// Queued tests are considered before probes on every pass.
				launchTest();
			}

			// While an Azureus speed test runs, no probes launch at all. Otherwise NDT goes first,
			// and the other four types launch only when no NDT entry is in dispatchedEvents, which
			// includes an NDT probe dispatched just above.
			if (!dispatchedSpeedTest()) {
				//launch NDT against specific servers
				launchNDTProbe(ProbeType.NDT);

				if (!dispatchedEvents.keySet().stream().anyMatch(k -> k.getKey() == ProbeType.NDT)) {
					//	launch other probe types 
					launchProbe(ProbeType.PING);
					launchProbe(ProbeType.TRACEROUTE);
					launchProbe(ProbeType.HTTP);
					launchProbe(ProbeType.SCRAPE);
				}
			}

			try {
				if (DEBUG) {
					System.out.println("AMCOORDINATORV2: sleeping for " + sleepInterval + " seconds...");											
				}
				// The wait happens only when no event is queued, so a backlog is drained one event
				// per pass with no delay. A notify from addProbeTask or stop ends the wait early,
				// and the next pass then picks up the event.
				synchronized (events) {
					if (events.isEmpty()) {
						events.wait(sleepInterval*1000);
					}
					else {
						event = events.poll();
					}
				}
				if (event != null) {
					// HALT only clears the active flag; the loop exits before its next pass.
					if (event.getValue().equals(EventType.HALT)) {
						setActive(false);
					}
					else {
						processEvent(event); 
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}


	// ****************************************************************************
	// *************************************SCHEDULER******************************
	// ****************************************************************************

	private void processEvent(Pair<Long,EventType> event) {
		/* Process results and fire rule. */
		switch (event.getValue()) {
		// The key of each result event is the id under which the module or test stored its result.
		case HTRM_RESULT: 
			processTraceRoute(event.getKey());
			break;
		case HPM_RESULT: 
			processPing(event.getKey());
			break;
		case HHM_RESULT: 
			processHttp(event.getKey());
			break;
		case HNDT_RESULT:
			processNdt(event.getKey());
			break;
			/* 	process server request or other requests from ProbeModules, in other words,
			 * previously prioritized request has completed, and a new RE request can be added */
		case RE_REQUEST:
			// RE requests are ignored while a speed test is in flight, and the requested probe
			// type then stays in REProbeTaskQueue.
			if (!dispatchedSpeedTest()) {
				processAMRequest(event.getKey());       		
			}
			break;
		case UPNP_RESULT:
			processUpnpTest(event.getKey());
			break;
		case SPEEDTEST_RESULT:
			processSpeedTest(event.getKey());
			break;
		case FORCED_SEEDING_THROUGH_PORT_RESULT:
			processForcedSeedingThroughPortTest(event.getKey());
			break;
		case SCRAPE_RESULT:
			processScrape(event.getKey());
			break;

		}
	}

	private void processAMRequest(long eventId) {
		// get the requested scheduled task
		ProbeType pt = REProbeTaskQueue.poll();
		launchProbe(pt);
	}

	// ****************************************************************************
	// ********************************Asserters***********************************
	// ****************************************************************************

	private static RuleBasedEngine getEngine(SourceType source) {
		// Only RE and AME have engines; any other source yields null, and assertToEngine then
		// drops the fact.
		RuleBasedEngine eng = null;
		if (source.equals(SourceType.RE))
			eng = DasuManager.engine;
		else if (source.equals(SourceType.AME))
			eng = DasuManager.AMEngine;
		return eng;
	}

	/**
	 * Posts HALT with key 0 and wakes the loop, then stops the modules and the hourly timer at
	 * once, without waiting for the loop to end. Clearing self lets getInstance create a new
	 * coordinator later.
	 */
	public static void stop() {
		synchronized (events) {
			events.add(new Pair<Long, EventType>((long)0, EventType.HALT));
			events.notify();
		}

		if (DEBUG) {
			System.out.println("Stopping dasu probe modules");
		}
		stopDasuAmModules();
		hourlyHistoryUpdaterTimer.destroy();
		self = null;
	}

	/**
	 * Downloads a fixed torrent and adds it to the download manager
	 */
	public static void addTorrentDownload() {
		// Fetches a torrent file from a fixed address through the plugin's TorrentManager and adds
		// it to the download manager; failures are only printed.
		try {
			DownloadManager dm = MainGeneric.getPluginInterface().getDownloadManager();

			URL url = new URL("http://dl.btjunkie.org/torrent/Redhat-Linux-Enterprise-5-Exclusive-DVD-ISO/40323d496af676894143463d5517b4d91f184964f068/download.torrent");

			TorrentManager tm = MainGeneric.getPluginInterface().getTorrentManager();
			TorrentDownloader tdlnd = tm.getURLDownloader(url);
			Torrent torrent = tdlnd.download();

			dm.addDownload(torrent);
			Download[] dlds = dm.getDownloads();

			if (DEBUG) {
				for (Download d : dlds) {
					System.out.println(d.getName());
				}
			}
		} catch (DownloadException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (TorrentException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Initiate a speed measurement of the given type
	 * @param testType type of speed test to run
	 */
	public static void doSpeedTest(TestType testType) {	
		try {
			// The 10 s sleep blocks the caller, which for launchTest is the coordinator loop.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The property is set before it is read back, so explicit_path always holds the value set
		// on this line.
		System.setProperty("azureus.speed.test.challenge.jar.path", "/Users/sample/Desktop/Azureus2.jar");
		String explicit_path = System.getProperty("azureus.speed.test.challenge.jar.path",null);
		if (DEBUG) {
			System.out.println(explicit_path);
		}

		// The test runs on a low-priority daemon thread, so this method returns as soon as it is
		// started; the later SPEEDTEST_RESULT event is what clears dispatchedTests.
		Thread t = new AEThread("SpeedTest Performer") {

			public void runSupport()
			{
				new AzureusSpeedTest().runTest(testType);
			}
		};

		t.setPriority(Thread.MIN_PRIORITY);
		t.setDaemon(true);

		t.start();
	}	

	public static void doUpnpTest() {
		// Default port for a UPnP test requested without parameters.
		doUpnpTest(12345);
	}

	public static void doUpnpTest(int portNumber) {
		try {
			// After the 10 s pause, runTest is called on the calling thread.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		new AzureusUpnpTest().runTest(portNumber);
	}

	public static void doForceSeedingThroughPort(long port) {
		// Starts the port test object and returns; its result is handled in
		// processForcedSeedingThroughPortTest.
		new DasuPortThrottlingTest(port).start();
	}

	public static void doForceSeedingThroughPort(long port, int sleepInterval) {
		new DasuPortThrottlingTest(port, sleepInterval).start();
	}

	public static void assertToEngine(SourceType sourceType, FactTemplate fact) {
		if (DEBUG) {
			System.out.println("Asserting fact to engine " + sourceType);
		}
		RuleBasedEngine eng = getEngine(sourceType);
		// A fact for a source without an engine is dropped silently.
		if (eng != null) {
			eng.addFact(fact);
		}
	}

	// ****************************************************************************
	// ****************************Measurements********************************
	// ****************************************************************************

	protected static void processUpnpTest(long eventId) {        
		// Removing the result from the table means each id is handled once. Removing the test type
		// from dispatchedTests frees the single test slot and yields the engine the fact goes to.
		FactUpnpTestResult upnpTestResult = (FactUpnpTestResult) testResultTable.remove(eventId);
		boolean result = upnpTestResult.success;
		SourceType sourceEngine = dispatchedTests.remove(TestType.AZUREUS_UPNP);
		if (DEBUG) {
			System.out.println(" ********* UPNP TEST RESULT: " + result + " port: " + upnpTestResult.port + " ************");
		}
		// A test that reported an error is rolled back and does not count toward the limits; any
		// other outcome, successful or not, is committed.
		if (upnpTestResult.error) {
			rollbackFromTestHistory(upnpTestResult.testType);
		}
		else {
			commitToTestHistory(upnpTestResult.testType);
		}

		assertToEngine(sourceEngine, upnpTestResult);

		Statistics.getInstance().addUpnpTestResult(upnpTestResult);
	}        

	protected static void processSpeedTest(long eventId) {
		FactSpeedTestResult speedTestResult = (FactSpeedTestResult) testResultTable.remove(eventId);
		boolean result = speedTestResult.success;
		// The test slot is freed under the result's own test type, which also lets probes launch
		// again once no other speed test is listed.
		SourceType sourceEngine = dispatchedTests.remove(speedTestResult.testType);

		if (DEBUG) {
			System.out.println(" ********* SPEED TEST RESULT: " + result + 
					" dl: " + speedTestResult.downloadSpeed + 
					" " + 
					" ul: " + speedTestResult.uploadSpeed + 
					" " + 
					" time: " + new Date(speedTestResult.testTime) + 
					" " + 
					" success: " + speedTestResult.success + 
					"************");
		}
		// Only successful speed tests count toward the limits.
		if (!speedTestResult.isSuccess()) {
			rollbackFromTestHistory(speedTestResult.testType);
		}
		else {
			commitToTestHistory(speedTestResult.testType);
		}

		assertToEngine(sourceEngine, speedTestResult);

		Statistics.getInstance().addSpeedTestResult(speedTestResult);
	}

	protected static void processForcedSeedingThroughPortTest(long eventId) {        
		FactForcedSeedingThroughPortTestResult testResult = (FactForcedSeedingThroughPortTestResult) testResultTable.remove(eventId);
		boolean result = testResult.success;
		// Forced-seeding results free the test slot but touch no history, so this test type never
		// adds to the tallies.
		SourceType sourceEngine = dispatchedTests.remove(TestType.FORCE_SEEDING_THROUGH_PORT);
		if (DEBUG) {
			System.out.println(" ********* Seeding through port TEST RESULT: " + result + " ************");
		}
		assertToEngine(sourceEngine, testResult);
	}

	private static void processPing(long eventId) {
		DasuPingModuleV2 dasuPingModule = (DasuPingModuleV2) probeModules.get(ProbeType.PING);	  
		// The ping module stores results by event id. The reported address must equal the
		// dispatched destination string for the in-flight entry to be removed and the right engine
		// chosen.
		FactPingProbeResult pingResult = dasuPingModule.pingResultTable.remove(eventId);
		String ipAddressResponse = pingResult.getIp();
		SourceType sourceEngine = dispatchedEvents.remove(new Pair<ProbeType,String>(ProbeType.PING, ipAddressResponse));

		assertToEngine(sourceEngine, pingResult);
	}

	private static void processHttp(long eventId) {
		DasuHttpModule dasuHttpModule = (DasuHttpModule) probeModules.get(ProbeType.HTTP);	  
		FactHttpProbeResult httpProbeResult = dasuHttpModule.httpResultTable.remove(eventId);
		String url = httpProbeResult.url;
		// HTTP probes are tracked under their URL, scrapes under their hash and traceroutes under
		// their destination; each removal frees that destination for the next subtask.
		SourceType sourceEngine = dispatchedEvents.remove(new Pair<ProbeType,String>(ProbeType.HTTP, url));
		assertToEngine(sourceEngine, httpProbeResult);
	}

	private static void processScrape(long eventId) {
		DasuScrapeModule dasuScrapeModule = (DasuScrapeModule) probeModules.get(ProbeType.SCRAPE);	  
		FactScrapeProbeResult scrapeProbeResult = dasuScrapeModule.scrapeResultTable.remove(eventId);
		String hash = scrapeProbeResult.hash;
		SourceType sourceEngine = dispatchedEvents.remove(new Pair<ProbeType,String>(ProbeType.SCRAPE, hash));		
		assertToEngine(sourceEngine, scrapeProbeResult);
	}

	private static void processTraceRoute(long eventId) {
		DasuTraceRouteModuleV2 dasuTraceRouteModule = (DasuTraceRouteModuleV2) probeModules.get(ProbeType.TRACEROUTE);
		FactTraceResult trResult = dasuTraceRouteModule.trResultTable.remove(eventId);
		String ipAddressResponse = trResult.dest;
		SourceType sourceEngine = dispatchedEvents.remove(new Pair<ProbeType,String>(ProbeType.TRACEROUTE, ipAddressResponse));

		assertToEngine(sourceEngine, trResult);
	}

	private static void processNdt(long eventId) {
		if (DEBUG) {
			System.out.println("processNdt");
		}
		// NDT and NDT2 share one module, so one result table serves both types.
		DasuNdtModule dasuNdtModule = (DasuNdtModule) probeModules.get(ProbeType.NDT);	  
		FactNdtProbeResult ndtResult = dasuNdtModule.ndtResultTable.remove(eventId);
		String server = ndtResult.server;
		// When neither type has an entry for the reported server, the result is taken to belong to
		// a probe sent without a destination, which launchNDTProbe recorded under the empty
		// string.
		if (!dispatchedEvents.containsKey(new Pair<ProbeType,String>(ProbeType.NDT, server))
				&& !dispatchedEvents.containsKey(new Pair<ProbeType,String>(ProbeType.NDT2, server))) {
			server = "";
		}

		// NDT is tried first, and NDT2 is assumed when no NDT entry matches; a result for server S
		// with only (NDT2, S) in flight resolves to NDT2.
		ProbeType pt = ProbeType.NDT;
		if (!dispatchedEvents.containsKey(new Pair<ProbeType,String>(pt, server))) {
			pt = ProbeType.NDT2;
		} 
		SourceType sourceEngine = dispatchedEvents.remove(new Pair<ProbeType,String>(pt, server));

		if (DEBUG) {
			System.out.println("temporaryShortTermProbeHistory: " + temporaryShortTermProbeHistory);
		}
		// The pending entry was keyed by the raw address, which is null for a probe without a
		// destination, so a lookup by server name that fails is retried with null.
		if (ndtResult.failed) {
			if (!rollbackFromProbeHistory(pt, ndtResult.server))
				rollbackFromProbeHistory(pt, null);
		}
		else {
			if (!commitToProbeHistory(pt, ndtResult.server))
				commitToProbeHistory(pt, null);
		}
		if (DEBUG) {
			System.out.println("temporaryShortTermProbeHistory: " + temporaryShortTermProbeHistory);
		}

		assertToEngine(sourceEngine, ndtResult);
		
		// Lifts the pauses from launchNDTProbe whatever the outcome; torrents are restarted only
		// for NDT, the only type that stopped them.
		probeModules.get(ProbeType.HTTP).setPause(false);
		probeModules.get(ProbeType.PING).setPause(false);
		probeModules.get(ProbeType.TRACEROUTE).setPause(false);
		probeModules.get(ProbeType.SCRAPE).setPause(false);
		if (pt.equals(ProbeType.NDT))
			restartActiveTorrents();
		
	}

	// ****************************************************************************
	// ********************************* BEPLE COMMANDS  **************************
	// ****************************************************************************

	/**
	 * Fetches properties from the given server
	 * @param url URL from which to send the request
	 * @return String array containing the fetched property values
	 */
	public static String[] getPropertiesFromServer(String url) {
		// Only the values are returned, in the map's iteration order, and the property names are
		// dropped.
		HashMap<String, String> map = Main.getPropertiesFromServer(url);
		return map.values().toArray(new String[map.size()]);
	}

	public static void removeCronJob (String id, Integer[] hour, Integer[] day, String commandToExecute) {
		// Defaults the job type to CUSTOM.
		removeCronJob (id, hour, day, commandToExecute, CronjobType.CUSTOM);
	}

	public static void removeCronJob (String id, String commandToExecute, CronjobType cronjobType) {
		// A single -1 for both hour and day means every hour of every day.
		removeCronJob (id, new Integer[]{-1}, new Integer[]{-1}, commandToExecute, cronjobType);
	}

	/**
	 * A single -1 expands to all hours 0 to 23 or all days 0 to 6; hour {-1} with day {1, 3}
	 * becomes 24 hours on days 1 and 3. Sets collapse duplicates, and the scheduler is asked to
	 * remove an entry built from these values.
	 */
	private static void removeCronJob (String id, Integer[] hour, Integer[] day, String commandToExecute, CronjobType cronjobType) {
		ArrayList<Integer> hours = new ArrayList<Integer>(Arrays.asList(hour));
		ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(day));

		if (hours == null || days == null) {
			return;
		}

		if (hours.size() == 1 && hours.contains(-1)) {
			hours.clear();
			for (int i = 0; i < 24; ++i) {
				hours.add(i);
			}
		}
		if (days.size() == 1 && days.contains(-1)) {
			days.clear();
			for (int i = 0; i < 7; ++i) {
				days.add(i);
			}
		}
		CronjobEntry job = new CronjobEntry(id, new HashSet<Integer>(hours), new HashSet<Integer>(days), commandToExecute, cronjobType);
		DasuCronScheduler.getInstance().removeCronJob(job);
	}

	public static void addCronJob (String id, Integer[] hour, Integer[] day, String commandToExecute) {
		addCronJob (id, hour, day, commandToExecute, CronjobType.CUSTOM);
	}

	public static void addCronJob (String id, String commandToExecute, CronjobType cronjobType) {
		addCronJob (id, new Integer[]{-1}, new Integer[]{-1}, commandToExecute, cronjobType);
	}

	/**
	 * Expands -1 the same way as removeCronJob and registers the resulting entry with the
	 * scheduler.
	 */
	private static void addCronJob (String id, Integer[] hour, Integer[] day, String commandToExecute, CronjobType cronjobType) {
		ArrayList<Integer> hours = new ArrayList<Integer>(Arrays.asList(hour));
		ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(day));

		if (hours == null || days == null) {
			return;
		}

		if (hours.size() == 1 && hours.contains(-1)) {
			hours.clear();
			for (int i = 0; i < 24; ++i) {
				hours.add(i);
			}
		}
		if (days.size() == 1 && days.contains(-1)) {
			days.clear();
			for (int i = 0; i < 7; ++i) {
				days.add(i);
			}
		}
		CronjobEntry job = new CronjobEntry(id, new HashSet<Integer>(hours), new HashSet<Integer>(days), commandToExecute, cronjobType);
		DasuCronScheduler.getInstance().registerCronJob(job);
	}


	/**
	 * Every 3,600,000 ms all hourly tallies go back to zero, so the hourly caps count per timer
	 * period rather than over a sliding hour; a probe just before a reset and one just after it
	 * fall into different periods.
	 */
	private static void launchHourlyProbeHistoryUpdater() {
		hourlyHistoryUpdaterTimer = Main.createTimer("AMCHourlyProbeHistoryUpdaterTimer");
		hourlyHistoryUpdaterTimer.addPeriodicEvent(60*60*1000,
				new ITimerEventPerformer() {
					public void perform(ITimerEvent event) {
						for (ProbeType pt : hourlyProbeTally.keySet()) {
							hourlyProbeTally.put(pt, 0);
						}
						for (TestType tt : hourlyTestTally.keySet()) {
							hourlyTestTally.put(tt, 0);
						}
					}
				});
	}

	/**
	 * Drops entries older than the window from the front and decrements their type's tally. New
	 * entries are appended at the end, so the scan stops at the first entry still inside the
	 * window: with a 60,000 ms window, an entry 61 s old is removed and one 59 s old ends the
	 * scan.
	 */
	private static void updateProbeHistory() {
		synchronized (shortTermProbeHistory) {
			Long currTime = System.currentTimeMillis();
			Iterator<Map.Entry<Pair<ProbeType,String>,Long>> iter = shortTermProbeHistory.entrySet().iterator();
			Map.Entry<Pair<ProbeType,String>,Long> entry;
			ProbeType probetype; 
			while (iter.hasNext()) {
				entry = iter.next();
				probetype = entry.getKey().getKey();
				// remove requests older than 1 min
				if (currTime-entry.getValue() <= shortTermInterval*1000*60)
					break;
				iter.remove();
				shortTermProbeTally.put(probetype, shortTermProbeTally.get(probetype)-1);
			}
		}
	}


	/**
	 * Same expiry for tests, under the test history's monitor.
	 */
	private static void updateTestHistory() {
		synchronized (shortTermTestHistory) {
			Long currTime = System.currentTimeMillis();
			Iterator<Map.Entry<Pair<TestType,String>,Long>> iter = shortTermTestHistory.entrySet().iterator();
			Map.Entry<Pair<TestType,String>,Long> entry;
			TestType testType;

			while (iter.hasNext()) {
				entry = iter.next();
				testType = entry.getKey().getKey();
				if (DEBUG) {
					System.out.println(testType + " " + (currTime-entry.getValue())/1000000l);
				}

				// remove requests older than 1 min
				if (currTime-entry.getValue() <= shortTermInterval*1000*60)
					break;
				iter.remove();
				shortTermTestTally.put(testType, shortTermTestTally.get(testType)-1);
			}
		}
	}

	/**
	 * Counts a dispatch: the hourly count always grows by one, the short-term count only for a
	 * (type, destination) not already in the window.
	 */
	private static void appendToProbeHistory(ProbeType pt, String ipAddress, long timeStamp) {
		synchronized (shortTermProbeHistory) { 
			// A repeat to the same destination replaces its entry, which moves to the end, so the
			// short-term tally keeps counting the entries that updateProbeHistory takes off.
			if (shortTermProbeHistory.remove(new Pair<ProbeType,String>(pt, ipAddress)) == null)
				shortTermProbeTally.put(pt, shortTermProbeTally.get(pt)+1);
			shortTermProbeHistory.put(new Pair<ProbeType,String>(pt, ipAddress), System.currentTimeMillis());
			hourlyProbeTally.put(pt,hourlyProbeTally.get(pt)+1);
		}
	}

	/**
	 * Holds an NDT dispatch aside until processNdt commits or rolls it back; the tallies are
	 * untouched meanwhile.
	 */
	private static void appendToTemporaryProbeHistory(ProbeType pt, String ipAddress, long timeStamp) {
		synchronized (temporaryShortTermProbeHistory) {
			temporaryShortTermProbeHistory.put(new Pair<ProbeType,String>(pt, ipAddress), System.currentTimeMillis());
		}
	}

	/**
	 * Returns whether a pending entry existed, which lets processNdt retry with a null address.
	 */
	private static boolean rollbackFromProbeHistory(ProbeType pt, String ipAddress) {
		synchronized (temporaryShortTermProbeHistory) {
			return temporaryShortTermProbeHistory.remove(new Pair<ProbeType,String>(pt, ipAddress)) != null;
		}
	}

	/**
	 * Moves a pending entry into the real history and tallies; returns false when nothing was
	 * pending under that key.
	 */
	private static boolean commitToProbeHistory(ProbeType pt, String ipAddress) {
		Long timeStamp = null;
		synchronized (temporaryShortTermProbeHistory) {
			timeStamp = temporaryShortTermProbeHistory.remove(new Pair<ProbeType,String>(pt, ipAddress));
		}
		if (timeStamp != null) {
			appendToProbeHistory(pt, ipAddress, timeStamp);
			return true;
		}
		return false;
	}

	/**
	 * val is the test's first parameter as a string, or null when it had none.
	 */
	private static void appendToTestHistory(TestType tt, String val, long timeStamp) {
		synchronized (shortTermTestHistory) {
			// As for probes, a repeat with the same parameter replaces its entry and counts once
			// in the short term.
			if (shortTermTestHistory.remove(new Pair<TestType,String>(tt, val)) == null)
				shortTermTestTally.put(tt, shortTermTestTally.get(tt)+1);
			shortTermTestHistory.put(new Pair<TestType,String>(tt, val), timeStamp);
			hourlyTestTally.put(tt,hourlyTestTally.get(tt)+1);
		}
	}

	private static void appendToTemporaryTestHistory(TestType tt, String val, long timeStamp) {
		synchronized (temporaryShortTermTestHistory) {
			temporaryShortTermTestHistory.put(tt, new Pair<String,Long>(val, timeStamp));
		}
	}

	/**
	 * A failed test is simply forgotten, so it never counts.
	 */
	private static boolean rollbackFromTestHistory(TestType tt) {
		synchronized (temporaryShortTermTestHistory) {
			return temporaryShortTermTestHistory.remove(tt) != null;
		}
	}

	/**
	 * Commits the pending entry with the time stamp taken at launch, which later decides when it
	 * ages out of the short-term window.
	 */
	private static boolean commitToTestHistory(TestType tt) {
		Pair<String,Long> values = null;
		synchronized (temporaryShortTermTestHistory) {
			values = temporaryShortTermTestHistory.remove(tt);
		}
		if (values != null) {
			appendToTestHistory(tt, values.getKey(), values.getValue());
			return true;
		}
		return false;
	}


	/**
	 * True while any of the four Azureus speed test types is in flight; UPnP and forced seeding
	 * are not included, so probes keep running during them.
	 */
	private static boolean dispatchedSpeedTest() {
		if (dispatchedTests.size() != 0 
				&& (dispatchedTests.containsKey(TestType.AZUREUS_DL)
						|| dispatchedTests.containsKey(TestType.AZUREUS_UL)
						|| dispatchedTests.containsKey(TestType.AZUREUS_DL_ENCRYPTION)
						|| dispatchedTests.containsKey(TestType.AZUREUS_UL_ENCRYPTION)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Each log line is prefixed with the current date and time in brackets.
	 */
	public static void sendToLog(String s) {
		Main.getLogger().log("[" + new Date() + "]: " + s);
	}

	/**
	 * Stops every download that is not already stopped or stopping and remembers it, so
	 * restartActiveTorrents resumes only downloads stopped here. Both methods synchronize on the
	 * class, so a stop and a restart never interleave over activeTorrents.
	 */
	public static synchronized void stopActiveTorrents() {
		for(Download d : Main.getPluginInterface().getDownloadManager().getDownloads()) {
			if (d.getState() != Download.ST_STOPPED && d.getState() != Download.ST_STOPPING) {
				try {
					d.stop();
					// A download is remembered only when its stop succeeded.
					activeTorrents.add(d); 
				} catch (DownloadException e) {
					e.printStackTrace();
				}
			}
		}
		if (activeTorrents.size() > 0) {
			sendToLog("Temporarily stopping all (" + activeTorrents.size() + ") active torrents");
		}
	}

	public static synchronized void restartActiveTorrents() {
		if (DEBUG) {
			System.out.println("sendToLog(\"Restarting all (\" + activeTorrents.size()+ \") active torrents\"))");
		}
		if (activeTorrents.size() > 0) {
			sendToLog("Restarting all (" + activeTorrents.size() + ") active torrents");
		}
		// A download leaves the list only after its restart succeeds; one that throws stays listed
		// and is tried again on the next restart.
		for (Iterator<Download> iter = activeTorrents.iterator(); iter.hasNext(); ) {       	
			try {
				Download d = iter.next();
				d.restart();
				iter.remove(); 
			} catch (DownloadException e) {
				e.printStackTrace();
			}
		}
	}

	// ****************************************************************************
	// ********************************* STAT's ***********************************
	// ****************************************************************************
	
	public static Hashtable<String,SignalSampleV2> getHistoricSample() {
		// Returns the live table, so changes made by callers affect the stored samples.
		return historicSamples;
	}

	public static boolean historicSampleExists(String name) {
		return (historicSamples.containsKey(name));
	}

	/**
	 * Creates and adds a new sample set with the specified length
	 * @param name identifier for the set
	 * @param timeSpanType specifies timeSpan unit for the custom sample set parameter. Possible values: TimeType.{SECOND, MINUTE, HOUR, DAY}
	 * @param intervalType specifies interval unit for the custom sample set parameter. Possible values: TimeType.{SECOND, MINUTE, HOUR}
	 * @param intervalLength specifies the interval length
	 * @return true if success
	 */
	public static boolean historicSampleCreate(String name, TimeType timeSpanType, TimeType intervalType, int intervalLength) {
		// A set is created only when the name is free and the table holds fewer sets than the
		// configured maximum of log entries. The method also returns true when the name exists or
		// the table is full, and false only when the SignalSampleV2 constructor throws.
		if (!historicSampleExists(name) && 
				historicSamples.size() < DasuConfiguration.getInstance().getMaxLogEntries()) {
			try {
				historicSamples.put(name, new SignalSampleV2(name, timeSpanType, intervalType, intervalLength));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		if (DEBUG) {
			historicSamplePrint(name);
		}
		return true;
	}

	/**
	 * Always returns true, whether or not the set existed.
	 */
	public static boolean historicSampleDestroy(String name) {
		if (historicSampleExists(name)) {
			historicSamples.remove(name);
		}
		return true;
	}

	/**
	 * -1 marks a missing set; what an unknown signal returns is up to the sample's own get.
	 */
	public static float historicSampleGetValue(String name, String signalName, long timeRecorded) {
		if (historicSampleExists(name)) {			
			return historicSamples.get(name).get(signalName, timeRecorded);
		}
		return -1.f;
	}

	/**
	 * Gets the time stamp at index
	 * @param name identifier of the sample
	 * @param timeRecorded index of the time stamp. Possible values are: -1 - last, 0 to historyLength-1
	 * @return specified time stamp, or -1 if the sample does not exist
	 */
	public static long historicSampleGetTimeStamp(String name, long timeRecorded) {
		if (historicSampleExists(name)) {			
			return historicSamples.get(name).getTimeStamp(timeRecorded);
		}
		return -1L;
	}

	/**
	 * Returns false only when no set has that name.
	 */
	public static boolean historicSampleSetValue(String name, String signalName, long timeRecorded, float value, String unit) {
		if (historicSampleExists(name)) {
			historicSamples.get(name).set(signalName, timeRecorded, value, unit);
			return true;
		}
		return false;
	}
	
	public static void historicSamplePrint(String name) {
		if (historicSampleExists(name)) {			
			System.out.println(historicSamples.get(name));
		}
	}
	
	/**
	 * Values come from the sample's map for that signal, in that map's iteration order; returns
	 * null when the set does not exist.
	 */
	public static Collection<Float> historicSampleGetValues(String name, String signalName) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getValuesHash(signalName).values();				
		}
		return null;
	}

	public static Collection<Long> historicSampleGetTimeStamps(String name) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getTimeStampsHash().values();				
		}
		return null;
	}
	
	/**
	 * Passes timeRecorded and numIntervals to the sample's subset method; returns null for an
	 * unknown set.
	 */
	public static Collection<Float> historicSampleGetValuesSubsetPast(String name, String signalName, long timeRecorded, int numIntervals) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getValuesSubsetPast(signalName, timeRecorded, numIntervals);		
		}
		return null;
	}
	
	/**
	 * signalName is not passed on; only timeRecorded and numIntervals reach the sample.
	 */
	public static Collection<Long> historicSampleGetTimeStampsSubsetPast(String name, String signalName, long timeRecorded, int numIntervals) {
		if (historicSampleExists(name)) {			
			return historicSamples.get(name).getTimeStampSubsetPast(timeRecorded, numIntervals);
		}
		return null;
	}

	// ****************************************************************************
	// ********************************* VARIOUS ***********************************
	// ****************************************************************************

	public static void commitInterference(String type, Long timestamp) {
		Statistics.getInstance().commitInterference(type,timestamp);
	}

	public static void commitInterferenceEvent(String type, long timestamp, long downloadId, long droppedTo, float mean) {
		Statistics.getInstance().commitInterferenceEvent(type, timestamp, downloadId, droppedTo, mean);
	}

	public static String getNewRandomDasuUrl() {
		return DasuManager.getInstance().getNewRandomDasuUrl();
	}

	public static float getPluginVersion() {
		// The version string is parsed as a float, so "1.5" gives 1.5f; Float.parseFloat throws
		// NumberFormatException for a string it cannot parse, such as one with two dots.
		return Float.parseFloat(Main.getPluginInterface().getPluginVersion());
	}

	public static synchronized UIManager getUIManager() {
		return DasuManager.getUIManager();
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean isPause() {
		return pause;
	}

	/**
	 * A static flag shared by every instance; run stops looping once it reads false.
	 */
	public static void setActive(boolean active) {
		AMCoordinatorV2.active = active;
	}


	public static void addPopup(String msg) {
		// Uses the id "NA", a timeout of -1 and repeatable set to true.
		DasuMessageManager.getInstance().addMessage("NA", msg, -1, true);
	}

	public static void addPopup(String msg, String id, int timeout, boolean repeatable) {
		DasuMessageManager.getInstance().addMessage(id, msg, timeout, repeatable);
	}


	/**
	 * One destination taken from a ProbeTask, together with the task's source, its id and, for
	 * scrape probes, its parameter map.
	 */
	private static class ProbeSubTask {
		String ipAddress;
		SourceType sourceType;
		Integer taskId;
		/**
		 * Left null by the three-argument constructor; only the scrape branch of launchProbe reads
		 * it.
		 */
		Map params;

		private ProbeSubTask(String ipAddress, SourceType sourceType, Integer taskId) {
			this.ipAddress = ipAddress;
			this.sourceType = sourceType;
			this.taskId = taskId;
		}

		private ProbeSubTask(String ipAddress, SourceType sourceType, Integer taskId, Map params) {
			this.ipAddress = ipAddress;
			this.sourceType = sourceType;
			this.taskId = taskId;
			this.params = params;
		}
	}

}
