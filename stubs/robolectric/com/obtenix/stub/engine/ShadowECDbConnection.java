// Stand-in for the native engine (see Engine.java): the project database. SQL runs on the bound project file
// opened as an SQLite database; saved values are kept in memory, pending until saveChanges.
package com.obtenix.stub.engine;

import android.database.sqlite.SQLiteDatabase;

import com.obtenix.android.dgn.ECDbConnection;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(value = ECDbConnection.class, isInAndroidSdk = false)
public class ShadowECDbConnection
{
    static final Map<String, JsonValue> s_saved = new HashMap<String, JsonValue>();
    static final Map<String, JsonValue> s_pending = new HashMap<String, JsonValue>();

    private static String key(JsonObject options)
    {
        return options.get("nameSpace").asString() + "/" + options.get("name").asString();
    }

    @Implementation
    protected void executeDgnDbOperation(String connectionId, int op, String optionsText)
    {
        Engine.record("ECDb.operation", connectionId, op, optionsText);
        JsonObject options = JsonObject.readFrom(optionsText);
        switch (op)
        {
            case 0:
                SQLiteDatabase db = SQLiteDatabase.openDatabase(ShadowMobileDgn.s_projectPath, null, SQLiteDatabase.OPEN_READWRITE);
                try
                {
                    db.execSQL(options.get("sql").asString());
                }
                finally
                {
                    db.close();
                }
                break;
            case 1:
                s_pending.put(key(options), options.get("value"));
                break;
            case 2:
                String key = key(options);
                JsonValue value = s_pending.containsKey(key) ? s_pending.get(key) : s_saved.get(key);
                Engine.sendToUi("MobileDgn.Message.GetValueResponse", value == null ? JsonValue.NULL : value);
                break;
            default:
                break;
        }
    }

    @Implementation
    protected void saveChanges(String connectionId)
    {
        Engine.record("ECDb.saveChanges", connectionId);
        s_saved.putAll(s_pending);
        s_pending.clear();
    }

    @Implementation
    protected void abandonChanges(String connectionId)
    {
        Engine.record("ECDb.abandonChanges", connectionId);
        s_pending.clear();
    }
}
