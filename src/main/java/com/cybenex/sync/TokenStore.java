/*
 * Defines the session values the sync layer reads and writes: access and refresh tokens, expiry in
 * epoch millis, account ID and server address. Prefs keeps them in its own private
 * SharedPreferences file and writes through apply(). Its two clear methods differ only in whether
 * the account ID is removed, and the server address survives both.
 */
package com.cybenex.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 토큰과 계정 식별자, 서버 주소를 저장한다.
 */
public interface TokenStore {

    String accessToken();

    String refreshToken();

    /**
     * Prefs returns 0 when no expiry has been stored.
     */
    long expiresAtMillis();

    String accountId();

    String baseUrl();

    void save(String accessToken, String refreshToken, long expiresAtMillis, String accountId);

    void saveBaseUrl(String baseUrl);

    /** 토큰과 만료만 비운다. 서버 주소와 계정 ID는 보존한다. */
    void clearTokens();

    /** 토큰·만료·계정 ID를 지운다. 서버 주소는 보존한다. */
    void clearAll();

    boolean isLoggedIn();

    /** SharedPreferences 기반 구현체. */
    final class Prefs implements TokenStore {

        /**
         * A separate preference file from the other sync state, so edits and removals here touch
         * only these five keys.
         */
        private static final String PREFS = "kjournal_sync_tokens";
        private static final String KEY_ACCESS = "access_token";
        private static final String KEY_REFRESH = "refresh_token";
        private static final String KEY_EXPIRES = "expires_at";
        private static final String KEY_ACCOUNT_ID = "account_id";
        private static final String KEY_BASE_URL = "base_url";

        private final SharedPreferences prefs;

        public Prefs(Context context) {
            // Holding the application context keeps the store from retaining an Activity or other
            // short-lived context.
            Context app = context.getApplicationContext();
            this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        @Override
        public String accessToken() {
            return prefs.getString(KEY_ACCESS, null);
        }

        @Override
        public String refreshToken() {
            return prefs.getString(KEY_REFRESH, null);
        }

        @Override
        public long expiresAtMillis() {
            return prefs.getLong(KEY_EXPIRES, 0L);
        }

        @Override
        public String accountId() {
            return prefs.getString(KEY_ACCOUNT_ID, null);
        }

        @Override
        public String baseUrl() {
            return prefs.getString(KEY_BASE_URL, null);
        }

        @Override
        public void save(String accessToken, String refreshToken, long expiresAtMillis, String accountId) {
            // Tokens and expiry are always written; passing null for a token string has the same
            // effect as removing that key.
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(KEY_ACCESS, accessToken)
                    .putString(KEY_REFRESH, refreshToken)
                    .putLong(KEY_EXPIRES, expiresAtMillis);
            // A null account ID keeps the one already stored, so callers that only renew tokens
            // can pass null without losing the account.
            if (accountId != null) {
                editor.putString(KEY_ACCOUNT_ID, accountId);
            }
            // apply() queues the disk write, but readers in the same process see the new values at
            // once.
            editor.apply();
        }

        @Override
        public void saveBaseUrl(String baseUrl) {
            prefs.edit().putString(KEY_BASE_URL, baseUrl).apply();
        }

        @Override
        public void clearTokens() {
            prefs.edit()
                    .remove(KEY_ACCESS)
                    .remove(KEY_REFRESH)
                    .remove(KEY_EXPIRES)
                    .apply();
        }

        @Override
        public void clearAll() {
            prefs.edit()
                    .remove(KEY_ACCESS)
                    .remove(KEY_REFRESH)
                    .remove(KEY_EXPIRES)
                    .remove(KEY_ACCOUNT_ID)
                    .apply();
        }

        @Override
        public boolean isLoggedIn() {
            // Only the presence of a non-empty access token counts; expiresAtMillis is not
            // consulted, so an expired token still reports true.
            String token = accessToken();
            return token != null && !token.isEmpty();
        }
    }
}
