package com.cybenex.sync;

import java.math.BigInteger;

/**
 * RFC 8439 ChaCha20 스트림 암호와 Poly1305 MAC, XChaCha20 의 HChaCha20 서브키 유도의 순수 Java 구현.
 * <p>
 * Poly1305 는 BigInteger로 계산하므로 외부 의존성이 없고, 타이밍 안전성은 고려하지 않는다.
 */
public final class ChaCha20 {

    /** "expand 32-byte k" 상수 4워드. */
    private static final int[] SIGMA = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574};

    private static final BigInteger P1305 = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5)); // 2^130 - 5
    /** r 의 clamp 마스크(RFC 8439 §2.5): 일부 비트를 0 으로 만든다. */
    private static final BigInteger R_MASK = new BigInteger("0ffffffc0ffffffc0ffffffc0fffffff", 16);
    private static final BigInteger MOD128 = BigInteger.ONE.shiftLeft(128);

    private ChaCha20() {
    }

    /**
     * 키스트림을 입력과 XOR 한 결과(암호화와 복호화가 같은 연산). 카운터는 64바이트 블록마다 1 증가.
     */
    public static byte[] chacha20(byte[] key32, byte[] nonce12, int counter, byte[] input) {
        requireLength(key32, 32, "키");
        requireLength(nonce12, 12, "nonce");
        int[] state = new int[16];
        setConstantsAndKey(state, key32);
        state[12] = counter;
        for (int i = 0; i < 3; i++) {
            state[13 + i] = le32(nonce12, 4 * i);
        }

        byte[] out = new byte[input.length];
        int[] work = new int[16];
        for (int off = 0; off < input.length; off += 64) {
            System.arraycopy(state, 0, work, 0, 16);
            rounds(work);
            int n = Math.min(64, input.length - off);
            for (int i = 0; i < n; i++) {
                // Byte i of the block is byte (i % 4) of word i / 4 after adding the input state.
                int word = work[i >> 2] + state[i >> 2];
                out[off + i] = (byte) (input[off + i] ^ (word >>> (8 * (i & 3))));
            }
            state[12]++;
        }
        return out;
    }

    /**
     * HChaCha20(draft-irtf-cfrg-xchacha §2.2): 카운터·nonce 자리에 nonce 16바이트를 넣고 20라운드 후
     * 최종 덧셈 없이 워드 0..3, 12..15 를 이어 32바이트 서브키를 만든다.
     */
    public static byte[] hchacha20(byte[] key32, byte[] nonce16) {
        requireLength(key32, 32, "키");
        requireLength(nonce16, 16, "nonce");
        int[] state = new int[16];
        setConstantsAndKey(state, key32);
        for (int i = 0; i < 4; i++) {
            state[12 + i] = le32(nonce16, 4 * i);
        }
        rounds(state);

        byte[] out = new byte[32];
        for (int i = 0; i < 4; i++) {
            putLe32(out, 4 * i, state[i]);
            putLe32(out, 16 + 4 * i, state[12 + i]);
        }
        return out;
    }

    /**
     * Poly1305 일회용 MAC(RFC 8439 §2.5). 키 앞 16바이트가 r(clamp), 뒤 16바이트가 s. 16바이트 태그.
     */
    public static byte[] poly1305(byte[] key32, byte[] message) {
        requireLength(key32, 32, "키");
        BigInteger r = fromLittleEndian(key32, 0, 16).and(R_MASK);
        BigInteger s = fromLittleEndian(key32, 16, 16);
        BigInteger acc = BigInteger.ZERO;
        for (int off = 0; off < message.length; off += 16) {
            int n = Math.min(16, message.length - off);
            // Each block gets a 0x01 byte appended above its last byte, so a short final block
            // differs from the same bytes followed by zeros.
            BigInteger block = fromLittleEndian(message, off, n).setBit(8 * n);
            acc = acc.add(block).multiply(r).mod(P1305);
        }
        BigInteger tag = acc.add(s).mod(MOD128);

        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) tag.shiftRight(8 * i).intValue();
        }
        return out;
    }

    // --- 내부 구현 ---

    private static void setConstantsAndKey(int[] state, byte[] key32) {
        System.arraycopy(SIGMA, 0, state, 0, 4);
        for (int i = 0; i < 8; i++) {
            state[4 + i] = le32(key32, 4 * i);
        }
    }

    /** 20라운드(열 라운드 + 대각 라운드를 10번). 결과는 제자리에 남는다. */
    private static void rounds(int[] x) {
        for (int i = 0; i < 10; i++) {
            quarterRound(x, 0, 4, 8, 12);
            quarterRound(x, 1, 5, 9, 13);
            quarterRound(x, 2, 6, 10, 14);
            quarterRound(x, 3, 7, 11, 15);
            quarterRound(x, 0, 5, 10, 15);
            quarterRound(x, 1, 6, 11, 12);
            quarterRound(x, 2, 7, 8, 13);
            quarterRound(x, 3, 4, 9, 14);
        }
    }

    private static void quarterRound(int[] x, int a, int b, int c, int d) {
        x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
        x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
        x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
        x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static void putLe32(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >>> (8 * i));
        }
    }

    private static BigInteger fromLittleEndian(byte[] bytes, int off, int len) {
        byte[] be = new byte[len];
        for (int i = 0; i < len; i++) {
            be[i] = bytes[off + len - 1 - i];
        }
        return new BigInteger(1, be);
    }

    private static void requireLength(byte[] bytes, int length, String what) {
        if (bytes == null || bytes.length != length) {
            throw new IllegalArgumentException(what + "는 " + length + "바이트여야 합니다: "
                    + (bytes == null ? "null" : bytes.length));
        }
    }
}
