/*
 * Stand-in for the two web servers the app posts to, reached by their names through stubs/hosts
 * (surefire's -Djdk.net.hosts.file):
 * - the device-report server, http://reports.example/devicereport.php: takes the url-encoded form
 *   post, keeps each form it was sent (reports) and answers 200;
 * - the pro licence server, http://www.proserver.example/promanager.php and promanagernotify.php:
 *   keeps each query (licenceQueries) and always refuses (403), so nobody is made pro by it.
 */
package com.ixrozo.android.shotcontrol.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostServers {

	/** Every form the report server was sent, oldest first. */
	public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Every form the licence server refused, oldest first. */
	public static final List<Map<String, String>> licenceQueries = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private static Map<InetAddress, HttpServer> servers = null;

	/** Starts both servers on port 80 of the address each name resolves to; later calls do nothing. */
	public static synchronized void start() {
		if (servers != null) {
			return;
		}
		try {
			startServers();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void startServers() throws IOException {
		servers = new HashMap<InetAddress, HttpServer>();
		server("reports.example").createContext("/devicereport.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reports.add(parseForm(exchange.getRequestBody()));
				answer(exchange, 200, "OK");
			}
		});
		HttpHandler refuse = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				licenceQueries.add(parseForm(exchange.getRequestBody()));
				answer(exchange, 403, "Forbidden");
			}
		};
		server("www.proserver.example").createContext("/promanager.php", refuse);
		server("www.proserver.example").createContext("/promanagernotify.php", refuse);
		for (HttpServer server : servers.values()) {
			server.start();
		}
	}

	/** Both names may resolve to one address, which then serves both. */
	private static HttpServer server(String name) throws IOException {
		InetAddress address = InetAddress.getByName(name);
		HttpServer server = servers.get(address);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(address, 80), 0);
			servers.put(address, server);
		}
		return server;
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		// HttpClient's UrlEncodedFormEntity encodes in ISO-8859-1 unless told otherwise.
		for (String pair : new String(body.toByteArray(), StandardCharsets.US_ASCII).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
