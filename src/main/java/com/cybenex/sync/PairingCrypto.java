package com.cybenex.sync;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 기기 간 비밀(DEK, 자격증명) 전달용 공개키 봉투.
 *
 * <ul>
 *   <li>보내는 쪽은 매번 새 임시 X25519 키쌍을 만들고, 받는 쪽 공개키와 공유비밀을 계산한다.</li>
 *   <li>봉투 키 = SHA-256( "kj-seal-v1" || 공유비밀 || 임시 공개키 || 받는 쪽 공개키 ).</li>
 *   <li>본문은 XChaCha20-Poly1305, AAD = 임시 공개키, nonce = 24바이트 무작위.</li>
 *   <li>{@code sealed} = Base64Url( 임시 공개키(32) || nonce(24) || ciphertext||tag ).
 *       여는 쪽은 자기 개인키만 있으면 된다.</li>
 * </ul>
 */
public final class PairingCrypto {

    private static final byte[] LABEL = "kj-seal-v1".getBytes(StandardCharsets.UTF_8);
    private static final int KEY = X25519.KEY_LENGTH;
    private static final int NONCE = XChaCha20Poly1305.NONCE_LENGTH;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PairingCrypto() {
    }

    public static byte[] generatePrivateKey() {
        return X25519.generatePrivateKey();
    }

    /** 개인키의 공개키를 Base64Url 로. */
    public static String publicKeyBase64(byte[] privateKey) {
        return Base64Url.encode(X25519.publicFromPrivate(privateKey));
    }

    /** payload 를 받는 쪽 공개키(Base64Url)로 봉인한다. */
    public static SealedDek sealPayload(byte[] payload, String receiverPublicKeyB64) {
        byte[] receiverPublic = Base64Url.decode(receiverPublicKeyB64);
        byte[] ephemeralPrivate = X25519.generatePrivateKey();
        byte[] ephemeralPublic = X25519.publicFromPrivate(ephemeralPrivate);
        byte[] key = sealKey(X25519.computeSharedSecret(ephemeralPrivate, receiverPublic),
                ephemeralPublic, receiverPublic);
        byte[] nonce = new byte[NONCE];
        RANDOM.nextBytes(nonce);
        byte[] ciphertext = new XChaCha20Poly1305(key).encrypt(payload, ephemeralPublic, nonce);

        byte[] out = new byte[KEY + NONCE + ciphertext.length];
        System.arraycopy(ephemeralPublic, 0, out, 0, KEY);
        System.arraycopy(nonce, 0, out, KEY, NONCE);
        System.arraycopy(ciphertext, 0, out, KEY + NONCE, ciphertext.length);
        return new SealedDek(Base64Url.encode(out), Base64Url.encode(ephemeralPublic));
    }

    /**
     * 봉투를 연다. 키가 다르거나 한 바이트라도 바뀌었으면 IllegalArgumentException.
     */
    public static byte[] openDek(String sealed, byte[] privateKey) {
        byte[] in = Base64Url.decode(sealed);
        if (in.length < KEY + NONCE + XChaCha20Poly1305.TAG_LENGTH) {
            throw new IllegalArgumentException("봉투가 너무 짧습니다.");
        }
        byte[] ephemeralPublic = Arrays.copyOfRange(in, 0, KEY);
        byte[] nonce = Arrays.copyOfRange(in, KEY, KEY + NONCE);
        byte[] ciphertext = Arrays.copyOfRange(in, KEY + NONCE, in.length);
        byte[] key = sealKey(X25519.computeSharedSecret(privateKey, ephemeralPublic),
                ephemeralPublic, X25519.publicFromPrivate(privateKey));
        return new XChaCha20Poly1305(key).decrypt(ciphertext, ephemeralPublic, nonce);
    }

    private static byte[] sealKey(byte[] shared, byte[] ephemeralPublic, byte[] receiverPublic) {
        // Both public keys go into the hash, so the key belongs to this one pair of parties.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(LABEL);
            digest.update(shared);
            digest.update(ephemeralPublic);
            digest.update(receiverPublic);
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 계산에 실패했습니다.", e);
        }
    }

    /** 봉인 결과: 봉투 텍스트와 보내는 쪽(임시) 공개키. */
    public static final class SealedDek {
        public final String sealed;
        public final String senderPublicKeyB64;

        public SealedDek(String sealed, String senderPublicKeyB64) {
            this.sealed = sealed;
            this.senderPublicKeyB64 = senderPublicKeyB64;
        }
    }
}
