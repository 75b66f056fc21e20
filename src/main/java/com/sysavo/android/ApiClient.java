/*
 * Sends JSON requests over HTTPS to one of several fixed origins, picking the origin by racing a
 * readiness probe against all of them and caching the first writable primary. request() resolves
 * that origin, adds the bearer token and device id from the SessionStore, and clears the cached
 * origin after server or transport errors so the next call probes again. Login and registration
 * store the returned access token, and logout clears it even when the server call fails. Any
 * non-2xx status, and any transport or parse error that reaches request(), surfaces as a Failure
 * carrying a status and a user-facing message.
 */
package com.sysavo.android;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ApiClient {
    static final String VERSION = "2.2.45";
    /**
     * route() probes these in parallel, one pool thread each, and the first entry is also sent as
     * the Origin header on every request. The system property magiclink.origins (comma-separated)
     * replaces them, so that a run can point the app at this machine.
     */
    static final String[] ORIGINS = System.getProperty("magiclink.origins") != null
        ? System.getProperty("magiclink.origins").split(",") : new String[] {
        "https://service.example",
        "https://203.0.113.7",
        "https://backup.service.example"
    };
    private final SessionStore store;
    /**
     * Origin cached by route(); null means the next request probes again. It is volatile so
     * request() can clear it without taking route()'s lock.
     */
    private volatile String selected;

    ApiClient(SessionStore store) {
        this.store = store;
    }

    /**
     * Static and sends no token, so it needs no SessionStore; the caller chooses the origin.
     */
    static JSONObject update(String origin) throws Exception {
        return exchange(origin, "/api/updates/android/latest.json", "GET", null, null, null);
    }

    /**
     * Returns the parsed body for a 2xx reply and throws Failure for other statuses or oversized
     * bodies; IO and JSON errors propagate unchanged for request() to map.
     */
    private static JSONObject exchange(String origin, String path, String method, JSONObject body,
            String token, String deviceId) throws Exception {
        HttpsURLConnection connection = null;
        try {
            // NO_PROXY bypasses any system proxy, and with redirects off a 3xx reply becomes a
            // Failure instead of being followed.
            connection = (HttpsURLConnection) new URL(origin + path).openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Origin", ORIGINS[0]);
            connection.setRequestProperty("User-Agent", "MagicLink-Android/" + VERSION);
            connection.setRequestProperty("X-MagicLink-Client-Version", VERSION);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("X-MagicLink-Device-Id", deviceId);
            }
            // The lease header is added only for the path used by begin() and probe().
            if (path.equals("/api/client/direct")) connection.setRequestProperty("X-MagicLink-Lease", "1");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Fixed-length mode sends Content-Length up front instead of buffering the body
                // inside the connection.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new Failure(status);
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int count;
                // The size check runs before each write, so the buffer never passes the cap; with
                // 4,190,000 bytes held, an 8192-byte chunk throws 502.
                while ((count = in.read(chunk)) != -1) {
                    // Responses larger than 4 MiB are rejected.
                    if (buffer.size() + count > 4194304) throw new Failure(502);
                    buffer.write(chunk, 0, count);
                }
                // The whole body must be one JSON object; an array or non-JSON text throws
                // JSONException, which request() reports as 503.
                return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * All three fields must match; a missing key reads as false or empty, so the origin is
     * rejected.
     */
    static boolean writable(JSONObject summary) {
        return summary.optBoolean("ok") && summary.optBoolean("write_ready")
            && "primary".equals(summary.optString("role"));
    }

    // Probes all origins in parallel; the first writable primary answering within the deadline is kept.
    private synchronized String route() throws Failure {
        // Being synchronized, concurrent callers wait here and then reuse one cached result
        // instead of starting their own races.
        if (selected != null) return selected;
        ExecutorService pool = Executors.newFixedThreadPool(ORIGINS.length);
        CompletionService<String> completion = new ExecutorCompletionService<>(pool);
        ArrayList<Future<String>> futures = new ArrayList<>();
        try {
            // A probe that throws reaches the loop below as an ExecutionException; a reachable but
            // non-writable origin yields null.
            for (String origin : ORIGINS) futures.add(completion.submit(() -> {
                JSONObject summary = exchange(origin, "/readyz", "GET", null, null, null);
                return writable(summary) ? origin : null;
            }));
            // One shared six-second budget: each poll waits only for what remains, and the floor
            // of 1 keeps the timeout positive once it has run out.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(6);
            // At most one poll per submitted probe; if every probe answers null or fails, the loop
            // ends without a result.
            for (int left = ORIGINS.length; left-- > 0;) {
                Future<String> done = completion.poll(
                    Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (done == null) break;
                try {
                    String origin = done.get();
                    // Assigning here caches the winner for later requests before returning it.
                    if (origin != null) return selected = origin;
                } catch (ExecutionException ignored) {
                    // This endpoint failed or timed out; the race continues with the remaining paths.
                }
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored, and the method then ends in the 503 below.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on both return and throw: losing probes are interrupted and the pool threads
            // are released.
            for (Future<String> future : futures) future.cancel(true);
            pool.shutdownNow();
        }
        throw new Failure(503);
    }

    JSONObject request(String method, String path, JSONObject body) throws Exception {
        try {
            return exchange(route(), path, method, body, store.token(), store.deviceId());
        } catch (Failure failure) {
            // A 4xx such as 401 means the origin answered, so it stays cached; 500 and above drop
            // it so the next call re-probes.
            if (failure.status >= 500) selected = null;
            throw failure;
        } catch (Exception error) {
            // Timeouts, connection errors and JSON parse errors also drop the origin and are
            // reported uniformly as 503.
            selected = null;
            throw new Failure(503);
        }
    }

    JSONObject login(String account, String password) throws Exception {
        // Clearing the cache makes every login probe the origins afresh.
        selected = null;
        String device = "Android " + Build.MANUFACTURER + " " + Build.MODEL;
        // Caps the device name at 100 characters.
        device = device.substring(0, Math.min(100, device.length()));
        JSONObject response = request("POST", "/api/auth/login", new JSONObject()
            .put("account", account)
            .put("password", password)
            .put("client", "desktop")
            .put("device_id", store.deviceId())
            .put("device_name", device));
        // The token is stored only after the reply has both a non-empty access_token and a user
        // entry.
        if (response.optString("access_token").isEmpty() || !response.has("user")) throw new Failure(502);
        store.token(response.getString("access_token"));
        return response;
    }

    JSONObject me() throws Exception { return request("GET", "/api/auth/me", null); }

    static boolean validRegistration(String username, String password) {
        // Username: 3 to 15 printable ASCII characters without spaces; password: 6 to 20
        // characters of any kind.
        return username != null && username.matches("[!-~]{3,15}")
            && password != null && password.length() >= 6 && password.length() <= 20;
    }

    /**
     * Unlike login(), this keeps any origin already cached.
     */
    JSONObject register(String username, String password) throws Exception {
        JSONObject response = request("POST", "/api/auth/register-v2", new JSONObject()
            .put("username", username)
            .put("password", password)
            .put("email", "")
            .put("code", "")
            .put("client", "desktop")
            .put("device_id", store.deviceId())
            .put("device_name", "Android " + Build.MODEL));
        if (response.optString("access_token").isEmpty() || !response.has("user")) throw new Failure(502);
        store.token(response.getString("access_token"));
        return response;
    }

    JSONObject nodes() throws Exception { return request("GET", "/api/client/nodes", null); }

    JSONObject begin(String nodeId) throws Exception {
        return request("POST", "/api/client/direct", new JSONObject()
            .put("node_id", nodeId).put("kind", "connection"));
    }

    JSONObject probe(String nodeId) throws Exception {
        return request("POST", "/api/client/direct", new JSONObject()
            .put("node_id", nodeId).put("kind", "probe"));
    }

    JSONObject renew(String id) throws Exception {
        // An empty object, not null, makes this POST carry a JSON body and Content-Type.
        return request("POST", "/api/client/connections/" + id + "/heartbeat", new JSONObject());
    }

    void end(String id) throws Exception {
        // A null or empty id returns without any request.
        if (id == null || id.isEmpty()) return;
        request("DELETE", "/api/client/connections/" + id, null);
    }

    void logout() throws Exception {
        // The finally clears the stored token even when the logout request throws.
        try { request("POST", "/api/auth/logout", new JSONObject()); }
        finally { store.token(null); }
    }

    static final class Failure extends Exception {
        final int status;
        /**
         * The status stays available to callers; the message comes from the table below.
         */
        Failure(int status) { super(message(status)); this.status = status; }
        private static String message(int status) {
            if (status == 401) return "账号、密码或登录状态无效，请重新登录。";
            if (status == 402) return "服务未开通或已到期。";
            if (status == 404) return "线路暂不可用，请刷新后重新选择。";
            if (status == 409) return "已达到设备或连接上限，请先断开旧设备。";
            if (status == 426) return "请更新客户端后重试。";
            if (status == 429) return "操作过于频繁，请稍后重试。";
            // Every other status, including 502 and 503 raised by this client, gets this generic
            // text.
            return "暂时连接失败，请检查网络后重试。";
        }
    }
}
