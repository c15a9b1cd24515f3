/*
 * Stand-in for the wiki server (menhera.network, a MediaWiki site) that MenheraOAuth and
 * MenheraApi talk to, for tests on loopback. It serves, in memory:
 *  - /w/rest.php/oauth2/authorize: OAuth 2.0 authorization with PKCE. It checks the client id and
 *    redirect URI, remembers the S256 code challenge and, standing in for a user who is logged in
 *    and approves, answers with a redirect to the redirect URI carrying a code and the state.
 *  - /w/rest.php/oauth2/access_token: grant_type authorization_code (one use per code, the
 *    verifier checked against the challenge) and refresh_token (rotated on use); errors as OAuth
 *    JSON ({"error", "error_description"}).
 *  - /w/api.php?action=cargoquery: the Cargo extension's query over tables the caller loads with
 *    table(): the fields asked for, a where clause of the form field="value", the limit. A valid
 *    Bearer token is required; unknown tables and fields are API errors. Like Cargo it writes
 *    field names with spaces for underscores and HTML-escapes the values; a field that a row lacks
 *    (a blank cell) is JSON null.
 */
package com.cybenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WikiServerStub implements AutoCloseable {
    private static final Pattern WHERE = Pattern.compile("\\s*(\\w+)\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*");

    private final HttpServer server;
    private final String clientId;
    private final String redirect;
    /** Lifetime of the access tokens it issues. */
    public volatile long tokenLifetimeSeconds = 3600;

    /** code -> {code challenge, redirect URI}. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** access token -> expiry in epoch ms. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    /** table -> {columns, rows}; rows map column to value. */
    private final Map<String, List<String>> columns = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> rows = new ConcurrentHashMap<>();

    public WikiServerStub(String clientId, String redirect) throws IOException {
        this.clientId = clientId;
        this.redirect = redirect;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/w/rest.php/oauth2/authorize", this::authorize);
        server.createContext("/w/rest.php/oauth2/access_token", this::token);
        server.createContext("/w/api.php", this::api);
        server.start();
    }

    /** The site address, e.g. "http://127.0.0.1:41234". */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Declares a Cargo table with its columns (a comma list) and rows, each given as column,
     * value pairs; a column a row leaves out is empty. Replaces an earlier table of that name.
     */
    public void table(String name, String columnList, String[]... pairs) {
        List<String> cols = Arrays.asList(columnList.split(","));
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] p : pairs) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i + 1 < p.length; i += 2) {
                if (!cols.contains(p[i])) throw new IllegalArgumentException("no column " + p[i]);
                row.put(p[i], p[i + 1]);
            }
            list.add(row);
        }
        rows.put(name, list);
        columns.put(name, cols);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- OAuth ----

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (!clientId.equals(q.get("client_id"))) {
            send(ex, 401, oauthError("invalid_client", "Client authentication failed"));
            return;
        }
        if (!redirect.equals(q.get("redirect_uri"))) {
            send(ex, 400, oauthError("invalid_request", "redirect_uri does not match the client"));
            return;
        }
        String to = redirect + "?state=" + enc(q.getOrDefault("state", ""));
        String challenge = q.get("code_challenge");
        if (!"code".equals(q.get("response_type"))) {
            to += "&error=unsupported_response_type";
        } else if (challenge == null || !"S256".equals(q.get("code_challenge_method"))) {
            to += "&error=invalid_request&error_description=" + enc("PKCE S256 challenge required");
        } else {
            String code = random();
            codes.put(code, new String[]{challenge, redirect});
            to += "&code=" + code;
        }
        ex.getResponseHeaders().set("Location", to);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"POST".equals(ex.getRequestMethod()) || !clientId.equals(f.get("client_id"))) {
            send(ex, 401, oauthError("invalid_client", "Client authentication failed"));
            return;
        }
        String grant = f.get("grant_type");
        if ("authorization_code".equals(grant)) {
            String code = f.get("code");
            String[] c = code == null ? null : codes.remove(code);
            if (c == null || !c[1].equals(f.get("redirect_uri"))) {
                send(ex, 400, oauthError("invalid_grant", "Authorization code is invalid or was used"));
            } else if (!c[0].equals(s256(f.getOrDefault("code_verifier", "")))) {
                send(ex, 400, oauthError("invalid_grant", "Failed to verify code_verifier"));
            } else {
                send(ex, 200, issue());
            }
        } else if ("refresh_token".equals(grant)) {
            String rt = f.get("refresh_token");
            if (rt == null || !refreshTokens.remove(rt)) {
                send(ex, 400, oauthError("invalid_grant", "Refresh token is invalid or revoked"));
            } else {
                send(ex, 200, issue());
            }
        } else {
            send(ex, 400, oauthError("unsupported_grant_type", "grant_type " + grant));
        }
    }

    private JSONObject issue() {
        String access = random();
        String refresh = random();
        accessTokens.put(access, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        refreshTokens.add(refresh);
        return json("token_type", "Bearer", "expires_in", tokenLifetimeSeconds,
                "access_token", access, "refresh_token", refresh);
    }

    private static JSONObject oauthError(String error, String description) {
        return json("error", error, "error_description", description);
    }

    // ---- Cargo ----

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long expiry = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            send(ex, 200, apiError("mwoauth-invalid-authorization", "The authorization headers in your request are not valid"));
            return;
        }
        if (!"cargoquery".equals(q.get("action"))) {
            send(ex, 200, apiError("badvalue", "Unrecognized value for parameter \"action\""));
            return;
        }
        String table = q.getOrDefault("tables", "").trim();
        List<String> cols = columns.get(table);
        if (cols == null) {
            send(ex, 200, apiError("internal_api_error_MWException", "No database table exists for \"" + table + "\"."));
            return;
        }
        List<String> fields = new ArrayList<>();
        for (String f : q.getOrDefault("fields", "").split(",")) {
            if (!cols.contains(f.trim())) {
                send(ex, 200, apiError("internal_api_error_MWException", "Field \"" + f.trim() + "\" not found in table " + table));
                return;
            }
            fields.add(f.trim());
        }
        String where = q.get("where");
        String wField = null, wValue = null;
        if (where != null && !where.trim().isEmpty()) {
            Matcher m = WHERE.matcher(where);
            if (!m.matches() || !cols.contains(m.group(1))) {
                send(ex, 200, apiError("internal_api_error_MWException", "Bad where clause: " + where));
                return;
            }
            wField = m.group(1);
            wValue = m.group(2).replaceAll("\\\\(.)", "$1");
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
        JSONArray out = new JSONArray();
        for (Map<String, String> row : rows.get(table)) {
            if (out.length() >= limit) break;
            if (wField != null && !wValue.equals(row.getOrDefault(wField, ""))) continue;
            Map<String, Object> title = new java.util.LinkedHashMap<>();
            for (String f : fields) title.put(f.replace('_', ' '), row.containsKey(f) ? escape(row.get(f)) : JSONObject.NULL);
            out.put(json("title", new JSONObject(title)));
        }
        send(ex, 200, json("cargoquery", out));
    }

    private static JSONObject apiError(String code, String info) {
        return json("error", json("code", code, "info", info));
    }

    // ---- helpers ----

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#039;");
    }

    private static JSONObject json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String s256(String verifier) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
