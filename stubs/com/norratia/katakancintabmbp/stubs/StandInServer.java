// A stand-in for the outside servers the app talks to (a podcast feed's server, a remote file's
// server, a SHOUTcast stream's server), which can't be had here. It is a small HTTP server on this
// machine, for tests and the start only; it is not part of the app.
//
// It serves, from a folder it is given:
// - any path ending in .xml: an RSS 2.0 feed listing the folder's audio files as items, each with
//   an enclosure http://<Host header>/files/<name>;
// - /files/<name>: the file's bytes, typed by its extension;
// - any path ending in 7.html: a SHOUTcast v1 status line computed from its own state;
// - any other path ending in .html: a plain text/html page;
// - any other path: the live stream, the bytes of the folder's first audio file; each request
//   counts as a listener in the status line.
// With useAsProxy() the JVM's http proxy is this server, so any http URL (e.g. on example.com)
// reaches it.
package com.norratia.katakancintabmbp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
	private static final int MAX_LISTENERS = 100;
	private static final int BITRATE = 128;
	private static final Map<String, String> AUDIO_TYPES = new HashMap<String, String>();

	static {
		AUDIO_TYPES.put("mp3", "audio/mpeg");
		AUDIO_TYPES.put("wav", "audio/x-wav");
		AUDIO_TYPES.put("ogg", "audio/ogg");
		AUDIO_TYPES.put("m4a", "audio/mp4");
		AUDIO_TYPES.put("aac", "audio/aac");
		AUDIO_TYPES.put("flac", "audio/flac");
	}

	private volatile File folder;
	private HttpServer server;
	private ExecutorService executor;
	private int port;
	private final List<String> requestPaths = new ArrayList<String>();
	private final Set<String> uniqueListeners = new HashSet<String>();
	/**
	 * Raised for every stream request and never lowered, unlike a SHOUTcast server, whose current
	 * listener count drops as clients disconnect.
	 */
	private int listeners;
	private int peakListeners;

	public StandInServer(File folder) {
		this.folder = folder;
	}

	/** Starts serving on the loopback address and an ephemeral port, and returns the port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		port = server.getAddress().getPort();
		return port;
	}

	/** Stops serving. Proxy settings made by useAsProxy stay, so requests then fail as with a server that is down. */
	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** Serves another folder from now on (the feed, the files and the stream follow it). */
	public void setFolder(File folder) {
		this.folder = folder;
	}

	/** The number of requests so far whose path starts with pathPrefix. */
	public synchronized int requestCount(String pathPrefix) {
		int count = 0;
		for (String path : requestPaths) {
			if (path.startsWith(pathPrefix))
				count++;
		}
		return count;
	}

	/** Makes this server the JVM's http proxy, so a URL of any host reaches it. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path == null || path.length() == 0)
			path = "/";
		synchronized (this) {
			requestPaths.add(path);
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;

		if (path.endsWith(".xml")) {
			send(exchange, 200, "application/rss+xml; charset=UTF-8", feed(host).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/files/")) {
			File file = new File(folder, path.substring("/files/".length()));
			if (!file.isFile() || !file.getParentFile().equals(folder)) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
			}
		} else if (path.endsWith("7.html")) {
			send(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith(".html")) {
			send(exchange, 200, "text/html; charset=UTF-8", page().getBytes(StandardCharsets.UTF_8));
		} else {
			File song = currentSong();
			if (song == null) {
				send(exchange, 404, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (this) {
				listeners++;
				peakListeners = Math.max(peakListeners, listeners);
				uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
			}
			exchange.getResponseHeaders().set("icy-name", folder.getName());
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			// The whole first file is sent under an HTTP status line, and then the response
			// closes. A SHOUTcast v1 server instead answers ICY 200 OK and keeps sending audio
			// while the client stays connected.
			send(exchange, 200, typeOf(song.getName()), Files.readAllBytes(song.toPath()));
		}
	}

	private void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
	private synchronized String statusLine() {
		File song = currentSong();
		// Stream status is 1 whenever the folder holds an audio file. A SHOUTcast server reports 1
		// only while a source is connected.
		return listeners + "," + (song != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + BITRATE + "," + (song != null ? titleOf(song.getName()) : "");
	}

	private String feed(String host) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		sb.append("<title>").append(escape(folder.getName())).append("</title>\n");
		sb.append("<link>http://").append(escape(host)).append("/</link>\n");
		sb.append("<description>Audio files of ").append(escape(folder.getName())).append("</description>\n");
		for (File file : audioFiles()) {
			String url = "http://" + host + "/files/" + file.getName().replace(" ", "%20");
			sb.append("<item>\n<title>").append(escape(titleOf(file.getName()))).append("</title>\n");
			sb.append("<description>").append(escape(file.getName())).append("</description>\n");
			sb.append("<guid>").append(escape(url)).append("</guid>\n");
			sb.append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
					.append("\" type=\"").append(typeOf(file.getName())).append("\"/>\n</item>\n");
		}
		sb.append("</channel>\n</rss>\n");
		return sb.toString();
	}

	private String page() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><title>").append(escape(folder.getName())).append("</title></head><body>");
		sb.append("<h1>").append(escape(folder.getName())).append("</h1><ul>");
		for (File file : audioFiles())
			sb.append("<li>").append(escape(file.getName())).append("</li>");
		sb.append("</ul></body></html>");
		return sb.toString();
	}

	private File currentSong() {
		List<File> files = audioFiles();
		return files.isEmpty() ? null : files.get(0);
	}

	private List<File> audioFiles() {
		List<File> result = new ArrayList<File>();
		File[] files = folder != null ? folder.listFiles() : null;
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && AUDIO_TYPES.containsKey(extensionOf(file.getName())))
					result.add(file);
			}
		}
		return result;
	}

	private static String typeOf(String name) {
		String type = AUDIO_TYPES.get(extensionOf(name));
		return type != null ? type : "application/octet-stream";
	}

	private static String extensionOf(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	private static String titleOf(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
