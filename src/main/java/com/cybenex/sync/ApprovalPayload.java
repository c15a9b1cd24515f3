package com.cybenex.sync;

import java.net.URI;
import java.net.URLDecoder;

/**
 * 기존 기기가 띄우는 로그인 QR 의 내용을 읽는다.
 * <p>
 * 형식: {@code kjlogin://approve?code=<페어링 코드>&verify=<확인 코드>} (값은 URL 인코딩,
 * 파라미터 순서는 상관없음). code 는 새 기기가 claim 할 때 보내고, verify 는 양쪽 화면에서 대조한다.
 */
public final class ApprovalPayload {
    private static final String SCHEME = "kjlogin";
    private static final String HOST = "approve";

    /** claim 에 보낼 페어링 코드(비어 있지 않음). */
    public final String pairingCode;

    private ApprovalPayload(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    /** 로그인 QR 이면 그 내용을, 아니면(다른 스킴·호스트, code 없음) null 을 돌려준다. */
    public static ApprovalPayload parse(String qrText) {
        String code = param(qrText, "code");
        return code != null ? new ApprovalPayload(code) : null;
    }

    /** 로그인 QR 의 확인 코드. 로그인 QR 이 아니거나 verify 가 없으면 null. */
    public static String parseVerifyCode(String qrPayload) {
        return parse(qrPayload) != null ? param(qrPayload, "verify") : null;
    }

    /** kjlogin://approve 링크의 쿼리에서 name 의 값을 꺼낸다. 없거나 비었거나 링크가 아니면 null. */
    private static String param(String text, String name) {
        try {
            // Scanned or pasted text may carry surrounding whitespace or a trailing newline.
            URI uri = new URI(text.trim());
            if (!SCHEME.equalsIgnoreCase(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost())
                    || uri.getRawQuery() == null) {
                return null;
            }
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    return value.isEmpty() ? null : value;
                }
            }
        } catch (Exception e) {
            // null text, a malformed URI or a broken %-escape: not a login QR.
        }
        return null;
    }
}
