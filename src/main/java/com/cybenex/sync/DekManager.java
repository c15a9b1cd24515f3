package com.cybenex.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * 기록암호키(DEK, 32바이트)와 기기 연결 중에 쓰는 이름 붙은 임시 키를 앱 전용 저장소에 보관한다.
 * <p>
 * 값은 Base64Url 텍스트로 SharedPreferences 에 저장한다. DEK 는 {@code dek}, 임시 키는
 * {@code named:<이름>} 키에 둔다.
 */
public final class DekManager {

    public static final int DEK_LENGTH = 32;

    private static final String PREFS = "kjournal_sync_keys";
    private static final String KEY_DEK = "dek";
    private static final String KEY_NAMED_PREFIX = "named:";
    private static final SecureRandom RANDOM = new SecureRandom();

    private DekManager() {
    }

    /** 저장된 DEK. 없거나 해석할 수 없으면 null. */
    public static byte[] load(Context context) {
        byte[] dek = read(context, KEY_DEK);
        return dek != null && dek.length == DEK_LENGTH ? dek : null;
    }

    /** 새 32바이트 무작위 DEK(저장은 하지 않는다). */
    public static byte[] generateDek() {
        byte[] dek = new byte[DEK_LENGTH];
        RANDOM.nextBytes(dek);
        return dek;
    }

    /** DEK 를 저장한다(이전 값을 덮어쓴다). 32바이트가 아니면 IllegalArgumentException. */
    public static void save(Context context, byte[] dek) {
        if (dek == null || dek.length != DEK_LENGTH) {
            throw new IllegalArgumentException("DEK 는 " + DEK_LENGTH + "바이트여야 합니다: "
                    + (dek == null ? "null" : dek.length));
        }
        write(context, KEY_DEK, dek);
    }

    public static void saveNamed(Context context, String name, byte[] material) {
        write(context, KEY_NAMED_PREFIX + name, material);
    }

    /** 이름 붙은 임시 키. 없거나 해석할 수 없으면 null. */
    public static byte[] loadNamed(Context context, String name) {
        return read(context, KEY_NAMED_PREFIX + name);
    }

    public static void clearNamed(Context context, String name) {
        prefs(context).edit().remove(KEY_NAMED_PREFIX + name).commit();
    }

    // --- 내부 구현 ---

    private static SharedPreferences prefs(Context context) {
        // The application context is used so that an Activity passed in is not kept alive.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static byte[] read(Context context, String key) {
        String encoded = prefs(context).getString(key, null);
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            return Base64Url.decode(encoded);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void write(Context context, String key, byte[] value) {
        // commit() writes to disk before returning: callers run on background threads, and a key
        // must survive the process being killed right after.
        prefs(context).edit().putString(key, Base64Url.encode(value)).commit();
    }
}
