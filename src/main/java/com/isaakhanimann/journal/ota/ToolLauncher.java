package com.isaakhanimann.journal.ota;

import android.content.Context;

/** Holds the application context that the journal's tool actions (OpenMenheraLambda) start from. */
public final class ToolLauncher {
    public static Context context;

    private ToolLauncher() {
    }
}
