package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the company's web services, on 127.0.0.1 (port 80 unless given), for runs and
 * tests: the device registration (process.aspx?action=loginv2) and the map tiles. Start it with
 * {@code java stubs/server/standin/Web.java [port] [dispatchPort]}.
 */
public class Web {

	/** Taxi stands handed out with a registration: id and name. */
	static final String[][] STANDS = { { "1", "Syntagma" }, { "2", "Omonia" }, { "3", "Larissa Station" } };

	private final HttpServer server;
	private final int dispatchPort;

	public Web(int port, int dispatchPort) throws IOException {
		this.dispatchPort = dispatchPort;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/taxi-service.example/process.aspx", this::register);
		server.createContext("/streets/", this::tile);
		server.createContext("/terrain/", this::tile);
	}

	public Web start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				String k = eq < 0 ? part : part.substring(0, eq);
				String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
				q.put(k, v);
			}
		}
		return q;
	}

	static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** loginv2: a non-empty user and password register the device; anything else is refused. */
	void register(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		System.out.println("web: " + ex.getRequestURI());
		String user = q.getOrDefault("user", ""), pass = q.getOrDefault("pass", "");
		String body;
		if (!"loginv2".equals(q.get("action"))) {
			body = "ERR~2~Unknown action";
		} else if (user.isEmpty() || pass.isEmpty()) {
			body = "ERR~1~Wrong username or password";
		} else {
			String hwid = q.getOrDefault("hwid", "");
			int deviceId = 1000 + Math.floorMod(hwid.hashCode(), 9000);
			String digits = user.replaceAll("\\D", "");
			int taxino = digits.isEmpty() ? 1 : Integer.parseInt(digits);
			String validUntil = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
					.format(new Date(System.currentTimeMillis() + 365L * 86400000L));
			StringBuilder sb = new StringBuilder("OK~127.0.0.1~" + dispatchPort + "~" + deviceId + "~" + validUntil
					+ "~Lanvorix Test~" + taxino);
			for (String[] stand : STANDS) {
				sb.append('\n').append(stand[0]).append('\t').append(stand[1]);
			}
			body = sb.toString();
		}
		reply(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Map tiles (host tiles.map.example): a plain 256-pixel image per address, coloured by map
	 * type and by the tile's place, with a darker border, so that tiles tell apart.
	 */
	void tile(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean streets = path.startsWith("/streets/");
		int h = path.hashCode();
		int r = streets ? 0xF0 : 0xB8, g = streets ? 0xE8 : 0xE0, b = streets ? 0xD0 : 0xA8;
		r -= h & 0x1F;
		g -= (h >> 5) & 0x1F;
		reply(ex, 200, "image/png", png(256, 256, r, g, b));
	}

	/** A PNG of one colour with a border one third as bright. */
	static byte[] png(int w, int h, int r, int g, int b) throws IOException {
		java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				boolean edge = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
				raw.write(edge ? r / 3 : r);
				raw.write(edge ? g / 3 : g);
				raw.write(edge ? b / 3 : b);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2);
		chunk(out, "IHDR", ihdr.put((byte) 0).put((byte) 0).put((byte) 0).array());
		java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
		try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		int dispatchPort = args.length > 1 ? Integer.parseInt(args[1]) : 7891;
		new Web(port, dispatchPort).start();
		System.out.println("web stand-in on 127.0.0.1:" + port);
	}
}
