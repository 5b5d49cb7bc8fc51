// Stand-in for the host client's UI type SpeedTestData (not the real host).
package org.gudy.azureus2.ui.swt.speedtest;

import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTesterResult;

/**
 * Keeps the latest speed-test result.
 */
public class SpeedTestData {
	private static final SpeedTestData instance = new SpeedTestData();

	private volatile NetworkAdminSpeedTesterResult result;

	public static SpeedTestData getInstance() {
		return instance;
	}

	public void setResult(NetworkAdminSpeedTesterResult result) {
		this.result = result;
	}

	public NetworkAdminSpeedTesterResult getResult() {
		return result;
	}
}
