// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// a plain HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) answering every path the app calls
// from the Store, which it loads from its data file at start.
package backend;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes: an area class (one per area, beside this one) has {@code public static void register(Server s)}
 * that calls {@link #route} once per path; start() registers each one. A handler gets a {@link Req} and returns a JsonElement (sent as JSON) or a
 * {@link Text} (any other content type).
 */
public class Server {

	/** One path's work: returns a JsonElement or a Text. */
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A non-JSON answer (HTML page, XML file list...). */
	public static class Text {
		final String contentType;
		final String body;

		public Text(String contentType, String body) {
			this.contentType = contentType;
			this.body = body;
		}
	}

	public final Store store;
	final Map<String, Handler> routes = new HashMap<>();
	/** Session cookie value (JSESSIONID) -> user_id. */
	final Map<String, String> sessions = new HashMap<>();
	private HttpServer http;

	Server(Store store) {
		this.store = store;
	}

	public void route(String path, Handler h) {
		routes.put(path, h);
	}

	public static Server start(int port, String dataFile) throws IOException {
		Server s = new Server(Store.load(dataFile));
		AccountApi.register(s);
		PracticeApi.register(s);
		PaperApi.register(s);
		MistakeApi.register(s);
		PointVideoApi.register(s);
		QaApi.register(s);
		MessageApi.register(s);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** This server's own address, e.g. http://127.0.0.1:18080 (no trailing slash). */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		String body;
		try {
			Handler h = routes.get(ex.getRequestURI().getPath());
			if (h == null) {
				System.err.println("backend: no route for " + ex.getRequestMethod() + " " + ex.getRequestURI());
				code = 404;
				type = "text/plain; charset=utf-8";
				body = "not found";
			} else {
				Req r = new Req(this, ex);
				Object out;
				synchronized (store) {
					out = h.handle(r);
				}
				if (out instanceof Text) {
					type = ((Text) out).contentType;
					body = ((Text) out).body;
				} else {
					body = ((JsonElement) out).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			type = "text/plain; charset=utf-8";
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** args: [dataFile] (default stubs/server/data.json); port from -Dport (default 18080). */
	public static void main(String[] args) throws IOException {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		String dataFile = args.length > 0 ? args[0] : "stubs/server/data.json";
		int port = Integer.parseInt(System.getProperty("port", "18080"));
		Server s = start(port, dataFile);
		System.out.println("backend: listening on " + s.baseUrl() + " with " + dataFile);
	}
}
