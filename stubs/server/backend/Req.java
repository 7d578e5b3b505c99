// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// one request as the handlers see it: parameters, the session and its user.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Req {

	public final Server server;
	public final Store store;
	final HttpExchange ex;
	private final Map<String, String> params = new HashMap<>();

	Req(Server server, HttpExchange ex) throws IOException {
		this.server = server;
		this.store = server.store;
		this.ex = ex;
		parse(ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		try (InputStream in = ex.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
				parse(body);
			}
		}
	}

	private void parse(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** The query or form parameter; "" when absent. */
	public String param(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	public boolean has(String name) {
		return params.containsKey(name);
	}

	public String path() {
		return ex.getRequestURI().getPath();
	}

	/** The JSESSIONID cookie the request carries, or null. */
	public String sessionId() {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			return null;
		}
		for (String c : cookie.split(";")) {
			String t = c.trim();
			if (t.startsWith("JSESSIONID=")) {
				return t.substring("JSESSIONID=".length());
			}
		}
		return null;
	}

	/** The user of the session cookie, or null. */
	public JsonObject sessionUser() {
		String sid = sessionId();
		String uid = sid == null ? null : server.sessions.get(sid);
		return uid == null ? null : store.find("users", "user_id", uid);
	}

	/** The user named by the id parameter (e.g. "userUID"); when that is empty, the session's user. */
	public JsonObject user(String idParam) {
		return userById(param(idParam));
	}

	/** The user named by the object's userUID (a JSON param); when that is empty, the session's user. */
	public JsonObject user(JsonObject p) {
		return userById(Store.str(p, "userUID"));
	}

	private JsonObject userById(String id) {
		return id.isEmpty() ? sessionUser() : store.find("users", "user_id", id);
	}

	/** The parameter parsed as a JSON object (e.g. "param"); null when it is not one. */
	public JsonObject json(String name) {
		try {
			return JsonParser.parseString(param(name)).getAsJsonObject();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Starts a session for the user and sends its cookie. */
	public void login(String userId) {
		String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		server.sessions.put(sid, userId);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
	}

	public void logout() {
		String sid = sessionId();
		if (sid != null) {
			server.sessions.remove(sid);
		}
	}
}
