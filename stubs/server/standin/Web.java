package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the company's web services, on 127.0.0.1 (port 80 unless given), for runs and
 * tests: the files that the update check names, CallStats.aspx (call types, taxi stands, call
 * statistics), the directions service, the map tiles and, over TLS on port 443, the device
 * registration (process.aspx?action=loginv2), the update check (process.aspx?action=check) and
 * the GPS probe service. Start it with
 * {@code java stubs/server/standin/Web.java [port] [dispatchPort]}.
 */
public class Web {

	/** Taxi stands handed out with a registration: id and name. */
	static final String[][] STANDS = { { "1", "Syntagma" }, { "2", "Omonia" }, { "3", "Larissa Station" } };

	/** Call types of the company: code and name. */
	static final String[][] CALL_TYPES = { { "1", "Airport" }, { "2", "Radio call" }, { "3", "Booking" } };
	/** Where the stands are: microdegrees of latitude and longitude. */
	static final long[][] STAND_PLACES = { { 37975500, 23734800 }, { 37984000, 23728200 }, { 37992200, 23720500 } };

	private final HttpServer server;
	private HttpsServer tlsServer;
	private final int dispatchPort;
	/** Whether the update check's connection is dropped unanswered, as when the network fails. */
	public volatile boolean dropChecks;
	/** The app version that the update check offers; the app's own by default. */
	public volatile String latestVersion = "2.45";
	/** The probe batches posted so far. */
	public final List<String> probes = new ArrayList<>();

	public Web(int port, int dispatchPort) throws IOException {
		this.dispatchPort = dispatchPort;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/CallStats.aspx", this::callStats);
		server.createContext("/files/", this::file);
		server.createContext("/directions/v2/route", this::directions);
		server.createContext("/streets/", this::tile);
		server.createContext("/terrain/", this::tile);
	}

	public Web start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		if (tlsServer != null) {
			tlsServer.stop(0);
		}
	}

	/**
	 * The services over TLS, with the certificate of stubs/tls/web.p12, on the given port: the
	 * device registration, the update check and the GPS probe service.
	 */
	public Web startTls(int port) throws Exception {
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = new java.io.FileInputStream("stubs/tls/web.p12")) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), null, null);
		tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(com.sun.net.httpserver.HttpsParameters params) {
				javax.net.ssl.SSLParameters p = tls.getDefaultSSLParameters();
				p.setProtocols(new String[] { "TLSv1.2" });
				params.setSSLParameters(p);
			}
		});
		tlsServer.createContext("/taxi-service.example/process.aspx", this::register);
		tlsServer.createContext("/dispatch-service.example/process.aspx", this::check);
		tlsServer.createContext("/api/probe", this::probe);
		tlsServer.start();
		return this;
	}

	/** A batch of GPS probes: Basic credentials and JSON required; answers 201 Created. */
	void probe(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes(StandardCharsets.UTF_8));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = !"POST".equals(ex.getRequestMethod()) ? 405 : !expected.equals(auth) ? 401
				: !String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json") ? 415
				: !body.contains("\"ProbeData\"") ? 400 : 201;
		System.out.println("web: probe batch, answer " + code + ": " + body);
		if (code == 201) {
			synchronized (probes) {
				probes.add(body);
			}
		}
		reply(ex, code, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The start-up update check: a device id the registration handed out (1000..9999) gets the
	 * company's settings, the dispatch address, the files to fetch and the newest version.
	 */
	void check(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		System.out.println("web: " + ex.getRequestURI());
		if (dropChecks) {
			ex.close();
			return;
		}
		int devid;
		try {
			devid = Integer.parseInt(q.getOrDefault("devid", ""));
		} catch (NumberFormatException e) {
			devid = 0;
		}
		String body;
		if (!"check".equals(q.get("action")) || devid < 1000 || devid > 9999) {
			body = "{\"ErrorCode\":3,\"ResultCode\":0,\"ErrorMsg\":\"Unknown device\"}";
		} else {
			String expires = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 365L * 86400000L));
			String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			body = "{\"ErrorCode\":0,\"ResultCode\":1,\"ErrorMsg\":\"\",\"Server_ip\":\"127.0.0.1\",\"Server_port\":" + dispatchPort
					+ ",\"WebSrv_Url\":\"" + host + "\",\"Log_Angle\":40,\"Log_Interval\":30,\"log_Distance\":100"
					+ ",\"PromoText\":\"Lanvorix Taxi, always near you\",\"Customer_Adv\":\"" + host + "files/promo.mp4\""
					+ ",\"Customer_Adv_Size\":" + Files.size(Paths.get("stubs/server/files/promo.mp4"))
					+ ",\"Switch_To_App_Cust_Dist\":200,\"Customer_Img\":\"" + host + "files/logo.png\",\"Customer_Img_Size\":" + logo().length
					+ ",\"Customer_Color\":" + 0xFF0D47A1 + ",\"SIP_CenterEXT\":\"100\",\"SIP_Extension\":\"" + devid
					+ "\",\"SIP_Pass\":\"sip" + devid + "\",\"SIP_Server\":\"127.0.0.1\",\"SIP_Server_Port\":5060"
					+ ",\"claimDurations\":[5,10,15],\"Expire_Date\":\"" + expires + "\",\"Latest_Url\":\"" + host
					+ "files/app.apk\",\"Latest_Ver\":" + latestVersion + ",\"Latest_Changelog\":\"Fixes\"}";
		}
		reply(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] logo() throws IOException {
		return png(64, 64, 0x0D, 0x47, 0xA1);
	}

	/** The files the update check names. */
	void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		System.out.println("web: file " + name);
		if (name.equals("logo.png")) {
			reply(ex, 200, "image/png", logo());
		} else if (name.equals("promo.mp4")) {
			reply(ex, 200, "video/mp4", Files.readAllBytes(Paths.get("stubs/server/files/promo.mp4")));
		} else if (name.equals("app.apk")) {
			reply(ex, 200, "application/vnd.android.package-archive", ("Lanvorix Taxi " + latestVersion).getBytes(StandardCharsets.UTF_8));
		} else {
			reply(ex, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * CallStats.aspx: the call types (tp=calltypes), the stands near a position (tp=piatses, with
	 * the distances from posx/posY), and the call statistics of the centre (tp=acr) or of a taxi
	 * (tp=dcr), newest first, a page of count calls older than from (-1: the newest).
	 */
	void callStats(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		System.out.println("web: " + ex.getRequestURI());
		StringBuilder sb = new StringBuilder("[");
		String tp = q.getOrDefault("tp", "");
		if (tp.equals("calltypes")) {
			for (String[] t : CALL_TYPES) {
				sb.append(sb.length() > 1 ? "," : "").append("{\"Id\":").append(t[0]).append(",\"Name\":\"").append(t[1]).append("\"}");
			}
		} else if (tp.equals("piatses")) {
			double lon = Long.parseLong(q.getOrDefault("posx", "0")) / 1e6, lat = Long.parseLong(q.getOrDefault("posY", "0")) / 1e6;
			for (int i = 0; i < STANDS.length; i++) {
				long meters = Math.round(distance(lat, lon, STAND_PLACES[i][0] / 1e6, STAND_PLACES[i][1] / 1e6));
				sb.append(i > 0 ? "," : "").append("{\"PiatsaID\":").append(STANDS[i][0]).append(",\"PiatsaName\":\"")
						.append(STANDS[i][1]).append("\",\"Lat\":").append(STAND_PLACES[i][0]).append(",\"Lng\":")
						.append(STAND_PLACES[i][1]).append(",\"Meters\":").append(meters).append(",\"Count\":").append(i + 1)
						.append(",\"Taxis\":[");
				for (int t = 0; t <= i; t++) {
					sb.append(t > 0 ? "," : "").append(100 + 10 * i + t);
				}
				sb.append("]}");
			}
		} else if (tp.equals("acr") || tp.equals("dcr")) {
			int count = Integer.parseInt(q.getOrDefault("count", "20"));
			int from = Integer.parseInt(q.getOrDefault("from", "-1"));
			String taxi = q.getOrDefault("taxino", "");
			int id = from < 0 ? 5060 : from - 1;
			for (int n = 0; n < count && id > 5000; id--, n++) {
				sb.append(n > 0 ? "," : "").append("{\"date\":\"2026-12-12 ").append(10 + id % 12).append(":")
						.append(10 + id % 50).append("\",\"callid\":\"").append(id).append("\",\"result\":\"")
						.append(tp.equals("dcr") ? taxi : String.valueOf(1000 + id % 7)).append("\",\"road\":\"Patision ")
						.append(id % 300).append("\",\"city\":\"Athens\",\"t1\":\"").append(id % 9 + 1)
						.append("'\",\"t2\":\"").append(id % 7 + 2).append("'\"}");
			}
		}
		reply(ex, 200, "application/json", sb.append("]").toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The directions service (host www.mapquestapi.com): a route from `from` to `to` along the
	 * meridian first and then the parallel, with its shape, maneuvers, distance in km, time at
	 * 30 km/h and bounding box, in the JSON shape of the service.
	 */
	void directions(HttpExchange ex) throws IOException {
		// Every request is answered with statuscode 0, and any key or routing options in the query
		// are ignored. The directions service refuses a request that has no valid key.
		Map<String, String> q = query(ex);
		System.out.println("web: directions from " + q.get("from") + " to " + q.get("to"));
		String[] f = q.getOrDefault("from", "0,0").split(","), t = q.getOrDefault("to", "0,0").split(",");
		double lat1 = Double.parseDouble(f[0]), lon1 = Double.parseDouble(f[1]);
		double lat2 = Double.parseDouble(t[0]), lon2 = Double.parseDouble(t[1]);
		// The route runs straight along the meridian and then the parallel, with no regard for
		// streets, unlike the directions service, which follows the road network. So distance,
		// time and maneuvers here only roughly match a real trip. The time always assumes 30 km/h.
		double leg1 = distance(lat1, lon1, lat2, lon1), leg2 = distance(lat2, lon1, lat2, lon2);
		double km = (leg1 + leg2) / 1000;
		long secs = Math.round(km / 30 * 3600);
		StringBuilder shape = new StringBuilder();
		for (int i = 0; i <= 20; i++) {
			double la = i <= 10 ? lat1 + (lat2 - lat1) * i / 10 : lat2;
			double lo = i <= 10 ? lon1 : lon1 + (lon2 - lon1) * (i - 10) / 10;
			shape.append(i > 0 ? "," : "").append(la).append(",").append(lo);
		}
		boolean north = lat2 >= lat1, east = lon2 >= lon1;
		// heading north, east is a right turn; heading south, east is a left turn
		boolean right = north == east;
		String body = "{\"route\":{\"distance\":" + km + ",\"formattedTime\":\""
				+ String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60) + "\",\"hasFerry\":false,\"hasHighway\":false,\"hasTollRoad\":false"
				+ ",\"boundingBox\":{\"ul\":{\"lat\":" + Math.max(lat1, lat2) + ",\"lng\":" + Math.min(lon1, lon2) + "},\"lr\":{\"lat\":"
				+ Math.min(lat1, lat2) + ",\"lng\":" + Math.max(lon1, lon2) + "}},\"shape\":{\"shapePoints\":[" + shape + "]}"
				+ ",\"legs\":[{\"maneuvers\":["
				+ "{\"startPoint\":{\"lat\":" + lat1 + ",\"lng\":" + lon1 + "},\"narrative\":\"Head " + (north ? "north" : "south")
				+ ".\",\"turnType\":0,\"distance\":" + leg1 / 1000 + "},"
				+ "{\"startPoint\":{\"lat\":" + lat2 + ",\"lng\":" + lon1 + "},\"narrative\":\"Turn " + (right ? "right" : "left")
				+ ".\",\"turnType\":" + (right ? 2 : 6) + ",\"distance\":" + leg2 / 1000 + "},"
				+ "{\"startPoint\":{\"lat\":" + lat2 + ",\"lng\":" + lon2 + "},\"narrative\":\"You have arrived.\",\"turnType\":0,\"distance\":0}"
				+ "]}]},\"info\":{\"statuscode\":0}}";
		reply(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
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
			// each username on a device gets its own device id
			int deviceId = 1000 + Math.floorMod((hwid + "/" + user).hashCode(), 9000);
			String digits = user.replaceAll("\\D", "");
			int taxino = digits.isEmpty() ? 1 : Integer.parseInt(digits);
			String validUntil = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
					.format(new Date(System.currentTimeMillis() + 365L * 86400000L));
			StringBuilder sb = new StringBuilder("OK~127.0.0.1~" + dispatchPort + "~" + deviceId + "~" + validUntil
					+ "~Lanvorix Test~" + taxino);
			// a blank line sets the stands apart from the registration
			sb.append('\n');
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
		Web web = new Web(port, dispatchPort).start();
		try {
			web.startTls(443);
		} catch (Exception e) {
			throw new IOException(e);
		}
		System.out.println("web stand-in on 127.0.0.1:" + port + ", registration, update check and probe service on 443");
	}
}
