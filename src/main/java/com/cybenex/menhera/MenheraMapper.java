/*
 * Pulls rows from five Cargo tables through MenheraApi (substances, route_dosage, interactions,
 * products and ingredients) and joins them into JSON items shaped for the app database, plus a
 * separate array of review entries. sync runs the queries in a fixed order and indexes the rows by
 * name or owner in hash maps. It builds substance items first and product items second, then
 * attaches review entries and finally strips the internal _main key that linked each product to
 * its main ingredient. buildSubstance cleans wiki markup and converts tolerance text to hours.
 * buildProduct lists ingredients, borrows fields from the main ingredient's substance item and
 * rescales doses into pill counts.
 */
package com.cybenex.menhera;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cybenex.menhera.MenheraApi.CargoRow;
import com.cybenex.menhera.MenheraApi.QueryResult;

/**
 * Menhera Cargo 행 → 앱 DB item(JSON) 매핑.
 *
 * substances/route_dosage/interactions/products/ingredients 쿼리 결과를 이름으로 묶어 항목을 만든다.
 * class_group 이 부가성분인 물질과 이미 있는 이름은 건너뛰고, 제품(products)은 항상 생성한다.
 * 검토 정보(AI 표기·검토 상태·검토자·검토 날짜)는 items 와 별도로 review 배열로도 반환한다.
 */
public final class MenheraMapper {

    /**
     * Columns requested when the review columns are rejected; review_status is already among them,
     * so even the fallback query carries a review state.
     */
    private static final String SUB_FIELDS_BASE = "name_ko,name_en,class_psychoactive,class_chemical,class_group,summary,effects_summary,tolerance,tolerance_half,tolerance_baseline,addiction,withdrawal,lethal_dose,legal_status,hazards,dosage_summary,harm_reduction,pw_url,review_status";
    /**
     * Tried first by sync; any error on this query triggers one retry with the base list.
     */
    private static final String SUB_FIELDS_REVIEW = SUB_FIELDS_BASE + ",ai_generated,reviewer,review_date";

    /** 앱이 아는 roas name. */
    private static final Set<String> APP_ROUTES = new HashSet<>(Arrays.asList("buccal", "inhaled",
            "insufflated", "intramuscular", "intravenous", "oral", "rectal", "smoked", "subcutaneous", "sublingual",
            "transdermal"));
    /** 앱이 아는 categories 값. */
    private static final Set<String> APP_CATEGORIES = new HashSet<>(Arrays.asList("common", "psychedelic",
            "stimulant", "entactogen", "depressant", "opioid", "habit-forming", "research-chemical", "tentative",
            "dissociative", "benzodiazepine", "cannabinoid", "nootropic", "deliriant", "barbiturate", "eugeroic",
            "hallucinogen", "oneirogen", "antipsychotic", "antidepressant", "hypnotic", "otc", "prescription"));

    /**
     * 동기화 결과. items(생성된 항목) + review(AI/검토 정보, items 와 별도로 반환).
     * error/note 는 오류·디버그 요약.
     */
    public static final class SyncResult {
        /**
         * Both arrays start empty, so a caller reading items or review from an error result gets
         * empty arrays rather than null.
         */
        public JSONArray items = new JSONArray();
        public JSONArray review = new JSONArray();
        /**
         * Set only on the success path, so it stays 0 whenever error is set.
         */
        public int count;
        /**
         * Non-null only when sync aborted; holds a fixed message, the first query error, or an
         * exception message, which can itself be null.
         */
        public String error;
        /**
         * Count of fetched review rows, plus the review query's error text when it had one.
         */
        public String note;
    }

    /**
     * Private constructor: every member is static.
     */
    private MenheraMapper() {}

    /** 항목 배열만 반환. */
    public static JSONArray buildAll(String baseUrl, String accessToken, Set<String> seenNames) {
        // Drops error, note and review, so an aborted sync yields the same empty array as a sync
        // that found no rows.
        return sync(baseUrl, accessToken, seenNames).items;
    }

    /**
     * seenNames holds lower-cased names already present in the app; matching substances are
     * skipped, but products never are. Any exception inside the try block returns a fresh result
     * that holds only the exception message, and the items built so far are dropped.
     */
    public static SyncResult sync(String baseUrl, String accessToken, Set<String> seenNames) {
        SyncResult res = new SyncResult();
        // out and reviewArr alias the arrays inside res; the success path hands these same arrays
        // to a new SyncResult at the end.
        JSONArray out = res.items;
        JSONArray reviewArr = res.review;
        String note;
        try {
            // 1) 물질 본체 — 검토 칸 포함 풀 필드 시도(가장 풍부). Cargo가 거절하면 기본 필드로 폴백.
            QueryResult subs = MenheraApi.cargoQuery(baseUrl, accessToken, "substances", SUB_FIELDS_REVIEW, null, 500);
            // Only the first failure is retried, with the base field list; if the retry also
            // fails, the whole sync stops with an error.
            if (subs.error != null) {
                subs = MenheraApi.cargoQuery(baseUrl, accessToken, "substances", SUB_FIELDS_BASE, null, 500);
            }
            if (subs.error != null) {
                SyncResult r = new SyncResult();
                r.error = "substances 조회 실패: " + subs.error;
                return r;
            }

            // 1b) 검토 정보(ai_generated/review_status/reviewer/review_date)를 따로 조회해 물질명으로 매칭하고,
            //     substances 행에 없는 칸만 채워 넣는다.
            QueryResult revAll = MenheraApi.cargoQuery(baseUrl, accessToken, "substances",
                    "name_ko,ai_generated,review_status,reviewer,review_date", null, 500);
            // Review rows keyed by trimmed Korean name; when a name repeats, the last row wins.
            Map<String, CargoRow> revByName = new HashMap<>();
            for (CargoRow r : revAll.rows) {
                String n = fieldValue(r, "name_ko");
                if (n != null) revByName.put(n.trim(), r);
            }
            // Merges review columns into the substance rows in place, before buildSubstance reads
            // them. A key already present in s.fields is kept and only absent keys are copied.
            // Example: a row with review_status but no reviewer, matched to a review row holding
            // both, keeps its own status and gains the reviewer.
            for (CargoRow s : subs.rows) {
                String sub = fieldValue(s, "name_ko");
                if (sub == null) continue;
                CargoRow r = revByName.get(sub.trim());
                if (r == null) continue;
                // substances 쪽이 채운 검토 칸은 유지, 없으면 검토 조회 값으로 채움.
                for (Map.Entry<String, String> f : r.fields.entrySet()) {
                    if (!s.fields.containsKey(f.getKey())) s.fields.put(f.getKey(), f.getValue());
                }
            }

            // 디버그: 검토 정보 조회 건수 요약.
            note = "검토 정보 " + revAll.rows.size() + "건"
                    + (revAll.error != null ? " (오류: " + revAll.error + ")" : "");

            // 2) 나머지 테이블
            QueryResult routes = MenheraApi.cargoQuery(baseUrl, accessToken, "route_dosage",
                    "owner,owner_type,route,route_key,dose_threshold,dose_light_min,dose_light_max,"
                            + "dose_common_min,dose_common_max,dose_strong_min,dose_strong_max,"
                            + "dose_heavy_min,dose_heavy_max,dose_units,onset_min,onset_max,onset_units,"
                            + "comeup_min,comeup_max,comeup_units,peak_min,peak_max,peak_units,"
                            + "offset_min,offset_max,offset_units,total_min,total_max,total_units,"
                            + "after_effects,notes", null, 500);
            // None of the queries after substances are checked one by one; their errors surface
            // only through firstError when the substance query returns no rows.
            QueryResult inters = MenheraApi.cargoQuery(baseUrl, accessToken, "interactions",
                    "owner,owner_type,interacts_with,risk,note", null, 500);
            QueryResult prods = MenheraApi.cargoQuery(baseUrl, accessToken, "products",
                    "name_ko,name_en,manufacturer,dosage_form,route,initial_dose,country,"
                            + "rx_status,controlled_schedule,source_url,summary,ai_generated,review_status,reviewer,review_date", null, 500);
            // 제품 성분(ingredients) — 전수 조회 후 product 로 묶는다.
            QueryResult ingAll = MenheraApi.cargoQuery(baseUrl, accessToken, "ingredients",
                    "product,substance,substance_en,role,strengths,"
                            + "strength_value,strength_unit,pharm_class,duration,tmax,half_life,"
                            + "adverse_effects,overdose_risks,dependence_risk", null, 1000);

            // With no substance rows the sync aborts without building products. It reports the
            // first non-empty error among the five queries, or a fixed "data empty" message when
            // none failed.
            if (subs.rows.isEmpty()) {
                String firstErr = firstError(subs, routes, inters, prods, ingAll);
                SyncResult r = new SyncResult();
                r.error = firstErr == null ? "성분 데이터가 비어 있습니다." : firstErr;
                return r;
            }

            // 물질명 → 행 인덱스
            Map<String, CargoRow> subByName = new HashMap<>();
            // Korean name to substances row, used by buildProduct to find an ingredient's
            // substance row and by productCategories; a repeated name keeps the last row.
            for (CargoRow r : subs.rows) {
                String n = fieldValue(r, "name_ko");
                if (n != null) subByName.put(n, r);
            }

            // 제품 name_ko → products 행(검토 칸 참조용)
            Map<String, CargoRow> prodByName = new HashMap<>();
            // Trimmed product names map to product rows, so review lookup later can start from a
            // generated item's name.
            for (CargoRow r : prods.rows) {
                String n = fieldValue(r, "name_ko");
                if (n != null) prodByName.put(n.trim(), r);
            }

            // owner → route_dosage 행들 / interactions 행들
            Map<String, List<CargoRow>> routesByOwner =
                    group(routes, "owner");
            Map<String, List<CargoRow>> interactsByOwner =
                    group(inters, "owner");

            // product 이름 → 성분(ingredients) 행들
            Map<String, List<CargoRow>> ingByProduct = new HashMap<>();
            // Same grouping as group(), keyed on the ingredient's product column; each list keeps
            // query order.
            for (CargoRow r : ingAll.rows) {
                String p = fieldValue(r, "product");
                if (p == null) continue;
                List<CargoRow> list = ingByProduct.get(p);
                if (list == null) { list = new ArrayList<>(); ingByProduct.put(p, list); }
                list.add(r);
            }

            // 3) 조인 → 항목
            for (CargoRow s : subs.rows) {
                String nm = fieldValue(s, "name_ko");
                if (nm == null) continue;
                // Rows whose class_group contains the additive marker are skipped, and so are rows
                // whose English or Korean name, lower-cased, is already in seenNames.
                String cg = fieldValue(s, "class_group");
                if (cg != null && cg.contains("부가성분")) continue; // 부가성분은 물질 항목으로 만들지 않음
                // 이미 있는 이름(영문/한글)은 생성하지 않음.
                if (seenNames != null) {
                    // Only the row's value is lower-cased, so seenNames entries must already be
                    // lower-case. Example: with seenNames {"caffeine"}, a row whose name_en is
                    // "Caffeine" is skipped.
                    String en = fieldValue(s, "name_en");
                    if (en != null && seenNames.contains(en.toLowerCase(Locale.ROOT))) continue;
                    if (seenNames.contains(nm.toLowerCase(Locale.ROOT))) continue;
                }
                // Routes and interactions are looked up by the Korean name. A substance with no
                // owner rows passes null, which buildSubstance turns into empty interactions and
                // roas.
                JSONObject d = buildSubstance(s, routesByOwner.get(nm), interactsByOwner.get(nm), baseUrl);
                if (d != null) out.put(d);
            }
            for (CargoRow p : prods.rows) {
                // Every product row with a name is built, regardless of seenNames.
                String pn = fieldValue(p, "name_ko");
                if (pn == null) continue;
                JSONObject d = buildProduct(p, ingByProduct.get(pn), subByName, routesByOwner, interactsByOwner, baseUrl);
                if (d != null) out.put(d);
            }
            // 검토 정보 → 별도 review 배열. review_status 는 원문 그대로 전달.
            for (CargoRow r : revAll.rows) {
                // One entry for each named review row, under the substance name; this includes
                // substances skipped above as additives or already seen.
                String nm = fieldValue(r, "name_ko");
                if (nm == null || nm.trim().isEmpty()) continue;
                reviewArr.put(reviewEntry(nm.trim(), r));
            }

            // 생성된 항목별 검토 정보: 제품 행에 검토 칸이 있으면 그것, 없으면 본체 물질(_main)의 검토 정보.
            for (int i = 0; i < out.length(); i++) {
                // Substance items carry no _main, so they get a second entry here only when a
                // product row shares their name. Product items use their own row when it sets
                // ai_generated or review_status, and otherwise fall back to the review row of
                // their main ingredient.
                JSONObject d = out.optJSONObject(i);
                if (d == null) continue;
                String dn = d.optString("name", "");
                String mainSub = d.optString("_main", "");
                if (dn.isEmpty()) continue;
                // 1차: 제품 행(products)에 검토 칸이 있으면 그것으로 리뷰 엔트리 생성.
                CargoRow prodRow = prodByName.get(dn.trim());
                // Example: product "X" with an empty review row and _main "Y" gets an entry named
                // "X" holding Y's review fields.
                if (prodRow != null && (fieldValue(prodRow, "ai_generated") != null
                        || fieldValue(prodRow, "review_status") != null)) {
                    reviewArr.put(reviewEntry(dn, prodRow));
                    continue;
                }
                // 2차: 본체 물질의 검토 정보가 있으면 사용.
                if (!mainSub.isEmpty()) {
                    CargoRow r = revByName.get(mainSub.trim());
                    if (r != null) {
                        reviewArr.put(reviewEntry(dn, r));
                    }
                }
            }

            // 리뷰 매핑이 끝났으니 각 항목에서 내부 _main(본체 물질명)을 제거.
            for (int i = 0; i < out.length(); i++) {
                // Must run after the review loop above, which reads _main; removing it keeps the
                // internal key out of the stored items.
                JSONObject d = out.optJSONObject(i);
                if (d == null) continue;
                d.remove("_main");
            }
            // 디버그: 남은 _main 이 있으면 note 에 기록.
            for (int i = 0; i < out.length(); i++) {
                // Appends the first leftover _main value to note, with whether revByName holds it
                // and the map size, then stops.
                JSONObject d = out.optJSONObject(i);
                if (d != null && d.has("_main")) {
                    String mn = d.optString("_main", "");
                    note = note + " mainProbe[" + mn + " inRev=" + revByName.containsKey(mn.trim())
                            + " keys=" + revByName.size() + "]";
                    break;
                }
            }
        } catch (Exception e) {
            // Partial items and reviews are discarded; error takes the exception message.
            SyncResult r = new SyncResult();
            r.error = e.getMessage();
            return r;
        }
        // The success result is a fresh object whose error stays null and whose count mirrors
        // items.length().
        SyncResult r = new SyncResult();
        r.items = out;
        r.count = out.length();
        r.note = note;
        r.review = reviewArr;
        return r;
    }

    /**
     * Adds one "- label: substance - value" line to the product info sheet. Example: subName "A",
     * label "이상반응", value "nausea" gives "- 이상반응: A - nausea". An empty value adds nothing, and a
     * missing name drops the "A - " part.
     */
    private static void appendInfo(StringBuilder sb, String subName, String label, String v) {
        if (v == null || v.isEmpty()) return;
        sb.append("- ").append(label).append(": ");
        if (subName != null && !subName.isEmpty()) sb.append(subName).append(" - ");
        sb.append(v).append('\n');
    }

    /**
     * Joins non-empty values with " · ", adding the separator only when the builder already holds
     * text; this extends the product metadata line.
     */
    private static void appendRemark(StringBuilder sb, String v) {
        if (v == null || v.isEmpty()) return;
        if (sb.length() > 0) sb.append(" · ");
        sb.append(v);
    }

    /** 성분 행의 함량 표기(strengths 우선, 없으면 숫자+단위). */
    private static String strengthOf(CargoRow ing) {
        // strengths text is returned as cleaned, without parsing.
        String s = clean(fieldValue(ing, "strengths"));
        if (s != null && !s.isEmpty()) return s;
        String v = clean(fieldValue(ing, "strength_value"));
        String u = clean(fieldValue(ing, "strength_unit"));
        // Example: strength_value "500" with strength_unit "mg" gives "500mg"; a unit without a
        // value gives null.
        if (v != null && !v.isEmpty()) return (u != null && !u.isEmpty()) ? v + u : v;
        return null;
    }

    /**
     * Turns each route's notes and after_effects into bullet lines prefixed by the route text.
     * Example: route "경구" with notes "with food" becomes "· 경구: with food", and after-effects
     * lines use the 잔향 label. A null list gives an empty string; on an exception, the lines built
     * so far are returned, trimmed.
     */
    private static String dosageExtras(List<CargoRow> routes) {
        StringBuilder sb = new StringBuilder();
        try {
            if (routes != null) {
                for (CargoRow r : routes) {
                    String route = clean(fieldValue(r, "route"));
                    String note = clean(fieldValue(r, "notes"));
                    String ae = clean(fieldValue(r, "after_effects"));
                    if (note != null && !note.isEmpty()) {
                        sb.append("· ").append(route == null || route.isEmpty() ? "" : route + ": ").append(note).append('\n');
                    }
                    if (ae != null && !ae.isEmpty()) {
                        sb.append("· ").append(route == null || route.isEmpty() ? "" : route + " 잔향: ").append(ae).append('\n');
                    }
                }
            }
        } catch (Exception ignored) {}
        return sb.toString().trim();
    }

    // ---------------- 시간 파싱 (tolerance 자연어 → 시간) ----------------

    /** "12–24 시간" 같은 자연어 기간 → 시간(double). 범위면 앞 두 수의 평균. 파싱 실패 시 null. */
    private static Double hoursFromText(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        // Dash and tilde variants are folded to a hyphen; numbers and the unit word are then both
        // read from this same string.
        String s = raw.replace("–", "-").replace("—", "-").replace("~", "-").replace("〜", "-").replace("～", "-");
        // 모든 수치 추출(범위면 2개, 단일이면 1개)
        ArrayList<Double> nums = new ArrayList<>();
        try {
            // Decimal commas count as points, so "1,5" parses as 1.5; only the first two numbers
            // found are used below.
            Matcher m = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)").matcher(s);
            while (m.find()) {
                try { nums.add(Double.parseDouble(m.group(1).replace(",", "."))); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        if (nums.isEmpty()) return null;
        // Example: "12–24 시간" gives numbers 12 and 24, average 18, factor 1, result 18.0. "2-3 주"
        // gives 2.5 × 168 = 420.0. Text with numbers but no known unit word returns null.
        double avg = nums.size() >= 2 ? (nums.get(0) + nums.get(1)) / 2.0 : nums.get(0);
        Double fac = unitHours(s);
        if (fac == null) return null;
        return avg * fac;
    }

    /** 단위 토큰 → 시간 환산 계수. 월(30일)/주/일/시간/분/초. 미매칭은 null. */
    private static Double unitHours(String t) {
        // The first substring hit wins, checking from months down to seconds, so text naming
        // several units takes the larger one. Example: "1 week to 3 days" returns 168.
        if (t.contains("개월") || t.contains("달") || t.contains("month")) return 720.0;
        if (t.contains("주") || t.contains("week")) return 168.0;
        if (t.contains("일") || t.contains("day")) return 24.0;
        if (t.contains("시간") || t.contains("hour") || t.contains("hr")) return 1.0;
        if (t.contains("분") || t.contains("min")) return 1.0 / 60.0;
        if (t.contains("초") || t.contains("sec")) return 1.0 / 3600.0;
        return null;
    }

    /**
     * Each field is cleaned of wiki markup and omitted when empty. name always comes from the
     * caller, which lets a product reuse its ingredient's review row under the product's own name.
     */
    private static JSONObject reviewEntry(String name, CargoRow r) {
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            putIf(o, "ai_generated", clean(fieldValue(r, "ai_generated")));
            putIf(o, "review_status", clean(fieldValue(r, "review_status"))); // 원문 그대로
            putIf(o, "reviewer", clean(fieldValue(r, "reviewer")));
            putIf(o, "review_date", clean(fieldValue(r, "review_date")));
        } catch (Exception ignored) {}
        return o;
    }

    // ---------------- 물질 ----------------

    private static String firstError(QueryResult... qs) {
        // Returns the first non-empty error in argument order, so a substances error outranks the
        // later queries; null arguments are skipped.
        for (QueryResult q : qs) if (q != null && q.error != null && !q.error.isEmpty()) return q.error;
        return null;
    }

    /**
     * Builds one substance item from a substances row plus its route and interaction rows. Returns
     * null when the Korean name is missing or any JSON step throws. buildProduct also calls it to
     * borrow fields for a product's main ingredient.
     */
    private static JSONObject buildSubstance(CargoRow s, List<CargoRow> routes,
                                             List<CargoRow> interactions, String baseUrl) {
        String name = fieldValue(s, "name_ko");
        if (name == null || name.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject();
            o.put("name", name);

            // join(x, null) returns x, so commonNames is just the English name split on comma,
            // middle dot, slash or pipe, with duplicates removed.
            JSONArray common = splitList(clean(join(fieldValue(s, "name_en"), null)));
            o.put("commonNames", common);

            // The wiki link is built from the Korean name, percent-encoded by encodePath.
            o.put("url", baseUrl + "/wiki/" + encodePath(name));
            o.put("source", "menhera");
            o.put("isApproved", true);

            // 내성: 원문 + 시간 환산값
            JSONObject tol = new JSONObject();
            // Raw tolerance texts go under full, half and zero, with parsed hour values beside
            // them; tolerance is added only when at least one of these keys exists.
            putIf(tol, "full", clean(fieldValue(s, "tolerance")));
            putIf(tol, "half", clean(fieldValue(s, "tolerance_half")));
            putIf(tol, "zero", clean(fieldValue(s, "tolerance_baseline")));
            Double halfH = hoursFromText(fieldValue(s, "tolerance_half"));
            Double zeroH = hoursFromText(fieldValue(s, "tolerance_baseline"));
            if (halfH != null) tol.put("halfToleranceInHours", halfH);
            if (zeroH != null) tol.put("zeroToleranceInHours", zeroH);
            if (tol.length() > 0) o.put("tolerance", tol);

            putIf(o, "addictionPotential", clean(fieldValue(s, "addiction")));

            // 치사량 → toxicities
            String ld = clean(fieldValue(s, "lethal_dose"));
            // A lethal-dose text becomes a one-element toxicities array.
            if (ld != null && !ld.isEmpty()) {
                JSONArray t = new JSONArray();
                t.put(ld);
                o.put("toxicities", t);
            }

            // Always at least one entry, because categories falls back to common.
            o.put("categories", categories(s));

            // 요약 + 분류/금단/법적 지위 + 검토 정보를 summary 에 포함.
            putIf(o, "summary", summaryWithReview(s));

            // 검토 필드와 PW 링크도 항목에 함께 싣는다.
            putIf(o, "ai_generated", clean(fieldValue(s, "ai_generated")));
            // Values come from the row as merged in sync, so the review query fills gaps left by
            // the substances query.
            putIf(o, "review_status", clean(fieldValue(s, "review_status")));
            putIf(o, "reviewer", clean(fieldValue(s, "reviewer")));
            putIf(o, "review_date", clean(fieldValue(s, "review_date")));
            putIf(o, "pw_url", clean(fieldValue(s, "pw_url")));

            putIf(o, "effectsSummary", clean(fieldValue(s, "effects_summary")));
            // dosage_summary 가 메인 remark. 경로별 비고(notes/after_effects)는 부가 정보로 추가.
            putIf(o, "dosageRemark", clean(fieldValue(s, "dosage_summary")));
            // Route notes go below dosage_summary after a newline; without a summary, the extras
            // alone become dosageRemark.
            String extras = dosageExtras(routes);
            if (extras != null && !extras.isEmpty()) {
                String existing = o.optString("dosageRemark", "");
                o.put("dosageRemark", (existing.isEmpty() ? "" : existing + "\n") + extras);
            }

            putIf(o, "generalRisks", clean(fieldValue(s, "hazards")));

            // harm_reduction → saferUse[0] 문자열
            String hr = clean(fieldValue(s, "harm_reduction"));
            // harm_reduction text becomes a one-element saferUse array.
            if (hr != null && !hr.isEmpty()) {
                JSONArray safer = new JSONArray();
                safer.put(hr);
                o.put("saferUse", safer);
            }

            // interactions and roas are always present, possibly empty, since both helpers accept
            // null lists.
            o.put("interactions", interactions(interactions));
            o.put("roas", roas(routes));
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 제형 → 복용 단위(시럽=포, 캡슐, 정/환/편=정, 그 외=알).
     * 현탁/액/주사/점안/점비/크림/겔/스프레이/흡입 등 알 단위로 셀 수 없는 제형은 null.
     */
    private static String pillUnit(String form) {
        // Substring tests in this order, so a liquid or injection word returns null before the
        // piece checks run. Examples: "주사제" hits 주 and gives null, "필름코팅정" gives 정, "캡슐" gives 캡슐,
        // and an empty form gives 알.
        String f = form == null ? "" : form.trim();
        if (f.contains("시럽")) return "포";
        if (f.contains("현탁") || f.contains("액") || f.contains("주")
                || f.contains("점안") || f.contains("점비")
                || f.contains("크림") || f.contains("겔")
                || f.contains("스프레이") || f.contains("흡입")) return null;
        if (f.contains("캡슐") || f.contains("캡셀")) return "캡슐";
        if (f.contains("정") || f.contains("환") || f.contains("편")) return "정";
        return "알";
    }

    /** "strengths"가 다중강도(슬래시 구분: a / b …)인지(예: 150/16/3, 500/8). */
    private static boolean isMultiStrength(String s) {
        if (s == null || s.isEmpty()) return false;
        // Any two numbers joined by a slash, anywhere in the text: "500mg" is single, "500/8" is
        // multi.
        return Pattern.compile("[0-9]+(?:[.,][0-9]+)?\\s*/\\s*[0-9]+(?:[.,][0-9]+)?").matcher(s).find();
    }

    /** 숫자+단위 문자열에서 숫자 추출(예 "3000mg"→3000). 실패 시 0. */
    private static double parseNum(String s) {
        // Commas and every character other than digits and dots are stripped, so "1,000 mg" gives
        // 1000. Text with no digits gives 0, which callers read as unknown.
        if (s == null) return 0;
        try { return Double.parseDouble(s.replace(",", "").replaceAll("[^0-9.]", "")); }
        catch (Exception e) { return 0; }
    }

    /**
     * 제품 roas 의 dose 값을 주성분 1단위 함량으로 나눠 복용 단위 수로 바꾸고, units 를 복용 단위로 둔다.
     * 복용 단위를 알 수 없거나 주성분이 다중강도·시럽 mL 함량이면 건드리지 않는다.
     * 주성분 함량을 모르면 값과 units 모두 그대로 둔다.
     */
    private static void toUnitDoses(JSONObject p, List<CargoRow> comps, String form) {
        try {
            // Forms that cannot be counted in pieces stop here, before roas is read.
            String pu = pillUnit(form);
            if (pu == null) return;
            double per = 0;            // 복용 단위 1개의 주성분 함량(이 값으로 roas dose 나눔)
            if (comps != null) {
                CargoRow prim = null;
                // The main ingredient is the first row whose role mentions 주성분, 유효 or 메인. With no
                // such role, per stays 0 and every dose keeps its mg values.
                for (CargoRow c : comps) {
                    String role = clean(fieldValue(c, "role"));
                    if (role != null && (role.contains("주성분") || role.contains("유효") || role.contains("메인"))) { prim = c; break; }
                }
                if (prim != null) {
                    String strength = clean(fieldValue(prim, "strengths"));
                    if (strength == null || strength.isEmpty()) strength = clean(fieldValue(prim, "strength_value"));
                    // A strength such as 150/16/3 has no single per-unit amount, so the whole
                    // conversion is skipped.
                    if (isMultiStrength(strength)) return;
                    if (form != null && form.contains("시럽") && strength != null && (strength.contains("mL") || strength.contains("ml"))) return;
                    // strength_value is preferred; when it parses to 0, the strengths text is
                    // tried.
                    per = parseNum(fieldValue(prim, "strength_value"));
                    if (per <= 0) per = parseNum(strength);
                }
            }
            JSONArray roas = p.optJSONArray("roas");
            if (roas == null) return;
            String[] doseKeys = {"lightMin","lightMax","commonMin","commonMax","strongMin","strongMax","heavyMin","heavyMax"};
            for (int i = 0; i < roas.length(); i++) {
                JSONObject route = roas.optJSONObject(i);
                if (route == null) continue;
                JSONObject dose = route.optJSONObject("dose");
                if (dose == null) continue;
                // If per stays 0 (no main ingredient, or no parsable strength), the mg values
                // and their units stay as they are.
                if (per <= 0) continue;            // 함량 미상이면 값·단위 변환 생략
                // Units are overwritten with the piece word. Example: per 500, commonMin 1000 and
                // commonMax 1500 become 2.0 and 3.0 정. Values round to one decimal, so 750 becomes
                // 1.5.
                dose.put("units", pu);
                for (String k : doseKeys) {
                    if (dose.has(k)) {
                        double v = dose.optDouble(k, Double.NaN);
                        if (Double.isNaN(v)) continue;
                        dose.put(k, Math.round((v / per) * 10.0) / 10.0);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Copies the listed keys that exist in the substance item, overwriting the product's values.
     * name, url, commonNames, summary and dosageRemark are not listed, so the product keeps its
     * own. categories is copied but replaced later in buildProduct.
     */
    private static void copyRich(JSONObject dst, JSONObject src) {
        String[] keys = {"categories", "tolerance", "addictionPotential", "toxicities",
                "effectsSummary", "generalRisks", "saferUse", "interactions", "roas",
                "ai_generated", "review_status", "reviewer", "review_date", "pw_url"};
        for (String k : keys) {
            try { if (src.has(k)) dst.put(k, src.get(k)); } catch (Exception ignored) {}
        }
    }

    /** interactions(행 기반: interacts_with + risk→등급) → {dangerous, unsafe, uncertain} */
    private static JSONObject interactions(List<CargoRow> inters) {
        // risk exactly 위험 goes to dangerous and exactly 주의 to unsafe; anything else, including
        // null, goes to uncertain. risk is compared uncleaned. Each entry is the target plus " —
        // note" when a note exists, and rows without a target are dropped.
        JSONObject o = new JSONObject();
        JSONArray dang = new JSONArray(), unsafe = new JSONArray(), unc = new JSONArray();
        if (inters != null) {
            try {
                for (CargoRow r : inters) {
                    String target = clean(fieldValue(r, "interacts_with"));
                    if (target == null || target.isEmpty()) continue;
                    String note = clean(fieldValue(r, "note"));
                    String entry = (note == null || note.isEmpty()) ? target : target + " — " + note;
                    String risk = fieldValue(r, "risk");
                    if ("위험".equals(risk)) dang.put(entry);
                    else if ("주의".equals(risk)) unsafe.put(entry);
                    else unc.put(entry); // 그 외 값·없음은 uncertain
                }
            } catch (Exception ignored) {}
        }
        try {
            o.put("dangerous", dang);
            o.put("unsafe", unsafe);
            o.put("uncertain", unc);
        } catch (Exception ignored) {}
        return o;
    }

    /** route_dosage 행들 → roas 배열. 수치 dose + duration 만. */
    private static JSONArray roas(List<CargoRow> routes) {
        // Builds one route object for each row, named by mapRoute, with numeric dose keys and
        // duration phases. A null list gives an empty array.
        JSONArray arr = new JSONArray();
        if (routes == null) return arr;
        try {
            for (CargoRow r : routes) {
                JSONObject ro = new JSONObject();
                ro.put("name", mapRoute(fieldValue(r, "route_key"), fieldValue(r, "route")));

                JSONObject dose = new JSONObject();
                String light = fieldValue(r, "dose_light_min");
                // The light minimum falls back to dose_threshold when dose_light_min is missing.
                if (light == null || light.isEmpty()) light = fieldValue(r, "dose_threshold");
                putNum(dose, "lightMin", light);
                putNum(dose, "lightMax", fieldValue(r, "dose_light_max"));
                putNum(dose, "commonMin", fieldValue(r, "dose_common_min"));
                putNum(dose, "commonMax", fieldValue(r, "dose_common_max"));
                putNum(dose, "strongMin", fieldValue(r, "dose_strong_min"));
                putNum(dose, "strongMax", fieldValue(r, "dose_strong_max"));
                putNum(dose, "heavyMin", fieldValue(r, "dose_heavy_min"));
                putNum(dose, "heavyMax", fieldValue(r, "dose_heavy_max"));
                String du = fieldValue(r, "dose_units");
                if (du != null && !du.isEmpty()) dose.put("units", du);
                // dose is attached only with more than one key, so a single number with no units
                // is dropped, while a number plus units is kept.
                if (dose.length() > 1) ro.put("dose", dose);

                JSONObject dur = new JSONObject();
                addPhase(dur, "onset", fieldValue(r, "onset_min"), fieldValue(r, "onset_max"), fieldValue(r, "onset_units"));
                addPhase(dur, "comeup", fieldValue(r, "comeup_min"), fieldValue(r, "comeup_max"), fieldValue(r, "comeup_units"));
                addPhase(dur, "peak", fieldValue(r, "peak_min"), fieldValue(r, "peak_max"), fieldValue(r, "peak_units"));
                addPhase(dur, "offset", fieldValue(r, "offset_min"), fieldValue(r, "offset_max"), fieldValue(r, "offset_units"));
                addPhase(dur, "total", fieldValue(r, "total_min"), fieldValue(r, "total_max"), fieldValue(r, "total_units"));
                if (dur.length() > 0) ro.put("duration", dur);

                if (ro.length() > 1) arr.put(ro); // name 외에 내용이 있을 때만
            }
        } catch (Exception ignored) {}
        return arr;
    }

    /**
     * Adds {min, max, units} under key when any part is present. Example: onset 20, 40, "분" gives
     * onset {min 20.0, max 40.0, units minutes}.
     */
    private static void addPhase(JSONObject dur, String key, String min, String max, String units) {
        try {
            JSONObject t = new JSONObject();
            putNum(t, "min", min);
            putNum(t, "max", max);
            String u = mapDurationUnit(units);
            if (u != null && !u.isEmpty()) t.put("units", u);
            if (t.length() > 0) dur.put(key, t);
        } catch (Exception ignored) {}
    }

    /**
     * Builds the substance summary: base text, classification, withdrawal and legal lines, then a
     * fixed review block labelled by aiLabel and reviewLabel, and a closing caution. The review
     * block is always added, so the result is never empty. A date appears only inside the
     * reviewer's parentheses, so a date without a reviewer is omitted.
     */
    private static String summaryWithReview(CargoRow s) {
        String base = clean(fieldValue(s, "summary"));
        String ai = fieldValue(s, "ai_generated");
        String status = fieldValue(s, "review_status");
        String reviewer = fieldValue(s, "reviewer");
        String date = fieldValue(s, "review_date");
        StringBuilder sb = new StringBuilder();
        if (base != null && !base.isEmpty()) sb.append(base).append('\n');
        // Psychoactive, group and chemical classes are comma-joined, with blanks skipped.
        String cls = join(join(fieldValue(s, "class_psychoactive"), fieldValue(s, "class_group")),
                fieldValue(s, "class_chemical"));
        if (cls != null && !cls.isEmpty()) sb.append("\n분류: ").append(clean(cls));
        String withdrawal = clean(fieldValue(s, "withdrawal"));
        if (withdrawal != null && !withdrawal.isEmpty()) sb.append("\n금단: ").append(withdrawal);
        String legal = clean(fieldValue(s, "legal_status"));
        if (legal != null && !legal.isEmpty()) sb.append("\n법적 지위: ").append(legal);
        sb.append("\n\n── menhera.network 검토 정보 ──\n");
        sb.append("AI 작성: ").append(aiLabel(ai)).append('\n');
        sb.append("사람 검토: ").append(reviewLabel(status));
        if (reviewer != null && !reviewer.isEmpty()) {
            sb.append(" (").append(clean(reviewer));
            if (date != null && !date.isEmpty()) sb.append(", ").append(clean(date));
            sb.append(')');
        }
        sb.append("\n※ menhera.network 자료는 정식 데이터가 아니므로 검증·참고용으로 사용하세요.");
        return sb.toString().trim();
    }

    /**
     * Strips MediaWiki markup: quote runs, piped links down to their label, plain links down to
     * their target, templates and HTML tags; then decodes five entities and trims. Example:
     * "[[LSD|리세르그산]] ''x''" becomes "리세르그산 x".
     */
    private static String clean(String s) {
        if (s == null) return null;
        return s.replace("'''", "").replace("''", "")
                .replaceAll("\\[\\[([^\\]|]*)\\|([^\\]]*)\\]\\]", "$2")
                .replaceAll("\\[\\[([^\\]]*)\\]\\]", "$1")
                .replaceAll("\\{\\{[^}]*\\}\\}", "")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .trim();
    }

    /**
     * Tests run on the lower-cased value in order. 미사용 comes first so the 사용 test cannot claim it.
     * Then yes or true, or any value containing 예, 사용, 1 or ai, means AI used; explicit negatives
     * follow, and other text is returned as given. Example: "no" gives 아님.
     */
    private static String aiLabel(String ai) {
        if (ai == null || ai.isEmpty()) return "미표기";
        String v = ai.trim().toLowerCase(Locale.ROOT);
        if (v.contains("미사용")) return "아님";
        if (v.equals("yes") || v.equals("true") || v.contains("예") || v.contains("사용") || v.contains("1") || v.contains("ai")) return "AI 사용";
        if (v.equals("no") || v.equals("false") || v.contains("아니") || v.contains("미사용") || v.equals("0")) return "아님";
        return ai.trim(); // 그 외 값은 원문 그대로
    }

    /** review_status 원문 → 사람이 읽는 라벨. 대기면 '미검토', 그 외 검토 의미는 '검토 완료',
     *  매칭 안 되면 원문 그대로. 영어/한글 모두 처리. */
    private static String reviewLabel(String status) {
        if (status == null || status.isEmpty()) return "미검토";
        String s = status.trim();
        // Pending terms are tested first because 미검토 contains 검토 and "unreviewed" contains
        // "review"; swapping these two lines would label them as reviewed.
        if (s.contains("미검토") || s.contains("대기") || s.contains("pending") || s.contains("unreview")) return "미검토";
        if (s.contains("검토") || s.contains("승인") || s.contains("완료") || s.contains("approv") || s.contains("review")) return "검토 완료";
        return s; // 알 수 없는 값은 원문 유지
    }

    /**
     * Maps unit text to seconds, minutes, hours or days by substring, in that order; "시간" gives
     * hours. Unknown text is lower-cased and kept, and null stays null, so addPhase omits units.
     */
    private static String mapDurationUnit(String u) {
        if (u == null) return null;
        String v = u.trim();
        if (v.contains("초") || v.contains("sec") || v.contains("seconds")) return "seconds";
        if (v.contains("분") || v.contains("min")) return "minutes";
        if (v.contains("시간") || v.contains("시") || v.contains("hour") || v.contains("hr")) return "hours";
        if (v.contains("일") || v.contains("day")) return "days";
        return v.toLowerCase(Locale.ROOT);
    }

    /**
     * Splits the joined class text on comma, middle dot, slash, pipe and parentheses. A token is
     * used directly when it is an app category after lower-casing and turning spaces into hyphens;
     * otherwise it goes through categoryFromKorean. Example: "Research chemical (환각제)" gives
     * research-chemical and psychedelic. Duplicates are dropped, and an empty result becomes
     * common.
     */
    private static JSONArray categories(CargoRow s) {
        JSONArray arr = new JSONArray();
        String cls = join(join(fieldValue(s, "class_psychoactive"), fieldValue(s, "class_group")),
                fieldValue(s, "class_chemical"));
        Set<String> seen = new HashSet<>();
        if (cls != null) {
            for (String t : cls.split("[,\\u00b7/|()]")) {
                String tok = t.trim();
                if (tok.isEmpty()) continue;
                String app = tok.toLowerCase(Locale.ROOT).replace(' ', '-');
                if (APP_CATEGORIES.contains(app)) {
                    if (seen.add(app)) arr.put(app);
                } else {
                    // 한글 토큰 → 앱 categories 값
                    String m = categoryFromKorean(tok);
                    if (m != null && seen.add(m)) arr.put(m);
                }
            }
        }
        if (arr.length() == 0) arr.put("common");
        return arr;
    }

    /**
     * 제품 분류: 구성 성분(substances)의 분류를 모으고,
     * products 의 rx_status(일반/전문) → otc/prescription 을 더한다.
     */
    private static JSONArray productCategories(JSONArray subNames, Map<String, CargoRow> subByName,
                                               String rxStatus) {
        // Unions, in insertion order, the categories of the named ingredients that have a
        // substances row, then adds otc for 일반 and prescription for 전문; both can be added. An
        // ingredient without classes contributes common, so common can sit beside other values.
        JSONArray arr = new JSONArray();
        Set<String> set = new LinkedHashSet<>();
        // substances class_* 수집
        if (subNames != null) {
            for (int i = 0; i < subNames.length(); i++) {
                String nm = subNames.optString(i, "");
                if (nm.isEmpty()) continue;
                CargoRow s = subByName.get(nm);
                if (s == null) continue;
                JSONArray cats = categories(s);
                for (int j = 0; j < cats.length(); j++) {
                    String c = cats.optString(j, "");
                    if (!c.isEmpty()) set.add(c);
                }
            }
        }
        // 일반/전문 의약품 구분
        if (rxStatus != null) {
            if (rxStatus.contains("일반")) set.add("otc");
            if (rxStatus.contains("전문")) set.add("prescription");
        }
        if (set.isEmpty()) set.add("common");
        for (String c : set) arr.put(c);
        return arr;
    }

    /** class_* 의 한글 토큰 → 앱 categories 값. 미매칭은 null(제외). */
    private static String categoryFromKorean(String t) {
        // The first matching substring wins, in the listed order. Example: "진정 최면제" gives
        // hypnotic, because 최면 is tested before 진정.
        if (t.contains("해리") || t.contains("디소시")) return "dissociative";
        if (t.contains("벤조")) return "benzodiazepine";
        if (t.contains("섬망") || t.contains("델리리")) return "deliriant";
        if (t.contains("오피오") || t.contains("마약성")) return "opioid";
        if (t.contains("환각") || t.contains("사이키")) return "psychedelic";
        if (t.contains("엔택토") || t.contains("공감")) return "entactogen";
        if (t.contains("카나비") || t.contains("대마")) return "cannabinoid";
        if (t.contains("항우울")) return "antidepressant";
        if (t.contains("항정신")) return "antipsychotic";
        if (t.contains("바르비")) return "barbiturate";
        if (t.contains("최면") || t.contains("수면")) return "hypnotic";
        if (t.contains("누트로") || t.contains("인지")) return "nootropic";
        if (t.contains("가바펜티노이드") || t.contains("억제") || t.contains("진정")) return "depressant";
        if (t.contains("자극") || t.contains("흥분")) return "stimulant";
        return null;
    }

    /** route_key → 앱 roas name(11종). */
    private static String mapRoute(String key, String routeText) {
        // Keys are upper-cased and matched by substring; exact IV and IM are accepted as
        // abbreviations. Any other key that is an app route after lower-casing is returned as is.
        // Otherwise the Korean route text decides, defaulting to oral; for example, a null key
        // with text "설하" gives sublingual.
        String k = key == null ? "" : key.toUpperCase(Locale.ROOT);
        if (k.contains("INSUFFL")) return "insufflated";
        if (k.contains("INTRAVENOUS") || k.equals("IV")) return "intravenous";
        if (k.contains("INTRAMUSCULAR") || k.equals("IM")) return "intramuscular";
        if (k.contains("SUBCUTANEOUS")) return "subcutaneous";
        if (k.contains("ORAL")) return "oral";
        if (k.contains("SMOK")) return "smoked";
        if (k.contains("INHAL")) return "inhaled";
        if (k.contains("RECTAL")) return "rectal";
        if (k.contains("SUBLINGUAL")) return "sublingual";
        if (k.contains("TRANSDERMAL")) return "transdermal";
        if (k.contains("BUCCAL")) return "buccal";
        // route_key가 앱 값과 정확히 일치하면 그대로
        String lower = k.toLowerCase(Locale.ROOT);
        if (APP_ROUTES.contains(lower)) return lower;
        // 한글 route 텍스트 fallback
        return mapProductRoute(routeText);
    }

    // ---------------- 제품(자체 형식) ----------------

    /** 한글 경로 텍스트 → 앱 roas name. 패치 등 외용=transdermal, 미매칭은 oral. */
    private static String mapProductRoute(String route) {
        // Substring tests in order, so "정맥주사" gives intravenous before the later 주사 test can map
        // it to intramuscular. Null or unmatched text defaults to oral.
        if (route == null) return "oral";
        String r = route.trim();
        if (r.contains("경구") || r.contains("구강")) return "oral";
        if (r.contains("설하")) return "sublingual";
        if (r.contains("흡입")) return "inhaled";
        if (r.contains("비강") || r.contains("코")) return "insufflated";
        if (r.contains("직장") || r.contains("관장")) return "rectal";
        if (r.contains("피하")) return "subcutaneous";
        if (r.contains("정맥")) return "intravenous";
        if (r.contains("근육")) return "intramuscular";
        if (r.contains("경피") || r.contains("도포") || r.contains("국소") || r.contains("외용")) return "transdermal";
        if (r.contains("주사")) return "intramuscular";
        return "oral";
    }

    /**
     * 제품 JSON — products 행 + ingredients(성분) 행으로 생성한다.
     *  - dosageRemark: dosage_form/route/rx_status/country 와 status/composition_type/product_code 를 " · "로 잇는다.
     *  - components: 성분마다 "성분명 - 함량 (역할)\nurl" 한 줄. 성분명은 commonNames 에도 더한다.
     *  - 주성분(role 주성분/유효/메인, 없으면 첫 성분)이 substances 에 있으면 그 물질의 풍부한 필드를 복사한다.
     *  - roas 의 dose 는 toUnitDoses 로 복용 단위 수로 환산한다.
     */
    private static JSONObject buildProduct(CargoRow p, List<CargoRow> comps,
                                           Map<String, CargoRow> subByName, Map<String, List<CargoRow>> routesByOwner,
                                           Map<String, List<CargoRow>> interactsByOwner, String baseUrl) {
        String name = fieldValue(p, "name_ko");
        if (name == null || name.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject();
            o.put("name", name);

            // commonNames starts with the English name and the manufacturer; ingredient names are
            // appended below when there are components.
            JSONArray common = new JSONArray();
            String en = fieldValue(p, "name_en");
            if (en != null && !en.isEmpty()) common.put(en);
            String mfr = fieldValue(p, "manufacturer");
            if (mfr != null && !mfr.isEmpty()) common.put(mfr);
            o.put("commonNames", common);

            o.put("url", baseUrl + "/wiki/" + encodePath(name));
            o.put("source", "menhera");
            o.put("isApproved", true);

            // Placeholder, replaced by productCategories further down.
            JSONArray cats = new JSONArray();
            cats.put("common");
            o.put("categories", cats);

            // Product summaries are stored uncleaned, unlike substance summaries.
            putIf(o, "summary", fieldValue(p, "summary"));

            // dosageRemark: 제형 · 경로 · 구분 · 국가 + 추가 메타 칸(비어있으면 생략)
            String form = fieldValue(p, "dosage_form");
            String route = fieldValue(p, "route");
            String rx = fieldValue(p, "rx_status");
            String country = fieldValue(p, "country");
            // Example: form "정제", route "경구", rx "전문" gives "정제 · 경구 · 전문"; empty parts are
            // skipped without leaving an extra separator.
            StringBuilder meta = new StringBuilder();
            if (form != null && !form.isEmpty()) meta.append(form);
            if (route != null && !route.isEmpty()) { if (meta.length() > 0) meta.append(" · "); meta.append(route); }
            if (rx != null && !rx.isEmpty()) { if (meta.length() > 0) meta.append(" · "); meta.append(rx); }
            if (country != null && !country.isEmpty()) { if (meta.length() > 0) meta.append(" · "); meta.append(country); }
            appendRemark(meta, fieldValue(p, "status"));
            appendRemark(meta, fieldValue(p, "composition_type"));
            appendRemark(meta, fieldValue(p, "product_code"));
            putIf(o, "dosageRemark", meta.toString());

            // ingredients → components. main = role 주성분/유효/메인인 첫 성분
            JSONArray componentArr = new JSONArray();
            JSONArray subNames = new JSONArray();
            JSONArray mainNames = new JSONArray();
            String main = null;
            // Each named ingredient gives a component line such as "A - 500mg (주성분)" followed by
            // its wiki link. Ingredients with no role also go into mainNames for categories, while
            // main takes only the first explicit main role.
            if (comps != null) {
                for (CargoRow ing : comps) {
                    String subName = clean(fieldValue(ing, "substance"));
                    String role = clean(fieldValue(ing, "role"));
                    if (subName == null || subName.isEmpty()) continue;
                    // "성분명 - 함량 (역할)\nurl" 한 줄을 components 배열에 넣음.
                    String comp = subName;
                    String strength = strengthOf(ing);
                    if (strength != null && !strength.isEmpty()) comp += " - " + strength;
                    if (role != null && !role.isEmpty()) comp += " (" + role + ")";
                    comp += "\n" + baseUrl + "/wiki/" + encodePath(subName);
                    componentArr.put(comp);
                    subNames.put(subName);
                    // 분류 수집 대상: role 이 없거나 주성분/유효/메인인 성분
                    if (role == null || role.contains("주성분") || role.contains("유효") || role.contains("메인")) {
                        mainNames.put(subName);
                    }
                    if (main == null && role != null
                            && (role.contains("주성분") || role.contains("유효") || role.contains("메인"))) {
                        main = subName;
                    }
                }
            }
            if (componentArr.length() > 0) {
                o.put("components", componentArr);
                // Ingredient names are appended only when at least one component was built.
                for (int i = 0; i < subNames.length(); i++) common.put(subNames.optString(i, ""));
                o.put("commonNames", common);
            }

            // 성분별 정보(분류/이상반응/과량/의존)를 summary 에 덧붙임
            StringBuilder sheet = new StringBuilder();
            // Info-sheet lines are built for every ingredient and appended to summary after a
            // blank line.
            if (comps != null) {
                for (CargoRow ing : comps) {
                    String subName = clean(fieldValue(ing, "substance"));
                    appendInfo(sheet, subName, "약리 분류", clean(fieldValue(ing, "pharm_class")));
                    appendInfo(sheet, subName, "이상반응", clean(fieldValue(ing, "adverse_effects")));
                    appendInfo(sheet, subName, "과량 위험", clean(fieldValue(ing, "overdose_risks")));
                    appendInfo(sheet, subName, "의존 위험", clean(fieldValue(ing, "dependence_risk")));
                }
            }
            if (sheet.length() > 0) {
                String existing = o.optString("summary", "");
                o.put("summary", (existing.isEmpty() ? "" : existing + "\n\n") + sheet.toString().trim());
            }

            // 주성분이 없으면 첫 성분을 본체 물질로
            if (main == null && subNames.length() > 0) main = subNames.optString(0, null);
            if (main != null) o.put("_main", main); // 리뷰 매핑용 내부 필드(sync 에서 제거)
            // Borrowing happens only when the main ingredient has a substances row. The product's
            // own route_dosage rows, keyed by product name, take priority over the substance's,
            // while interactions always come from the substance.
            if (main != null && subByName.containsKey(main)) {
                // 제품 자체의 route_dosage 가 없으면 본체 물질의 것을 사용
                List<CargoRow> ownRoutes = routesByOwner.get(name);
                List<CargoRow> useRoutes = (ownRoutes == null || ownRoutes.isEmpty()) ? routesByOwner.get(main) : ownRoutes;
                JSONObject rich = buildSubstance(subByName.get(main), useRoutes, interactsByOwner.get(main), baseUrl);
                if (rich != null) copyRich(o, rich);
            }
            // 본체 물질 행이 없어도 제품 자체의 route_dosage 는 쓴다
            if (!o.has("roas") && routesByOwner.get(name) != null) o.put("roas", roas(routesByOwner.get(name)));

            // mainNames is empty here only when every ingredient has a non-main role; then all
            // ingredients feed the categories.
            if (mainNames.length() == 0 && subNames.length() > 0) {
                for (int i = 0; i < subNames.length(); i++) mainNames.put(subNames.optString(i, ""));
            }
            o.put("categories", productCategories(mainNames, subByName, rx));

            // The ingredient list becomes the last summary line, for example "성분: A, B".
            if (subNames.length() > 0) {
                StringBuilder ingLine = new StringBuilder("성분: ");
                for (int i = 0; i < subNames.length(); i++) {
                    if (i > 0) ingLine.append(", ");
                    ingLine.append(subNames.optString(i, ""));
                }
                String existing = o.optString("summary", "");
                o.put("summary", (existing.isEmpty() ? "" : existing + "\n") + ingLine);
            }

            // roas 가 없으면 제품 route 로 이름만 있는 roas 하나
            if (!o.has("roas") && route != null && !route.isEmpty()) {
                JSONObject ro = new JSONObject();
                ro.put("name", mapProductRoute(route));
                JSONArray roArr = new JSONArray();
                roArr.put(ro);
                o.put("roas", roArr);
            }

            // Runs last, so it sees roas from whichever source filled it; a name-only roas has no
            // dose and is left alone.
            toUnitDoses(o, comps, form);
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * '+' is removed before parsing, so "10+" stores 10.0; unparsable text leaves the key absent
     * instead of failing the row.
     */
    private static void putNum(JSONObject o, String key, String v) {
        try {
            if (v == null || v.isEmpty()) return;
            o.put(key, Double.parseDouble(v.trim().replace("+", "")));
        } catch (Exception ignored) {}
    }

    // ---------------- 공통 유틸 ----------------

    private static Map<String, List<CargoRow>> group(QueryResult qr, String ownerKey) {
        // Rows with no owner value are dropped; each list keeps query order.
        Map<String, List<CargoRow>> m = new HashMap<>();
        for (CargoRow r : qr.rows) {
            String owner = fieldValue(r, ownerKey);
            if (owner == null) continue;
            List<CargoRow> list = m.get(owner);
            if (list == null) { list = new ArrayList<>(); m.put(owner, list); }
            list.add(r);
        }
        return m;
    }

    /**
     * Uses the same separators as categories, minus parentheses; duplicates are removed
     * case-sensitively, keeping first-seen order.
     */
    private static JSONArray splitList(String s) {
        JSONArray arr = new JSONArray();
        if (s == null || s.trim().isEmpty()) return arr;
        Set<String> seen = new HashSet<>();
        for (String t : s.split("[,\\u00b7/|]")) {
            String tok = t.trim();
            if (!tok.isEmpty() && seen.add(tok)) arr.put(tok);
        }
        return arr;
    }

    private static String joinNames(List<String> names) {
        // Joins with ", "; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(n);
        }
        return sb.toString();
    }

    private static String join(String a, String b) {
        // Comma-joins two values, returning the other one when either is blank; when both are
        // blank, b is returned as is, which may be null.
        if (a == null || a.trim().isEmpty()) return b;
        if (b == null || b.trim().isEmpty()) return a;
        return a + "," + b;
    }

    /** 행의 필드 값(공백 정리 후 디코드). 없거나 "null"이면 null. */
    private static String fieldValue(CargoRow row, String name) {
        String raw = MenheraApi.field(row, name);
        // The literal text "null" is treated the same as an absent field; other values are trimmed
        // before MenheraApi.decode.
        if (raw == null || "null".equals(raw)) return null;
        return MenheraApi.decode(raw.trim());
    }

    private static String encodePath(String name) {
        try {
            // URLEncoder produces form encoding, which turns spaces into '+'; swapping '+' for %20
            // gives a path segment. A literal '+' in the name is already %2B, so it survives.
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return name;
        }
    }

    private static void putIf(JSONObject o, String key, String value) {
        try {
            // Null and empty values are skipped, so optional fields stay absent from the JSON.
            if (value != null && !value.isEmpty()) o.put(key, value);
        } catch (Exception ignored) {}
    }

}
