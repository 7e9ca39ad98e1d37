/*
 * Persists JSON values through native storage keyed by namespace and key, writing them as JSON
 * text and parsing that text back on read. getValue returns null when the stored text fails to
 * parse.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

class LocalState implements ILocalState {
    @Override
    public void saveValue(String nameSpace, String key, JsonValue value) {
        // value must not be null, since toString is called on it.
        saveValueJni(nameSpace, key, value.toString());
    }
    
    @Override
    public JsonValue getValue(String nameSpace, String key) {
        String json = getValueJni(nameSpace, key);
        JsonValue ret = null;
        try {
            ret = JsonValue.readFrom(json);
        } catch (ParseException e) { }
        return ret;
    }
    
    private native void saveValueJni(String nameSpace, String key, String json);
    private native String getValueJni(String nameSpace, String key);
}
