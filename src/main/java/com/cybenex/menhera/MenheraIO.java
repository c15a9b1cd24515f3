/*
 * Carries the wiki cache files (menhera_substances.json and menhera_review.json in the app's
 * files directory) as one JSON text, so the sync can move them to another device as a single
 * record. JournalSyncEngine calls both methods by reflection, by these exact names and types.
 */
package com.cybenex.menhera;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MenheraIO {
    private static final String SUBSTANCES = "menhera_substances.json";
    private static final String REVIEW = "menhera_review.json";

    private MenheraIO() {}

    /**
     * {"menhera_substances.json": "<file text>", "menhera_review.json": "<file text>"}, the
     * review key only when that file exists; null when there is no substances file or it cannot
     * be read.
     */
    public static String exportBundle(Context context) {
        try {
            File dir = context.getFilesDir();
            File subs = new File(dir, SUBSTANCES);
            if (!subs.isFile()) return null;
            JSONObject bundle = new JSONObject();
            bundle.put(SUBSTANCES, read(subs));
            File review = new File(dir, REVIEW);
            if (review.isFile()) bundle.put(REVIEW, read(review));
            return bundle.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes both files from a bundle (a bundle without review removes the local review file),
     * then invalidates MenheraSource. False, with nothing written, for a text that is not a
     * bundle or whose substances part is not a JSON array.
     */
    public static boolean importBundle(Context context, String json) {
        try {
            JSONObject bundle = new JSONObject(json);
            String subs = bundle.getString(SUBSTANCES);
            new JSONArray(subs);
            String review = bundle.optString(REVIEW, null);
            File dir = context.getFilesDir();
            write(new File(dir, SUBSTANCES), subs);
            if (review != null) write(new File(dir, REVIEW), review);
            else new File(dir, REVIEW).delete();
            MenheraSource.invalidate();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String read(File f) throws java.io.IOException {
        return MenheraOAuth.read(new FileInputStream(f));
    }

    private static void write(File f, String text) throws java.io.IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
