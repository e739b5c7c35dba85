// Stand-in for the operator's server: the JSON API that BeldenixOperation.requestBeldenixCABAPI calls,
// plus the sign-in "userinfo" endpoint and a local test payment page (with its invoices). It listens on 127.0.0.1 only,
// keeps everything in memory (seeded from seed.json) and computes each answer from what it was sent
// (methods: Api.java). It sends no SMS, mail or calls: what it would send goes to outbox() and
// System.out, and the replies say so. It pushes account changes through Firebase (to fcm) and through
// its Pusher service stand-in (PusherService, started with it).
package cabapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CabapiServer {
	static final String JSON = "application/json; charset=utf-8";
	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(8); // polling calls block a thread
	final Api api;
	/** The operator's Pusher app: the Pusher service stand-in. */
	public final PusherService pusher;
	/** Where the server's Firebase messages go (token, data), as Firebase's server takes them; by default only to System.out. */
	public volatile BiConsumer<String, Map<String, String>> fcm = (token, data) -> System.out.println("[fcm] to " + token + ": " + data);

	private CabapiServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		api = new Api(this);
		pusher = new PusherService(api.seed.get("pusher_app_key").getAsString());
		http.createContext("/cabapi/amfphp/json.php", this::cabapi);
		http.createContext("/oauth2/v2/userinfo", this::userinfo);
		http.createContext("/testpay", this::testpay);
		http.createContext("/testpay/invoice", this::invoice);
		http.setExecutor(pool);
		http.start();
	}

	public static CabapiServer start(int port) {
		try {
			return new CabapiServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() { return http.getAddress().getPort(); }

	public String baseUrl() { return "http://127.0.0.1:" + port(); }

	public String cabapiUrl() { return baseUrl() + "/cabapi/amfphp/json.php?/"; }

	public String userinfoUrl() { return baseUrl() + "/oauth2/v2/userinfo"; }

	/** What the server would have sent (PINs, codes, reminders, payment notes), oldest first. */
	public List<String> outbox() {
		synchronized (api) {
			return new ArrayList<>(api.outbox);
		}
	}

	/** An internal message for the user with this login, as the operator sends one: pushed to the user's devices. */
	public void message(String login, String text) {
		synchronized (api) {
			api.message(api.byLogin(login), Api.now(), text);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		pusher.shutdown();
	}

	public static void main(String[] args) {
		CabapiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Stand-in server on " + s.baseUrl() + "; start the app with");
		System.out.println("  -Dbeldenix.cabapi.url=" + s.cabapiUrl());
		System.out.println("  -Dbeldenix.userinfo.url=" + s.userinfoUrl());
		System.out.println("  -Dbeldenix.pusher.host=" + s.pusher.host() + " (trusting its certificate)");
	}

	// GET <base>?/<service>.<method>/<arg1>/...: split the raw query on "/" first, then decode each segment.
	private void cabapi(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		String[] seg = (q == null ? "" : q).split("/", -1);
		List<String> args = new ArrayList<>();
		for (int i = 2; i < seg.length; i++) args.add(URLDecoder.decode(seg[i], UTF_8));
		Headers h = ex.getRequestHeaders();
		byte[] body = ex.getRequestBody().readAllBytes();
		Api.Reply r = api.call(seg.length > 1 ? seg[1] : "", args, cookie(h.getFirst("Cookie")),
				h.getFirst("beldenix_device_uuid"), bearer(h), body, h.getFirst("Content-Type"));
		if (r.cookie() != null) ex.getResponseHeaders().set("Set-Cookie", r.cookie());
		send(ex, 200, JSON, r.json());
	}

	private void userinfo(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		String email = Api.tokenEmail(bearer(ex.getRequestHeaders()));
		if (email == null) send(ex, 401, JSON, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
		else send(ex, 200, JSON, Api.GSON.toJson(Api.identity(email)));
	}

	// The test payment page: form fields come in the query or as a form POST (checkout_id, action).
	private void testpay(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		Map<String, String> f = form((q == null ? "" : q) + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8));
		Api.Page p = api.payPage(f.get("checkout_id"), f.get("action"));
		if (p.location() != null) {
			ex.getResponseHeaders().set("Location", p.location());
			ex.sendResponseHeaders(303, -1);
			ex.close();
		} else {
			send(ex, p.status(), "text/html; charset=utf-8", p.html());
		}
	}

	private void invoice(HttpExchange ex) throws IOException {
		String pdf = api.invoice(form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()).get("checkout_id"));
		if (pdf == null) send(ex, 404, "text/html; charset=utf-8", "<html><body><h3>Unknown checkout</h3></body></html>");
		else send(ex, 200, "application/pdf", pdf);
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return m;
	}

	// The client sends back the whole Set-Cookie value as Cookie: the session id is the first name=value.
	private static String cookie(String header) {
		if (header == null) return null;
		String first = header.split(";")[0];
		return first.contains("=") ? first.substring(first.indexOf('=') + 1).trim() : null;
	}

	private static String bearer(Headers h) {
		String v = h.getFirst("Authorization");
		return v != null && v.startsWith("Bearer ") ? v.substring(7).trim() : null;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
