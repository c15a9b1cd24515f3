/*
 * The Cargo query action of the wiki's MediaWiki API (base + "/w/api.php?action=cargoquery"),
 * called with the OAuth access token as a Bearer header. Calls block and never throw: API errors
 * ({"error":{"code","info"}}) and HTTP or network failures come back in QueryResult.error.
 */
package com.cybenex.menhera;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MenheraApi {
    private static final int TIMEOUT_MS = 30_000;
    private static final Pattern ENTITY =
            Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

    /** error is null on success; rows is never null. */
    public static final class QueryResult {
        public String error;
        public final List<CargoRow> rows = new ArrayList<>();
    }

    /** One result row: field name to raw value (still HTML-escaped, see decode). */
    public static final class CargoRow {
        public final Map<String, String> fields = new LinkedHashMap<>();
    }

    private MenheraApi() {}

    /**
     * Runs one Cargo query. tables and fields are comma lists, where is a Cargo where clause
     * (null for none), limit the maximum row count.
     */
    public static QueryResult cargoQuery(String base, String accessToken, String tables,
                                         String fields, String where, int limit) {
        QueryResult r = new QueryResult();
        HttpURLConnection conn = null;
        try {
            String url = base + "/w/api.php?action=cargoquery&format=json"
                    + "&tables=" + MenheraOAuth.enc(tables)
                    + "&fields=" + MenheraOAuth.enc(fields)
                    + (where != null ? "&where=" + MenheraOAuth.enc(where) : "")
                    + "&limit=" + limit;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            if (accessToken != null && !accessToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            int code = conn.getResponseCode();
            JSONObject json = MenheraOAuth.parse(MenheraOAuth.read(
                    code >= 400 ? conn.getErrorStream() : conn.getInputStream()));
            JSONObject err = json.optJSONObject("error");
            if (err != null) {
                r.error = err.optString("code", "error") + ": " + err.optString("info", "");
                return r;
            }
            JSONArray items = json.optJSONArray("cargoquery");
            if (code < 200 || code >= 300 || items == null) {
                r.error = "HTTP " + code;
                return r;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject title = items.optJSONObject(i) == null
                        ? null : items.optJSONObject(i).optJSONObject("title");
                if (title == null) continue;
                CargoRow row = new CargoRow();
                for (Iterator<String> keys = title.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    // Cargo writes field names with spaces for underscores ("name ko"); rows
                    // keep the names as they were asked for. A JSON null becomes "null".
                    row.fields.put(k.replace(' ', '_'), title.optString(k));
                }
                r.rows.add(row);
            }
        } catch (Exception e) {
            r.error = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return r;
    }

    /** The raw value of a field, or null when the row has no such field. */
    public static String field(CargoRow row, String name) {
        return row == null ? null : row.fields.get(name);
    }

    /**
     * Undoes the HTML escaping in the API's values: the named entities amp, lt, gt, quot, apos,
     * nbsp and numeric references, in one pass, so "&amp;lt;" gives "&lt;", not "<". A reference
     * to no valid code point is left as it is.
     */
    public static String decode(String s) {
        if (s == null || s.indexOf('&') < 0) return s;
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String rep = m.group();
            try {
                if (e.startsWith("#x") || e.startsWith("#X")) {
                    rep = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                } else if (e.startsWith("#")) {
                    rep = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                } else if (e.equals("amp")) rep = "&";
                else if (e.equals("lt")) rep = "<";
                else if (e.equals("gt")) rep = ">";
                else if (e.equals("quot")) rep = "\"";
                else if (e.equals("apos")) rep = "'";
                else rep = "\u00a0";
            } catch (IllegalArgumentException tooLarge) {
                // NumberFormatException included: keep the reference as written.
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
