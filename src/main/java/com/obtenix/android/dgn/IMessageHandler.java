package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

import java.util.List;

/**
 * Specifies the interface for message handling objects in DgnHost.
 */
public interface IMessageHandler
{
    /**
     * Get list of all message types this handler will process.
     * @return  String list of message types.
     */
    List<String> GetMessageTypes();

    /**
     * Handles messages from the DgnHost Application.
     * @param messageType   Type of the message to handle.
     * @param dataJSON      JSON object containing any data associate with the message.
     */
    void HandleMessage(String messageType, JsonValue dataJSON);
}
