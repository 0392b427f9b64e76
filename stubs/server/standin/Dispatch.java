package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the company's dispatch server, on 127.0.0.1 (port 7891 unless given), for runs
 * and tests. It reads the app's frames, prints each packet with its main fields, acks what asks
 * for an ack and answers the login. Text crosses the link in the OEM code page of
 * src/main/assets/oemandroid.bin. Start it with {@code java stubs/server/standin/Dispatch.java [port]}.
 */
public class Dispatch {

	/** Bytes of the app's position block. */
	static final int NAV = 28;
	/** Pharmacies on duty: latitude, longitude, "name,address,phone" or the name alone. */
	static final Object[][] PHARMACIES = { { 37.9812, 23.7301, "Pharmacy Papadopoulou,Stadiou 12,2103210001" },
			{ 37.9871, 23.7322, "Pharmacy Nikolaou,Panepistimiou 40,2103210002" },
			{ 37.9800, 23.7200, "Pharmacy Dimitriou" },
			{ 38.0102, 23.7711, "Pharmacy Georgiou,Kifisias 100,2103210003" } };
	/** Colleagues on the road: name, latitude, longitude, heading, occupied. */
	static final Object[][] COLLEAGUES = { { "TAXI 12", 37.9850, 23.7290, 90, false },
			{ "TAXI 34", 37.9790, 23.7260, 180, true }, { "TAXI 56", 38.0500, 23.8000, 0, false } };
	/** Taxis waiting at each stand (stand ids 1, 2, 3), and the place of this taxi in its stand. */
	static final short[] STAND_COUNTS = { 4, 2, 7 };
	static final int QUEUE_PLACE = 3;
	/** Dispatch passwords of this stand-in's drivers. */
	static final short[] PASSWORDS = { 1234, 4321 };

	/** Whether packets that ask for an ack get one. */
	public volatile boolean acking = true;
	final ServerSocket server;
	final List<Packet> received = new ArrayList<>();
	final List<OutputStream> clients = new ArrayList<>();
	/** The connection each taxi (by serial) last spoke on, where what is meant for it goes. */
	final Map<Integer, OutputStream> taxis = new HashMap<>();
	final char[] oemToChar = new char[256];
	final Map<Character, Integer> charToOem = new HashMap<>();
	short nextId = 1;

	/** One frame from the app: packet type, command, serial, payload and the decoded fields. */
	public static class Packet {
		public final int type, cmd, serial;
		public final byte[] data;
		public final Map<String, Object> fields = new LinkedHashMap<>();

		Packet(int type, int cmd, int serial, byte[] data) {
			this.type = type;
			this.cmd = cmd;
			this.serial = serial;
			this.data = data;
		}

		public Object get(String field) {
			return fields.get(field);
		}

		@Override
		public String toString() {
			return "type " + type + " cmd 0x" + Integer.toHexString(cmd) + " from " + serial + " " + fields;
		}
	}

	public Dispatch(int port) throws IOException {
		byte[] table = Files.readAllBytes(Paths.get("src/main/assets/oemandroid.bin"));
		for (int i = 0; i < 256; i++) {
			oemToChar[i] = (char) ((table[512 + 2 * i] & 0xff) | (table[513 + 2 * i] & 0xff) << 8);
			charToOem.put(oemToChar[i], i);
		}
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
	}

	public Dispatch start() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
		hangUp();
	}

	/** Closes the connections of the apps, as a server that drops its links; it goes on listening. */
	public void hangUp() throws IOException {
		synchronized (clients) {
			for (OutputStream o : clients) {
				o.close();
			}
			clients.clear();
		}
	}

	/** Waits up to ten seconds for a packet that matches, among those received so far and later. */
	public Packet await(Predicate<Packet> match) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (received) {
			while (true) {
				for (Packet p : received) {
					if (match.test(p)) {
						return p;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no such packet; received " + received);
				}
				received.wait(left);
			}
		}
	}

	public List<Packet> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	void serve(Socket s) {
		OutputStream out = null;
		try (s) {
			out = s.getOutputStream();
			synchronized (clients) {
				clients.add(out);
			}
			InputStream in = s.getInputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				pending.write(buf, 0, n);
				byte[] b = pending.toByteArray();
				int used = frames(b, out);
				pending.reset();
				pending.write(b, used, b.length - used);
			}
		} catch (IOException e) {
			// the app went away
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		synchronized (clients) {
			clients.remove(out);
		}
	}

	/** Handles the complete frames at the start of b; returns the bytes used. */
	int frames(byte[] b, OutputStream out) throws IOException {
		int i = 0;
		while (i < b.length) {
			if ((b[i] & 0xff) != 0xCC) {
				i++;
				continue;
			}
			if (b.length - i < 10 || b.length - i < 10 + (b[i + 1] & 0xff)) {
				break;
			}
			int len = b[i + 1] & 0xff;
			int crc = 0;
			for (int k = 0; k < len + 9; k++) {
				crc ^= b[i + k] & 0xff;
			}
			if ((b[i + 8 + len] & 0xff) != 0xAA || crc != (b[i + 9 + len] & 0xff)) {
				System.out.println("dispatch: bad frame skipped");
				i++;
				continue;
			}
			ByteBuffer bb = ByteBuffer.wrap(b, i + 2, 4).order(ByteOrder.LITTLE_ENDIAN);
			byte[] data = new byte[len];
			System.arraycopy(b, i + 8, data, 0, len);
			Packet p = new Packet(b[i + 6] & 0xff, b[i + 7] & 0xff, bb.getInt(), data);
			i += 10 + len;
			if (p.type == 7 && p.cmd == 3 && acking) {
				// the previous packet asks for an ack: answer with the same id
				send(out, p.serial, 7, 4, new Bytes().i16(le(data).getShort()).get());
				continue;
			}
			if (p.type == 7) {
				continue;
			}
			synchronized (clients) {
				taxis.put(p.serial, out);
			}
			decode(p);
			System.out.println("dispatch: " + p);
			synchronized (received) {
				received.add(p);
				received.notifyAll();
			}
			answer(p, out);
		}
		return i;
	}

	static ByteBuffer le(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The app's position block (big-endian): degrees and minutes with the minute fraction. */
	static double[] navInfo(byte[] d, int at) {
		ByteBuffer bb = ByteBuffer.wrap(d, at, d.length - at).order(ByteOrder.BIG_ENDIAN);
		double lat = degrees(bb.getShort(), bb.getShort() & 0xffff);
		double lon = degrees(bb.getShort(), bb.getShort() & 0xffff);
		double height = bb.getShort(), kmh = bb.getShort();
		return new double[] { lat, lon, kmh, d[at + 23] & 0xff, height };
	}

	static double degrees(short hole, int frac) {
		int h = Math.abs(hole);
		double v = h / 100 + (h % 100 + frac / 10000.0) / 60;
		return hole < 0 ? -v : v;
	}

	String oem(byte[] d, int at, int max) {
		StringBuilder sb = new StringBuilder();
		for (int k = at; k < at + max && k < d.length && d[k] != 0; k++) {
			sb.append(oemToChar[d[k] & 0xff]);
		}
		return sb.toString();
	}

	void position(Packet p, int at) {
		double[] n = navInfo(p.data, at);
		p.fields.put("lat", n[0]);
		p.fields.put("lon", n[1]);
		p.fields.put("kmh", (int) n[2]);
		p.fields.put("flag", ((int) n[3] & 0x80) != 0 ? 1 : 0);
	}

	void decode(Packet p) {
		ByteBuffer le = le(p.data);
		if (p.type == 1 && p.cmd == 1) {
			position(p, 0);
		} else if (p.type == 3 && p.cmd == 3) {
			p.fields.put("alarm", p.data[0] & 0xff);
			p.fields.put("value", p.data[1] & 0xff);
			position(p, 2);
		} else if (p.type == 32) {
			switch (p.cmd) {
			case 0x30:
				p.fields.put("password", ByteBuffer.wrap(p.data, 0, 2).order(ByteOrder.BIG_ENDIAN).getShort());
				position(p, 2);
				p.fields.put("version", le.getInt(2 + NAV));
				break;
			case 0x31:
				p.fields.put("logout", true);
				break;
			case 0x02:
				p.fields.put("text", oem(p.data, 0, 160));
				break;
			case 0x50:
				p.fields.put("read", le.getInt(0));
				break;
			case 0x06:
				p.fields.put("stands", p.data[0] == 1 ? "all" : "other");
				break;
			case 0x21:
				p.fields.put("queue", true);
				break;
			case 0x08:
				p.fields.put("lon", le.getDouble(0));
				p.fields.put("lat", le.getDouble(8));
				break;
			case 0xF1:
				p.fields.put("lon", le.getDouble(0));
				p.fields.put("lat", le.getDouble(8));
				p.fields.put("maxDist", le.getDouble(16));
				break;
			case 0x10:
			case 0x11:
				p.fields.put("call", le.getInt(0));
				p.fields.put("answer", p.data[4] & 0xff);
				p.fields.put("km", le.getDouble(5) / 1000);
				p.fields.put("callLat", le.getDouble(13 + NAV + 8));
				p.fields.put("callLon", le.getDouble(13 + NAV));
				break;
			case 0x20:
				int event = p.data[0] & 0xff;
				p.fields.put("event", event == 255 ? "picked up" : event == 244 ? "call cancel" : event == 243 ? "no show"
						: event == 1 ? "enter stand" : event == 2 ? "leave stand" : String.valueOf(event));
				if (event > 240) {
					p.fields.put("call", le.getInt(1));
				}
				break;
			default:
				p.fields.put("bytes", p.data.length);
			}
		}
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
	}

	void answer(Packet p, OutputStream out) throws IOException {
		if (p.type == 32 && p.cmd == 0x06) {
			Bytes b = new Bytes().u8(STAND_COUNTS.length);
			for (short c : STAND_COUNTS) {
				b.i16(c);
			}
			send(out, p.serial, 32, 0x07, b.get());
		} else if (p.type == 32 && p.cmd == 0x21) {
			send(out, p.serial, 32, 0x21, new Bytes().u8(1).i32(QUEUE_PLACE).get());
		} else if (p.type == 32 && p.cmd == 0x08) {
			// the pharmacies within 3 km, nearest first, as many as a frame holds
			double lat = (Double) p.get("lat"), lon = (Double) p.get("lon");
			List<Object[]> near = new ArrayList<>();
			for (Object[] ph : PHARMACIES) {
				if (distance(lat, lon, (Double) ph[0], (Double) ph[1]) <= 3000) {
					near.add(ph);
				}
			}
			near.sort((a, b) -> Double.compare(distance(lat, lon, (Double) a[0], (Double) a[1]), distance(lat, lon, (Double) b[0], (Double) b[1])));
			Bytes b = new Bytes().u8(Math.min(3, near.size()));
			for (Object[] ph : near.subList(0, Math.min(3, near.size()))) {
				b.i32((int) Math.round((Double) ph[1] * 1e6)).i32((int) Math.round((Double) ph[0] * 1e6));
				byte[] t = new Bytes().text((String) ph[2], 64).get();
				b.b.write(t, 0, t.length);
				for (int k = t.length; k < 65; k++) {
					b.u8(0);
				}
			}
			send(out, p.serial, 32, 0x08, b.get());
		} else if (p.type == 32 && p.cmd == 0xF1) {
			// the colleagues within the asked distance
			double lat = (Double) p.get("lat"), lon = (Double) p.get("lon"), max = (Double) p.get("maxDist");
			List<Object[]> near = new ArrayList<>();
			for (Object[] c : COLLEAGUES) {
				if (distance(lat, lon, (Double) c[1], (Double) c[2]) <= max) {
					near.add(c);
				}
			}
			Bytes b = new Bytes().i16(near.size());
			for (Object[] c : near) {
				byte[] name = ((String) c[0]).getBytes(StandardCharsets.US_ASCII);
				for (int k = 0; k < 20; k++) {
					b.u8(k < name.length && k < 19 ? name[k] : 0);
				}
				b.f64((Double) c[2]).f64((Double) c[1]).i16((Integer) c[3] + ((Boolean) c[4] ? 1000 : 0));
			}
			send(out, p.serial, 32, 242, b.get());
		}
		if (p.type == 32 && p.cmd == 0x30) {
			short pass = (Short) p.get("password");
			boolean withCalls = pass < 10000;
			short plain = (short) (withCalls ? pass : pass - 10000);
			boolean ok = false;
			for (short known : PASSWORDS) {
				ok |= known == plain;
			}
			Bytes b = new Bytes().u8(ok ? 1 : 0);
			if (ok) {
				b.text("Welcome, taxi " + p.serial, 20).text(withCalls ? "Calls on" : "Calls off", 20);
			} else {
				b.text("Wrong password", 20).text("", 20);
			}
			send(out, p.serial, 32, 0x30, b.i32(245).get());
		}
	}

	int nextCall = 100;

	/**
	 * Offers a call at lat/lon to every connected app: the text fills the offer's seven lines of
	 * 20 characters and what is left goes after the position, as the extra text. Claim offers
	 * (claims true, command 0x10) let the driver answer with a claim time; others take one accept.
	 */
	public int offer(double lat, double lon, String text, boolean claims, int callType) throws IOException {
		int call = nextCall++;
		Bytes b = new Bytes().i32(call);
		if (claims) {
			b.u8(1);
		}
		java.time.LocalDateTime now = java.time.LocalDateTime.now();
		b.u8(0).i16(now.getYear()).u8(callType).u8(now.getDayOfMonth()).u8(now.getHour()).u8(now.getMinute())
				.u8(now.getSecond());
		for (int line = 0; line < 7; line++) {
			b.text(text.length() > 20 * line ? text.substring(20 * line, Math.min(text.length(), 20 * line + 20)) : "", 20);
		}
		b.f32((float) lon).f32((float) lat);
		if (text.length() > 140) {
			b.text(text.substring(140), 80);
		}
		broadcast(32, claims ? 0x10 : 0x11, b.get());
		System.out.println("dispatch: offered call " + call + " at " + lat + "," + lon);
		return call;
	}

	int nextMessage = 500;

	/** Sends a text message to every connected app; returns its message id. */
	public int message(String text) throws IOException {
		int id = nextMessage++;
		java.time.LocalDateTime now = java.time.LocalDateTime.now();
		Bytes b = new Bytes().i16(now.getYear()).u8(now.getMonthValue()).u8(now.getDayOfMonth()).u8(now.getHour())
				.u8(now.getMinute()).u8(now.getSecond());
		byte[] t = new Bytes().text(text, 160).get();
		b.b.write(t, 0, t.length);
		for (int k = t.length; k < 161; k++) {
			b.u8(0);
		}
		broadcast(32, 0x01, b.i32(id).get());
		System.out.println("dispatch: sent message " + id);
		return id;
	}

	void broadcast(int type, int cmd, byte[] data) throws IOException {
		synchronized (clients) {
			for (OutputStream o : taxis.values()) {
				if (clients.contains(o)) {
					send(o, 0, type, cmd, data);
				}
			}
		}
	}

	/** Sends a frame to the app. */
	void send(OutputStream out, int serial, int type, int cmd, byte[] data) throws IOException {
		synchronized (out) {
			out.write(frame(serial, type, cmd, data));
			out.flush();
		}
	}

	public static byte[] frame(int serial, int type, int cmd, byte[] data) {
		byte[] f = new byte[data.length + 10];
		f[0] = (byte) 0xCC;
		f[1] = (byte) data.length;
		ByteBuffer.wrap(f, 2, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(serial);
		f[6] = (byte) type;
		f[7] = (byte) cmd;
		System.arraycopy(data, 0, f, 8, data.length);
		f[8 + data.length] = (byte) 0xAA;
		int crc = 0;
		for (int k = 0; k < data.length + 9; k++) {
			crc ^= f[k] & 0xff;
		}
		f[9 + data.length] = (byte) crc;
		return f;
	}

	/** A little-endian payload under construction. */
	class Bytes {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Bytes u8(int v) {
			b.write(v);
			return this;
		}

		Bytes i16(int v) {
			return u8(v).u8(v >> 8);
		}

		Bytes i32(int v) {
			return i16(v).i16(v >> 16);
		}

		Bytes f32(float v) {
			return i32(Float.floatToIntBits(v));
		}

		Bytes f64(double v) {
			long l = Double.doubleToLongBits(v);
			return i32((int) l).i32((int) (l >> 32));
		}

		/** OEM text, cut to max characters and ended by a zero byte. */
		Bytes text(String s, int max) {
			for (int k = 0; k < Math.min(max, s.length()); k++) {
				u8(charToOem.getOrDefault(s.charAt(k), 0));
			}
			return u8(0);
		}

		byte[] get() {
			return b.toByteArray();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7891;
		Dispatch d = new Dispatch(port).start();
		System.out.println("dispatch stand-in on 127.0.0.1:" + port);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 4);
			if (w[0].equals("msg") && w.length > 1) {
				d.message(line.trim().substring(3).trim());
			} else if (w[0].equals("call") && w.length >= 3) {
				d.offer(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length > 3 ? w[3] : "", true, 1);
			} else {
				System.out.println("dispatch: commands: call <lat> <lon> <text> | msg <text>");
			}
		}
	}
}
