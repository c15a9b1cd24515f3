package com.cybenex.sync;

import java.nio.charset.StandardCharsets;

/**
 * HTTP 헤더 값으로 보낼 수 있도록 문자열을 ASCII 로 바꾼다.
 * <p>
 * UTF-8 바이트의 퍼센트 인코딩: RFC 3986 비예약 문자(A-Z a-z 0-9 - . _ ~)는 그대로, 나머지는
 * {@code %XX}(대문자 16진). 예: "내 폰 1" → "%EB%82%B4%20%ED%8F%B0%201".
 */
public final class HeaderEncoding {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private HeaderEncoding() {
    }

    public static String encode(String deviceName) {
        byte[] bytes = deviceName.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append((char) c);
            } else {
                // A space becomes %20 and '+' becomes %2B, so form decoding (URLDecoder) gives the
                // same text back.
                out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
            }
        }
        return out.toString();
    }
}
