/*
 * Runs one two-way sync cycle between the local SQLite journal database and a remote service,
 * holding the device key for the whole cycle. Push reads each journal table, builds a JSON payload
 * per row, drops rows whose content hash matches the hash last pushed, then encrypts the rest and
 * sends them in batches that are cut by count and ciphertext size. Pull then fetches pages after a
 * stored cursor, decrypts them, and writes them into the same tables, parents before children. The
 * SyncState object is shared by both directions and holds the local id to record id bindings, the
 * pushed hashes, the cursor, clock and network-version counters, rejection counts and quarantine
 * flags. sync takes a lock, then runs the reverse-index backfill, the push and the pull in that
 * order.
 */
package com.cybenex.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 동기화 엔진. 로컬 raw SQLite 일지 DB를 직접 읽고 써서 암호화 레코드로 push → pull 한다.
 */
public final class JournalSyncEngine {
    private static final String TAG = "KJournalSync";
    private static final String DB_NAME = "experiences_db";
    /**
     * Used by pushWithRetry when a throttled response carries no positive Retry-After value.
     */
    private static final int DEFAULT_RETRY_AFTER_SECONDS = 30;
    /**
     * Largest number of records takeBatch puts in one push request.
     */
    private static final int MAX_BATCH = 200;
    /**
     * Number of sync cycles a pull cursor is held at the same position, after records fail to
     * apply, before it is moved forward anyway.
     */
    private static final int MAX_CURSOR_RETRIES = 3;
    /**
     * Caps the pages fetched in one pullRemote call. At 200 records per page, that is at most 8000
     * records in a cycle, and the rest wait for the next cycle.
     */
    private static final int MAX_PULL_PAGES = 40;
    /**
     * Number of server rejections a record can collect, counted across cycles in SyncState, before
     * recordRejections quarantines it.
     */
    private static final int MAX_PUSH_ATTEMPTS = 8;
    /**
     * Limit on the summed ciphertext string length per batch, which is 2 × 1024 × 1024 characters
     * of the Base64 text and not of the raw bytes.
     */
    private static final int MAX_PUSH_CIPHERTEXT_BYTES = 2097152;
    /**
     * With a value of 1, a throttled push is sent at most twice: the first call and one retry.
     */
    private static final int MAX_RATE_LIMIT_RETRIES = 1;
    /**
     * Fixed local id for the single settings record, so state.recordId returns the same record id
     * for it on every cycle.
     */
    private static final int MENHERA_LOCAL_ID = 1;

    /**
     * Summary of one cycle. skipped is true when nothing ran, and only then is message set.
     * conflicts comes from the push totals, while pull reports only an applied count.
     */
    public static final class Result {
        public final int pushed;
        public final int pulled;
        public final int conflicts;
        public final boolean skipped;
        public final String message;
        Result(int pushed, int pulled, int conflicts, boolean skipped, String message) {
            this.pushed = pushed; this.pulled = pulled; this.conflicts = conflicts;
            this.skipped = skipped; this.message = message;
        }
    }

    private final Context context;
    private final SyncClient client;
    private final TokenStore tokens;
    /**
     * Built from the application context, so the bindings, hashes and cursor it keeps live outside
     * this engine instance.
     */
    private final SyncState state;
    /**
     * Reset at the start of every pushLocal and set by pushBatch when a 413 forces a record to be
     * left out.
     */
    private boolean pushIncomplete; // 한도 초과로 올리지 못한 레코드가 이번 push에 하나라도 있었는가
    // 동시에 들어온 sync() 호출이 같은 cursor를 읽고 쓰지 않도록 직렬화한다. 이미 진행 중이면
    // 나중 호출은 skipped 결과로 바로 돌아간다.
    private final ReentrantLock syncLock = new ReentrantLock();
    // 커서별 적용 실패 재시도 횟수. 여러 sync()에 걸쳐 세어야 MAX_CURSOR_RETRIES에 닿으므로 엔진이 들고 있다.
    private final Map<Long,Integer> stalledRetries = new HashMap<Long,Integer>();

    /**
     * getApplicationContext is stored instead of the passed context, so the engine keeps no
     * reference to a shorter-lived one.
     */
    public JournalSyncEngine(Context appContext, SyncClient client, TokenStore tokens) {
        this.context = appContext.getApplicationContext();
        this.client = client;
        this.tokens = tokens;
        this.state = new SyncState(this.context);
    }

    /** 전체 사이클 1회(push → pull). 다른 동기화가 이미 진행 중이면 skipped 결과를 돌려준다. */
    public Result sync(boolean actionTap) throws Exception {
        // tryLock does not wait. A second caller gets a skipped Result at once rather than
        // blocking behind the running cycle.
        if (!syncLock.tryLock()) {
            return new Result(0, 0, 0, true, "이미 동기화가 진행 중입니다.");
        }
        try {
            return syncLocked(actionTap);
        } finally {
            syncLock.unlock();
        }
    }

    private Result syncLocked(boolean actionTap) throws Exception {
        // Both checks return before any database access, so a logged-out device or one without a
        // key never touches the journal tables.
        if (!tokens.isLoggedIn()) return new Result(0, 0, 0, true, "로그인이 필요합니다.");
        byte[] dek = DekManager.load(context);
        if (dek == null) {
            return new Result(0, 0, 0, true, "이 기기에 암호화 키가 없습니다. 기기를 다시 연결하세요.");
        }
        // 역방향 인덱스(recordId → 로컬 id)가 빠진 행을 매 동기화 시작 때 채운다. 실패해도 동기화는 계속한다.
        backfillReverseIndex(dek);
        long pushStartedAt = System.currentTimeMillis();
        // Element 0 is the number of records the server reported applied and element 1 is its
        // conflict count, summed over every batch.
        int[] pushed = pushLocal(dek); // [적용 건수, 충돌 건수]
        long pushedAt = System.currentTimeMillis();
        // Pull runs after push has finished. A push that throws (for example a non-413 error, or a
        // second 429) ends the cycle without pulling.
        int pulled = pullRemote(dek, actionTap);
        long pulledAt = System.currentTimeMillis();
        // 구간별 소요 시간을 logcat에 남긴다
        Log.i(TAG, "sync push=" + (pushedAt - pushStartedAt) + "ms(" + pushed[0] + "건)"
                + " pull=" + (pulledAt - pushedAt) + "ms(" + pulled + "건)");
        // conflicts comes from pushed[1]. The pulled count only counts records whose apply method
        // returned true.
        return new Result(pushed[0], pulled, pushed[1], false, null);
    }

    /** 엔진이 들고 있는 영속 동기화 상태를 비운다. */
    public void resetState() { state.clearAll(); }

    /**
     * For each row of the seven mapped tables, it reads the row's existing forward record id and,
     * when the reverse lookup for that id returns nothing, binds the pair again. Example: an
     * Experience row with id 7 whose forward record id is R, but localIdOf("experience", R) is
     * null, is bound again to R. Rows that have no record id yet are left for push to assign.
     * Every failure is caught and logged, so the sync goes on.
     */
    private void backfillReverseIndex(byte[] dek) {
        try {
            SQLiteDatabase db = openDb();
            if (db == null) return;
            try {
                String[] collections = {
                    "experience", "ingestion", "timeline", "journal_entry", "custom_unit", "custom_roa_info",
                    "dose_component"
                };
                int total = 0;
                for (String collection : collections) {
                    // tableFor maps each of these seven names, so this check only matters if the
                    // list and tableFor drift apart.
                    String table = tableFor(collection);
                    if (table == null) continue;
                    Cursor cursor = null;
                    try {
                        // The table name is joined into the SQL, but it can only be one of
                        // tableFor's fixed constants.
                        cursor = db.rawQuery("SELECT id FROM " + table, null);
                        while (cursor.moveToNext()) {
                            int localId = cursor.getInt(0);
                            String existing = state.existingRecordId(collection, localId);
                            // existingRecordId is used here rather than recordId, and only rows
                            // that already have a non-empty id are counted.
                            if (existing != null && !existing.isEmpty()
                                && state.localIdOf(collection, existing) == null) {
                                state.bindRecordId(collection, localId, existing);
                                total++;
                            }
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
                if (total > 0) Log.i(TAG, "역방향 인덱스 백필: " + total + "건");
            } finally {
                db.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "역방향 인덱스 백필 실패(계속 진행): " + e.getMessage());
        }
    }

    // MARK: - push

    private int[] pushLocal(byte[] dek) throws Exception {
        pushIncomplete = false;
        // With no database handle, push returns at once. That also skips the settings record and
        // any tombstones for this cycle.
        SQLiteDatabase db = openDb();
        if (db == null) return new int[]{0, 0};
        List<SyncModels.SyncRecord> outbound = new ArrayList<SyncModels.SyncRecord>();
        // Filled during the Experience pass and read by the Ingestion, TimedNote and ShulginRating
        // passes, so the Experience query must stay first.
        Map<Integer,String> experienceRecordIds = new HashMap<Integer,String>();

        // 자식 레코드가 부모의 recordId를 찾을 수 있도록 부모(Experience)를 먼저 읽어 로컬 id→recordId를 모은다.
        Cursor c = null;
        try {
            // The column indexes below follow this SELECT order. Note that longitude comes before
            // latitude.
            c = db.rawQuery("SELECT id, title, text, creationDate, sortDate, isFavorite, name, longitude, latitude FROM Experience", null);
            while (c.moveToNext()) {
                int localId = c.getInt(0);
                // The record id is fetched for every row, even one whose payload turns out
                // unchanged, so its children can still name it as parent.
                String rid = state.recordId("experience", localId);
                experienceRecordIds.put(localId, rid);
                JSONObject p = new JSONObject();
                // Each null default here ("" in one place, JSON null in another) is part of the
                // hashed plaintext. Changing any default changes the hash of every affected row,
                // and all of them are pushed once more.
                p.put("title", c.isNull(1) ? "" : c.getString(1));
                p.put("text", c.isNull(2) ? "" : c.getString(2));
                // The local columns hold seconds, and SyncTime.formatSeconds turns them into the
                // wire time format.
                p.put("creationDate", SyncTime.formatSeconds(c.getLong(3)));
                p.put("sortDate", SyncTime.formatSeconds(c.getLong(4)));
                p.put("isFavorite", c.getInt(5) != 0);
                // 로컬의 단일 위치 컬럼(name/lat/lng)을 location 객체 하나로 싣는다.
                boolean anyLocation = !c.isNull(6) || !c.isNull(7) || !c.isNull(8);
                if (!anyLocation) {
                    p.put("location", JSONObject.NULL);
                } else {
                    JSONObject loc = new JSONObject();
                    loc.put("name", c.isNull(6) ? JSONObject.NULL : c.getString(6));
                    // Column 8 is latitude and column 7 is longitude, following the SELECT order.
                    loc.put("latitude", c.isNull(8) ? JSONObject.NULL : Double.valueOf(c.getDouble(8)));
                    loc.put("longitude", c.isNull(7) ? JSONObject.NULL : Double.valueOf(c.getDouble(7)));
                    p.put("location", loc);
                }
                // encrypt returns null when the payload hash equals the last pushed hash, and add
                // drops null, so only changed rows reach outbound.
                add(outbound, encrypt("experience", rid, p.toString().getBytes("UTF-8"), dek));
            }
            // The cursor is closed and nulled before each new query, so the finally block only
            // closes the one still open if a read throws.
            c.close(); c = null;

            c = db.rawQuery("SELECT id, substanceName, time, endTime, creationDate, administrationRoute, dose, isDoseAnEstimate, estimatedDoseStandardDeviation, units, experienceId, notes, stomachFullness, consumerName, customUnitId FROM Ingestion",
                null);
            while (c.moveToNext()) {
                int localId = c.getInt(0);
                String rid = state.recordId("ingestion", localId);
                int experienceLocalId = c.getInt(10);
                JSONObject p = new JSONObject();
                p.put("substanceName", c.isNull(1) ? JSONObject.NULL : c.getString(1));
                p.put("time", SyncTime.formatSeconds(c.getLong(2)));
                p.put("endTime", c.isNull(3) ? JSONObject.NULL : SyncTime.formatSeconds(c.getLong(3)));
                p.put("creationDate", c.isNull(4) ? JSONObject.NULL : SyncTime.formatSeconds(c.getLong(4)));
                // A NULL route is sent as "ORAL". applyIngestion also falls back to "ORAL" when
                // the key is missing.
                p.put("administrationRoute", c.isNull(5) ? "ORAL" : c.getString(5));
                p.put("dose", c.isNull(6) ? JSONObject.NULL : Double.valueOf(c.getDouble(6)));
                p.put("isEstimate", c.getInt(7) != 0); // 로컬 isDoseAnEstimate 컬럼 → isEstimate 키
                p.put("estimatedDoseStandardDeviation", c.isNull(8) ? JSONObject.NULL : Double.valueOf(c.getDouble(8)));
                p.put("units", c.isNull(9) ? JSONObject.NULL : c.getString(9));
                p.put("note", c.isNull(11) ? JSONObject.NULL : c.getString(11)); // 로컬 notes 컬럼 → note 키
                p.put("stomachFullness", c.isNull(12) ? JSONObject.NULL : c.getString(12));
                p.put("consumerName", c.isNull(13) ? JSONObject.NULL : c.getString(13));
                // 로컬 customUnitId는 기기마다 달라, 단위의 recordId로 싣는다.
                p.put("customUnitRecordId", c.isNull(14) ? JSONObject.NULL : state.recordId("custom_unit", c.getInt(14)));
                // The parent is null when experienceId has no entry in the map collected above.
                // Such a record is still sent, but applyIngestion on another device returns false
                // for it.
                String parentRid = experienceRecordIds.get(experienceLocalId);
                p.put("experience_id", parentRid == null ? JSONObject.NULL : parentRid);
                // The same value goes under two keys. The apply side reads experience_id first and
                // uses experienceRecordId only when it is null.
                p.put("experienceRecordId", parentRid == null ? JSONObject.NULL : parentRid);
                // The color comes from SubstanceCompanion at push time. A changed companion color
                // therefore changes this ingestion's hash, and the ingestion is pushed again.
                Object color = colorFor(db, c.isNull(1) ? null : c.getString(1));
                p.put("color", color);
                add(outbound, encrypt("ingestion", rid, p.toString().getBytes("UTF-8"), dek));
            }
            c.close(); c = null;

            c = db.rawQuery("SELECT id, creationDate, time, note, color, experienceId, isPartOfTimeline FROM TimedNote", null);
            while (c.moveToNext()) {
                int localId = c.getInt(0);
                String rid = state.recordId("timeline", localId);
                // Looked up by the local experienceId in column 5, against the same map the
                // Ingestion pass used.
                String parentRid = experienceRecordIds.get(c.getInt(5));
                JSONObject p = new JSONObject();
                p.put("creationDate", SyncTime.formatSeconds(c.getLong(1)));
                p.put("time", SyncTime.formatSeconds(c.getLong(2)));
                // A NULL note is sent as an empty string, not JSON null, and applyTimedNote writes
                // it back as "".
                p.put("note", c.isNull(3) ? "" : c.getString(3));
                p.put("colorAsText", c.isNull(4) ? JSONObject.NULL : c.getString(4)); // 로컬 color 컬럼 → colorAsText 키
                p.put("isPartOfTimeline", c.getInt(6) != 0);
                // putParent writes the parent under both keys, or JSON null under both when it is
                // not found.
                putParent(p, parentRid);
                add(outbound, encrypt("timeline", rid, p.toString().getBytes("UTF-8"), dek));
            }
            c.close(); c = null;

            // Index 3 is option, 4 is experienceId and 5 is isHiddenInTimeline. The passes below
            // depend on this order.
            c = db.rawQuery("SELECT id, time, creationDate, option, experienceId, isHiddenInTimeline FROM ShulginRating", null);
            while (c.moveToNext()) {
                int localId = c.getInt(0);
                String rid = state.recordId("journal_entry", localId);
                String parentRid = experienceRecordIds.get(c.getInt(4));
                JSONObject p = new JSONObject();
                // time and creationDate may be NULL here, unlike in the other tables. applyRating
                // then leaves those columns out of its write.
                p.put("time", c.isNull(1) ? JSONObject.NULL : SyncTime.formatSeconds(c.getLong(1)));
                p.put("creationDate", c.isNull(2) ? JSONObject.NULL : SyncTime.formatSeconds(c.getLong(2)));
                p.put("option", c.isNull(3) ? JSONObject.NULL : c.getString(3));
                p.put("isHiddenInTimeline", c.getInt(5) != 0);
                putParent(p, parentRid);
                add(outbound, encrypt("journal_entry", rid, p.toString().getBytes("UTF-8"), dek));
            }
            c.close(); c = null;

            // Eighteen columns are read. Indexes 0 to 17 below follow this SELECT list exactly.
            c = db.rawQuery("SELECT id, substanceName, name, creationDate, administrationRoute, dose, estimatedDoseStandardDeviation, isEstimate, isArchived, unit, unitPlural, originalUnit, note, color, areTimelinesOfSubcomponentsShown, areTolerancesOfSubcomponentsShown, halfToleranceInDays, zeroToleranceInDays FROM CustomUnit", null);
            while (c.moveToNext()) {
                int localId = c.getInt(0);
                String rid = state.recordId("custom_unit", localId);
                JSONObject p = new JSONObject();
                p.put("substanceName", c.isNull(1) ? JSONObject.NULL : c.getString(1));
                p.put("name", c.isNull(2) ? "" : c.getString(2));
                p.put("creationDate", SyncTime.formatSeconds(c.getLong(3)));
                p.put("administrationRoute", c.isNull(4) ? JSONObject.NULL : c.getString(4));
                p.put("dose", c.isNull(5) ? JSONObject.NULL : Double.valueOf(c.getDouble(5)));
                p.put("estimatedDoseStandardDeviation", c.isNull(6) ? JSONObject.NULL : Double.valueOf(c.getDouble(6)));
                // isEstimate has three states: NULL is sent as JSON null and not as false, so
                // applyCustomUnit can leave the column unwritten.
                p.put("isEstimate", c.isNull(7) ? JSONObject.NULL : Boolean.valueOf(c.getInt(7) != 0));
                p.put("isArchived", c.getInt(8) != 0);
                p.put("unit", c.isNull(9) ? "" : c.getString(9));
                p.put("unitPlural", c.isNull(10) ? JSONObject.NULL : c.getString(10));
                p.put("originalUnit", c.isNull(11) ? JSONObject.NULL : c.getString(11));
                p.put("note", c.isNull(12) ? "" : c.getString(12));
                p.put("color", c.isNull(13) ? JSONObject.NULL : c.getString(13));
                p.put("areTimelinesOfSubcomponentsShown", c.getInt(14) != 0);
                p.put("areTolerancesOfSubcomponentsShown", c.getInt(15) != 0);
                p.put("halfToleranceInDays", c.isNull(16) ? JSONObject.NULL : Double.valueOf(c.getDouble(16)));
                p.put("zeroToleranceInDays", c.isNull(17) ? JSONObject.NULL : Double.valueOf(c.getDouble(17)));
                add(outbound, encrypt("custom_unit", rid, p.toString().getBytes("UTF-8"), dek));
            }
            c.close(); c = null;

            // CustomRoaInfo/DoseComponent가 부모 CustomUnit의 recordId를 풀 수 있도록 로컬 id→recordId를 모은다.
            Map<Integer,String> customUnitRecordIds = new HashMap<Integer,String>();
            // A second pass over CustomUnit collects every unit's record id, including units whose
            // payload was unchanged and not queued, so children can always name their parent.
            c = db.rawQuery("SELECT id FROM CustomUnit", null);
            while (c.moveToNext()) {
                int localId = c.getInt(0);
                customUnitRecordIds.put(localId, state.recordId("custom_unit", localId));
            }
            c.close(); c = null;

            c = db.rawQuery("SELECT id, creationDate, administrationRoute, onsetMin, onsetMax, onsetUnit, comeupMin, comeupMax, comeupUnit, peakMin, peakMax, peakUnit, offsetMin, offsetMax, offsetUnit, lightMinDose, commonMinDose, strongMinDose, heavyMinDose, customUnitId FROM CustomRoaInfo",
                null);
            while (c.moveToNext()) {
                int localId = c.getInt(0);
                // A NULL customUnitId, or an id with no CustomUnit row, skips the row. In that
                // case recordId is never called, so no record id is assigned to it.
                String parentUnitRid = c.isNull(19) ? null : customUnitRecordIds.get(c.getInt(19));
                if (parentUnitRid == null) continue; // 부모 CustomUnit이 없으면 건너뛴다(고아 레코드 방지)
                String rid = state.recordId("custom_roa_info", localId);
                JSONObject p = new JSONObject();
                p.put("creationDate", SyncTime.formatSeconds(c.getLong(1)));
                // A missing route is sent as "ORAL", which is also the route applyCustomRoaInfo
                // falls back to and matches on.
                p.put("administrationRoute", c.isNull(2) ? "ORAL" : c.getString(2));
                // Each call reads three neighbouring columns as Min, Max and Unit: onset reads 3
                // to 5, comeup 6 to 8, peak 9 to 11, and offset 12 to 14.
                putDuration(p, "onset", c, 3);
                putDuration(p, "comeup", c, 6);
                putDuration(p, "peak", c, 9);
                putDuration(p, "offset", c, 12);
                // NULL dose thresholds are sent as 0.0, and the apply side stores a JSON null as 0
                // too, so both sides agree after a round trip.
                p.put("lightMinDose", c.isNull(15) ? 0.0d : c.getDouble(15));
                p.put("commonMinDose", c.isNull(16) ? 0.0d : c.getDouble(16));
                p.put("strongMinDose", c.isNull(17) ? 0.0d : c.getDouble(17));
                p.put("heavyMinDose", c.isNull(18) ? 0.0d : c.getDouble(18));
                // 로컬 customUnitId는 기기마다 달라 그대로 보내지 않고, 부모의 recordId로 싣는다.
                p.put("substanceUnit_id", parentUnitRid);
                // The same parent id goes under both keys. applyCustomRoaInfo reads
                // substanceUnit_id first.
                p.put("customUnitRecordId", parentUnitRid);
                add(outbound, encrypt("custom_roa_info", rid, p.toString().getBytes("UTF-8"), dek));
            }
            c.close(); c = null;

            c = db.rawQuery("SELECT id, parentCustomUnitId, childCustomUnitId, substanceName, substanceUnit, dose, note, creationDate, isEstimate, estimatedDoseStandardDeviation FROM DoseComponent",
                null);
            while (c.moveToNext()) {
                int localId = c.getInt(0);
                String parentUnitRid = c.isNull(1) ? null : customUnitRecordIds.get(c.getInt(1));
                // A missing parent unit skips the component entirely. A missing child, by
                // contrast, is sent as null below.
                if (parentUnitRid == null) continue;
                String childUnitRid = c.isNull(2) ? null : customUnitRecordIds.get(c.getInt(2));
                String rid = state.recordId("dose_component", localId);
                JSONObject p = new JSONObject();
                // 부모/자식 CustomUnit도 로컬 id 대신 recordId로 싣는다.
                p.put("parent_id", parentUnitRid);
                p.put("parentCustomUnitRecordId", parentUnitRid);
                if (childUnitRid == null) {
                    p.put("child_id", JSONObject.NULL);
                    p.put("childCustomUnitRecordId", JSONObject.NULL);
                } else {
                    p.put("child_id", childUnitRid);
                    p.put("childCustomUnitRecordId", childUnitRid);
                }
                p.put("substanceName", c.isNull(3) ? "" : c.getString(3));
                p.put("substanceUnit", c.isNull(4) ? JSONObject.NULL : c.getString(4));
                p.put("dose", c.isNull(5) ? JSONObject.NULL : Double.valueOf(c.getDouble(5)));
                p.put("note", c.isNull(6) ? "" : c.getString(6));
                // A NULL creationDate is filled with the current time in seconds.
                p.put("creationDate", c.isNull(7) ? SyncTime.formatSeconds(System.currentTimeMillis() / 1000L) : SyncTime.formatSeconds(c.getLong(7)));
                // A NULL isEstimate is sent as false.
                p.put("isEstimate", !c.isNull(8) && c.getInt(8) != 0);
                p.put("estimatedDoseStandardDeviation", c.isNull(9) ? JSONObject.NULL : Double.valueOf(c.getDouble(9)));
                add(outbound, encrypt("dose_component", rid, p.toString().getBytes("UTF-8"), dek));
            }
            c.close(); c = null;

            // SubstanceCompanion(색 매핑)과 CustomSubstance(커스텀 물질)를 하나의 'substance' 컬렉션에 싣는다.
            c = db.rawQuery("SELECT substanceName, color FROM SubstanceCompanion", null);
            while (c.moveToNext()) {
                // Rows without a name are skipped, because a record id cannot be derived for them.
                if (c.isNull(0)) continue;
                String name = c.getString(0);
                String rid = companionRecordId(name);
                JSONObject p = new JSONObject();
                // kind "companion" is what makes applySubstance write to SubstanceCompanion.
                // CustomSubstance payloads carry no kind at all.
                p.put("kind", "companion");
                p.put("substanceName", name);
                p.put("colorAsText", c.isNull(1) ? JSONObject.NULL : c.getString(1)); // 로컬 color 컬럼 → colorAsText 키
                add(outbound, encrypt("substance", rid, p.toString().getBytes("UTF-8"), dek));
            }
            c.close(); c = null;
            c = db.rawQuery("SELECT name, units, description FROM CustomSubstance", null);
            while (c.moveToNext()) {
                if (c.isNull(0)) continue;
                String name = c.getString(0);
                // The record id is derived from the name with a prefix that differs from the
                // companion prefix, so a custom substance and a companion with the same name map
                // to different records.
                String rid = customSubstanceRecordId(name);
                JSONObject p = new JSONObject();
                p.put("name", name);
                p.put("units", c.isNull(1) ? "" : c.getString(1));
                p.put("explanation", c.isNull(2) ? "" : c.getString(2)); // 로컬 description 컬럼 → explanation 키
                add(outbound, encrypt("substance", rid, p.toString().getBytes("UTF-8"), dek));
            }
        } finally {
            // Runs on both success and failure. It closes whichever cursor is still open, then the
            // database.
            if (c != null) c.close();
            db.close();
        }

        // 메네라 파일의 길이+수정시각 서명이 바뀌었을 때만 단일 settings 레코드로 다시 싣는다.
        SyncModels.SyncRecord menhera = menheraRecord(dek);
        if (menhera != null) add(outbound, menhera);

        // 로컬에서 사라진 행을 tombstone으로 올린다(격리된 레코드는 제외).
        List<SyncModels.SyncRecord> tombstones = collectDeletions(dek);
        for (SyncModels.SyncRecord tombstone : tombstones) {
            // Tombstones are added directly and do not pass through add, so the quarantine check
            // is repeated here.
            if (state.isQuarantined(tombstone.collection, tombstone.recordId)) continue;
            outbound.add(tombstone);
        }

        // When every row is unchanged and nothing was deleted, no request is sent at all.
        if (outbound.isEmpty()) return new int[]{0, 0};
        // A single tally is shared by every batch and every recursive 413 split, so the counts
        // cover the whole push.
        PushTally totals = new PushTally();
        pushAll(outbound, totals);
        return new int[]{totals.applied, totals.conflicts};
    }

    /** outbound를 최대 200건·암호문 2MB씩 끊어 푸시한다. */
    private void pushAll(List<SyncModels.SyncRecord> outbound, PushTally totals) throws Exception {
        // takeBatch always returns at least one record while index is in range, so index always
        // moves forward and the loop ends.
        int index = 0;
        while (index < outbound.size()) {
            List<SyncModels.SyncRecord> batch = takeBatch(outbound, index);
            index += batch.size();
            pushBatch(batch, totals, 1); // 1 = 분할 전 첫 시도의 깊이
        }
    }

    /**
     * Adds records from start until adding one more would reach 200 records or push the summed
     * ciphertext length past the limit. The first record is always taken, even when it is over the
     * limit by itself, and it is left to the 413 path. Example with sizes 1,500,000, 400,000 and
     * 300,000: the first two sum to 1,900,000, and adding the third would give 2,200,000, which is
     * over 2,097,152, so this batch holds two records.
     */
    private static List<SyncModels.SyncRecord> takeBatch(List<SyncModels.SyncRecord> outbound, int start) {
        List<SyncModels.SyncRecord> batch = new ArrayList<SyncModels.SyncRecord>();
        int size = 0;
        for (int index = start; index < outbound.size(); index++) {
            SyncModels.SyncRecord record = outbound.get(index);
            // A record without ciphertext counts as zero length.
            int ciphertextLen = (record.ciphertext == null) ? 0 : record.ciphertext.length();
            if (!batch.isEmpty()) {
                if (batch.size() >= MAX_BATCH
                    || size + ciphertextLen > MAX_PUSH_CIPHERTEXT_BYTES) break;
            }
            batch.add(record);
            size += ciphertextLen;
        }
        return batch;
    }

    /**
     * `records` 한 묶음을 푸시한다. 413(요청 크기 초과)을 받으면 묶음을 절반씩 재귀로 쪼개 재시도한다.
     * 단일 레코드이거나 재귀 깊이가 12를 넘으면 더 쪼개지 않고 이번 사이클에서 건너뛰며,
     * `pushIncomplete`를 켜고 레코드 식별자만 로그에 남긴다.
     *
     * @param depth 현재 재귀 깊이
     */
    private void pushBatch(List<SyncModels.SyncRecord> records, PushTally totals, int depth) throws Exception {
        // Guards the recursive calls. An empty sublist sends nothing.
        if (records.isEmpty()) return;
        JSONArray wire = new JSONArray();
        for (SyncModels.SyncRecord record : records) wire.put(record.toJson());
        SyncModels.PushResponse result;
        try {
            result = pushWithRetry(wire);
        } catch (SyncException exception) {
            // Only 413 is handled here. Any other SyncException leaves pushBatch, pushAll and
            // pushLocal, and ends the cycle before pull.
            if (!exception.isPayloadTooLarge()) throw exception;
            // At depth above 12 the whole remaining batch is dropped, but only its first record is
            // named in the log. In practice a batch of 200 reaches single records near depth 9
            // (200, 100, 50, 25, 13, 7, 4, 2, 1).
            if (records.size() == 1 || depth > 12) {
                pushIncomplete = true;
                SyncModels.SyncRecord only = records.get(0);
                String code = exception.getErrorCode();
                // The content is never logged, only the record id and the error code, with "413"
                // used when the exception has no code.
                Log.w(TAG, "레코드 단일 크기 초과로 건너뜁니다: " + only.recordId + " (" + (code == null ? "413" : code) + ")");
                return;
            }
            // Integer division puts the extra record of an odd batch in the second half, so 5
            // splits into 2 and 3.
            int half = records.size() / 2;
            Log.i(TAG, "413 → 배치 " + records.size() + "건을 " + half + "/" + (records.size() - half) + "로 나눠 재시도");
            // subList returns views over the same list. The halves are only read, each with a
            // fresh JSON array, so the parent list is not changed.
            pushBatch(records.subList(0, half), totals, depth + 1);
            pushBatch(records.subList(half, records.size()), totals, depth + 1);
            return;
        }
        // Totals grow only after a successful response. Dropped records and failed splits add
        // nothing.
        totals.applied += result.applied;
        totals.conflicts += result.conflicts;
        // 거부된 레코드가 있으면 받아들여진 것만 pushed로 표시하고, 거부된 것은 격리 집계로 넘긴다.
        // 거부가 없으면 배치 전체를 pushed로 표시하고 거부 횟수를 비운다.
        if (result.rejected > 0) {
            // markAccepted runs first, so accepted records get their hash recorded even when
            // others in the same batch were rejected.
            markAccepted(records, result);
            recordRejections(records, result);
        } else {
            for (SyncModels.SyncRecord record : records) {
                // Recording the hash is what makes encrypt skip the row next cycle. For a
                // tombstone, it is also the sign collectDeletions uses to drop the binding.
                state.markPushed(record.collection, record.recordId, record.contentHash);
                // A fully accepted batch resets each record's rejection count, so only consecutive
                // rejections lead toward quarantine.
                state.clearPushAttempts(record.collection, record.recordId);
            }
        }
    }

    /**
     * 서버가 {@code rejected}로 거부한 레코드의 거부 횟수를 올리고, 한도에 이르면 격리한다.
     * status가 'rejected'가 아니거나 배치에 없는 결과는 건너뛴다.
     */
    private void recordRejections(List<SyncModels.SyncRecord> batch, SyncModels.PushResponse result) {
        Map<String, SyncModels.SyncRecord> byKey = new HashMap<String, SyncModels.SyncRecord>();
        // Keys join collection and record id with a control-character separator, so two fields
        // that differ can never produce the same key.
        for (SyncModels.SyncRecord record : batch) byKey.put(record.collection + "\u001f" + record.recordId, record);
        for (SyncModels.PushResult pr : result.results) {
            String status = (pr.status == null) ? "" : pr.status;
            if (!"rejected".equals(status)) continue;
            SyncModels.SyncRecord record = byKey.get(pr.collection + "\u001f" + pr.recordId);
            if (record == null) continue;
            // The count is kept in SyncState across cycles. On the eighth rejection the record is
            // quarantined, and after that add and pushLocal leave it out.
            int attempts = state.bumpPushAttempts(record.collection, record.recordId);
            if (attempts >= MAX_PUSH_ATTEMPTS) {
                String reason = pr.detail == null ? "거부됨" : pr.detail;
                state.quarantine(record.collection, record.recordId, reason);
                Log.w(TAG, "격리(" + attempts + "회 거부): " + record.collection + "/" + record.recordId + " — " + reason);
            }
        }
    }

    /** 빈도 제한(HTTP 429)이면 `Retry-After`(없으면 30초)만큼 기다렸다가 최대 1회 재시도한다. */
    private SyncModels.PushResponse pushWithRetry(JSONArray wire) throws Exception {
        // On attempt 0 a 429 causes a wait and a second call. On attempt 1 the check attempt >=
        // MAX_RATE_LIMIT_RETRIES is true, so a second 429 is thrown to the caller.
        for (int attempt = 0; ; attempt++) {
            try {
                return client.push(wire);
            } catch (SyncException exception) {
                if (!exception.isThrottled() || attempt >= MAX_RATE_LIMIT_RETRIES) throw exception;
                // A Retry-After of zero or less falls back to 30 seconds.
                int waitSeconds = exception.getRetryAfterSeconds() > 0
                    ? exception.getRetryAfterSeconds() : DEFAULT_RETRY_AFTER_SECONDS;
                Log.i(TAG, "429 " + exception.getErrorCode() + " → " + waitSeconds + "초 대기 후 1회 재시도");
                // The sleep blocks the calling thread while syncLock is held, so other sync calls
                // get skipped for the whole wait.
                Thread.sleep(waitSeconds * 1000L);
            }
        }
    }

    /**
     * Records only the hashes the server confirmed. Records that are not confirmed keep their old
     * pushed hash and are sent again next cycle.
     */
    private void markAccepted(List<SyncModels.SyncRecord> batch, SyncModels.PushResponse result) {
        if (batch.isEmpty()) return;
        if (result.results.isEmpty()) {
            // Without per-record results, the batch is marked only when applied covers it all.
            // Example: 10 sent and 9 applied marks none of them, so all 10 are sent again.
            if (result.applied < batch.size()) return; // 전부 적용됐다고 확인될 때만 표시한다
            for (SyncModels.SyncRecord record : batch) {
                state.markPushed(record.collection, record.recordId, record.contentHash);
            }
            return;
        }
        Map<String, SyncModels.SyncRecord> byKey = new HashMap<String, SyncModels.SyncRecord>();
        for (SyncModels.SyncRecord record : batch) byKey.put(record.collection + "\u001f" + record.recordId, record);
        for (SyncModels.PushResult pr : result.results) {
            String status = (pr.status == null) ? "" : pr.status;
            // duplicate is treated like applied, because the server already holds that content.
            if ("applied".equals(status) || "duplicate".equals(status)) {
                SyncModels.SyncRecord record = byKey.get(pr.collection + "\u001f" + pr.recordId);
                if (record == null) continue;
                state.markPushed(record.collection, record.recordId, record.contentHash);
            }
            // 그 밖의 status는 표시하지 않아 다음 동기화에서 다시 보낸다
        }
    }

    /**
     * 매핑은 남아 있는데 로컬 테이블에서 사라진 행을 tombstone으로 만든다. 그 매핑과 pushed 해시는
     * 서버가 tombstone을 받은 뒤(다음 호출)에야 지운다.
     */
    private List<SyncModels.SyncRecord> collectDeletions(byte[] dek) {
        List<SyncModels.SyncRecord> tombstones = new ArrayList<SyncModels.SyncRecord>();
        SQLiteDatabase db = openDb();
        if (db == null) return tombstones;
        try {
            String[] collections = {
                "experience", "ingestion", "timeline", "journal_entry", "custom_unit", "custom_roa_info",
                "dose_component"
            };
            // These tombstones have an empty body, so a pushed hash equal to its hash means the
            // server took the tombstone.
            String tombstoneHash = RecordCipher.contentHash(new byte[0]);
            for (String collection : collections) {
                String table = tableFor(collection);
                if (table == null) continue;
                // Used as a set of local ids that still exist. The map values are never read.
                Map<Integer,String> liveIds = new HashMap<Integer,String>();
                Cursor c = null;
                try {
                    c = db.rawQuery("SELECT id FROM " + table, null);
                    while (c.moveToNext()) liveIds.put(c.getInt(0), "");
                } finally {
                    if (c != null) c.close();
                }
                // Every local id with a binding but no row is a candidate for deletion. The
                // substance and settings collections are not scanned here.
                for (int localId : state.mappedLocalIds(collection)) {
                    if (liveIds.containsKey(Integer.valueOf(localId))) continue;
                    String rid = state.existingRecordId(collection, localId);
                    if (rid == null || rid.isEmpty()) continue;
                    // The mapping and pushed hash are removed only once the tombstone was pushed,
                    // so a failed or skipped push builds it again next time, and an accepted one
                    // is not reported a second time.
                    if (tombstoneHash.equals(state.pushedHash(collection, rid))) {
                        state.unbindRecordId(collection, localId);
                        state.clearPushed(collection, rid);
                        continue;
                    }
                    // Built through encryptDeleted, which has no hash check, so the same tombstone
                    // is rebuilt every cycle until a push records the empty-body hash. The check
                    // above then drops the binding and the pushed hash.
                    tombstones.add(encryptDeleted(collection, rid, dek));
                }
            }
        } catch (Exception exception) {
            // 읽기 실패 시에는 그때까지 모은 tombstone만 돌려준다
        } finally {
            // The handle is closed even when the catch above has swallowed a read error.
            db.close();
        }
        return tombstones;
    }

    /** 메네라 파일 서명이 지난번 push와 달라졌을 때만 exportBundle 결과를 단일 settings 레코드로 싣는다. */
    private SyncModels.SyncRecord menheraRecord(byte[] dek) {
        // Skips only when the signature is non-null, unchanged and a hash has been pushed for the
        // settings record. A missing substances file gives a null signature, so the bundle is
        // exported every cycle.
        try {
            String signature = menheraSignature();
            String rid = state.recordId("settings", MENHERA_LOCAL_ID);
            if (signature != null && signature.equals(state.menheraSignature())
                && state.pushedHash("settings", rid) != null) {
                return null; // 파일이 지난 동기화 때와 그대로 — 다시 보낼 이유 없음
            }
            // exportBundle is reached through reflection. A null or empty result, including a
            // failed reflective call, means no settings record.
            String json = (String) menheraCall("exportBundle", new Class<?>[0]);
            if (json == null || json.isEmpty()) return null;
            byte[] plain = json.getBytes("UTF-8");
            // Plaintext over 900000 UTF-8 bytes gives no record, and the signature is not saved,
            // so the size check runs again on the next cycle.
            if (plain.length > 900000) return null; // 너무 큰 번들은 싣지 않는다
            // The signature is saved before encrypt and before the push result is known. The
            // pushedHash condition above is what still lets a failed push retry.
            state.setMenheraSignature(signature);
            // encrypt may still return null here if the exported bundle hashes the same as the
            // last push.
            return encrypt("settings", rid, plain, dek);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns "length:lastModified|length:lastModified" for the substances and review files, with
     * "-" in place of the review part when that file is missing. Any size or modification-time
     * change alters the string.
     */
    private String menheraSignature() {
        File filesRoot = context.getFilesDir();
        File substancesFile = new File(filesRoot, "menhera_substances.json");
        if (!substancesFile.isFile()) return null; // 물질 파일이 없으면 동기화할 대상 없음
        File reviewFile = new File(filesRoot, "menhera_review.json");
        return substancesFile.length() + ":" + substancesFile.lastModified() + "|"
            + (reviewFile.isFile() ? (reviewFile.length() + ":" + reviewFile.lastModified()) : "-");
    }

    /**
     * MenheraIO의 정적 메서드를 리플렉션으로 호출한다. 첫 인자로 Context를 붙이며,
     * 클래스나 메서드가 없거나 호출이 실패하면 null을 돌려준다.
     */
    private Object menheraCall(String methodName, Class<?>[] paramTypes, Object... args) {
        // Any Throwable, including a missing class or method, gives null. Without that class,
        // settings export and import both become no-ops.
        try {
            return Class.forName("com.cybenex.menhera.MenheraIO")
                .getMethod(methodName, prepend(Context.class, paramTypes))
                .invoke(null, prependArg(args));
        } catch (Throwable exception) {
            return null;
        }
    }

    /**
     * Builds the reflective parameter list with Context first. Example: [String] becomes [Context,
     * String].
     */
    private static Class<?>[] prepend(Class<?> head, Class<?>[] tail) {
        Class<?>[] result = new Class<?>[tail.length + 1];
        result[0] = head;
        System.arraycopy(tail, 0, result, 1, tail.length);
        return result;
    }

    /**
     * Builds the matching argument array with the engine's application context first, so the
     * arguments line up with prepend's types.
     */
    private Object[] prependArg(Object[] rest) {
        Object[] result = new Object[rest.length + 1];
        result[0] = context;
        System.arraycopy(rest, 0, result, 1, rest.length);
        return result;
    }

    /**
     * Unlike encrypt, this never checks the pushed hash. It always returns a record, and
     * collectDeletions decides whether to call it.
     */
    private SyncModels.SyncRecord encryptDeleted(String collection, String rid, byte[] dek) throws Exception {
        // 물질 tombstone만 kind를 바디에 싣는다 — rid만으로는 받는 쪽이 SubstanceCompanion과
        // CustomSubstance 중 어느 쪽 행을 지울지 알 수 없다. 다른 컬렉션 tombstone은 바디가 비어 있다.
        byte[] plain = new byte[0];
        if ("substance".equals(collection)) {
            JSONObject p = new JSONObject();
            p.put("deleted", true);
            // substanceKindOf reports "custom" only when a local substance binding holds this
            // record id, and "companion" otherwise.
            p.put("kind", substanceKindOf(rid));
            plain = p.toString().getBytes("UTF-8");
        }
        RecordCipher.EncryptedRecord encrypted = RecordCipher.encrypt(plain, dek, collection, rid);
        // Each tombstone takes a new clock value from SyncState, just as encrypt does for live
        // records.
        Hlc hlc = state.nextHlc();
        SyncModels.SyncRecord record = new SyncModels.SyncRecord();
        record.collection = collection;
        record.recordId = rid;
        record.ciphertext = encrypted.ciphertextB64;
        record.nonce = encrypted.nonceB64;
        record.hlc = hlc.encode();
        record.contentHash = RecordCipher.contentHash(plain);
        record.deleted = true;
        if (isNetworkCollection(collection)) {
            // Uses the current network version instead of nextNetworkVersion, so a deletion does
            // not advance that counter.
            record.networkVersion = state.networkVersion(collection, rid);
            record.networkSource = "android";
        }
        return record;
    }

    /** 로컬 매핑 역조회로 이 rid가 CustomSubstance("custom")인지 SubstanceCompanion("companion")인지 가린다. */
    private String substanceKindOf(String recordId) {
        // Walks every local id bound in the "substance" collection. The first match decides
        // "custom", and no match at all gives "companion".
        for (int localId : state.mappedLocalIds("substance")) {
            if (recordId.equals(state.existingRecordId("substance", localId))) return "custom";
        }
        return "companion";
    }

    private void add(List<SyncModels.SyncRecord> outbound, SyncModels.SyncRecord record) {
        // null comes from encrypt for unchanged rows and from menheraRecord when there is nothing
        // to send.
        if (record == null) return;
        // 격리된 레코드는 다시 올리지 않는다(recordRejections 참고).
        if (state.isQuarantined(record.collection, record.recordId)) {
            Log.w(TAG, "격리된 레코드는 올리지 않습니다: " + record.collection + "/" + record.recordId);
            return;
        }
        outbound.add(record);
    }

    /**
     * Returns null when the plaintext hash equals the last pushed hash, which drops unchanged rows
     * before any encryption work. The collection and record id go into RecordCipher.encrypt as
     * well as the plaintext, and pull passes the same pair to decrypt.
     */
    private SyncModels.SyncRecord encrypt(String collection, String rid, byte[] plain, byte[] dek) throws Exception {
        String hash = RecordCipher.contentHash(plain);
        if (hash.equals(state.pushedHash(collection, rid))) return null; // 서버와 이미 동일
        RecordCipher.EncryptedRecord encrypted = RecordCipher.encrypt(plain, dek, collection, rid);
        // The clock value is drawn only after the hash check, so unchanged rows do not advance the
        // HLC.
        Hlc hlc = state.nextHlc();
        SyncModels.SyncRecord record = new SyncModels.SyncRecord();
        record.collection = collection;
        record.recordId = rid;
        record.ciphertext = encrypted.ciphertextB64;
        record.nonce = encrypted.nonceB64;
        record.hlc = hlc.encode();
        record.contentHash = RecordCipher.contentHash(plain);
        record.deleted = false;
        if (isNetworkCollection(collection)) {
            // Network collections also carry a version from SyncState, derived from the record id
            // and the new content hash.
            record.networkVersion = state.nextNetworkVersion(collection, rid, record.contentHash);
            record.networkSource = "android";
        }
        return record;
    }

    private static boolean isNetworkCollection(String collection) {
        // Only substance and custom_unit records carry a network version and source, on both push
        // and pull.
        return "substance".equals(collection) || "custom_unit".equals(collection);
    }

    // MARK: - pull

    private int pullRemote(byte[] dek, boolean actionTap) throws Exception {
        // actionTap starts from 0 and ignores the stored cursor, so a manual sync replays from the
        // start. Otherwise it resumes where the last cycle stopped.
        long cursor = actionTap ? 0L : state.cursor();
        int applied = 0;
        for (int page = 0; page < MAX_PULL_PAGES; page++) {
            SyncModels.PullResponse response;
            // Only the first page of an actionTap run uses snapshot. After a non-zero cursor comes
            // back, later pages use pull.
            if (actionTap && cursor == 0L) {
                response = client.snapshot(200, 0);
            } else {
                response = client.pull(cursor, 200, null);
            }
            int failures = 0;
            // Sorting puts parents first within a page. A child whose parent arrives on a later
            // page still fails, and that failure holds the cursor.
            for (SyncModels.SyncRecord record : orderForApply(response.records)) {
                boolean result;
                try {
                    result = applyRemote(record, dek);
                } catch (Exception exception) {
                    // Exceptions from one record are caught and counted as a failure, so the rest
                    // of the page is still applied.
                    Log.w(TAG, "적용 실패: " + record.collection + "/" + record.recordId, exception);
                    result = false;
                }
                if (result) applied++; else failures++;
            }
            // 적용 실패가 있으면 커서를 넘기지 않고 끝내, 다음 동기화가 같은 커서부터 다시 시도하게 한다.
            // 같은 커서에서 재시도 한도를 넘기면 커서를 전진시킨다.
            if (failures > 0 && response.cursor > cursor) {
                long fromCursor = cursor;
                Integer prior = stalledRetries.get(Long.valueOf(fromCursor));
                int priorCount = prior == null ? 0 : prior.intValue();
                if (priorCount < MAX_CURSOR_RETRIES) {
                    int retryCount = priorCount + 1;
                    stalledRetries.put(Long.valueOf(fromCursor), Integer.valueOf(retryCount));
                    Log.w(TAG, "적용 실패 " + failures + "건 → 커서 유지 재시도 (" + retryCount + "/" + MAX_CURSOR_RETRIES + ")");
                    break; // 다음 사이클에서 같은 cursor부터 재시도
                }
                Log.w(TAG, "커서 재시도 한도 초과 → 커서 전진 (cursor=" + response.cursor + ")");
            }
            // Stored after each page, so a failure on a later page does not undo the progress of
            // earlier ones.
            cursor = response.cursor;
            state.setCursor(cursor);
            // Stops when the server reports nothing more, or after MAX_PULL_PAGES pages.
            if (!response.hasMore) break;
        }
        return applied;
    }

    /** 부모 레코드를 먼저 적용할 수 있도록 컬렉션 우선순위로 정렬한 사본을 돌려준다. */
    private static List<SyncModels.SyncRecord> orderForApply(List<SyncModels.SyncRecord> records) {
        // Sorts a copy so the response list stays untouched. Collections.sort is stable, so
        // records of equal priority keep the server's order.
        List<SyncModels.SyncRecord> copy = new ArrayList<SyncModels.SyncRecord>(records);
        Collections.sort(copy, new Comparator<SyncModels.SyncRecord>() {
            @Override public int compare(SyncModels.SyncRecord a, SyncModels.SyncRecord b) {
                return Integer.compare(priority(a.collection), priority(b.collection));
            }
        });
        return copy;
    }

    private static int priority(String collection) {
        // 체험·커스텀 단위·물질 계열(0)을 먼저, 체험이나 커스텀 단위를 부모로 삼는 항목(1)을 그다음에 적용한다
        if ("experience".equals(collection)) return 0;
        if ("custom_unit".equals(collection)) return 0;
        if ("substance".equals(collection)) return 0;
        if ("custom_roa_info".equals(collection)) return 1;
        if ("dose_component".equals(collection)) return 1;
        if ("ingestion".equals(collection)) return 1;
        if ("timeline".equals(collection)) return 1;
        if ("journal_entry".equals(collection)) return 1;
        // Any other collection, such as settings, gets 5 and is applied last on the page.
        return 5;
    }

    private boolean applyRemote(SyncModels.SyncRecord record, byte[] dek) {
        // The network version is noted before the nonce and decryption checks, so it is recorded
        // even for a record that then fails.
        if (isNetworkCollection(record.collection)) {
            state.observeNetworkVersion(record.collection, record.recordId, record.networkVersion,
                record.contentHash);
        }
        // A record without a nonce cannot be decrypted. It returns false and counts as a failure
        // for the cursor logic.
        if (record.nonce == null) return false;
        byte[] decrypted;
        try {
            decrypted = RecordCipher.decrypt(record.ciphertext, record.nonce, dek,
                record.collection, record.recordId);
        } catch (Exception exception) {
            return false; // 이 레코드만 건너뜀 — 한 건 복호 실패로 나머지 페이지를 버리지 않는다
        }
        // Clock errors are ignored, because a bad HLC string should not block applying the
        // content.
        try { state.observeRemoteHlc(Hlc.decode(record.hlc)); } catch (Exception ignored) {}
        String json = new String(decrypted, StandardCharsets.UTF_8);
        // 받은 내용을 올린 것으로 적어 둔다. 그러지 않으면 다음 push가 방금 받은 행을 새 HLC로 되올려,
        // 그사이 다른 기기가 올린 삭제를 덮는다.
        if (!record.deleted) state.markPushed(record.collection, record.recordId, RecordCipher.contentHash(decrypted));
        try {
            // Deletions are dispatched before the collection checks, so a tombstone never reaches
            // the apply methods, and its hash is never marked pushed.
            if (record.deleted) return applyRemoteDeletion(record.collection, record.recordId, json);
            if ("experience".equals(record.collection)) return applyExperience(record.recordId, json);
            if ("ingestion".equals(record.collection)) return applyIngestion(record.recordId, json);
            if ("timeline".equals(record.collection)) return applyTimedNote(record.recordId, json);
            if ("journal_entry".equals(record.collection)) return applyRating(record.recordId, json);
            if ("custom_unit".equals(record.collection)) return applyCustomUnit(record.recordId, json);
            if ("substance".equals(record.collection)) return applySubstance(record.recordId, json);
            if ("custom_roa_info".equals(record.collection)) return applyCustomRoaInfo(record.recordId, json);
            if ("dose_component".equals(record.collection)) return applyDoseComponent(record.recordId, json);
            if ("settings".equals(record.collection)) return applyMenhera(record.recordId, json);
            // An unknown collection returns false, which counts as a failure and can hold the
            // cursor.
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Needs the parent unit to be bound locally first. Without one it returns false, so the record
     * is tried again on a later cycle. When the record id has no binding, an existing row with the
     * same unit and route is reused instead of inserting a second one.
     */
    private boolean applyCustomRoaInfo(String recordId, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        SQLiteDatabase db = openDb();
        if (db == null) return false;
        try {
            // substanceUnit_id is read first. customUnitRecordId is read only when
            // substanceUnit_id is null or missing.
            String parentRid = !o.isNull("substanceUnit_id")
                ? o.optString("substanceUnit_id", null)
                : (o.isNull("customUnitRecordId") ? null : o.optString("customUnitRecordId", null));
            if (parentRid == null || parentRid.isEmpty()) return false;
            Integer customUnitLocalId = findLocalId(db, "custom_unit", parentRid);
            if (customUnitLocalId == null) return false;

            String route = !o.isNull("administrationRoute")
                ? o.optString("administrationRoute", "ORAL") : "ORAL";
            long now = System.currentTimeMillis() / 1000L;

            ContentValues values = new ContentValues();
            values.put("customUnitId", customUnitLocalId);
            values.put("administrationRoute", route);
            // readSeconds falls back to now when the payload has no usable creationDate.
            values.put("creationDate", SyncTime.readSeconds(o, "creationDate", now));
            putDurationValues(values, o, "onset");
            putDurationValues(values, o, "comeup");
            putDurationValues(values, o, "peak");
            putDurationValues(values, o, "offset");
            // JSON null becomes 0, matching the way push turns NULL thresholds into 0.0.
            values.put("lightMinDose", o.isNull("lightMinDose") ? 0d : o.optDouble("lightMinDose", 0d));
            values.put("commonMinDose", o.isNull("commonMinDose") ? 0d : o.optDouble("commonMinDose", 0d));
            values.put("strongMinDose", o.isNull("strongMinDose") ? 0d : o.optDouble("strongMinDose", 0d));
            values.put("heavyMinDose", o.isNull("heavyMinDose") ? 0d : o.optDouble("heavyMinDose", 0d));

            Integer existing = findLocalId(db, "custom_roa_info", recordId);
            // Example: a unit already holding an ORAL row, and a record with an unbound id for
            // that unit and route, updates that row instead of inserting a duplicate.
            if (existing == null) existing = findRoaInfoLocalId(db, customUnitLocalId, route);
            if (existing == null) {
                long newId = db.insert("CustomRoaInfo", null, values);
                // SQLiteDatabase.insert returns -1 on error, so any id of zero or below is treated
                // as a failed apply.
                if (newId <= 0) return false;
                state.bindRecordId("custom_roa_info", (int) newId, recordId);
                return true;
            } else {
                db.update("CustomRoaInfo", values, "id = ?", new String[]{ String.valueOf(existing) });
                // Rebinding on update attaches the incoming record id to a row found through the
                // unit-and-route fallback.
                state.bindRecordId("custom_roa_info", existing, recordId);
                return true;
            }
        } finally {
            db.close();
        }
    }

    /**
     * LIMIT 1 returns an arbitrary row if more than one matches. It is used only when the record
     * id has no binding.
     */
    private Integer findRoaInfoLocalId(SQLiteDatabase db, int customUnitLocalId, String route) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id FROM CustomRoaInfo WHERE customUnitId = ? AND administrationRoute = ? LIMIT 1",
                new String[]{ String.valueOf(customUnitLocalId), route });
            if (c.moveToNext()) return Integer.valueOf(c.getInt(0));
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Requires the parent unit to exist locally. An unresolved child is stored as NULL rather than
     * failing the apply.
     */
    private boolean applyDoseComponent(String recordId, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        SQLiteDatabase db = openDb();
        if (db == null) return false;
        try {
            String parentRid = !o.isNull("parent_id")
                ? o.optString("parent_id", null)
                : (o.isNull("parentCustomUnitRecordId") ? null : o.optString("parentCustomUnitRecordId", null));
            if (parentRid == null || parentRid.isEmpty()) return false;
            Integer parentLocalId = findLocalId(db, "custom_unit", parentRid);
            if (parentLocalId == null) return false;

            Integer childLocalId = null;
            String childRid = !o.isNull("child_id")
                ? o.optString("child_id", null)
                : (o.isNull("childCustomUnitRecordId") ? null : o.optString("childCustomUnitRecordId", null));
            if (childRid != null && !childRid.isEmpty()) childLocalId = findLocalId(db, "custom_unit", childRid);

            ContentValues values = new ContentValues();
            values.put("parentCustomUnitId", parentLocalId);
            if (childLocalId == null) values.putNull("childCustomUnitId");
            else values.put("childCustomUnitId", childLocalId);
            // Reads substanceName, then name as an older alternative key, and stores "" when both
            // are null.
            values.put("substanceName", !o.isNull("substanceName") ? o.optString("substanceName", "")
                : (o.isNull("name") ? "" : o.optString("name", "")));
            // substanceUnit is read first, with customUnit as the alternative. A null result
            // writes SQL NULL.
            String substanceUnit = !o.isNull("substanceUnit")
                ? o.optString("substanceUnit", null)
                : (o.isNull("customUnit") ? null : o.optString("customUnit", null));
            if (substanceUnit == null) values.putNull("substanceUnit"); else values.put("substanceUnit", substanceUnit);
            if (o.isNull("dose")) values.putNull("dose"); else values.put("dose", o.optDouble("dose"));
            // Both a JSON null and a missing note are stored as "".
            values.put("note", !o.isNull("note") ? o.optString("note", "") : "");
            values.put("creationDate", SyncTime.readSeconds(o, "creationDate", System.currentTimeMillis() / 1000L));
            values.put("isEstimate", !o.isNull("isEstimate") && o.optBoolean("isEstimate", false));
            if (o.isNull("estimatedDoseStandardDeviation")) values.putNull("estimatedDoseStandardDeviation");
            else values.put("estimatedDoseStandardDeviation", o.optDouble("estimatedDoseStandardDeviation"));

            // Only the record id binding is tried here, with no business-key fallback, so an
            // unbound component always becomes a new row.
            Integer existing = findLocalId(db, "dose_component", recordId);
            if (existing == null) {
                long newId = db.insert("DoseComponent", null, values);
                if (newId <= 0) return false;
                state.bindRecordId("dose_component", (int) newId, recordId);
                return true;
            } else {
                db.update("DoseComponent", values, "id = ?", new String[]{ String.valueOf(existing) });
                return true;
            }
        } finally {
            db.close();
        }
    }

    /**
     * Returns false when the record id has no local row, which pullRemote counts as a failure that
     * can hold the cursor.
     */
    private boolean applyRemoteDeletion(String collection, String rid, String json) throws Exception {
        SQLiteDatabase db = openDb();
        if (db == null) return false;
        try {
            // Substance records map to two tables and have no tableFor entry, so they take their
            // own path.
            if ("substance".equals(collection)) return applySubstanceDeletion(db, rid, json);
            Integer localId = findLocalId(db, collection, rid);
            if (localId == null) return false;
            String table = tableFor(collection);
            if (table == null) return false;
            db.delete(table, "id = ?", new String[]{ String.valueOf(localId) });
            // Unbinding after the delete keeps collectDeletions from building a tombstone for this
            // row on the next push.
            state.unbindRecordId(collection, localId);
            return true;
        } finally {
            db.close();
        }
    }

    /**
     * 물질 tombstone은 바디의 kind를 우선하고, 바디에 kind가 없으면 로컬 매핑 역조회로 어느 테이블의
     * 행을 지울지 정한다. 지울 행을 찾지 못하면 false를 돌려준다.
     */
    private boolean applySubstanceDeletion(SQLiteDatabase db, String rid, String json) throws Exception {
        // An empty or non-JSON body is caught, and the kind is then worked out from local
        // bindings.
        String kind = null;
        try {
            JSONObject o = new JSONObject(json);
            kind = o.isNull("kind") ? null : o.optString("kind", null);
        } catch (Exception ignored) { /* 바디 없는 tombstone — 역조회로 대체 */ }
        if (kind == null) kind = substanceKindOf(rid);
        // Companion rows are found by name. The record id is computed again from each local
        // companion name until one matches.
        if ("companion".equals(kind)) {
            String name = companionNameOf(rid);
            if (name == null) return false;
            int removed = db.delete("SubstanceCompanion", "substanceName = ?", new String[]{ name });
            return removed > 0;
        }
        // A custom substance rid is derived from the name, so the row is found by recomputing
        // the rid for each local custom substance.
        Integer localId = null;
        // Stops at the first row whose name gives this record id. Rows with a NULL name are
        // skipped.
        Cursor c = db.rawQuery("SELECT id, name FROM CustomSubstance", null);
        try {
            while (localId == null && c.moveToNext()) {
                if (!c.isNull(1) && rid.equals(customSubstanceRecordId(c.getString(1)))) localId = c.getInt(0);
            }
        } finally {
            c.close();
        }
        if (localId == null) return false;
        int removed = db.delete("CustomSubstance", "id = ?", new String[]{ String.valueOf(localId) });
        // The binding is removed only when a row was actually deleted.
        if (removed > 0) state.unbindRecordId("substance", localId);
        return removed > 0;
    }

    /** 이 rid에 해당하는 로컬 SubstanceCompanion 물질 이름을 찾는다(없으면 null). */
    private String companionNameOf(String recordId) {
        // Opens a separate database handle through localSubstanceNames, while
        // applySubstanceDeletion still holds its own.
        for (String name : localSubstanceNames()) {
            if (recordId.equals(companionRecordId(name))) return name;
        }
        return null;
    }

    /**
     * Returns an empty list when the database cannot be opened, so companionNameOf then returns
     * null.
     */
    private List<String> localSubstanceNames() {
        List<String> names = new ArrayList<String>();
        SQLiteDatabase db = openDb();
        if (db == null) return names;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT substanceName FROM SubstanceCompanion", null);
            while (c.moveToNext()) if (!c.isNull(0)) names.add(c.getString(0));
        } catch (Exception ignored) {
            // 읽기 실패 시 그때까지 모은 이름만 돌려준다
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return names;
    }

    // MARK: - apply

    /** 중첩 location 객체 또는 평탄화된 locationName/latitude/longitude 필드를 로컬 위치 컬럼에 쓴다. */
    private boolean applyExperience(String recordId, String json) throws Exception {
        // The title, text, favorite flag and both dates are always written. On update, location
        // columns are written only when a value is present, so a null location leaves the stored
        // one unchanged.
        JSONObject o = new JSONObject(json);
        SQLiteDatabase db = openDb();
        if (db == null) return false;
        try {
            Integer localId = findLocalId(db, "experience", recordId);
            ContentValues values = new ContentValues();
            values.put("title", o.optString("title", ""));
            values.put("text", o.optString("text", ""));
            long now = System.currentTimeMillis() / 1000L;
            values.put("creationDate", SyncTime.readSeconds(o, "creationDate", now));
            values.put("sortDate", SyncTime.readSeconds(o, "sortDate", now));
            values.put("isFavorite", o.optBoolean("isFavorite", false) ? 1 : 0);
            // optJSONObject returns null for a JSON null or a missing key. In that case the flat
            // keys are tried, and isNull is also true for missing keys, so nothing is written.
            JSONObject loc = o.optJSONObject("location");
            if (loc != null) {
                if (!loc.isNull("name")) values.put("name", loc.optString("name"));
                if (!loc.isNull("latitude")) values.put("latitude", loc.optDouble("latitude"));
                if (!loc.isNull("longitude")) values.put("longitude", loc.optDouble("longitude"));
            } else {
                if (!o.isNull("locationName")) values.put("name", o.optString("locationName"));
                if (!o.isNull("latitude")) values.put("latitude", o.optDouble("latitude"));
                if (!o.isNull("longitude")) values.put("longitude", o.optDouble("longitude"));
            }
            if (localId == null) {
                long newId = db.insert("Experience", null, values);
                if (newId <= 0) return false;
                // Binding after insert lets children in the same page, sorted after this record,
                // find their parent.
                state.bindRecordId("experience", (int) newId, recordId);
            } else {
                db.update("Experience", values, "id = ?", new String[]{ String.valueOf(localId) });
            }
            return true;
        } finally {
            db.close();
        }
    }

    private boolean applyIngestion(String recordId, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // The parent is resolved before opening the database, so a record without a parent id
        // fails without any database access.
        String parentRid = !o.isNull("experience_id") ? o.optString("experience_id", null) : null;
        if (parentRid == null && !o.isNull("experienceRecordId")) parentRid = o.optString("experienceRecordId", null);
        if (parentRid == null || parentRid.isEmpty()) return false;
        SQLiteDatabase db = openDb();
        if (db == null) return false;
        try {
            Integer parentLocalId = findLocalId(db, "experience", parentRid);
            if (parentLocalId == null) return false; // 부모가 아직 없음 — 다음 사이클에서 다시 시도

            Integer localId = findLocalId(db, "ingestion", recordId);
            ContentValues values = new ContentValues();
            if (!o.isNull("substanceName")) values.put("substanceName", o.optString("substanceName"));
            long now = System.currentTimeMillis() / 1000L;
            values.put("time", SyncTime.readSeconds(o, "time", now));
            if (!o.isNull("endTime")) values.put("endTime", SyncTime.readSeconds(o, "endTime", now));
            if (!o.isNull("creationDate")) values.put("creationDate", SyncTime.readSeconds(o, "creationDate", now));
            values.put("administrationRoute", o.optString("administrationRoute", "ORAL"));
            if (!o.isNull("dose")) values.put("dose", o.optDouble("dose"));
            // When isEstimate is present it wins even if false. isDoseAnEstimate is read only when
            // that key is missing.
            values.put("isDoseAnEstimate", (o.has("isEstimate") ? o.optBoolean("isEstimate", false) : o.optBoolean("isDoseAnEstimate", false)) ? 1 : 0);
            if (!o.isNull("estimatedDoseStandardDeviation")) values.put("estimatedDoseStandardDeviation", o.optDouble("estimatedDoseStandardDeviation"));
            if (!o.isNull("units")) values.put("units", o.optString("units"));
            values.put("experienceId", parentLocalId);
            // note is preferred over notes. When both are null the notes column is left out, so an
            // update keeps the old value.
            String note = !o.isNull("note") ? o.optString("note", null) : (o.isNull("notes") ? null : o.optString("notes", null));
            if (note != null) values.put("notes", note);
            if (!o.isNull("stomachFullness")) values.put("stomachFullness", o.optString("stomachFullness"));
            if (!o.isNull("consumerName")) values.put("consumerName", o.optString("consumerName"));
            if (!o.isNull("customUnitId")) values.put("customUnitId", o.optInt("customUnitId"));
            // Runs after the customUnitId line, so a record id reference overrides a raw id. If
            // the unit is not found locally, findLocalId gives null and the column is written as
            // NULL.
            if (!o.isNull("customUnitRecordId")) values.put("customUnitId", findLocalId(db, "custom_unit", o.optString("customUnitRecordId")));
            if (localId == null) {
                long newId = db.insert("Ingestion", null, values);
                if (newId <= 0) return false;
                state.bindRecordId("ingestion", (int) newId, recordId);
            } else {
                db.update("Ingestion", values, "id = ?", new String[]{ String.valueOf(localId) });
            }
            return true;
        } finally {
            db.close();
        }
    }

    private boolean applyTimedNote(String recordId, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // parentOf returns null when both parent keys are null or empty, and the note then fails
        // without database access.
        String parentRid = parentOf(o);
        if (parentRid == null) return false;
        SQLiteDatabase db = openDb();
        if (db == null) return false;
        try {
            Integer parentLocalId = findLocalId(db, "experience", parentRid);
            if (parentLocalId == null) return false;
            Integer localId = findLocalId(db, "timeline", recordId);
            ContentValues values = new ContentValues();
            long now = System.currentTimeMillis() / 1000L;
            values.put("creationDate", SyncTime.readSeconds(o, "creationDate", now));
            values.put("time", SyncTime.readSeconds(o, "time", now));
            values.put("note", o.optString("note", ""));
            // colorAsText is read first, with color as the alternative. When both are null the
            // color column is left unchanged.
            String colorText = !o.isNull("colorAsText") ? o.optString("colorAsText", null) : (o.isNull("color") ? null : o.optString("color", null));
            if (colorText != null) values.put("color", colorText);
            values.put("experienceId", parentLocalId);
            values.put("isPartOfTimeline", o.optBoolean("isPartOfTimeline", false) ? 1 : 0);
            if (localId == null) {
                long newId = db.insert("TimedNote", null, values);
                if (newId <= 0) return false;
                state.bindRecordId("timeline", (int) newId, recordId);
            } else {
                db.update("TimedNote", values, "id = ?", new String[]{ String.valueOf(localId) });
            }
            return true;
        } finally {
            db.close();
        }
    }

    /**
     * Same parent handling as applyTimedNote, but it writes to ShulginRating under the
     * journal_entry collection.
     */
    private boolean applyRating(String recordId, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        String parentRid = parentOf(o);
        if (parentRid == null) return false;
        SQLiteDatabase db = openDb();
        if (db == null) return false;
        try {
            Integer parentLocalId = findLocalId(db, "experience", parentRid);
            if (parentLocalId == null) return false;
            Integer localId = findLocalId(db, "journal_entry", recordId);
            ContentValues values = new ContentValues();
            long now = System.currentTimeMillis() / 1000L;
            // time, creationDate and option are written only when present. On insert, missing ones
            // are left to the table's column defaults.
            if (!o.isNull("time")) values.put("time", SyncTime.readSeconds(o, "time", now));
            if (!o.isNull("creationDate")) values.put("creationDate", SyncTime.readSeconds(o, "creationDate", now));
            if (!o.isNull("option")) values.put("option", o.optString("option"));
            values.put("experienceId", parentLocalId);
            values.put("isHiddenInTimeline", o.optBoolean("isHiddenInTimeline", false) ? 1 : 0);
            if (localId == null) {
                long newId = db.insert("ShulginRating", null, values);
                if (newId <= 0) return false;
                state.bindRecordId("journal_entry", (int) newId, recordId);
            } else {
                db.update("ShulginRating", values, "id = ?", new String[]{ String.valueOf(localId) });
            }
            return true;
        } finally {
            db.close();
        }
    }

    /**
     * Looks up by record id first, then by the name, substance and route key, and inserts only
     * when neither finds a row.
     */
    private boolean applyCustomUnit(String recordId, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        SQLiteDatabase db = openDb();
        if (db == null) return false;
        try {
            Integer localId = findLocalId(db, "custom_unit", recordId);
            ContentValues values = new ContentValues();
            long now = System.currentTimeMillis() / 1000L;
            if (!o.isNull("substanceName")) values.put("substanceName", o.optString("substanceName"));
            values.put("name", o.optString("name", ""));
            values.put("creationDate", SyncTime.readSeconds(o, "creationDate", now));
            if (!o.isNull("administrationRoute")) values.put("administrationRoute", o.optString("administrationRoute"));
            if (!o.isNull("dose")) values.put("dose", o.optDouble("dose"));
            if (!o.isNull("estimatedDoseStandardDeviation")) values.put("estimatedDoseStandardDeviation", o.optDouble("estimatedDoseStandardDeviation"));
            if (!o.isNull("isEstimate")) values.put("isEstimate", o.optBoolean("isEstimate", false) ? 1 : 0);
            values.put("isArchived", o.optBoolean("isArchived", false) ? 1 : 0);
            values.put("unit", o.optString("unit", ""));
            if (!o.isNull("unitPlural")) values.put("unitPlural", o.optString("unitPlural"));
            if (!o.isNull("originalUnit")) values.put("originalUnit", o.optString("originalUnit"));
            values.put("note", o.optString("note", ""));
            if (!o.isNull("color")) values.put("color", o.optString("color"));
            values.put("areTimelinesOfSubcomponentsShown", o.optBoolean("areTimelinesOfSubcomponentsShown", false) ? 1 : 0);
            values.put("areTolerancesOfSubcomponentsShown", o.optBoolean("areTolerancesOfSubcomponentsShown", false) ? 1 : 0);
            if (!o.isNull("halfToleranceInDays")) values.put("halfToleranceInDays", o.optDouble("halfToleranceInDays"));
            if (!o.isNull("zeroToleranceInDays")) values.put("zeroToleranceInDays", o.optDouble("zeroToleranceInDays"));
            if (localId == null) {
                // 바인딩이 없어도 같은 (name, substanceName, administrationRoute)의 행이 이미 있으면
                // 새 행을 만들지 않고 그 행에 합친다(중복 방지)
                Integer collideId = findCustomUnitByBusinessKey(db, values);
                // The matching row takes the incoming values and is bound to the incoming record
                // id.
                if (collideId != null) {
                    db.update("CustomUnit", values, "id = ?", new String[]{ String.valueOf(collideId) });
                    state.bindRecordId("custom_unit", collideId, recordId);
                    return true;
                }
                long newId = db.insert("CustomUnit", null, values);
                if (newId <= 0) return false;
                state.bindRecordId("custom_unit", (int) newId, recordId);
            } else {
                db.update("CustomUnit", values, "id = ?", new String[]{ String.valueOf(localId) });
            }
            return true;
        } finally {
            db.close();
        }
    }

    /** (name, substanceName, administrationRoute) 업무 키로 로컬 CustomUnit 행을 찾는다. */
    private Integer findCustomUnitByBusinessKey(SQLiteDatabase db, ContentValues values) {
        // An empty or missing name never matches, so a nameless unit is always inserted.
        String name = values.getAsString("name");
        if (name == null || name.isEmpty()) return null;
        Cursor c = null;
        try {
            // IFNULL makes a NULL substanceName match an empty one and a NULL route match "ORAL".
            // Example: values without administrationRoute match a row whose route is NULL or
            // "ORAL".
            c = db.rawQuery("SELECT id FROM CustomUnit WHERE name = ? AND IFNULL(substanceName,'') = IFNULL(?,'') AND IFNULL(administrationRoute,'ORAL') = IFNULL(?,'ORAL') LIMIT 1",
                new String[]{ name, values.getAsString("substanceName"), values.getAsString("administrationRoute") });
            if (c.moveToNext()) return Integer.valueOf(c.getInt(0));
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * SubstanceCompanion(색 매핑) + CustomSubstance(커스텀 물질) 적용. payload의 `kind`가 "companion"이면
     * substanceName 기준, 아니면 CustomSubstance로 보고 name 기준으로 update-or-insert 한다.
     */
    private boolean applySubstance(String recordId, String json) throws Exception {
        // Any kind other than "companion", including a missing one, is applied as a
        // CustomSubstance.
        JSONObject o = new JSONObject(json);
        SQLiteDatabase db = openDb();
        if (db == null) return false;
        try {
            String kind = o.optString("kind", "");
            if ("companion".equals(kind)) {
                String name = o.isNull("substanceName") ? null : o.optString("substanceName", null);
                if (name == null || name.isEmpty()) return false;
                String colorText = !o.isNull("colorAsText")
                    ? o.optString("colorAsText", null)
                    : (o.isNull("color") ? null : o.optString("color", null));
                // A companion without a color returns false, so it counts as a failure for the
                // cursor logic.
                if (colorText == null || colorText.isEmpty()) return false;
                ContentValues values = new ContentValues();
                values.put("substanceName", name);
                values.put("color", colorText);
                // Update first, and insert only when no row has this name. The insert result is
                // not checked, and the apply still returns true.
                int updated = db.update("SubstanceCompanion", values, "substanceName = ?", new String[]{ name });
                if (updated == 0) db.insert("SubstanceCompanion", null, values);
            } else {
                String name = o.isNull("name") ? null : o.optString("name", null);
                if (name == null || name.isEmpty()) return false;
                // explanation is read first, with the local description key as the alternative.
                // Both default to "".
                String explanation = !o.isNull("explanation")
                    ? o.optString("explanation", "")
                    : o.optString("description", "");
                String units = !o.isNull("units") ? o.optString("units", "") : "";
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("units", units);
                values.put("description", explanation); // explanation 키 → 로컬 description 컬럼
                // CustomSubstance rows are matched by name, the same value their record id is
                // derived from.
                int updated = db.update("CustomSubstance", values, "name = ?", new String[]{ name });
                if (updated == 0) db.insert("CustomSubstance", null, values);
            }
            return true;
        } finally {
            db.close();
        }
    }

    private boolean applyMenhera(String recordId, String json) {
        try {
            Object imported = menheraCall("importBundle", new Class<?>[]{ String.class }, json);
            // Only an exact Boolean.TRUE from importBundle counts as success. A null result from a
            // failed reflective call gives false.
            if (Boolean.TRUE.equals(imported)) {
                state.bindRecordId("settings", MENHERA_LOCAL_ID, recordId);
                return true;
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    // MARK: - ID 매핑

    private String tableFor(String collection) {
        // Returns null for substance and settings, so findLocalId, backfill and deletion scans
        // never look at those collections.
        if ("experience".equals(collection)) return "Experience";
        if ("ingestion".equals(collection)) return "Ingestion";
        if ("timeline".equals(collection)) return "TimedNote";
        if ("journal_entry".equals(collection)) return "ShulginRating";
        if ("custom_unit".equals(collection)) return "CustomUnit";
        if ("custom_roa_info".equals(collection)) return "CustomRoaInfo";
        if ("dose_component".equals(collection)) return "DoseComponent";
        return null;
    }

    /**
     * Writes prefixMin, prefixMax and prefixUnit from three neighbouring columns, sending NULL
     * columns as JSON null.
     */
    private static void putDuration(JSONObject payload, String prefix, Cursor cursor, int firstColumn) throws Exception {
        payload.put(prefix + "Min", cursor.isNull(firstColumn) ? JSONObject.NULL : Double.valueOf(cursor.getDouble(firstColumn)));
        payload.put(prefix + "Max", cursor.isNull(firstColumn + 1) ? JSONObject.NULL : Double.valueOf(cursor.getDouble(firstColumn + 1)));
        payload.put(prefix + "Unit", cursor.isNull(firstColumn + 2) ? JSONObject.NULL : cursor.getString(firstColumn + 2));
    }

    /**
     * The JSON keys double as column names. Null or missing values are written as SQL NULL, so an
     * update clears them.
     */
    private static void putDurationValues(ContentValues values, JSONObject o, String prefix) throws Exception {
        String minKey = prefix + "Min";
        String maxKey = prefix + "Max";
        String unitKey = prefix + "Unit";
        if (o.isNull(minKey)) values.putNull(minKey); else values.put(minKey, o.optDouble(minKey));
        if (o.isNull(maxKey)) values.putNull(maxKey); else values.put(maxKey, o.optDouble(maxKey));
        if (o.isNull(unitKey)) values.putNull(unitKey); else values.put(unitKey, o.optString(unitKey));
    }

    /**
     * experience_id is read first. An empty string under either key counts as no parent.
     */
    private static String parentOf(JSONObject payload) {
        String parentRid = !payload.isNull("experience_id") ? payload.optString("experience_id", null) : null;
        if (parentRid == null && !payload.isNull("experienceRecordId")) parentRid = payload.optString("experienceRecordId", null);
        return (parentRid == null || parentRid.isEmpty()) ? null : parentRid;
    }

    /**
     * Both keys always get the same value, so readers using either key resolve the same parent.
     */
    private static void putParent(JSONObject payload, String parentRid) throws Exception {
        payload.put("experience_id", parentRid == null ? JSONObject.NULL : parentRid);
        payload.put("experienceRecordId", parentRid == null ? JSONObject.NULL : parentRid);
    }

    /** substanceName에서 결정적으로 만든 SubstanceCompanion recordId. */
    static String companionRecordId(String substanceName) {
        // Deterministic, so every device computes the same record id for the same substance name
        // without storing a binding.
        return StableUuid.fromSeed("SubstanceCompanion\u001f" + substanceName);
    }

    /** name에서 결정적으로 만든 CustomSubstance recordId. */
    static String customSubstanceRecordId(String name) {
        // Uses its own prefix, so names shared with companions still give distinct record ids.
        return StableUuid.fromSeed("CustomSubstance\u001f" + name);
    }

    /**
     * 원격 recordId → 로컬 id. 저장된 매핑이 있으면 그 행이 아직 있는지 확인하고, 없으면 매핑을 지운 뒤
     * 테이블 전체를 훑어 existingRecordId가 일치하는 행을 찾아 다시 바인딩한다. 그래도 없으면 null.
     */
    private Integer findLocalId(SQLiteDatabase db, String collection, String rid) {
        // Example: a stored binding to id 12 with no row left is unbound, and the table scan then
        // binds whichever row's forward record id equals rid. If no row matches, the result is
        // null.
        String table = tableFor(collection);
        if (table == null) return null;
        Integer mapped = state.localIdOf(collection, rid);
        if (mapped != null) {
            if (rowExists(db, table, mapped.intValue())) return mapped;
            Log.w(TAG, "낡은 매핑 정리: " + collection + "/" + rid + " → id=" + mapped + " (행 없음)");
            state.unbindRecordId(collection, mapped.intValue());
        }
        Cursor c = null;
        try {
            // A full scan that calls existingRecordId once per row. It runs only when the reverse
            // binding is missing or stale.
            c = db.rawQuery("SELECT id FROM " + table, null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                if (rid.equals(state.existingRecordId(collection, id))) {
                    state.bindRecordId(collection, id, rid);
                    return Integer.valueOf(id);
                }
            }
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * A query error counts as no row, so findLocalId then unbinds the mapping and falls back to
     * the scan.
     */
    private boolean rowExists(SQLiteDatabase db, String table, int id) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT 1 FROM " + table + " WHERE id = ? LIMIT 1",
                new String[]{ String.valueOf(id) });
            return c.moveToNext();
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    private Object colorFor(SQLiteDatabase db, String substanceName) {
        // An empty or missing substance name gives JSON null without a query.
        if (substanceName == null || substanceName.isEmpty()) return JSONObject.NULL;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT color FROM SubstanceCompanion WHERE substanceName = ? LIMIT 1",
                new String[]{ substanceName });
            // A NULL or empty color also gives JSON null, so the pushed payload never carries an
            // empty color string.
            if (c.moveToNext() && !c.isNull(0)) {
                String color = c.getString(0);
                if (color != null && !color.isEmpty()) return color;
            }
            return JSONObject.NULL;
        } catch (Exception exception) {
            return JSONObject.NULL;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Each caller opens and closes its own handle. A failure returns null, and callers treat that
     * as nothing to do or as a failed apply.
     */
    private SQLiteDatabase openDb() {
        try {
            return context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        } catch (Exception exception) {
            return null;
        }
    }

    /** 한 번의 push(첫 시도와 413 재귀 분할 포함) 동안 적용·충돌 건수를 모은다. */
    private static final class PushTally {
        /**
         * Summed by pushBatch from each successful response. Dropped or split batches add only
         * their successful halves.
         */
        int applied;
        int conflicts;
    }

}
