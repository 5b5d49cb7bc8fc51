// Stand-in for the host client's plug-in API type UIManagerListener (not the real host).
package org.gudy.azureus2.plugins.ui;

public interface UIManagerListener {
	void UIAttached(UIInstance instance);

	void UIDetached(UIInstance instance);
}
