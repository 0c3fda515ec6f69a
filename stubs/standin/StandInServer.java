/*
 * Stand-in for the servers the app calls, which can't be had here: the backend hosts (api.service.example,
 * api.vendor.example, api.social-app.example, api.dashcam.example, api.updates.example, up.vendor.example) and the
 * recorder's web side at http://192.168.100.1:80. One small HTTP server on the JDK's com.sun.net.httpserver; the app
 * reaches it through the JVM proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=standin.port), and it answers
 * each proxied request by its host and path from its own state. A code that a real SMS would carry is printed.
 * https comes through a CONNECT tunnel on standin.port+1 (https.proxyPort) to an https server with the same handler,
 * whose key tools/aapt.sh makes at build time (target/standin-key.p12; the tests trust target/standin-trust.p12).
 */
package standin;

import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Both the plain and the https server pass each request to handle, which reads query, form or
 * multipart fields, logs the request line, and then routes it: DEVICE_HOST goes to device, paths
 * under /files/ are served from root, and the rest go to api unless page or failCode is set. api
 * runs synchronized over the in-memory users, codes, posts, comments and likes. It identifies the
 * caller by the token header up to its first semicolon and wraps results with reply; an unknown
 * path gives 404. The constructor seeds one user and reads the standin.app and standin.firmware
 * offers.
 */
public class StandInServer {

	public static final String DEVICE_HOST = "192.168.100.1";

	private static StandInServer instance;

	/** Everything the server has been asked, one line a request: "METHOD host/path?query". */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/** The lines of log whose requests came over https. */
	public final List<String> overTls = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, JSONObject> usersByPhone = new LinkedHashMap<>();
	public final Map<String, String> smsCodes = new LinkedHashMap<>();
	public final List<JSONObject> posts = new ArrayList<>();
	public final Map<Integer, List<JSONObject>> comments = new LinkedHashMap<>();
	/** "userId:bid:tid" for each like. */
	public final List<String> likes = new ArrayList<>();
	public final List<JSONObject> reports = new ArrayList<>();
	public final List<String> adasUploads = new ArrayList<>();
	/** The newest app release the update server offers: version code, name, file (-Dstandin.app=CODE:NAME). */
	public int appVersionCode = 10003;
	public String appVersionName = "1.0.3";
	/** The newest firmware per "<model>": version and build time (-Dstandin.firmware=MODEL:VERSION:BUILDTIME). */
	public final Map<String, String[]> firmware = new LinkedHashMap<>();
	/** When set, every backend reply carries this code (error paths). */
	public Integer failCode;
	/** When set, every backend reply is this text with status 200 (a page in place of the JSON). */
	public String page;
	/** When above 0, the recorder sends its card's files at this many KB a second (a slow Wi-Fi link). */
	public volatile int deviceKBps;
	public final File root;

	private final HttpServer server;
	private int nextId = 1;
	private final Random random = new Random();

	private StandInServer(int port) throws IOException {
		root = new File(System.getProperty("standin.dir", "target/standin"));
		new File(root, "files").mkdirs();
		cardDir().mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		tls.createContext("/", this::handle);
		tls.setExecutor(Executors.newFixedThreadPool(4));
		tls.start();
		tunnel(new ServerSocket(port + 1, 50, InetAddress.getByName("127.0.0.1")), tls.getAddress().getPort());
		String app = System.getProperty("standin.app");
		if (app != null) {
			appVersionCode = Integer.parseInt(app.split(":")[0]);
			appVersionName = app.split(":")[1];
		}
		String offer = System.getProperty("standin.firmware");
		if (offer != null) {
			String[] f = offer.split(":");
			firmware.put(f[0], new String[] { f[1], f[2] });
		}
		JSONObject user = newUser("13800138000", "12345678", "Driver");
		usersByPhone.put(user.getString("phone"), user);
		System.out.println("[standin] server on 127.0.0.1:" + port + ", card folder " + cardDir());
	}

	/** Starts the server once per JVM on standin.port (default 18765) and returns it. */
	public static synchronized StandInServer start() {
		if (instance == null) {
			try {
				instance = new StandInServer(Integer.getInteger("standin.port", 18765));
			} catch (BindException e) {
				throw new IllegalStateException("standin port in use", e);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	public static File cardDir() {
		return new File(System.getProperty("standin.card", "target/standin/extsd"));
	}

	public synchronized JSONObject newUser(String phone, String passwd, String nick) {
		JSONObject user = new JSONObject(true);
		user.put("uin", String.valueOf(10000 + nextId++));
		user.put("phone", phone);
		user.put("passwd", passwd);
		user.put("nick", nick);
		user.put("head_photo", "");
		return user;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":.*", "");
			String path = uri.getRawPath();
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> params = new LinkedHashMap<>();
			parseForm(uri.getRawQuery(), params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> files = new LinkedHashMap<>();
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
			} else if ("POST".equals(ex.getRequestMethod())) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			String line = ex.getRequestMethod() + " " + host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			log.add(line);
			if (ex instanceof HttpsExchange) {
				overTls.add(line);
			}
			System.out.println("[standin] " + ex.getRequestMethod() + " " + host + path + " " + params.keySet());
			if (DEVICE_HOST.equals(host)) {
				device(ex, path);
				return;
			}
			String token = ex.getRequestHeaders().getFirst("token");
			String userId = token == null ? "" : token.split(";", -1)[0];
			if (path.startsWith("/files/")) {
				sendFile(ex, new File(root, path.substring(1)));
				return;
			}
			if (page != null) {
				send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object reply = failCode != null ? reply(failCode, "failed", null) : api(path, params, files, userId, host);
			if (reply == null) {
				send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json", JSON.toJSONString(reply,
						SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized Object api(String path, Map<String, String> p, Map<String, byte[]> files, String userId,
			String host) throws Exception {
		JSONObject me = userById(userId);
		switch (path) {
		case "/user/login": {
			JSONObject user = usersByPhone.get(p.get("phone"));
			if (user == null || !user.getString("passwd").equals(p.get("passwd"))) {
				return reply(1, "Wrong phone number or password", null);
			}
			return reply(0, "", publicUser(user));
		}
		case "/wechat/checkIsBindMobile":
			for (JSONObject user : usersByPhone.values()) {
				if (p.get("unionid") != null && p.get("unionid").equals(user.getString("unionid"))) {
					return reply(0, "", publicUser(user));
				}
			}
			return reply(111, "This WeChat account is not bound to a phone number", null);
		case "/user/send_mobile_verify": {
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(p.get("phone") + ":" + p.get("type"), code);
			System.out.println("[standin] SMS to " + p.get("phone") + ": verification code " + code);
			return reply(0, "The code has been sent", null);
		}
		case "/user/check_verify":
			return codeMatches(p) ? reply(0, "", null) : reply(2, "Wrong verification code", null);
		case "/wechat/weiXinLogin": {
			JSONObject user = usersByPhone.get(p.get("phone"));
			if (user == null) {
				user = newUser(p.get("phone"), p.get("passwd"), p.get("nickname"));
				usersByPhone.put(p.get("phone"), user);
			}
			user.put("unionid", p.get("unionid"));
			user.put("openid", p.get("openid"));
			if (p.get("headimgurl") != null) {
				user.put("head_photo", p.get("headimgurl"));
			}
			return reply(0, "", publicUser(user));
		}
		case "/user/edit_passwd": {
			JSONObject user = usersByPhone.get(p.get("phone"));
			if (user == null || !codeMatches(p)) {
				return reply(2, "Wrong verification code", null);
			}
			user.put("passwd", p.get("passwd"));
			return reply(0, "Password changed", null);
		}
		case "/user/edit_user":
			if (me == null) {
				return reply(100, "Please log in first", null);
			}
			for (String key : p.keySet()) {
				me.put(key, p.get(key));
			}
			return reply(0, "Saved", publicUser(me));
		case "/upimage":
		case "/upvideo": {
			if (me == null) {
				return reply(100, "Please log in first", null);
			}
			String url = store(files);
			if (url == null) {
				return reply(3, "No file", null);
			}
			JSONObject data = new JSONObject(true);
			data.put("url", url);
			if ("1".equals(p.get("type"))) {
				me.put("head_photo", url);
				data.put("head_url", url);
			}
			return reply(0, "", data);
		}
		case "/mix/wonderful":
		case "/mix/last_cmt":
		case "/share/lists":
			return reply(0, "", feed(path, p, me));
		case "/like/set_status": {
			String key = userId + ":" + p.get("bid") + ":" + p.get("tid");
			boolean like = "1".equals(p.get("like"));
			if (like && !likes.contains(key)) {
				likes.add(key);
			} else if (!like) {
				likes.remove(key);
			}
			return reply(0, "", null);
		}
		case "/comment/lists":
			return reply(0, "", commentPage(p, userId));
		case "/comment/add": {
			if (me == null) {
				return reply(100, "Please log in first", null);
			}
			JSONObject post = post(p.get("tid"));
			if (post == null) {
				return reply(4, "The post is gone", null);
			}
			JSONObject comment = new JSONObject(true);
			comment.put("cid", nextId++);
			comment.put("user", author(me));
			comment.put("content", p.get("content"));
			comment.put("create_time", System.currentTimeMillis() / 1000);
			comment.put("like_count", 0);
			comment.put("liked", 0);
			comments.computeIfAbsent(post.getInteger("id"), k -> new ArrayList<JSONObject>()).add(0, comment);
			post.put("last_cmt", System.currentTimeMillis());
			return reply(0, "", comment);
		}
		case "/share/delete": {
			JSONObject post = post(p.get("id"));
			if (post == null || me == null || !me.getString("uin").equals(post.getJSONObject("user").getString("uin"))) {
				return reply(5, "Only the author can delete this post", null);
			}
			posts.remove(post);
			return reply(0, "Deleted", null);
		}
		case "/share/expose": {
			if (post(p.get("tid")) == null) {
				return reply(4, "The post is gone", null);
			}
			JSONObject report = new JSONObject(true);
			report.putAll(p);
			report.put("reporter", userId);
			reports.add(report);
			return reply(0, "Thanks, the post has been reported", null);
		}
		case "/share/add": {
			if (me == null) {
				return reply(100, "Please log in first", null);
			}
			JSONObject post = new JSONObject(true);
			post.put("id", nextId++);
			post.put("title", p.get("title"));
			post.put("content", p.get("content"));
			post.put("category", Integer.parseInt(p.getOrDefault("category", "1")));
			List<String> images = new ArrayList<>();
			String imgs = p.getOrDefault("imgs_url", "");
			if (imgs.startsWith("[")) {
				images.addAll(JSON.parseArray(imgs, String.class));
			}
			post.put("imgs_url", images);
			post.put("preview", images);
			post.put("video_url", p.getOrDefault("video_url", ""));
			post.put("share_url", "http://" + host + "/share/view?id=" + post.getInteger("id"));
			JSONObject cover = new JSONObject();
			cover.put("url", images.isEmpty() ? p.getOrDefault("cover_url", "") : images.get(0));
			post.put("cover", cover);
			post.put("create_time", System.currentTimeMillis() / 1000);
			post.put("user", author(me));
			posts.add(0, post);
			return reply(0, "Published", post);
		}
		case "/client/app_up": {
			boolean newer = appVersionCode > parseInt(p.get("version_code"));
			File apk = release("app-" + appVersionCode + ".apk", "release " + appVersionName);
			return reply(0, "", update(newer, String.valueOf(appVersionCode), appVersionName, apk));
		}
		case "/client/ota_up": {
			String versionName = p.getOrDefault("version_name", "");
			String model = versionName.contains("-") ? versionName.substring(0, versionName.lastIndexOf('-')) : versionName;
			String[] latest = firmware.get(model);
			boolean newer = latest != null && parseLong(p.get("build_time")) < parseLong(latest[1]);
			if (latest == null) {
				return reply(0, "", update(false, "", versionName, null));
			}
			File image = release(model + "-" + latest[0] + ".fex", "firmware " + model + " " + latest[0]);
			return reply(0, "", update(newer, latest[1], model + "-" + latest[0], image));
		}
		case "/client/client_info": {
			JSONObject data = new JSONObject(true);
			data.put("token", p.get("client_key"));
			data.put("adas_up_url", "http://api.dashcam.example/client/adas_up");
			data.put("gps_up_url", "http://api.dashcam.example/client/gps_up");
			data.put("obd_up_url", "http://api.dashcam.example/client/obd_up");
			data.put("zongan_url", "http://api.dashcam.example/insurance");
			data.put("adas_introduce_url", "http://api.dashcam.example/adas");
			return reply(0, "", data);
		}
		case "/client/adas_up": {
			String url = store(files);
			if (url == null) {
				return reply(3, "No file", null);
			}
			adasUploads.add(files.keySet().iterator().next());
			return reply(0, "", null);
		}
		default:
			return null;
		}
	}

	private List<JSONObject> feed(String path, Map<String, String> p, JSONObject me) {
		int catid = parseInt(p.get("catid"));
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject post : posts) {
			boolean mine = me != null && me.getString("uin").equals(post.getJSONObject("user").getString("uin"));
			if ((catid == 0 || post.getIntValue("category") == catid) && (!path.equals("/share/lists") || mine)
					&& (!path.equals("/mix/last_cmt") || post.containsKey("last_cmt"))) {
				all.add(post);
			}
		}
		if (path.equals("/mix/last_cmt")) {
			all.sort((a, b) -> Long.compare(b.getLongValue("last_cmt"), a.getLongValue("last_cmt")));
		}
		String userId = me == null ? "" : me.getString("uin");
		List<JSONObject> page = new ArrayList<>();
		int maxId = parseInt(p.get("max_id"));
		boolean after = maxId == 0;
		for (JSONObject post : all) {
			if (after && page.size() < Math.max(parseInt(p.get("size")), 1)) {
				JSONObject shown = (JSONObject) post.clone();
				int id = post.getIntValue("id");
				shown.put("like_count", count("1:" + id));
				shown.put("liked", likes.contains(userId + ":1:" + id) ? 1 : 0);
				shown.put("comment_count", comments.getOrDefault(id, Collections.<JSONObject>emptyList()).size());
				page.add(shown);
			}
			after |= post.getIntValue("id") == maxId;
		}
		return page;
	}

	private JSONObject commentPage(Map<String, String> p, String userId) {
		List<JSONObject> list = comments.getOrDefault(parseInt(p.get("tid")), Collections.<JSONObject>emptyList());
		List<JSONObject> latest = new ArrayList<>();
		List<JSONObject> hot = new ArrayList<>();
		int maxId = parseInt(p.get("max_id"));
		int size = Math.max(parseInt(p.get("size")), 1);
		for (JSONObject comment : list) {
			JSONObject shown = (JSONObject) comment.clone();
			int cid = comment.getIntValue("cid");
			shown.put("like_count", count("2:" + cid));
			shown.put("liked", likes.contains(userId + ":2:" + cid) ? 1 : 0);
			if ((maxId == 0 || cid < maxId) && latest.size() < size) {
				latest.add(shown);
			}
			if (maxId == 0 && shown.getIntValue("like_count") > 0 && hot.size() < 3) {
				hot.add(shown);
			}
		}
		JSONObject data = new JSONObject(true);
		if (maxId == 0) {
			data.put("hot", hot);
		}
		data.put("latest", latest);
		return data;
	}

	private int count(String suffix) {
		int n = 0;
		for (String like : likes) {
			n += like.substring(like.indexOf(':') + 1).equals(suffix) ? 1 : 0;
		}
		return n;
	}

	private JSONObject update(boolean newer, String versionCode, String versionName, File file) throws Exception {
		JSONObject data = new JSONObject(true);
		data.put("up_flag", newer ? 1 : 0);
		data.put("version_code", versionCode);
		data.put("version_name", versionName);
		data.put("desc", newer ? "Version " + versionName + " is available." : "");
		if (file != null) {
			data.put("size", file.length());
			data.put("md5", md5(Files.readAllBytes(file.toPath())));
			data.put("download_url", "http://api.updates.example/files/" + file.getName());
		}
		return data;
	}

	private File release(String name, String content) throws IOException {
		File file = new File(root, "files/" + name);
		if (!file.exists()) {
			Files.write(file.toPath(), (content + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private boolean codeMatches(Map<String, String> p) {
		String code = smsCodes.get(p.get("phone") + ":" + p.get("type"));
		if (code == null) {
			for (Map.Entry<String, String> e : smsCodes.entrySet()) {
				code = e.getKey().startsWith(p.get("phone") + ":") ? e.getValue() : code;
			}
		}
		return code != null && code.equals(p.get("code"));
	}

	private JSONObject userById(String userId) {
		for (JSONObject user : usersByPhone.values()) {
			if (user.getString("uin").equals(userId)) {
				return user;
			}
		}
		return null;
	}

	private JSONObject post(String id) {
		for (JSONObject post : posts) {
			if (String.valueOf(post.getIntValue("id")).equals(id)) {
				return post;
			}
		}
		return null;
	}

	private static JSONObject publicUser(JSONObject user) {
		JSONObject shown = (JSONObject) user.clone();
		shown.remove("passwd");
		return shown;
	}

	private static JSONObject author(JSONObject user) {
		JSONObject author = new JSONObject(true);
		author.put("uin", user.getString("uin"));
		author.put("nick", user.getString("nick"));
		author.put("head_photo", user.getString("head_photo"));
		return author;
	}

	private String store(Map<String, byte[]> files) throws IOException {
		if (files.isEmpty()) {
			return null;
		}
		Map.Entry<String, byte[]> file = files.entrySet().iterator().next();
		String name = (nextId++) + "_" + new File(file.getKey()).getName();
		Files.write(new File(root, "files/" + name).toPath(), file.getValue());
		return "http://up.vendor.example/files/" + name;
	}

	public static JSONObject reply(int code, String msg, Object data) {
		JSONObject reply = new JSONObject(true);
		reply.put("code", code);
		reply.put("subcode", 0);
		reply.put("msg", msg);
		reply.put("data", data == null ? "" : data);
		return reply;
	}

	// ---- the recorder's web side ----

	private void device(HttpExchange ex, String path) throws IOException {
		String decoded = URLDecoder.decode(path, "UTF-8");
		if (decoded.equals("/data/sunxi.db")) {
			sendFile(ex, buildCardDatabase());
		} else if (decoded.startsWith("/mnt/extsd/")) {
			File file = new File(cardDir(), decoded.substring("/mnt/extsd/".length()));
			Matcher thumb = Pattern.compile("(.*)/\\.thumb/(.*)_net\\.jpg").matcher(file.getPath());
			if (!file.exists() && thumb.matches()) {
				file = new File(thumb.group(1), thumb.group(2) + ".jpg");
			}
			if (deviceKBps > 0 && file.isFile()) {
				sendSlowly(ex, file);
				return;
			}
			sendFile(ex, file);
		} else if (decoded.equals("/") || decoded.isEmpty()) {
			send(ex, 200, "text/html", "<html><body><h1>Recorder</h1><p>Safety video settings</p></body></html>"
					.getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** Table CdrFile (file, type, info, time, filesize) of every video and photo on the card. */
	public synchronized File buildCardDatabase() {
		File db = new File(root, "sunxi.db");
		db.delete();
		SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
		try {
			sql.execSQL("CREATE TABLE CdrFile (file TEXT, type TEXT, info TEXT, time TEXT, filesize INTEGER)");
			for (File file : listCard(cardDir())) {
				String name = file.getName();
				String dir = file.getParentFile().getName();
				String info = name.contains("_WON") || dir.equals("wonderful") ? "wonderful"
						: name.contains("_SOS") || dir.equals("sos") ? "lock" : "";
				String time = name.replaceAll("^(\\d{14}).*", "$1");
				sql.execSQL("INSERT INTO CdrFile (file, type, info, time, filesize) VALUES (?, ?, ?, ?, ?)",
						new Object[] { "/mnt/extsd/" + cardDir().toURI().relativize(file.toURI()).getPath(),
								name.toLowerCase().endsWith(".mp4") ? "video" : "photo", info, time, file.length() });
			}
		} finally {
			sql.close();
		}
		return db;
	}

	private static List<File> listCard(File dir) {
		List<File> found = new ArrayList<>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() && !child.getName().startsWith(".")) {
					found.addAll(listCard(child));
				} else if (child.getName().matches("\\d{8}.*\\.(mp4|MP4|jpg|JPG)")) {
					found.add(child);
				}
			}
		}
		return found;
	}

	// ---- HTTP plumbing ----

	/** The server's key, made by tools/aapt.sh at build time: self-signed for the backend hosts. */
	private static SSLContext tlsContext() throws IOException {
		char[] password = "standin".toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin-key.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** The proxy's side of https: answers each CONNECT with 200, then passes the bytes both ways to the https server. */
	private static void tunnel(ServerSocket listener, int tlsPort) {
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = listener.accept();
					Thread connection = new Thread(() -> connect(client, tlsPort));
					connection.setDaemon(true);
					connection.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "standin-tunnel");
		accept.setDaemon(true);
		accept.start();
	}

	private static void connect(Socket client, int tlsPort) {
		try (Socket app = client; Socket tls = new Socket("127.0.0.1", tlsPort)) {
			InputStream in = app.getInputStream();
			for (int seen = 0, b; seen < 4 && (b = in.read()) >= 0;) { // the CONNECT request, up to its blank line
				seen = b == "\r\n\r\n".charAt(seen) ? seen + 1 : b == '\r' ? 1 : 0;
			}
			app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			Thread up = new Thread(() -> pipe(in, tls));
			up.setDaemon(true);
			up.start();
			pipe(tls.getInputStream(), app);
			up.join();
		} catch (IOException | InterruptedException e) {
			// the app or the server hung up
		}
	}

	private static void pipe(InputStream from, Socket to) {
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = from.read(buffer)) > 0;) {
				to.getOutputStream().write(buffer, 0, n);
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	private static void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String name = file.getName().toLowerCase();
		String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4"
				: "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	private void sendSlowly(HttpExchange ex, File file) throws IOException {
		byte[] body = Files.readAllBytes(file.toPath());
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int off = 0; off < body.length; off += 1024) {
				out.write(body, off, Math.min(1024, body.length - off));
				out.flush();
				Thread.sleep(deviceKBps > 0 ? 1000 / deviceKBps : 0);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the app stopped the download
		}
		ex.close();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Splits a multipart body; empty parts are passed over. File parts go to files by file name. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
			Map<String, byte[]> files) {
		byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> starts = new ArrayList<>();
		for (int i = 0; i + marker.length <= body.length; i++) {
			int j = 0;
			while (j < marker.length && body[i + j] == marker[j]) {
				j++;
			}
			if (j == marker.length) {
				starts.add(i);
				i += marker.length - 1;
			}
		}
		for (int k = 0; k + 1 < starts.size(); k++) {
			int from = starts.get(k) + marker.length;
			int to = starts.get(k + 1);
			String part = new String(body, from, to - from, StandardCharsets.ISO_8859_1);
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			int end = to - 2 >= from + split + 4 ? to - 2 : to;
			byte[] content = new byte[end - (from + split + 4)];
			System.arraycopy(body, from + split + 4, content, 0, content.length);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (fileName.find()) {
				files.put(fileName.group(1), content);
			} else if (name.find()) {
				fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static int parseInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long parseLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
