/*
 * Stand-in server: the app's backend and Facebook's Graph in one small working server with real state
 * (Store), for tests and the launcher. HTTP on 127.0.0.1:80 and 8080, HTTPS on 127.0.0.1:443 with the key
 * the build makes (system properties stub.keystore, stub.storepass); stubs/hosts maps the app's host names
 * here. A page is found by the last segment of the request's path; /users/ serves stored files.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** A page: the answer's body for a request; throws HttpError for another status. */
	public interface Page {
		Object serve(Request r) throws IOException;
	}

	public static class HttpError extends IOException {
		final int status;

		public HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static class Request {
		public final String host, path, method;
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, String> headers = new HashMap<>();
		public final byte[] body;
		final Store store;

		Request(HttpExchange ex, Store store) throws IOException {
			this.store = store;
			host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			path = ex.getRequestURI().getRawPath();
			method = ex.getRequestMethod();
			for (String k : ex.getRequestHeaders().keySet()) {
				headers.put(k.toLowerCase(), ex.getRequestHeaders().getFirst(k));
			}
			body = readAll(ex.getRequestBody());
			parse(ex.getRequestURI().getRawQuery());
			String type = headers.get("content-type");
			if ("POST".equals(method) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.ISO_8859_1));
			}
		}

		private void parse(String query) throws IOException {
			if (query == null) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(k, "ISO-8859-1"), URLDecoder.decode(v, "ISO-8859-1"));
			}
		}

		public String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		/** The user whose Snoxter token the request carries in "token" (or in PHPSESSID, its session). */
		public Store.User user() throws HttpError {
			Store.User u = store.userByToken(param("token"));
			if (u == null) {
				u = store.userBySession(param("PHPSESSID"));
			}
			if (u == null) {
				throw new HttpError(403, "bad token");
			}
			return u;
		}
	}

	public final Store store;
	private final Map<String, Page> pages = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	/** Every request served, "host path?query", for tests that check what the app called. */
	public final List<String> log = new ArrayList<>();

	public StubServer(Store store) {
		this.store = store;
		BasePages.register(this);
		FilePages.register(this);
		ContentPages.register(this);
		MusicPages.register(this);
		FeedPages.register(this);
		AccountPages.register(this);
		UploadPages.register(this);
	}

	public void page(String name, Page page) {
		pages.put(name, page);
	}

	public static StubServer start() throws Exception {
		return new StubServer(Store.fromSeed()).listen();
	}

	public StubServer listen() throws Exception {
		for (int port : new int[] {80, 8080}) {
			servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50));
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		servers.add(https);
		for (HttpServer s : servers) {
			s.createContext("/", this::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		return this;
	}

	public void stop() {
		for (HttpServer s : servers) {
			s.stop(0);
		}
		servers.clear();
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = System.getProperty("stub.storepass").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		try {
			Request r = new Request(ex, store);
			synchronized (log) {
				log.add(r.host + " " + ex.getRequestURI());
			}
			String name = r.path.substring(r.path.lastIndexOf('/') + 1);
			Page page = r.host.equals("graph.facebook.com") ? pages.get("graph")
					: r.path.startsWith("/users/") ? pages.get("users") : pages.get(name);
			if (page == null) {
				throw new HttpError(404, "no page " + r.path);
			}
			Object body;
			synchronized (store) {
				body = page.serve(r);
			}
			out = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		} catch (HttpError e) {
			status = e.status;
			out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
