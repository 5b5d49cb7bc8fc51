// Stand-in for the host client's UI type CoreWaiterSWT (not the real host).
package org.gudy.azureus2.ui.swt.shells;

import com.aelitis.azureus.core.AzureusCoreFactory;
import com.aelitis.azureus.core.AzureusCoreRunningListener;

public class CoreWaiterSWT {
	/**
	 * The stand-in core is always running: calls back at once.
	 */
	public static void waitForCoreRunning(AzureusCoreRunningListener l) {
		l.azureusCoreRunning(AzureusCoreFactory.getSingleton());
	}
}
