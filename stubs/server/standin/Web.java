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
 * tests: the device registration (process.aspx?action=loginv2). Start it with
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

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		int dispatchPort = args.length > 1 ? Integer.parseInt(args[1]) : 7891;
		new Web(port, dispatchPort).start();
		System.out.println("web stand-in on 127.0.0.1:" + port);
	}
}
