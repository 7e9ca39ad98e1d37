// Stand-in for the native engine (see Engine.java): the UI-state store, one value by key.
package com.obtenix.stub.engine;

import com.obtenix.android.dgn.AbstractUiStateManager;
import com.eclipsesource.json.Json;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = AbstractUiStateManager.class, isInAndroidSdk = false)
public class ShadowAbstractUiStateManager
{
    static final Map<String, Object> s_values = new ConcurrentHashMap<String, Object>();
    /** Keys registered by AbstractUiStateChangesListener, with how many listeners hold each. */
    static final Map<String, Integer> s_registered = new ConcurrentHashMap<String, Integer>();

    @SuppressWarnings("unchecked")
    private static <T> T get(String key, T defaultValue)
    {
        Object value = s_values.get(key);
        return value == null ? defaultValue : (T) value;
    }

    private static void set(String key, Object value)
    {
        Engine.record("UiState.set", key, value);
        if (value == null)
            s_values.remove(key);
        else
            s_values.put(key, value);
        if (s_registered.containsKey(key))
            Engine.sendToUi("MobileDgn.Message.AbstractUiStateChanged", Json.value(key));
    }

    @Implementation protected boolean getValueBoolJni(String key, boolean value) { return get(key, value); }
    @Implementation protected void setValueBoolJni(String key, boolean value) { set(key, value); }
    @Implementation protected void toggleValueBoolJni(String key) { set(key, !get(key, false)); }
    @Implementation protected int getValueIntJni(String key, int value) { return get(key, value); }
    @Implementation protected void setValueIntJni(String key, int value) { set(key, value); }
    @Implementation protected long getValueLongJni(String key, long value) { return get(key, value); }
    @Implementation protected void setValueLongJni(String key, long value) { set(key, value); }
    @Implementation protected double getValueDoubleJni(String key, double value) { return get(key, value); }
    @Implementation protected void setValueDoubleJni(String key, double value) { set(key, value); }
    @Implementation protected String getValueStringJni(String key, String value) { return get(key, value); }
    @Implementation protected void setValueStringJni(String key, String value) { set(key, value); }

    /** The stored text, else the default text, else "". */
    @Implementation
    protected String getValueJsonJni(String key, String defaultValue)
    {
        String value = get(key, defaultValue);
        return value == null ? "" : value;
    }

    @Implementation protected void setValueJsonJni(String key, String value) { set(key, value); }
}
