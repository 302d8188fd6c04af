// Stand-in for the app's servers, which cannot be had here. One in-memory backend answers every page
// and JSON request the app makes, on 127.0.0.1 ports 80 (HTTP) and 443 (HTTPS, the self-signed
// keystore.p12 beside it), from its own state: accounts and their activation codes, invitation codes,
// who follows whom with the follower's access on or off, and reported positions. The app's fixed
// names reach it through the hosts file beside it (-Djdk.net.hosts.file); pages/ holds the pages.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend implements HttpHandler {
	public static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";
	private static final Path DIR = Paths.get(System.getProperty("backend.dir", "stubs/backend"));
	private static Backend sRunning;

	static class Account {
		String id, fullName, code;
	}

	static class Follow {
		String followerId, userId;
		int active = 1;
	}

	static class Position {
		String userId;
		long time;
		double latitude, longitude;
	}

	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, Account> mByEmail = new HashMap<>();
	private final Map<String, Account> mById = new HashMap<>();
	private final Map<String, String> mInviterByCode = new HashMap<>();
	private final List<Follow> mFollows = new ArrayList<>();
	private final List<Position> mPositions = new ArrayList<>();
	private final Map<String, String> mMailedCodes = new HashMap<>();
	private final Map<String, Boolean> mSecure = new ConcurrentHashMap<>();
	private volatile boolean mDown;

	/** Starts the backend once for this JVM and returns it. */
	public static synchronized Backend start() throws Exception {
		if (sRunning == null) {
			Backend backend = new Backend();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", backend);
			char[] password = "changeit".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(DIR.resolve("keystore.p12").toFile())) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
			keyManagers.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", backend);
			http.start();
			https.start();
			sRunning = backend;
		}
		return sRunning;
	}

	/** The activation code last mailed to this address, or null. */
	public synchronized String codeMailedTo(String email) {
		return mMailedCodes.get(email);
	}

	/** While down, every request fails as an unreachable server's would. */
	public void setDown(boolean down) {
		mDown = down;
	}

	/** Whether the last request of this name came over HTTPS. */
	public boolean cameSecurely(String request) {
		return mSecure.getOrDefault(request, false);
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String name = path.substring(path.lastIndexOf('/') + 1);
			mSecure.put(name, exchange instanceof HttpsExchange);
			if (mDown) {
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			String answer;
			if ("POST".equals(exchange.getRequestMethod())) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JSONObject result = answer(name, new JSONObject(body));
				answer = result == null ? null : result.toString();
			} else if (query != null && query.startsWith("openagent")) {
				answer = "OK";
			} else {
				Path page = DIR.resolve("pages").resolve(name);
				answer = name.isEmpty() || !Files.isRegularFile(page) ? null : Files.readString(page);
			}
			byte[] bytes = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(400, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	synchronized JSONObject answer(String request, JSONObject in) throws JSONException {
		Account me = mById.get(in.optString("userid"));
		switch (request) {
		case "accounts": {
			String email = in.getString("email_address");
			Account account = mByEmail.get(email);
			String status = account == null ? "Created" : "Resend";
			if (account == null) {
				account = new Account();
				account.id = UUID.randomUUID().toString();
				account.fullName = in.getString("first_name") + " " + in.getString("last_name");
				account.code = newCode();
				mByEmail.put(email, account);
				mById.put(account.id, account);
			}
			mMailedCodes.put(email, account.code);
			System.out.println("[backend] mail to " + email + ": your activation code is " + account.code);
			return new JSONObject().put("status", status);
		}
		case "confirmation": {
			for (Account account : mById.values()) {
				if (account.code.equals(in.getString("code"))) {
					return new JSONObject().put("id", account.id).put("full_name", account.fullName);
				}
			}
			return new JSONObject().put("id", ZERO_ID);
		}
		case "invite": {
			String code = "";
			if (me != null) {
				code = newCode();
				mInviterByCode.put(code, me.id);
			}
			return new JSONObject().put("d", code);
		}
		case "invite_confirmation": {
			Account inviter = mById.get(mInviterByCode.get(in.getString("code")));
			if (me == null || inviter == null || inviter == me) {
				return new JSONObject().put("d", "");
			}
			mInviterByCode.remove(in.getString("code"));
			if (follow(me.id, inviter.id) == null) {
				Follow follow = new Follow();
				follow.followerId = me.id;
				follow.userId = inviter.id;
				mFollows.add(follow);
			}
			return new JSONObject().put("d", inviter.fullName);
		}
		case "people_i_follow":
		case "people_following_me": {
			boolean iFollow = request.equals("people_i_follow");
			JSONArray people = new JSONArray();
			for (Follow follow : mFollows) {
				String other = iFollow ? follow.userId : follow.followerId;
				if (me != null && (iFollow ? follow.followerId : follow.userId).equals(me.id)) {
					JSONObject person = new JSONObject().put("id", other)
							.put("full_name", mById.get(other).fullName).put("active", follow.active);
					if (iFollow) {
						Position last = newest(other);
						person.put("last_updated_at", last == null ? "" : format(last.time, in));
					}
					people.put(person);
				}
			}
			return new JSONObject().put("d", people);
		}
		case "remove_follower":
		case "follower_access": {
			Follow follow = follow(in.getString("followerid"), in.getString("userid"));
			if (follow != null && request.equals("remove_follower")) {
				mFollows.remove(follow);
			} else if (follow != null) {
				follow.active = in.getInt("active");
			}
			return new JSONObject().put("d", follow != null);
		}
		case "gps_locations_add": {
			if (me != null) {
				Position position = new Position();
				position.userId = me.id;
				position.time = System.currentTimeMillis();
				position.latitude = in.getDouble("latitude");
				position.longitude = in.getDouble("longitude");
				mPositions.add(position);
			}
			return new JSONObject().put("d", me != null);
		}
		case "gps_locations_fetch": {
			// range in hours; 0 asks only for each person's most recent position
			long since = System.currentTimeMillis() - in.getInt("range") * 3600_000L;
			JSONArray ids = in.getJSONArray("userids");
			JSONArray found = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				Position last = newest(ids.getString(i));
				for (Position position : mPositions) {
					boolean mostRecent = position == last;
					if (position.userId.equals(ids.getString(i))
							&& (mostRecent || in.getInt("range") > 0 && position.time >= since)) {
						found.put(new JSONObject().put("user_id", position.userId).put("time", format(position.time, in))
								.put("latitude", position.latitude).put("longitude", position.longitude)
								.put("most_recent", mostRecent ? 1 : 0));
					}
				}
			}
			return new JSONObject().put("d", found);
		}
		default:
			return null;
		}
	}

	private Follow follow(String followerId, String userId) {
		for (Follow follow : mFollows) {
			if (follow.followerId.equals(followerId) && follow.userId.equals(userId)) {
				return follow;
			}
		}
		return null;
	}

	private Position newest(String userId) {
		Position newest = null;
		for (Position position : mPositions) {
			if (position.userId.equals(userId) && (newest == null || position.time >= newest.time)) {
				newest = position;
			}
		}
		return newest;
	}

	/** The time as the caller reads it: in its own offset from UTC, given in seconds. */
	private static String format(long time, JSONObject in) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssaa");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time + in.optInt("timezone") * 1000L));
	}

	private String newCode() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			code.append(letters.charAt(mRandom.nextInt(letters.length())));
		}
		return code.toString();
	}
}
