// Stand-in for the network-monitor plug-in's RuntimeExec (com.azureus.plugins.aznetmon.main), written from its callers only.
package com.azureus.plugins.aznetmon.main;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Runs one command. Its stdout and stderr are collected on two threads while it runs, so the
 * getters give what has arrived so far; waitFor gives the process time to finish.
 */
public class RuntimeExec {

	private final String[] cmd;
	private StringBuilder stdOut;
	private StringBuilder stdErr;
	private Process process;
	private Thread outReader;
	private Thread errReader;

	public RuntimeExec(String[] cmd) {
		this.cmd = cmd;
	}

	/**
	 * Starts the command and the two readers.
	 */
	public Process exec() throws IOException {
		stdOut = new StringBuilder();
		stdErr = new StringBuilder();
		process = new ProcessBuilder(cmd).start();
		outReader = collect(process.getInputStream(), stdOut);
		errReader = collect(process.getErrorStream(), stdErr);
		return process;
	}

	/**
	 * Waits until the command has ended and both outputs are read; returns its exit code.
	 */
	public int waitFor() throws InterruptedException {
		int code = process.waitFor();
		outReader.join();
		errReader.join();
		return code;
	}

	/**
	 * The stdout collected so far, or null before exec.
	 */
	public String getStdOut() {
		return text(stdOut);
	}

	/**
	 * The stderr collected so far, or null before exec.
	 */
	public String getStdErr() {
		return text(stdErr);
	}

	private static String text(StringBuilder sb) {
		if (sb == null) {
			return null;
		}
		synchronized (sb) {
			return sb.toString();
		}
	}

	private static Thread collect(InputStream stream, StringBuilder sb) {
		Thread t = new Thread(() -> {
			char[] buf = new char[4096];
			try (Reader r = new InputStreamReader(stream)) {
				int n;
				while ((n = r.read(buf)) > 0) {
					synchronized (sb) {
						sb.append(buf, 0, n);
					}
				}
			} catch (IOException e) {
				// the process ended or was killed: keep what was read
			}
		}, "RuntimeExec reader");
		t.setDaemon(true);
		t.start();
		return t;
	}
}
