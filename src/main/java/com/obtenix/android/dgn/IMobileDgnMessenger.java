package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

import java.util.concurrent.Future;

/**
 * This interface defines the behavior to manage messages with native code. Both Send / receive messages are here.
 */
public interface IMobileDgnMessenger
{
    /**
     * Send a message to the UI.
     * @param messageType Specified the message type.
     * @param data Optional JSON of data
     */
    void SendToUi(String messageType, JsonValue data);

    /**
     * Send a message.
     * @param messageType Specified the message type.
     * @param data Optional JSON of data
     * @return Future holding the response to the message.
     */
    Future<MessageResponse> Send(String messageType, JsonValue data);

    /**
     * Add a message handler.
     * @param messageHandler Handler to add.
     */
    void AddHandler(IMessageHandler messageHandler);

    /**
     * Remove a message handler.
     * @param messageHandler Handler to remove.
     */
    void RemoveHandler(IMessageHandler messageHandler);
}
