/*
 * Typed front end over natively stored UI-state values, each read and written by string key. Every
 * getter hands its default to native code and returns whatever native code returns. JSON objects
 * cross the boundary as text. They are serialized with toString on the way in and parsed with
 * JsonValue.readFrom on the way out. On the way out, a JSON null becomes Java null, and unparsable
 * or non-object text falls back to the caller's default.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

public final class AbstractUiStateManager
{
    /**
     * The overload is picked by the default's static type. For example, getValue(k, 5) reaches
     * getValueIntJni, while getValue(k, 5L) reaches getValueLongJni and getValue(k, 5.0) reaches
     * getValueDoubleJni.
     */
    public boolean          getValue    (String key, boolean defaultValue)          {return getValueBoolJni (key, defaultValue); }
    public void             setValue    (String key, boolean value)                 {setValueBoolJni(key, value);}
    /**
     * The flip happens in native code; no value is read or returned on the Java side.
     */
    public void             toggle      (String key)                                {toggleValueBoolJni(key);}

    public int              getValue    (String key, int defaultValue)              {return getValueIntJni (key, defaultValue); }
    public void             setValue    (String key, int value)                     {setValueIntJni(key, value);}

    public long             getValue    (String key, long defaultValue)             {return getValueLongJni (key, defaultValue); }
    public void             setValue    (String key, long value)                    {setValueLongJni(key, value);}

    public double           getValue    (String key, double defaultValue)           {return getValueDoubleJni (key, defaultValue); }
    public void             setValue    (String key, double value)                  {setValueDoubleJni(key, value);}

    public String           getValue    (String key, String defaultValue)           {return getValueStringJni (key, defaultValue); }
    public void             setValue    (String key, String value)                  {setValueStringJni(key, value);}

    public JsonObject       getValue    (String key, JsonObject defaultValue)
    {
        // A null default crosses as a null string, not as the text "null".
        String response = getValueJsonJni (key, defaultValue != null ? defaultValue.toString() : null);
        JsonObject value;
        try
        {
            JsonValue parsed = JsonValue.readFrom(response);
            // Text "null" yields Java null rather than the default. Text such as "5" parses, but
            // asObject then throws UnsupportedOperationException, which the catch turns into the
            // default.
            value = parsed.isNull() ? null : parsed.asObject();
        }
        catch (ParseException | UnsupportedOperationException e)
        {
            // Text that fails to parse, or holds no object, gives back the caller's default
            // instead of throwing.
            value = defaultValue;
        }
        return value;
    }

    public void             setValue    (String key, JsonObject value)
    {
        String valueString = null;

        // A null object is sent as a null string, so native code receives no JSON text at all.
        if (value != null)
            valueString = value.toString();

        setValueJsonJni(key, valueString);
    }

    //================================================================================================================

    private native boolean      getValueBoolJni     (String key, boolean value);
    private native void         setValueBoolJni     (String key, boolean value);
    private native void         toggleValueBoolJni  (String key);

    private native int          getValueIntJni      (String key, int value);
    private native void         setValueIntJni      (String key, int value);

    private native long         getValueLongJni     (String key, long value);
    private native void         setValueLongJni     (String key, long value);

    private native double       getValueDoubleJni   (String key, double value);
    private native void         setValueDoubleJni   (String key, double value);

    private native String       getValueStringJni   (String key, String value);
    private native void         setValueStringJni   (String key, String value);

    /**
     * defaultValue is JSON text or null; the returned text is what getValue parses.
     */
    private native String       getValueJsonJni     (String key, String defaultValue);
    private native void         setValueJsonJni     (String key, String value);
}
