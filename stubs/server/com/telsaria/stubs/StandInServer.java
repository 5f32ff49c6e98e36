// Stand-in for the outside servers the app reads: a live stream with its Shoutcast-style status
// page (/7.html), and podcast feeds and episode files served from a folder. Not the app's code.
// Run: java stubs/server/com/telsaria/stubs/StandInServer.java [port] [folder]
// (defaults 8765 and stubs/server/www). The stream plays <folder>/live.mp3 over and over;
// its title is the file's name.
package com.telsaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInServer {
	public static final int MAX_LISTENERS = 32;
	public static final int BITRATE = 32;

	private final HttpServer server;
	private final Path folder;
	private final Set<String> listenerAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	public StandInServer(int port, Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/server/www");
		new StandInServer(port, folder).start();
		System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
	}

	public StandInServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public static final String STREAM_FILE = "live.mp3";

	/** The title of what the stream plays: the name of its file. */
	public String streamTitle() {
		return STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
	}

	/** Shoutcast's status page: current, status, peak, max, unique listeners, bitrate, title. */
	public synchronized String statusPage() {
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
				+ listenerAddresses.size() + "," + BITRATE + "," + streamTitle() + "</body></html>";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", statusPage().getBytes("UTF-8"));
			} else if (path.equals("/live")) {
				stream(exchange);
			} else {
				Path file = folder.resolve(path.substring(1)).normalize();
				if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
					send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
				} else {
					send(exchange, 200, path.endsWith(".xml") ? "application/rss+xml" : "audio/mpeg", Files.readAllBytes(file));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Plays the stream file over and over until the listener hangs up. */
	private void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(folder.resolve(STREAM_FILE));
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", streamTitle());
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = BITRATE * 1000 / 8 / 4;
			for (int at = 0; ; at = (at + chunk) % audio.length) {
				out.write(audio, at, Math.min(chunk, audio.length - at));
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// The listener hung up.
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}
}
