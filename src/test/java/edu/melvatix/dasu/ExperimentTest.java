/*
 * Tests experiment handling against the fixture's server, which hands out rule text, by calling
 * DasuManager.checkExperiment directly. One test checks that an experiment starts, finishes and is
 * committed once; the other checks that nothing starts when experiments are turned off.
 */
package edu.melvatix.dasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melvatix.dasu.measurement.AMCoordinatorV2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An experiment served by the server runs in ActiveMeasurementEngine; at its end the task is
 * logged and committed, and it is not run again.
 */
public class ExperimentTest {
	/**
	 * Minimal rule set: its only rule has no condition, so it fires at start and creates the
	 * historic sample exp, which proves that the rules ran.
	 */
	private static final String RULES = "package edu.melvatix.dasu.experiment\n"
			+ "import edu.melvatix.dasu.measurement.AMCoordinatorV2;\n"
			+ "import edu.melvatix.dasu.measurement.TimeType;\n"
			+ "rule \"start\"\n\twhen\n\tthen\n"
			+ "\t\tAMCoordinatorV2.historicSampleCreate(\"exp\", TimeType.DAY, TimeType.HOUR, 1);\nend\n";

	@BeforeClass
	public static void start() throws Exception {
		PluginFixture.start("dasu.runExperiments", "true");
	}

	@AfterClass
	public static void stop() {
		PluginFixture.stop();
	}

	@Test
	public void experimentRunsLogsAndCommitsOnce() throws Exception {
		// The first line carries task id 7, which the task log and the insertTask row are expected
		// to show.
		PluginFixture.server.setExperiment("//taskId=7\n" + RULES);
		DasuManager.checkExperiment();
		assertNotNull(DasuManager.AMEngine);
		assertTrue(AMCoordinatorV2.historicSampleExists("exp"));

		// The second call is expected to end the running experiment, clear AMEngine and record
		// task 7 rather than start it again.
		DasuManager.checkExperiment();
		assertNull(DasuManager.AMEngine);
		assertTrue(DasuManager.getPersistentDataManager().getTaskLogHistory().containsKey(7));
		assertEquals("7", PluginFixture.rows("insertTask", 10).get(0).get("taskId"));
	}

	@Test
	public void noExperimentWhenTurnedOff() throws Exception {
		PluginFixture.server.setExperiment("//taskId=8\n" + RULES);
		// Both tests share the class-level fixture and their order is not fixed, so the flag is
		// restored in finally.
		DasuConfiguration.getInstance().setRunExperiments(false);
		try {
			DasuManager.checkExperiment();
			assertNull(DasuManager.AMEngine);
		} finally {
			DasuConfiguration.getInstance().setRunExperiments(true);
		}
	}
}
