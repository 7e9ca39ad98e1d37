// Stand-in for the native engine (see Engine.java): local state, namespace and key to JSON text, kept in the file
// MobileDgn-LocalState.ecdb in the local-state directory so that it outlives a restart.
package com.obtenix.stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

@Implements(className = "com.obtenix.android.dgn.LocalState", isInAndroidSdk = false)
public class ShadowLocalState
{
    private static File file()
    {
        return new File(ShadowMobileDgn.s_localStateDir, "MobileDgn-LocalState.ecdb");
    }

    private static synchronized Properties load()
    {
        Properties values = new Properties();
        if (file().isFile())
        {
            try (InputStream in = new FileInputStream(file()))
            {
                values.load(in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    @Implementation
    protected synchronized void saveValueJni(String nameSpace, String key, String json)
    {
        Engine.record("LocalState.save", nameSpace, key, json);
        Properties values = load();
        values.setProperty(nameSpace + "/" + key, json);
        try (OutputStream out = new FileOutputStream(file()))
        {
            values.store(out, null);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** "null" when absent. */
    @Implementation
    protected String getValueJni(String nameSpace, String key)
    {
        return load().getProperty(nameSpace + "/" + key, "null");
    }
}
