package com.cybenex.sync;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 한 기기에 함께 설치된 다른 채널(정식·베타·알파) 앱과 계정을 넘겨주고 받는 링크.
 *
 * <ol>
 *   <li>보내는 앱: 승인 세션을 만들고 {@code kjlink://seal?session=…&code=…} (오퍼)로 받는 앱을 연다.</li>
 *   <li>받는 앱: code 로 claim 한 뒤 {@code kjlink://claimed?session=…} 로 보내는 앱을 연다.</li>
 *   <li>보내는 앱: 자격증명 봉투를 받는 앱의 공개키로 봉인해 승인하고
 *       {@code kjlink://linked?session=…} 로 받는 앱이 결과를 가져가게 한다.</li>
 * </ol>
 * 링크의 값은 모두 URL 인코딩한다.
 */
public final class LinkHandoff {
    private static final String SCHEME = "kjlink";
    private static final String SEAL = "seal";
    private static final String CLAIMED = "claimed";
    private static final String LINKED = "linked";

    /** 같은 앱의 채널 패키지. 다른 버전 앱은 이 순서(정식, 베타, 알파)로 찾는다. */
    private static final String[] CHANNEL_PACKAGES = {
        "com.cybenex.kjournal",
        "com.cybenex.kjournal.beta",
        "com.cybenex.kjournal.alpha",
    };

    private LinkHandoff() {
    }

    /** 들어온 링크 하나. seal 이면 pairingCode 가 있고, claimed·linked 면 null 이다. */
    public static final class Request {
        private final String kind;
        public final String sessionId;
        public final String pairingCode;

        private Request(String kind, String sessionId, String pairingCode) {
            this.kind = kind;
            this.sessionId = sessionId;
            this.pairingCode = pairingCode;
        }

        /** 보내는 앱의 오퍼(받는 앱이 claim 할 세션). */
        public boolean isSeal() {
            return SEAL.equals(kind);
        }

        /** 받는 앱이 claim 을 마쳤다는 알림(보내는 앱이 승인할 차례). */
        public boolean isClaimed() {
            return CLAIMED.equals(kind);
        }
    }

    /** 봉투에서 꺼낸 자격증명. expiresAt 은 ISO-8601 UTC, dek 는 Base64Url(없으면 null). */
    public static final class Credentials {
        public String accountId;
        public String accessToken;
        public String refreshToken;
        public String expiresAt;
        public String dek;
    }

    /**
     * 오퍼(링크의 쿼리)를 만든다. 빈 값은 넣지 않는다. verifyCode 는 아직 없으면 "" 로 넘긴다.
     */
    public static String encodeOffer(String sessionId, String pairingCode, String verifyCode,
            String serverUrl, String expiresAtMillis) {
        StringBuilder offer = new StringBuilder();
        append(offer, "session", sessionId);
        append(offer, "code", pairingCode);
        append(offer, "verify", verifyCode);
        append(offer, "server", serverUrl);
        append(offer, "expires", expiresAtMillis);
        return offer.toString();
    }

    public static String buildLinkUri(String offer) {
        return SCHEME + "://" + SEAL + "?" + offer;
    }

    public static String buildClaimedUri(String sessionId) {
        return SCHEME + "://" + CLAIMED + "?session=" + urlEncode(sessionId);
    }

    public static String buildLinkedUri(String sessionId) {
        return SCHEME + "://" + LINKED + "?session=" + urlEncode(sessionId);
    }

    /**
     * kjlink 링크를 읽는다. 세 링크 모두 session 이, seal 은 code 도 있어야 한다.
     * 그 밖의 URI 는 null.
     */
    public static Request parse(String uri) {
        URI parsed;
        try {
            parsed = new URI(uri.trim());
        } catch (Exception e) {
            return null;
        }
        if (!SCHEME.equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null) {
            return null;
        }
        String kind = parsed.getHost().toLowerCase(Locale.ROOT);
        String query = parsed.getRawQuery();
        String sessionId = param(query, "session");
        if (sessionId == null) {
            return null;
        }
        if (SEAL.equals(kind)) {
            String code = param(query, "code");
            return code != null ? new Request(kind, sessionId, code) : null;
        }
        if (CLAIMED.equals(kind) || LINKED.equals(kind)) {
            return new Request(kind, sessionId, null);
        }
        return null;
    }

    /** 봉인할 자격증명 JSON 을 만든다. dek 는 있을 때만 넣는다. */
    public static String encodeCredentials(String accountId, String accessToken, String refreshToken,
            long expiresAtMillis, byte[] dek) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("account_id", accountId);
        o.put("access_token", accessToken);
        o.put("refresh_token", refreshToken);
        o.put("expires_at", SyncTime.format(expiresAtMillis));
        if (dek != null) {
            o.put("dek", Base64Url.encode(dek));
        }
        return o.toString();
    }

    /** 봉투에서 연 JSON 을 읽는다. 계정 ID·토큰이 비었으면 JSONException. */
    public static Credentials parseCredentials(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Credentials c = new Credentials();
        c.accountId = required(o, "account_id");
        c.accessToken = required(o, "access_token");
        c.refreshToken = required(o, "refresh_token");
        c.expiresAt = SyncModels.optStringOrNull(o, "expires_at");
        c.dek = SyncModels.optStringOrNull(o, "dek");
        return c;
    }

    /** 설치된 다른 채널 앱의 패키지. myPackage 는 건너뛰며, 없으면 null. */
    public static String otherVersionPackage(String myPackage, Predicate<String> isInstalled) {
        for (String pkg : CHANNEL_PACKAGES) {
            if (!pkg.equals(myPackage) && isInstalled.test(pkg)) {
                return pkg;
            }
        }
        return null;
    }

    private static String required(JSONObject o, String key) throws JSONException {
        String value = SyncModels.optStringOrNull(o, key);
        if (value == null || value.isEmpty()) {
            throw new JSONException("자격증명에 " + key + " 가 없습니다.");
        }
        return value;
    }

    private static void append(StringBuilder query, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(key).append('=').append(urlEncode(value));
    }

    /** 쿼리에서 key 의 값을 디코드해 꺼낸다. 없거나 비었거나 깨졌으면 null. */
    private static String param(String rawQuery, String key) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                try {
                    String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    return value.isEmpty() ? null : value;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
