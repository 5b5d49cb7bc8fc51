/*
 * SWT view that lists interference log entries and shows the details of the selected one.
 * Producers call setInterferenceEvents or addNewInterferenceEntry from any thread. The list has
 * its own lock, and refresh posts fill to the display thread when widgets exist. fill rebuilds the
 * table from a copy of the list, restores the selection by identity and calls showDetails, which
 * rebuilds the detail pane from the entry's description objects. Lists become wrapped labels, an
 * HVRow becomes a small-font label and an HVPlot becomes a canvas painted by drawPlot.
 */
package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

/**
 * The plug-in's view: a table of the interference entries (time, type, status, progress) and,
 * below it, the description objects of the selected entry. The entry list is kept with or without
 * a display; the widgets exist only between the host's initialize and destroy events, and every
 * change reaches them through Display.asyncExec.
 */
public class DasuView implements UISWTViewEventListener {

	/**
	 * Created lazily by the synchronized getInstance.
	 */
	private static DasuView self;

	private static final String[] COLUMNS = { "Time", "Type", "Status", "Progress" };
	/**
	 * Pixel widths of the columns, in the same order as COLUMNS.
	 */
	private static final int[] WIDTHS = { 150, 400, 150, 150 };
	/**
	 * Background of the highlighted x range in plots.
	 */
	private static final Color HIGHLIGHT = new Color(215, 215, 215);

	/**
	 * Guarded by synchronizing on the list itself. The display thread reads it only through copies
	 * from getEntries.
	 */
	private final List<HVLogEntry> entries = new ArrayList<HVLogEntry>();

	// widgets, used on the display thread only
	private Display display;
	private Table table;
	private ScrolledComposite scroll;
	private Composite details;
	/**
	 * Compared by identity in fill, and reset to null once the entry is no longer in the list.
	 */
	private HVLogEntry selected;
	/**
	 * SimpleDateFormat is not thread-safe; this instance is used only by fill, which runs on the
	 * display thread.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private DasuView() {
	}

	public static synchronized DasuView getInstance() {
		if (self == null) {
			self = new DasuView();
		}
		return self;
	}

	/**
	 * Replaces the whole list (UIManager.drawUI).
	 */
	public void setInterferenceEvents(ArrayList<HVLogEntry> newEntries) {
		synchronized (entries) {
			entries.clear();
			entries.addAll(newEntries);
		}
		refresh();
	}

	/**
	 * Appends one entry (InterferenceEventUI.drawUI). An event drawn again hands in the same entry,
	 * which keeps its place and is shown with its new contents.
	 */
	public void addNewInterferenceEntry(HVLogEntry entry) {
		synchronized (entries) {
			// contains uses HVLogEntry.equals, so an entry handed in again is not added twice.
			if (!entries.contains(entry)) {
				entries.add(entry);
			}
		}
		refresh();
	}

	/**
	 * A copy of the entries, in the order they are shown.
	 */
	public List<HVLogEntry> getEntries() {
		synchronized (entries) {
			// The copy is taken under the lock, so callers such as fill can iterate without
			// holding it while producers keep adding.
			return new ArrayList<HVLogEntry>(entries);
		}
	}

	public boolean eventOccurred(UISWTViewEvent event) {
		int type = event.getType();
		if (type == UISWTViewEvent.TYPE_INITIALIZE) {
			initialize((Composite) event.getData());
		} else if (type == UISWTViewEvent.TYPE_DESTROY) {
			// The host disposes the widgets. Dropping the references makes refresh, fill and
			// showDetails stop touching them, while the entries stay for the next initialize.
			display = null;
			table = null;
			scroll = null;
			details = null;
			selected = null;
		}
		return true;
	}

	private void initialize(Composite parent) {
		display = parent.getDisplay();
		parent.setLayout(new GridLayout(1, false));

		// SINGLE selection, so the Selection listener only needs the first selected item.
		table = new Table(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = 150;
		table.setLayoutData(gd);
		for (int i = 0; i < COLUMNS.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(COLUMNS[i]);
			column.setWidth(WIDTHS[i]);
		}
		table.addListener(SWT.Selection, e -> {
			TableItem[] items = table.getSelection();
			// Each TableItem carries its entry as data, set in fill.
			selected = items.length > 0 ? (HVLogEntry) items[0].getData() : null;
			showDetails();
		});

		scroll = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
		scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		details = new Composite(scroll, SWT.NONE);
		details.setLayout(new GridLayout(1, false));
		scroll.setContent(details);
		// Wrapped labels grow taller as the pane gets narrower, so the minimum size is computed
		// again on every resize.
		scroll.addListener(SWT.Resize, e -> layoutDetails());

		// Filling at once shows entries that were added before the view opened.
		fill();
		parent.layout(true, true);
	}

	private void refresh() {
		// display is read once into a local because destroy may null the field on the display
		// thread between the check and the call.
		Display d = display;
		if (d != null && !d.isDisposed()) {
			// asyncExec runs fill later on the display thread, so calls from other threads never
			// touch widgets directly.
			d.asyncExec(this::fill);
		}
	}

	// fills the table from the entries and keeps the selected entry selected
	private void fill() {
		if (table == null || table.isDisposed()) {
			return;
		}
		// Every row is rebuilt on each change, which keeps the table order equal to the list
		// order.
		table.removeAll();
		int index = -1;
		for (HVLogEntry entry : getEntries()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { timeFormat.format(new Date(entry.getTime())), text(entry.getType()),
					text(entry.getStatus()), text(entry.getProgress()) });
			item.setData(entry);
			// Identity match: the selected entry is selected again wherever it now sits. If
			// setInterferenceEvents removed it, index stays -1 and the selection and details are
			// cleared.
			if (entry == selected) {
				index = table.getItemCount() - 1;
			}
		}
		if (index >= 0) {
			table.select(index);
		} else {
			selected = null;
		}
		showDetails();
	}

	// shows the description objects of the selected entry
	private void showDetails() {
		if (details == null || details.isDisposed()) {
			return;
		}
		for (Control c : details.getChildren()) {
			// Old detail widgets are disposed first. Disposing an HVRow label also frees its small
			// font through its Dispose listener.
			c.dispose();
		}
		if (selected != null && selected.getDescriptionObjects() != null) {
			// The loop runs over a copy, not over the entry's own description list.
			for (Object o : new ArrayList<Object>(selected.getDescriptionObjects())) {
				if (o instanceof List) {
					for (Object line : (List<?>) o) {
						Label label = new Label(details, SWT.WRAP);
						label.setText(String.valueOf(line));
						label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
					}
				} else if (o instanceof HVRow) {
					Label label = new Label(details, SWT.NONE);
					label.setText(text(((HVRow) o).getLine()));
					FontData[] fd = label.getFont().getFontData();
					for (FontData f : fd) {
						// Two points smaller than the label's font but never below 6: a 9-point
						// font becomes 7, and a 7-point font becomes 6.
						f.setHeight(Math.max(6, f.getHeight() - 2));
					}
					Font small = new Font(display, fd);
					label.setFont(small);
					// A Font holds a system resource, so it is freed together with its label.
					label.addListener(SWT.Dispose, e -> small.dispose());
				} else if (o instanceof HVPlot) {
					HVPlot plot = (HVPlot) o;
					Canvas canvas = new Canvas(details, SWT.BORDER);
					GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
					gd.heightHint = 220;
					canvas.setLayoutData(gd);
					// The client area is read on every paint, so the plot rescales with the
					// canvas.
					canvas.addPaintListener(e -> drawPlot(e.gc, canvas.getClientArea(), plot));
				}
			}
		}
		layoutDetails();
	}

	private void layoutDetails() {
		if (scroll == null || scroll.isDisposed()) {
			return;
		}
		// The width is fixed to the visible client area and only the height is computed, so
		// content wraps instead of scrolling sideways.
		scroll.setMinSize(details.computeSize(scroll.getClientArea().width, SWT.DEFAULT));
		details.layout(true, true);
	}

	// axes, title and axis labels, the highlighted section shaded, then the points as a line or dots
	private void drawPlot(GC gc, Rectangle area, HVPlot plot) {
		int h = gc.getFontMetrics().getHeight();
		// Margins: 70 px on the left for the y values and 20 on the right. Two text lines plus
		// padding are kept above for the title and y label, and two below for the x values and x
		// label.
		int left = 70, right = area.width - 20, top = 2 * h + 8, bottom = area.height - 2 * h - 8;
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		String title = text(plot.getTitle());
		gc.drawText(title, (area.width - gc.textExtent(title).x) / 2, 2, true);
		gc.drawText(text(plot.getyLabel()), 4, h + 4, true);
		String xLabel = text(plot.getXLabel());
		gc.drawText(xLabel, left + (right - left - gc.textExtent(xLabel).x) / 2, area.height - h - 2, true);

		ArrayList<Pair<Long, Float>> points = plot.getPoints();
		// With no points, or no room between the margins, only bare axes and a note are drawn.
		if (points == null || points.isEmpty() || right <= left || bottom <= top) {
			gc.drawLine(left, top, left, bottom);
			gc.drawLine(left, bottom, right, bottom);
			gc.drawText("no data", left + 10, top + 10, true);
			return;
		}
		long minX = Long.MAX_VALUE, maxX = Long.MIN_VALUE;
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (Pair<Long, Float> p : points) {
			minX = Math.min(minX, p.getKey());
			maxX = Math.max(maxX, p.getKey());
			minY = Math.min(minY, p.getValue());
			maxY = Math.max(maxY, p.getValue());
		}
		// A single x or y value would make the range zero, and the scaling below would divide by
		// zero. Widening the range by one on each side centres the points instead: all y = 5 gives
		// a range of 4 to 6, drawn at mid-height.
		if (minX == maxX) {
			minX--;
			maxX++;
		}
		if (minY == maxY) {
			minY -= 1;
			maxY += 1;
		}

		if (plot.isShowHighlight()) {
			// The highlight bounds are put in order and clipped to the data range. If the band
			// lies wholly outside that range, x1 > x2 and nothing is shaded.
			long x1 = Math.max(minX, Math.min(plot.getX1Highlight(), plot.getX2Highlight()));
			long x2 = Math.min(maxX, Math.max(plot.getX1Highlight(), plot.getX2Highlight()));
			if (x1 <= x2) {
				int px1 = xPos(x1, minX, maxX, left, right);
				int px2 = xPos(x2, minX, maxX, left, right);
				gc.setBackground(HIGHLIGHT);
				// The band is at least one pixel wide, so a band covering a single x value stays
				// visible.
				gc.fillRectangle(px1, top, Math.max(1, px2 - px1), bottom - top);
			}
		}

		gc.drawLine(left, top, left, bottom);
		gc.drawLine(left, bottom, right, bottom);
		String yMax = number(maxY), yMin = number(minY);
		// Only the extremes get labels, centred vertically on the top and bottom of the y axis.
		gc.drawText(yMax, left - 4 - gc.textExtent(yMax).x, top - h / 2, true);
		gc.drawText(yMin, left - 4 - gc.textExtent(yMin).x, bottom - h / 2, true);
		String xMin = xText(minX, plot.getXLabelFormat()), xMax = xText(maxX, plot.getXLabelFormat());
		gc.drawText(xMin, left, bottom + 4, true);
		gc.drawText(xMax, right - gc.textExtent(xMax).x, bottom + 4, true);

		int[] xy = new int[points.size() * 2];
		for (int i = 0; i < points.size(); i++) {
			Pair<Long, Float> p = points.get(i);
			xy[2 * i] = xPos(p.getKey(), minX, maxX, left, right);
			// SWT y grows downward, so values are measured up from bottom. With minY 0, maxY 10
			// and a plot 200 px high, the value 5 lands at bottom-100.
			xy[2 * i + 1] = bottom - Math.round((p.getValue() - minY) / (maxY - minY) * (bottom - top));
		}
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
		gc.setBackground(display.getSystemColor(SWT.COLOR_BLUE));
		// Any other type is drawn as a polyline that joins the points in list order.
		if (plot.getType() == HVPlot.SCATTER_GRAPH) {
			for (int i = 0; i < xy.length; i += 2) {
				gc.fillOval(xy[i] - 2, xy[i + 1] - 2, 5, 5);
			}
		} else {
			gc.drawPolyline(xy);
		}
	}

	private static int xPos(long x, long minX, long maxX, int left, int right) {
		// Linear map from the data range onto left..right: minX gives left, maxX gives right, and
		// the midpoint gives the middle pixel.
		return left + (int) Math.round((double) (x - minX) / (maxX - minX) * (right - left));
	}

	private static String xText(long x, int format) {
		// For the date formats, x is read as epoch milliseconds shown in the local time zone;
		// unknown formats fall back to time of day.
		switch (format) {
		case HVPlot.FORMAT_DATE:
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date(x));
		case HVPlot.FORMAT_DAY_WEEK:
			return new SimpleDateFormat("EEE HH:mm").format(new Date(x));
		case HVPlot.FORMAT_MONTH:
			return new SimpleDateFormat("MMM d").format(new Date(x));
		case HVPlot.FORMAT_NUMBER:
			return Long.toString(x);
		default:
			return new SimpleDateFormat("HH:mm:ss").format(new Date(x));
		}
	}

	private static String number(float v) {
		// Whole values print without decimals and others with two: 5.0 gives 5, and 2.5 gives
		// 2.50.
		return v == Math.rint(v) ? Long.toString((long) v) : String.format("%.2f", v);
	}

	private static String text(String s) {
		// Null becomes empty, so setText and drawText always get a string.
		return s == null ? "" : s;
	}
}
