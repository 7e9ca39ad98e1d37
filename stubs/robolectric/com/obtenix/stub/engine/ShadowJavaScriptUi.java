// Stand-in for the native engine (see Engine.java): pointer events and integer messages to the JavaScript UI,
// recorded and answered with what a run registered ("pointerEvent", "message <id>"), else 0.
package com.obtenix.stub.engine;

import com.obtenix.android.dgn.JavaScriptUi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = JavaScriptUi.class, isInAndroidSdk = false)
public class ShadowJavaScriptUi
{
    @Implementation
    protected static int pointerEventJni(ByteBuffer ctx, int idxEvType, float xPos, float yPos, int index, int uiIdx, int identifier, float rawXPos, float rawYPos)
    {
        Engine.record("JavaScriptUi.pointerEvent", idxEvType, xPos, yPos, index, uiIdx, identifier);
        return ShadowJavaScriptUiContext.asInt(Engine.answerFor("pointerEvent", idxEvType));
    }

    @Implementation
    protected static int sendIntMessageToJsUiContextForInt(ByteBuffer ctx, int msgId, int objId, int param1, int param2, int param3)
    {
        Engine.record("JavaScriptUi.message", msgId, objId, param1, param2, param3);
        return ShadowJavaScriptUiContext.asInt(Engine.answerFor("message " + msgId, objId));
    }

    @Implementation
    protected static Object sendIntMessageToJsUiContextForObject(ByteBuffer ctx, int msgId, int objId, int param1, int param2, int param3)
    {
        Engine.record("JavaScriptUi.message", msgId, objId, param1, param2, param3);
        return Engine.answerFor("message " + msgId, objId);
    }
}
