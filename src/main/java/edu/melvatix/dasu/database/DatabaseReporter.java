/*
 * Defines the contract for storing measurement results and reporter state. It covers connection
 * control, raw insert and create-table calls, turning strings into ids, and one insert per kind of
 * result: ping, HTTP, NDT, traceroute, scrape, peer and download statistics, and others.
 * NullReporter implements every method as a no-op that returns false, 0 or null, so callers must
 * read those values as "nothing stored". SendData reads its send permission, URL, server, charset
 * and gzip setting from PhpReporter's instance through methods of these names, and calls the
 * fail-time and config methods as its requests fail, connect or get answered.
 */
package edu.melvatix.dasu.database;

import edu.melvatix.dasu.measurement.DasuTraceRouteModuleV2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DatabaseReporter
{

	public abstract void setExtendedConnection(boolean b);

	/**
	 * NullReporter returns false here without attempting anything.
	 */
	public abstract boolean connect();

	/**
	 * Declares the checked exceptions of raw SQL work; NullReporter returns 0 and runs nothing.
	 */
	public abstract int doInsert(String insertStr, String selectStr) throws IOException,
			ClassNotFoundException, SQLException;

	public abstract void doCreateTable(String string) throws SQLException, IOException,
			ClassNotFoundException;

	/**
	 * SendData asks this of PhpReporter before opening any connection; a false answer makes its
	 * request return no response at all.
	 */
	public abstract boolean canConnect();

	public abstract int getNextPosition();

	public abstract boolean insertEvent(int myId, int myType, int doId, int doType, long doTime,
			int tzid);

	/**
	 * NullReporter returns 0, so 0 is the value callers get when no id was made.
	 */
	public abstract int makeId(String table, String column, String value);

	public abstract boolean insertDigResult(int myId, int firstNodeId, int myClass, int myGateWayClass, long timeGMT);

	public abstract void disconnect();

	public abstract boolean insertPingResultDasu(int destId, int type,
			float value, long time, int size, int sourceId);

	public abstract boolean insertHttpResultDasu(int sourceId, int serverId,
			Double DNSTime, Double speed, long time, int fileSize, int fileId);

	public abstract boolean insertSpeedTestResult(int clientId,
			long testTime, int speed, int upSpeed, int serverId, char protocol,
			int downloadSpeedNetstat, int uploadSpeedNetstat);

	public abstract boolean insertUpnpTestResult(int myId,
			long timeGMT, int port, String protocol, int result);

	public abstract boolean insertNdtResultDasu(int myId, String osName,
			String osArch, String osVersion, String jvmVersion, String windows,
			String servers, double rate, double rate2, double myLink,
			int mismatchCount, double avrgrtt, int packetSize,
			int connectionStalledTimes, double connectionIdlePercentage,
			int packetQueuing, int packetQueuing2,
			double throughputPacketQueueingDetectedPercentage,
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
			int congestionSignals, int fastRetran, int timeouts);

	public abstract boolean insertRSTStat(int clientId, int serverId,
			long time, int connectionId, long testTime, int isIncoming,
			int port, String windows, String type, int packets, int packetsObs,
			int packetsLimit, int bytes, String localBytes);

	public abstract boolean insertRemotePeerConnectionStat(final int myId,
			int peerId, final long timeRecorded, final int isIncoming,
			final int port, final String interfaceName, final int sent,
			final int received, final int numPieces, final int cluster,
			final String clientVersion);

	public abstract boolean insertDataTransferResult(final long dateGMT,
			final int dataType, byte byteFlag, final int serverId,
			int isRealP2P, int sizeEstimate, int isUPnP, double ubValue,
			double thousandScaling);

	public abstract void reportError(Exception arg0);

	/**
	 * Returns a long of the same type that insertTraceEntryData takes as its id; NullReporter
	 * returns 0 here and ignores the data call.
	 */
	public abstract long insertTraceEntry(int myId, int dest,
			long timeGMT, int entries, int size);

	public abstract void insertTraceEntryData(long id, int[] hops, DasuTraceRouteModuleV2.TraceEntry te);

	/**
	 * Same pairing as the trace calls: the returned long matches the id type of
	 * insertScrapeEntryData, and NullReporter returns 0.
	 */
	public abstract long insertScrapeEntry(String trackerStatus,
			long infoHash, String infoHashHex, String trackerURL,
			int peersFromThisTracker, int seeds, int leeches, int torrentSize,
			long timeGMT);

	public abstract void insertScrapeEntryData(long id, long allPeers,
			int newPeersFromThisTracker, int existingPeersFromThisTracker);

	public abstract boolean insertLocalPeerStatDynamic(int myId,
			long timeGMT, int uploadRate, int downloadRate,
			int maxDownloadRateLimit, int maxUploadRateLimit, boolean userSet,
			int rstSentPackets, int totalNumPeers, int totalPassiveConnections,
			int totalActiveConnections, int totalConnectionErrors,
			int numDownloads, int numSeeding, int numLeeching, int numSeeds,
			int numLeechers, long totalUploaded, long totalDownloaded,
			long totalSent, long totalReceived, long swarmPeers);

	public abstract boolean insertRemotePeerStatDynamic(int mine,
			int theirs, long timeRecorded, int downloaded, int uploaded,
			int receivedRate, int sentRate, boolean isSeed,
			double processingTime, boolean isInterested, boolean isChoked);

	public abstract void insertRemotePeerStatStatic(
			int mine, int theirs, int clientVersion, long timeRecorded,
			int reportedPort, int thisPort, boolean p2pReachable,
			int localClientVersion, String currentConnectionEncryptionLevel,
			long pieceSize);

	public abstract void insertDownloadStatSummary(int myId,
			int torrentHash, long timerecorded, long torrentTime,
			long seedingTime, int maxUpload, int maxDownload,
			long uploadedBytes, long downloadedBytes, long torrentSize,
			long pieces);

	public abstract boolean insertDownloadStatDynamic(int myId,
			int torrentHash, long timerecorded, int connectedPeers,
			float averageAvailability, int downloadedPieces, int discardedBytes,
			int uploadSpeed, int downloadSpeed, int lastShareRatio,
			int newKnownPeers, int totalKnownPeers, int torrentState,
			int downloadOrder, long uploadedBytes, long downloadedBytes,
			int connectionPriority, int connectedPeersTotal,
			int knownPeersTotal, long hashError, int otherConnectedPeers,
			int otherKnownPeers, long swarmSendingSpeed);

	public abstract void registerUsage(int myId, long GMTTime, String uuid,
			long currentTime, String timeZone, boolean failed);

	/**
	 * SendData calls this on PhpReporter when a "type=config" request gets a reply that contains
	 * none of Error, Fail or Success.
	 */
	public abstract void updateConfig();

	public abstract void reportIpChange(int oldIpAndPort, int newIpAndPort,
			int smallestP2PDownloader, long timeGmt);

	public abstract void flush();

	/**
	 * NullReporter returns null rather than an empty map, so callers must check for null before
	 * looking anything up.
	 */
	public abstract Map<String, Integer> makeIdBatch(String subTracker,
			String subTrackerIp, List<String> list);

	public abstract void stopReporting();

	/**
	 * NullReporter returns null.
	 */
	public abstract String getIspInfo(String ip);

	/**
	 * SendData copies this into a field as each instance is built; false makes that send return -1
	 * before any request.
	 */
	public abstract boolean getCanSendData();

	/**
	 * SendData starts from this URL and may switch its own copy to another after a failed attempt;
	 * the switch is not written back here.
	 */
	public abstract String getCurrentUrl();

	/**
	 * SendData encodes the request header with this charset, read once when that class loads;
	 * NullReporter returns null.
	 */
	public abstract Charset getDefaultCharSet();

	public abstract String getDefaultServer();

	/**
	 * SendData passes -1 as soon as a connection has been opened.
	 */
	public abstract void setLastFailTime(long time);

	/**
	 * SendData calls this when all URLs fail, on an I/O error, and when the reply contains "Fail".
	 */
	public abstract void updateLastFailTime();

	/**
	 * SendData seeds its static gzip flag from this once, when the class loads.
	 */
	public abstract boolean isUseGzip();

	/**
	 * NullReporter returns 0 for every name.
	 */
	public abstract int getRecordingInterval(String name);

	public abstract boolean insertUserReports(int myId, String selected, String comment);

	public abstract boolean insertInterference(int myId, String name, long l);

	public abstract boolean insertIspInfo(int id, String ip, String internalMessage);

	public abstract boolean insertTask(int myId, long l, int taskId);

	public abstract boolean insertInterferenceEvent(int myId, String nts, long l, long myDownloadRate, long currentPossibleDownloadRate, float duration);

	public abstract void insertLocalPeerStatStatic(int myId, long startupTimeGMT, int maxTotalUploadRateLimit,
			int maxTotalDownloadRateLimit, int maxPeerConnectionsGlobal, int maxPeerConnectionsPerTorrent,
			int maxPeerConnectionsPerTorrentWhenSeeding, int maxUploadSlotsPerTorrent, int maxUploadSlotsPerTorrentWhenSeeding, 
			int lazyBitfieldEnabled, int encryptionRequired, String encryptionMinLevel, int encryptionAllowedOut,
			int encryptionAllowedIn, int useCryptoPortExtension, int listenPortFirst, int listenPortLast);

}
