/*
 * Collects measurement results in in-memory caches and writes them to the database through the
 * reporter from MainGeneric. The results include pings, HTTP probes, traceroutes, tracker scrapes,
 * speed and UPnP tests, connection stats and errors. Rows refer to hosts, clients, routers and
 * URLs by database id, so each string first gets a dense local index in a static map, and that
 * index is then mapped to an id by a batch lookup or a single makeId call. A cache is committed
 * when it reaches its size limit, by flush, or by perform on each timer tick, which also clears
 * each cache after committing it. getInstance builds the single instance and its timer, and stop
 * tears them down so the next call rebuilds them.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.database.DatabaseReporter;
import edu.melvatix.dasu.drools.FactHttpProbeResult;
import edu.melvatix.dasu.drools.FactMeasurementRst;
import edu.melvatix.dasu.drools.FactNdtProbeResult;
import edu.melvatix.dasu.drools.FactScrapeProbeResult;
import edu.melvatix.dasu.drools.FactSpeedTestResult;
import edu.melvatix.dasu.drools.FactTraceResult;
import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.measurement.DasuTraceRouteModuleV2;
import edu.melvatix.dasu.measurement.TestType;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.util.HashSetCache;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

/**
 * Holds various statistics and information and either batches them to the
 * database every once in a while or acknowledges them immediately.
 */
public class Statistics implements ITimerEventPerformer {
    /**
     * Single instance made by getInstance and set back to null by stop, so the first call after
     * stop builds a fresh object with new caches and a new timer.
     */
    private static Statistics self;
    /**
     * Maps each peer address string to a dense local index, assigned as the map's size at
     * insertion: the first address gets 0, the second 1, and so on. The index, not the string, is
     * the key of peerIds, and entries are removed only by stop, so an index never changes while it
     * is in use.
     */
    protected static final HashMap<String, Integer> peerMap = new HashMap<String, Integer>();
    /**
     * Same dense index scheme for client names; peerClientIds maps these indexes to database ids.
     */
    private static final HashMap<String, Integer> peerClientMap = new HashMap<String, Integer>();
    /**
     * Same dense index scheme for router addresses, resolved into routerIds.
     */
    private static final HashMap<String, Integer> routerMap = new HashMap<String, Integer>();
    /**
     * Same dense index scheme for probed URLs, resolved into urlIds.
     */
    private static final HashMap<String, Integer> urlMap = new HashMap<String, Integer>();

    // upper bounds on the number of cached results before they are committed
    private static final int MAX_TRACE_RESULTS = 100;
    /**
     * The ping cache is committed from addPingResultDasu once it holds this many results; the
     * scrape cache is also built with this size.
     */
    private static final int MAX_PING_RESULTS = 100;
    /**
     * The tenth cached HTTP probe triggers a commit.
     */
    private static final int MAX_HTTP_RESULTS = 10;
    /**
     * A limit of 1 makes every added speed or UPnP test result commit at once.
     */
    private static final int MAX_TEST_RESULTS = 1;
    private static final int MAX_RSTSTAT_RESULTS = 50;
    private static final int MAX_RPCSTAT_RESULTS = 100;
    /**
     * Timer period in milliseconds, derived from the configured seconds; for example a setting of
     * 300 seconds gives 300000.
     */
    private final long UPDATE_INTERVAL;
    /**
     * Gates most console tracing; the makeId messages in several commit methods print regardless
     * of it.
     */
    private boolean DEBUG = false;

    /**
     * Created empty by the constructor and cleared by stop; getEdgeSet and getNumEdges expose it.
     */
    private static HashSet<String> edges;
    /**
     * Pending pings, committed at MAX_PING_RESULTS, by flush or by the timer.
     */
    private static HashSetCache<PingResultDasu> pingResultsDasu;
    /**
     * Pending HTTP probe results, whose URLs are indexed in urlMap by addUrl.
     */
    private static HashSetCache<FactHttpProbeResult> httpResultsDasu;
    private static HashSetCache<FactSpeedTestResult> speedTestResults;
    private static HashSetCache<FactUpnpTestResult> upnpTestResults;
    private static HashSetCache<RSTStat> RSTStatResults;
    private static HashSetCache<RemotePeerConnectionStat> RpcStatResults;
    /**
     * Pending transfer events; their source, dest and current fields are peerMap indexes. Only
     * flush commits them, through commitDataTransfers.
     */
    private static LinkedList<DataTransferEvent> dataTransferResults;
    /**
     * Every peer address registered through addPeer or addPeerForLookup; this class only fills and
     * clears it.
     */
    private static HashSet<String> peers;
    /**
     * Pending traces; their routers and destination are registered for lookup when they are added.
     */
    private static HashSetCache<FactTraceResult> traceResults;
    private static HashSetCache<FactScrapeProbeResult> scrapeResults;
    /**
     * Handed out live by getEdgeRtts.
     */
    private static HashMap<String, Pair<String, Double>> edgePings = new HashMap<String, Pair<String, Double>>();
    /**
     * Reporter cached on first use. While it is still null, most methods also check canConnect and
     * the send setting, so those checks run only until some method sets it.
     */
    private static DatabaseReporter db = null;
    /**
     * Recreated by the constructor when stop has set it to null.
     */
    private static Random r = new Random();
    /**
     * Local peerMap index to database id. The paths here that check makeId's result store an id
     * only when it is not -1.
     */
    private static HashMap<Integer, Integer> peerIds;
    private static HashMap<Integer, Integer> peerClientIds;
    /**
     * Local routerMap index to database id, filled by the batch and by reportTraces.
     */
    private static HashMap<Integer, Integer> routerIds;
    private static HashMap<Integer, Integer> urlIds;
    /**
     * Pending exceptions, sent one at a time by commitErrors.
     */
    private HashSetCache<Exception> errors;
    /**
     * Last value computed by getSelfId; -1 until it is first called.
     */
    private int selfId = -1;
    private ITimer timer;
    /**
     * Set to true while commitDataTransfers works through the transfer list and back to false when
     * it finishes.
     */
    private Boolean isDumpingStats = false;

    /**
     * Builds every cache and id map and registers this object with a new timer, so perform starts
     * firing every UPDATE_INTERVAL milliseconds as soon as the instance exists. The static caches
     * are replaced on each construction, so an instance rebuilt after stop starts with empty
     * caches.
     */
    private Statistics() {
        if (r == null) {
            r = new Random();
        }
        edges = new HashSet<String>();
        peers = new HashSet<String>();
        traceResults = new HashSetCache<FactTraceResult>(MAX_TRACE_RESULTS);
        pingResultsDasu = new HashSetCache<PingResultDasu>(MAX_PING_RESULTS);
        scrapeResults = new HashSetCache<FactScrapeProbeResult>(MAX_PING_RESULTS);
        httpResultsDasu = new HashSetCache<FactHttpProbeResult>(MAX_HTTP_RESULTS);
        speedTestResults = new HashSetCache<FactSpeedTestResult>(MAX_TEST_RESULTS);
        upnpTestResults = new HashSetCache<FactUpnpTestResult>(MAX_TEST_RESULTS);
        RSTStatResults = new HashSetCache<RSTStat>(MAX_RSTSTAT_RESULTS);
        RpcStatResults = new HashSetCache<RemotePeerConnectionStat>(MAX_RPCSTAT_RESULTS);

        peerIds = new HashMap<Integer, Integer>();
        routerIds = new HashMap<Integer, Integer>();
        peerClientIds = new HashMap<Integer, Integer>();
        urlIds = new HashMap<Integer, Integer>();
        errors = new HashSetCache<Exception>();
        // Must be set before addPeriodicEvent below reads it as the period.
        UPDATE_INTERVAL = DasuConfiguration.getInstance().getDbUpdateFreqSec() * 1000;
        this.timer = MainGeneric.createTimer("OnoStatistics");

        this.timer.addPeriodicEvent(this.UPDATE_INTERVAL, this);
        dataTransferResults = new LinkedList<DataTransferEvent>();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and therefore only one
     * periodic timer.
     */
    public synchronized static Statistics getInstance() {
        if (self == null) {
            self = new Statistics();
        }
        return self;
    }

    /*
     * Adds an identifier for a client
     */
    private boolean addPeerClient(String peerClient) {
        // The connectivity check runs only while db is still null, that is on the first call to
        // any method that sets it; later calls go straight to the lookup.
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect()) {
                return false;
            }
        }
        synchronized (peerClientMap) {
            // A new name gets the next dense index; for example the third distinct name gets 2.
            if (peerClientMap.get(peerClient) == null)
                peerClientMap.put(peerClient, peerClientMap.size());
            int p = peerClientMap.get(peerClient).intValue();
            // A database round trip happens only for an index with no cached id. A failed makeId
            // returns -1 here, and the index stays without an id so that a later call or batch can
            // try again.
            if (!peerClientIds.containsKey(p)) {
                MainGeneric.getReporter().connect();
                int peerClientId = MainGeneric.getReporter().makeId("peerclients", "name", peerClient);
                MainGeneric.getReporter().disconnect();
                if (peerClientId == -1) {
                    return false;
                }
                peerClientIds.put(p, peerClientId);
            }
            return true;
        }
    }

    /*
     * Adds a unique identifier for a peer
     */
    protected boolean addPeer(String peer) {
        // Returns false without making an index when the first call finds that the reporter cannot
        // connect.
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect()) {
                return false;
            }
        }
        synchronized (peerMap) {
            if (peerMap.get(peer) == null) {
                peerMap.put(peer, peerMap.size());
            }
            int p = peerMap.get(peer).intValue();
            // Unlike addPeerForLookup, this resolves the id at once, wrapping makeId in its own
            // connect and disconnect.
            if (!peerIds.containsKey(p)) {
                MainGeneric.getReporter().connect();
                int peerId = MainGeneric.getReporter().makeId("peerips", "ip", peer);
                MainGeneric.getReporter().disconnect();
                if (peerId == -1) {
                    return false;
                }
                peerIds.put(p, peerId);
            }
        }
        // The return value tells whether the database id is known, also for an address already
        // in the peers set.
        peers.add(peer);
        return true;
    }

    /*
     * Add a unique URL id
     */
    private boolean addUrl(String url) {
        // Gives a URL its index and, when possible, its database id, so that commitHttpDasu mostly
        // finds the id already cached.
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect()) {
                return false;
            }
        }
        synchronized (urlMap) {
            if (urlMap.get(url) == null) {
                urlMap.put(url, urlMap.size());
            }
            int p = urlMap.get(url).intValue();
            // Same round trip rule as for peers: makeId runs only for an uncached index, and -1
            // leaves the index uncached.
            if (!urlIds.containsKey(p)) {
                MainGeneric.getReporter().connect();
                int urlId = MainGeneric.getReporter().makeId("urlids", "url", url);
                MainGeneric.getReporter().disconnect();
                if (urlId == -1) {
                    return false;
                }
                urlIds.put(p, urlId);
            }
            return true;
        }
    }

    /**
     * Reverse lookup from a local index back to its string, by a linear scan of the map under the
     * map's lock. Returns null when no key has that index, for example after stop has cleared the
     * map.
     */
    private String getString(HashMap<String, Integer> map, int index) {
        synchronized (map) {
            for (Map.Entry<String, Integer> e : map.entrySet()) {
                if (e.getValue().equals(index)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    /**
     * Counts the entries of the edge set built in the constructor.
     */
    public int getNumEdges() {
        return edges.size();
    }

    /**
     * Returns the live set, not a copy, so changes made by a caller show up here.
     */
    public HashSet<String> getEdgeSet() {
        return edges;
    }

    /*
     * Commits all cached results to the database when statistics are recorded
     * and sent to the database.
     */
    public void flush() {
        // Nothing is written unless stats are both recorded and sent; the disconnect at the end
        // runs either way.
        if (DasuConfiguration.getInstance().isRecordStats() && DasuConfiguration.getInstance().isSendToDatabase()) {
            // The extended connection is switched on around the whole series of commits and
            // switched off after it.
            MainGeneric.getReporter().setExtendedConnection(true);
            // Resolves all pending ids in bulk first, so the commits below mostly find their ids
            // cached instead of calling makeId one at a time.
            batchProcessIds();
            commitPingsDasu();
            commitHttpDasu();
            // The only caller of commitDataTransfers, so transfer events are written only when
            // flush runs.
            commitDataTransfers();
            commitUpnpTest();
            commitSpeedTest();
            commitRSTStat();
            commitRemotePeerConnections();
            reportTraces();
            reportScrapes();
            commitErrors();

            MainGeneric.getReporter().setExtendedConnection(false);
        }
        MainGeneric.getReporter().disconnect();
    }

    /**
     * Caches one ping and commits the batch once the cache reaches its limit.
     */
    public void addPingResultDasu(String sourceIp, String destIp, Double rtt, long timeInMillis, int destType,
            int taskId) {
        PingResultDasu pr = new PingResultDasu(sourceIp, destIp, rtt, timeInMillis, destType, taskId);
        // The source, and a destination that is a peer (destType 1), get a local index, so the
        // batch lookup resolves their ids before the commit.
        addPeerForLookup(sourceIp);
        if (destType == 1)
            addPeerForLookup(destIp);
        if (DEBUG)
            System.out.println("AddPingResultDasu destIp: " + destIp + " sourceIp: " + sourceIp + " rtt: " + rtt
                    + " time: " + timeInMillis + ";" + " destType: " + destType + ";" + "taskId: " + taskId);
        // The result is added, and the size is then checked under a second lock. The hundredth
        // cached ping calls commitPingsDasu on this thread, which takes the same reentrant lock
        // again.
        synchronized (pingResultsDasu) {
            pingResultsDasu.add(pr);
        }
        synchronized (pingResultsDasu) {
            if (pingResultsDasu.size() >= MAX_PING_RESULTS) {
                commitPingsDasu();
            }
        }
    }

    /**
     * Caches one HTTP probe result after registering its URL.
     */
    public void addHttpResultDasu(FactHttpProbeResult httpResult) {
        if (DEBUG)
            System.out.println("AddHttpResultDasu url: " + httpResult.url + " httpResult.downloadDuration: "
                    + httpResult.downloadDuration + " httpResult.time: " + httpResult.time + ";" + " downloadSpeed: "
                    + httpResult.downloadSpeed + ";" + "noBytes: " + httpResult.noBytes + ";" + "taskId: "
                    + httpResult.taskId);
        // Registers the URL before caching, because commitHttpDasu reads its index with
        // urlMap.get.
        addUrl(httpResult.url);
        synchronized (httpResultsDasu) {
            httpResultsDasu.add(httpResult);
        }
        synchronized (httpResultsDasu) {
            if (httpResultsDasu.size() >= MAX_HTTP_RESULTS) {
                commitHttpDasu();
            }
        }
    }

    /**
     * Hands the result straight to commitNdtDasu; these results are never cached.
     */
    public void addNdtResultDasu(FactNdtProbeResult ndtResult) {
        commitNdtDasu(ndtResult);
    }

    /*
     * Records a speed test result and commits it to the database right away
     */
    public void addSpeedTestResult(FactSpeedTestResult result) {

        if (DEBUG)
            System.out.println("AddSpeedTestResult  dl: " + result.downloadSpeed + " " + " ul: " + result.uploadSpeed
                    + " " + " time: " + new Date(result.testTime) + " " + " success: " + result.success
                    + "************");
        synchronized (speedTestResults) {
            speedTestResults.add(result);
            // With a limit of 1 this commits on every call, while this thread still holds the
            // cache's lock.
            if (speedTestResults.size() >= MAX_TEST_RESULTS) {
                commitSpeedTest();
            }
        }
    }

    /*
     * Record and commit the results of the UPnP test
     */
    public void addUpnpTestResult(FactUpnpTestResult result) {
        if (DEBUG)
            System.out.println("UpnpTestResult  port: " + result.port + " " + " protocol: " + result.protocol + " "
                    + " time: " + new Date(result.testTime) + " " + " success: " + result.success + "************");
        synchronized (upnpTestResults) {
            upnpTestResults.add(result);
        }
        // As with speed tests, a limit of 1 makes every result commit right away.
        synchronized (upnpTestResults) {
            if (upnpTestResults.size() >= MAX_TEST_RESULTS) {
                commitUpnpTest();
            }
        }
    }

    /*
     * Record RST vs download rate
     */
    public void addRSTStatResult(RSTStat result) {
        if (DEBUG)
            System.out.println("addConnectionReset  did: " + result.downloadId + " " + " numRst: " + result.numRst
                    + " " + " time: " + new Date(result.timeRecorded) + " " + " PeerIp: " + result.peerIp
                    + "************");
        // Only the local index is made here; the database id is resolved later, by the batch or by
        // commitRSTStat.
        synchronized (peerMap) {
            if (!peerMap.containsKey(result.peerIp)) {
                peerMap.put(result.peerIp, peerMap.size());
            }
        }
        synchronized (RSTStatResults) {
            RSTStatResults.add(result);
        }
        // The download's RST fact is made at its first stat and updated in the engine at each.
        FactMeasurementRst rstFact = DasuManager.rstFactMap.get(result.downloadId);
        if (rstFact == null) {
            rstFact = new FactMeasurementRst(result);
            DasuManager.rstFactMap.put(result.downloadId, rstFact);
        } else {
            rstFact.addEntry(result);
        }
        // The fact goes to the engine only when an engine exists; the map entry is kept either
        // way.
        if (DasuManager.engine != null) {
            DasuManager.engine.addFact(rstFact);
        }
        synchronized (RSTStatResults) {
            // Fifty cached stats trigger a commit.
            if (RSTStatResults.size() >= MAX_RSTSTAT_RESULTS) {
                commitRSTStat();
            }
        }
    }

    /*
     * Add remote peer connection stat
     */
    public void addRpcStatResult(RemotePeerConnectionStat result) {
        if (DEBUG)
            System.out.println("addRemoteConnection  did: " + " " + " time: " + new Date(result.timeRecorded) + " "
                    + " PeerIp: " + result.peerIp + "************");
        // Index only, as for RST stats; commitRemotePeerConnections resolves the id.
        synchronized (peerMap) {
            if (!peerMap.containsKey(result.peerIp)) {
                peerMap.put(result.peerIp, peerMap.size());
            }
        }
        synchronized (RpcStatResults) {
            RpcStatResults.add(result);
        }
        synchronized (RpcStatResults) {
            // A hundred cached stats trigger a commit.
            if (RpcStatResults.size() >= MAX_RPCSTAT_RESULTS) {
                commitRemotePeerConnections();
            }
        }
    }

    /*
     * Add a scrape test result
     */
    public void addScrapeResult(FactScrapeProbeResult result) {
        if (DEBUG)
            System.out.println("addScrapeResult  type " + result.type + " time: " + new Date(result.time) + " "
                    + " numLeechers: " + result.getNumLeechers() + " numSeeders: " + result.getNumSeeds()
                    + "************");
        synchronized (scrapeResults) {
            // The size is checked before adding. For example, with 101 scrapes cached the next
            // call reports first and then adds, so the cache only gets past 101 if reporting
            // fails.
            if (scrapeResults.size() > MAX_TRACE_RESULTS)
                reportScrapes();
            scrapeResults.add(result);
        }
    }

    /*
     * Submits the tracker scrape data to the db
     */
    public void reportScrapes() {
        if (DEBUG)
            System.out.println("reportScrapesDasu()");
        if (db == null) {
            db = MainGeneric.getReporter();
        }

        // Returns before touching the cache when the reporter cannot connect or sending is off, so
        // every scrape stays cached.
        if (!MainGeneric.getReporter().connect() || !DasuConfiguration.getInstance().isSendToDatabase())
            return;
        FactScrapeProbeResult scrape = null;
        // Each pass takes one scrape out under the lock and does the database work outside it, so
        // other threads can keep adding in the meantime.
        while (scrapeResults.size() > 0) {
            synchronized (scrapeResults) {
                Iterator<FactScrapeProbeResult> it = scrapeResults.iterator();
                scrape = it.next();
                it.remove();
            }
            // Registering every address first lets the batch inside updateIdMap resolve them
            // together, so the per address loop below mostly hits peerIds.
            for (String ip : scrape.getIps())
                this.addPeerForLookup(ip);
            // Called once per scrape, so every pass also runs a full batch lookup over all four
            // maps.
            int myId = updateIdMap();

            // Without this host's id nothing can be written. The scrape just taken out is put
            // back and stays cached with the rest.
            if (myId == -1) {
                scrapeResults.add(scrape);
                break;
            }

            synchronized (MainGeneric.getReporter()) {
                long entryId;
                // The address count passed is the size of the ip list, which also bounds the row
                // loop below.
                entryId = MainGeneric.getReporter().insertScrapeEntry(scrape.type, myId, scrape.tracker, scrape.hash,
                        scrape.getIps().size(), scrape.numSeeds, scrape.numLeechers, scrape.taskId, scrape.time);

                if (entryId > -1) {// If success
                    // Add scrape data to table
                    for (int i = 0; i < scrape.getIps().size(); i++) {
                        int peerid = -1;
                        String ip = scrape.getIps().get(i);
                        // addPeer makes the index when it is missing, so the get below finds one.
                        // An address whose id cannot be made is skipped with continue: its row is
                        // left out, and the rest of the scrape is still written.
                        this.addPeer(ip);

                        int peerIndex = peerMap.get(ip);
                        if (!peerIds.containsKey(peerIndex)) {
                            peerid = MainGeneric.getReporter().makeId("peerips", "ip", getString(peerMap, peerIndex));
                            if (peerid == -1) {
                                continue;
                            }
                            peerIds.put(peerIndex, peerid);
                        } else {
                            peerid = peerIds.get(peerIndex);
                        }
                        MainGeneric.getReporter().insertScrapeEntryData(entryId, peerid, scrape.getPorts().get(i),
                                scrape.getUdpPorts().get(i));
                    }
                } else {// Push back on the cache
                    // A failed entry insert puts the scrape back and stops the loop, leaving it
                    // and the remaining scrapes for the next call.
                    scrapeResults.add(scrape);
                    break;
                }
            }

        }

        MainGeneric.getReporter().disconnect();
    }

    /*
     * Transfers whose ids cannot be resolved are skipped. Otherwise the data is
     * pushed to the database and removed from the transient list.
     */
    private void commitDataTransfers() {
        // These hold the last resolved ids; each one is set for every event before it is used, or
        // the event is skipped.
        int sourceId = -1;
        int destId = -1;
        int currentId = -1;

        synchronized (isDumpingStats) {
            isDumpingStats = true;

            if (db == null)
                db = MainGeneric.getReporter();
            // A failed connect returns at once and leaves every event queued.
            if (!MainGeneric.getReporter().connect())
                return;

            LinkedList<DataTransferEvent> dtesToRemove = new LinkedList<DataTransferEvent>();

            // Copied so that the database loop works on a snapshot; events added in the meantime
            // wait for the next flush.
            LinkedList<DataTransferEvent> localCopy = new LinkedList<DataTransferEvent>();
            for (int i = 0; i < dataTransferResults.size(); i++) {
                localCopy.add(dataTransferResults.get(i));
            }

            // flush has already run the batch, and this second call picks up indexes added since
            // then.
            batchProcessIds();
            for (DataTransferEvent dte : localCopy) {
                // Source, dest and current are peerMap indexes, turned back into address strings
                // by getString when makeId is needed. An event with any unresolved id is skipped
                // and stays in the list.
                if (!peerIds.containsKey(dte.source)) {
                    System.out.println("commitDataTransfers(): makeId()");
                    sourceId = MainGeneric.getReporter().makeId("peerips", "ip", getString(peerMap, dte.source));
                    if (sourceId == -1) {
                        continue;
                    }
                    peerIds.put(dte.source, sourceId);
                } else {
                    sourceId = peerIds.get(dte.source);
                }
                if (!peerIds.containsKey(dte.dest)) {
                    destId = MainGeneric.getReporter().makeId("peerips", "ip", getString(peerMap, dte.dest));
                    if (destId == -1) {
                        continue;
                    }
                    peerIds.put(dte.dest, destId);
                } else {
                    destId = peerIds.get(dte.dest);
                }
                if (!peerIds.containsKey(dte.current)) {
                    currentId = MainGeneric.getReporter().makeId("peerips", "ip", getString(peerMap, dte.current));
                    if (currentId == -1) {
                        continue;
                    }
                    peerIds.put(dte.current, currentId);
                } else {
                    currentId = peerIds.get(dte.current);
                }
                // An event leaves the list when its insert succeeds or when the insert throws; an
                // event whose insert returns false stays queued for the next flush.
                try {
                    if (MainGeneric.getReporter().insertDataTransferResult(dte.time, dte.experimentId, dte.type,
                            dte.size, sourceId, destId, currentId, dte.raceResultPrimary, dte.raceResultSecondary)) {
                        dtesToRemove.add(dte);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dtesToRemove.add(dte);
                }
            }
            // Each removal takes the list's lock, which stop also takes before clearing the list.
            for (DataTransferEvent dte : dtesToRemove) {
                synchronized (dataTransferResults) {
                    dataTransferResults.remove(dte);
                }
            }
            MainGeneric.getReporter().disconnect();

            isDumpingStats = false;
        }
    }

    private void commitPingsDasu() {
        if (DEBUG)
            System.out.println("commitPingsDasu()");
        // As in the other commits, canConnect and the send setting are checked only on the first
        // call, while db is null.
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        // Rows accepted by the database are collected here and removed only after the loop has
        // finished.
        LinkedList<PingResultDasu> pingsToRemove = new LinkedList<PingResultDasu>();
        // The cache's lock is held for the whole database loop, so threads adding pings wait until
        // it ends.
        synchronized (pingResultsDasu) {
            for (PingResultDasu p : pingResultsDasu) {
                if (db == null)
                    db = MainGeneric.getReporter();
                // The source id is resolved on demand here, the destination id too while the batch
                // has not cached it yet.
                if (!peerIds.containsKey(peerMap.get(p.sourceIp))) {
                    // The source index was made by addPeerForLookup in addPingResultDasu, so
                    // peerMap.get finds it here.
                    if (DEBUG)
                        System.out.println("commitPingDasu: makeId()");
                    p.sourceId = MainGeneric.getReporter().makeId("peerips", "ip", p.sourceIp);
                    if (p.sourceId == -1) {
                        // A source that cannot be resolved ends the method at once.
                        return;
                    }
                    peerIds.put(peerMap.get(p.sourceIp), p.sourceId);
                }
                p.sourceId = peerIds.get(peerMap.get(p.sourceIp));
                // Only a destType of 1 takes its destination id from peerIds, or from makeId while
                // it is not cached yet. Other types keep the destId the result already carries.
                if (p.destType == 1) {
                    // A destination resolved by makeId on this line is not stored in peerIds, so
                    // the next pass looks it up again unless the batch has cached it by then.
                    Integer destId = peerIds.get(peerMap.get(p.destIp));
                    p.destId = destId == null ? MainGeneric.getReporter().makeId("peerips", "ip", p.destIp) : destId;
                }
                // Only a pair with both ids known is inserted; any other row stays cached until it
                // resolves or perform clears the cache.
                if (p.destId != -1 && p.sourceId != -1) {
                    if (MainGeneric.getReporter().insertPingResultDasu(p.sourceId, p.destId, p.rtt, p.time, p.destType,
                            p.taskId)) {
                        pingsToRemove.add(p);
                    }
                }
            }
        }
        synchronized (pingResultsDasu) {
            pingResultsDasu.removeAll(pingsToRemove);
        }
        MainGeneric.getReporter().disconnect();
    }

    /**
     * Resolves a uuid through makeId with no local index or caching, so every call is a database
     * lookup.
     */
    public int makeUUIDid(String uuid) {
        return MainGeneric.getReporter().makeId("uuids", "uuid", uuid);

    }

    private void commitHttpDasu() {
        if (DEBUG)
            System.out.println("commitHttpDasu()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        LinkedList<FactHttpProbeResult> httpsToRemove = new LinkedList<FactHttpProbeResult>();
        // This host's id is fetched before any row is read, since every HTTP row is written under
        // it; without it the whole cache stays for later.
        int myId = updateIdMap();
        if (myId == -1) {
            return;
        }
        synchronized (httpResultsDasu) {
            for (FactHttpProbeResult h : httpResultsDasu) {
                if (db == null)
                    db = MainGeneric.getReporter();
                int urlId = -1;
                // urlMap.get gives the index made by addUrl. A URL whose id cannot be made is
                // skipped with continue and stays cached.
                if (!urlIds.containsKey(urlMap.get(h.url))) {
                    System.out.println("commitHttpDasu: makeId()");
                    urlId = MainGeneric.getReporter().makeId("urlids", "url", h.url);
                    if (urlId == -1) {
                        continue;
                    }
                    urlIds.put(urlMap.get(h.url), urlId);
                } else {
                    urlId = urlIds.get(urlMap.get(h.url));
                }
                if (MainGeneric.getReporter().insertHttpResultDasu(myId, urlId, h.downloadDuration, h.downloadSpeed,
                        h.time, h.noBytes, h.taskId)) {
                    httpsToRemove.add(h);
                }
            }
        }
        synchronized (httpResultsDasu) {
            httpResultsDasu.removeAll(httpsToRemove);
        }
        MainGeneric.getReporter().disconnect();
    }

    /*
     * Committed immediately.
     */
    public void commitNdtDasu(FactNdtProbeResult ndt) {
        if (DEBUG)
            System.out.println("commitNdtDasu()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }

        // Without this host's id the result is dropped, because these results are never cached.
        int myId = updateIdMap();
        if (myId == -1) {
            return;
        }

        // Booleans go in as 0 or 1 through boolToInt; every other field is passed unchanged.
        MainGeneric
                .getReporter()
                .insertNdtResultDasu(myId, ndt.osName, ndt.osArch, ndt.osVer, ndt.interfaceName, ndt.javaVer,
                        ndt.server, ndt.c2sRate, ndt.s2cRate, ndt.mylink, ndt.mismatch, ndt.avgrtt, ndt.packetSize,
                        ndt.connectionStalledTimes, ndt.connectionIdlePercentage, boolToInt(ndt.c2sPacketQueuing),
                        boolToInt(ndt.s2cPacketQueuing), ndt.s2cThroughputPacketQueueingDetectedPercentage,
                        ndt.connectionReceiverLimitedPercentage, ndt.connectionSenderLimitedPercentage,
                        ndt.connectionNetworkLimitedPercentage, boolToInt(ndt.RFC2018), boolToInt(ndt.RFC896),
                        boolToInt(ndt.RFC3168), boolToInt(ndt.RFC1323TimeStamping), boolToInt(ndt.RFC1323WindowScaling),
                        ndt.serverScalingFactor, ndt.clientScalingFactor, boolToInt(ndt.serverBehindFirewall),
                        boolToInt(ndt.clientBehindFirewall), ndt.theoreticalNetworkLimit, ndt.serverBuffer,
                        ndt.serverThroughputLimit, ndt.clientBuffer, ndt.clientThroughputLimit, ndt.time,
                        boolToInt(ndt.failed), ndt.errorMsg, ndt.c2sRateNetstat, ndt.s2cRateNetstat,
                        ndt.networkFlowControlThroughputLimit, boolToInt(ndt.congestion), ndt.congestionSignals,
                        ndt.fastRetransmit, ndt.timeouts);

        MainGeneric.getReporter().disconnect();
    }

    /*
     * Commits the cached speed test results to the database
     */
    public void commitSpeedTest() {
        if (DEBUG)
            System.out.println("commitSpeedTest()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        LinkedList<FactSpeedTestResult> speedTestsToRemove = new LinkedList<FactSpeedTestResult>();
        int myId = updateIdMap();
        if (myId == -1) {
            return;
        }
        synchronized (speedTestResults) {
            for (FactSpeedTestResult s : speedTestResults) {
                if (db == null)
                    db = MainGeneric.getReporter();
                // A failed test is marked for removal without being written, so it leaves the
                // cache on this pass.
                if (!s.isSuccess()) {
                    speedTestsToRemove.add(s); // don't record speedtests that
                                               // failed
                    continue;
                }
                // The encryption flag goes in as 0 or 1, and the test type as 'd' or 'u'.
                if (MainGeneric.getReporter().insertSpeedTestResult(myId, s.testTime, s.downloadSpeed, s.uploadSpeed,
                        boolToInt(s.encryption), testTypeToChar(s.testType), s.downloadSpeedNetstat,
                        s.uploadSpeedNetstat))
                    speedTestsToRemove.add(s);
            }
        }
        synchronized (speedTestResults) {
            speedTestResults.removeAll(speedTestsToRemove);
        }
        MainGeneric.getReporter().disconnect();
    }

    // encodes a test type in a char: 'd' for download tests, 'u' otherwise
    private char testTypeToChar(TestType testType) {
        // Defaults to 'u', and only the two download test types give 'd'. compareTo on an enum
        // returns 0 only for the same constant, so these are equality tests, and a null testType
        // throws a NullPointerException.
        char ret = 'u';

        if (testType.compareTo(TestType.AZUREUS_DL) == 0 || testType.compareTo(TestType.AZUREUS_DL_ENCRYPTION) == 0) {
            ret = 'd';
        }

        return ret;
    }

    /**
     * Returns this host's database id for the current public address, or -1; the commit methods
     * use it as the owner of each row they write.
     */
    public int updateIdMap() {
        String myIp = Main.getPublicIpAddress();
        // The public address gets a local index first, so its id is never cached under null.
        addPeerForLookup(myIp);
        // Runs the full batch over all four maps, not only for the public address, so this also
        // resolves every pending peer, client, router and URL.
        batchProcessIds();
        int myId = -1;

        // When the batch did not resolve the public address, makeId is called directly.
        if (!peerIds.containsKey(peerMap.get(myIp))) {
            System.out.println("updateIdMap: makeId()");
            // A failed lookup returns -1 and caches nothing, so the next call tries again.
            myId = MainGeneric.getReporter().makeId("peerips", "ip", myIp);
            if (myId != -1) {
                peerIds.put(peerMap.get(myIp), myId);
            }
        } else {
            myId = peerIds.get(peerMap.get(myIp));
        }
        return myId;
    }

    /*
     * Upnp test: insert into the db
     */
    public void commitUpnpTest() {
        if (DEBUG)
            System.out.println("commitUpnpTest()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        LinkedList<FactUpnpTestResult> upnpTestsToRemove = new LinkedList<FactUpnpTestResult>();
        // Every UPnP row is written under this host's id, so without it the cache is kept as it
        // is.
        int myId = updateIdMap();
        if (myId == -1) {
            return;
        }
        synchronized (upnpTestResults) {
            for (FactUpnpTestResult u : upnpTestResults) {
                if (db == null)
                    db = MainGeneric.getReporter();
                // The success flag goes in as 0 or 1; accepted rows are removed after the loop.
                if (MainGeneric.getReporter().insertUpnpTestResult(myId, u.testTime, u.port, u.protocol,
                        boolToInt(u.success))) {
                    upnpTestsToRemove.add(u);
                }
            }
        }
        synchronized (upnpTestResults) {
            upnpTestResults.removeAll(upnpTestsToRemove);
        }
        MainGeneric.getReporter().disconnect();
    }

    /*
     * Converts boolean value to int 
     * @param b
     * @return 0 if b is false 1 if b is true
     */
    private int boolToInt(boolean b) {
        // Used to turn every boolean column into 0 or 1 before it goes to the reporter.
        return b ? 1 : 0;
    }

    /*
     * Insert into the db peer rst stats
     */
    private void commitRSTStat() {
        if (DEBUG)
            System.out.println("commitRSTStat()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        LinkedList<RSTStat> RSTStatsToRemove = new LinkedList<RSTStat>();
        // As for UPnP results, no row is read until this host's id is known.
        int myId = updateIdMap();
        if (myId == -1) {
            return;
        }
        synchronized (RSTStatResults) {
            // The loop variable r hides the static Random field for the length of this loop.
            for (RSTStat r : RSTStatResults) {
                if (db == null)
                    db = MainGeneric.getReporter();
                int peerId = -1;
                // The peer index was made by addRSTStatResult. A peer whose id cannot be made ends
                // the method.
                if (!peerIds.containsKey(peerMap.get(r.peerIp))) {
                    System.out.println("commitRSTStat: makeId()");
                    peerId = MainGeneric.getReporter().makeId("peerips", "ip", r.peerIp);
                    if (peerId == -1) {
                        return;
                    }
                    peerIds.put(peerMap.get(r.peerIp), peerId);
                }
                peerId = peerIds.get(peerMap.get(r.peerIp));
                // The seed flags go in as 0 or 1; an accepted row is queued for removal.
                if (MainGeneric.getReporter().insertRSTStat(peerId, myId, r.downloadId, r.numRst, r.timeRecorded,
                        r.type, r.port, r.bitTorrentClient, r.source, boolToInt(r.isSeed), boolToInt(r.amSeed),
                        r.numSeeds, r.numPeers, r.encryption)) {
                    RSTStatsToRemove.add(r);
                }
            }
        }
        synchronized (RSTStatResults) {
            RSTStatResults.removeAll(RSTStatsToRemove);
        }
        MainGeneric.getReporter().disconnect();
    }

    /*
     * Insert into the db remote peer connection stats
     */
    private void commitRemotePeerConnections() {
        if (DEBUG)
            System.out.println("commitRemotePeerConnections()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        LinkedList<RemotePeerConnectionStat> RemotePeerRemove = new LinkedList<RemotePeerConnectionStat>();
        int myId = updateIdMap();
        if (myId == -1) {
            return;
        }
        synchronized (RpcStatResults) {
            for (RemotePeerConnectionStat r : RpcStatResults) {
                if (db == null)
                    db = MainGeneric.getReporter();
                int peerId = -1;
                // The peer index was made by addRpcStatResult. A peer whose id cannot be made ends
                // the method, as in commitRSTStat.
                if (!peerIds.containsKey(peerMap.get(r.peerIp))) {
                    System.out.println("commitRemotePeer: makeId()");
                    peerId = MainGeneric.getReporter().makeId("peerips", "ip", r.peerIp);
                    if (peerId == -1) {
                        return;
                    }
                    peerIds.put(peerMap.get(r.peerIp), peerId);
                }
                peerId = peerIds.get(peerMap.get(r.peerIp));
                // Same column mapping as the RST stat insert, without the download id, RST count
                // and source fields.
                if (MainGeneric.getReporter().insertRemotePeerConnectionStat(peerId, myId, r.timeRecorded, r.type,
                        r.port, r.bitTorrentClient, boolToInt(r.isSeed), boolToInt(r.amSeed), r.numSeeds, r.numPeers,
                        r.encryption)) {
                    RemotePeerRemove.add(r);
                }
            }
        }
        synchronized (RpcStatResults) {
            RpcStatResults.removeAll(RemotePeerRemove);
        }
        MainGeneric.getReporter().disconnect();
    }

    /*
     * Periodically commits the cached results to the database and clears the
     * caches; when statistics are not sent, the caches are only cleared.
     */
    public void perform(ITimerEvent event) {
        // Any exception in the series is printed and ends it; the disconnect after the try runs
        // anyway.
        try {
            if (DasuConfiguration.getInstance().isRecordStats() && DasuConfiguration.getInstance().isSendToDatabase()) {

                MainGeneric.getReporter().setExtendedConnection(true);

                // Each cache is cleared right after its commit, so results whose insert failed are
                // dropped instead of waiting for the next period. Data transfer events are not
                // committed here.
                reportTraces();
                traceResults.clear();

                reportScrapes();
                scrapeResults.clear();

                commitErrors();
                errors.clear();

                commitPingsDasu();
                pingResultsDasu.clear();

                commitHttpDasu();
                httpResultsDasu.clear();

                commitSpeedTest();
                speedTestResults.clear();

                commitUpnpTest();
                upnpTestResults.clear();

                commitRSTStat();
                RSTStatResults.clear();

                commitRemotePeerConnections();
                RpcStatResults.clear();

                MainGeneric.getReporter().setExtendedConnection(false);
            } else {// Clean database cache
                // With sending off, only errors, traces and pings are emptied; the other caches
                // keep their contents.
                errors.clear();
                traceResults.clear();
                pingResultsDasu.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        MainGeneric.getReporter().disconnect();
    }

    /**
     * Sends every cached error to the reporter, one at a time.
     */
    private void commitErrors() {
        if (db == null)
            db = MainGeneric.getReporter();
        // A failed connect leaves every error cached.
        if (!MainGeneric.getReporter().connect())
            return;
        // Each error is taken from the cache, reported, and removed once reportError returns,
        // until the cache is empty.
        while (errors.size() > 0) {
            Exception e = errors.iterator().next();
            MainGeneric.getReporter().reportError(e);
            errors.remove(e);
        }
        MainGeneric.getReporter().disconnect();
    }

    /*
     * Inserts a trace into the cache and registers its destination and
     * routers for id lookup
     */
    public void addTraceRouteResult(FactTraceResult tr) {
        // Only the destination is registered here; reportTraces resolves the source through
        // addPeer.
        addPeerForLookup(tr.dest);
        for (int i = 0; i < tr.entries.size(); i++) {
            DasuTraceRouteModuleV2.TraceEntry te = tr.entries.get(i);
            for (int j = 0; j < te.router.length; j++) {
                String router;
                // Slots at or past numRouters reuse router[0]. For example, with numRouters 1 and
                // three slots, all three register router[0]. reportTraces picks routers the same
                // way, so it looks up the same strings.
                if (te.numRouters - 1 < j)
                    router = te.router[0];
                else
                    router = te.router[j];
                addRouterForLookup(router);
            }
        }

        synchronized (traceResults) {
            // Same check-before-add threshold as scrapes: 101 cached traces make the next call
            // report first.
            if (traceResults.size() > MAX_TRACE_RESULTS)
                reportTraces();
            traceResults.add(tr);
        }
    }

    /*
     * Pushes the trace data to the database
     */
    private void reportTraces() {
        int sourceId = -1;
        int destId = -1;

        if (db == null) {
            db = MainGeneric.getReporter();
        }
        // Checked before the batch, so with no connection or with sending off every trace stays
        // cached.
        if (!MainGeneric.getReporter().connect() || !DasuConfiguration.getInstance().isSendToDatabase())
            return;
        // One batch for the whole run, so the hop routers registered by addTraceRouteResult are
        // mostly found in routerIds below.
        batchProcessIds();
        FactTraceResult tr = null;
        while (traceResults.size() > 0) {
            synchronized (traceResults) {
                Iterator<FactTraceResult> it = traceResults.iterator();
                tr = it.next();
                it.remove();
            }
            // addPeer gives the source an index and, when it can, its id. A source or destination
            // whose id cannot be made skips this trace.
            this.addPeer(tr.source);
            int peerIndex = peerMap.get(tr.source);

            if (!peerIds.containsKey(peerIndex)) {
                sourceId = MainGeneric.getReporter().makeId("peerips", "ip", getString(peerMap, peerIndex));
                if (sourceId == -1) {
                    continue;
                }
                peerIds.put(peerIndex, sourceId);
            } else {
                sourceId = peerIds.get(peerIndex);
            }

            this.addPeer(tr.dest);
            peerIndex = peerMap.get(tr.dest);
            if (!peerIds.containsKey(peerIndex)) {
                destId = MainGeneric.getReporter().makeId("peerips", "ip", getString(peerMap, peerIndex));
                if (destId == -1) {
                    continue;
                }
                peerIds.put(peerIndex, destId);
            } else {
                destId = peerIds.get(peerIndex);
            }

            // drop trailing hops where all three probes got no answer
            int lastIndex = tr.entries.size() - 1;
            // For example, with ten hops where hops 8 and 9 have rtts summing to -3 and hop 7 does
            // not, i=9 sets lastIndex to 9, i=8 sets it to 8, and i=7 breaks, so hops 0 to 8 are
            // written. With no silent hops at the end, lastIndex stays at the last hop.
            for (int i = tr.entries.size() - 1; i >= 0; i--) {
                float[] rtts = tr.entries.get(i).rtt;
                if (rtts[0] + rtts[1] + rtts[2] != -3) {
                    break;
                }
                lastIndex = i;
            }
            long entryId;
            synchronized (MainGeneric.getReporter()) {
                // lastIndex is passed with the entry and bounds the hop loop below, which writes
                // hops 0 through lastIndex inclusive.
                entryId = MainGeneric.getReporter().insertTraceEntry(sourceId, destId, tr.timestamp, lastIndex,
                        tr.taskId);
                if (entryId > -1) {// If success
                    for (int j = 0; j <= lastIndex; j++) {
                        DasuTraceRouteModuleV2.TraceEntry te = tr.entries.get(j);
                        // One id per probe slot. A router whose id cannot be made keeps -1 in its
                        // slot and is written that way.
                        int[] myRouterIds = new int[3];
                        for (int i = 0; i < te.router.length; i++) {
                            String router;
                            if (te.numRouters - 1 < i)
                                router = te.router[0];
                            else
                                router = te.router[i];
                            // A new router gets the next dense index here, as addRouterForLookup
                            // would give it.
                            if (!routerMap.containsKey(router)) {
                                routerMap.put(router, routerMap.size());
                            }
                            int routerIndex = routerMap.get(router);
                            if (routerIds.get(routerIndex) == null) {
                                myRouterIds[i] = MainGeneric.getReporter().makeId("routerips", "ip",
                                        getString(routerMap, routerIndex));
                                if (myRouterIds[i] != -1) {
                                    routerIds.put(routerIndex, myRouterIds[i]);
                                }
                            } else {
                                myRouterIds[i] = routerIds.get(routerIndex);
                            }
                        }
                        MainGeneric.getReporter().insertTraceEntryData(entryId, myRouterIds, te);
                    }
                } else {// Push back on the cache
                    // A failed entry insert puts the trace back and stops the loop, leaving it for
                    // the next call.
                    traceResults.add(tr);
                    break;
                }
            }

        }
        MainGeneric.getReporter().disconnect();
    }

    /**
     * Returns the database id for an address, or -1 when stats are not both recorded and sent, or
     * when the id cannot be resolved.
     */
    protected int getPeerId(String ip) {
        if (!(DasuConfiguration.getInstance().isRecordStats() && DasuConfiguration.getInstance().isSendToDatabase())) {
            return -1;
        }
        // && binds tighter than ||. The id is returned when it is already known and not -1, or
        // else when addPeer resolves it.
        if (peerMap.get(ip) != null && peerIds.get(peerMap.get(ip)) != null
                && peerIds.get(peerMap.get(ip)) != -1 || addPeer(ip)) {
            // For an address never seen, peerMap.get is null, so the left side is false and
            // addPeer runs. If addPeer caches an id, that id is returned; otherwise the result is
            // -1.
            if (peerIds.get(peerMap.get(ip)) == null)
                return -1;
            return peerIds.get(peerMap.get(ip));
        }
        return -1;
    }

    /*
     * Gets the peer client id if there is one for the peer, if not it uses
     * makeId to generate one. If the peer client can not be created then the
     * id will be set to -1
     */
    protected int getPeerClientId(String client) {
        if (!(DasuConfiguration.getInstance().isRecordStats() && DasuConfiguration.getInstance().isSendToDatabase())) {
            return -1;
        }
        // A name that ends in a bracketed part, such as "Client 1.0 [x]", or contains one of these
        // words for unknown, is folded to one of two fixed names, chosen by a case-insensitive
        // check on the lower case form. All such variants then share one database row.
        if (client.matches("(.*)\\[(.*)\\]") || client.contains("Unknown") || client.contains("Inconnu")
                || client.contains("Ukjent") || client.contains("Unbekannt") || client.contains("Sconosciuto")) {
            if (client.toLowerCase().contains("exeem"))
                client = "Exeem";
            else
                client = "Unknown";
        }

        // addPeerClient runs only for a name with no index yet. A name already indexed by
        // addPeerClientForLookup but still without an id is not retried here, and gives -1 until
        // the batch resolves it.
        if (peerClientMap.get(client) == null && !addPeerClient(client)) {
            return -1;
        }
        if (peerClientIds.get(peerClientMap.get(client)) == null)
            return -1;
        return peerClientIds.get(peerClientMap.get(client));
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Pair<String, Double>> getEdgeRtts() {
        return edgePings;
    }

    public int getSelfId() {
        // Recomputed on every call through getPeerId, so it is -1 whenever stats are not sent.
        selfId = getPeerId(MainGeneric.getPublicIpAddress());
        return selfId;
    }

    public void stop() {
        // This is the reporter's own flush, not this class's flush; cached traces, scrapes and
        // transfers are cleared below without being committed.
        MainGeneric.getReporter().flush();

        if (this.timer != null)
            this.timer.destroy();
        // Clearing self makes the next getInstance construct a fresh instance and timer.
        self = null;
        synchronized (dataTransferResults) {
            dataTransferResults.clear();
        }
        db = null;
        edges.clear();
        traceResults.clear();
        scrapeResults.clear();
        peerClientIds.clear();
        // Index maps and id maps are cleared together, so indexes restart at 0 with no stale ids
        // attached to them.
        peerClientMap.clear();
        peerIds.clear();
        peerMap.clear();
        peers.clear();
        r = null;
        routerIds.clear();
        routerMap.clear();
        urlIds.clear();
        urlMap.clear();
    }

    /*
     * This function processes a given table and retrieves IP address to id
     * mappings from the database while only making one call
     * 
     * @param tableName the name of the table
     * 
     * @param columnName the name of the ip column
     * 
     * @param localMap the unique identifier map for all locally stored ids for
     * the particular table
     * 
     * @param dbMap the map of localMap[id] to database id
     * 
     * @returns the number of unsolved database ids using the local map
     */
    private int batchProcessTable(String tableName, String columnName, HashMap<String, Integer> localMap,
            HashMap<Integer, Integer> dbMap) {
        // Holding the local map's lock keeps the synchronized adders from changing the map between
        // the scan and the write back.
        synchronized (localMap) {
            LinkedList<String> keys = new LinkedList<String>();
            for (Map.Entry<String, Integer> ent : localMap.entrySet()) {
                if (!dbMap.containsKey(ent.getValue())) {
                    keys.add(ent.getKey());
                }
            }
            if (keys.size() == 0) {
                return 0;
            }

            // One database call covers all missing keys; the result maps each string found to its
            // id.
            Map<String, Integer> dbKeys = MainGeneric.getReporter().makeIdBatch(tableName, columnName, keys);

            // A null result counts as nothing left, so this table adds nothing to the retry count
            // in batchProcessIds.
            if (dbKeys == null) {
                return 0;
            }
            int numFound = 0;
            for (Map.Entry<String, Integer> ent : dbKeys.entrySet()) {
                // Each string found goes back to its local index; strings the batch did not return
                // stay unresolved.
                dbMap.put(localMap.get(ent.getKey()), ent.getValue());

                numFound++;
            }
            // For example, with 5 keys missing and 3 returned, this reports 2 still unresolved.
            return keys.size() - numFound;
        }
    }

    /*
     * Gets IDs for all items in the queue and retrieves their IDs in batches
     */
    protected void batchProcessIds() {
        // Does nothing unless stats are both recorded and sent.
        if (!(DasuConfiguration.getInstance().isRecordStats() && DasuConfiguration.getInstance().isSendToDatabase())) {
            return;// Don't process
        }

        int totalLeft;
        int numLoops = 0;
        // Each round queries all four tables, and a later round asks again only for the keys still
        // without an id. The loop repeats while any key is unresolved and the reporter can
        // connect, up to 1000 rounds.
        do {
            totalLeft = 0;

            // Peer addresses first; the unresolved counts of all four tables add up to the total
            // that decides whether to loop.
            totalLeft += batchProcessTable("peerips", "ip", peerMap, peerIds);

            // Process the client
            totalLeft += batchProcessTable("peerclients", "name", peerClientMap, peerClientIds);

            // process the routers
            totalLeft += batchProcessTable("routerips", "ip", routerMap, routerIds);

            // Process the URLs
            totalLeft += batchProcessTable("urlids", "url", urlMap, urlIds);
            numLoops++;
        } while (totalLeft > 0 && MainGeneric.getReporter().canConnect() && numLoops < 1000);
    }

    /*
     * Registers a peer ip for id lookup
     */
    public void addPeerForLookup(String peer) {
        // Makes only a local index, with no database call, so it is cheap to call from the
        // producers; the id comes later from the batch.
        synchronized (peerMap) {
            if (peerMap.get(peer) == null)
                peerMap.put(peer, peerMap.size());
        }
        // The address is added to the peers set even when it already had an index.
        peers.add(peer);
    }

    /*
     * Registers a peer client for id lookup
     */
    protected void addPeerClientForLookup(String peerClient) {
        // Index only; the id comes from the batch or from addPeerClient.
        synchronized (peerClientMap) {
            if (peerClientMap.get(peerClient) == null)
                peerClientMap.put(peerClient, peerClientMap.size());
        }
    }

    /*
     * Adds the router IpAddress to the routerMap
     */
    public void addRouterForLookup(String routerIp) {
        // Index only; the id comes from the batch or from reportTraces.
        synchronized (routerMap) {
            if (routerMap.get(routerIp) == null)
                routerMap.put(routerIp, routerMap.size());
        }
    }

    /*
     * Report a change of IP address to the database @param oldIp previous
     * public IP @param newIp your current public IP @param localIp your current
     * local IP @param currentGMTTime the current time
     */
    public void reportIpChange(String oldIp, String newIp, String localIp, long currentGMTTime) {
        // Each address is resolved through getPeerId, so one that cannot be resolved, or every one
        // when stats are not sent, is passed as -1.
        MainGeneric.getReporter().reportIpChange(getPeerId(oldIp), getPeerId(newIp), getPeerId(localIp),
                currentGMTTime);
    }

    /* User's comments on specific experiments */
    public void commitUserComments(String dids, String comment) {
        if (DEBUG)
            System.out.println("commitUserComments()");
        // Same guard as the commits: connectivity and the send setting are checked only while db
        // is null.
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }

        // The comment is written under this host's id; without it nothing is written.
        int myId = updateIdMap();
        if (myId == -1)
            return;

        MainGeneric.getReporter().insertUserReports(myId, dids, comment);

        MainGeneric.getReporter().disconnect();
    }

    /**
     * Records that this host ran a task, under its own id.
     */
    public void commitTask(int taskId) {
        if (DEBUG)
            System.out.println("commitTask()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        int myId = updateIdMap();
        if (myId == -1)
            return;

        // Stamped with the current GMT time from Util, not with a time supplied by the caller.
        MainGeneric.getReporter().insertTask(myId, Util.currentGMTTime(), taskId);

        MainGeneric.getReporter().disconnect();
    }

    /**
     * Writes a prefix and ISP name pair under this host's id, straight to the database with no
     * caching.
     */
    public void commitIspInfo(String prefix, String ispname) {
        if (DEBUG)
            System.out.println("commitIspInfo()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        // Without this host's id the pair is dropped, since nothing here is cached.
        int myId = updateIdMap();
        if (myId == -1)
            return;

        MainGeneric.getReporter().insertIspInfo(myId, prefix, ispname);

        MainGeneric.getReporter().disconnect();
    }

    /**
     * Writes one interference record under this host's id right away.
     */
    public void commitInterference(String type, Long timestamp) {
        if (DEBUG)
            System.out.println("commitInterference()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        // An unresolved host id drops the record without retrying.
        int myId = updateIdMap();
        if (myId == -1)
            return;

        MainGeneric.getReporter().insertInterference(myId, type, timestamp);

        MainGeneric.getReporter().disconnect();
    }

    /**
     * Writes one interference event, with its download and the mean and drop values, under this
     * host's id right away.
     */
    public void commitInterferenceEvent(String type, Long timestamp, Long downloadId, Long droppedTo, float mean) {
        if (DEBUG)
            System.out.println("commitInterferenceEvent()");
        if (db == null) {
            db = MainGeneric.getReporter();
            if (!MainGeneric.getReporter().canConnect() || !DasuConfiguration.getInstance().isSendToDatabase())
                return;
        }
        // As in the other direct writes, an unresolved host id drops the event and skips the
        // disconnect.
        int myId = updateIdMap();
        if (myId == -1)
            return;

        MainGeneric.getReporter().insertInterferenceEvent(myId, type, timestamp, downloadId, droppedTo, mean);

        MainGeneric.getReporter().disconnect();
    }
}
