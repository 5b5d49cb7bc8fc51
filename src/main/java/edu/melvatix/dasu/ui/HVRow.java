/*
 * Serializable holder for one line of text, which DasuView draws as a single small-font label;
 * toString returns the line.
 */
package edu.melvatix.dasu.ui;

import java.io.Serializable;

/**
 * One description row shown across the whole view in a small font, without wrapping.
 */
public class HVRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private String line;

	public HVRow(String line) {
		this.line = line;
	}

	public String getLine() {
		return line;
	}

	public String toString() {
		return line;
	}
}
