/*
 * Action that opens the wiki screen using ToolLauncher's stored context. It adds NEW_TASK so a
 * non-activity context can start it, does nothing when the context is null, and always returns
 * NoValue.INSTANCE.
 */
package com.cybenex.menhera;

import android.content.Context;
import android.content.Intent;

import com.isaakhanimann.journal.ota.ToolLauncher;

import unnamed.Action;
import unnamed.NoValue;

public final class OpenMenheraLambda implements Action {
    @Override
    public final Object call() {
        Context ctx = ToolLauncher.context;
        if (ctx == null) return NoValue.INSTANCE;
        Intent intent = new Intent(ctx, MenheraWikiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        return NoValue.INSTANCE;
    }
}
