/*
 * Stand-in for the app's backend and its radio station, which can't be had here: one small HTTP
 * server on loopback. It serves the files in stubs/data (the feeds, the images) and streams
 * audio: /radio is an MPEG stream that carries ICY metadata when asked for it, any other .mp3 a
 * plain audio file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StubServer {

	/** The port that res/raw/config.json points at. */
	public static final int PORT = 8089;
	public static final String ON_AIR = "Stub Radio - Rolling in the Deep";
	private static final int META_INT = 1024;

	/** Starts the server once; a second call finds it serving already. */
	public static void start() throws IOException {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.createContext("/", StubServer::handle);
			server.start();
		} catch (BindException alreadyServing) {
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Path file = Paths.get("stubs/data", path).normalize();
		byte[] body;
		if (path.equals("/radio") && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
			// Only one audio chunk and one metadata block, then the body ends; a live ICY stream
			// repeats a block every META_INT audio bytes.
			body = icyBlock(ON_AIR);
		} else if (path.equals("/radio") || path.endsWith(".mp3")) {
			body = new byte[META_INT];
		} else if (file.startsWith("stubs/data") && Files.isRegularFile(file)) {
			body = Files.readAllBytes(file);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Audio, then a metadata block: its length in 16-byte units, then the padded text. */
	private static byte[] icyBlock(String title) {
		byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int units = (meta.length + 15) / 16;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[META_INT], 0, META_INT);
		out.write(units);
		out.write(meta, 0, meta.length);
		out.write(new byte[units * 16 - meta.length], 0, units * 16 - meta.length);
		return out.toByteArray();
	}
}
