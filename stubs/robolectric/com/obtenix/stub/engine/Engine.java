// Stand-in for the native C++ engine (renderer, database, JavaScript runtime), which is not rebuilt:
// the small in-memory record of what the engine was told, and the answers a run registers for the
// JavaScript side. The Shadow* classes beside it take the place of the engine's native methods.
package com.obtenix.stub.engine;

import com.obtenix.android.dgn.MobileDgn;
import com.eclipsesource.json.JsonValue;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Engine
{
    private Engine() { }

    /** Every call the engine was given, as "Class.method arg, arg". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Every MobileDgn message handed to the JavaScript side, as "type data". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /** Every call of a JavaScript callback, as "viewId name data". */
    public static final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
    /** The scripts handed to the engine. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    /** Answers by callback name: a value, or a Function of the call's data giving the value. */
    private static final Map<String, Object> s_answers = new HashMap<String, Object>();

    public static void answer(String name, Object value)
    {
        s_answers.put(name, value);
    }

    public static void clear()
    {
        calls.clear();
        messages.clear();
        callbacks.clear();
        scripts.clear();
        s_answers.clear();
    }

    @SuppressWarnings("unchecked")
    static Object answerFor(String name, Object data)
    {
        Object answer = s_answers.get(name);
        if (answer instanceof Function)
            return ((Function<Object, Object>) answer).apply(data);
        return answer;
    }

    static void record(String method, Object... args)
    {
        StringBuilder sb = new StringBuilder(method);
        for (int i = 0; i < args.length; i++)
            sb.append(i == 0 ? " " : ", ").append(args[i] instanceof float[] ? java.util.Arrays.toString((float[]) args[i]) : args[i]);
        calls.add(sb.toString());
    }

    /** Sends a message to the UI as the engine does, as JSON text from any thread. */
    static void sendToUi(String type, JsonValue data)
    {
        ReflectionHelpers.callInstanceMethod(MobileDgn.Messages(), "SendToUi",
                ClassParameter.from(String.class, type), ClassParameter.from(String.class, data.toString()));
    }

    /** The record as text, for the start and the examples. */
    public static String report()
    {
        StringBuilder sb = new StringBuilder();
        section(sb, "engine calls", calls);
        section(sb, "messages to the JavaScript side", messages);
        section(sb, "JavaScript callbacks", callbacks);
        section(sb, "scripts", scripts);
        return sb.toString();
    }

    private static void section(StringBuilder sb, String title, List<String> lines)
    {
        sb.append("== ").append(title).append(" (").append(lines.size()).append(")\n");
        synchronized (lines)
        {
            for (String line : lines)
                sb.append("  ").append(line).append('\n');
        }
    }
}
