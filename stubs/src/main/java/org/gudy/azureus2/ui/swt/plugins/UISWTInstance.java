// Stand-in for the host client's SWT UI type UISWTInstance (not the real host).
package org.gudy.azureus2.ui.swt.plugins;

import org.gudy.azureus2.plugins.ui.UIInstance;

/**
 * The host's SWT user interface.
 */
public interface UISWTInstance extends UIInstance {
	String VIEW_MAIN = "Main";

	void addView(String parent, String viewID, UISWTViewEventListener l);
}
