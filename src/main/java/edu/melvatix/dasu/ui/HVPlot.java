/*
 * Carries the data and settings for one chart: a list of (x, y) pairs with long x and float y, a
 * title, axis labels, a graph type code, an x-label format code and an optional highlighted x
 * range. It only stores values. The range checks in setGraphType and setXLabelFormat keep those
 * codes inside their constant sets when set through them. Out-of-range codes, such as the -1 that
 * InterferenceEventUI passes, therefore leave the defaults of line graph and time format.
 */
package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;

public class HVPlot implements Serializable {
	final public static int LINE_GRAPH = 1;
    final public static int SCATTER_GRAPH = 2;
    /**
     * Upper bound for setGraphType's range check, equal to the highest graph type code.
     */
    final private static int GRAPH_LAST = 2;

    /**
     * Gets FORMAT_TIME (1) even though the constants are declared below, since static final int
     * constants are compile-time constants and are inlined.
     */
    private int xLabelFormat = FORMAT_TIME;
	final public static int FORMAT_TIME = 1;
	final public static int FORMAT_DATE = 2;
	final public static int FORMAT_DAY_WEEK = 3;
	final public static int FORMAT_MONTH = 4;
	final public static int FORMAT_NUMBER = 5;
    
	private ArrayList<Pair<Long, Float>> points;
	
	private boolean showHighlight;
	/**
	 * The bounds only matter while showHighlight is true, and HighlightSection sets all three
	 * together.
	 */
	private long x1Highlight, x2Highlight;
	
	private String plotTitle = "emtpy";
	private String xLabel ="";
	private String yLabel = "";
	private int graphType = LINE_GRAPH;
	
	/**
	 * Leaves points null and keeps the default labels. createPlot returns an instance made this way
	 * when it has no data.
	 */
	public HVPlot () {
		
	}
	
    /**
     * Null title or labels keep the field defaults. Type and format go through the range-checked
     * setters, so passing -1 for both keeps LINE_GRAPH and FORMAT_TIME. The points list is
     * assigned as given.
     */
    public HVPlot (ArrayList<Pair<Long, Float>> dataValues, String plotTitle, String xlabel, String ylabel, int plotType, int xLabelFormat) {
    	this.points = dataValues;
    	if (plotTitle != null)
    		this.plotTitle = plotTitle;
    	if (xlabel != null)
    		this.xLabel = xlabel;
    	if (ylabel != null)
    		this.yLabel = ylabel;
    	this.showHighlight = false;
    	this.setGraphType(plotType);
    	this.setXLabelFormat(xLabelFormat);
    }

    public void setXLabelFormat(int format) {
    	// Only codes 1 to 5 are accepted; any other value is ignored and the previous format
    	// stays.
    	if (format < FORMAT_TIME || format > FORMAT_NUMBER) { return; }
    	this.xLabelFormat = format;
    }
    
    public int getXLabelFormat() {
    	return this.xLabelFormat;
    }
    
    public void HighlightSection(long x1, long x2) {
    	showHighlight = true;
    	x1Highlight = x1;
    	x2Highlight = x2;
    }
    
	public ArrayList<Pair<Long, Float>> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<Pair<Long, Float>> points) {
		this.points = points;
	}

	public void setTitle(String title) {
		this.plotTitle = title;
	}

	public void setXLabel(String xlabel) {
		this.xLabel = xlabel;
	}

	public void setYLabel(String ylabel) {
		this.yLabel = ylabel;
	}

	/**
	 * Unlike setGraphType, this stores the value without a range check.
	 */
	public void setType(int type) {
		this.graphType = type;
	}
	
	public String getTitle() {
		return this.plotTitle;
	}

	public String getXLabel() {
		return this.xLabel;
	}

	public String getyLabel() {
		return this.yLabel;
	}

	public int getType() {
		return this.graphType;
	}

	public boolean isShowHighlight() {
		return showHighlight;
	}

	public void setShowHighlight(boolean showHighlight) {
		this.showHighlight = showHighlight;
	}

	public long getX1Highlight() {
		return x1Highlight;
	}

	public void setX1Highlight(int x1Highlight) {
		this.x1Highlight = x1Highlight;
	}

	public long getX2Highlight() {
		return x2Highlight;
	}

	public void setX2Highlight(int x2Highlight) {
		this.x2Highlight = x2Highlight;
	}
	public String getPlotTitle() {
		return plotTitle;
	}
	public void setPlotTitle(String plotTitle) {
		this.plotTitle = plotTitle;
	}
	public String getxLabel() {
		return xLabel;
	}
	public void setxLabel(String xLabel) {
		this.xLabel = xLabel;
	}
	public int getGraphType() {
		return graphType;
	}
	public void setGraphType(int graphType) {
		// Only 1 (line) and 2 (scatter) are accepted; other values leave the current type.
		if (graphType < LINE_GRAPH || graphType > GRAPH_LAST) { return; }
		this.graphType = graphType;
	}
	public static int getLineGraph() {
		return LINE_GRAPH;
	}
	public static int getScatterGraph() {
		return SCATTER_GRAPH;
	}

	public void setyLabel(String yLabel) {
		this.yLabel = yLabel;
	}
}
