// Stand-in for the host client's SWT UI type UISWTViewEventListener (not the real host).
package org.gudy.azureus2.ui.swt.plugins;

public interface UISWTViewEventListener {
	boolean eventOccurred(UISWTViewEvent event);
}
