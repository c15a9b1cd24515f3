/*
 * Turns the sync API's JSON objects into plain mutable carrier classes, each with a static
 * parse(JSONObject) that reads fields through org.json opt* getters, so a missing or mistyped
 * field becomes a default and never throws. Most string fields default to an empty string, while
 * the optional ones go through optStringOrNull and stay null, which lets callers tell an absent
 * value from an empty one. Nested objects and arrays are parsed by handing them to the nested
 * type's parse, and array entries that are not objects are skipped. Only SyncRecord can also be
 * written back to JSON, through toJson. The constant holders give the string values used in the
 * collection, push-status and device-status fields.
 */
package com.cybenex.sync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data carriers for the sync API, parsed from the server's JSON.
 */
public final class SyncModels {

    private SyncModels() {
    }

    /** Reads a nullable string field: absent or JSON {@code null} both map to Java null. */
    static String optStringOrNull(JSONObject obj, String key) {
        // Absence and JSON null are checked explicitly so both give null. A present value that is
        // not a string is turned into text by optString, so a number 5 becomes "5".
        if (!obj.has(key) || obj.isNull(key)) {
            return null;
        }
        return obj.optString(key, null);
    }

    /** Well-known sync collections. */
    public static final class Collection {
        /**
         * SyncRecord.collection is a plain String, so a value outside these constants still parses
         * unchanged.
         */
        public static final String SUBSTANCE = "substance";
        public static final String INGESTION = "ingestion";
        public static final String EXPERIENCE = "experience";
        public static final String DOSE_COMPONENT = "dose_component";
        public static final String TIMELINE = "timeline";
        public static final String SETTINGS = "settings";
        public static final String TOMBSTONE = "tombstone";
        public static final String CUSTOM_ROA_INFO = "custom_roa_info";
        public static final String JOURNAL_ENTRY = "journal_entry";
        public static final String CUSTOM_UNIT = "custom_unit";

        private Collection() {
        }
    }

    /** Per-record push outcome status. */
    public static final class PushStatus {
        /**
         * PushResult.status keeps the raw server string, so an unknown status survives parsing and
         * a missing one becomes an empty string that matches none of these.
         */
        public static final String APPLIED = "applied";
        public static final String DUPLICATE = "duplicate";
        public static final String CONFLICT_STALE = "conflict_stale";
        public static final String REJECTED = "rejected";

        private PushStatus() {
        }
    }

    /** Device status values from the API contract. */
    public static final class DeviceStatus {
        /**
         * Device.status is a raw string that defaults to empty when absent, so it then matches
         * none of these values.
         */
        public static final String ACTIVE = "active";
        public static final String PENDING = "pending";
        public static final String REVOKED = "revoked";

        private DeviceStatus() {
        }
    }

    /** A sync-visible record as carried on push/pull. */
    public static final class SyncRecord {
        public String collection;
        public String recordId;
        public String ciphertext;
        public String nonce;
        public String hlc;
        public String contentHash;
        public boolean deleted;
        /**
         * Boxed so that an absent version (null) differs from an explicit 0. Both parse and toJson
         * keep that distinction.
         */
        public Integer networkVersion;
        public String networkSource;
        public String updatedBy;
        /**
         * serverSeq, updatedBy and updatedAt are read by parse but never written by toJson, so
         * they only carry data from the server to the client.
         */
        public long serverSeq;
        public String updatedAt;

        /**
         * String fields default to an empty string and optional ones to null; deleted defaults to
         * false and serverSeq to 0. An empty recordId or hlc can therefore mean the field was
         * missing.
         */
        public static SyncRecord parse(JSONObject o) {
            SyncRecord r = new SyncRecord();
            r.collection = o.optString("collection", "");
            r.recordId = o.optString("record_id", "");
            r.ciphertext = o.optString("ciphertext", "");
            r.nonce = optStringOrNull(o, "nonce");
            r.hlc = o.optString("hlc", "");
            r.contentHash = optStringOrNull(o, "content_hash");
            r.deleted = o.optBoolean("deleted", false);
            // Set only when the key is present and non-null. optInt alone would give 0 for a JSON
            // null or a non-numeric value, which could not be told apart from a real version 0.
            if (o.has("network_version") && !o.isNull("network_version")) {
                r.networkVersion = o.optInt("network_version");
            }
            r.networkSource = optStringOrNull(o, "network_source");
            r.updatedBy = optStringOrNull(o, "updated_by");
            r.serverSeq = o.optLong("server_seq", 0L);
            r.updatedAt = o.optString("updated_at", "");
            return r;
        }

        /**
         * Writes the push form of the record. nonce, content_hash, network_version and
         * network_source are added only when non-null, so a record parsed without them is sent
         * back without those keys, not with JSON null.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("collection", collection);
                o.put("record_id", recordId);
                o.put("ciphertext", ciphertext);
                if (nonce != null) {
                    o.put("nonce", nonce);
                }
                o.put("hlc", hlc);
                if (contentHash != null) {
                    o.put("content_hash", contentHash);
                }
                o.put("deleted", deleted);
                if (networkVersion != null) {
                    o.put("network_version", networkVersion.intValue());
                }
                if (networkSource != null) {
                    o.put("network_source", networkSource);
                }
            } catch (Exception ignored) {
            }
            return o;
        }
    }

    /** Response to a sync push. */
    public static final class PushResponse {
        /**
         * These counters are taken as the server sent them and are not counted from results, so
         * each defaults to 0 when missing.
         */
        public int applied;
        public int duplicate;
        public int rejected;
        public int conflicts;
        public long cursor;
        public List<PushResult> results = new ArrayList<>();

        /**
         * Entries of results that are not JSON objects are dropped, so [obj, 7, obj] gives two
         * PushResult entries. A missing results array leaves the empty list set at declaration, so
         * results is never null after parse.
         */
        public static PushResponse parse(JSONObject o) {
            PushResponse r = new PushResponse();
            r.applied = o.optInt("applied", 0);
            r.duplicate = o.optInt("duplicate", 0);
            r.rejected = o.optInt("rejected", 0);
            r.conflicts = o.optInt("conflicts", 0);
            r.cursor = o.optLong("cursor", 0L);
            JSONArray arr = o.optJSONArray("results");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject ro = arr.optJSONObject(i);
                    if (ro != null) {
                        r.results.add(PushResult.parse(ro));
                    }
                }
            }
            return r;
        }
    }

    /** Per-record push outcome. */
    public static final class PushResult {
        public String recordId;
        public String collection;
        public String status;
        public long serverSeq;
        public String serverHlc;
        public String detail;

        /**
         * recordId, collection and status default to empty strings and serverSeq to 0. serverHlc
         * and detail stay null when absent or JSON null.
         */
        public static PushResult parse(JSONObject o) {
            PushResult r = new PushResult();
            r.recordId = o.optString("record_id", "");
            r.collection = o.optString("collection", "");
            r.status = o.optString("status", "");
            r.serverSeq = o.optLong("server_seq", 0L);
            r.serverHlc = optStringOrNull(o, "server_hlc");
            r.detail = optStringOrNull(o, "detail");
            return r;
        }
    }

    /** Response to a sync pull. */
    public static final class PullResponse {
        /**
         * Set at declaration so that a response with no records array still gives an empty list,
         * not null.
         */
        public List<SyncRecord> records = new ArrayList<>();
        public long cursor;
        public boolean hasMore;

        /**
         * Non-object entries in records are skipped. A missing cursor reads as 0, and a missing
         * has_more reads as false, meaning no further records.
         */
        public static PullResponse parse(JSONObject o) {
            PullResponse r = new PullResponse();
            JSONArray arr = o.optJSONArray("records");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject ro = arr.optJSONObject(i);
                    if (ro != null) {
                        r.records.add(SyncRecord.parse(ro));
                    }
                }
            }
            r.cursor = o.optLong("cursor", 0L);
            r.hasMore = o.optBoolean("has_more", false);
            return r;
        }
    }

    /** Metadata of a stored blob. */
    public static final class Blob {
        public String id;
        public String sha256;
        /**
         * Defaults to 0 when absent, just as every string field here defaults to an empty string.
         */
        public long size;
        public String contentType;
        public String createdAt;

        public static Blob parse(JSONObject o) {
            Blob b = new Blob();
            b.id = o.optString("id", "");
            b.sha256 = o.optString("sha256", "");
            b.size = o.optLong("size", 0L);
            b.contentType = o.optString("content_type", "");
            b.createdAt = o.optString("created_at", "");
            return b;
        }
    }

    /**
     * The server's capabilities and limits.
     */
    public static final class InstanceInfo {
        public String name;
        public String version;
        public String apiVersion;
        public String environment;
        public String selfHostedHint;
        public boolean registrationOpen;
        public boolean passwordLogin;
        public boolean pairingRequired;
        /**
         * Each limit reads as 0 both when the key is absent and when it is an explicit 0; parse
         * does not tell the two apart.
         */
        public long maxBlobBytes;
        public int maxPushRecords;
        public int maxPullRecords;
        public String encryptionScheme;
        public boolean serverCanDecrypt;

        public static InstanceInfo parse(JSONObject o) {
            InstanceInfo i = new InstanceInfo();
            i.name = o.optString("name", "");
            i.version = o.optString("version", "");
            i.apiVersion = o.optString("api_version", "");
            i.environment = o.optString("environment", "");
            i.selfHostedHint = o.optString("self_hosted_hint", "");
            i.registrationOpen = o.optBoolean("registration_open", false);
            i.passwordLogin = o.optBoolean("password_login", false);
            i.pairingRequired = o.optBoolean("pairing_required", false);
            i.maxBlobBytes = o.optLong("max_blob_bytes", 0L);
            i.maxPushRecords = o.optInt("max_push_records", 0);
            i.maxPullRecords = o.optInt("max_pull_records", 0);
            // The encryption object is optional. Without it encryptionScheme stays null, not
            // empty, and serverCanDecrypt stays false, unlike the top-level strings, which default
            // to empty.
            JSONObject enc = o.optJSONObject("encryption");
            if (enc != null) {
                i.encryptionScheme = enc.optString("scheme", "");
                i.serverCanDecrypt = enc.optBoolean("server_can_decrypt", false);
            }
            return i;
        }
    }

    /** Tokens, device and account data returned after authentication. */
    public static final class TokenEnvelope {
        public String accountId;
        public TokenPair tokens;
        public Device device;
        public String deviceSecret;

        /**
         * tokens and device are parsed only when present as JSON objects, so either may be null.
         * accountId and deviceSecret stay null when absent or JSON null.
         */
        public static TokenEnvelope parse(JSONObject o) {
            TokenEnvelope env = new TokenEnvelope();
            JSONObject t = o.optJSONObject("tokens");
            if (t != null) {
                env.tokens = TokenPair.parse(t);
            }
            JSONObject d = o.optJSONObject("device");
            if (d != null) {
                env.device = Device.parse(d);
            }
            env.accountId = optStringOrNull(o, "account_id");
            env.deviceSecret = optStringOrNull(o, "device_secret");
            return env;
        }
    }

    /** A list of devices. */
    public static final class DeviceList {
        public List<Device> devices = new ArrayList<>();

        /**
         * Same lenient array handling as PullResponse: non-object entries are skipped, and a
         * missing devices array leaves an empty list.
         */
        public static DeviceList parse(JSONObject o) {
            DeviceList list = new DeviceList();
            JSONArray arr = o.optJSONArray("devices");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject dobj = arr.optJSONObject(i);
                    if (dobj != null) {
                        list.devices.add(Device.parse(dobj));
                    }
                }
            }
            return list;
        }
    }

    /** A device row as returned by this server. */
    public static final class Device {
        public String id;
        public String name;
        public String platform;
        public String appChannel;
        public String appVersion;
        public String status;
        public String publicKey;
        public String wrappedDek;
        public String createdAt;
        public String lastSeenAt;
        public String approvedAt;

        /**
         * id, name, platform, appChannel, status and createdAt default to empty strings.
         * appVersion, publicKey, wrappedDek, lastSeenAt and approvedAt stay null when absent or
         * JSON null.
         */
        public static Device parse(JSONObject o) {
            Device d = new Device();
            d.id = o.optString("id", "");
            d.name = o.optString("name", "");
            d.platform = o.optString("platform", "");
            d.appChannel = o.optString("app_channel", "");
            d.appVersion = optStringOrNull(o, "app_version");
            d.status = o.optString("status", "");
            d.publicKey = optStringOrNull(o, "public_key");
            d.wrappedDek = optStringOrNull(o, "wrapped_dek");
            d.createdAt = o.optString("created_at", "");
            d.lastSeenAt = optStringOrNull(o, "last_seen_at");
            d.approvedAt = optStringOrNull(o, "approved_at");
            return d;
        }
    }

    /** Access + refresh token pair. */
    public static final class TokenPair {
        public String accessToken;
        public String refreshToken;
        public String tokenType;
        public long expiresIn;
        public String expiresAt;

        public static TokenPair parse(JSONObject o) {
            TokenPair t = new TokenPair();
            t.accessToken = o.optString("access_token", "");
            t.refreshToken = o.optString("refresh_token", "");
            // Falls back to "Bearer" when absent, the only non-empty default in these models.
            // expiresIn defaults to 0 and expiresAt to an empty string.
            t.tokenType = o.optString("token_type", "Bearer");
            t.expiresIn = o.optLong("expires_in", 0L);
            t.expiresAt = o.optString("expires_at", "");
            return t;
        }
    }

    /** QR payload for the pairing session the source device shows. */
    public static final class PairingSession {
        public String sessionId;
        public String pairingCode;
        public String expiresAt;
        public String qrPayload;
        public String serverUrl;

        /**
         * Every field defaults to an empty string and never to null, so a missing qr_payload gives
         * "".
         */
        public static PairingSession parse(JSONObject o) {
            PairingSession p = new PairingSession();
            p.sessionId = o.optString("session_id", "");
            p.pairingCode = o.optString("pairing_code", "");
            p.expiresAt = o.optString("expires_at", "");
            p.qrPayload = o.optString("qr_payload", "");
            p.serverUrl = o.optString("server_url", "");
            return p;
        }
    }

    /** Status of a pairing session, with the sealed payload once available. */
    public static final class PairingStatus {
        public String sessionId;
        public String status;
        public String expiresAt;
        public String senderPublicKey;
        public String sealedPayload;
        public String deviceId;

        /**
         * senderPublicKey and sealedPayload stay null until the server includes them, so a null
         * check shows whether they have arrived. deviceId defaults to an empty string.
         */
        public static PairingStatus parse(JSONObject o) {
            PairingStatus status = new PairingStatus();
            status.sessionId = o.optString("session_id", "");
            status.status = o.optString("status", "");
            status.expiresAt = o.optString("expires_at", "");
            status.senderPublicKey = optStringOrNull(o, "sender_public_key");
            status.sealedPayload = optStringOrNull(o, "sealed_payload");
            status.deviceId = o.optString("device_id", "");
            return status;
        }
    }

    /** QR payload for a device approval session. */
    public static final class ApprovalSession {
        public String sessionId;
        public String pairingCode;
        public String expiresAt;
        public String qrPayload;
        public String serverUrl;

        /**
         * Same field set and empty-string defaults as PairingSession.parse.
         */
        public static ApprovalSession parse(JSONObject o) {
            ApprovalSession s = new ApprovalSession();
            s.sessionId = o.optString("session_id", "");
            s.pairingCode = o.optString("pairing_code", "");
            s.expiresAt = o.optString("expires_at", "");
            s.qrPayload = o.optString("qr_payload", "");
            s.serverUrl = o.optString("server_url", "");
            return s;
        }
    }

    /** The pending device request awaiting approval. */
    public static final class ApprovalPendingDevice {
        public String deviceId;
        public String name;
        public String platform;
        public String appChannel;
        public String appVersion;
        public String receiverPublicKey;
        public String claimedAt;
        public String verifyCode;

        /**
         * receiverPublicKey and verifyCode default to empty strings rather than null, unlike
         * Device.publicKey. appVersion and claimedAt stay null when absent.
         */
        public static ApprovalPendingDevice parse(JSONObject o) {
            ApprovalPendingDevice device = new ApprovalPendingDevice();
            device.deviceId = o.optString("device_id", "");
            device.name = o.optString("name", "");
            device.platform = o.optString("platform", "");
            device.appChannel = o.optString("app_channel", "");
            device.appVersion = optStringOrNull(o, "app_version");
            device.receiverPublicKey = o.optString("receiver_public_key", "");
            device.claimedAt = optStringOrNull(o, "claimed_at");
            device.verifyCode = o.optString("verify_code", "");
            return device;
        }
    }

    /**
     * Holds an approval session's id, status and expiry, plus the pending device request when the
     * response carries a device object. device is null otherwise.
     */
    public static final class ApprovalStatus {
        public String sessionId;
        public String status;
        public String expiresAt;
        public ApprovalPendingDevice device;

        public static ApprovalStatus parse(JSONObject o) {
            ApprovalStatus status = new ApprovalStatus();
            status.sessionId = o.optString("session_id", "");
            status.status = o.optString("status", "");
            status.expiresAt = o.optString("expires_at", "");
            JSONObject device = o.optJSONObject("device");
            if (device != null) {
                status.device = ApprovalPendingDevice.parse(device);
            }
            return status;
        }
    }

    /**
     * Pairs a session id and device id with a status string and an optional full Device row parsed
     * through Device.parse. device stays null when the response has no device object.
     */
    public static final class ApprovalApprove {
        public String sessionId;
        public String deviceId;
        public String status;
        public Device device;

        public static ApprovalApprove parse(JSONObject o) {
            ApprovalApprove approval = new ApprovalApprove();
            approval.sessionId = o.optString("session_id", "");
            approval.deviceId = o.optString("device_id", "");
            approval.status = o.optString("status", "");
            JSONObject device = o.optJSONObject("device");
            if (device != null) {
                approval.device = Device.parse(device);
            }
            return approval;
        }
    }

    /** New-device view after claiming an approval QR. */
    public static final class ApprovalClaim {
        public String sessionId;
        public String deviceId;
        public String status;
        public String expiresAt;
        public TokenPair tokens;
        public String approverDeviceName;
        public String verifyCode;
        public String accountId;
        public String deviceSecret;

        /**
         * tokens is parsed only when present as an object and otherwise stays null. accountId and
         * deviceSecret stay null through optStringOrNull, while approverDeviceName and verifyCode
         * default to empty strings.
         */
        public static ApprovalClaim parse(JSONObject o) {
            ApprovalClaim claim = new ApprovalClaim();
            claim.sessionId = o.optString("session_id", "");
            claim.deviceId = o.optString("device_id", "");
            claim.status = o.optString("status", "");
            claim.expiresAt = o.optString("expires_at", "");
            JSONObject tokens = o.optJSONObject("tokens");
            if (tokens != null) {
                claim.tokens = TokenPair.parse(tokens);
            }
            claim.approverDeviceName = o.optString("approver_device_name", "");
            claim.verifyCode = o.optString("verify_code", "");
            claim.accountId = optStringOrNull(o, "account_id");
            claim.deviceSecret = optStringOrNull(o, "device_secret");
            return claim;
        }
    }

    /** New-device (or linked app) view of an approval's outcome. */
    public static final class ApprovalResult {
        public String status;
        public String sealedPayload;
        public String accountId;

        /**
         * status defaults to an empty string, which matches no known status and so reads as still
         * pending. sealedPayload and accountId stay null until the session is approved.
         */
        public static ApprovalResult parse(JSONObject o) {
            ApprovalResult result = new ApprovalResult();
            result.status = o.optString("status", "");
            result.sealedPayload = optStringOrNull(o, "sealed_payload");
            result.accountId = optStringOrNull(o, "account_id");
            return result;
        }
    }
}
