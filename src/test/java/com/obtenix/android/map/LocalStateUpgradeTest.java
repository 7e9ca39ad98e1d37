package com.obtenix.android.map;

import android.content.Context;
import android.content.Intent;

import com.obtenix.android.dgn.MobileDgn;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalStateUpgradeTest
{
    /** A new process: MobileDgn initialises again, as at a cold start. */
    private static void restart() throws Exception
    {
        ReflectionHelpers.setStaticField(MobileDgn.class, "s_initialized", false);
        AppHost.startBackStage(new Intent(Intent.ACTION_MAIN), false);
    }

    @Test
    public void localStateOutlivesARestartButNotAnUpgrade() throws Exception
    {
        restart();
        MobileDgn.localState().saveValue("Test", "kept", JsonValue.TRUE);
        restart();
        assertEquals(JsonValue.TRUE, MobileDgn.localState().getValue("Test", "kept"));

        RuntimeEnvironment.getApplication().getSharedPreferences("MapMobile", Context.MODE_PRIVATE).edit()
                .putInt("last_version", BuildConfig.VERSION_CODE - 1).commit();
        restart();
        assertTrue(MobileDgn.localState().getValue("Test", "kept").isNull());
    }
}
