package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;

/**
 * DgnHost AsyncResponseDelegate Interface.
 */
public interface AsyncResponseDelegate
{
    /**
     * Handle response from message sent to DgnHost.
     * @param type  MobileDgn message type.
     * @param data  Response data.
     * @return True to stop broadcasting to other delegates.
     */
    boolean onResponseReceived(String type, JsonValue data);

    /**
     * Array list to hold message-type/AsyncResponseDelegate tuples
     */
    class List
    {
        /**
         * Entries stay in insertion order. Several entries may share one message type.
         */
        ArrayList<ListEntry> m_arrayList;

        /**
         * Constructs a usable List
         * @param initialCapacity Sets the initial capacity of the List; grows automatically as necessary.
         */
        public List(int initialCapacity)
        {
            m_arrayList = new ArrayList<ListEntry>(initialCapacity);
        }

        /**
         * Adds the specified message-type/delegate tuple
         * @param messageType Message type that this delegate will process
         * @param delegate Delegate to process responses for the specified message type
         */
        public boolean add (String messageType, AsyncResponseDelegate delegate)
        {
            // Always true, as ArrayList.add is. Duplicate types and null delegates are not
            // checked.
            return m_arrayList.add(new ListEntry(messageType, delegate));
        }

        /**
         * Removes the first tuple associated with the specified message type
         * @param messageType message type whose tuple is to be removed.
         * @return The removed delegate or null if no delegate was associated with the specified message type
         */
        public AsyncResponseDelegate remove (String messageType)
        {
            // Only the first match in insertion order is removed, so later duplicates stay. The
            // method returns right after remove(i), so the index shift never matters.
            for(int i = 0; i < m_arrayList.size(); i++)
            {
                // getResponseType() is the receiver here, so an entry added with a null type
                // throws NullPointerException once reached. A null argument simply matches
                // nothing.
                if(m_arrayList.get(i).getResponseType().equals(messageType))
                {
                    return m_arrayList.remove(i).getDelegate();
                }
            }

            return null;
        }
    }

    /**
     * Data Structure that associates a message type with an AsyncResponseDelegate
     */
    class ListEntry
    {
        /**
         * Set only in the constructor; ListEntry has no setters.
         */
        private String                m_responseType;
        private AsyncResponseDelegate m_delegate;

        /**
         * Constructs a Formatted ListEntry
         * @param messageType   Message type that the specified delegate will process
         * @param delegate      Delegate that will process messages of the specified type
         */
        ListEntry(String messageType, AsyncResponseDelegate delegate)
        {
            m_responseType = messageType;
            m_delegate     = delegate;
        }

        /**
         * Getter method that retrieves the message type associated with the delegate
         * @return The message type associated with the delegate
         */
        String getResponseType()
        {
            return m_responseType;
        }

        /**
         * Getter method that retrieves the AsyncResponseDelegate that will process the specified message type
         * @return The delegate that will handle response messages of the specified message type
         */
        AsyncResponseDelegate getDelegate()
        {
            return m_delegate;
        }
    }
}
