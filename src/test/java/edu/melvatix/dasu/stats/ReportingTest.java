package edu.melvatix.dasu.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.PluginFixture;
import edu.melvatix.dasu.database.PhpReporter;
import edu.melvatix.dasu.database.SendData;
import edu.melvatix.dasu.drools.FactNdtProbeResult;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MeasurementServer;

/**
 * J16: results cached in Statistics reach the server through PhpReporter and SendData.
 */
public class ReportingTest {
	@BeforeClass
	public static void start() throws Exception {
		PluginFixture.start();
	}

	@AfterClass
	public static void stop() {
		PluginFixture.stop();
	}

	@Test
	public void pingReportedThenGzipped() throws Exception {
		Statistics.getInstance().addPeerForLookup("127.0.0.5");
		Statistics.getInstance().addPingResultDasu(MainGeneric.getPublicIpAddress(), "127.0.0.5", 12.5, 1000L, 1, 7);
		Map<String, String> ping = PluginFixture.rows("insertPingResultDasu", 10).get(0);
		assertTrue(listed("127.0.0.5"));
		assertEquals("12.5", ping.get("value"));
		// the call passes source id, dest id, rtt, time, dest type, task id in that order
		assertEquals(String.valueOf(PhpReporter.getInstance().makeId("peerips", "ip", "127.0.0.5")), ping.get("type"));

		// the server's gzipped reply turned gzip on: a long record now goes out gzipped
		Field gzip = SendData.class.getDeclaredField("useGzip");
		gzip.setAccessible(true);
		assertTrue(PluginFixture.waitFor(5, () -> gzip.getBoolean(null)));
		FactNdtProbeResult ndt = new FactNdtProbeResult();
		ndt.server = "127.0.0.1:3001";
		ndt.c2sRate = 1234.5;
		Statistics.getInstance().addNdtResultDasu(ndt);
		Map<String, String> row = PluginFixture.rows("insertNdtResultDasu", 10).get(0);
		assertEquals("127.0.0.1:3001", row.get("servers"));
		assertEquals("1234.5", row.get("rate"));
	}

	@Test
	public void idsRetriedAfterServerIsBack() throws Exception {
		DasuConfiguration.getInstance().setDbReconnectInterval(3);
		int port = new URL(PluginFixture.server.getBaseUrl()).getPort();
		PluginFixture.server.stop();
		Statistics.getInstance().addPeerForLookup("127.0.0.8");
		assertTrue(PluginFixture.waitFor(10, () -> !PhpReporter.getInstance().canConnect()));
		long failed = System.currentTimeMillis();
		PluginFixture.server = new MeasurementServer(port);
		PluginFixture.server.start();
		// no request until the reconnect interval has passed, then the lookup is made again
		assertTrue(PluginFixture.waitFor(15, () -> listed("127.0.0.8")));
		assertTrue(System.currentTimeMillis() - failed >= 2000);
	}

	private static boolean listed(String ip) {
		return PluginFixture.server.getRows("makeIdBatch").stream().anyMatch(r -> r.get("list").contains(ip));
	}
}
