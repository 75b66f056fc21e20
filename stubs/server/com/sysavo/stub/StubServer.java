// Stand-in for the service the app speaks to (see README and shared API notes): HTTPS on loopback
// with accounts, tokens, nodes, leases, connections and a signed update kept in memory, and the
// stand-in node, an HTTP CONNECT proxy that answers the two route checks itself.
package com.sysavo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer implements AutoCloseable {
    /** The readiness this origin reports; "primary" with write_ready is writable. */
    public volatile String role = "primary";
    /** Non-zero: every /api call answers this status, as during an outage. */
    public volatile int outage;
    /** How long a lease lasts from the direct call or a heartbeat. */
    public volatile long leaseMillis = 60000;
    /** False makes heartbeats answer 402, as when the service has run out. */
    public volatile boolean renewals = true;
    /** Requests seen, by path; a heartbeat counts only when it renews. */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    public final AtomicInteger heartbeats = new AtomicInteger();
    public final List<String> ended = new CopyOnWriteArrayList<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> leases = new ConcurrentHashMap<>();
    private final JSONArray nodes = new JSONArray();
    private final HttpsServer https;
    private final ServerSocket node;
    private final SSLContext tls;
    private final KeyPair signer = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    /** The release's bytes; a test may change them after signing to serve a tampered file. */
    public final byte[] apk = new byte[20000];
    private final JSONObject release;

    public StubServer() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        char[] secret = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, secret); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, secret);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        nodes.put(new JSONObject("{id:'tokyo',name:'东京 01',protocol:'http',version:'v3'}"))
            .put(new JSONObject("{id:'hongkong',name:'香港 02',protocol:'vless',version:'v1'}"))
            .put(new JSONObject("{id:'oslo',name:'奥斯陆 03',protocol:'wireguard',version:'v2'}"));
        new SecureRandom().nextBytes(apk);
        String hash = hex(MessageDigest.getInstance("SHA-256").digest(apk)), version = "2.2.46";
        release = new JSONObject().put("platform", "android").put("package", "com.sysavo.android").put("version", version)
            .put("version_code", 20246).put("notes", "").put("certificate_sha256", "876b4e459a6b1e5d934d9519defca5ec2ce86f2b1bb21187dfff23d85071727e")
            .put("apk", new JSONObject().put("sha256", hash).put("size", apk.length)
                .put("path", "/api/updates/android/" + version + "/" + hash + "/MagicLink-Android-v" + version + ".apk"));
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        Thread proxy = new Thread(this::acceptNode, "stub-node");
        proxy.setDaemon(true);
        proxy.start();
    }

    public String origin() { return "https://127.0.0.1:" + https.getAddress().getPort(); }

    /** The release this server offers, as its signed payload describes it. */
    public JSONObject release() throws Exception { return new JSONObject(release.toString()); }

    /** An update envelope: the Base64 payload and its SHA256withRSA signature. */
    public static JSONObject envelope(JSONObject payload, PrivateKey key) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(bytes);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(bytes))
            .put("signature", Base64.getEncoder().encodeToString(signature.sign()));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) text.append(String.format("%02x", item & 255));
        return text.toString();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        byte[] reply;
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
            JSONObject out = new JSONObject();
            hits.merge(path, 1, Integer::sum);
            if (path.equals("/readyz")) {
                out.put("ok", true).put("write_ready", true).put("role", role);
            } else if (path.equals(release.getJSONObject("apk").getString("path"))) {
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream stream = exchange.getResponseBody()) { stream.write(apk); }
                return;
            } else if (path.equals("/api/updates/android/latest.json")) {
                out = envelope(release, signer.getPrivate());
            } else if (outage != 0) {
                status = outage;
            } else if (path.equals("/api/auth/register-v2")) {
                String name = body.getString("username");
                if (passwords.putIfAbsent(name, body.getString("password")) != null) status = 409;
                else out = signIn(name);
            } else if (path.equals("/api/auth/login")) {
                if (!body.getString("password").equals(passwords.get(body.getString("account")))) status = 401;
                else out = signIn(body.getString("account"));
            } else if (user == null) {
                status = 401;
            } else if (path.equals("/api/auth/me")) {
                out.put("user", new JSONObject().put("username", user));
            } else if (path.equals("/api/auth/logout")) {
                tokens.remove(auth.substring(7));
            } else if (path.equals("/api/client/nodes")) {
                out.put("nodes", nodes);
            } else if (path.equals("/api/client/direct")) {
                JSONObject chosen = null;
                for (int i = 0; i < nodes.length(); i++) if (nodes.getJSONObject(i).getString("id").equals(body.optString("node_id"))) chosen = nodes.getJSONObject(i);
                if (chosen == null) status = 404;
                else {
                    String id = UUID.randomUUID().toString();
                    leases.put(id, System.currentTimeMillis() + leaseMillis);
                    out.put("connection_id", id).put("lease_required", true).put("lease_expires_at", leases.get(id))
                        .put("outbound", new JSONObject().put("type", chosen.getString("protocol")).put("server", "127.0.0.1").put("server_port", node.getLocalPort()));
                }
            } else if (path.startsWith("/api/client/connections/")) {
                String id = path.split("/")[4];
                if (!leases.containsKey(id)) status = 404;
                else if (method.equals("DELETE")) { leases.remove(id); ended.add(id); }
                else if (!renewals) status = 402;
                else {
                    heartbeats.incrementAndGet();
                    leases.put(id, System.currentTimeMillis() + leaseMillis);
                    out.put("lease_required", true).put("lease_expires_at", leases.get(id));
                }
            } else status = 404;
            reply = out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception bad) {
            status = 400;
            reply = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(reply); }
    }

    private JSONObject signIn(String name) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        return new JSONObject().put("access_token", token).put("user", new JSONObject().put("username", name));
    }

    /** The node: CONNECT to the two route-check hosts is answered here over TLS; every other host is refused. */
    private void acceptNode() {
        while (!node.isClosed()) {
            try {
                Socket client = node.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (Exception closed) { return; }
        }
    }

    private void tunnel(Socket client) {
        try (Socket socket = client) {
            String target = lines(socket.getInputStream()).split(" ")[1];
            OutputStream out = socket.getOutputStream();
            if (!target.equals("www.gstatic.com:443") && !target.equals("www.cloudflare.com:443")) {
                out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
                secure.setUseClientMode(false);
                String path = lines(secure.getInputStream()).split(" ")[1], status = "404 Not Found", text = "";
                if (target.startsWith("www.gstatic.com") && path.equals("/generate_204")) status = "204 No Content";
                else if (target.startsWith("www.cloudflare.com") && path.equals("/cdn-cgi/trace")) {
                    status = "200 OK";
                    text = "h=www.cloudflare.com\nip=" + socket.getInetAddress().getHostAddress() + "\n";
                }
                secure.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: " + text.length()
                    + "\r\nConnection: close\r\n\r\n" + text).getBytes(StandardCharsets.US_ASCII));
                secure.getOutputStream().flush();
            }
        } catch (Exception dropped) {
            // The client went away.
        }
    }

    /** Reads a request head; the client sends nothing more until it is answered. */
    private static String lines(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        String first = reader.readLine(), line;
        while ((line = reader.readLine()) != null && !line.isEmpty()) { }
        return first;
    }

    @Override public void close() throws Exception {
        https.stop(0);
        node.close();
    }
}
