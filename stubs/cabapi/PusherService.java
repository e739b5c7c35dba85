// Stand-in for the Pusher service (the hosted WebSocket push service that PusherConnection subscribes to): a WebSocket
// server over TLS on 127.0.0.1 (the Java-WebSocket library that pusher-java-client brings) speaking the part of the
// Pusher protocol that client uses. It makes its own key and self-signed certificate (once a process), greets each
// connection with a socket id, subscribes a private channel only with the auth the app's server signed with the app
// secret (HMAC-SHA256 of "<socket id>:<channel>"), answers pings, and relays what the server triggers to the channel's
// subscribers at that moment (it keeps nothing for later, as the service does not).
package cabapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.DefaultSSLWebSocketServerFactory;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PusherService extends WebSocketServer {
	private static final char[] PASSWORD = "pusher".toCharArray();
	final String key;
	private final byte[] secret = new byte[32];
	private final SecureRandom rnd = new SecureRandom();
	// One key and certificate for all the services a process starts: a process's TLS keeps the trust it first made.
	private static KeyPair pair;
	private static X509Certificate certificate;
	private final Map<WebSocket, String> sockets = new ConcurrentHashMap<>(); // connection -> socket id
	private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
	private boolean stopped;

	PusherService(String key) throws Exception {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		this.key = key;
		rnd.nextBytes(secret);
		synchronized (PusherService.class) {
			if (pair == null) {
				pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
				certificate = selfSigned(pair, "127.0.0.1");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("pusher", pair.getPrivate(), PASSWORD, new Certificate[]{certificate});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLSv1.2"); // the library's TLS channel predates TLS 1.3
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys); // it asks for no client certificates; the process's default trust is left alone
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
		start();
		for (int i = 0; getPort() <= 0 && i < 500; i++) Thread.sleep(10); // it binds on its own thread
	}

	/** host:port of the service, for the app's setting beldenix.pusher.host. */
	public String host() { return "127.0.0.1:" + getPort(); }

	/** The service's certificate, which the phone must trust. */
	public X509Certificate certificate() { return certificate; }

	/** The number of channel subscriptions held now. */
	public int subscriptions() {
		return channels.values().stream().mapToInt(Set::size).sum();
	}

	/** The auth a private channel subscription needs: "<key>:<hex HMAC-SHA256 of socket_id:channel>", as the app's server signs it. */
	String auth(String socketId, String channel) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			return key + ":" + String.format("%064x", new BigInteger(1, mac.doFinal((socketId + ":" + channel).getBytes(UTF_8))));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends the event to the channel's subscribers. */
	void trigger(String channel, String event, String data) {
		for (WebSocket ws : channels.getOrDefault(channel, Set.of()))
			if (ws.isOpen()) send(ws, event, channel, data);
	}

	public synchronized void shutdown() {
		try {
			if (!stopped) stop(0);
			stopped = true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onOpen(WebSocket ws, ClientHandshake handshake) {
		if (!handshake.getResourceDescriptor().startsWith("/app/" + key + "?")) {
			ws.close(4001, "unknown app key");
			return;
		}
		String id = rnd.nextInt(1_000_000) + "." + rnd.nextInt(1_000_000);
		sockets.put(ws, id);
		send(ws, "pusher:connection_established", null, Api.GSON.toJson(Api.map("socket_id", id, "activity_timeout", 120)));
	}

	@Override
	public void onMessage(WebSocket ws, String text) {
		JsonObject m = JsonParser.parseString(text).getAsJsonObject();
		String event = m.get("event").getAsString();
		JsonObject data = m.has("data") && m.get("data").isJsonObject() ? m.getAsJsonObject("data") : new JsonObject();
		String channel = data.has("channel") ? data.get("channel").getAsString() : "";
		if ("pusher:ping".equals(event)) {
			send(ws, "pusher:pong", null, "{}");
		} else if ("pusher:subscribe".equals(event)) {
			String auth = data.has("auth") ? data.get("auth").getAsString() : "";
			if (channel.startsWith("private-") && auth.equals(auth(sockets.get(ws), channel))) {
				channels.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet()).add(ws);
				send(ws, "pusher_internal:subscription_succeeded", channel, "{}");
			} else {
				send(ws, "pusher:error", null, Api.GSON.toJson(Api.map("code", null, "message", "Invalid signature for channel " + channel)));
			}
		} else if ("pusher:unsubscribe".equals(event)) {
			channels.getOrDefault(channel, Set.of()).remove(ws);
		}
	}

	@Override
	public void onClose(WebSocket ws, int code, String reason, boolean remote) {
		sockets.remove(ws);
		for (Set<WebSocket> s : channels.values()) s.remove(ws);
	}

	@Override
	public void onError(WebSocket ws, Exception e) {
		System.out.println("[pusher] " + e);
	}

	private static void send(WebSocket ws, String event, String channel, String data) {
		ws.send(Api.GSON.toJson(Api.map("event", event, "channel", channel, "data", data)));
	}

	// A v1 X.509 certificate for name, signed with its own key (ECDSA with SHA-256), valid from a day ago for two days.
	private static X509Certificate selfSigned(KeyPair pair, String name) throws GeneralSecurityException {
		byte[] alg = der(0x30, der(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2}));
		byte[] dn = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 4, 3}), der(0x0c, name.getBytes(UTF_8)))));
		DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
		Instant now = Instant.now();
		byte[] validity = der(0x30, der(0x17, utc.format(now.minus(1, ChronoUnit.DAYS)).getBytes(UTF_8)),
				der(0x17, utc.format(now.plus(1, ChronoUnit.DAYS)).getBytes(UTF_8)));
		byte[] tbs = der(0x30, der(0x02, new byte[]{1}), alg, dn, validity, dn, pair.getPublic().getEncoded());
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(pair.getPrivate());
		s.update(tbs);
		byte[] sig = s.sign(), bits = new byte[sig.length + 1]; // a BIT STRING: no unused bits
		System.arraycopy(sig, 0, bits, 1, sig.length);
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der(0x30, tbs, alg, der(0x03, bits))));
	}

	// A DER element: tag, length, then the parts.
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (byte[] p : parts) body.writeBytes(p);
		int n = body.size();
		out.write(tag);
		if (n >= 256) out.write(0x82);
		else if (n >= 128) out.write(0x81);
		if (n >= 256) out.write(n >> 8);
		out.write(n);
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}
}
