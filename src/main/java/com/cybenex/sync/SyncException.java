/*
 * Represents a failed sync API call as a checked exception that holds an HTTP status, an optional
 * error code and a message. The status alone drives the is* predicates that callers use to
 * classify the failure. The error code alone chooses a fixed Korean string in userMessage, and the
 * plain message is the fallback. Status 0 marks a transport failure and is built through
 * network(). A retry delay can be attached after construction with withRetryAfter, which returns
 * the same instance so it can be chained where the exception is thrown.
 */
package com.cybenex.sync;

/**
 * Carries the server-provided error contract (HTTP status + stable {@code code} +
 * human {@code message}) so callers can branch on a code rather than parse text.
 */
public class SyncException extends Exception {

    /**
     * Status 0 is reserved for failures with no HTTP response, and every predicate below reads
     * only this field.
     */
    private final int httpStatus;
    private final String errorCode;
    /**
     * Not final and not set by either constructor, so it stays 0 unless withRetryAfter is called.
     */
    private int retryAfterSeconds;

    public SyncException(int httpStatus, String errorCode, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
    }

    public SyncException(int httpStatus, String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
    }

    /** HTTP status code, or 0 for a transport-level failure. */
    public int getHttpStatus() {
        return httpStatus;
    }

    /** Stable error code from the API contract, or null. */
    public String getErrorCode() {
        return errorCode;
    }

    /** Seconds the server requested we wait before retrying (0 if not provided). */
    public int getRetryAfterSeconds() {
        return retryAfterSeconds;
    }

    /**
     * Clamps negative input to 0, so -5 stores 0 and 30 stores 30. It changes and returns this
     * instance, which allows throw new SyncException(...).withRetryAfter(n).
     */
    public SyncException withRetryAfter(int seconds) {
        this.retryAfterSeconds = Math.max(0, seconds);
        return this;
    }

    public boolean isPayloadTooLarge() {
        return httpStatus == 413;
    }

    public boolean isThrottled() {
        return httpStatus == 429;
    }

    public boolean isNetworkError() {
        return httpStatus == 0;
    }

    /** True when an automatic retry/backoff is worthwhile. */
    public boolean isRetryable() {
        // True for transport failures (0), throttling (429) and any status of 500 or above. Other
        // 4xx statuses such as 401 or 413 are not retryable, so 503 gives true and 400 gives
        // false.
        return httpStatus == 0 || httpStatus == 429 || httpStatus >= 500;
    }

    public boolean isUnauthorized() {
        return httpStatus == 401;
    }

    /** Korean user-facing message; falls back to the exception message. */
    public String userMessage() {
        // The switch compares the code with String.equals against the Code constants, and stacked
        // case labels share one message. A null code, or one with no case here, falls through to
        // the message fallback.
        if (errorCode != null) {
            switch (errorCode) {
                case Code.DEVICE_PENDING:
                    return "기기 승인이 필요합니다. QR 코드를 표시하세요.";
                case Code.DEVICE_REVOKED:
                    return "이 기기는 폐기되었습니다.";
                case Code.PAIRING_EXPIRED:
                    return "QR 코드가 만료되었습니다. 새로 생성하세요.";
                case Code.PAIRING_CODE_INVALID:
                    return "QR 코드가 올바르지 않습니다.";
                case Code.REGISTRATION_CLOSED:
                    return "이 서버는 신규 가입을 받지 않습니다.";
                case Code.DEVICE_NOT_ACTIVE:
                    return "이 기기는 아직 승인되지 않았습니다. 기존 기기에서 승인한 뒤 다시 시도하세요.";
                case Code.INVALID_CREDENTIALS:
                case Code.INVALID_DEVICE_SECRET:
                    return "계정 ID 또는 기기 자격 증명이 올바르지 않습니다. "
                            + "이 기기에 자격 증명이 없으면 기존 기기에서 만든 QR 로 "
                            + "다시 연결하세요.";
                case Code.MISSING_TOKEN:
                    return "로그인 토큰이 없습니다. 기존 기기에서 만든 QR 로 다시 연결하세요.";
                case Code.INVALID_TOKEN:
                case Code.UNKNOWN_DEVICE:
                case Code.SESSION_REVOKED:
                    return "로그인 정보가 만료되었습니다. 기존 기기에서 만든 QR 로 다시 연결하세요.";
                case Code.SYNC_PUSH_RATE_LIMITED:
                    return "동기화 요청이 너무 잦습니다. 잠시 후 자동으로 다시 시도합니다.";
                case Code.SYNC_IN_FLIGHT:
                    return "이미 동기화가 진행 중입니다. 끝난 뒤 다시 시도합니다.";
                default:
                    break;
            }
        }
        // If the message is null or empty, a generic unknown-error text is returned so the user
        // never sees a blank string.
        String m = getMessage();
        return (m == null || m.isEmpty()) ? "알 수 없는 오류가 발생했습니다." : m;
    }

    /**
     * Wraps any transport exception with status 0 and no code, so isNetworkError and isRetryable
     * both return true and userMessage returns this fixed message.
     */
    public static SyncException network(Throwable cause) {
        return new SyncException(0, null, "네트워크에 연결하지 못했습니다.", cause);
    }

    /** Error codes from the API contract's stable error envelope. */
    public static final class Code {
        /**
         * These values are compared exactly and case-sensitively by userMessage, so a code that
         * differs in spelling falls through to the exception message.
         */
        public static final String PUSH_TOO_LARGE = "push_too_large";
        public static final String PUSH_BATCH_TOO_LARGE = "push_batch_too_large";
        public static final String PUSH_TOTAL_CIPHERTEXT_EXCEEDED = "push_total_ciphertext_exceeded";
        public static final String PAIRING_CODE_INVALID = "pairing_code_invalid";
        public static final String PAIRING_EXPIRED = "pairing_expired";
        public static final String DEVICE_NOT_ACTIVE = "device_not_active";
        public static final String DEVICE_PENDING = "device_pending";
        public static final String DEVICE_REVOKED = "device_revoked";
        public static final String INVALID_CREDENTIALS = "invalid_credentials";
        public static final String INVALID_DEVICE_SECRET = "invalid_device_secret";
        public static final String REGISTRATION_CLOSED = "registration_closed";
        public static final String SESSION_REVOKED = "session_revoked";
        public static final String MISSING_TOKEN = "missing_token";
        public static final String INVALID_TOKEN = "invalid_token";
        public static final String UNKNOWN_DEVICE = "unknown_device";
        public static final String SYNC_PUSH_RATE_LIMITED = "sync_push_rate_limited";
        public static final String SYNC_IN_FLIGHT = "sync_in_flight";
        // Response header carrying the error code.
        public static final String HEADER = "X-Error-Code";

        private Code() {
        }
    }
}
