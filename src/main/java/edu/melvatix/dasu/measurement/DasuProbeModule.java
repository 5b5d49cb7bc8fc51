package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.MainGeneric;
import org.gudy.azureus2.plugins.PluginInterface;

import java.util.List;

/**
 * Base for the queue-driven probe threads. Its probe methods do nothing, so a subclass that does
 * not override them ignores requests.
 */
public abstract class DasuProbeModule extends Thread
{
	protected Boolean active = false;
	protected boolean pause = false;
	protected PluginInterface pi;
	protected final boolean DEBUG = false;
	/**
	 * In seconds; multiplied by 1000 for wait and sleep timeouts.
	 */
	protected int sleepInterval = 30; // 30s
	protected int pauseInterval = 10; // 10s
	
	protected DasuProbeModule(String name)
	{
		super(name);
	}
	
	public void setActive(boolean isActive)
	{
		this.active = isActive;
	}

	public boolean isActive()
	{
		return active;
	}
	
	public void setPause(boolean isPause)
	{
		this.pause = isPause;
	}

	public boolean isPause()
	{
		return pause;
	}
	
	public synchronized void start()
	{	
		super.start();
	}
	
	public void probeAll(List<String> ips, Integer taskId) {}

	/**
	 * you can use this function or call probe directly if you need to measure a
	 * specific server.
	 * 
	 * @param server
	 * @param taskId
	 */
	public void probeWithPriority(String server, Integer taskId) {}

	/**
	 * you can call this or probeWithPriority directly if you need to measure a
	 * specific server otherwise, if you just add to queue, it acts as a
	 * low-priority request and will occur after users' requests
	 * 
	 * @param server
	 * @param taskId
	 */
	public void probe(String server, Integer taskId) {}
	
	public void run() {}
	
	protected Object probeIp(String ipAddress, Integer taskId)
	{
		// By default the address is returned unchanged.
		return ipAddress;
	}
	
	protected String getIp()
	{
		return MainGeneric.getPublicIpAddress();
	}
	
	public static boolean isValidIp(String ip)
	{
		// Only checks four dot-separated groups of one to three digits, so each group can be up to
		// 999.
		return ip.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$");
	}
	
	public void stopModule() {}
}
