/*
 * Turns a seed string into a fixed UUID string, so the same seed always gives the same uppercase
 * result. The value comes from the first 16 bytes of the seed's UTF-8 SHA-256 hash, with the UUID
 * version and variant bits set.
 */
package com.cybenex.sync;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

final class StableUuid {
    private StableUuid() {}

    static String fromSeed(String seed) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(seed.getBytes(Charset.forName("UTF-8")));
            byte[] bytes = new byte[16];
            System.arraycopy(hash, 0, bytes, 0, 16);
            // The high nibble of byte 6 becomes 5 (version), and the top two bits of byte 8 become
            // 10 (variant).
            bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x50);
            bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);
            long high = 0L;
            long low = 0L;
            for (int i = 0; i < 8; i++) high = (high << 8) | (bytes[i] & 0xffL);
            for (int i = 8; i < 16; i++) low = (low << 8) | (bytes[i] & 0xffL);
            return new UUID(high, low).toString().toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
