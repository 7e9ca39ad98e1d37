/*
 * Starts the app from a launcher intent, through the splash screen, to the back-stage activity. It
 * then checks that the default view context's view sits inside the myLayout container and that the
 * Engine was given the default script.
 */
package com.obtenix.android.map;

import android.content.Intent;
import android.view.View;

import com.obtenix.stub.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void splashLeadsToBackStageWithDefaultViewContextAndScript() throws Exception
    {
        MapMobileBackStageActivity backStage = AppHost.startBackStage(new Intent(Intent.ACTION_MAIN), false).get();

        View contextView = backStage.getJavaScriptUiContext().getDefaultViewContext().getView();
        // The parent is compared by identity, so the view has to be attached directly to myLayout
        // and not nested deeper inside it.
        assertSame(backStage.findViewById(R.id.myLayout), contextView.getParent());
        assertTrue(Engine.scripts.contains("javascript/default.js"));
    }
}
