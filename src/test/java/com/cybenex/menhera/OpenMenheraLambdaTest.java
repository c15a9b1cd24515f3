/*
 * OpenMenheraLambda.call returns NoValue.INSTANCE whether or not the static ToolLauncher.context
 * is set, and it starts MenheraWikiActivity only when that context is present.
 */
package com.cybenex.menhera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.isaakhanimann.journal.ota.ToolLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.NoValue;

@RunWith(RobolectricTestRunner.class)
public class OpenMenheraLambdaTest {
    @Test
    public void opensWikiFromStoredContextOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // Because context is shared static state, the test sets it explicitly in both directions
        // and checks the null case first.
        ToolLauncher.context = null;
        assertSame(NoValue.INSTANCE, new OpenMenheraLambda().call());
        assertNull(shadowOf(app).getNextStartedActivity());
        ToolLauncher.context = app;
        assertSame(NoValue.INSTANCE, new OpenMenheraLambda().call());
        assertEquals(MenheraWikiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
