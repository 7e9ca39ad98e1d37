package com.obtenix.android.dgn;

import android.util.SparseArray;

import com.obtenix.android.dgn.sqlite.DgnSchema;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.EnumSet;

/**
 * Base class for DgnProjectConnection which is the class that ultimately gives access to a project. This class exists
 * to specify project-independent methods that can be invoked.
 */
public class ECDbConnection implements DgnSchema
{
    private static final String MESSAGE_GetValueResponse  = "MobileDgn.Message.GetValueResponse";

    /**
     * The int codes, not the constant names, are what executeDgnDbOperation sends to native code.
     */
    private enum DgnDbOperation
    {
        EXECUTE_SQL(0),
        SAVE_VALUE(1),
        GET_VALUE(2);

        private final int                                              m_value;
        private static final SparseArray<DgnDbOperation>               m_values = new SparseArray<DgnDbOperation>(3);

        /**
         * Enum constants are constructed before this block runs, so EnumSet.allOf sees all three.
         * A repeated code would overwrite the earlier entry.
         */
        static
            {
            // Initialize map of values
            for (DgnDbOperation e : EnumSet.allOf(DgnDbOperation.class))
                {
                m_values.put(e.getValue(), e);
                }
            }

        DgnDbOperation(int value)
            {
            m_value = value;
            }

        public int getValue()
            {
            return m_value;
            }
    }

    private String m_connectionId;

    /**
     * ECDbConnection constructor.
     *
     */
    ECDbConnection(String connectionId)
        {
        // This id is passed to native code with every operation, commit and abandon.
        m_connectionId = connectionId;
        }

    /**
     * Gets the unique connection id for the connection instance
     * 
     * @return This connection's identifier
     */
    public String getConnectionId()
        {
        return m_connectionId;
        }

    /**
     * Generates the JSON representation of the arguments to be used in a save value operation.
     * 
     * @param                   propertySpec Closure in that specifies the set of properties to be saved along with other context relevant to the operation
     * 
     * @param         value Value to be saved
     * 
     * @return                  JSON object
     */
    public static JsonObject getSaveValueOptions(PropertySpec propertySpec, JsonValue value)
        {
        // Save options are the property spec serialized with asJSON(true) plus a "value" member.
        // Get options use asJSON(false) and have no value.
        JsonObject options = propertySpec.asJSON(true);
        try
            {
            options.add("value", value);
            }
        catch (Exception e)
            {
            // On failure, the options are still returned without "value", and saveValue sends them
            // anyway.
            MobileDgn.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
            }

        return options; 
        }

    /**
     * Saves a value to designated storage.
     * 
     * @param                   propertySpec Closure in that specifies the set of properties to be saved along with other context relevant to the operation
     * 
     * @param                   value Value to be saved
     */
    public void saveValue(PropertySpec propertySpec, JsonValue value)
        {
        JsonObject options = getSaveValueOptions (propertySpec, value);
        saveValue(options);
        }

    /**
     * Saves a value to designated storage.
     * 
     * @param options JSON object that describes the value to be saved
     *
     */
    public void saveValue(JsonObject options)
        {
        executeDgnDbOperation(DgnDbOperation.SAVE_VALUE, options);
        }

    /**
     * Generates the JSON representation of the arguments to be used in a get value operation.
     * 
     * @param  propertySpec Closure in that specifies the set of properties to be retrieved along with other context relevant to the operation
     * 
     * @return                  JSON object
     */
    public static JsonObject getGetValueOptions(PropertySpec propertySpec)
        {
        return propertySpec.asJSON(false); 
        }

    /**
     * Retrieves a value from designated storage.
     * 
     * @param propertySpec Closure in that specifies the set of properties to be retrieved along with other context relevant to the operation
     * 
     * @param               delegate       Response delegate which will be called with the retrieved value
     */
    public void getValue(PropertySpec propertySpec, AsyncResponseDelegate delegate)
        {
        JsonObject options = getGetValueOptions (propertySpec);
        getValue(options, delegate);
        }

    /**
     * Retrieves a value from designated storage.
     * 
     * @param options JSON object that describes the value to be retrieved
     *
     * @param               delegate       Response delegate which will be called with the retrieved value
     */
    public void getValue(JsonObject options, AsyncResponseDelegate delegate)
        {
        // The delegate is registered before the operation runs, so the GetValueResponse finds it
        // in place.
        MobileDgn.registerResponseDelegate(MESSAGE_GetValueResponse, delegate);
        executeDgnDbOperation(DgnDbOperation.GET_VALUE, options);
        }

    public static JsonObject getExecuteSqlOptions(String sql)
        {
        JsonObject options = new JsonObject();
        try
            {
            options.add("sql", sql);
            }
        catch (Exception e)
            {
            // On failure, the options are returned without "sql", and executeSql sends them as
            // they are.
            MobileDgn.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
            }

        return options; 
        }

    /**
     * Executes a SQL statement on the DgnDb connection.
     * 
     * @param sql SQL string to be executed
     */
    public void executeSql (String sql)
        {
        JsonObject options = getExecuteSqlOptions(sql);

        executeSql (options);
        }

    /**
     * 
     * Executes a SQL statement on the DgnDb connection.
     * 
     * @param options JSON object that describes the SQL statment to be run
     */
    public void executeSql(JsonObject options)
        {
        executeDgnDbOperation(DgnDbOperation.EXECUTE_SQL, options);
        }

    /**
     * Commit the changes made in this transaction
     */
    public void saveChanges()
        {
        // Commits only on this instance's connection id; for DgnProjectConnection that id is "*".
        saveChanges(m_connectionId);
        }

    /**
     * Reverse the changes made in this transaction
     */
    public void abandonChanges()
        {
        abandonChanges(m_connectionId);
        }

    private void executeDgnDbOperation(DgnDbOperation op, JsonObject options)
        {
        // The options travel as JSON text, and the operation travels as its int code.
        executeDgnDbOperation(m_connectionId, op.getValue(), options.toString());
        }

    private native void executeDgnDbOperation(String connectionId, int op, String options);

    private native void saveChanges(String connectionId);

    private native void abandonChanges(String connectionId);
}
