/*
 * A Callable that, when run, hands a message type and its serialized options to native code. It
 * then returns the MessageResponse that MobileDgnMessenger holds for the stored message id.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonObject;

import java.util.concurrent.Callable;

class CallableMessageResponse implements Callable<MessageResponse>
{
    String      m_messageId;
    String      m_messageType;
    JsonObject  m_options;

    public CallableMessageResponse(String messageId, String messageType, JsonObject options)
    {
        m_messageId = messageId;
        m_messageType = messageType;
        m_options = options;
    }

    /**
     * Sends the message to the work thread and waits for its response.
     */
    @Override
    public MessageResponse call() throws Exception
    {
        // Sending must come first so a response for m_messageId can exist; the id itself is not
        // passed to native code.
        sendMessageToWorkThread(m_messageType, m_options.toString());
        return MobileDgnMessenger.GetInstance().GetResponse(m_messageId);
    }

    private static native void sendMessageToWorkThread(String messageType, String options);
}
