/*
 * Stands in for the sync server (SyncConfig's base URL) that is not in this repo: the REST API that
 * SyncClient calls and SyncModels parses, served on 127.0.0.1 with an ephemeral port. Everything is
 * kept in memory: anonymous accounts, devices with secrets and status, access/refresh tokens,
 * approval and pairing sessions, and the encrypted record store with its server sequence.
 * Errors come back as the status + X-Error-Code header + {"code","detail"} body that SyncClient reads.
 */
package com.cybenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs every request through one handler that reads the body and then routes and mutates all
 * in-memory maps while holding the instance lock, so requests are applied one at a time. Routes on
 * the method and the decoded path segments, and checks the bearer token before any route past the
 * public auth and claim ones. Tests drive it with start, baseUrl and stop, and can force failures
 * with throttlePushes, which returns 429 for a set number of pushes, and setMaxPushBytes, which
 * returns 413 for pushes over a size.
 */
public final class SyncServerStub {
    private static final long ACCESS_TTL_MS = 3_600_000L;
    private static final int MAX_PUSH_RECORDS = 200;
    private static final int MAX_PULL_RECORDS = 500;
    private static final Set<String> COLLECTIONS = new HashSet<>(Arrays.asList("substance", "ingestion",
            "experience", "dose_component", "timeline", "settings", "tombstone", "custom_roa_info",
            "journal_entry", "custom_unit"));
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class ApiError extends Exception {
        final int status;
        final String code;
        int retryAfter;

        ApiError(int status, String code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Device {
        String id, accountId, fingerprint, name, platform, appChannel, appVersion, status;
        String secret, publicKey, wrappedDek, createdAt, lastSeenAt, approvedAt;
    }

    private static final class Session {
        String access, refresh, accountId, deviceId;
        long expiresAt;
        boolean revoked;
    }

    /** Approval (new device scans the QR of a logged-in one) or pairing session. */
    private static final class Handoff {
        String id, accountId, creatorDeviceId, label, pairingCode, verifyCode, status = "pending";
        String deviceId, receiverPublicKey, senderPublicKey, sealedPayload, claimedAt;
        long expiresAt;
    }

    private static final class Store {
        long head;
        final Map<String, JSONObject> records = new LinkedHashMap<>();
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, Handoff> approvals = new HashMap<>();
    private final Map<String, Handoff> pairings = new HashMap<>();
    private final Map<String, Store> stores = new HashMap<>();
    private int throttledPushes;
    private int retryAfterSeconds;
    private int maxPushBytes = 4 * 1024 * 1024;

    private HttpServer server;
    private ExecutorService executor;

    public synchronized void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sync-server-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The next {@code count} pushes get 429 with Retry-After {@code seconds}. */
    public synchronized void throttlePushes(int count, int seconds) {
        throttledPushes = count;
        retryAfterSeconds = seconds;
    }

    /** Pushes whose body is larger than this get 413. */
    public synchronized void setMaxPushBytes(int bytes) {
        maxPushBytes = bytes;
    }

    // ---- HTTP ----------------------------------------------------------------

    private void handle(HttpExchange ex) {
        int status;
        JSONObject out;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            synchronized (this) {
                try {
                    out = route(ex, raw);
                    status = out == null ? 204 : 200;
                } catch (ApiError e) {
                    status = e.status;
                    out = new JSONObject().put("code", e.code).put("detail", e.getMessage());
                    ex.getResponseHeaders().set("X-Error-Code", e.code);
                    if (e.retryAfter > 0) ex.getResponseHeaders().set("Retry-After", String.valueOf(e.retryAfter));
                }
            }
            if (out == null) {
                ex.sendResponseHeaders(status, -1);
            } else {
                byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(status, bytes.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            }
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private JSONObject route(HttpExchange ex, byte[] raw) throws Exception {
        String m = ex.getRequestMethod();
        List<String> p = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) p.add(URLDecoder.decode(s, "UTF-8"));
        }
        String path = String.join("/", p);
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        JSONObject body;
        try {
            body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ApiError(400, "invalid_request", "JSON 본문이 아닙니다.");
        }
        String tail = p.size() > 4 ? p.get(4) : "";
        if (m.equals("GET") && path.equals("v1/health")) return new JSONObject().put("status", "ok");
        if (m.equals("GET") && path.equals("v1/instance")) return instance();
        if (m.equals("POST") && path.equals("v1/auth/register")) return register(body);
        if (m.equals("POST") && path.equals("v1/auth/device")) return authDevice(ex, body);
        if (m.equals("POST") && path.equals("v1/auth/refresh")) return refresh(body);
        if (m.equals("POST") && path.equals("v1/pairing/approval/claim")) return claim(body);
        Session s = auth(ex);
        Device me = devices.get(s.deviceId);
        if (m.equals("POST") && path.equals("v1/auth/device-secret")) {
            me.secret = token(32);
            return envelope(me, null).put("device_secret", me.secret);
        }
        if (m.equals("POST") && path.equals("v1/auth/logout")) {
            Session target = body.has("refresh_token") ? byRefresh.get(body.getString("refresh_token")) : s;
            if (target != null && target.accountId.equals(s.accountId)) target.revoked = true;
            return null;
        }
        if (path.equals("v1/devices") && m.equals("GET")) return listDevices(active(me));
        if (p.size() == 3 && path.startsWith("v1/devices/") && m.equals("DELETE")) return revoke(active(me), p.get(2));
        if (path.startsWith("v1/pairing/approval")) return approval(m, p.size() == 3 ? "" : p.get(3), tail, body, me);
        if (path.startsWith("v1/pairing/sessions")) return pairing(m, p.size() == 3 ? "" : p.get(3), tail, body, me);
        if (m.equals("POST") && path.equals("v1/sync/push")) return push(active(me), body, raw.length);
        if (m.equals("GET") && path.equals("v1/sync/pull")) return pull(active(me), q);
        if (m.equals("GET") && path.equals("v1/sync/snapshot")) return snapshot(active(me), q);
        throw new ApiError(404, "not_found", "없는 경로입니다: " + m + " " + path);
    }

    // ---- instance, accounts, tokens --------------------------------------------

    private JSONObject instance() throws Exception {
        return new JSONObject().put("name", "local-sync").put("version", "1.0.0").put("api_version", "v1")
                .put("environment", "test").put("self_hosted_hint", "").put("registration_open", true)
                .put("password_login", false).put("pairing_required", false)
                .put("max_push_records", MAX_PUSH_RECORDS).put("max_pull_records", MAX_PULL_RECORDS)
                .put("encryption", new JSONObject().put("scheme", "xchacha20-poly1305")
                        .put("server_can_decrypt", false));
    }

    private JSONObject register(JSONObject body) throws Exception {
        JSONObject d = body.optJSONObject("device");
        if (d == null || d.optString("fingerprint").isEmpty()) {
            throw new ApiError(422, "invalid_request", "device.fingerprint 가 필요합니다.");
        }
        String account = "kj-" + hex(2) + "-" + hex(2) + "-" + hex(2);
        Device dev = newDevice(account, d.optString("fingerprint"), d.optString("name"), d, "active");
        dev.wrappedDek = d.has("wrapped_dek") ? d.getString("wrapped_dek") : null;
        dev.approvedAt = dev.createdAt;
        return envelope(dev, newSession(dev)).put("device_secret", dev.secret);
    }

    private JSONObject authDevice(HttpExchange ex, JSONObject body) throws Exception {
        String account = body.optString("account_id");
        String secret = body.optString("device_secret");
        Device dev = null;
        boolean known = false;
        for (Device d : devices.values()) {
            if (!d.accountId.equals(account)) continue;
            known = true;
            if (!secret.isEmpty() && secret.equals(d.secret)) dev = d;
        }
        if (!known) throw new ApiError(401, "invalid_credentials", "계정을 찾을 수 없습니다.");
        if (dev == null) throw new ApiError(401, "invalid_device_secret", "기기 자격 증명이 맞지 않습니다.");
        if ("revoked".equals(dev.status)) throw new ApiError(403, "device_revoked", "폐기된 기기입니다.");
        String fp = ex.getRequestHeaders().getFirst("X-Device-Fingerprint");
        String name = ex.getRequestHeaders().getFirst("X-Device-Name");
        if (fp != null) dev.fingerprint = fp;
        if (name != null) dev.name = URLDecoder.decode(name, "UTF-8");
        return envelope(dev, newSession(dev));
    }

    private JSONObject refresh(JSONObject body) throws Exception {
        Session s = byRefresh.get(body.optString("refresh_token"));
        if (s == null) throw new ApiError(401, "invalid_token", "알 수 없는 리프레시 토큰입니다.");
        if (s.revoked) throw new ApiError(401, "session_revoked", "세션이 종료되었습니다.");
        if ("revoked".equals(devices.get(s.deviceId).status)) {
            throw new ApiError(401, "device_revoked", "폐기된 기기입니다.");
        }
        byAccess.remove(s.access);
        byRefresh.remove(s.refresh);
        issue(s);
        return tokens(s);
    }

    private Session auth(HttpExchange ex) throws ApiError {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) throw new ApiError(401, "missing_token", "토큰이 없습니다.");
        Session s = byAccess.get(h.substring(7).trim());
        if (s == null || s.expiresAt < System.currentTimeMillis()) {
            throw new ApiError(401, "invalid_token", "토큰이 올바르지 않거나 만료되었습니다.");
        }
        if (s.revoked) throw new ApiError(401, "session_revoked", "세션이 종료되었습니다.");
        Device d = devices.get(s.deviceId);
        if ("revoked".equals(d.status)) throw new ApiError(403, "device_revoked", "폐기된 기기입니다.");
        d.lastSeenAt = now();
        return s;
    }

    private static Device active(Device d) throws ApiError {
        if (!"active".equals(d.status)) throw new ApiError(403, "device_pending", "승인되지 않은 기기입니다.");
        return d;
    }

    private Device newDevice(String account, String fingerprint, String name, JSONObject d, String status) {
        Device dev = new Device();
        dev.id = "dev_" + hex(8);
        dev.accountId = account;
        dev.fingerprint = fingerprint;
        dev.name = name;
        dev.platform = d.optString("platform", "android");
        dev.appChannel = d.optString("app_channel", "unknown");
        dev.appVersion = d.has("app_version") ? d.optString("app_version") : null;
        dev.status = status;
        dev.secret = token(32);
        dev.createdAt = now();
        devices.put(dev.id, dev);
        return dev;
    }

    private Session newSession(Device dev) {
        Session s = new Session();
        s.accountId = dev.accountId;
        s.deviceId = dev.id;
        issue(s);
        return s;
    }

    private void issue(Session s) {
        s.access = "at_" + token(24);
        s.refresh = "rt_" + token(24);
        s.expiresAt = System.currentTimeMillis() + ACCESS_TTL_MS;
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
    }

    private static JSONObject tokens(Session s) throws Exception {
        return new JSONObject().put("access_token", s.access).put("refresh_token", s.refresh)
                .put("token_type", "Bearer").put("expires_in", (s.expiresAt - System.currentTimeMillis()) / 1000)
                .put("expires_at", Instant.ofEpochMilli(s.expiresAt).toString());
    }

    private JSONObject envelope(Device dev, Session s) throws Exception {
        JSONObject o = new JSONObject().put("account_id", dev.accountId).put("device", json(dev));
        return s == null ? o : o.put("tokens", tokens(s));
    }

    private static JSONObject json(Device d) throws Exception {
        return new JSONObject().put("id", d.id).put("name", d.name).put("platform", d.platform)
                .put("app_channel", d.appChannel).putOpt("app_version", d.appVersion).put("status", d.status)
                .putOpt("public_key", d.publicKey).putOpt("wrapped_dek", d.wrappedDek)
                .put("created_at", d.createdAt).putOpt("last_seen_at", d.lastSeenAt)
                .putOpt("approved_at", d.approvedAt);
    }

    // ---- devices ---------------------------------------------------------------

    private JSONObject listDevices(Device me) throws Exception {
        JSONArray arr = new JSONArray();
        for (Device d : devices.values()) {
            if (d.accountId.equals(me.accountId)) arr.put(json(d));
        }
        return new JSONObject().put("devices", arr);
    }

    private JSONObject revoke(Device me, String id) throws ApiError {
        Device d = devices.get(id);
        if (d == null || !d.accountId.equals(me.accountId)) throw new ApiError(404, "device_not_found", "없는 기기입니다.");
        d.status = "revoked";
        for (Session s : byAccess.values()) {
            if (s.deviceId.equals(id)) s.revoked = true;
        }
        return null;
    }

    // ---- approval sessions (QR login and cross-version link) --------------------

    private Handoff newHandoff(Map<String, Handoff> into, Device me, JSONObject body) {
        Handoff h = new Handoff();
        h.id = "ses_" + hex(8);
        h.accountId = me.accountId;
        h.creatorDeviceId = me.id;
        h.label = body.optString("device_label", me.name);
        h.pairingCode = token(9).replace('-', 'x').replace('_', 'y');
        h.verifyCode = String.format("%06d", RANDOM.nextInt(1_000_000));
        int ttl = Math.max(30, Math.min(body.optInt("ttl_seconds", 300), 900));
        h.expiresAt = System.currentTimeMillis() + ttl * 1000L;
        into.put(h.id, h);
        return h;
    }

    /** Open sessions past their expiry read as expired. */
    private static String state(Handoff h) {
        boolean open = h.status.equals("pending") || h.status.equals("claimed") || h.status.equals("sealed");
        if (open && h.expiresAt < System.currentTimeMillis()) h.status = "expired";
        return h.status;
    }

    private static Handoff owned(Map<String, Handoff> from, String id, Device me) throws ApiError {
        Handoff h = from.get(id);
        if (h == null || !h.accountId.equals(me.accountId)) throw new ApiError(404, "session_not_found", "없는 세션입니다.");
        return h;
    }

    private static void expect(Handoff h, String status) throws ApiError {
        String st = state(h);
        if (st.equals("expired")) throw new ApiError(410, "pairing_expired", "세션이 만료되었습니다.");
        if (!st.equals(status)) throw new ApiError(409, "invalid_state", "세션 상태가 " + st + " 입니다.");
    }

    private JSONObject approval(String m, String id, String tail, JSONObject body, Device me) throws Exception {
        if (m.equals("POST") && id.isEmpty()) {
            Handoff h = newHandoff(approvals, active(me), body);
            return new JSONObject().put("session_id", h.id).put("pairing_code", h.pairingCode)
                    .put("expires_at", Instant.ofEpochMilli(h.expiresAt).toString()).put("server_url", baseUrl())
                    .put("qr_payload", "kjlogin://approve?code=" + URLEncoder.encode(h.pairingCode, "UTF-8")
                            + "&verify=" + URLEncoder.encode(h.verifyCode, "UTF-8"));
        }
        Handoff h = owned(approvals, id, me);
        if (m.equals("GET") && tail.equals("result")) {
            JSONObject o = new JSONObject().put("session_id", h.id).put("status", state(h));
            return h.status.equals("approved")
                    ? o.put("sealed_payload", h.sealedPayload).put("account_id", h.accountId) : o;
        }
        active(me);
        Device claimed = h.deviceId == null ? null : devices.get(h.deviceId);
        if (m.equals("GET") && tail.isEmpty()) {
            JSONObject o = new JSONObject().put("session_id", h.id).put("status", state(h))
                    .put("expires_at", Instant.ofEpochMilli(h.expiresAt).toString());
            if (claimed != null) {
                o.put("device", new JSONObject().put("device_id", claimed.id).put("name", claimed.name)
                        .put("platform", claimed.platform).put("app_channel", claimed.appChannel)
                        .putOpt("app_version", claimed.appVersion).put("receiver_public_key", h.receiverPublicKey)
                        .put("claimed_at", h.claimedAt).put("verify_code", h.verifyCode));
            }
            return o;
        }
        if (m.equals("POST") && tail.equals("approve")) {
            expect(h, "claimed");
            if (body.has("verify_code") && !h.verifyCode.equals(body.getString("verify_code"))) {
                throw new ApiError(400, "verify_code_mismatch", "확인 코드가 다릅니다.");
            }
            h.senderPublicKey = body.optString("sender_public_key");
            h.sealedPayload = body.optString("sealed_payload");
            h.status = "approved";
            claimed.status = "active";
            claimed.approvedAt = now();
            return new JSONObject().put("session_id", h.id).put("device_id", claimed.id)
                    .put("status", h.status).put("device", json(claimed));
        }
        if ((m.equals("POST") && tail.equals("reject")) || (m.equals("DELETE") && tail.isEmpty())) {
            String st = state(h);
            if (st.equals("pending") || st.equals("claimed")) {
                // The claimed device stays pending: it can still read the result, and nothing else.
                h.status = m.equals("POST") ? "rejected" : "cancelled";
            }
            return null;
        }
        throw new ApiError(404, "not_found", "없는 경로입니다.");
    }

    private JSONObject claim(JSONObject body) throws Exception {
        Handoff h = null;
        for (Handoff a : approvals.values()) {
            if (a.pairingCode.equals(body.optString("pairing_code"))) h = a;
        }
        if (h == null) throw new ApiError(404, "pairing_code_invalid", "알 수 없는 코드입니다.");
        if (state(h).equals("expired")) throw new ApiError(410, "pairing_expired", "세션이 만료되었습니다.");
        if (!h.status.equals("pending")) throw new ApiError(409, "pairing_code_invalid", "이미 사용된 코드입니다.");
        Device dev = newDevice(h.accountId, body.optString("fingerprint"), body.optString("name"), body, "pending");
        dev.publicKey = body.optString("receiver_public_key");
        h.deviceId = dev.id;
        h.receiverPublicKey = dev.publicKey;
        h.claimedAt = now();
        h.status = "claimed";
        return new JSONObject().put("session_id", h.id).put("device_id", dev.id).put("status", h.status)
                .put("expires_at", Instant.ofEpochMilli(h.expiresAt).toString())
                .put("tokens", tokens(newSession(dev))).put("approver_device_name", h.label)
                .put("verify_code", h.verifyCode).put("account_id", h.accountId).put("device_secret", dev.secret);
    }

    // ---- pairing sessions (receiver shows its key, a logged-in device seals the payload) ----

    private JSONObject pairing(String m, String id, String tail, JSONObject body, Device me) throws Exception {
        if (m.equals("POST") && id.isEmpty()) {
            Handoff h = newHandoff(pairings, me, body);
            h.receiverPublicKey = body.optString("receiver_public_key");
            return new JSONObject().put("session_id", h.id).put("pairing_code", h.pairingCode)
                    .put("expires_at", Instant.ofEpochMilli(h.expiresAt).toString()).put("server_url", baseUrl());
        }
        Handoff h = owned(pairings, id, me);
        Device receiver = devices.get(h.creatorDeviceId);
        if (m.equals("GET") && tail.isEmpty()) {
            return new JSONObject().put("session_id", h.id).put("status", state(h))
                    .put("expires_at", Instant.ofEpochMilli(h.expiresAt).toString()).put("device_id", receiver.id)
                    .putOpt("sender_public_key", h.senderPublicKey).putOpt("sealed_payload", h.sealedPayload);
        }
        if (m.equals("POST") && tail.equals("seal")) {
            active(me);
            expect(h, "pending");
            if (!h.pairingCode.equals(body.optString("pairing_code"))) {
                throw new ApiError(400, "pairing_code_invalid", "페어링 코드가 다릅니다.");
            }
            h.senderPublicKey = body.optString("sender_public_key");
            h.sealedPayload = body.optString("sealed_payload");
            h.status = "sealed";
            return new JSONObject().put("session_id", h.id).put("status", h.status);
        }
        if (m.equals("POST") && tail.equals("ack")) {
            expect(h, "sealed");
            receiver.wrappedDek = body.optString("wrapped_dek");
            if (body.has("public_key")) receiver.publicKey = body.getString("public_key");
            if ("pending".equals(receiver.status)) {
                receiver.status = "active";
                receiver.approvedAt = now();
            }
            h.status = "completed";
            return json(receiver);
        }
        if (m.equals("DELETE") && tail.isEmpty()) {
            String st = state(h);
            if (st.equals("pending") || st.equals("sealed")) h.status = "cancelled";
            return null;
        }
        throw new ApiError(404, "not_found", "없는 경로입니다.");
    }

    // ---- record store --------------------------------------------------------------

    private JSONObject push(Device me, JSONObject body, int size) throws Exception {
        if (throttledPushes > 0) {
            throttledPushes--;
            ApiError e = new ApiError(429, "sync_push_rate_limited", "요청이 너무 잦습니다.");
            e.retryAfter = retryAfterSeconds;
            throw e;
        }
        if (size > maxPushBytes) throw new ApiError(413, "push_too_large", "요청이 너무 큽니다.");
        JSONArray in = body.optJSONArray("records");
        if (in == null) throw new ApiError(422, "invalid_request", "records 가 필요합니다.");
        if (in.length() > MAX_PUSH_RECORDS) throw new ApiError(413, "push_batch_too_large", "레코드가 너무 많습니다.");
        Store store = stores.computeIfAbsent(me.accountId, k -> new Store());
        int applied = 0, duplicate = 0, rejected = 0, conflicts = 0;
        JSONArray results = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject r = in.optJSONObject(i) == null ? new JSONObject() : in.getJSONObject(i);
            String collection = r.optString("collection"), rid = r.optString("record_id"), hlc = r.optString("hlc");
            JSONObject res = new JSONObject().put("record_id", rid).put("collection", collection);
            results.put(res);
            String problem = !COLLECTIONS.contains(collection) ? "unknown collection"
                    : rid.isEmpty() ? "missing record_id" : hlc.isEmpty() ? "missing hlc"
                    : r.optString("ciphertext").isEmpty() ? "missing ciphertext" : null;
            if (problem != null) {
                rejected++;
                res.put("status", "rejected").put("detail", problem);
                continue;
            }
            String key = collection + "\u001f" + rid;
            JSONObject cur = store.records.get(key);
            if (cur != null && r.has("content_hash") && r.getString("content_hash").equals(cur.optString("content_hash"))
                    && r.optBoolean("deleted") == cur.optBoolean("deleted")) {
                duplicate++;
                res.put("status", "duplicate").put("server_seq", cur.getLong("server_seq")).put("server_hlc", cur.getString("hlc"));
            } else if (cur != null && compareHlc(hlc, cur.getString("hlc")) <= 0) {
                conflicts++;
                res.put("status", "conflict_stale").put("server_seq", cur.getLong("server_seq")).put("server_hlc", cur.getString("hlc"));
            } else {
                JSONObject stored = new JSONObject();
                for (String f : new String[] {"collection", "record_id", "ciphertext", "nonce", "hlc", "content_hash",
                        "deleted", "network_version", "network_source"}) {
                    stored.putOpt(f, r.opt(f));
                }
                stored.put("server_seq", ++store.head).put("updated_by", me.id).put("updated_at", now());
                store.records.remove(key);
                store.records.put(key, stored);
                applied++;
                res.put("status", "applied").put("server_seq", store.head).put("server_hlc", hlc);
            }
        }
        return new JSONObject().put("applied", applied).put("duplicate", duplicate).put("rejected", rejected)
                .put("conflicts", conflicts).put("cursor", store.head).put("results", results);
    }

    private JSONObject pull(Device me, Map<String, List<String>> q) throws Exception {
        long since = Long.parseLong(first(q, "since_seq", "0"));
        List<String> only = q.get("collections");
        List<JSONObject> match = new ArrayList<>();
        Store store = stores.computeIfAbsent(me.accountId, k -> new Store());
        for (JSONObject r : store.records.values()) {
            if (r.getLong("server_seq") > since && (only == null || only.contains(r.getString("collection")))) match.add(r);
        }
        return page(match, 0, limit(q), Math.max(since, store.head));
    }

    private JSONObject snapshot(Device me, Map<String, List<String>> q) throws Exception {
        Store store = stores.computeIfAbsent(me.accountId, k -> new Store());
        return page(new ArrayList<>(store.records.values()), Integer.parseInt(first(q, "offset", "0")), limit(q), store.head);
    }

    /** Records in server order; the cursor is the last one's sequence while more follow. */
    private static JSONObject page(List<JSONObject> all, int offset, int limit, long head) throws Exception {
        all.sort((a, b) -> Long.compare(a.optLong("server_seq"), b.optLong("server_seq")));
        int end = Math.min(all.size(), offset + limit);
        JSONArray arr = new JSONArray();
        for (int i = Math.max(0, offset); i < end; i++) arr.put(all.get(i));
        boolean more = end < all.size();
        long cursor = more ? all.get(end - 1).getLong("server_seq") : head;
        return new JSONObject().put("records", arr).put("cursor", cursor).put("has_more", more);
    }

    private static int limit(Map<String, List<String>> q) {
        return Math.max(1, Math.min(Integer.parseInt(first(q, "limit", "200")), MAX_PULL_RECORDS));
    }

    /** Compares HLC texts part by part: digit runs as numbers, other parts as text. */
    static int compareHlc(String a, String b) {
        String[] x = a.split("[^0-9A-Za-z]+"), y = b.split("[^0-9A-Za-z]+");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? new java.math.BigInteger(x[i]).compareTo(new java.math.BigInteger(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }

    // ---- helpers -------------------------------------------------------------------

    private static Map<String, List<String>> query(String raw) throws Exception {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            q.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), k -> new ArrayList<>())
                    .add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String key, String fallback) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? fallback : v.get(0);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", RANDOM.nextInt(256)));
        return sb.toString();
    }

    private static String now() {
        return Instant.now().toString();
    }
}
