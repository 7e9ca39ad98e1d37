/*
 * Holds a message-handling outcome, a status plus optional JSON data, built only through the
 * static factories. The factories without data leave the data null.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

public final class MessageResponse {
    private MessageStatus m_status;
    private JsonValue m_data;
    
    private MessageResponse(MessageStatus status) {
        m_status = status;
    }
    
    private MessageResponse (MessageStatus status, JsonValue data) {
        m_status = status;
        m_data = data;
    }
    
    public static MessageResponse Success() {
        return new MessageResponse(MessageStatus.Success);
    }
    
    public static MessageResponse Error() {
        return new MessageResponse(MessageStatus.Error);
    }
    
    public static MessageResponse Success(JsonValue data) {
        return new MessageResponse(MessageStatus.Success, data);
    }
    
    public static MessageResponse Error(JsonValue data) {
        return new MessageResponse(MessageStatus.Error, data);
    }
    
    public MessageStatus GetStatus() {
        return m_status;
    }
    
    /**
     * Null when built by Success() or Error() without data.
     */
    public JsonValue GetData() {
        return m_data;
    }
}
