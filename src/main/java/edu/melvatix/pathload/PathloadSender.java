/*
 * TCP-controlled UDP packet-train generator. run owns the server socket and serves one control
 * connection at a time. serve parses and checks request lines and calls sendStream, which paces
 * packets by busy-waiting on nanoTime and stamps each with its index and send time. stop runs on
 * another thread and closes the socket published through the volatile field, which ends the accept
 * loop.
 */
package edu.melvatix.pathload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Sender side of a Pathload measurement. Listens on the TCP control port; each request line of a
 * receiver, "count size spacing" (packets, bytes per packet, microseconds between packets), is
 * answered with that stream of UDP packets to the receiver's address on DATA_PORT, then with
 * "DONE count" on the control connection. A connection ends when the receiver closes it, and the
 * sender then waits for the next one, until stop closes the control port.
 */
public class PathloadSender implements Runnable {

	public static final int CONTROL_PORT = 55002;
	public static final int DATA_PORT = 55001;

	private static final boolean DEBUG = false;

	// sequence number (int) and send time in microseconds (long) open every packet
	private static final int HEADER = 12;

	/**
	 * volatile so that stop, on another thread, sees the socket that run created.
	 */
	private volatile ServerSocket server;

	public PathloadSender() {
	}

	public void run() {
		// try-with-resources closes the socket when run returns, whether or not stop already
		// closed it.
		try (ServerSocket server = new ServerSocket(CONTROL_PORT)) {
			this.server = server;
			while (!server.isClosed()) {
				// Connections are served one after another, so a second receiver waits in the
				// accept backlog until the first disconnects. After stop, accept throws, the
				// exception is swallowed here, and the loop test sees the closed socket and ends.
				try (Socket control = server.accept()) {
					serve(control);
				} catch (IOException e) {
					if (DEBUG) System.out.println("PathloadSender: " + e);
				}
			}
		} catch (IOException e) {
			System.out.println("PathloadSender: cannot listen on " + CONTROL_PORT + ": " + e);
		}
	}

	/**
	 * Closes the control port; run ends once the connection being served, if any, ends.
	 */
	public void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			if (DEBUG) System.out.println("PathloadSender: " + e);
		}
	}

	private void serve(Socket control) throws IOException {
		// Requests are plain ASCII text lines.
		BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), "US-ASCII"));
		PrintWriter out = new PrintWriter(control.getOutputStream(), true);
		// Packets go back to the address that opened the control connection, never to an address
		// given in the request.
		InetAddress receiver = control.getInetAddress();
		// One UDP socket on an ephemeral local port serves all streams of this connection.
		try (DatagramSocket udp = new DatagramSocket()) {
			String line;
			while ((line = in.readLine()) != null) {
				// Fields beyond the third are ignored. Fewer fields make request[n] throw, which
				// is caught below.
				String[] request = line.trim().split("\\s+");
				int count, size;
				long spacing;
				try {
					count = Integer.parseInt(request[0]);
					// Packets are never smaller than the 12-byte header: a request for 8 bytes
					// sends 12.
					size = Math.max(HEADER, Integer.parseInt(request[1]));
					spacing = Long.parseLong(request[2]);
				} catch (RuntimeException e) {
					out.println("ERROR " + line);
					continue;
				}
				if (DEBUG) System.out.println("PathloadSender: " + count + " x " + size + " bytes every " + spacing + " us to " + receiver);
				sendStream(udp, receiver, count, size, spacing);
				// DONE is sent only after the last packet has gone out, so the receiver knows the
				// train is complete.
				out.println("DONE " + count);
			}
		}
	}

	private void sendStream(DatagramSocket udp, InetAddress receiver, int count, int size, long spacingUs) throws IOException {
		byte[] data = new byte[size];
		// One buffer and packet are reused for every send; only the header bytes change, and the
		// rest stays zero.
		DatagramPacket packet = new DatagramPacket(data, size, receiver, DATA_PORT);
		long start = System.nanoTime();
		for (int i = 0; i < count; i++) {
			// Due times are fixed from the start, so one late packet does not shift the rest: with
			// spacing 100 us, packet 5 is due 500 us after start.
			long due = start + i * spacingUs * 1000;
			while (System.nanoTime() < due) {
				// busy wait: sleep is too coarse for microsecond spacing
			}
			// The header is big-endian, ByteBuffer's default: the int index, then nanoTime in
			// microseconds. nanoTime is a monotonic clock, not wall time.
			ByteBuffer.wrap(data).putInt(i).putLong(System.nanoTime() / 1000);
			udp.send(packet);
		}
	}
}
