/*
 * Starts the plugin with chosen properties, then checks the loaded settings, the uuid request to
 * the test server and the values written back to disk.
 */
package edu.melvatix.dasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings in dasu.properties apply at start; a new uuid and its server id are written back.
 */
public class DasuConfigurationTest {

	@BeforeClass
	public static void start() throws Exception {
		// Property name/value pairs: a valid maxPings and a non-numeric peer update interval.
		PluginFixture.start("dasu.maxPings", "7", "dasu.stats.peerUpdate", "abc");
	}

	@AfterClass
	public static void stop() {
		PluginFixture.stop();
	}

	@Test
	public void appliesSettingsAndWritesTheUuidBack() throws Exception {
		DasuConfiguration config = DasuConfiguration.getInstance();
		assertEquals(7, config.getMaxPings());
		// abc does not parse, so the interval is expected to stay at 30.
		assertEquals(30, config.getPeerUpdateIntervalSec());

		// The first makeId request is expected to name the uuids table and carry this uuid as its
		// value.
		Map<String, String> row = PluginFixture.server.getRows("makeId").get(0);
		assertEquals("uuids", row.get("table"));
		assertEquals(config.getUUID(), row.get("value"));
		assertTrue(config.getUUIDid() > 0);

		Properties props = new Properties();
		// The file is read back from disk to check that both values were persisted.
		props.load(new FileInputStream(new File(PluginFixture.dir, "dasu.properties")));
		assertEquals(config.getUUID(), props.getProperty("dasu.uuid"));
		assertEquals(config.getUUIDid() + "", props.getProperty("dasu.UUIDid"));
	}
}
