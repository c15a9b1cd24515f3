/*
 * Process-wide cache of the wiki data read from the cache files (menhera_substances.json and
 * menhera_review.json). Whoever rewrites those files calls invalidate, so the next read loads
 * them again instead of serving the old copy.
 */
package com.cybenex.menhera;

import org.json.JSONArray;

public final class MenheraSource {
    /** The parsed substances file, or null until it is read again. */
    private static volatile JSONArray items;

    private MenheraSource() {}

    public static void invalidate() {
        items = null;
    }
}
