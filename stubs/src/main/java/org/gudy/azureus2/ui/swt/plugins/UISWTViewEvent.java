// Stand-in for the host client's SWT UI type UISWTViewEvent (not the real host).
package org.gudy.azureus2.ui.swt.plugins;

public interface UISWTViewEvent {
	int TYPE_CREATE = 0;
	int TYPE_INITIALIZE = 2;
	int TYPE_DESTROY = 7;

	int getType();

	/**
	 * On TYPE_INITIALIZE the view's org.eclipse.swt.widgets.Composite.
	 */
	Object getData();
}
