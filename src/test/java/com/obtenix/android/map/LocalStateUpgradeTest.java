/*
 * Checks that values saved in the local state survive a cold start of the app but are wiped when
 * the stored last version is older than the build's version code, as after an upgrade. Every read
 * follows a restart, so the values always come back through a fresh start.
 */
package com.obtenix.android.map;

import android.content.Context;
import android.content.Intent;

import com.obtenix.android.dgn.MobileDgn;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalStateUpgradeTest
{
    private static void restart() throws Exception
    {
        AppHost.coldStart(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void localStateOutlivesARestartButNotAnUpgrade() throws Exception
    {
        restart();
        MobileDgn.localState().saveValue("Test", "kept", JsonValue.TRUE);
        restart();
        assertEquals(JsonValue.TRUE, MobileDgn.localState().getValue("Test", "kept"));

        // Storing VERSION_CODE - 1 under last_version makes the next cold start see an older
        // install. commit writes synchronously, so the restart that follows already reads the
        // lowered value.
        RuntimeEnvironment.getApplication().getSharedPreferences("MapMobile", Context.MODE_PRIVATE).edit()
                .putInt("last_version", BuildConfig.VERSION_CODE - 1).commit();
        restart();
        assertTrue(MobileDgn.localState().getValue("Test", "kept").isNull());
    }
}
