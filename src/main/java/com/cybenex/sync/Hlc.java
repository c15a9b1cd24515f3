package com.cybenex.sync;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 하이브리드 논리 시계(HLC) 타임스탬프: 벽시계(ms) + 같은 ms 안의 카운터 + 발급 노드 ID.
 * <p>
 * 문자열 형식은 {@code wall(13자리)-counter(4자리)-node}, 예: {@code 1734567890123-0002-a1b2c3}.
 * 숫자 필드가 0 으로 채운 고정 폭이라 문자열 순서와 {@link #compareTo} 순서가 같다.
 */
public final class Hlc implements Comparable<Hlc> {

    private static final long MAX_WALL = 9_999_999_999_999L;
    private static final int MAX_COUNTER = 9_999;
    /** The node id is the last field, so it must not hold the '-' separator. */
    private static final String NODE = "[0-9A-Za-z_.]+";
    private static final Pattern FORMAT = Pattern.compile("(\\d{13})-(\\d{4})-(" + NODE + ")");

    private final long wallMillis;
    private final int counter;
    private final String nodeId;

    private Hlc(long wallMillis, int counter, String nodeId) {
        if (wallMillis < 0 || wallMillis > MAX_WALL) {
            throw new IllegalArgumentException("HLC 시각이 범위를 벗어났습니다: " + wallMillis);
        }
        if (nodeId == null || !nodeId.matches(NODE)) {
            throw new IllegalArgumentException("HLC 노드 ID가 올바르지 않습니다: " + nodeId);
        }
        this.wallMillis = wallMillis;
        this.counter = counter;
        this.nodeId = nodeId;
    }

    /**
     * 현재 시각과 직전 HLC(prev, null 가능)보다 뒤인 새 HLC. 시계가 prev 보다 앞서면 (now, 0),
     * 아니면 prev 의 시각에서 카운터를 1 올린다.
     */
    public static Hlc next(long nowMillis, Hlc prev, String nodeId) {
        if (prev == null || nowMillis > prev.wallMillis) {
            return new Hlc(nowMillis, 0, nodeId);
        }
        // The clock is behind or equal, so the logical part moves on. A full counter carries into
        // the next millisecond, which still sorts after prev.
        if (prev.counter < MAX_COUNTER) {
            return new Hlc(prev.wallMillis, prev.counter + 1, nodeId);
        }
        return new Hlc(prev.wallMillis + 1, 0, nodeId);
    }

    /** {@link #encode()} 형식의 문자열을 해석한다. 형식이 틀리면 IllegalArgumentException. */
    public static Hlc decode(String encoded) {
        Matcher m = encoded == null ? null : FORMAT.matcher(encoded);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("HLC 형식이 올바르지 않습니다: " + encoded);
        }
        return new Hlc(Long.parseLong(m.group(1)), Integer.parseInt(m.group(2)), m.group(3));
    }

    public String encode() {
        return String.format(Locale.ROOT, "%013d-%04d-%s", wallMillis, counter, nodeId);
    }

    /** 시각, 카운터, 노드 ID 순으로 비교한다. */
    @Override
    public int compareTo(Hlc other) {
        if (wallMillis != other.wallMillis) return Long.compare(wallMillis, other.wallMillis);
        if (counter != other.counter) return Integer.compare(counter, other.counter);
        return nodeId.compareTo(other.nodeId);
    }
}
