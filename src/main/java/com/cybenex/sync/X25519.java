/*
 * Performs X25519 Diffie-Hellman on 32-byte little-endian keys. A random private key is clamped on
 * each use and run through a Montgomery ladder over the field modulo 2^255-19. Multiplying by the
 * base point u=9 gives a public key, and multiplying by a peer's public key gives a shared secret.
 * All arithmetic goes through BigInteger, and the only shared state is one SecureRandom.
 */
package com.cybenex.sync;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * RFC 7748 X25519 키합의의 순수 Java 구현.
 * <p>
 * BigInteger로 계산하므로 외부 의존성이 없고, 타이밍 안전성은 고려하지 않는다.
 */
public final class X25519 {

    /** 키 길이(32바이트). */
    public static final int KEY_LENGTH = 32;

    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19)); // 2^255 - 19
    /**
     * Equals (486662 - 2) / 4, the curve constant used in the ladder's doubling step.
     */
    private static final BigInteger A24 = BigInteger.valueOf(121665);
    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger ONE = BigInteger.ONE;

    private static final SecureRandom RANDOM = new SecureRandom();

    private X25519() {
    }

    /** 32바이트 임의 개인키를 생성한다(clamp는 키를 쓸 때 수행). */
    public static byte[] generatePrivateKey() {
        byte[] key = new byte[KEY_LENGTH];
        // Raw random bytes are returned unclamped; clamp() works on a copy, so the key stays
        // exactly as generated.
        RANDOM.nextBytes(key);
        return key;
    }

    /** 개인키의 공개키(32바이트). RFC 7748: u=9 기본점에 대한 스칼라곱. */
    public static byte[] publicFromPrivate(byte[] privateKey) {
        requireLength(privateKey, "개인키");
        return scalarMult(clamp(privateKey), basePoint());
    }

    /**
     * ECDH 공유비밀 K = 내 개인키 × 상대 공개키 (32바이트).
     * 약한 점으로 결과가 0이 되면 IllegalArgumentException을 던진다.
     */
    public static byte[] computeSharedSecret(byte[] myPrivateKey, byte[] theirPublicKey) {
        requireLength(myPrivateKey, "개인키");
        requireLength(theirPublicKey, "공개키");
        // The peer key goes to the ladder as bytes and is reduced mod P there.
        byte[] shared = scalarMult(clamp(myPrivateKey), theirPublicKey);
        // A zero result is refused rather than handed back as a secret; a zero z2 in the ladder
        // also ends here.
        if (isAllZero(shared)) {
            throw new IllegalArgumentException("공개키가 올바르지 않습니다: 공유비밀이 0입니다.");
        }
        return shared;
    }

    private static boolean isAllZero(byte[] bytes) {
        // ORs every byte together with no early exit, so the loop always covers all bytes.
        int acc = 0;
        for (byte b : bytes) {
            acc |= b;
        }
        return acc == 0;
    }

    // --- 내부 구현 (RFC 7748 의사코드의 Java 포팅) ---

    private static byte[] clamp(byte[] k) {
        // Copying leaves the caller's key array unmodified.
        byte[] key = Arrays.copyOf(k, KEY_LENGTH);
        // Clears the three low bits, e.g. 0xFF becomes 0xF8, making the scalar a multiple of 8.
        key[0] &= (byte) 0xF8;
        // Clearing bit 255 and then setting bit 254 fixes the top bit, e.g. 0xFF becomes 0x7F and
        // 0x00 becomes 0x40; this is why the ladder starts at bit 254.
        key[31] &= (byte) 0x7F;
        key[31] |= (byte) 0x40;
        return key;
    }

    private static byte[] basePoint() {
        byte[] u = new byte[KEY_LENGTH];
        u[0] = 9;
        return u;
    }

    /** Montgomery 래더 X25519 (RFC 7748 §5). 결과 32바이트 리틀엔디언. */
    private static byte[] scalarMult(byte[] scalarBytes, byte[] uBytes) {
        BigInteger k = fromLittleEndian(scalarBytes);
        BigInteger u = fromLittleEndian(uBytes).mod(P);

        // (x2:z2) starts as the point at infinity and (x3:z3) as the input point; these are the
        // ladder's two running values.
        BigInteger z2 = ZERO;
        BigInteger x2 = ONE;
        BigInteger z3 = ONE;
        BigInteger x3 = u;
        BigInteger swap = ZERO;

        for (int t = 254; t >= 0; t--) {
            BigInteger kt = BigInteger.valueOf(k.testBit(t) ? 1 : 0);
            // XOR with the previous bit means the pair is swapped only when consecutive scalar
            // bits differ.
            swap = swap.xor(kt);
            if (swap.equals(ONE)) {
                BigInteger tmp;
                tmp = x2; x2 = x3; x3 = tmp;
                tmp = z2; z2 = z3; z3 = tmp;
            }
            swap = kt;

            BigInteger A = x2.add(z2).mod(P);
            BigInteger AA = A.multiply(A).mod(P);
            BigInteger B = x2.subtract(z2).mod(P);
            BigInteger BB = B.multiply(B).mod(P);
            BigInteger E = AA.subtract(BB).mod(P);
            BigInteger C = x3.add(z3).mod(P);
            BigInteger D = x3.subtract(z3).mod(P);
            BigInteger DA = D.multiply(A).mod(P);
            BigInteger CB = C.multiply(B).mod(P);
            BigInteger daddcb = DA.add(CB).mod(P);
            BigInteger dsubcb = DA.subtract(CB).mod(P);

            x3 = daddcb.multiply(daddcb).mod(P);
            z3 = u.multiply(dsubcb.multiply(dsubcb).mod(P)).mod(P);
            x2 = AA.multiply(BB).mod(P);
            z2 = E.multiply(AA.add(A24.multiply(E).mod(P)).mod(P)).mod(P);
        }

        // Undoes any swap still pending after bit 0, so x2:z2 holds k times u.
        if (swap.equals(ONE)) {
            BigInteger tmp;
            tmp = x2; x2 = x3; x3 = tmp;
            tmp = z2; z2 = z3; z3 = tmp;
        }

        // x2 / z2 (z2^(p-2) mod p 로 역원 계산)
        BigInteger result = x2.multiply(z2.modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P);
        // The result is x2 times z2^(p-2), Fermat's inverse of z2 mod P; a zero z2 gives 0.
        return toLittleEndian(result);
    }

    private static BigInteger fromLittleEndian(byte[] bytes) {
        // Reverses byte order because BigInteger reads big-endian; signum 1 keeps the value
        // non-negative.
        byte[] be = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            be[i] = bytes[bytes.length - 1 - i];
        }
        return new BigInteger(1, be);
    }

    private static byte[] toLittleEndian(BigInteger n) {
        // toByteArray can add a leading zero sign byte or return fewer than 32 bytes; copying from
        // the low end, up to 32 bytes, drops that sign byte and zero-pads the top.
        byte[] be = n.toByteArray();
        byte[] le = new byte[KEY_LENGTH];
        int idx = 0;
        for (int i = be.length - 1; i >= 0 && idx < KEY_LENGTH; i--, idx++) {
            le[idx] = be[i];
        }
        return le;
    }

    private static void requireLength(byte[] key, String what) {
        // Null or any length other than 32 is refused before any arithmetic.
        if (key == null || key.length != KEY_LENGTH) {
            throw new IllegalArgumentException(what + "는 " + KEY_LENGTH + "바이트여야 합니다: "
                    + (key == null ? "null" : key.length));
        }
    }
}
