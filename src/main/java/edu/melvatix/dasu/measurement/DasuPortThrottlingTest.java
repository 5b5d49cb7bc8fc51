/*
 * Temporarily moves the client's TCP listening port to a given port while something is seeding,
 * then puts it back. run swaps the port, restarts each seeding download, and waits up to
 * sleepInterval minutes. A ParameterListener watches "TCP.Listen.Port" during the wait. If nothing
 * changes the port in that time, the original port is restored, the downloads are restarted again
 * and success is set. The finally block posts a result to AMCoordinatorV2 in every case.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactForcedSeedingThroughPortTestResult;
import edu.melvatix.dasu.util.Pair;
import org.gudy.azureus2.plugins.PluginInterface;
import edu.melvatix.dasu.util.Util;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.config.ParameterListener;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;

public class DasuPortThrottlingTest extends Thread
{

	private boolean isActive;
	private PluginInterface pi;
	private boolean DEBUG = true;
	/**
	 * With the default of 1, the wait in run lasts 1 * 60 * 1000 = 60000 ms.
	 */
	private int sleepInterval = 1; // in minutes.
	/**
	 * Read from the configuration in run, and written back when the test ends.
	 */
	private long serverTCPListenPort;
	private long tempServerTCPListenPort;
	private ParameterListener listener;
	private long testStartTime;
	/**
	 * Set only on the path that restores the original port; it decides whether the posted result
	 * carries the test details or is empty.
	 */
	private boolean success = false;
	
	/**
	 * Serves as both the flag the listener raises and the object the waiting thread synchronizes
	 * on.
	 */
	private Boolean awake = false;

	public DasuPortThrottlingTest(long toPort)
	{
		super ("DasuPortThrottlingTest");
		this.pi = Main.getPluginInterface();
		this.tempServerTCPListenPort = toPort;
	}
	
	public DasuPortThrottlingTest(long toPort, int aSleepInterval)
	{
		super("DasuPortThrottlingTest");
		this.pi = Main.getPluginInterface();
		this.tempServerTCPListenPort = toPort;
		this.sleepInterval = aSleepInterval;
	}

	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}

	public boolean isActive()
	{
		return isActive;
	}

	private void addListener()
	{
		listener = new ParameterListener()
		{

			public void parameterChanged(String paramName)
			{
				// notify the object the waiting thread is locked on
				Boolean monitor = awake;
				// The value seen before the flip is locked and notified, because that is the
				// object run is waiting on; after the assignment, awake refers to a different
				// Boolean.
				synchronized (monitor)
				{
					awake = true;
					monitor.notify();
				}
				if (DEBUG) System.out.println("Port Number changed to: " + COConfigurationManager.getParameter(paramName));
			}

		};

		// Registered only after the test port has been set, so the test's own change does not wake
		// the wait.
		COConfigurationManager.addParameterListener("TCP.Listen.Port", listener);
	}

	public synchronized void start()
	{
		super.start();
	}

	public void run()
	{

		try
		{
			// Check if any download is seeding
			this.setActive(true);
			testStartTime = Util.currentGMTTime();
			boolean anySeeding = false;
			// Without any seeding download, the port is never touched and the result posted is the
			// empty, unsuccessful one.
			for (Download d : pi.getDownloadManager().getDownloads())
			{
				if (d.getState() == Download.ST_SEEDING)
				{
					anySeeding = true;
				}
			}
			if (anySeeding)
			{
				serverTCPListenPort = (Long) COConfigurationManager.getParameter("TCP.Listen.Port");

				if (DEBUG)
				{
					System.out.println("DasuPortThrottlingTest: temporaryServerTCPListenPort: serverTCPListenPort: " + serverTCPListenPort);
					System.out.println("DasuPortThrottlingTest: Changing port number to: " + tempServerTCPListenPort);
				}

				// Change the listening port number
				COConfigurationManager.setParameter("TCP.Listen.Port", tempServerTCPListenPort);
				COConfigurationManager.save();

				// Restart all seeding downloads
				if (DEBUG)
					System.out.println("DasuPortThrottlingTest: Restarting all downloads...");
				for (Download d : pi.getDownloadManager().getDownloads())
				{
					// Seeding state is read again here, so only downloads seeding at this moment
					// are restarted.
					if (d.getState() == Download.ST_SEEDING)
					{
						d.stop();
						d.restart();
					}
				}
				this.addListener();

				if (DEBUG)
					System.out.println("DasuPortThrottlingTest: going to sleep... ");
				synchronized (awake)
				{
					// Only a port change ends the wait early; another wakeup waits out the rest.
					long end = System.currentTimeMillis() + sleepInterval * 60 * 1000;
					while (!awake && System.currentTimeMillis() < end)
						awake.wait(Math.max(1, end - System.currentTimeMillis()));
				}
				
				if (DEBUG)
					System.out.println("DasuPortThrottlingTest: waking up...");

				synchronized (awake)
				{
					// The listener is removed before restoring the port, so the restore itself
					// does not count as an outside change.
					if (!awake)
					{
						COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
						// Change the listening port number back to the original port number
						COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);
						COConfigurationManager.save();
	
						for (Download d : pi.getDownloadManager().getDownloads())
						{
							if (d.getState() == Download.ST_SEEDING)
							{
								d.stop();
								d.restart();
							}
						}
						this.success = true;
					}
					else
					{
						// Another change to the port during the wait ends the test without
						// restoring the port, and success stays false.
						handlePortModification();
					}
				}
			}
			this.setActive(false);
			if (DEBUG)
				System.out.println("DasuPortThrottlingTest: Done");
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			// The finally block still posts a result, with success left false.
			return;

		}
		catch (DownloadException e)
		{
			// try to restore
			COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
			// This restores the original port after stop or restart throws; success stays false.
			COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);
			COConfigurationManager.save();
		}
		finally
		{
			updateTestResultQueue();
		}
	}
	
	private void handlePortModification()
	{
		if (DEBUG)
			System.out.println("DasuPortThrottlingTest: Port modified in the middle of test!");
		COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
	}

	/**
	 * Posts the outcome under a nanoTime id, first into testResultTable and then as a
	 * FORCED_SEEDING_THROUGH_PORT_RESULT event. This order means the result is already in the
	 * table when waiting consumers are notified.
	 */
	public void updateTestResultQueue()
	{
		Long id = System.nanoTime();
		FactForcedSeedingThroughPortTestResult result = null;
		if (!success)
		{
			result = new FactForcedSeedingThroughPortTestResult();
		}
		else
		{

			result = new FactForcedSeedingThroughPortTestResult(testStartTime,
					serverTCPListenPort, tempServerTCPListenPort, success);
		}
		synchronized (AMCoordinatorV2.testResultTable)
		{
			AMCoordinatorV2.testResultTable.put(id, result);
		}
		synchronized (AMCoordinatorV2.events)
		{
			AMCoordinatorV2.events.add(new Pair<Long, EventType>(id,
					EventType.FORCED_SEEDING_THROUGH_PORT_RESULT));
			AMCoordinatorV2.events.notifyAll();
		}
	}
}
