/*
 * Accepts each client on its own daemon thread running serve, which reads the fixed header and
 * remaining length and then picks a branch by packet type, dropping any connection whose first
 * packet is not CONNECT. A successful CONNECT maps the client id to a new Session, closing an
 * earlier one with that id, and subscribes it to the topics the hooks name. Client publishes go to
 * the hooks first, then to every other matching session, and each new subscription gets matching
 * retained messages replayed. On exit a session is removed, and onDisconnect called, only if the
 * map still holds that same Session.
 */
package schoolserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the school server's MQTT broker (part of stubs/server): a small MQTT 3.1.1 broker
 * (also accepts 3.1 "MQIsdp") on 127.0.0.1. CONNECT/CONNACK, PUBLISH QoS 0/1 (QoS 2 handshaked),
 * SUBSCRIBE/SUBACK with + and # wildcards, UNSUBSCRIBE, PINGREQ, DISCONNECT and retained messages.
 * Deliveries go out at QoS 0. Who may connect and which topics a session gets is decided by the
 * Hooks (the school server).
 */
public class MqttBroker {

	public interface Hooks {
		/** The user id for this connect, or null to refuse it (CONNACK 4). */
		String authenticate(String clientId, String username, String password);

		/** Topics the server side subscribes the session to. */
		List<String> topicsFor(String uid);

		void onConnect(Session s);

		void onDisconnect(Session s);

		/** Called for every client publish before it is routed; true = consumed, not routed. */
		boolean onPublish(Session s, String topic, byte[] payload);
	}

	public class Session {
		public final String clientId;
		public final String uid;
		final Socket socket;
		final OutputStream out;
		final Set<String> subs = new LinkedHashSet<String>();

		Session(String clientId, String uid, Socket socket) throws IOException {
			this.clientId = clientId;
			this.uid = uid;
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void subscribe(String filter) {
			synchronized (subs) {
				subs.add(filter);
			}
		}

		public void send(String topic, byte[] payload) {
			byte[] t = topic.getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(t.length >> 8);
			b.write(t.length & 0xff);
			b.write(t, 0, t.length);
			b.write(payload, 0, payload.length);
			write(0x30, b.toByteArray());
		}

		synchronized void write(int header, byte[] body) {
			try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(header);
				int len = body.length;
				do {
					int d = len % 128;
					len /= 128;
					b.write(len > 0 ? d | 0x80 : d);
				} while (len > 0);
				b.write(body, 0, body.length);
				out.write(b.toByteArray());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		boolean matches(String topic) {
			synchronized (subs) {
				for (String f : subs) {
					if (match(f, topic)) return true;
				}
			}
			return false;
		}
	}

	private final Hooks hooks;
	private final ServerSocket server;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, byte[]> retained = new ConcurrentHashMap<String, byte[]>();

	public MqttBroker(int port, Hooks hooks) throws IOException {
		this.hooks = hooks;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						Thread c = new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}, "mqtt-session");
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "mqtt-accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Back to a fresh start: no retained messages and no clients. */
	public void clear() {
		retained.clear();
		for (Session s : sessions.values()) s.close();
		sessions.clear();
	}

	public List<Session> sessions() {
		return new ArrayList<Session>(sessions.values());
	}

	public boolean isOnline(String uid) {
		for (Session s : sessions.values()) {
			if (s.uid.equals(uid)) return true;
		}
		return false;
	}

	/** Routes a message to every session subscribed to the topic; retain keeps it for later subscribers. */
	public int publish(String topic, byte[] payload, boolean retain) {
		return publish(topic, payload, retain, null);
	}

	/** As publish, leaving out the publishing session (a client does not get its own messages back). */
	int publish(String topic, byte[] payload, boolean retain, Session from) {
		// A zero-byte retained payload is stored and replayed here, unlike MQTT 3.1.1, where it
		// removes the topic's retained message.
		if (retain) retained.put(topic, payload);
		int n = 0;
		for (Session s : sessions.values()) {
			if (s != from && s.matches(topic)) {
				s.send(topic, payload);
				n++;
			}
		}
		return n;
	}

	static boolean match(String filter, String topic) {
		String[] f = filter.split("/", -1), t = topic.split("/", -1);
		for (int i = 0; i < f.length; i++) {
			if (f[i].equals("#")) return true;
			if (i >= t.length) return false;
			if (!f[i].equals("+") && !f[i].equals(t[i])) return false;
		}
		return f.length == t.length;
	}

	private static String str(byte[] b, int[] pos) {
		int len = ((b[pos[0]] & 0xff) << 8) | (b[pos[0] + 1] & 0xff);
		String s = new String(b, pos[0] + 2, len, StandardCharsets.UTF_8);
		pos[0] += 2 + len;
		return s;
	}

	private static byte[] id(byte[] b, int at) {
		return new byte[] { b[at], b[at + 1] };
	}

	private void serve(Socket socket) {
		Session session = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int header = in.read();
				if (header < 0) break;
				int len = 0, mul = 1, d;
				do {
					d = in.readUnsignedByte();
					len += (d & 0x7f) * mul;
					mul *= 128;
				} while ((d & 0x80) != 0);
				byte[] b = new byte[len];
				in.readFully(b);
				int type = header >> 4;
				if (session == null && type != 1) break;
				switch (type) {
				case 1: { // CONNECT
					int[] p = { 0 };
					String proto = str(b, p);
					int level = b[p[0]] & 0xff, flags = b[p[0] + 1] & 0xff;
					p[0] += 4;
					String clientId = str(b, p);
					if ((flags & 0x04) != 0) {
						str(b, p);
						str(b, p);
					}
					String user = (flags & 0x80) != 0 ? str(b, p) : null;
					String pass = (flags & 0x40) != 0 ? str(b, p) : null;
					String uid = null;
					int rc;
					if (!("MQTT".equals(proto) && level == 4) && !("MQIsdp".equals(proto) && level == 3)) {
						rc = 1;
					} else {
						uid = hooks.authenticate(clientId, user, pass);
						rc = uid == null ? 4 : 0;
					}
					Session s = new Session(clientId, uid, socket);
					s.write(0x20, new byte[] { 0, (byte) rc });
					if (rc != 0) {
						socket.close();
						return;
					}
					Session old = sessions.put(clientId, s);
					if (old != null) old.close();
					session = s;
					for (String t : hooks.topicsFor(uid)) s.subscribe(t);
					hooks.onConnect(s);
					break;
				}
				case 3: { // PUBLISH
					int qos = (header >> 1) & 3;
					int[] p = { 0 };
					String topic = str(b, p);
					if (qos > 0) {
						byte[] pid = id(b, p[0]);
						p[0] += 2;
						session.write(qos == 1 ? 0x40 : 0x50, pid);
					}
					byte[] payload = new byte[len - p[0]];
					System.arraycopy(b, p[0], payload, 0, payload.length);
					if (!hooks.onPublish(session, topic, payload)) {
						publish(topic, payload, (header & 1) != 0, session);
					}
					break;
				}
				case 6: // PUBREL
					session.write(0x70, id(b, 0));
					break;
				case 8: { // SUBSCRIBE
					int[] p = { 2 };
					ByteArrayOutputStream ack = new ByteArrayOutputStream();
					ack.write(b, 0, 2);
					List<String> added = new ArrayList<String>();
					while (p[0] < len) {
						String f = str(b, p);
						int q = b[p[0]++] & 3;
						session.subscribe(f);
						added.add(f);
						ack.write(Math.min(q, 1));
					}
					session.write(0x90, ack.toByteArray());
					for (Map.Entry<String, byte[]> e : new HashMap<String, byte[]>(retained).entrySet()) {
						for (String f : added) {
							if (match(f, e.getKey())) {
								// Retained messages go out through send with the retain flag
								// clear, while MQTT 3.1.1 sets that flag on messages sent because
								// of a new subscription.
								session.send(e.getKey(), e.getValue());
								break;
							}
						}
					}
					break;
				}
				case 10: { // UNSUBSCRIBE
					int[] p = { 2 };
					while (p[0] < len) {
						String f = str(b, p);
						synchronized (session.subs) {
							session.subs.remove(f);
						}
					}
					session.write(0xB0, id(b, 0));
					break;
				}
				case 12: // PINGREQ
					session.write(0xD0, new byte[0]);
					break;
				case 14: // DISCONNECT
					socket.close();
					break;
				default: // PUBACK, PUBREC, PUBCOMP for our QoS 0 deliveries never come; ignore
					break;
				}
				if (socket.isClosed()) break;
			}
		} catch (EOFException e) {
			// client went away
		} catch (IOException e) {
			// connection dropped
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
			if (session != null && sessions.remove(session.clientId, session)) {
				hooks.onDisconnect(session);
			}
		}
	}
}
