// Stand-in host: the host client's UI manager and SWT UI (not the real host).
package standin;

import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.UIManagerListener;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

/**
 * Attaches an SWT UI only when a display can be opened. One daemon thread per process runs the
 * display; each added view gets its own Shell.
 */
class StandinUIManager implements UIManager, UISWTInstance {
	private static Display display = null;
	private static boolean tried = false;

	public void addUIListener(UIManagerListener l) {
		if (openDisplay()) {
			l.UIAttached(this);
		}
	}

	/**
	 * Opens the display on its own thread the first time; false when there is none.
	 */
	private static synchronized boolean openDisplay() {
		if (!tried) {
			tried = true;
			final CountDownLatch opened = new CountDownLatch(1);
			Thread t = new Thread("SWT Display") {
				public void run() {
					try {
						display = new Display();
					} catch (Throwable e) {
						System.out.println("No display, no UI: " + e);
					} finally {
						opened.countDown();
					}
					while (display != null && !display.isDisposed()) {
						try {
							if (!display.readAndDispatch()) {
								display.sleep();
							}
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
			try {
				opened.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return display != null;
	}

	/**
	 * On the display thread: opens a Shell with a Composite and sends the view TYPE_INITIALIZE
	 * with that Composite; TYPE_DESTROY when the Shell is closed.
	 */
	public void addView(String parent, final String viewID, final UISWTViewEventListener l) {
		// This opens a window at once on every call and ignores parent, whereas the Azureus SWT UI
		// only registers the view under that parent and builds it when the user opens it.
		display.asyncExec(new Runnable() {
			public void run() {
				Shell shell = new Shell(display);
				shell.setText(viewID);
				shell.setLayout(new FillLayout());
				Composite composite = new Composite(shell, SWT.NONE);
				composite.setLayout(new FillLayout());
				// Only TYPE_INITIALIZE and TYPE_DESTROY reach the view here, and the value
				// eventOccurred returns is ignored; the Azureus SWT UI sends TYPE_CREATE first and
				// later sends focus and refresh events too.
				l.eventOccurred(new ViewEvent(UISWTViewEvent.TYPE_INITIALIZE, composite));
				shell.addDisposeListener(e -> l.eventOccurred(new ViewEvent(UISWTViewEvent.TYPE_DESTROY, null)));
				shell.setSize(800, 600);
				shell.open();
			}
		});
	}

	private static class ViewEvent implements UISWTViewEvent {
		private final int type;
		private final Object data;

		ViewEvent(int type, Object data) {
			this.type = type;
			this.data = data;
		}

		public int getType() {
			return type;
		}

		public Object getData() {
			return data;
		}
	}
}
