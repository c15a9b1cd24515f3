package com.cybenex.sync;

import java.util.Locale;

/**
 * Immutable sync connection configuration.
 */
public final class SyncConfig {
    /** Public sync server URL. */
    public static final String PRODUCTION_URL = "https://sync-server.example";

    /** Local dev server URL (cleartext). */
    public static final String LOCAL_DEV_URL = "http://127.0.0.1:8080";

    public final String baseUrl;
    /** App distribution channel. */
    public final String channel;
    public final String appVersion;
    public final boolean debugLogging;
    /** Whether a cleartext (http://) server may be used. */
    public final boolean allowInsecure;

    public SyncConfig(String baseUrl, String channel, String appVersion,
            boolean debugLogging, boolean allowInsecure) {
        this.baseUrl = baseUrl;
        this.channel = channel;
        this.appVersion = appVersion;
        this.debugLogging = debugLogging;
        this.allowInsecure = allowInsecure;
    }

    /** Maps the distribution channel to the backend's sync channel enum. */
    public String serverChannel() {
        return serverChannelFor(channel);
    }

    /** Maps an app distribution channel to a backend-supported sync channel. */
    public static String serverChannelFor(String appChannel) {
        // Matching ignores case and surrounding spaces, e.g. " Internal " maps to "alpha". Null
        // and unlisted channels map to "unknown".
        if (appChannel == null) return "unknown";
        switch (appChannel.trim().toLowerCase(Locale.ROOT)) {
            case "stable":
                return "stable";
            case "beta":
                return "beta";
            case "internal":
            case "alpha":
                return "alpha";
            default:
                return "unknown";
        }
    }

    /** Beta config for the public sync server. */
    public static SyncConfig beta() {
        return new SyncConfig(PRODUCTION_URL, "beta", null, true, false);
    }

    /** Debug config for a local dev server (cleartext allowed). */
    public static SyncConfig localDev() {
        // Cleartext is allowed here because LOCAL_DEV_URL uses http.
        return new SyncConfig(LOCAL_DEV_URL, "beta", "test", true, true);
    }

    public String normalizedBaseUrl() {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public boolean isInsecure() {
        return !normalizedBaseUrl().startsWith("https://");
    }

    /**
     * Whether the configured server may be used at all: https always,
     * http only when cleartext is allowed.
     */
    public boolean isUsable() {
        return !isInsecure() || allowInsecure;
    }
}
