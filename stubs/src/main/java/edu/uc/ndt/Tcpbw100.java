// Stand-in for the outside NDT client edu.uc.ndt.Tcpbw100 (a small replacement, not the real NDT client).
package edu.uc.ndt;

import edu.melvatix.dasu.drools.FactNdtProbeResult;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A small NDT client for the replacement server standin.NdtServer. It measures the average control
 * round trip and the TCP throughput in both directions, and leaves the other result fields (the
 * web100 figures of a real NDT test) at their defaults.
 *
 * Protocol: one control TCP connection to "host[:port]" (default port 3001) carrying ASCII lines;
 * the client sends a command, the server answers one line.
 *
 *   HELLO           -> OK                     (or a refusal such as "BUSY ..." / "ERROR ...")
 *   ECHO n          -> ECHO n                 (repeated to time the round trip)
 *   C2S ms          -> PORT p                 the server listens on p; the client connects a data
 *                                             connection there, sends for ms milliseconds and closes
 *                      BYTES n t              bytes the server received, in t ms (accept to end)
 *   S2C ms          -> PORT p                 the client connects; the server sends for ms
 *                                             milliseconds and closes
 *                      BYTES n t              bytes the server sent, in t ms
 *   QUIT            -> BYE
 *
 * Any answer other than the expected one is a refusal: its line becomes errorMsg and the result
 * is marked failed. A connection that cannot be made or breaks gives an IOException.
 */
public class Tcpbw100 {

	private static final boolean DEBUG = false;

	public static final int DEFAULT_PORT = 3001;
	private static final int TEST_MS = 2000;
	private static final int ECHO_COUNT = 5;
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * Thrown inside dottcp when the server answers with something other than what was expected.
	 */
	private static class Refusal extends IOException {
		private static final long serialVersionUID = 1L;

		Refusal(String line) {
			super(line);
		}
	}

	public Tcpbw100() {
	}

	/**
	 * Runs one test against server ("host[:port]"). The returned result carries server exactly as
	 * given.
	 */
	public FactNdtProbeResult dottcp(String server) throws IOException {
		FactNdtProbeResult ret = new FactNdtProbeResult();
		ret.server = server;
		ret.time = System.currentTimeMillis();
		ret.osName = System.getProperty("os.name");
		ret.osArch = System.getProperty("os.arch");
		ret.osVer = System.getProperty("os.version");
		ret.javaVer = System.getProperty("java.version");

		String host = server;
		int port = DEFAULT_PORT;
		int colon = server.lastIndexOf(':');
		if (colon > 0 && colon == server.indexOf(':')) {
			host = server.substring(0, colon);
			port = Integer.parseInt(server.substring(colon + 1));
		}

		Socket ctl = new Socket();
		try {
			ctl.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			ctl.setSoTimeout(READ_TIMEOUT_MS);
			BufferedReader in = new BufferedReader(new InputStreamReader(ctl.getInputStream(), StandardCharsets.US_ASCII));
			PrintWriter out = new PrintWriter(ctl.getOutputStream(), true, StandardCharsets.US_ASCII);

			out.println("HELLO");
			expect(in, "OK");

			long total = 0;
			for (int i = 0; i < ECHO_COUNT; i++) {
				long start = System.nanoTime();
				out.println("ECHO " + i);
				expect(in, "ECHO " + i);
				total += System.nanoTime() - start;
			}
			ret.avgrtt = total / (double) ECHO_COUNT / 1000000.0;

			out.println("C2S " + TEST_MS);
			int dataPort = Integer.parseInt(expect(in, "PORT"));
			try (Socket data = new Socket()) {
				data.connect(new InetSocketAddress(host, dataPort), CONNECT_TIMEOUT_MS);
				OutputStream os = data.getOutputStream();
				byte[] buf = new byte[64 * 1024];
				long end = System.currentTimeMillis() + TEST_MS;
				while (System.currentTimeMillis() < end)
					os.write(buf);
				data.shutdownOutput();
			}
			String[] c2s = expect(in, "BYTES").split(" ");
			// bytes * 8 / ms is bits per ms, that is kbit/s
			ret.c2sRate = Long.parseLong(c2s[0]) * 8.0 / Math.max(1, Long.parseLong(c2s[1]));

			out.println("S2C " + TEST_MS);
			dataPort = Integer.parseInt(expect(in, "PORT"));
			long received = 0;
			long start = System.currentTimeMillis();
			try (Socket data = new Socket()) {
				data.connect(new InetSocketAddress(host, dataPort), CONNECT_TIMEOUT_MS);
				data.setSoTimeout(READ_TIMEOUT_MS);
				InputStream is = data.getInputStream();
				byte[] buf = new byte[64 * 1024];
				int n;
				while ((n = is.read(buf)) != -1)
					received += n;
			}
			long elapsed = System.currentTimeMillis() - start;
			expect(in, "BYTES");
			ret.s2cRate = received * 8.0 / Math.max(1, elapsed);

			out.println("QUIT");
			expect(in, "BYE");
		}
		catch (Refusal r) {
			ret.errorMsg = r.getMessage();
			ret.failed = true;
		}
		finally {
			ctl.close();
		}
		if (DEBUG)
			System.out.println("NDT " + server + ": c2s " + ret.c2sRate + " kbit/s, s2c " + ret.s2cRate
					+ " kbit/s, rtt " + ret.avgrtt + " ms, error " + ret.errorMsg);
		return ret;
	}

	/**
	 * Reads one control line and returns what follows the expected word.
	 */
	private static String expect(BufferedReader in, String word) throws IOException {
		String line = in.readLine();
		if (line == null)
			throw new EOFException("NDT server closed the control connection");
		if (!line.startsWith(word))
			throw new Refusal(line);
		return line.substring(word.length()).trim();
	}
}
