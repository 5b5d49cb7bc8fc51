/*
 * Runs a daemon thread that works through a queue of ping tasks, one address at a time. probe and
 * probeAll add tasks at the tail, and probeWithPriority adds them at the head. run takes tasks
 * from the head. Valid addresses are pinged through PingManager, whose callback records the
 * round-trip time. Every outcome, including a rejected address, is stored in pingResultTable and
 * announced on AMCoordinatorV2.events under the same id, so a consumer can look up the result by
 * that id.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.drools.FactPingProbeResult;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.PingManager;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DasuPingModuleV2 extends DasuProbeModule
{

	/**
	 * Keyed by System.nanoTime() at insertion, which is the id also posted with the HPM_RESULT
	 * event.
	 */
	public Hashtable<Long, FactPingProbeResult> pingResultTable;

	private class TaskEntry
	{

		public Integer taskId;
		public String ipAddress;

		public TaskEntry(String ip, Integer taskId)
		{
			this.taskId = taskId;
			this.ipAddress = ip;
		}
	}

	/**
	 * Index 0 is the next task; the run loop is the only consumer and always takes index 0.
	 */
	private ArrayList<TaskEntry> toDoIpList;
	private static DasuPingModuleV2 self;

	public DasuPingModuleV2()
	{
		super("DasuPingModule");
		toDoIpList = new ArrayList<TaskEntry>();
		pi = MainGeneric.getPluginInterface();
		pingResultTable = new Hashtable<Long, FactPingProbeResult>();
		active = true;
	}

	/**
	 * run and stopModule clear self on exit, so the next call here builds a fresh thread instead
	 * of returning a finished one.
	 */
	public static synchronized DasuPingModuleV2 getInstance()
	{

		if (self == null)
		{
			self = new DasuPingModuleV2();
			self.setDaemon(true);
			return self;
		}
		else
			return self;

	}

	public void run()
	{
		while (!MainGeneric.isShuttingDown())
		{
			if (!isActive())
				break;

			TaskEntry taskEntry = null;

			synchronized (toDoIpList)
			{
				while (toDoIpList.size() == 0 && !MainGeneric.isShuttingDown())
				{
					try
					{
						// The wait is bounded to sleepInterval seconds (30 by default, so 30000
						// ms), which lets the loop re-check shutdown even when no notify arrives.
						toDoIpList.wait(sleepInterval * 1000);
					}
					catch (InterruptedException ie)
					{
						self = null;
						return;
					}
				}
				// shutdown began while the queue was empty
				if (toDoIpList.size() == 0)
					break;
				taskEntry = toDoIpList.remove(0);
			}

			// "HALT" is the sentinel that stopModule queues.
			if (taskEntry.ipAddress.equals("HALT"))
				return;

			if (DasuProbeModule.isValidIp(taskEntry.ipAddress))
				this.probeIp(taskEntry.ipAddress, taskEntry.taskId);
			else
				updatePingResultQueue(taskEntry.ipAddress, -1, taskEntry.taskId);
		}

		if (self == this)
			self = null;
	}

	@Override
	public void probeAll(List<String> ips, Integer taskId)
	{
		synchronized (toDoIpList)
		{
			for (String ip : ips)
				toDoIpList.add(new TaskEntry(ip, taskId));
			toDoIpList.notifyAll();
		}
	}

	/**
	 * you can use this function or call probe directly if you need to measure a
	 * specific server.
	 * 
	 * @param ip
	 * @param taskId
	 */
	@Override
	public void probeWithPriority(String ip, Integer taskId)
	{
		synchronized (toDoIpList)
		{
			toDoIpList.add(0, new TaskEntry(ip, taskId));
			toDoIpList.notifyAll();
		}
	}

	/**
	 * you can call this or probeWithPriority directly if you need to measure a
	 * specific server otherwise, if you just add to queue, it acts as a
	 * low-priority request and will occur after users' requests
	 * 
	 * @param ip
	 * @param taskId
	 */
	@Override
	public void probe(String ip, Integer taskId)
	{
		synchronized (toDoIpList)
		{
			toDoIpList.add(new TaskEntry(ip, taskId));
			toDoIpList.notifyAll();
		}
	}

	@Override
	protected Object probeIp(final String ipAddress, final Integer taskId)
	{
		// The ping is asynchronous and returns null, so run moves to the next task without
		// waiting; the callback may post results out of queue order.
		PingManager.getInstance().doPing(ipAddress, pi, new Util.PingResponse()
		{
			@Override
			public void response(final double rtt)
			{
				// A negative rtt is left out of Statistics but is still posted as a result.
				if (rtt >= 0)
					Statistics.getInstance().addPingResultDasu(
							DasuPingModuleV2.this.getIp(), ipAddress, rtt,
							Util.currentGMTTime(), 1, taskId);
				updatePingResultQueue(ipAddress, rtt, taskId);
				Statistics.getInstance().addPeerForLookup(ipAddress);
			}
		});
		return null;
	}

	private void updatePingResultQueue(String ipAddressResponse, double rtt,
			int taskId)
	{
		Long id = System.nanoTime();
		pingResultTable.put(id,
				new FactPingProbeResult(ipAddressResponse, rtt));
		synchronized (AMCoordinatorV2.events)
		{
			AMCoordinatorV2.events.add(new Pair<Long, EventType>(id,
					EventType.HPM_RESULT));
			AMCoordinatorV2.events.notifyAll();
		}
	}

	public void stopModule()
	{
		// An inactive flag makes run leave at its next loop check; the HALT entry wakes it if it
		// is blocked on an empty queue.
		setActive(false);
		synchronized (toDoIpList)
		{
			toDoIpList.add(new TaskEntry("HALT", Integer.valueOf(-1)));
			toDoIpList.notify();
		}
		self = null;
	}
}
