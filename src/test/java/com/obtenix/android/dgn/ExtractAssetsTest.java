/*
 * Runs asset extraction twice against the same manifest. The first run must copy files under the
 * app's data directory, and the second must skip them while the stored hash still matches.
 */
package com.obtenix.android.dgn;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExtractAssetsTest
{
    @Test
    public void copiesTheManifestsFilesOnceForAHash()
    {
        Context context = RuntimeEnvironment.getApplication();
        File script = new File(context.getApplicationInfo().dataDir, "javascript/default.js");
        File font = new File(context.getApplicationInfo().dataDir, "javascript/assets/fonts/OpenSans-Bold.ttf");

        MobileDgn.extractAssets(context, "MapMobileAssets.manifest");
        assertTrue(script.isFile());
        // A nonzero length shows that the font's content was copied, not just that an empty file
        // was created.
        assertTrue(font.length() > 0);

        // The stored hash matches, so nothing is copied again.
        script.delete();
        MobileDgn.extractAssets(context, "MapMobileAssets.manifest");
        assertFalse(script.exists());
    }
}
