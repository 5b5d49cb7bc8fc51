// Stand-in for the host client's plug-in API type Logger (not the real host).
package org.gudy.azureus2.plugins.logging;

public interface Logger {
	LoggerChannel getChannel(String name);
}
