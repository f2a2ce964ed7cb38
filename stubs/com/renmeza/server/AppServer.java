// A stand-in for the app's own server, for the tests and the start (see README): files, promo codes, personal data.
package com.renmeza.server;

import com.renmeza.Tools;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppServer {

	private final File root;
	private final String token;
	private final HttpServer server;
	private final Map<String, Object[]> codes = new HashMap<String, Object[]>();
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	private int nextUserId = 1001;

	public AppServer(File root, int port, String token) throws IOException {
		this.root = root.getCanonicalFile();
		this.token = token;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** A code that uses times gives coins (and removes ads); forSignedIn: only for known users. */
	public synchronized void addPromoCode(String code, int coins, boolean removeAds, int uses, boolean forSignedIn) {
		codes.put(code, new Object[] { coins, removeAds, uses, forSignedIn, new HashSet<String>() });
	}

	/** {serverId, coins, totalCoins, presets} of a Facebook user, or null. */
	public synchronized String[] user(String facebookId) {
		String[] u = users.get(facebookId);
		return u == null ? null : u.clone();
	}

	public synchronized void putUser(String facebookId, int coins, int totalCoins, String presets) {
		String[] u = record(facebookId);
		u[1] = Integer.toString(coins);
		u[2] = Integer.toString(totalCoins);
		u[3] = presets;
	}

	private String[] record(String facebookId) {
		String[] u = users.get(facebookId);
		if (u == null) {
			u = new String[] { Integer.toString(nextUserId++), "0", "0", "" };
			users.put(facebookId, u);
		}
		return u;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		int status = 200;
		if (ex.getRequestMethod().equals("POST")) {
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String answer = null;
			if (path.equals("/server/lp24_promov2.php"))
				answer = promo(p);
			else if (path.equals("/server/lp24_userdata.php"))
				answer = userData(p);
			if (answer != null)
				body = answer.getBytes(StandardCharsets.UTF_8);
		} else if (ex.getRequestMethod().equals("GET")) {
			File f = new File(root, path).getCanonicalFile();
			if (f.isFile() && f.toPath().startsWith(root.toPath()))
				body = Files.readAllBytes(f.toPath());
		}
		if (body == null) {
			status = 404;
			body = "Not found".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	@SuppressWarnings("unchecked")
	private synchronized String promo(Map<String, String> p) {
		String userId = get(p, "userId"), code = get(p, "promoCode");
		if (!Tools.generateMD5(code + "|" + userId + "|" + token).equals(p.get("hash")))
			return "ERROR";
		Object[] c = codes.get(code);
		if (c == null)
			return "400";
		Set<String> usedBy = (Set<String>) c[4];
		if ((Boolean) c[3]) {
			boolean known = false;
			for (String[] u : users.values())
				known |= u[0].equals(userId);
			if (!known)
				return "800";
		}
		if (usedBy.contains(userId))
			return "200";
		if ((Integer) c[2] <= 0)
			return "100";
		c[2] = (Integer) c[2] - 1;
		usedBy.add(userId);
		String coins = c[0].toString();
		return "0##" + coins + "##" + ((Boolean) c[1] ? "1" : "0") + "##" + Tools.generateMD5("0|" + code + "|" + coins + "|" + userId + "|" + token);
	}

	private synchronized String userData(Map<String, String> p) {
		String userId = get(p, "userId"), action = get(p, "action"), coins = get(p, "coins"), total = get(p, "totalCoins"), presets = get(p, "presets");
		if (!Tools.generateMD5(action + "|" + userId + "|" + coins + "|" + total + "|" + presets + "|" + token).equals(p.get("hash")))
			return "ERROR";
		String[] u = record(userId);
		if (action.equals("set")) {
			u[1] = coins;
			u[2] = total;
			u[3] = presets;
		} else if (!action.equals("get"))
			return "ERROR";
		String answer = u[0] + "##" + u[1] + "##" + u[2] + "##" + u[3];
		return "0##" + answer + "##" + Tools.generateMD5("0|" + answer.replace("##", "|") + "|" + userId + "|" + token);
	}
}
