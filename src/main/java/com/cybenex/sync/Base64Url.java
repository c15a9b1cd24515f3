package com.cybenex.sync;

import java.util.Base64;

/**
 * URL-safe Base64(RFC 4648 §5, '-' 와 '_')와 16진 문자열 변환.
 */
public final class Base64Url {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Base64Url() {
    }

    /** 패딩('=') 없는 URL-safe Base64. */
    public static String encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * URL-safe Base64 를 바이트로. 패딩은 있어도 없어도 되며, 형식이 틀리면
     * IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    /** 소문자 16진 문자열(바이트당 2자). */
    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(out);
    }
}
