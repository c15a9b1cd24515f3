package com.cybenex.sync;

import java.util.Arrays;

/**
 * XChaCha20-Poly1305 AEAD(인증 암호). XChaCha20 은 24바이트 nonce 를 쓰도록 표준 ChaCha20 을
 * 변형한 것으로, 다음 두 단계로 구성됩니다.
 *
 * <ol>
 *   <li><b>서브키 유도 (HChaCha20)</b>: 원본 32바이트 키와 nonce 앞 16바이트로 32바이트 서브키를
 *       만듭니다.</li>
 *   <li><b>일반 ChaCha20-Poly1305</b>: 서브키와 남은 8바이트에 앞자리 4바이트 0 을 붙인 12바이트
 *       nonce 로 {@link ChaCha20} 의 {@code chacha20}/{@code poly1305} 를 호출합니다.</li>
 * </ol>
 *
 * <p><b>암호문+태그 레이아웃:</b> ciphertext 뒤에 16바이트 Poly1305 태그를
 * 이어붙입니다({@code ciphertext||tag}).</p>
 *
 * <p><b>인증 MAC 입력</b>은 RFC 8439 §2.8 AEAD 구성과 동일합니다.</p>
 *
 * <pre>
 *   AAD(부가 인증 데이터) || pad16(AAD) ||
 *   ciphertext        || pad16(ciphertext) ||
 *   u64le(len AAD)    || u64le(len ciphertext)
 * </pre>
 *
 * <p>여기서 {@code len AAD} 는 <b>AAD 바이트 길이</b>,
 * {@code pad16} 은 16바이트 경계까지 0 채움입니다. Poly1305 키는 카운터 0 의 키스트림에서
 * 앞 32바이트입니다.</p>
 */
public final class XChaCha20Poly1305 {

    public static final int NONCE_LENGTH = 24;
    public static final int TAG_LENGTH = 16;

    private final byte[] key; // 32바이트 원본 키

    public XChaCha20Poly1305(byte[] keyBytes) {
        if (keyBytes == null || keyBytes.length != 32) {
            throw new IllegalArgumentException(
                    "키는 32바이트여야 합니다: " + (keyBytes == null ? "null" : keyBytes.length));
        }
        // Copies the key so later changes to the caller's array cannot alter this instance's key.
        this.key = Arrays.copyOf(keyBytes, keyBytes.length);
    }

    /**
     * 암호화. 반환값은 {@code ciphertext||Poly1305(16)}.
     */
    public byte[] encrypt(byte[] plaintext, byte[] aad, byte[] nonce24) {
        requireNonce(nonce24);

        byte[][] subkeyAndNonce = deriveSubkeyAndNonce(nonce24);
        byte[] subkey = subkeyAndNonce[0];
        byte[] n12 = subkeyAndNonce[1];

        // The counter-0 block encrypts 32 zero bytes, so it yields raw keystream to use as the
        // one-time Poly1305 key.
        byte[] oneTimeKey = ChaCha20.chacha20(subkey, n12, 0, new byte[32]);
        // The data starts at counter 1, so it never reuses the counter-0 keystream that became the
        // MAC key.
        byte[] ciphertext = ChaCha20.chacha20(subkey, n12, 1, plaintext);
        byte[] tag = computeTag(oneTimeKey, aad, ciphertext);

        byte[] out = new byte[ciphertext.length + TAG_LENGTH];
        System.arraycopy(ciphertext, 0, out, 0, ciphertext.length);
        System.arraycopy(tag, 0, out, ciphertext.length, TAG_LENGTH);
        return out;
    }

    /**
     * 복호화. 입력은 {@code ciphertext||tag}. 태그 검증은 {@link #constantTimeEquals} 로 상수 시간
     * 비교하며, 실패 시 {@link IllegalArgumentException}.
     */
    public byte[] decrypt(byte[] ciphertextAndTag, byte[] aad, byte[] nonce24) {
        requireNonce(nonce24);
        // Exactly 16 bytes is valid and means an empty plaintext.
        if (ciphertextAndTag == null || ciphertextAndTag.length < TAG_LENGTH) {
            throw new IllegalArgumentException("암호문이 너무 짧습니다.");
        }

        int ctLen = ciphertextAndTag.length - TAG_LENGTH;
        byte[] ciphertext = Arrays.copyOfRange(ciphertextAndTag, 0, ctLen);
        byte[] tag = Arrays.copyOfRange(ciphertextAndTag, ctLen, ciphertextAndTag.length);

        byte[][] subkeyAndNonce = deriveSubkeyAndNonce(nonce24);
        byte[] subkey = subkeyAndNonce[0];
        byte[] n12 = subkeyAndNonce[1];

        byte[] oneTimeKey = ChaCha20.chacha20(subkey, n12, 0, new byte[32]);
        // The tag is checked before decrypting, so a failed check never returns plaintext.
        if (!constantTimeEquals(tag, computeTag(oneTimeKey, aad, ciphertext))) {
            throw new IllegalArgumentException("인증 태그가 맞지 않습니다(변조되었거나 키가 다릅니다).");
        }
        return ChaCha20.chacha20(subkey, n12, 1, ciphertext);
    }

    /** HChaCha20 로 32바이트 서브키를 유도하고, 남은 8바이트 앞에 0 4바이트를 붙인 12바이트 nonce 를 만든다. */
    private byte[][] deriveSubkeyAndNonce(byte[] nonce24) {
        byte[] nonce16 = Arrays.copyOfRange(nonce24, 0, 16);
        byte[] subkey = ChaCha20.hchacha20(key, nonce16);

        byte[] n12 = new byte[12];
        // Nonce bytes 16..23 land at n12[4..11].
        System.arraycopy(nonce24, 16, n12, 4, 8); // [0..3] = 0
        return new byte[][]{subkey, n12};
    }

    /**
     * RFC 8439 §2.8 AEAD 태그. {@code AAD||pad16||ciphertext||pad16||u64le(aadLen)||u64le(ctLen)} 를
     * 하나의 버퍼로 만들어 MAC 을 계산합니다.
     */
    private byte[] computeTag(byte[] oneTimeKey, byte[] aad, byte[] ciphertext) {
        // A null AAD gives the same tag as an empty AAD.
        if (aad == null) {
            aad = new byte[0];
        }
        // The outer modulo keeps the pad at 0 for aligned lengths: length 20 gives pad 12, length
        // 32 gives pad 0 instead of 16.
        int aadPad = (16 - (aad.length % 16)) % 16;
        int ctPad = (16 - (ciphertext.length % 16)) % 16;

        // The trailing 16 holds the two 8-byte lengths, for example AAD 20 and ciphertext 5 give
        // 20+12+5+11+16 = 64 bytes.
        int totalLen = aad.length + aadPad + ciphertext.length + ctPad + 16;
        byte[] macData = new byte[totalLen];
        int pos = 0;
        System.arraycopy(aad, 0, macData, pos, aad.length);
        pos += aad.length + aadPad; // 패딩은 이미 0
        System.arraycopy(ciphertext, 0, macData, pos, ciphertext.length);
        pos += ciphertext.length + ctPad;
        writeLe64(macData, pos, aad.length);
        writeLe64(macData, pos + 8, ciphertext.length);

        return ChaCha20.poly1305(oneTimeKey, macData);
    }

    /** 8바이트 little-endian 길이(바이트 단위) 기록. */
    private static void writeLe64(byte[] buf, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            // Byte i takes bits 8i..8i+7, so the lowest byte is written first.
            buf[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    /** 길이가 같을 때 상수 시간으로 바이트 배열을 비교합니다(타이밍 누출 방지). */
    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        // Only a length mismatch returns early; equal lengths are always fully scanned.
        if (a.length != b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            // OR keeps any differing bit, and the loop never exits early, so timing does not
            // depend on where bytes differ.
            diff |= (a[i] ^ b[i]);
        }
        return diff == 0;
    }

    private static void requireNonce(byte[] nonce24) {
        if (nonce24 == null || nonce24.length != NONCE_LENGTH) {
            throw new IllegalArgumentException(
                    "nonce 는 " + NONCE_LENGTH + "바이트여야 합니다: "
                            + (nonce24 == null ? "null" : nonce24.length));
        }
    }
}
