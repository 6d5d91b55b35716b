/*
 * Serves each HTTP request by decoding query, form or multipart parameters into one map, then
 * running route while holding this object's lock, and turns an ApiError into the error envelope. A
 * byte[] result is sent raw, a String as HTML, null as 404 and anything else as JSON, with the
 * status the request left in the ThreadLocal. Tokens issued by login last TOKEN_LIFE_MS and are
 * checked by most routes. The MQTT hooks accept a password or a live token, subscribe personal and
 * group topics, answer the presence topics, and keep IMs for /api/sync and notices until the
 * user's next connect.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in for the kindergarten's school server (stubs/server): the HTTP JSON API that the app's
 * controllers call (com.galrazo.library.utils.net.ServerApi names the same paths) and, through
 * MqttBroker, the MQTT side. State is kept in memory and seeded from stubs/server/seed.json.
 * Replies use the envelope {"status":"0","result":...} or {"error_code":N,"error":"..."}.
 * Run: java -cp target/test-classes schoolserver.SchoolServer [httpPort] [mqttPort]
 */
public class SchoolServer implements HttpHandler, MqttBroker.Hooks {
	public static final String SEED_FILE = "stubs/server/seed.json";
	/** The key ElggResultHandle decrypts the SIP password with. */
	static final String SIP_RC4_KEY = "YOUR_SIP_RC4_KEY";
	static final long TOKEN_LIFE_MS = 24L * 3600 * 1000;
	static final List<String> FORBIDDEN_SUFFIXES = Arrays.asList("exe", "bat", "cmd", "com", "vbs", "sh");

	private static SchoolServer shared;

	private HttpServer http;
	private MqttBroker mqtt;
	private String seedText;

	// state (guarded by this)
	private String eid, eguid;
	private Map<String, Map<String, Object>> users;
	private Map<String, Map<String, Object>> groups;
	private List<Object> orgs, attrs, tabs, lapps;
	private Map<String, Object> version;
	private final Map<String, Object[]> tokens = new HashMap<String, Object[]>(); // token -> {uid, expiresMs}
	private final Map<String, byte[]> icons = new HashMap<String, byte[]>();
	private final Map<String, Object[]> files = new HashMap<String, Object[]>(); // id -> {name, bytes}
	private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();
	private final List<Map<String, Object>> offline = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> meetings = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, List<byte[]>> pendingNotices = new HashMap<String, List<byte[]>>(); // uid -> kept notices
	private int counter, ldapVersion, groupVersion, lappVersion;
	/** The HTTP status of the reply being made on this thread (201 for a partial upload, 206 for a range). */
	private final ThreadLocal<Integer> status = new ThreadLocal<Integer>();

	static class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	// ------------------------------------------------------------------ life cycle (Java API)

	public static SchoolServer start(int httpPort, int mqttPort) throws IOException {
		SchoolServer s = new SchoolServer();
		s.seedText = new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
		s.reset();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 50);
		s.http.createContext("/", s);
		s.http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "school-server-http");
				t.setDaemon(true);
				return t;
			}
		}));
		s.http.start();
		s.mqtt = new MqttBroker(mqttPort, s);
		return s;
	}

	/** One stand-in per JVM on free ports (for the tests' Application). */
	public static synchronized SchoolServer shared() throws IOException {
		if (shared == null) shared = start(0, 0);
		return shared;
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getMqttPort() {
		return mqtt.getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getHttpPort();
	}

	/** Back to the seed state: tokens, uploads, offline messages and meetings are dropped. */
	@SuppressWarnings("unchecked")
	public synchronized void reset() {
		Map<String, Object> seed = (Map<String, Object>) Json.parse(seedText);
		Map<String, Object> ent = (Map<String, Object>) seed.get("enterprise");
		eid = (String) ent.get("eid");
		eguid = (String) ent.get("eguid");
		users = new LinkedHashMap<String, Map<String, Object>>();
		for (Object o : (List<Object>) seed.get("users")) users.put(s(o, "uid"), (Map<String, Object>) o);
		groups = new LinkedHashMap<String, Map<String, Object>>();
		for (Object o : (List<Object>) seed.get("groups")) {
			((Map<String, Object>) o).put("version", 1L);
			groups.put(s(o, "guid"), (Map<String, Object>) o);
		}
		orgs = (List<Object>) seed.get("orgs");
		attrs = (List<Object>) seed.get("attrs");
		tabs = (List<Object>) seed.get("tabs");
		lapps = (List<Object>) seed.get("lapps");
		version = (Map<String, Object>) seed.get("version");
		tokens.clear();
		icons.clear();
		files.clear();
		for (Object o : (List<Object>) seed.get("files")) {
			StringBuilder text = new StringBuilder();
			for (long i = n(o, "repeat"); i > 0; i--) text.append(s(o, "text"));
			files.put(s(o, "id"), new Object[] { s(o, "name"), text.toString().getBytes(StandardCharsets.UTF_8) });
		}
		uploads.clear();
		offline.clear();
		meetings.clear();
		pendingNotices.clear();
		counter = 0;
		ldapVersion = groupVersion = lappVersion = 1;
		if (mqtt != null) mqtt.clear();
	}

	/** Makes a token expired (the next request with it answers 10106). */
	public synchronized void expireToken(String token) {
		Object[] t = tokens.get(token);
		if (t != null) t[1] = 0L;
	}

	public synchronized void setAppVersion(int v) {
		version.put("version", (long) v);
	}

	public boolean isOnline(String uid) {
		return mqtt.isOnline(uid);
	}

	public static void main(String[] args) throws Exception {
		int hp = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int mp = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
		SchoolServer s = start(hp, mp);
		System.out.println("school server stand-in: http://127.0.0.1:" + s.getHttpPort() + "  mqtt tcp://127.0.0.1:"
				+ s.getMqttPort());
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ HTTP

	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<String, String>();
			String q = ex.getRequestURI().getRawQuery();
			if (q != null) form(q, p);
			byte[] body = readAll(ex.getRequestBody());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] file = null;
			if (ct != null && ct.startsWith("multipart/form-data")) {
				file = multipart(body, ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", ""), p);
			} else if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.UTF_8), p);
			}
			String path = ex.getRequestURI().getPath();
			Object r;
			status.set(200);
			try {
				r = route(ex, path, p, body, file);
			} catch (ApiError e) {
				r = Json.obj("error_code", (long) e.code, "error", e.getMessage());
			}
			if (r instanceof byte[]) {
				if (!ex.getResponseHeaders().containsKey("Content-Type"))
					ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
				send(ex, status.get(), (byte[]) r);
			} else if (r == null) {
				send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				ex.getResponseHeaders().add("Content-Type", r instanceof String ? "text/html; charset=utf-8"
						: "application/json; charset=utf-8");
				byte[] b = (r instanceof String ? (String) r : Json.write(r)).getBytes(StandardCharsets.UTF_8);
				send(ex, status.get(), b);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, byte[] b) throws IOException {
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		OutputStream o = ex.getResponseBody();
		o.write(b);
		o.close();
	}

	private synchronized Object route(HttpExchange ex, String path, Map<String, String> p, byte[] body, byte[] file)
			throws IOException {
		switch (path) {
		case "/api/login":
		case "/api/token":
			return ok(login(p.get("username"), p.get("password")));
		case "/api/sipinfo": {
			Map<String, Object> u = users.get(auth(p));
			String pw = u.containsKey("sip_password") ? s(u, "sip_password") : "sip" + s(u, "sip");
			byte[] enc = rc4(pw.getBytes(StandardCharsets.UTF_8), SIP_RC4_KEY);
			return ok(Json.obj("sip", s(u, "sip"), "prefix", "", "cornet", s(u, "cornet"), "account", s(u, "sip"),
					"password", Base64.getEncoder().encodeToString(enc), "address", "127.0.0.1", "port", "5060",
					"skey", "", "sport", "5061"));
		}
		case "/api/org":
			auth(p);
			return ok(orgs);
		case "/api/contacts": {
			auth(p);
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> u : users.values()) l.add(contact(u));
			return ok(l);
		}
		case "/api/contact": {
			auth(p);
			Map<String, Object> u = users.get(p.get("uid"));
			if (u == null) throw new ApiError(10404, "用户不存在");
			return ok(contact(u));
		}
		case "/api/contacts/attr":
			auth(p);
			return ok(attrs);
		case "/api/lapps": {
			auth(p);
			List<Object> apps = new ArrayList<Object>();
			for (Object o : lapps) {
				Map<String, Object> a = new LinkedHashMap<String, Object>(cast(o));
				a.put("icon_url", getBaseUrl() + s(a, "icon"));
				a.remove("icon");
				String url = s(a, "url");
				if (url.startsWith("/")) a.put("url", getBaseUrl() + url);
				apps.add(a);
			}
			return ok(Json.obj("version", (long) lappVersion, "tabs", tabs, "apps", apps));
		}
		case "/api/groups": {
			String uid = auth(p);
			int type = p.containsKey("type") ? Integer.parseInt(p.get("type")) : 0;
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> g : groups.values()) {
				if (!members(g).contains(uid) || (type != 0 && n(g, "type") != type)) continue;
				l.add(Json.obj("guid", s(g, "guid"), "name", s(g, "name"), "avatar_url", "", "description",
						s(g, "description"), "members", (long) members(g).size(), "type", n(g, "type"), "owner_name",
						s(users.get(s(g, "owner")), "name"), "version", n(g, "version"), "group_version",
						(long) groupVersion));
			}
			return ok(l);
		}
		case "/api/group/info": {
			auth(p);
			Map<String, Object> g = group(p.get("guid"));
			List<Object> ms = new ArrayList<Object>();
			for (String m : members(g)) {
				Map<String, Object> u = users.get(m);
				ms.add(Json.obj("name", s(u, "name"), "uid", m, "sip", s(u, "sip"), "mobile", s(u, "mobile"),
						"member_name", s(u, "name")));
			}
			return ok(Json.obj("eid", eid, "name", s(g, "name"), "description", s(g, "description"), "owner_name",
					s(users.get(s(g, "owner")), "name"), "avatar_url", "", "members_count", (long) ms.size(), "type",
					n(g, "type"), "version", n(g, "version"), "members", ms));
		}
		case "/api/group/create": {
			String uid = auth(p);
			String name = p.get("name");
			if (name == null || name.trim().isEmpty()) throw new ApiError(10400, "群组名称不能为空");
			String guid = "g" + (100 + ++counter);
			List<Object> ms = new ArrayList<Object>();
			ms.add(uid);
			groups.put(guid, Json.obj("guid", guid, "name", name, "description", p.containsKey("description") ? p
					.get("description") : "", "type", p.containsKey("type") ? Long.parseLong(p.get("type")) : 1L,
					"owner", uid, "members", ms, "version", 1L));
			groupVersion++;
			subscribeGroup(guid, uid);
			return ok(Json.obj("success", 1L, "guid", guid));
		}
		case "/api/group/invite": {
			Map<String, Object> inviter = users.get(auth(p));
			Map<String, Object> g = group(p.get("guid"));
			for (String m : p.containsKey("uids") ? p.get("uids").split(",") : new String[0]) {
				m = m.trim();
				if (!users.containsKey(m)) throw new ApiError(10404, "用户不存在: " + m);
				if (!members(g).contains(m)) {
					cast(g).put("version", n(g, "version") + 1);
					((List<Object>) g.get("members")).add(m);
					subscribeGroup(s(g, "guid"), m);
					notice(m, Json.obj("ty", 1L, "gid", s(g, "guid"), "gn", s(g, "name"), "uid", s(inviter, "uid"), "un",
							s(inviter, "name"), "text", s(inviter, "name") + "邀请你加入群组“" + s(g, "name") + "”", "ts",
							System.currentTimeMillis()));
				}
			}
			groupVersion++;
			return ok(Json.obj("success", 1L));
		}
		case "/api/signature": {
			Map<String, Object> u = users.get(auth(p));
			u.put("signature", p.containsKey("signature") ? p.get("signature") : "");
			ldapVersion++;
			return ok(Json.obj("success", 1L));
		}
		case "/api/password": {
			Map<String, Object> u = users.get(auth(p));
			if (!s(u, "password").equals(p.get("old_password"))) throw new ApiError(10104, "原密码错误");
			String np = p.get("new_password");
			if (np == null || np.isEmpty()) throw new ApiError(10400, "新密码不能为空");
			u.put("password", np);
			return ok(Json.obj("success", 1L));
		}
		case "/api/userinfo": {
			String uid = auth(p);
			Map<String, Object> u = users.get(uid);
			if (p.get("sign") != null) u.put("signature", p.get("sign"));
			if (file != null && file.length > 0) icons.put(uid, file);
			ldapVersion++;
			return ok(Json.obj("success", 1L, "avatar_url", icons.containsKey(uid) ? iconUrl(uid) : ""));
		}
		case "/api/icon":
			ex.getResponseHeaders().add("Content-Type", "image/png");
			return icons.get(p.get("uid"));
		case "/api/wxflag": {
			Map<String, Object> u = users.get(auth(p));
			if (!Boolean.TRUE.equals(u.get("wx_bound"))) throw new ApiError(20506, "未绑定微信");
			u.put("wxflag", Long.parseLong(p.containsKey("flag") ? p.get("flag") : "0"));
			return ok(Json.obj("success", 1L));
		}
		case "/api/sendmessage": {
			auth(p);
			String num = p.get("number");
			if (num == null || !num.matches("\\+?[0-9]{3,20}")) throw new ApiError(10400, "号码错误");
			return ok(Json.obj("success", 1L));
		}
		case "/api/sync":
			return sync(auth(p), p.containsKey("tss") ? Long.parseLong(p.get("tss")) : 0);
		case "/api/conf/create": {
			String uid = auth(p);
			String mid = "m" + (100 + ++counter);
			List<Object> ms = new ArrayList<Object>();
			ms.add(uid);
			for (String m : p.containsKey("members") ? p.get("members").split(",") : new String[0]) {
				if (!m.trim().isEmpty() && !ms.contains(m.trim())) ms.add(m.trim());
			}
			String name = p.get("name");
			if (name == null || name.isEmpty()) name = s(users.get(uid), "name") + "的会议";
			Map<String, Object> m = Json.obj("mid", mid, "conf_name", name, "owner", uid, "status", 1L, "members", ms);
			meetings.put(mid, m);
			confStatus(m);
			return ok(Json.obj("success", 1L, "mid", mid, "conf_name", name));
		}
		case "/api/conf/finish": {
			auth(p);
			Map<String, Object> m = meetings.get(p.get("mid"));
			if (m == null) throw new ApiError(10404, "会议不存在");
			m.put("status", 0L);
			confStatus(m);
			return ok(Json.obj("success", 1L));
		}
		case "/api/conf/leave": {
			String uid = auth(p);
			for (Map<String, Object> m : meetings.values()) {
				if (n(m, "status") == 1 && ((List<Object>) m.get("members")).remove(uid)) confStatus(m);
			}
			return ok(Json.obj("success", 1L));
		}
		case "/fc/editname": {
			Map<String, Object> u = users.get(checkToken(p.get("token")));
			String name = p.get("name");
			if (name == null || name.trim().isEmpty() || name.contains(" ")) throw new ApiError(10400, "名字不合法");
			u.put("name", name);
			ldapVersion++;
			return ok(Json.obj("success", 1L));
		}
		case "/fc/personinfo": {
			checkToken(p.get("token"));
			Map<String, Object> u = users.get(p.get("uid"));
			if (u == null) throw new ApiError(10404, "用户不存在");
			return ok(personInfo(u));
		}
		case "/wx/bind": { // the WeChat binding page: ?uid=..&bind=1 binds
			Map<String, Object> u = users.get(p.get("uid"));
			if (u != null && "1".equals(p.get("bind"))) {
				u.put("wx_bound", Boolean.TRUE);
				return "<html><head><title>绑定微信</title></head><body><p>已绑定微信</p></body></html>";
			}
			return "<html><head><title>绑定微信</title></head><body><a id=\"bind\" href=\"/wx/bind?bind=1&uid="
					+ (u == null ? "" : s(u, "uid")) + "\">绑定微信</a></body></html>";
		}
		case "/lapp/push": { // a light app's own back end: appid, title, url, uids (comma separated)
			Map<String, Object> app = null;
			for (Object o : lapps) {
				if (s(o, "id").equals(p.get("appid"))) app = cast(o);
			}
			if (app == null) throw new ApiError(10404, "轻应用不存在");
			String url = p.containsKey("url") ? p.get("url") : "";
			if (url.startsWith("/")) url = getBaseUrl() + url;
			for (String m : p.containsKey("uids") ? p.get("uids").split(",") : new String[0]) {
				if (!users.containsKey(m.trim())) throw new ApiError(10404, "用户不存在: " + m);
				notice(m.trim(), Json.obj("lappid", s(app, "id"), "ts", System.currentTimeMillis(), "title",
						p.get("title"), "url", url));
			}
			return ok(Json.obj("success", 1L));
		}
		case "/upload":
			return upload(ex, p, body);
		case "/an/version":
			return version;
		case "/an/fcc.apk":
			ex.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
			return ("stand-in apk, version " + version.get("version")).getBytes(StandardCharsets.UTF_8);
		default:
			if (path.startsWith("/files/")) return download(ex, path.substring(7).split("/")[0]);
			if (path.startsWith("/lapp/icon/")) {
				ex.getResponseHeaders().add("Content-Type", "image/png");
				return png(path.hashCode());
			}
			if (path.startsWith("/lapp/page/")) {
				String id = path.substring(11);
				for (Object o : lapps) {
					if (s(o, "id").equals(id)) return "<html><head><title>" + s(o, "name") + "</title></head><body><h1>"
							+ s(o, "name") + "</h1><p>" + s(o, "desc") + "</p></body></html>";
				}
			}
			return null;
		}
	}

	// ------------------------------------------------------------------ requests' work

	private Map<String, Object> login(String username, String password) {
		Map<String, Object> u = null;
		for (Map<String, Object> x : users.values()) {
			if (s(x, "username").equals(username)) u = x;
		}
		if (u == null || !s(u, "password").equals(password)) throw new ApiError(10101, "用户名或密码错误");
		String token = UUID.randomUUID().toString().replace("-", "");
		long expires = System.currentTimeMillis() + TOKEN_LIFE_MS;
		tokens.put(token, new Object[] { s(u, "uid"), expires });
		String base = getBaseUrl();
		return Json.obj("auth_token", token, "expires", String.valueOf(expires / 1000), "uid", s(u, "uid"), "eid",
				eid, "guid", s(u, "guid"), "eguid", eguid, "ldap_version", String.valueOf(ldapVersion),
				"lapp_version", (long) lappVersion, "group_version", (long) groupVersion, "book_version",
				(long) ldapVersion, "role_version", 1L, "mqtt_ip", "127.0.0.1:" + getMqttPort(), "meeting_ip", base,
				"sip_ip", base, "offline_ip", base, "update_ip", base);
	}

	private String auth(Map<String, String> p) {
		return checkToken(p.get("auth_token"));
	}

	private String checkToken(String token) {
		Object[] t = token == null ? null : tokens.get(token);
		if (t == null) throw new ApiError(10103, "用户未登录");
		if ((Long) t[1] < System.currentTimeMillis()) throw new ApiError(10106, "令牌已过期");
		return (String) t[0];
	}

	private Map<String, Object> contact(Map<String, Object> u) {
		String uid = s(u, "uid");
		return Json.obj("uid", uid, "guid", s(u, "guid"), "name", s(u, "name"), "org_id", s(u, "org_id"),
				"mobile", s(u, "mobile"), "cornet", s(u, "cornet"), "centrex", s(u, "centrex"), "sip", s(u, "sip"), "email", s(u, "email"),
				"position", s(u, "position"), "signature", s(u, "signature"), "pinyin", s(u, "pinyin"), "initial",
				s(u, "initial"), "sort", s(u, "uid"), "version", String.valueOf(ldapVersion), "avatar_url",
				icons.containsKey(uid) ? iconUrl(uid) : "", "wxflag", n(u, "wxflag"), "dutype", n(u, "dutype"),
				"sex", n(u, "sex"));
	}

	private String iconUrl(String uid) {
		return getBaseUrl() + "/api/icon?uid=" + uid + "&v=" + Arrays.hashCode(icons.get(uid));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> personInfo(Map<String, Object> u) {
		List<Object> classes = u.containsKey("classinfo") ? (List<Object>) u.get("classinfo") : new ArrayList<Object>();
		List<Object> children = u.containsKey("childreninfo") ? (List<Object>) u.get("childreninfo")
				: new ArrayList<Object>();
		for (Object c : children) {
			for (Object o : (List<Object>) cast(c).get("parentinfo")) {
				Map<String, Object> pu = users.get(s(o, "uid"));
				if (pu != null) {
					cast(o).put("name", s(pu, "name"));
					cast(o).put("mobile", s(pu, "mobile"));
				}
			}
		}
		String uid = s(u, "uid");
		return Json.obj("uid", uid, "eid", eid, "name", s(u, "name"), "dutype", n(u, "dutype"), "birthday",
				s(u, "birthday"), "decount", (long) children.size(), "address", s(u, "address"), "cometime",
				s(u, "cometime"), "classname", classes.isEmpty() ? "" : s(classes.get(0), "classname"), "uavator",
				icons.containsKey(uid) ? iconUrl(uid) : "", "classinfo", classes, "childreninfo", children);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> group(String guid) {
		Map<String, Object> g = guid == null ? null : groups.get(guid);
		if (g == null) throw new ApiError(10404, "群组不存在");
		return g;
	}

	@SuppressWarnings("unchecked")
	private static List<String> members(Map<String, Object> g) {
		return (List<String>) (List<?>) g.get("members");
	}

	private void subscribeGroup(String guid, String uid) {
		if (mqtt == null) return;
		for (MqttBroker.Session s : mqtt.sessions()) {
			if (s.uid.equals(uid)) s.subscribe("/e/" + eid + "/im/g/" + guid);
		}
	}

	/** A message on uid's notice topic; kept until uid connects if it is not connected. */
	private void notice(String uid, Map<String, Object> msg) {
		byte[] b = Json.write(msg).getBytes(StandardCharsets.UTF_8);
		if (mqtt.publish("/e/" + eid + "/u/notice/" + uid, b, false) == 0) {
			if (!pendingNotices.containsKey(uid)) pendingNotices.put(uid, new ArrayList<byte[]>());
			pendingNotices.get(uid).add(b);
		}
	}

	private void confStatus(Map<String, Object> m) {
		if (mqtt != null) mqtt.publish("/conf/" + s(m, "mid") + "/status", Json.write(Json.obj("mid", s(m, "mid"),
				"conf_name", s(m, "conf_name"), "status", m.get("status"), "members", m.get("members")))
				.getBytes(StandardCharsets.UTF_8), true);
	}

	/** Offline messages kept for uid since tss (top-level JSON, no envelope); delivered ones are dropped. */
	private Map<String, Object> sync(String uid, long since) {
		Map<String, List<Object>> sessions = new LinkedHashMap<String, List<Object>>();
		long lastTss = since, lastTsc = 0;
		for (java.util.Iterator<Map<String, Object>> it = offline.iterator(); it.hasNext();) {
			Map<String, Object> o = it.next();
			if (!uid.equals(o.get("to"))) continue;
			Map<String, Object> msg = cast(o.get("msg"));
			if (n(msg, "tss") > since) {
				String seid = s(o, "seid");
				if (!sessions.containsKey(seid)) sessions.put(seid, new ArrayList<Object>());
				sessions.get(seid).add(msg);
				lastTss = Math.max(lastTss, n(msg, "tss"));
				lastTsc = n(msg, "tsc");
			}
			it.remove();
		}
		List<Object> ss = new ArrayList<Object>();
		for (Map.Entry<String, List<Object>> e : sessions.entrySet())
			ss.add(Json.obj("seid", e.getKey(), "unread", (long) e.getValue().size(), "msg", e.getValue()));
		List<Object> last = new ArrayList<Object>();
		last.add(Json.obj("tss", lastTss, "tsc", lastTsc));
		return Json.obj("status", Json.obj("res", since == 0 ? 0L : 1L, "lastmid", last), "session", ss);
	}

	private Object upload(HttpExchange ex, Map<String, String> p, byte[] body) {
		String uid = auth(p);
		String suffix = p.get("suffix");
		if (suffix == null || suffix.trim().isEmpty()) throw new ApiError(20703, "文件后缀名不能为空");
		suffix = suffix.trim().toLowerCase().replace(".", "");
		String allow = p.containsKey("allow") ? p.get("allow").toLowerCase() : "";
		if (FORBIDDEN_SUFFIXES.contains(suffix)
				|| (!allow.trim().isEmpty() && !Arrays.asList(allow.split("[,;|\\s.]+")).contains(suffix)))
			throw new ApiError(20702, "此文件类型被禁止发送");
		String session = ex.getRequestHeaders().getFirst("X-Session-ID");
		String range = ex.getRequestHeaders().getFirst("X-Content-Range");
		if (session == null || range == null || !range.matches("bytes \\d+-\\d+/\\d+"))
			throw new ApiError(20701, "缺少分块信息");
		String[] r = range.substring(6).split("[-/]");
		long from = Long.parseLong(r[0]), total = Long.parseLong(r[2]);
		String key = uid + "/" + session;
		ByteArrayOutputStream buf = uploads.get(key);
		if (from == 0 || buf == null) {
			buf = new ByteArrayOutputStream();
			uploads.put(key, buf);
		} else if (!checksum(buf.toByteArray()).equals(ex.getRequestHeaders().getFirst("X-Last-Checksum"))) {
			throw new ApiError(20704, "校验失败");
		}
		if (from != buf.size()) throw new ApiError(20705, "分块位置错误");
		buf.write(body, 0, body.length);
		byte[] all = buf.toByteArray();
		ex.getResponseHeaders().add("X-Checksum", checksum(all));
		if (all.length < total) {
			status.set(201);
			return ok(Json.obj("received", (long) all.length));
		}
		uploads.remove(key);
		String id = "f" + (100 + ++counter);
		String name = p.containsKey("name") && !p.get("name").isEmpty() ? p.get("name") : id + "." + suffix;
		files.put(id, new Object[] { name, all });
		String url;
		try {
			url = getBaseUrl() + "/files/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		List<Object> img = new ArrayList<Object>(Arrays.asList(url, url, url));
		return ok(Json.obj("url", url, "img_urls", img, "size", (long) all.length));
	}

	private byte[] download(HttpExchange ex, String id) {
		Object[] f = files.get(id);
		if (f == null) return null;
		byte[] b = (byte[]) f[1];
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from > 0 && from < b.length) {
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
				status.set(206);
				return Arrays.copyOfRange(b, from, b.length);
			}
		}
		return b;
	}

	private static String checksum(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return Long.toHexString(c.getValue());
	}

	// ------------------------------------------------------------------ MQTT hooks

	public synchronized String authenticate(String clientId, String username, String password) {
		if (username == null && clientId != null && clientId.startsWith("MT_")) {
			username = clientId.substring(3, Math.max(3, clientId.lastIndexOf('_')));
		}
		for (Map<String, Object> u : users.values()) {
			if (s(u, "username").equals(username) || s(u, "uid").equals(username)) {
				String uid = s(u, "uid");
				if (s(u, "password").equals(password)) return uid;
				Object[] t = password == null ? null : tokens.get(password);
				if (t != null && t[0].equals(uid) && (Long) t[1] >= System.currentTimeMillis()) return uid;
			}
		}
		return null;
	}

	public synchronized List<String> topicsFor(String uid) {
		String e = "/e/" + eid;
		List<String> l = new ArrayList<String>(Arrays.asList(e + "/im/u/" + uid, e + "/pcim/" + uid, e
				+ "/u/notice/" + uid, e + "/pres/" + uid));
		for (Map<String, Object> g : groups.values()) {
			if (members(g).contains(uid)) l.add(e + "/im/g/" + s(g, "guid"));
		}
		return l;
	}

	public void onConnect(MqttBroker.Session s) {
		presenceChanged(s.uid, 1);
		List<byte[]> kept;
		synchronized (this) {
			kept = pendingNotices.remove(s.uid);
		}
		for (int i = 0; kept != null && i < kept.size(); i++) s.send("/e/" + eid + "/u/notice/" + s.uid, kept.get(i));
	}

	public void onDisconnect(MqttBroker.Session s) {
		presenceChanged(s.uid, mqtt.isOnline(s.uid) ? 1 : 0);
	}

	public boolean onPublish(MqttBroker.Session s, String topic, byte[] payload) {
		if (topic.equals("/pres_get")) {
			List<Object> l = new ArrayList<Object>();
			synchronized (this) {
				for (Map<String, Object> u : users.values())
					l.add(pres(s(u, "uid"), mqtt.isOnline(s(u, "uid")) ? 1 : 0));
			}
			s.send("/e/" + eid + "/pres/" + s.uid, Json.write(Json.obj("pres", l)).getBytes(StandardCharsets.UTF_8));
			return true;
		}
		if (topic.equals("/pres_state")) {
			presenceChanged(s.uid, presStatus(payload));
			return true;
		}
		String e = "/e/" + eid;
		if (topic.startsWith(e + "/im/u/")) {
			store(s.uid, topic.substring(e.length() + 6), null, payload);
		} else if (topic.startsWith(e + "/im/g/")) {
			String gid = topic.substring(e.length() + 6);
			synchronized (this) {
				Map<String, Object> g = groups.get(gid);
				if (g != null) {
					for (String m : members(g)) {
						if (!m.equals(s.uid)) store(s.uid, m, gid, payload);
					}
				}
			}
		}
		return false;
	}

	private static int presStatus(byte[] payload) {
		String t = new String(payload, StandardCharsets.UTF_8).trim();
		try {
			Object o = Json.parse(t);
			if (o instanceof Map) {
				Map<String, Object> m = cast(o);
				for (String k : new String[] { "st", "status", "state" }) {
					if (m.get(k) instanceof Number) return ((Number) m.get(k)).intValue();
					if (m.get(k) instanceof String) return Integer.parseInt((String) m.get(k));
				}
			}
			if (o instanceof Number) return ((Number) o).intValue();
		} catch (RuntimeException ex) {
			// not JSON
		}
		return payload.length == 1 ? payload[0] : 1;
	}

	private Map<String, Object> pres(String uid, int st) {
		Map<String, Object> u = users.get(uid);
		return Json.obj("uid", uid, "cid", "MT_" + (u == null ? "" : s(u, "username")), "st", (long) st);
	}

	private void presenceChanged(String uid, int st) {
		if (uid == null) return;
		List<Object> l = new ArrayList<Object>();
		l.add(pres(uid, st));
		byte[] b = Json.write(Json.obj("pres", l)).getBytes(StandardCharsets.UTF_8);
		for (MqttBroker.Session x : mqtt.sessions()) x.send("/e/" + eid + "/pres/" + x.uid, b);
	}

	/** Keeps an IM for a receiver who is not connected, for the sync request. */
	private synchronized void store(String from, String to, String gid, byte[] payload) {
		if (mqtt.isOnline(to)) return;
		Map<String, Object> msg;
		try {
			msg = cast(Json.parse(new String(payload, StandardCharsets.UTF_8)));
		} catch (RuntimeException e) {
			return; // not an IM
		}
		if (msg == null) return;
		msg.put("tss", System.currentTimeMillis() + offline.size());
		if (!msg.containsKey("tsc")) msg.put("tsc", System.currentTimeMillis());
		if (!msg.containsKey("suid")) msg.put("suid", from);
		if (!msg.containsKey("reuid")) msg.put("reuid", gid != null ? gid : to);
		if (!msg.containsKey("ty")) msg.put("ty", gid != null ? 2L : 1L);
		String seid = msg.get("seid") != null ? s(msg, "seid") : gid != null ? "g_" + gid : from.compareTo(to) < 0 ? from + "_" + to : to + "_" + from;
		offline.add(Json.obj("to", to, "seid", seid, "msg", msg));
	}

	// ------------------------------------------------------------------ helpers

	static Map<String, Object> ok(Object result) {
		return Json.obj("status", "0", "result", result);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> cast(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	static String s(Object m, String k) {
		Object v = cast(m) == null ? null : cast(m).get(k);
		return v == null ? "" : v.toString();
	}

	static long n(Object m, String k) {
		Object v = cast(m).get(k);
		return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString());
	}

	/** RC4 (the SIP password's cipher), key as UTF-8 bytes; the same call decrypts. */
	static byte[] rc4(byte[] data, String key) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		int[] S = new int[256];
		for (int i = 0; i < 256; i++) S[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + S[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = S[i];
			S[i] = S[j];
			S[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int x = 0, i = 0, j = 0; x < data.length; x++) {
			i = (i + 1) & 0xff;
			j = (j + S[i]) & 0xff;
			int t = S[i];
			S[i] = S[j];
			S[j] = t;
			out[x] = (byte) (data[x] ^ S[(S[i] + S[j]) & 0xff]);
		}
		return out;
	}

	private static byte[] png(int seed) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((seed & 0xff) / 255f, 0.6f, 0.85f);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		return b.toByteArray();
	}

	private static void form(String q, Map<String, String> p) throws IOException {
		for (String kv : q.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
			p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/** Puts the text parts into p and returns the bytes of the part named "file" (or null). */
	private static byte[] multipart(byte[] body, String boundary, Map<String, String> p) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, next - 2);
			int ni = headers.indexOf("name=\"");
			String name = ni < 0 ? "" : headers.substring(ni + 6, headers.indexOf('"', ni + 6));
			if (headers.contains("filename=") || name.equals("file")) file = content;
			else p.put(name, new String(content, StandardCharsets.UTF_8));
			pos = next;
		}
		return file;
	}

	private static int indexOf(byte[] b, byte[] pat, int from) {
		outer: for (int i = from; i <= b.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (b[i + j] != pat[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
