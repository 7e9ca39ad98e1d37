// Stand-in for the native engine (see Engine.java): the engine's work thread, which answers each Send.
package com.obtenix.stub.engine;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenix.android.dgn.CallableMessageResponse", isInAndroidSdk = false)
public class ShadowCallableMessageResponse
{
    /**
     * Answers from another thread with the request's data when it is an object, and with success
     * unless a run registered another status for the message type (Engine.answer).
     */
    @Implementation
    protected static void sendMessageToWorkThread(final String messageType, String options)
    {
        Engine.record("Send", messageType, options);
        final JsonObject request = JsonObject.readFrom(options);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                JsonValue data = request.get("__mobiledgn_message_data");
                Object status = Engine.answerFor(messageType, data);
                JsonObject response = new JsonObject()
                        .add("__mobiledgn_message_id", request.get("__mobiledgn_message_id"))
                        .add("__mobiledgn_message_response_status", status == null ? "success" : status.toString())
                        .add("__mobiledgn_message_data", data != null && data.isObject() ? data : new JsonObject());
                Engine.sendToUi("__mobiledgn_response_message", response);
            }
        }, "MobileDgnWorkThread").start();
    }
}
