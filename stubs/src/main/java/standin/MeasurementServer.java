// Replacement for the Dasu measurement server (server list, config, NDT server list, experiments and the reporting script); not the real server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.melvatix.dasu.DasuConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A small measurement server on the loopback address. It serves, under the paths of
 * DasuConfiguration, its own base URL as the server list, the config properties, the NDT servers
 * (one property each), the experiment text, and the reporting script. Each report is kept in
 * memory as a row of its type; ids stay the same for the same (table, value). One line is printed
 * per request.
 */
public class MeasurementServer {
	private final HttpServer server;
	private volatile Properties config = new Properties();
	private volatile List<String> ndtServers = new ArrayList<String>();
	private volatile String experiment = "";

	/** Rows received, by request type. */
	private final Map<String, List<Map<String, String>>> rows = new HashMap<String, List<Map<String, String>>>();
	/** Ids given out, by table and value. */
	private final Map<String, Integer> ids = new HashMap<String, Integer>();
	private int lastId = 0;

	/**
	 * @param port the port to listen on, 0 for any free one
	 */
	public MeasurementServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/dasu/ws/dasu-list.dat", ex -> reply(ex, getBaseUrl() + "\n"));
		server.createContext(DasuConfiguration.CONFIG_LIST, ex -> reply(ex, properties(config)));
		server.createContext(DasuConfiguration.NDT_SCRIPT, ex -> {
			Properties p = new Properties();
			for (int i = 0; i < ndtServers.size(); i++) {
				p.setProperty("ndt" + i, ndtServers.get(i));
			}
			reply(ex, properties(p));
		});
		server.createContext(DasuConfiguration.AME_SCRIPT, ex -> reply(ex, experiment));
		server.createContext(DasuConfiguration.DASU_DEFAULT_REPORTER_SCRIPT, this::report);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL, e.g. http://127.0.0.1:8080, without a trailing slash. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The properties served as the config list. */
	public void setConfig(Properties config) {
		this.config = config;
	}

	/** The NDT servers ("host:port") served, as ndt0, ndt1, ... */
	public void setNdtServers(List<String> servers) {
		this.ndtServers = new ArrayList<String>(servers);
	}

	/** The experiment text served to the experiment check; empty for none. */
	public void setExperiment(String text) {
		this.experiment = text == null ? "" : text;
	}

	/**
	 * A copy of the rows received of one type, in arrival order. A row maps each parameter name
	 * to its value, "type" included when the record itself has a parameter of that name.
	 */
	public List<Map<String, String>> getRows(String type) {
		synchronized (rows) {
			List<Map<String, String>> list = rows.get(type);
			return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
		}
	}

	private static String properties(Properties p) throws IOException {
		StringWriter w = new StringWriter();
		p.store(w, null);
		return w.toString();
	}

	/**
	 * The reporting script: the body is "type=<method>&<name>=<value>...". Answers "Success",
	 * "<length>:<id>" for calls that wait for an id, or "value=id" lines for a batch.
	 */
	private void report(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		String type = null;
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			// the first "type" names the call, later ones are the record's own
			if (type == null && name.equals("type")) {
				type = value;
			} else {
				row.put(name, value);
			}
		}
		String answer;
		synchronized (rows) {
			rows.computeIfAbsent(type, k -> new ArrayList<Map<String, String>>()).add(row);
			if ("makeId".equals(type)) {
				answer = lengthValue(id(row.get("table"), row.get("value")));
			} else if ("makeIdBatch".equals(type)) {
				StringBuilder sb = new StringBuilder();
				for (String value : row.get("list").split("\n")) {
					sb.append(value).append('=').append(id(row.get("subTracker"), value)).append('\n');
				}
				answer = sb.toString();
			} else if ("insertTraceEntry".equals(type) || "insertScrapeEntry".equals(type)
					|| "doInsert".equals(type) || "getNextPosition".equals(type)) {
				answer = lengthValue(++lastId);
			} else if ("getIspInfo".equals(type)) {
				answer = lengthValue("unknown");
			} else if ("getRecordingInterval".equals(type)) {
				answer = lengthValue(30000);
			} else {
				answer = "Success";
			}
		}
		System.out.println(("MeasurementServer: " + type + " " + row + " -> " + answer.trim()).replace('\n', ' '));
		reply(ex, answer);
	}

	private int id(String table, String value) {
		return ids.computeIfAbsent(table + "\n" + value, k -> ++lastId);
	}

	private static String lengthValue(Object value) {
		String s = String.valueOf(value);
		return s.length() + ":" + s;
	}

	/**
	 * Sends the text, gzipped when the request accepts gzip (the reporter then reads gzip).
	 */
	private static void reply(HttpExchange ex, String text) throws IOException {
		if (!ex.getRequestURI().getPath().equals(DasuConfiguration.DASU_DEFAULT_REPORTER_SCRIPT)) {
			System.out.println("MeasurementServer: " + ex.getRequestMethod() + " " + ex.getRequestURI());
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(buf);
			gz.write(bytes);
			gz.close();
			bytes = buf.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		// -1: no body (0 would mean a chunked one)
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Arguments: port [config properties file [NDT server list file, one host:port a line
	 * [experiment file]]]. Runs until killed.
	 */
	public static void main(String[] args) throws IOException {
		MeasurementServer ms = new MeasurementServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		if (args.length > 1) {
			Properties p = new Properties();
			try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
				p.load(in);
			}
			ms.setConfig(p);
		}
		if (args.length > 2) {
			List<String> servers = new ArrayList<String>();
			for (String line : Files.readAllLines(Paths.get(args[2]))) {
				if (line.trim().length() > 0) {
					servers.add(line.trim());
				}
			}
			ms.setNdtServers(servers);
		}
		if (args.length > 3) {
			ms.setExperiment(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
		}
		ms.start();
		System.out.println("MeasurementServer at " + ms.getBaseUrl());
	}
}
