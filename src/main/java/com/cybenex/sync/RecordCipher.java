package com.cybenex.sync;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * 레코드 단위 XChaCha20-Poly1305 봉투 암복호.
 *
 * <ul>
 *   <li>AAD = UTF-8( "kj:" + 컬렉션명 + ":" + 레코드ID ).</li>
 *   <li>nonce = 24바이트 무작위. 매 암호화마다 새로 생성.</li>
 * </ul>
 */
public final class RecordCipher {
    /**
     * A fresh random 24-byte nonce is drawn for each encryption. At this length, accidental reuse
     * under one DEK is negligible.
     */
    public static final int NONCE_LENGTH = 24;
    private static final SecureRandom RANDOM = new SecureRandom();

    private RecordCipher() {
    }

    /** Additional authenticated data binding a ciphertext to one record. */
    public static byte[] aad(String collection, String recordId) {
        // Binds a ciphertext to its collection and record, so decrypting under any other pair
        // fails authentication. Example: ("notes", "42") gives "kj:notes:42".
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException("컬렉션명이 비어 있습니다.");
        }
        if (recordId == null || recordId.isEmpty()) {
            throw new IllegalArgumentException("레코드ID가 비어 있습니다.");
        }
        // The separator must be unambiguous: reject ':' in either part.
        if (collection.indexOf(':') >= 0) {
            throw new IllegalArgumentException("컬렉션명에 ':' 를 쓸 수 없습니다: '" + collection + "'");
        }
        if (recordId.indexOf(':') >= 0) {
            throw new IllegalArgumentException("레코드ID에 ':' 를 쓸 수 없습니다: '" + recordId + "'");
        }
        String text = "kj:" + collection + ":" + recordId;
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Encrypt a record payload.
     *
     * @param plaintext raw plaintext bytes.
     * @param dek       32-byte data encryption key.
     * @param collection collection name (part of AAD).
     * @param recordId  record id (part of AAD).
     * @return base64url ciphertext + base64url nonce.
     */
    public static EncryptedRecord encrypt(byte[] plaintext,
                                          byte[] dek,
                                          String collection,
                                          String recordId) {
        requireKey(dek);
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        XChaCha20Poly1305 cipher = new XChaCha20Poly1305(dek);
        // The tag travels inside the same base64url string as the ciphertext. Only the nonce is
        // separate.
        byte[] ciphertextAndTag = cipher.encrypt(plaintext, aad(collection, recordId), nonce);
        return new EncryptedRecord(Base64Url.encode(ciphertextAndTag), Base64Url.encode(nonce));
    }

    /** Decrypt a record payload bound to the given collection and record id. */
    public static byte[] decrypt(String ciphertextB64,
                                 String nonceB64,
                                 byte[] dek,
                                 String collection,
                                 String recordId) {
        requireKey(dek);
        byte[] ciphertextAndTag = Base64Url.decode(ciphertextB64);
        byte[] nonce = Base64Url.decode(nonceB64);
        // A wrong-length nonce is rejected before any cipher is built.
        if (nonce.length != NONCE_LENGTH) {
            throw new IllegalArgumentException("nonce 는 " + NONCE_LENGTH + "바이트여야 합니다: " + nonce.length);
        }
        XChaCha20Poly1305 cipher = new XChaCha20Poly1305(dek);
        return cipher.decrypt(ciphertextAndTag, aad(collection, recordId), nonce);
    }

    /** SHA-256 hex digest of the given bytes. */
    public static String contentHash(byte[] canonicalRecordJson) {
        // Equal canonical JSON bytes give an equal hash of 64 hex characters.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64Url.toHex(digest.digest(canonicalRecordJson));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 계산에 실패했습니다.", e);
        }
    }

    private static void requireKey(byte[] dek) {
        if (dek == null || dek.length != DekManager.DEK_LENGTH) {
            throw new IllegalArgumentException("DEK 는 32바이트여야 합니다: " + (dek == null ? "null" : dek.length));
        }
    }

    /** Immutable holder for an encrypted record payload. */
    public static final class EncryptedRecord {
        public final String ciphertextB64;
        public final String nonceB64;

        public EncryptedRecord(String ciphertextB64, String nonceB64) {
            this.ciphertextB64 = ciphertextB64;
            this.nonceB64 = nonceB64;
        }
    }
}
