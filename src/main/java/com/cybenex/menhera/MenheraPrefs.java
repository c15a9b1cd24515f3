/*
 * The wiki screen's SharedPreferences: the OAuth tokens and the PKCE values of a login in
 * progress, plus the connection settings (site address, OAuth client id, redirect URI, scope).
 * Each setting is read from the same preferences and falls back to its default constant, so a
 * build or a test run can point the screen at another server.
 */
package com.cybenex.menhera;

import android.content.Context;
import android.content.SharedPreferences;

public final class MenheraPrefs {
    private static final String PREFS = "menhera_wiki";

    public static final String DEFAULT_BASE = "https://menhera.network";
    public static final String DEFAULT_CLIENT_ID = "kjournal-android";
    /** Custom-scheme redirect; the WebView catches it, so it never has to resolve. */
    public static final String DEFAULT_REDIRECT = "kjournal://menhera/oauth";
    /** MediaWiki's OAuth 2.0 grant for reading. */
    public static final String DEFAULT_SCOPE = "basic";

    private MenheraPrefs() {}

    public static SharedPreferences get(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Any stored access token counts, expired or not; the screen tells the two apart. */
    public static boolean hasToken(Context context) {
        String token = get(context).getString("access_token", null);
        return token != null && !token.isEmpty();
    }

    /** Drops the tokens, the account name and a half-finished login; the settings stay. */
    public static void clearTokens(Context context) {
        get(context).edit()
                .remove("access_token")
                .remove("refresh_token")
                .remove("expires_at")
                .remove("subject")
                .remove("pkce_verifier")
                .remove("oauth_state")
                .apply();
    }

    /** Site address without a trailing slash, e.g. "https://menhera.network". */
    public static String base(Context context) {
        String b = get(context).getString("base", DEFAULT_BASE);
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    public static String clientId(Context context) {
        return get(context).getString("client_id", DEFAULT_CLIENT_ID);
    }

    public static String redirect(Context context) {
        return get(context).getString("redirect_uri", DEFAULT_REDIRECT);
    }

    public static String scope(Context context) {
        return get(context).getString("scope", DEFAULT_SCOPE);
    }
}
