package com.cybenex.sync;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.json.JSONObject;

/**
 * 서버 시각(ISO-8601 UTC)을 epoch millis로 바꾸고, 반대로도 변환한다.
 * <p>
 * {@code DateTimeFormatter.ISO_INSTANT}를 쓰므로 소수부가 있거나 없는 시각을 모두 받아들인다.
 */
public final class SyncTime {

    /**
     * ISO_INSTANT always formats in UTC with a trailing Z and adds fractions only when they are
     * nonzero, e.g. 1500 ms becomes "1970-01-01T00:00:01.500Z".
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_INSTANT; // "2026-05-11T15:00:00Z" / "...:00.123Z" 모두 파싱

    private SyncTime() {
    }

    /**
     * 서버 ISO 시각을 epoch millis로 바꾼다. 소수부 유무를 모두 받아들이고,
     * 비었거나 해석할 수 없으면 IllegalArgumentException을 던진다.
     */
    public static long parseToMillis(String iso) {
        if (iso == null || iso.trim().isEmpty()) {
            throw new IllegalArgumentException("시각 문자열이 비어 있습니다.");
        }
        try {
            // Surrounding whitespace is trimmed before parsing.
            return Instant.from(FORMATTER.parse(iso.trim())).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("시각 형식이 올바르지 않습니다: '" + iso + "'", e);
        }
    }

    /**
     * 서버 시각에서 밀리초를 꺼낸다. 없거나 해석할 수 없으면 fallback.
     * <p>해석 불가를 명시적으로 다뤄야 하는 곳에는 {@link #parseToMillis}를 쓴다.
     */
    public static long parseToMillisOr(String iso, long fallback) {
        if (iso == null || iso.trim().isEmpty()) return fallback;
        try {
            // Any RuntimeException raised during parsing, not only format errors, yields the
            // fallback.
            return parseToMillis(iso);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** epoch millis를 ISO-8601 UTC 문자열로 직렬화한다. */
    public static String format(long epochMillis) {
        return FORMATTER.format(Instant.ofEpochMilli(epochMillis));
    }

    public static String formatSeconds(long epochSeconds) {
        return FORMATTER.format(Instant.ofEpochSecond(epochSeconds));
    }

    /**
     * key의 값을 epoch seconds로 읽는다. 숫자면 초로 보되 지나치게 크면 밀리초로 보고 나누며,
     * 문자열이면 ISO 시각으로 해석한다. 없거나 해석할 수 없으면 fallback.
     */
    public static long readSeconds(JSONObject object, String key, long fallback) {
        if (object == null || object.isNull(key)) return fallback;
        Object value = object.opt(key);
        if (value instanceof Number) {
            long seconds = ((Number) value).longValue();
            // Numbers above 1e11 are taken as millis, e.g. 1_700_000_000_000 becomes
            // 1_700_000_000. Numbers at or below that are kept as seconds, and fractional parts
            // are truncated by longValue.
            return seconds > 100_000_000_000L ? seconds / 1000L : seconds;
        }
        // A non-null value that is not a Number is read in its string form. If that does not parse
        // as an instant, the fallback is returned.
        String iso = object.optString(key, null);
        if (iso == null || iso.trim().isEmpty()) return fallback;
        try {
            return Instant.from(FORMATTER.parse(iso.trim())).getEpochSecond();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** 현재 시각을 ISO-8601 UTC 문자열로 직렬화한다. */
    public static String now() {
        return format(System.currentTimeMillis());
    }
}
