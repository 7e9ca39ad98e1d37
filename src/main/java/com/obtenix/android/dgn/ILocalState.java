package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

/**
 * Interface for local (device-specific) state values.
 */
public interface ILocalState
{
    /**
     * Get a local state value.
     * @param namespace Key with scope for the value.
     * @param key Key for the value.
     * @return The value if present; otherwise null value.
     */
    JsonValue getValue(String namespace, String key);

    /**
     * Save a local state value.
     * @param namespace Key with scope for the value.
     * @param key Key for the value.
     * @param value The value to save.
     */
    void saveValue(String namespace, String key, JsonValue value);
}
