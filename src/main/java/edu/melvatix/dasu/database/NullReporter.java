package edu.melvatix.dasu.database;

import edu.melvatix.dasu.measurement.DasuTraceRouteModuleV2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Reporter that discards every record: nothing is stored or sent, booleans come back false, ids
 * and counts 0, and object results null. Use it where reporting is switched off without changing
 * callers.
 */
public class NullReporter implements DatabaseReporter
{
	/**
	 * Created eagerly when the class loads; the class holds no fields, so the one instance needs
	 * no locking when shared across threads.
	 */
	private static NullReporter instance = new NullReporter();
	

	/**
	 * @return the instance
	 */
	public static DatabaseReporter getInstance()
	{
		// Returned as the interface type, so the extra methods declared only in this class
		// (insertRatio, insertAnomalyEvent and the like) cannot be reached through this accessor.
		return instance;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#setExtendedConnection(boolean)
	 */
	public void setExtendedConnection(boolean extend){		
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#connect()
	 */
	public boolean connect()
	{
		// Always false: callers see that no connection was made.
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#doInsert(java.lang.String, java.lang.String)
	 */
	public int doInsert(String insertStr, String selectStr) throws IOException, ClassNotFoundException, SQLException
	{
		// Never throws the declared exceptions; 0 stands for the insert result.
		return 0;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#doCreateTable(java.lang.String)
	 */
	public void doCreateTable(String string) throws SQLException,
			IOException, ClassNotFoundException
	{

	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#canConnect()
	 */
	public boolean canConnect()
	{
		// Like connect(), false tells callers no back end is reachable.
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#getNextPosition()
	 */
	public int getNextPosition()
	{
		// The position is 0 on every call and never advances.
		return 0;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertEvent(int, int, int, int, long, int)
	 */
	public boolean insertEvent(int myId, int myType, int doId, int doType,
			long doTime, int tzid)
	{
		// No event is recorded, so the result is always false.
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#makeId(java.lang.String, java.lang.String, java.lang.String)
	 */
	public int makeId(String table, String column, String value)
	{
		// Every lookup yields id 0, so distinct values all collapse onto the same id; callers must
		// not treat 0 as a real key.
		return 0;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertDigResult(int, int, int, int, long)
	 */
	public boolean insertDigResult(int myId, int firstNodeId, int myClass, int myGateWayClass,
			long timeGMT)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#disconnect()
	 */
	public void disconnect()
	{		
	}

	/**
	 * Not part of DatabaseReporter; reachable only through a NullReporter-typed reference.
	 */
	public void insertRatio(long id, int source, double ratio)
	{
	}
	
	/**
	 * Outside the interface as well, and the entry id is always 0.
	 */
	public long insertRatioEntry(int myId, int dest, int peers)
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertTraceEntry(int, int, long, int, int)
	 */
	public long insertTraceEntry(int myId, int dest, long timeGMT,
			int entries, int size)
	{
		// Id 0 is what a caller would then hand to insertTraceEntryData, which ignores it.
		return 0;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertTraceEntryData(long, int[], edu.melvatix.dasu.measurement.DasuTraceRouteModuleV2.TraceEntry)
	 */
	public void insertTraceEntryData(long id, int[] hops,
			DasuTraceRouteModuleV2.TraceEntry te)
	{
	}
	
	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#registerUsage(int, long, java.lang.String, long, java.lang.String, boolean)
	 */
	public void registerUsage(int myId, long GMTTime, String uuid,
			long currentTime, String timeZone, boolean failed){
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertLocalPeerStatDynamic(int, long, int, int, int, int, boolean, int, int, int, int, int, int, int, int, int, int, long, long, long, long, long)
	 */
	public boolean insertLocalPeerStatDynamic(int myId, long timeGMT,
			int uploadRate, int downloadRate,
			int maxDownloadRateLimit, int maxUploadRateLimit,
			boolean userSet, int rstSentPackets,
			int totalNumPeers, int totalPassiveConnections, int totalActiveConnections, int totalConnectionErrors,
			int numDownloads, int numSeeding, int numLeeching, int numSeeds, int numLeechers,
			long totalUploaded, long totalDownloaded, long totalSent,
			long totalReceived, long swarmPeers)
	{
		return false;
	}

	/**
	 * Four-argument overload, separate from the seventeen-argument interface method further down
	 * and not part of DatabaseReporter.
	 */
	public void insertLocalPeerStatStatic(int myId, long timeGMT,
			int maxUploadRateLimit, int maxDownloadRateLimit)
	{
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#reportError(java.lang.Exception)
	 */
	public void reportError(Exception exception)
	{
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertRemotePeerStatDynamic(int, int, long, int, int, int, int, boolean, double, boolean, boolean)
	 */
	public boolean insertRemotePeerStatDynamic(int mine, int theirs,
			long timeRecorded, int downloaded, int uploaded, int receivedRate,
			int sentRate, boolean isSeed, double processingTime,
			boolean isInterested, boolean isChoked)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertRemotePeerStatStatic(int, int, int, long, int, int, boolean, int, java.lang.String, long)
	 */
	public void insertRemotePeerStatStatic(int mine, int theirs,
			int clientVersion, long timeRecorded, int reportedPort, int thisPort,
			boolean p2pReachable, int localClientVersion,
			String currentConnectionEncryptionLevel, long pieceSize)
	{
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertDownloadStatSummary(int, int, long, long, long, int, int, long, long, long, long)
	 */
	public void insertDownloadStatSummary(int myId, int torrentHash, long timerecorded, long torrentTime,
			long seedingTime, int maxUpload, int maxDownload, long uploadedBytes, long downloadedBytes,
			long torrentSize, long pieces)
	{
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertDownloadStatDynamic(int, int, long, int, float, int, int, int, int, int, int, int, int, int, long, long, int, int, int, long, int, int, long)
	 */
	public boolean insertDownloadStatDynamic(int myId, int torrentHash, long timerecorded, int connectedPeers,
			float averageAvailability, int downloadedPieces, int discardedBytes, int uploadSpeed, int downloadSpeed, int lastShareRatio,
			int newKnownPeers, int totalKnownPeers, int torrentState, int downloadOrder, long uploadedBytes,
			long downloadedBytes, int connectionPriority, int connectedPeersTotal, int knownPeersTotal, long hashError,
			int otherConnectedPeers, int otherKnownPeers, long sendSpeed)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#updateConfig()
	 */
	public void updateConfig()
	{
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#reportIpChange(int, int, int, long)
	 */
	public void reportIpChange(int oldIpAndPort, int newIpAndPort,
			int localEndPoint, long timeGmt)
	{
	}

	/**
	 * Declared only in this class; the arguments are dropped.
	 */
	public void insertAnomalyEvent(int myId, long timeGMT,
			double multipleOfStdDev, int sizeOfWindow, int type,
			int averageDurationSec, float probabilityOfReoccur)
	{
	}
	
	/**
	 * Likewise outside the interface, so no interface caller reaches it.
	 */
	public void insertAnomalyAlarm(int myId, long timeGMT, double angle,
			int window, int type, String operator, int counter,
			int errorWeAreCheckingFor)
	{
	}


	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertPingResultDasu(int, int, float, long, int, int)
	 */
	public boolean insertPingResultDasu(int destId, int type, float value,
			long time, int size, int sourceId)
	{
		// Ping results are dropped; false on every call.
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertHttpResultDasu(int, int, java.lang.Double, java.lang.Double, long, int, int)
	 */
	public boolean insertHttpResultDasu(int sourceId, int serverId,
			Double DNSTime, Double speed, long time, int fileSize, int fileId)
	{
		// The DNS time and speed may be null here since neither is read.
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertUpnpTestResult(int, long, int, java.lang.String, int)
	 */
	public boolean insertUpnpTestResult(int myId, long timeGMT, int port,
			String protocol, int result)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertNdtResultDasu(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, double, int, double, int, int, double, int, int, double, double, double, double, int, int, int, int, int, int, int, int, int, double, double, double, double, double, long, int, java.lang.String, double, double, double, int, int, int, int)
	 */
	public boolean insertNdtResultDasu(int myId, String osName, String osArch,
			String osVersion, String jvmVersion, String windows, String servers,
			double rate, double rate2, double myLink, int mismatchCount,
			double avrgrtt, int packetSize, int connectionStalledTimes,
			double connectionIdlePercentage, int packetQueuing,
			int packetQueuing2, double throughputPacketQueueingDetectedPercentage,
			double connectionReceiverLimitedPercentage,
			double connectionSenderLimitedPercentage,
			double connectionNetworkLimitedPercentage, int RFC2018, int RFC896,
			int RFC3168, int RFC1323TimeStamping, int RFC1323WindowScaling,
			int serverScalingFactor, int clientScalingFactor,
			int serverBehindFirewall, int clientBehindFirewall,
			double theoreticalNetworkLimit, double serverBuffer,
			double serverThroughputLimit, double clientBuffer,
			double clientThroughputLimit, long timeGmt, int failed,
			String errorMessage, double c2sRateNetstat, double s2cRateNetstat,
			double networkFlowControlThroughputLimit, int congestion,
			int congestionSignals, int fastRetran, int timeouts)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#makeIdBatch(java.lang.String, java.lang.String, java.util.List)
	 */
	public Map<String, Integer> makeIdBatch(String table, String column,
			List<String> values)
	{
		// Returns null, not an empty map; a caller that iterates or looks up keys without a null
		// check throws NullPointerException.
		return null;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#stopReporting()
	 */
	public void stopReporting()
	{
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#flush()
	 */
	public void flush()
	{
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#getIspInfo(java.lang.String)
	 */
	public String getIspInfo(String ip)
	{
		// null stands for "no ISP information".
		return null;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertUserReports(int, java.lang.String, java.lang.String)
	 */
	public boolean insertUserReports(int myId, String selected, String comment)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertInterference(int, java.lang.String, long)
	 */
	public boolean insertInterference(int myId, String name, long l)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertIspInfo(int, java.lang.String, java.lang.String)
	 */
	public boolean insertIspInfo(int id, String ip, String internalMessage)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertTask(int, long, int)
	 */
	public boolean insertTask(int myId, long l, int taskId)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertRSTStat(int, int, long, int, long, int, int, java.lang.String, java.lang.String, int, int, int, int, java.lang.String)
	 */
	public boolean insertRSTStat(int peerId, int myId, long downloadId,
			int numRst, long timeRecorded, int type, int port, String bitTorrentClient, String source, int isSeed,
			int amSeed, int numSeeds, int numPeers, String encryption)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertInterferenceEvent(int, java.lang.String, long, long, long, float)
	 */
	public boolean insertInterferenceEvent(int myId, String nts, long l, long myDownloadRate,
			long currentPossibleDownloadRate, float duration)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertLocalPeerStatStatic(int, long, int, int, int, int, int, int, int, int, int, java.lang.String, int, int, int, int, int)
	 */
	public void insertLocalPeerStatStatic(int myId, long timeGMT,
			int maxUploadRateLimit, int maxDownloadRateLimit,
			int maxPeerConnectionsGlobal, int maxPeerConnectionsPerTorrent,
			int maxPeerConnectionsPerTorrentSeeding, int maxUploadSlotsPerTorrent,
			int maxUploadSlotsPerTorrentWhenSeeding, int lazyBitfield, int requireEncryption,
			String encryptionMinLevel, int allowNonEncryptedOUT,
			int allowNonEncryptedIn, int useCryptoPortExtension, int tcpPortIn, int udpPortIn)
	{
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#insertRemotePeerConnectionStat(int, int, long, int, int, java.lang.String, int, int, int, int, java.lang.String)
	 */
	public boolean insertRemotePeerConnectionStat(int myId, int peerId,
			long timeRecorded, int isIncoming, int port,
			String interfaceName, int sent, int received, int numPieces,
			int cluster, String clientVersion)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#getCanSendData()
	 */
	public boolean getCanSendData()
	{
		// False means no data may be sent through this reporter.
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#getCurrentUrl()
	 */
	public String getCurrentUrl()
	{
		// null, not an address.
		return null;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#getDefaultCharSet()
	 */
	public Charset getDefaultCharSet()
	{
		// Returns null; calling encode or any other method on the result throws
		// NullPointerException.
		return null;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#getDefaultServer()
	 */
	public String getDefaultServer()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#isUseGzip()
	 */
	public boolean isUseGzip()
	{
		// Compression is always reported off.
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#setLastFailTime(long)
	 */
	public void setLastFailTime(long time)
	{
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.dasu.database.DatabaseReporter#updateLastFailTime()
	 */
	public void updateLastFailTime()
	{
	}

	public boolean insertSpeedTestResult(int clientId, long testTime,
			int downloadSpeed, int uploadSpeed, int serverId, char protocol,
			int downloadSpeedNetstat, int uploadSpeedNetstat) {
		return false;
	}

	public boolean insertDataTransferResult(long dateGMT, int dataType,
			byte byteFlag, int serverId, int isRealP2P, int sizeEstimate,
			int isUPnP, double ubValue, double thousandScaling) {
			return false;
	}

	public long insertScrapeEntry(String trackerStatus, long infoHash,
			String infoHashHex, String trackerURL, int peersFromThisTracker,
			int seeds, int leeches, int torrentSize, long timeGMT) {
			// Scrape id 0, which insertScrapeEntryData below ignores.
			return 0;
	}

	public void insertScrapeEntryData(long id, long allPeers,
			int newPeersFromThisTracker, int existingPeersFromThisTracker) {

	}

	public int getRecordingInterval(String string) {
		// Interval 0 for every name; an integer division by this value throws ArithmeticException.
		return 0;
	}

}
