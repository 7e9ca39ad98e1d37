package com.obtenix.android.dgn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

//  The MobileDgnMessenger routes messages between native code and the UI. Messages sent to the UI are
//  posted to the main looper and handled there; responses to pending requests are handed to the
//  waiting callers.

class MobileDgnMessenger implements IMobileDgnMessenger, Handler.Callback
{
    private static final String MOBILEDGN_MESSAGE_ID = "__mobiledgn_message_id";
    private static final String MOBILEDGN_MESSAGE_DATA = "__mobiledgn_message_data";
    private static final String MOBILEDGN_MESSAGE_RESPONSE_STATUS = "__mobiledgn_message_response_status";
    private static final String MOBILEDGN_RESPONSE_MESSAGE_TYPE = "__mobiledgn_response_message";

    private static MobileDgnMessenger s_instance;
    /**
     * Initializing this field creates the singleton when the class loads. The handler is bound to
     * the main looper, so handleMessage always runs on the UI thread.
     */
    private static Handler s_handler = new Handler(Looper.getMainLooper(), GetInstance());
    private long m_messageId = 0;

    private List<IMessageHandler> m_commonMessageHandlers;
    private Map<String, List<IMessageHandler>> m_specificMessageHandlers;
    private Map<String, JsonObject> m_pendingMessages;
    private final Object m_messageResponseLock;
    private final Object m_messageHandlersLock;
    private ExecutorService m_executor;
    private List<UiMessage> m_delayedUiThreadMessages;
    private boolean m_isUiThreadMsgHandlingDelayed = false;

    private MobileDgnMessenger()
    {
        m_messageResponseLock = new Object();
        m_messageHandlersLock = new Object();
        m_commonMessageHandlers = new ArrayList<IMessageHandler>();
        m_specificMessageHandlers = new HashMap<String, List<IMessageHandler>>();
        m_pendingMessages = new HashMap<String, JsonObject>();
        m_executor = Executors.newCachedThreadPool();
        m_delayedUiThreadMessages = new ArrayList<UiMessage>();
    }

    public static MobileDgnMessenger GetInstance()
    {
        if (null == s_instance )
         {
            s_instance = new MobileDgnMessenger();
         }

        return s_instance;
    }

    /**
     * Produces ids "jni_1", "jni_2" and so on. The "jni_" prefix is what SendToUi checks to
     * recognise a response to a pending Send.
     */
    private synchronized String GetId()
    {
        m_messageId++;
        return "jni_" + String.valueOf(m_messageId);
    }

    private void HandleResponse(String messageId, JsonObject responseJson)
    {
        synchronized (m_messageResponseLock)
        {
            // notifyAll wakes every waiter. Each waiter loops until its own id is present, so
            // unrelated wake-ups only re-wait.
            m_pendingMessages.put(messageId, responseJson);
            m_messageResponseLock.notifyAll();
        }
    }

    private void CallMessageHandlers(String responseType, JsonValue responseData) {
        // This message is NOT a pending response. Route to proper handler(s)
        List<IMessageHandler> localSpecificMessageHandlers = null;
        List<IMessageHandler> localCommonMessageHandlers;

        // Create copies of handling structures inside a synchronized block to prevent handlers array
        // from being accessed from multiple threads at the same time (e.g. if remove/add methods are
        // called from different thread while the loop is executing)
        synchronized (m_messageHandlersLock) {
            localCommonMessageHandlers = new ArrayList<IMessageHandler>(m_commonMessageHandlers);

            if (m_specificMessageHandlers.containsKey(responseType)) {
                localSpecificMessageHandlers = new ArrayList<IMessageHandler>(m_specificMessageHandlers.get(responseType));
            }
        }

        // Type-specific handlers run before the common handlers.
        if (localSpecificMessageHandlers != null) {
            for (IMessageHandler handler : localSpecificMessageHandlers) {
                handler.HandleMessage(responseType, responseData);
            }
        }

        for (IMessageHandler handler : localCommonMessageHandlers) {
            handler.HandleMessage(responseType, responseData);
        }
    }

    //accepts new UIMessage instance and returns true if it should be delayed; returns false otherwise
    private boolean TryDelayMsgHandling(UiMessage msg)
    {
        boolean ret;
        if(!m_isUiThreadMsgHandlingDelayed)
            ret = false;
        else
        {
            m_delayedUiThreadMessages.add(msg);
            ret = true;
        }
        return ret;
    }

    //Sets or unsets (depending on isDelayed) flag that changes the behavior of message handling mechanism
    //when it must be delayed message is added into the m_delayedUiThreadMessages list instead of being processed
    //once it is unset, all messages from the list are processed as usual and the list is cleared
    public void SetIsUiThreadMsgHandlingDelayed(boolean isDelayed)
    {
        // Setting the current value again does nothing. Clearing the flag replays the queued
        // messages in arrival order, then empties the queue.
        if(m_isUiThreadMsgHandlingDelayed != isDelayed)
        {
            m_isUiThreadMsgHandlingDelayed = isDelayed;
            if(!m_isUiThreadMsgHandlingDelayed && !m_delayedUiThreadMessages.isEmpty())
            {
                for(UiMessage msg: m_delayedUiThreadMessages)
                    handleMessageInternal(msg);
                m_delayedUiThreadMessages.clear();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        //queue the message while UI thread message handling is delayed
        UiMessage response = (UiMessage)msg.obj;
        // Returning true tells the Handler the message was consumed, including when it was only
        // queued.
        if(TryDelayMsgHandling(response))
       return true;

        return handleMessageInternal(response);
    }

    private boolean handleMessageInternal(UiMessage response)
    {
        // Check if someone is waiting for this response.
        String responseType = response.GetType();
        JsonValue responseData = response.GetData();

        // remove means a delegate receives only the first message of its type. For that message,
        // the registered handlers are not called.
        AsyncResponseDelegate delegate = MobileDgn.getResponseDelegateList().remove(responseType);
        if (delegate != null) {
            // There is a delegate registered for this type, so some other code is awaiting the result.
            // Call the delegate instead of call back handlers.
            delegate.onResponseReceived(responseType, responseData);
        } else {
            // Otherwise this message response has no specific delegate waiting. Route
            // message to common handlers
            CallMessageHandlers(responseType, responseData);
        }
        return true;
    }

    public MessageResponse GetResponse(String messageId)
    {
        synchronized(m_messageResponseLock)
        {
            // Blocks with no timeout until the response with this id arrives. Interrupts are
            // swallowed and the wait continues.
            while (!m_pendingMessages.containsKey(messageId))
            {
                try{m_messageResponseLock.wait();} catch(InterruptedException e) {};
            }

            JsonObject responseJson = m_pendingMessages.get(messageId);
            JsonObject responseData = responseJson.get(MOBILEDGN_MESSAGE_DATA).asObject();
            MessageResponse response;
            // Any status other than "success" produces an error response. The data field must hold
            // a JSON object in both cases.
            if (responseJson.get(MOBILEDGN_MESSAGE_RESPONSE_STATUS).asString().equals("success"))
            {
                response = MessageResponse.Success(responseData);
            }
            else
            {
                response = MessageResponse.Error(responseData);
            }

            // The response is removed once read, so each id is answered only once.
            m_pendingMessages.remove(messageId);

            return response;
        }
    }

    public void SendToUi(String messageType, String jsonString)
    {
        JsonValue optionsValue = null;

        try
        {
            // An unparseable string leaves options as null, and the message is still sent.
            optionsValue = JsonValue.readFrom(jsonString);
        }
        catch (ParseException e)
        {
        }

        SendToUi(messageType, optionsValue);
    }

    public void SendToUi(String messageType, JsonValue options)
    {
        String messageId = "";

        // Only the response message type carries an id. Every other type keeps "", which never
        // contains "jni_" and is posted to the UI thread.
        if (messageType.equals(MOBILEDGN_RESPONSE_MESSAGE_TYPE))
        {
            messageId = options.asObject().get(MOBILEDGN_MESSAGE_ID).asString();
        }

        if (messageId.contains("jni_"))
        {
            // Responses skip the UI thread and go straight to the thread blocked in GetResponse.
            HandleResponse(messageId, options.asObject());
        }
        else
        {
            Message msgToSend = Message.obtain();
            msgToSend.obj = new UiMessage(messageType, options);
            s_handler.sendMessage(msgToSend);
        }
    }

    public Future<MessageResponse> Send(String messageType, JsonValue options)
    {
        JsonObject optionsPackage = new JsonObject();
        String messageId = GetId();
        optionsPackage.add(MOBILEDGN_MESSAGE_ID, messageId);
        optionsPackage.add(MOBILEDGN_MESSAGE_DATA, options);

        return m_executor.submit(new CallableMessageResponse(messageId, messageType, optionsPackage));
    }

    public void AddHandler(IMessageHandler handler)
    {
        synchronized(m_messageHandlersLock)
        {
            // A handler that lists no types becomes a common handler. It receives every message
            // not taken by a delegate.
            if (handler.GetMessageTypes().size() != 0)
            {
                for (String type : handler.GetMessageTypes())
                {
                    if (!m_specificMessageHandlers.containsKey(type))
                    {
                        List<IMessageHandler> list = new ArrayList<IMessageHandler>();
                        m_specificMessageHandlers.put(type, list);
                    }

                    List<IMessageHandler> handlerList = m_specificMessageHandlers.get(type);
                    // Adding the same handler twice registers it twice, so it is called twice per
                    // message.
                    handlerList.add(handler);
                }
            }
            else
            {
                m_commonMessageHandlers.add(handler);
            }
        }
    }

    public void RemoveHandler(IMessageHandler handler)
    {
        synchronized(m_messageHandlersLock)
        {
            // GetMessageTypes must return the same types it returned at AddHandler, or entries
            // stay registered.
            if (handler.GetMessageTypes().size() != 0)
            {
                for (String type : handler.GetMessageTypes())
                {
                    if (m_specificMessageHandlers.containsKey(type))
                    {
                        List<IMessageHandler> handlerList = m_specificMessageHandlers.get(type);
                        // List.remove drops only one occurrence. A type's list stays in the map
                        // even when it becomes empty.
                        handlerList.remove(handler);
                    }
                }
            }
            else
            {
                m_commonMessageHandlers.remove(handler);
            }
        }
    }

    class UiMessage
    {
        private String m_type;
        private JsonValue m_data;

        UiMessage(String type, JsonValue data)
        {
            m_type = type;
            m_data = data;
        }

        String GetType(){ return m_type; }
        JsonValue GetData() { return m_data; }
    }
}
