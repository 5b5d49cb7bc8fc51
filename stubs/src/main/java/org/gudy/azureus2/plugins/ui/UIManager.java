// Stand-in for the host client's plug-in API type UIManager (not the real host).
package org.gudy.azureus2.plugins.ui;

public interface UIManager {
	void addUIListener(UIManagerListener l);
}
