// Stand-in for the host client's plug-in API type UIInstance (not the real host).
package org.gudy.azureus2.plugins.ui;

/**
 * A user interface of the host.
 */
public interface UIInstance {
}
