/*
 * Lets a subclass hear about changes to a fixed set of UI-state keys. The constructor adds the
 * object to the message dispatcher from MobileDgn.Messages() and registers each key with native
 * code. Incoming messages of the AbstractUiStateChanged type carry a key string, which
 * HandleMessage checks against the keys before calling onAbstractUiStateChanged. close reverses
 * both steps once, guarded by m_closed.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 *  A wrapper around an AbstractUiStateChanged event listener that monitors changes to an I-UI key
 */
public abstract class AbstractUiStateChangesListener implements Closeable, IMessageHandler
{
    private final static String MOBILEDGN_MESSAGE_AbstractUiStateChanged = "MobileDgn.Message.AbstractUiStateChanged";
    /**
     * Stored as given, not copied; the same array is walked by register, unregister and
     * HandleMessage.
     */
    private final String[]      m_keys;
    /**
     * Set only by close, so a second close (including the one from finalize) does nothing.
     */
    private       boolean       m_closed;

    public AbstractUiStateChangesListener(String key)
    {
        this(new String[]{key});
    }

    public AbstractUiStateChangesListener(String[] keys)
    {
        m_keys   = keys;
        m_closed = false;

        // The handler is added before the keys are registered natively; close undoes them in the
        // opposite order.
        MobileDgn.Messages().AddHandler(this);
        register();
    }

    /**
     * Unregisters the listener with DgnHost
     */
    @Override
    public final void close()
    {
        if(!m_closed)
        {
            unregister();
            MobileDgn.Messages().RemoveHandler(this);
            m_closed = true;
            MobileDgn.logE("CLOSED!");
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // An unclosed listener is unregistered when collected; if it was already closed this is a
        // no-op.
        close();
        super.finalize();
    }

    abstract public void onAbstractUiStateChanged(String key);

    private void register()
    {
        for(String key : m_keys)
            registerJni(key);
    }

    private native void registerJni(String key);

    private void unregister()
    {
        for(String key : m_keys)
            unregisterJni(key);
    }

    private native void unregisterJni(String key);


    public void HandleMessage(String messageType, JsonValue messageData)
    {
        for(String key : m_keys)
        {
            // The message data must be a JSON string; asString throws
            // UnsupportedOperationException for other JSON kinds. break gives one callback even if
            // a key is listed twice.
            if (messageData.asString().equals(key))
            {
                onAbstractUiStateChanged(messageData.asString());
                break;
            }
        }
    }

    public List<String> GetMessageTypes()
    {
        List<String> messageTypes = new ArrayList<>();
        messageTypes.add(MOBILEDGN_MESSAGE_AbstractUiStateChanged);

        return messageTypes;
    }

}
