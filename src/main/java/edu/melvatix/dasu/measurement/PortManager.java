package edu.melvatix.dasu.measurement;

import com.aelitis.azureus.plugins.upnp.UPnPPlugin;

import edu.melvatix.pathload.PathloadSender;

import java.util.HashMap;

import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginListener;

public class PortManager{

	public PluginInterface pi_upnp;
	PluginInterface pi_az;

	HashMap<Integer,PluginListener> upnps;
	HashMap<Integer,PathloadSender> senders;
	
	public PortManager(PluginInterface pi) {
		pi_az = pi;
		pi_upnp = pi.getPluginManager().getPluginInterfaceByClass(UPnPPlugin.class);
		upnps = new HashMap<Integer,PluginListener>();
		senders = new HashMap<Integer,PathloadSender>();
	}
	
	public boolean openPort(int portNumber) {
		
		final int myPort= portNumber;
	
		// One listener per port. A repeat call returns true without adding another.
		if(!upnps.containsKey(portNumber)) {
			PluginListener listener = new PluginListener() {	
				// The mapping and the Pathload sender thread start only in this callback, once
				// plugin initialization completes.
				public void initializationComplete() {
				
					// check if already exists this mapping?
					((UPnPPlugin)pi_upnp.getPlugin()).addMapping(pi_az.getPluginName(), true, myPort, true);
					// check if the mapping was correct?
					((UPnPPlugin)pi_upnp.getPlugin()).getMappings();
			
					PathloadSender sender = new PathloadSender();
					senders.put(myPort, sender);
					pi_az.getUtilities().createThread("Pathload Sender", sender);
				}

				public void closedownInitiated() {
				}
				public void closedownComplete() {}
			};

			pi_az.addListener(listener);
			upnps.put(portNumber, listener);
			return true;
		}
		return true;
	}

	public void closePort(int portNumber) {
		// The map entry goes too, so a later openPort for this port maps it again. A mapping and
		// a sender already started for the port are closed.
		pi_az.removeListener(upnps.remove(portNumber));
		UPnPPlugin.Mapping mapping = ((UPnPPlugin)pi_upnp.getPlugin()).getMapping(true, portNumber);
		if (mapping != null)
			mapping.destroy();
		PathloadSender sender = senders.remove(portNumber);
		if (sender != null)
			sender.stop();
	}
	
}
