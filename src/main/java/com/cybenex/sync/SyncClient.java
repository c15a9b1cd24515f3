/*
 * Blocking REST client for a sync server: each public method builds a JSON body or query path and
 * hands it to get, post or delete, which all go through request and then execute. execute opens
 * one HttpURLConnection per call and adds the bearer token read from the shared TokenStore when
 * auth is set. It writes any body and turns every non-2xx reply into a SyncException carrying
 * status, error code, message and Retry-After. request catches a 401 on an authenticated call,
 * renews the pair through the unauthenticated refresh endpoint, saves it to the TokenStore and
 * replays the call once. SyncConfig supplies the base URL, channel and app version.
 */
package com.cybenex.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync server REST client over HttpURLConnection + org.json.
 *
 * Auth wiring: through a {@link TokenStore}, every authenticated call reads
 * the access token itself and refreshes once on a 401, persisting the new tokens.
 *
 * All methods are blocking — never call them on the main thread.
 */
public final class SyncClient {
    /**
     * Applied to every connection in execute: 15 seconds to connect, and 60 seconds for each read
     * on the next line.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    private final SyncConfig config;
    /**
     * Read before each authenticated call, written after a successful refresh and cleared when a
     * refresh cannot be made or fails.
     */
    private final TokenStore tokens;

    public SyncClient(SyncConfig config, TokenStore tokens) {
        this.config = config;
        this.tokens = tokens;
    }

    // ---- public API ---------------------------------------------------------

    public SyncModels.InstanceInfo instance() throws SyncException {
        // Unauthenticated, so it works before any token exists.
        return SyncModels.InstanceInfo.parse(get("v1/instance", false));
    }

    public JSONObject health() throws SyncException {
        return get("v1/health", false);
    }

    /** Registers this device without a wrapped DEK. */
    public SyncModels.TokenEnvelope register(
            String deviceFingerprint, String deviceName) throws SyncException {
        // A null wrappedDek leaves the wrapped_dek key out of the device object.
        return register(deviceFingerprint, deviceName, null);
    }

    /**
     * Registration with an optional wrapped DEK: the `wrapped_dek` envelope
     * is sent in the register body's device object.
     */
    public SyncModels.TokenEnvelope register(
            String deviceFingerprint, String deviceName, String wrappedDek) throws SyncException {
        JSONObject body = new JSONObject();
        try {
            JSONObject device = new JSONObject();
            device.put("fingerprint", deviceFingerprint);
            device.put("name", deviceName);
            device.put("platform", "android");
            // The channel is mapped through serverChannel, so "internal" is sent as "alpha", and
            // null or any unlisted value is sent as "unknown".
            device.put("app_channel", config.serverChannel());
            if (config.appVersion != null) device.put("app_version", config.appVersion);
            if (wrappedDek != null) device.put("wrapped_dek", wrappedDek);
            body.put("device", device);
        } catch (Exception e) {
            // Any failure while building the body is rewrapped as status 0 with no error code, so
            // callers handle one exception type for build and HTTP failures alike.
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        // Sent without a token because the device has none yet.
        return SyncModels.TokenEnvelope.parse(post("v1/auth/register", body, false));
    }

    /** Issue tokens for an already-registered device using its device secret. */
    public SyncModels.TokenEnvelope authenticateDevice(
            String accountId,
            String deviceSecret,
            String deviceFingerprint,
            String deviceName) throws SyncException {
        JSONObject body = new JSONObject();
        try {
            body.put("account_id", accountId);
            body.put("device_secret", deviceSecret);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        // The fingerprint and name travel as request headers through the five-argument post, not
        // in the JSON body.
        return SyncModels.TokenEnvelope.parse(
                post("v1/auth/device", body, false, deviceFingerprint, deviceName));
    }

    public SyncModels.TokenEnvelope rotateDeviceSecret() throws SyncException {
        // Authenticated POST with an empty JSON body; the reply is read as a full token envelope.
        return SyncModels.TokenEnvelope.parse(
                post("v1/auth/device-secret", new JSONObject(), true));
    }

    public SyncModels.TokenPair refresh(String refreshToken) throws SyncException {
        JSONObject body = new JSONObject();
        try {
            body.put("refresh_token", refreshToken);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        // Unauthenticated on purpose: request calls this method from its 401 handler, and with
        // auth false a 401 here is thrown straight back instead of starting another refresh.
        return SyncModels.TokenPair.parse(post("v1/auth/refresh", body, false));
    }

    /** Revoke the supplied or current access-token session. */
    public void logout(String refreshToken) throws SyncException {
        JSONObject body = new JSONObject();
        // With a null refresh token the body is an empty object.
        if (refreshToken != null) {
            try {
                body.put("refresh_token", refreshToken);
            } catch (Exception e) {
                throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
            }
        }
        // The reply is discarded; as an authenticated call a 401 here still goes through refresh
        // and replay.
        post("v1/auth/logout", body, true);
    }

    public SyncModels.DeviceList listDevices() throws SyncException {
        return SyncModels.DeviceList.parse(get("v1/devices", true));
    }

    public void revokeDevice(String id) throws SyncException {
        // The id is form-encoded so characters such as "/" cannot split it into extra path
        // segments.
        delete("v1/devices/" + urlEncode(id), true);
    }

    // ---- pairing --------------------------------------------------------------

    public SyncModels.PairingSession createPairingSession(
            String receiverPublicKey, String deviceLabel, int ttlSeconds)
            throws SyncException {
        JSONObject body = new JSONObject();
        try {
            body.put("receiver_public_key", receiverPublicKey);
            // The label is optional, while ttl_seconds is always sent.
            if (deviceLabel != null) body.put("device_label", deviceLabel);
            body.put("ttl_seconds", ttlSeconds);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        return SyncModels.PairingSession.parse(post("v1/pairing/sessions", body, true));
    }

    public SyncModels.PairingStatus getPairingSession(String id) throws SyncException {
        return SyncModels.PairingStatus.parse(
                get("v1/pairing/sessions/" + urlEncode(id), true));
    }

    public void sealPairingSession(
            String id, String pairingCode, String senderPublicKey, String sealedPayload)
            throws SyncException {
        JSONObject body = new JSONObject();
        try {
            body.put("pairing_code", pairingCode);
            body.put("sender_public_key", senderPublicKey);
            body.put("sealed_payload", sealedPayload);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        // The reply is parsed only to surface errors and is then discarded.
        post("v1/pairing/sessions/" + urlEncode(id) + "/seal", body, true);
    }

    public SyncModels.Device ackPairingSession(
            String id, String wrappedDek, String publicKey) throws SyncException {
        JSONObject body = new JSONObject();
        try {
            body.put("wrapped_dek", wrappedDek);
            if (publicKey != null) body.put("public_key", publicKey);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        return SyncModels.Device.parse(
                post("v1/pairing/sessions/" + urlEncode(id) + "/ack", body, true));
    }

    public void cancelPairingSession(String id) throws SyncException {
        delete("v1/pairing/sessions/" + urlEncode(id), true);
    }

    // ---- approval pairing -------------------------------------------------------

    public SyncModels.ApprovalSession createApproval(String deviceLabel, int ttlSeconds)
            throws SyncException {
        JSONObject body = new JSONObject();
        try {
            if (deviceLabel != null) body.put("device_label", deviceLabel);
            body.put("ttl_seconds", ttlSeconds);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        return SyncModels.ApprovalSession.parse(post("v1/pairing/approval", body, true));
    }

    public SyncModels.ApprovalClaim claimApproval(
            String approvalCode,
            String deviceFingerprint,
            String deviceName,
            String appChannel,
            String appVersion,
            String receiverPublicKey) throws SyncException {
        JSONObject body = new JSONObject();
        try {
            // The approval code goes under the pairing_code key.
            body.put("pairing_code", approvalCode);
            body.put("fingerprint", deviceFingerprint);
            body.put("name", deviceName);
            body.put("platform", "android");
            // appChannel is sent as given, unlike register, which maps the channel through
            // serverChannel.
            body.put("app_channel", appChannel);
            if (appVersion != null) body.put("app_version", appVersion);
            body.put("receiver_public_key", receiverPublicKey);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        // Unauthenticated, since the claiming device is not yet registered.
        return SyncModels.ApprovalClaim.parse(
                post("v1/pairing/approval/claim", body, false));
    }

    public SyncModels.ApprovalStatus getApproval(String id) throws SyncException {
        return SyncModels.ApprovalStatus.parse(
                get("v1/pairing/approval/" + urlEncode(id), true));
    }

    public SyncModels.ApprovalApprove approveApproval(
            String id, String senderPublicKey, String sealedPayload, String code)
            throws SyncException {
        JSONObject body = new JSONObject();
        try {
            body.put("sender_public_key", senderPublicKey);
            body.put("sealed_payload", sealedPayload);
            // verify_code is sent only when a code is given.
            if (code != null) body.put("verify_code", code);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        return SyncModels.ApprovalApprove.parse(
                post("v1/pairing/approval/" + urlEncode(id) + "/approve", body, true));
    }

    public void rejectApproval(String id, String reason) throws SyncException {
        JSONObject body = new JSONObject();
        if (reason != null) {
            try {
                body.put("reason", reason);
            } catch (Exception e) {
                throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
            }
        }
        post("v1/pairing/approval/" + urlEncode(id) + "/reject", body, true);
    }

    public SyncModels.ApprovalResult getApprovalResult(String id) throws SyncException {
        return SyncModels.ApprovalResult.parse(
                get("v1/pairing/approval/" + urlEncode(id) + "/result", true));
    }

    public void cancelApproval(String id) throws SyncException {
        delete("v1/pairing/approval/" + urlEncode(id), true);
    }

    // ---- sync -----------------------------------------------------------------

    public SyncModels.PushResponse push(JSONArray records) throws SyncException {
        JSONObject body = new JSONObject();
        try {
            // The caller's array is embedded as the records value.
            body.put("records", records);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 만들지 못했습니다.", e);
        }
        return SyncModels.PushResponse.parse(post("v1/sync/push", body, true));
    }

    public SyncModels.PullResponse pull(Long sinceSeq, Integer limit,
            List<String> collections) throws SyncException {
        // sep starts as '?' and becomes '&' after the first parameter, so only present parameters
        // appear. For example, sinceSeq 42, limit null and collections [a, b] give
        // v1/sync/pull?since_seq=42&collections=a&collections=b, and all nulls give the bare path.
        StringBuilder path = new StringBuilder("v1/sync/pull");
        char sep = '?';
        if (sinceSeq != null) {
            path.append(sep).append("since_seq=").append(sinceSeq.longValue());
            sep = '&';
        }
        if (limit != null) {
            path.append(sep).append("limit=").append(limit.intValue());
            sep = '&';
        }
        if (collections != null && !collections.isEmpty()) {
            // Each collection is added under a repeated collections key, encoded separately.
            for (String collection : collections) {
                path.append(sep).append("collections=").append(urlEncode(collection));
                sep = '&';
            }
        }
        return SyncModels.PullResponse.parse(get(path.toString(), true));
    }

    public SyncModels.PullResponse snapshot(Integer limit, int offset) throws SyncException {
        StringBuilder path = new StringBuilder("v1/sync/snapshot");
        // offset is always written first, so the '?' can be fixed; limit 100 and offset 0 give
        // v1/sync/snapshot?offset=0&limit=100.
        path.append("?offset=").append(offset);
        if (limit != null) path.append("&limit=").append(limit.intValue());
        return SyncModels.PullResponse.parse(get(path.toString(), true));
    }

    // ---- HTTP plumbing --------------------------------------------------------

    private JSONObject get(String path, boolean auth) throws SyncException {
        // GET and DELETE pass a null body, so execute opens no output stream for them.
        return request("GET", path, null, auth, null, null);
    }

    private JSONObject post(String path, JSONObject body, boolean auth)
            throws SyncException {
        return request("POST", path, body, auth, null, null);
    }

    /** POST with the device fingerprint and device name headers. */
    private JSONObject post(String path, JSONObject body, boolean auth,
            String deviceFingerprint, String deviceName) throws SyncException {
        return request("POST", path, body, auth, deviceFingerprint, deviceName);
    }

    private JSONObject delete(String path, boolean auth) throws SyncException {
        return request("DELETE", path, null, auth, null, null);
    }

    /**
     * Refreshes once silently on a 401 for authenticated calls. If there is no
     * refresh token or the refresh fails, tokens are cleared and the caller
     * receives the original 401 SyncException.
     */
    private JSONObject request(
            String method,
            String path,
            JSONObject body,
            boolean auth,
            String deviceFingerprint,
            String deviceName) throws SyncException {
        try {
            return execute(method, path, body, auth, deviceFingerprint, deviceName);
        } catch (SyncException e) {
            // Errors that are not unauthorized, and every error from unauthenticated calls, pass
            // through unchanged.
            if (!e.isUnauthorized() || !auth) throw e;
            String refreshToken = tokens.refreshToken();
            if (refreshToken == null || refreshToken.isEmpty()) {
                // With no usable refresh token the stored tokens are dropped before the original
                // error is rethrown.
                tokens.clearTokens();
                throw e;
            }
            SyncModels.TokenPair renewed;
            try {
                renewed = refresh(refreshToken);
            } catch (SyncException refreshFailure) {
                tokens.clearTokens();
                // The caller sees the original 401, not the refresh failure.
                throw e;
            }
            // The expiry string is converted to epoch milliseconds, with 0L passed as the
            // fallback.
            long expiresAt = SyncTime.parseToMillisOr(renewed.expiresAt, 0L);
            // Saved before the replay because execute reads the access token from the store, not
            // from renewed.
            tokens.save(renewed.accessToken, renewed.refreshToken, expiresAt, null);
            // The replay calls execute directly rather than request, so a second 401 propagates
            // without another refresh; each call refreshes at most once.
            return execute(method, path, body, auth, deviceFingerprint, deviceName);
        }
    }

    private JSONObject execute(
            String method,
            String path,
            JSONObject body,
            boolean auth,
            String deviceFingerprint,
            String deviceName) throws SyncException {
        HttpURLConnection conn = null;
        try {
            // The token is checked before any connection is opened; a missing one raises a local
            // 401 with code missing_token and no network traffic.
            String token = null;
            if (auth) {
                token = tokens.accessToken();
                if (token == null || token.isEmpty()) {
                    throw new SyncException(401, "missing_token", "로그인 토큰이 없습니다.");
                }
            }

            URL url = new URL(config.normalizedBaseUrl() + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (deviceFingerprint != null) {
                conn.setRequestProperty("X-Device-Fingerprint", deviceFingerprint);
            }
            if (deviceName != null) {
                // The name passes through HeaderEncoding before it is set, while the fingerprint
                // is set as given.
                conn.setRequestProperty("X-Device-Name", HeaderEncoding.encode(deviceName));
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count; a three-byte
                // character counts three. Fixed-length mode sends that as Content-Length without
                // buffering the body.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    out.close();
                }
            }

            int code = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream on codes of 400 and above, so those
            // replies are read from the error stream, which may be null.
            String text = readBody(code >= 400 ? conn.getErrorStream() : conn.getInputStream());

            if (code >= 200 && code < 300) {
                // An empty 2xx body, as in a 204, becomes an empty object so the parse methods
                // never receive null. Non-JSON 2xx text fails here and ends in the generic catch
                // as status 0.
                return (text == null || text.trim().isEmpty())
                        ? new JSONObject() : new JSONObject(text);
            }

            // The X-Error-Code header takes precedence; the body's "code" field is used only when
            // the header is absent.
            String errorCode = conn.getHeaderField("X-Error-Code");
            String message = null;
            if (text != null && !text.trim().isEmpty()) {
                try {
                    JSONObject parsed = new JSONObject(text);
                    if (errorCode == null) errorCode = SyncModels.optStringOrNull(parsed, "code");
                    // detail may be a plain string or an array; for the array, the first object's
                    // msg is used. For example, {"detail":[{"msg":"field required"}]} yields
                    // "field required".
                    Object detail = parsed.opt("detail");
                    if (detail instanceof String) {
                        message = (String) detail;
                    } else if (detail instanceof JSONArray
                            && ((JSONArray) detail).length() > 0) {
                        JSONObject first = ((JSONArray) detail).optJSONObject(0);
                        if (first != null) message = first.optString("msg", null);
                    }
                } catch (Exception ignored) {
                    // non-JSON error body; fall back to defaults below
                }
            }
            SyncException httpError = new SyncException(code, errorCode, message);
            // Only a whole-seconds Retry-After is kept; an HTTP-date value fails parseInt and is
            // ignored.
            String retryAfter = conn.getHeaderField("Retry-After");
            if (retryAfter != null) {
                try {
                    httpError.withRetryAfter(Integer.parseInt(retryAfter.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            throw httpError;
        } catch (SyncException e) {
            // Rethrown as is so the generic catch below does not rewrap the SyncExceptions built
            // above.
            throw e;
        } catch (IOException e) {
            // Timeouts and connection failures arrive as IOException and are mapped by network.
            throw SyncException.network(e);
        } catch (Exception e) {
            throw new SyncException(0, null, "요청을 처리하지 못했습니다.", e);
        } finally {
            // Runs after the body has been fully read, so each call uses a fresh connection.
            if (conn != null) conn.disconnect();
        }
    }

    private static String readBody(InputStream stream) throws IOException {
        // A null stream yields null text, which execute treats like an empty body.
        if (stream == null) return null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // The whole stream is read into memory in 8 KiB chunks and decoded as UTF-8 whatever
            // charset the response declares.
            while ((n = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            // If encoding throws, the raw value is placed in the path unencoded.
            return value;
        }
    }
}
