// Stand-in for the stations' SHOUTCAST v1 stream servers, which can't be reached from here.
// Serves on localhost (port 8000 unless one is given):
//   /RadioNNNNNN       a live stream: a tone as WAV audio, for as long as the client reads
//   /RadioNNNNNN.m3u   the station's playlist, listing its live stream on this server
//   /7.html            the SHOUTCAST v1 stats line: current listeners (open streams), status,
//                      peak listeners, max listeners, unique listeners, bitrate, song title
//   /admin.cgi?mode=updinfo&song=...   sets the song title
//   /files/NAME        a plain file from stubs/files/
// Run alone: java stubs/StreamServer.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StreamServer
{
	static final int SAMPLE_RATE = 8000;
	static final int MAX_LISTENERS = 32;

	private final HttpServer server;
	private final File files;
	private final Map<String, Integer> listeners = new HashMap<>();
	private int currentListeners;
	private int peakListeners;
	private volatile String song = "";

	public static void main(String[] args) throws IOException {
		StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
			new File("stubs/files"));
		System.out.println("Stream server on port " + server.getPort());
	}

	public StreamServer(int port, File files) throws IOException {
		this.files = files;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "stream-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/7.html")) {
				// Status is always 1 and max listeners always 32 here, whatever the load. A real
				// SHOUTCAST v1 server reports its configured limit and reports status 0 when no
				// source feeds the stream.
				send(exchange, 200, "text/html", "<html><body>" + stats() + "</body></html>");
			} else if (path.equals("/admin.cgi")) {
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				// No password is checked here, while a real SHOUTCAST v1 admin.cgi requires the
				// admin pass parameter.
				if (!"updinfo".equals(query.get("mode")) || !query.containsKey("song")) {
					send(exchange, 400, "text/plain", "mode=updinfo&song=... expected");
				} else {
					song = query.get("song");
					send(exchange, 200, "text/plain", "OK");
				}
			} else if (path.startsWith("/files/")) {
				File file = new File(files, path.substring("/files/".length()));
				if (!file.isFile() || !file.getCanonicalPath().startsWith(files.getCanonicalPath())) {
					send(exchange, 404, "text/plain", "Not found");
				} else {
					exchange.getResponseHeaders().set("Content-Type", "audio/wav");
					exchange.sendResponseHeaders(200, file.length());
					try (OutputStream out = exchange.getResponseBody()) {
						Files.copy(file.toPath(), out);
					}
				}
			} else if (path.matches("/Radio\\d+\\.m3u")) {
				String host = exchange.getRequestHeaders().getFirst("Host");
				send(exchange, 200, "audio/x-mpegurl",
					"#EXTM3U\nhttp://" + host + path.substring(0, path.length() - 4) + "\n");
			} else if (path.matches("/Radio\\d+")) {
				stream(exchange);
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The seven fields of the SHOUTCAST v1 stats line; status 1 means the stream is up.
	 */
	synchronized String stats() {
		return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
			+ listeners.size() + "," + (SAMPLE_RATE * 8 / 1000) + "," + song;
	}

	private void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listeners.merge(address, 1, Integer::sum);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(SAMPLE_RATE * 8 / 1000));
			// A real SHOUTCAST v1 server answers with an ICY 200 OK status line and compressed
			// audio such as MP3. This sends a plain HTTP 200 with uncompressed 8-bit WAV, and
			// icy-br is its only ICY header.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader(Integer.MAX_VALUE - 36));
			byte[] second = tone(SAMPLE_RATE);
			while (true) {
				out.write(second);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away.
		} finally {
			synchronized (this) {
				currentListeners--;
				if (listeners.merge(address, -1, Integer::sum) == 0) {
					listeners.remove(address);
				}
			}
		}
	}

	/**
	 * Unsigned 8-bit mono samples of a 440 Hz tone.
	 */
	static byte[] tone(int samples) {
		byte[] data = new byte[samples];
		for (int i = 0; i < samples; i++) {
			data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
		}
		return data;
	}

	static byte[] wavHeader(int dataLength) {
		java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
			.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
			.putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1)
			.putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
		return header.array();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int code, String type, String body)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
