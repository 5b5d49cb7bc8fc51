// Stand-in for the host client's core type Debug (not the real host).
package org.gudy.azureus2.core3.util;

public class Debug {
	/**
	 * The messages of t and of its causes, joined with ", ".
	 */
	public static String getNestedExceptionMessage(Throwable t) {
		StringBuilder sb = new StringBuilder();
		for (Throwable e = t; e != null; e = e.getCause()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
		}
		return sb.toString();
	}
}
