// Stand-in for the host client's plug-in API type Plugin (not the real host).
package org.gudy.azureus2.plugins;

/**
 * A plug-in the host loads.
 */
public interface Plugin {
	void initialize(PluginInterface pluginInterface);
}
