package com.cybenex.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 동기화 상태를 SharedPreferences에 보존하고, HLC·로컬 ID 매핑을 관리한다.
 * <p>보관 항목:
 * <ul>
 *   <li>{@code cursor} — 수신 커서.</li>
 *   <li>{@code node_id} — 이 기기의 고유 ID. HLC 생성에 쓰인다.</li>
 *   <li>{@code last_hlc} — 이 기기가 가장 최근에 발급한(또는 관측한) 타임스탬프.</li>
 *   <li>{@code rid:<scope>:<localId>} — 로컬 기록 ID → 안정적 레코드 ID.</li>
 * </ul>
 */
public final class SyncState {

    private static final String PREFS = "kjournal_sync_state";
    private static final String PREFS_SECRET = "kjournal_sync_device_secret";
    private static final String SECRET_ALIAS = "kjournal_sync_secret_wrap";
    private static final String KEY_SECRET = "device_secret";
    private static final String KEY_SECRET_IV = "device_secret_iv";
    private static final String KEY_CURSOR = "cursor";
    private static final String KEY_NODE_ID = "node_id";
    private static final String KEY_LAST_HLC = "last_hlc";
    private static final String KEY_RID_PREFIX = "rid:";
    private static final String KEY_LID_PREFIX = "lid:"; // localIdOf: 레코드 ID → 로컬 ID (rid:의 뒤집힌 매핑)
    // 격리된 레코드와 그 사유.
    private static final String KEY_QUARANTINE = "quarantine:";
    // 레코드별 푸시 시도 횟수.
    private static final String KEY_PUSH_ATTEMPTS = "pushattempts:";
    // 마지막으로 푸시한 상태의 스냅샷 해시.
    private static final String KEY_PUSH_HASH = "pushhash:";
    // 서비스의 최신 버전·내용 해시. 해시가 달라졌을 때만 버전을 올린다.
    private static final String KEY_NET_VERSION = "netver:";
    private static final String KEY_NET_HASH = "nethash:";
    // menhera 서명 지문
    private static final String KEY_MENHERA_SIG = "menhera_sig";

    // 기기 비밀 저장: Android Keystore 키로 AES-GCM 감싸기
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final int GCM_TAG_BITS = 128;

    /**
     * All non-secret sync state lives in this one prefs file. The device secret is kept in a
     * separate file, so clearAll here never removes it.
     */
    private final SharedPreferences prefs;

    public SyncState(Context context) {
        // The application context is used so that holding the prefs does not keep an Activity
        // alive.
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------- 수신 커서 ----------

    public long cursor() {
        // A value of 0 means no cursor yet, and clearCursor brings it back to this value.
        return prefs.getLong(KEY_CURSOR, 0L);
    }

    public void setCursor(long cursor) {
        prefs.edit().putLong(KEY_CURSOR, cursor).apply();
    }

    // ---------- 노드 ID / HLC ----------

    /** 이 기기의 고유 ID(6자, 최초 1회 생성). HLC 생성에 쓰인다. */
    public String nodeId() {
        String node = prefs.getString(KEY_NODE_ID, null);
        if (node == null || node.isEmpty()) {
            // The id is the first 6 hex characters of a random UUID. It is created once and
            // persisted, so every later HLC carries the same node id.
            node = UUID.randomUUID().toString().replace("-", "").substring(0, 6);
            prefs.edit().putString(KEY_NODE_ID, node).apply();
        }
        return node;
    }

    /** 이 기기가 가장 최근에 발급/관측한 HLC. 없거나 해석할 수 없으면 null. */
    public Hlc lastHlc() {
        String encoded = prefs.getString(KEY_LAST_HLC, null);
        if (encoded == null || encoded.isEmpty()) return null;
        // A stored value that Hlc.decode rejects is treated as absent, so nextHlc starts from the
        // clock alone instead of failing.
        try {
            return Hlc.decode(encoded);
        } catch (Exception e) {
            return null;
        }
    }

    public void setLastHlc(Hlc value) {
        prefs.edit().putString(KEY_LAST_HLC, value.encode()).apply();
    }

    /** 현재 시각과 직전 HLC로 새 HLC를 발급하고, 마지막 HLC로 저장한다. */
    public Hlc nextHlc() {
        Hlc prev = lastHlc();
        Hlc next = Hlc.next(System.currentTimeMillis(), prev, nodeId());
        // The new stamp is stored before it is returned, so the next call builds on it.
        setLastHlc(next);
        return next;
    }

    /** 다른 기기에서 받은 HLC가 더 크면 마지막 HLC로 삼는다. */
    public void observeRemoteHlc(Hlc remote) {
        Hlc prev = lastHlc();
        // This only ever raises last_hlc. A remote stamp equal to or older than the local one
        // leaves it unchanged, and remote must not be null.
        if (prev == null || remote.compareTo(prev) > 0) {
            setLastHlc(remote);
        }
    }

    // ---------- 레코드 ID 매핑 ----------

    /**
     * 로컬 기록의 안정적 레코드 ID. 없으면 새로 만들어 저장한다.
     * 한 번 정해지면 바뀌지 않는다.
     */
    public String recordId(String scope, int localId) {
        // The key has the form rid:<scope>:<localId>, e.g. rid:notes:42.
        String key = KEY_RID_PREFIX + scope + ":" + localId;
        String id = prefs.getString(key, null);
        // Only the forward rid: entry is written here. The reverse lid: entry is written only by
        // bindRecordId.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    /** 이미 매핑돼 있으면 그 ID, 없으면 만들지 않고 null. */
    public String existingRecordId(String scope, int localId) {
        return prefs.getString(KEY_RID_PREFIX + scope + ":" + localId, null);
    }

    /** 기존 로컬 행을 주어진 레코드 ID와 양방향으로 연결한다. */
    public void bindRecordId(String scope, int localId, String recordId) {
        // Both directions go through one editor, so they are applied together.
        prefs.edit()
                .putString(KEY_RID_PREFIX + scope + ":" + localId, recordId)
                .putInt(KEY_LID_PREFIX + scope + ":" + recordId, localId)
                .apply();
    }

    /** 레코드 ID → 로컬 ID. 없으면 null. */
    public Integer localIdOf(String scope, String recordId) {
        String key = KEY_LID_PREFIX + scope + ":" + recordId;
        // The contains check tells an absent key apart from a stored one. A negative stored value
        // also yields null.
        if (!prefs.contains(key)) return null;
        int localId = prefs.getInt(key, -1);
        return localId >= 0 ? localId : null;
    }

    /** 로컬 기록의 매핑을 양방향 모두 버린다. */
    public void unbindRecordId(String scope, int localId) {
        String key = KEY_RID_PREFIX + scope + ":" + localId;
        // The reverse key can only be built from the forward value, so that value is read before
        // the forward entry is removed.
        String rid = prefs.getString(key, null);
        SharedPreferences.Editor edit = prefs.edit().remove(key);
        if (rid != null) edit.remove(KEY_LID_PREFIX + scope + ":" + rid);
        edit.apply();
    }

    /** 레코드 ID가 매핑된 로컬 ID 목록. */
    public List<Integer> mappedLocalIds(String scope) {
        List<Integer> result = new ArrayList<>();
        String prefix = KEY_RID_PREFIX + scope + ":";
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                try {
                    // Keys whose suffix is not an integer are skipped. The order follows getAll's
                    // map and is not sorted.
                    result.add(Integer.parseInt(key.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result;
    }

    /** 커서만 비운다. ID 매핑은 유지한다. */
    public void clearCursor() {
        prefs.edit().remove(KEY_CURSOR).apply();
    }

    // ---------- 서비스 버전 ----------

    /** 서비스의 현재 로컬 버전(아직 없으면 0). */
    public int networkVersion(String scope, String service) {
        return prefs.getInt(KEY_NET_VERSION + scope + ":" + service, 0);
    }

    private String networkHash(String scope, String service) {
        return prefs.getString(KEY_NET_HASH + scope + ":" + service, null);
    }

    /**
     * 현재 내용 해시를 넘겨, 버전을 올려야 하는지 판정하고 보낼 버전을 돌려준다.
     * <p>해시가 저장된 것과 다를 때만 버전을 올리고 해시를 저장한다.
     * @return 보내야 할 버전(갱신됐으면 +1된 값)
     */
    public int nextNetworkVersion(String scope, String service, String contentHash) {
        // contentHash must not be null, because equals is called on it. With no stored hash the
        // first call always bumps 0 to 1. If 3 is stored with hash "a", passing "b" stores and
        // returns 4, and passing "b" again returns 4 unchanged.
        String rowKey = scope + ":" + service;
        int current = prefs.getInt(KEY_NET_VERSION + rowKey, 0);
        if (!contentHash.equals(networkHash(scope, service))) {
            current += 1;
            prefs.edit()
                    .putInt(KEY_NET_VERSION + rowKey, current)
                    .putString(KEY_NET_HASH + rowKey, contentHash)
                    .apply();
        }
        return current;
    }

    /**
     * 받은 서비스 버전을 관측해 따라간다. 받은 버전이 더 크면 그 버전을 저장하고,
     * 받은 해시가 저장된 것과 다르면 해시도 저장한다.
     */
    public void observeNetworkVersion(String scope, String service, Integer remoteVersion,
                                      String remoteHash) {
        if (remoteVersion == null) return;
        String rowKey = scope + ":" + service;
        int current = prefs.getInt(KEY_NET_VERSION + rowKey, 0);
        String currentHash = prefs.getString(KEY_NET_HASH + rowKey, null);
        // The version only moves forward, but the hash is adopted even when the version does not.
        // With local 5/"a" and remote 4/"b", the version stays 5 and "b" is stored. A null
        // remoteHash never clears the stored hash.
        boolean versionAdvanced = remoteVersion > current;
        boolean hashChanged = remoteHash != null && !remoteHash.equals(currentHash);
        if (!versionAdvanced && !hashChanged) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (versionAdvanced) edit.putInt(KEY_NET_VERSION + rowKey, remoteVersion);
        if (hashChanged) edit.putString(KEY_NET_HASH + rowKey, remoteHash);
        edit.apply();
    }

    // ---------- 푸시 상태 스냅샷 해시 ----------

    /** 이 레코드를 마지막으로 푸시했을 때의 해시. 없으면 null. */
    public String pushedHash(String scope, String recordId) {
        return prefs.getString(KEY_PUSH_HASH + scope + ":" + recordId, null);
    }

    public void markPushed(String scope, String recordId, String hash) {
        // A null hash is ignored and the earlier snapshot stays in place. Only clearPushed removes
        // it.
        if (hash == null) return;
        prefs.edit().putString(KEY_PUSH_HASH + scope + ":" + recordId, hash).apply();
    }

    /** 푸시 해시를 지운다. */
    public void clearPushed(String scope, String recordId) {
        prefs.edit().remove(KEY_PUSH_HASH + scope + ":" + recordId).apply();
    }

    // ---------- 푸시 시도 횟수 ----------

    public int pushAttempts(String collection, String recordId) {
        return prefs.getInt(KEY_PUSH_ATTEMPTS + collection + ":" + recordId, 0);
    }

    /** 시도 1회를 기록하고 누적 횟수를 돌려준다. */
    public int bumpPushAttempts(String collection, String recordId) {
        String key = KEY_PUSH_ATTEMPTS + collection + ":" + recordId;
        // The count is kept per collection and record, and the first bump returns 1.
        int n = prefs.getInt(key, 0) + 1;
        prefs.edit().putInt(key, n).apply();
        return n;
    }

    public void clearPushAttempts(String collection, String recordId) {
        // This skips an editor write when nothing is stored.
        if (pushAttempts(collection, recordId) == 0) return;
        prefs.edit().remove(KEY_PUSH_ATTEMPTS + collection + ":" + recordId).apply();
    }

    // ---------- 격리(quarantine) ----------

    /** 이 레코드를 격리 사유와 함께 기록한다. reason이 null이면 빈 문자열. */
    public void quarantine(String scope, String recordId, String reason) {
        // Quarantine is marked by the key's presence, so an empty reason still counts as
        // quarantined.
        prefs.edit().putString(KEY_QUARANTINE + scope + ":" + recordId, reason == null ? "" : reason).apply();
    }

    public boolean isQuarantined(String scope, String recordId) {
        return prefs.contains(KEY_QUARANTINE + scope + ":" + recordId);
    }

    /** 격리된 레코드 수. */
    public int quarantinedCount() {
        int n = 0;
        for (String key : prefs.getAll().keySet()) {
            // Only the shared prefix is matched, so the count covers every scope.
            if (key.startsWith(KEY_QUARANTINE)) n++;
        }
        return n;
    }

    /** 격리 기록과 푸시 시도 횟수를 모두 지운다. */
    public void clearQuarantine() {
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            // This clears every scope, and push attempt counts are reset together with quarantine
            // entries.
            if (key.startsWith(KEY_QUARANTINE) || key.startsWith(KEY_PUSH_ATTEMPTS)) edit.remove(key);
        }
        edit.apply();
    }

    // ---------- menhera 서명 지문 ----------

    /** 저장된 서명 지문. 없으면 null. */
    public String menheraSignature() {
        return prefs.getString(KEY_MENHERA_SIG, null);
    }

    /** 서명 지문을 저장한다(null이거나 같으면 쓰지 않음). */
    public void setMenheraSignature(String signature) {
        if (signature == null) return;
        if (signature.equals(menheraSignature())) return;
        prefs.edit().putString(KEY_MENHERA_SIG, signature).apply();
    }

    // ---------- 정리 ----------

    /** 이 동기화 상태 전체를 동기적으로 지운다. */
    public void clearAll() {
        // Unlike the apply calls elsewhere, commit blocks until the write finishes, so the state
        // is gone when this returns.
        prefs.edit().clear().commit();
    }

    // ---------- 기기 비밀 저장 (Android Keystore) ----------

    /** 기기 비밀을 Keystore 키로 감싸 저장한다. */
    public static void saveDeviceSecret(Context context, String secretKeyBase64) {
        if (secretKeyBase64 == null || secretKeyBase64.isEmpty()) {
            throw new IllegalStateException("기기 자격 증명이 비어 있습니다.");
        }
        // 암호화와 저장 반환값을 엄격히 확인한다.
        try {
            SecretKey key = ensureSecretKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks a fresh one. It is read back with getIV and
            // stored next to the ciphertext, and decryption needs both.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] ciphertext = cipher.doFinal(secretKeyBase64.getBytes("UTF-8"));
            // commit is used so that a failed disk write turns into an exception instead of being
            // lost silently.
            boolean saved = secretPrefs(context).edit()
                    .putString(KEY_SECRET, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .putString(KEY_SECRET_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .commit();
            if (!saved) throw new IllegalStateException("기기 자격 증명을 디스크에 쓰지 못했습니다.");
        } catch (IllegalStateException e) {
            // The exception is rethrown unchanged so the messages above are not wrapped again by
            // the generic handler below.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("기기 자격 증명을 저장하지 못했습니다: " + e.getMessage(), e);
        }
    }

    /** 저장된 기기 비밀을 복호화해 돌려준다. 없거나 비었거나 복호화 실패면 null. */
    public static String loadDeviceSecret(Context context) {
        SharedPreferences sp = secretPrefs(context);
        String ciphertextB64 = sp.getString(KEY_SECRET, null);
        String ivB64 = sp.getString(KEY_SECRET_IV, null);
        if (ciphertextB64 == null || ciphertextB64.isEmpty()
                || ivB64 == null || ivB64.isEmpty()) {
            return null;
        }
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            SecretKey key = (SecretKey) ks.getKey(SECRET_ALIAS, null);
            // If the Keystore key is missing, the stored ciphertext cannot be read. This returns
            // null rather than creating a new key.
            if (key == null) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length must match the 128-bit tag written during encryption.
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(GCM_TAG_BITS, Base64.decode(ivB64, Base64.NO_WRAP)));
            byte[] plaintext = cipher.doFinal(Base64.decode(ciphertextB64, Base64.NO_WRAP));
            String secret = new String(plaintext, "UTF-8");
            return secret.isEmpty() ? null : secret;
        } catch (Exception e) {
            // Any failure, such as bad Base64 or a GCM tag mismatch, is reported as null, the same
            // as an absent secret.
            return null;
        }
    }

    /** 저장된 기기 비밀을 삭제한다. */
    public static void clearDeviceSecret(Context context) {
        // This removes both entries synchronously. The Keystore key stays in place.
        secretPrefs(context).edit().remove(KEY_SECRET).remove(KEY_SECRET_IV).commit();
    }

    /** 기기 비밀 전용 래핑 Keystore AES 키 — 없으면 새로 만든다. */
    private static SecretKey ensureSecretKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        SecretKey existing = (SecretKey) ks.getKey(SECRET_ALIAS, null);
        if (existing != null) return existing;

        KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // The key is a 256-bit AES key for GCM without padding, under the same alias that
        // loadDeviceSecret reads.
        keyGen.init(new KeyGenParameterSpec.Builder(SECRET_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return keyGen.generateKey();
    }

    private static SharedPreferences secretPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_SECRET, Context.MODE_PRIVATE);
    }

}
