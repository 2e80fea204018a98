/*
 * Stand-in for the app's server (not to be had here): a small working replacement on the JDK's
 * HTTP server. It answers every action of the app's API (one POST endpoint, /androidapi, with the
 * form field "action") and serves the video files (GET /videos/<videoid>.mp4, with Range), the
 * featured video (GET /featured, likewise) and a plain terms and conditions page (GET /terms).
 * Accounts live in memory while it runs; the catalogue comes from stubs/catalogue.txt.
 * Purchases are billing, which is not rebuilt: none, unless a test's own call sets them.
 *
 * Start it alone: java stubs/stubserver/AppServer.java [port] [catalogue]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class AppServer {

	public static final int PORT = 8089;
	private static AppServer running;

	static class Account {
		String userid, email, password, firstname, lastname, googleid = "";
		String mainsport = "";
		Set<String> othersports = new LinkedHashSet<String>();
		Set<String> watched = new LinkedHashSet<String>();
		Set<String> purchased = new LinkedHashSet<String>();
		byte[] picture;
	}

	// One catalogue line a row, its fields after the kind. sport: id | coach: id, sportid, name, flag, imagedate | course: id, coachid, name, flag
	// video: id, courseid, lessonid, name, size in MB
	private final Map<String, String[]> coaches = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> courses = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> videos = new LinkedHashMap<String, String[]>();
	private final List<String> sports = new ArrayList<String>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private HttpServer server;
	// The featured video, a catalogue row of no course: id, courseid, lessonid, name, size in MB
	private static final String[] FEATURED = { "featured", "", "", "Featured video", "1.5" };

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? args[1] : "stubs/catalogue.txt");
		System.out.println("listening on http://localhost:" + running.server.getAddress().getPort() + "/androidapi");
	}

	/** Starts the server once; later calls answer the running one. */
	public static synchronized AppServer start(int port, String catalogue) throws IOException {
		if (running == null) {
			AppServer app = new AppServer();
			app.load(catalogue);
			try {
				app.server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
			} catch (BindException e) {
				throw new IOException("port " + port + " is in use", e);
			}
			app.server.createContext("/androidapi", app::api);
			app.server.createContext("/videos/", app::video);
			app.server.createContext("/featured", app::video);
			app.server.createContext("/terms", app::terms);
			app.server.setExecutor(Executors.newCachedThreadPool());
			app.server.start();
			running = app;
		}
		return running;
	}

	/** Billing is not rebuilt: only a test's own call marks courses as purchased. */
	public synchronized void setPurchased(String userid, String... courseids) {
		for (String courseid : courseids) {
			accounts.get(userid).purchased.add(courseid);
		}
	}

	private void load(String catalogue) throws IOException {
		for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|");
			String[] f = new String[parts.length - 1];
			System.arraycopy(parts, 1, f, 0, f.length);
			if (parts[0].equals("sport")) {
				sports.add(f[0]);
			} else {
				(parts[0].equals("coach") ? coaches : parts[0].equals("course") ? courses : videos).put(f[0], f);
			}
		}
	}

	private List<String[]> children(Map<String, String[]> items, String parentid) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] item : items.values()) {
			if (item[1].equals(parentid)) {
				list.add(item);
			}
		}
		return list;
	}

	private void api(HttpExchange exchange) throws IOException {
		String reply;
		try {
			Map<String, String> form = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""), form, files);
			} else {
				for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			synchronized (this) {
				reply = answer(form, files, exchange.getRequestHeaders().getFirst("Host"));
			}
		} catch (RuntimeException e) {
			reply = "0\nThe server could not process the request: " + e;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String ok(String payload) {
		return "1\n" + payload;
	}

	private static String fail(String message) {
		return "0\n" + message;
	}

	private Account byEmail(String email) {
		for (Account account : accounts.values()) {
			if (account.email.equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	private Account create(Map<String, String> form, String first, String last) {
		Account account = new Account();
		account.userid = String.valueOf(accounts.size() + 1);
		account.email = form.get("email");
		account.password = form.getOrDefault("password", "");
		account.firstname = form.getOrDefault(first, "");
		account.lastname = form.getOrDefault(last, "");
		setSports(account, form.getOrDefault("sport", ""), form.getOrDefault("sports", ""));
		accounts.put(account.userid, account);
		return account;
	}

	private static void setSports(Account account, String main, String all) {
		account.mainsport = main;
		account.othersports.clear();
		for (String sportid : all.split(",")) {
			sportid = sportid.trim();
			if (!sportid.isEmpty() && !sportid.equals(main)) {
				account.othersports.add(sportid);
			}
		}
	}

	private String answer(Map<String, String> form, Map<String, byte[]> files, String host) {
		String action = form.getOrDefault("action", "");
		Account user = accounts.get(form.getOrDefault("userid", ""));
		double width = Double.parseDouble(form.getOrDefault("width", "100"));
		switch (action) {
		case "signin": {
			Account account = byEmail(form.getOrDefault("email", ""));
			if (account == null) {
				return fail("There is no account for this e-mail address.");
			}
			return account.password.equals(form.get("password")) ? ok(account.userid) : fail("The password is incorrect.");
		}
		case "getuserinfo":
			if (user == null) {
				return fail("Unknown user.");
			}
			return ok(user.userid + "\n" + user.email + "\n" + user.firstname + "\n" + user.lastname + "\n" + user.mainsport + "\n"
					+ String.join(", ", user.othersports) + "\n"
					+ (user.picture != null ? dataUri(user.picture) : image("user" + user.userid, width)));
		case "verifyemail":
			return byEmail(form.getOrDefault("email", "")) == null ? fail("") : ok("This e-mail address is already registered.");
		case "verifysport": {
			Account account = byEmail(form.getOrDefault("email", ""));
			return account != null && !account.mainsport.isEmpty() ? ok("") : fail("");
		}
		case "register":
			if (byEmail(form.getOrDefault("email", "")) != null) {
				return fail("This e-mail address is already registered.");
			}
			return ok(create(form, "name", "surname").userid);
		case "google": {
			Account account = null;
			for (Account a : accounts.values()) {
				if (!a.googleid.isEmpty() && a.googleid.equals(form.get("googleid"))) {
					account = a;
				}
			}
			if (account == null) {
				account = byEmail(form.getOrDefault("email", ""));
			}
			if (account == null) {
				account = create(form, "firstname", "lastname");
			} else if (form.containsKey("sport") && !form.get("sport").equals("0")) { // sport 0: none chosen, the account keeps its sports
				setSports(account, form.get("sport"), form.getOrDefault("sports", ""));
			}
			account.googleid = form.getOrDefault("googleid", "");
			return ok(account.userid);
		}
		case "forgotpassword2":
			return byEmail(form.getOrDefault("email", "")) != null ? ok("Your password has been sent to your e-mail address.")
					: fail("There is no account for this e-mail address.");
		case "updateprofile":
		case "partiallyupdateprofile":
			if (user == null) {
				return fail("Unknown user.");
			}
			if (action.equals("updateprofile")) {
				String newpassword = form.getOrDefault("newpassword", "");
				if (!newpassword.isEmpty()) {
					if (!user.password.equals(form.getOrDefault("oldpassword", ""))) {
						return fail("The old password is incorrect.");
					}
					user.password = newpassword;
				}
				if (form.containsKey("mainsport")) {
					setSports(user, form.get("mainsport"), form.getOrDefault("othersports", ""));
				}
			}
			user.firstname = form.getOrDefault("firstname", user.firstname);
			user.lastname = form.getOrDefault("lastname", user.lastname);
			if (files.containsKey("profilephoto")) {
				user.picture = files.get("profilephoto");
			}
			return ok("");
		case "activatesport":
			if (user == null || !sports.contains(form.get("sportid"))) {
				return fail("The sport could not be activated.");
			}
			if (!form.get("sportid").equals(user.mainsport)) {
				user.othersports.add(form.get("sportid"));
			}
			return ok("");
		case "syncsports": {
			List<String> list = new ArrayList<String>();
			for (String sportid : sports) {
				list.add(sportid + "," + children(coaches, sportid).size());
			}
			return ok(String.join(";", list));
		}
		case "synccoachescritical": {
			List<String> list = new ArrayList<String>();
			for (String[] c : children(coaches, form.get("sportid"))) {
				int n = children(courses, c[0]).size();
				list.add("true".equals(form.get("match")) ? c[0] + "," + n + "," + c[4]
						: c[0] + "\n" + c[2] + "\n" + c[3] + "\n" + n + "\n" + c[4]);
			}
			return ok(String.join("true".equals(form.get("match")) ? ";" : "\n", list));
		}
		case "synccoursescritical": {
			List<String> list = new ArrayList<String>();
			for (String[] c : children(courses, form.get("coachid"))) {
				int n = children(videos, c[0]).size();
				list.add("true".equals(form.get("match")) ? c[0] + "," + n + "," + c[3]
						: c[0] + "\n" + c[2] + "\n" + c[3] + "\n" + n);
			}
			return ok(String.join("true".equals(form.get("match")) ? ";" : "\n", list));
		}
		case "syncvideoscritical": {
			List<String> list = new ArrayList<String>();
			for (String[] v : children(videos, form.get("courseid"))) {
				list.add(v[0] + "\n" + v[2] + "\n" + v[3] + "\n" + v[4]);
			}
			return ok(String.join("\n", list));
		}
		case "syncpurchasedcontent":
			return ok(user == null ? "" : String.join(",", user.purchased));
		case "syncvideoindicators":
			if (user == null) {
				return fail("Unknown user.");
			}
			for (String videoid : form.getOrDefault("watchedlist", "").split(",")) {
				if (videos.containsKey(videoid)) {
					user.watched.add(videoid);
				}
			}
			return ok(String.join("\n", user.watched));
		case "getcoachids":
			return ok(ids(children(coaches, form.get("sportid"))));
		case "getcoach": {
			String[] c = coaches.get(form.get("coachid"));
			return ok(c[0] + "\n" + c[2] + "\n" + c[3] + "\n" + image("coach" + c[0], width) + "\n" + c[4]);
		}
		case "getcoachimage": {
			String[] c = coaches.get(form.get("coachid"));
			return ok(image("coach" + c[0], width) + "\n" + c[4]);
		}
		case "getcourseids":
			return ok(ids(children(courses, form.get("coachid"))));
		case "getcourse": {
			String[] c = courses.get(form.get("courseid"));
			return ok(c[0] + "\n" + c[2] + "\n" + c[3] + "\n" + image("course" + c[0], width));
		}
		case "getcourseimage":
			return ok(image("course" + courses.get(form.get("courseid"))[0], width));
		case "getvideoids": {
			List<String> list = new ArrayList<String>();
			for (String[] v : children(videos, form.get("courseid"))) {
				list.add(v[0] + "\n" + v[4]);
			}
			return ok(String.join("\n", list));
		}
		case "getvideos": {
			List<String> list = new ArrayList<String>();
			for (String[] v : children(videos, form.get("courseid"))) {
				list.add(video(v, user, width));
			}
			return ok(String.join("\n", list));
		}
		case "getvideo":
			return ok(video(videos.get(form.get("videoid")), user, width));
		case "getvideoimage":
			return ok(image("video" + videos.get(form.get("videoid"))[0], width));
		case "updatewatched":
			if (user == null || !videos.containsKey(form.get("videoid"))) {
				return fail("The video could not be marked as watched.");
			}
			user.watched.add(form.get("videoid"));
			return ok("");
		case "getvideopath":
			if (!videos.containsKey(form.get("videoid"))) {
				return fail("Unknown video.");
			}
			return ok("http://" + host + "/videos/" + form.get("videoid") + ".mp4");
		default:
			return fail("Unknown action '" + action + "'.");
		}
	}

	private static String ids(List<String[]> items) {
		List<String> list = new ArrayList<String>();
		for (String[] item : items) {
			list.add(item[0]);
		}
		return String.join("\n", list);
	}

	private String video(String[] v, Account user, double width) {
		String watched = user != null && user.watched.contains(v[0]) ? "1" : "0";
		return v[0] + "\n" + watched + "\n" + v[4] + "\n" + image("video" + v[0], width) + "\n" + v[3] + "\n" + v[2];
	}

	/** The video's bytes, generated to its size (MB x 1,000,000); Range: bytes=N- gets the rest. */
	private void video(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] v = path.equals("/featured") ? FEATURED : videos.get(path.substring(path.lastIndexOf('/') + 1).replace(".mp4", ""));
		if (v == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long total = Math.round(Double.parseDouble(v[4]) * 1000000);
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			from = Long.parseLong(range.substring(6, range.indexOf('-')));
		}
		exchange.getResponseHeaders().set("Content-Type", "video/mp4");
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
		}
		exchange.sendResponseHeaders(range != null ? 206 : 200, total - from);
		OutputStream out = exchange.getResponseBody();
		byte[] chunk = new byte[8192];
		try {
			for (long at = from; at < total;) {
				int n = (int) Math.min(chunk.length, total - at);
				for (int i = 0; i < n; i++) {
					chunk[i] = (byte) ((at + i) * 7 + v[0].hashCode());
				}
				out.write(chunk, 0, n);
				at += n;
			}
		} catch (IOException e) {
			// the app stopped reading: a cancelled download
		}
		exchange.close();
	}

	/** The terms and conditions page, plain HTML. */
	private void terms(HttpExchange exchange) throws IOException {
		byte[] page = ("<html><head><title>Terms and conditions</title></head><body><h1>Terms and conditions</h1>"
				+ "<p>These are the terms and conditions of the SmartTrainer service.</p></body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, page.length);
		exchange.getResponseBody().write(page);
		exchange.close();
	}

	private static String dataUri(byte[] bytes) {
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
	}

	/** A square PNG of one solid colour, its own for each item, scaled to the requested width. */
	static String image(String item, double width) {
		int size = (int) Math.max(1, Math.min(1024, width));
		int rgb = item.hashCode() * 0x9E3779B1;
		byte[] row = new byte[1 + size * 3];
		for (int x = 0; x < size; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(row, 0, row.length);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		while (!deflater.finished()) {
			idat.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return dataUri(png.toByteArray());
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
		png.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
		png.write(data, 0, data.length);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
	}

	/** Splits a multipart/form-data body into text fields and file parts, byte for byte. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			int at = headers.indexOf("name=\"");
			String name = headers.substring(at + 6, headers.indexOf('"', at + 6));
			if (headers.contains("filename=")) {
				files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}
}
