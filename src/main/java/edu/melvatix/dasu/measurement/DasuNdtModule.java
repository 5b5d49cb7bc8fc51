package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.drools.FactNdtProbeResult;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Pair;
import edu.uc.ndt.Tcpbw100;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;

import org.gudy.azureus2.plugins.utils.UTTimer;

/**
 * Singleton daemon thread that takes NDT server tasks from a queue, runs one test at a time, and
 * posts each result to AMCoordinatorV2.events under a System.nanoTime() id.
 */
public class DasuNdtModule extends DasuProbeModule
{

	/**
	 * Keyed by the same nanoTime id that is posted with the HNDT_RESULT event, so a consumer finds
	 * the result by that id.
	 */
	public Hashtable<Long, FactNdtProbeResult> ndtResultTable;

	private class TaskEntry
	{

		public Integer taskId;
		public String server;

		public TaskEntry(String server, Integer taskId)
		{
			this.taskId = taskId;
			this.server = server;
		}

		public TaskEntry(String server, Integer taskId, boolean stopBT)
		{
			this.taskId = taskId;
			this.server = server;
		}
	}

	private ArrayList<TaskEntry> toDoServerList;
	private static DasuNdtModule self;
	protected static Tcpbw100 ndtTest = new Tcpbw100();
	/**
	 * Pool of NDT servers. loadServerList refills it, and a server is dropped after a failed
	 * probe.
	 */
	private static LinkedList<String> servers = new LinkedList<String>();
	UTTimer netstatBWutTimer = null;
	NetstatBanwidthPerformer netstatBWPerf = null;

	public DasuNdtModule()
	{
		super("DasuNdtModule");
		toDoServerList = new ArrayList<TaskEntry>();
		pi = MainGeneric.getPluginInterface();
		ndtResultTable = new Hashtable<Long, FactNdtProbeResult>();
		active = true;
	}

	public void loadServerList()
	{
		String myIp = Main.getPublicIpAddress();
		// Stays empty unless ASN info is available; the query then carries only the IP.
		String asnAndCC = "";
		if (NetworkAdminASNLookupImpl.getInstance() != null
				&& NetworkAdminASNLookupImpl.getInstance()
						.getASNInfo() != null)
		{
			asnAndCC = "&asn="
					+ NetworkAdminASNLookupImpl.getInstance()
							.getASNInfo().getAS()
					+ "&cc="
					+ NetworkAdminASNLookupImpl.getInstance()
							.getASNInfo().getCountry();
		}
		String url = DasuManager.getInstance()
				.getNewRandomDasuUrl() + "/dasu/ws.v2/ndt.php"
				+ "?ip=" + myIp + asnAndCC;
		HashMap<String, String> hm = Main.getPropertiesFromServer(url);
		synchronized (servers)
		{
			// Only the values of the returned properties become servers; the keys are discarded.
			// The list itself stays, as it is also the lock.
			servers.clear();
			servers.addAll(hm.values());
		}
	}

	/**
	 * Lazily created and marked daemon. self is cleared when run ends or stopModule is called, so
	 * the next call builds a new thread.
	 */
	public static synchronized DasuNdtModule getInstance()
	{

		if (self == null)
		{
			self = new DasuNdtModule();
			self.setDaemon(true);

			return self;
		}
		else
			return self;

	}

	public void run()
	{
		// The server list is loaded once per thread start, before the first task.
		loadServerList();
		while (!MainGeneric.isShuttingDown())
		{
			if (!isActive())
				break;

			TaskEntry taskEntry = null;

			synchronized (toDoServerList)
			{
				// The timed wait re-checks shutdown every sleepInterval seconds (30 s by default),
				// even without a notify.
				while (toDoServerList.size() == 0
						&& !MainGeneric.isShuttingDown())
				{
					try
					{
						toDoServerList.wait(sleepInterval * 1000);
					}
					catch (InterruptedException ie)
					{
						this.self = null;
						return;
					}
				}
				// shutdown began while the queue was empty
				if (toDoServerList.size() == 0)
					break;
				taskEntry = toDoServerList.remove(0);
			}

			// "HALT" is the sentinel queued by stopModule; it ends the thread without probing.
			if ("HALT".equals(taskEntry.server))
				return;

			// While paused, the dequeued task is held and rechecked every pauseInterval seconds
			// (10 s by default).
			while (isPause())
			{
				try
				{
					Thread.sleep(pauseInterval * 1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			FactNdtProbeResult ndtProbeResult = (FactNdtProbeResult) probeIp(
					taskEntry.server, taskEntry.taskId);
			this.updateNdtResultQueue(ndtProbeResult);
		}

		if (self == this)
			self = null;
	}

	/**
	 * you can use this function or call probe directly if you need to measure a
	 * specific server.
	 * 
	 * @param server
	 * @param taskId
	 */
	@Override
	public void probeWithPriority(String server, Integer taskId)
	{
		// Queued ahead of the requests added by probe.
		if (server == null)
			server = getServerFromList();

		synchronized (toDoServerList)
		{
			toDoServerList.add(0, new TaskEntry(server, taskId));
			toDoServerList.notifyAll();
		}
	}

	/**
	 * you can call this or probeWithPriority directly if you need to measure a
	 * specific server otherwise, if you just add to queue, it acts as a
	 * low-priority request and will occur after users' requests
	 * 
	 * @param server
	 * @param taskId
	 */
	@Override
	public void probe(String server, Integer taskId)
	{
		if (server == null)
			server = this.getServerFromList();

		synchronized (toDoServerList)
		{
			toDoServerList.add(new TaskEntry(server, taskId));
			toDoServerList.notifyAll();
		}
	}

	/**
	 * Picks a random server and reloads the list first if it is empty; null when the reloaded list
	 * is empty too.
	 */
	protected String getServerFromList()
	{
		Random rand = new Random();
		if (servers.size() == 0)
			loadServerList();

		synchronized (servers)
		{
			if (servers.size() == 0)
				return null;
			return servers.get(rand.nextInt(this.servers.size()));
		}
	}

	@Override
	protected Object probeIp(String server, Integer taskId)
	{
		if (server == null)
			server = this.getServerFromList();

		FactNdtProbeResult ret = new FactNdtProbeResult();
		// A netstat sampler runs every 1000 ms during the test; timeBefore and timeAfter bound the
		// samples used for the percentiles.
		netstatBWutTimer = Main.getPluginInterface().getUtilities().createTimer("ndt netstat", true);
		netstatBWPerf = new NetstatBanwidthPerformer(Main.getPluginInterface(), MainGeneric.getInterfaceName());
		netstatBWutTimer.addPeriodicEvent(1000, netstatBWPerf);
		Long timeBefore = NetstatBWStats.getInstance().getMostRecent().timeRecorded;

		try
		{
			if (server == null)
				throw new IOException("no NDT server");
			ret = ndtTest.dottcp(server);
			ret.interfaceName = MainGeneric.getInterfaceName();
			// Sampling continues for 5 s after the test, so the trailing traffic falls inside the
			// window.
			Thread.sleep(5000);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}

			netstatBWutTimer.destroy();  //destroy this timers
			netstatBWPerf.cancelTimer();

			// ret is still the fresh result object, because dottcp threw before assigning it; the
			// server is set so that a failed one is dropped from the list.
			ret.server = server;
			ret.failed = true;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			ret.failed = true;
		}

		netstatBWutTimer.destroy();
		netstatBWPerf.cancelTimer();
		// Keep track of after NDT stats.
		Long timeAfter = NetstatBWStats.getInstance().getMostRecent().timeRecorded;

		// Set 95th percentile up/down bandwidth
		ret.c2sRateNetstat = NetstatBWStats.getInstance()
				.getPercentileUploadBetween(timeBefore, timeAfter, 95.0F)/1000.0; 
		// Both rates are divided by 1000.0. For example, a percentile of 2500000 becomes 2500.0.
		ret.s2cRateNetstat = NetstatBWStats.getInstance()
				.getPercentileDownloadBetween(timeBefore, timeAfter, 95.0F)/1000.0;

		Statistics.getInstance().addNdtResultDasu(ret);
		// The result is already recorded in Statistics, so this later failed flag is not part of
		// that entry.
		if (ret.getErrorMsg() != null)
			ret.failed = true;
		return ret;
	}

	/**
	 * The result is stored before the event is queued, so a consumer woken by the event can find
	 * it. A failed server is removed so getServerFromList no longer picks it.
	 */
	private void updateNdtResultQueue(FactNdtProbeResult ndtProbeResult)
	{
		Long id = System.nanoTime();
		ndtResultTable.put(id, ndtProbeResult);
		synchronized (AMCoordinatorV2.events)
		{
			AMCoordinatorV2.events.add(new Pair<Long, EventType>(id,
					EventType.HNDT_RESULT));
			AMCoordinatorV2.events.notifyAll();
		}
		synchronized (servers)
		{
			if (ndtProbeResult.failed && servers.size() != 0
					&& servers.contains(ndtProbeResult.server))
				servers.remove(ndtProbeResult.server);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public static LinkedList<String> getServers()
	{
		return servers;
	}

	public void stopModule()
	{
		setActive(false);
		if (netstatBWutTimer != null)
		{
			netstatBWutTimer.destroy();
			netstatBWPerf.cancelTimer();
		}
		synchronized (toDoServerList)
		{
			// The thread stops at its next isActive check; the sentinel wakes it if it is waiting
			// on an empty queue.
			toDoServerList.add(new TaskEntry("HALT", Integer.valueOf(-1)));
			toDoServerList.notify();
		}
		self = null;
	}
}
