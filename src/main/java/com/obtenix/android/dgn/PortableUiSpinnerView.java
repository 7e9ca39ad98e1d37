package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;

/**
 * JavaScript wrapper around an Android {@link Spinner}. A Spinner allows the selection of a single value
 * from a dropdown.
 *
 */
public class PortableUiSpinnerView extends Spinner implements IPortableUiView
{
	//=======================================================================================
    // Proxy Methods
    //=======================================================================================

    /**
     * The proxy for this PortableUiSpinnerView.
     */
    protected PortableUiSpinnerViewProxy m_portableUiViewProxy = new PortableUiSpinnerViewProxy(this);

    /**
     * The callback for the "get count" method - returns the number of items in the view.
     */
    private int m_getCountInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiSpinnerViewAdapter_getCount");

    /**
     * The callback for the "get view" method - returns the view for each item.
     */
    private int m_getViewInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiSpinnerViewAdapter_getView");

    /**
     * The callback for the selected method - called with the position of the selected item.
     */
    private int m_onItemSelectedCallbackInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_PickerControlViewProxy_OnItemSelected");


    /**
     * Creates a new PortableUiSpinnerView.
     *
     * @param   context The Context within which this view exists.
     * @see     View#View(Context)
     */
    public PortableUiSpinnerView(Context context)
    {
        // Field initializers run once this call returns, so the callback ids exist before the
        // adapter and the listener below are attached.
        super(context);

        // Create the adapter.
        setAdapter(new PortableUiSpinnerViewAdapter(this));

        // Add a listner for selected events
        this.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Runs for every selection AdapterView reports, including those the user did not
                // make, such as the first selection when items appear.
                if (m_onItemSelectedCallbackInterface != 0)
                {
                    // The boolean returned by JavaScript is ignored.
                    getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onItemSelectedCallbackInterface, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
                //  No action when nothing is selected.
            }
        });
    }

    /**
     * Retrieves the value returned from the "get count" callback.
     *
     * @return      The return value from the JavaScript "get count" callback.
     */
    protected int getCountJs()
    {
        // Returns 0 once the callback has been released, so the spinner then shows no items.
        return (m_getCountInterface == 0) ? 0 : getPortableUiViewProxy().getContext().getJavaScriptIntegerObjectValue(m_getCountInterface);
    }

    /**
     * Executes the "get view" callback.
     *
     * @param position      The position of the item in the spinner.
     * @param convertView   The old view to reuse, if possible. Note: You should check that this view
     *                      is non-null and of an appropriate type before using. If it is not possible
     *                      to convert this view to display the correct data, this method can create a new view.
     * @return              A View for the item at the given index.
     *
     */
    protected View getViewJs(int position, View convertView)
    {
        // Once the callback id is 0, the recycled view is returned unchanged, even when it is
        // null.
        if (m_getViewInterface != 0)
        {
            // Pass the reused view to JavaScript by its proxy id (0 if there is none).
            int convertViewId = (convertView == null) ? 0 : ((IPortableUiView)convertView).getPortableUiViewProxy().getId();
            // JavaScript may refill the view named by convertViewId or return a new one. Recycled
            // views must implement IPortableUiView for the id lookup above to work.
            convertView = (View)getPortableUiViewProxy().getContext().getJavaScriptObjectWrapperValue(m_getViewInterface, position, convertViewId);
            // If the user doesn't set it set it to MATCH_PARENT/MATCH_PARENT.
            if (convertView.getLayoutParams() == null)
            {
                // AbsListView.LayoutParams is used because the spinner's dropdown list is an
                // AbsListView and expects that type for its rows.
                AbsListView.LayoutParams defaultParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                convertView.setLayoutParams(defaultParams);
            }
        }

        return convertView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The proxy sees the event first, and the superclass always gets it too. The event counts
        // as consumed if either side handled it.
        boolean proxiedTouchEventHandled = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean touchEventHandled = super.onTouchEvent(event);
        return proxiedTouchEventHandled || touchEventHandled;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
    }

    // IPortableUiView implementation.

    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_portableUiViewProxy;
    }

    @Override
    public View getView()
    {
        return this;
    }

    /**
     * Releases each callback at most once and zeroes its id. Afterwards the count is 0, and views
     * and selections are no longer passed to JavaScript.
     */
    @Override
    public void onJavaScriptViewDestroyed()
    {
        if (m_getCountInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getCountInterface);
            m_getCountInterface = 0;
        }
        if (m_getViewInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getViewInterface);
            m_getViewInterface = 0;
        }
        if (m_onItemSelectedCallbackInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onItemSelectedCallbackInterface);
            m_onItemSelectedCallbackInterface = 0;
        }
    }

    @Override
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
    {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiSpinnerView(context);
    }

    //=======================================================================================
    //  Inner "Proxy" class for PortableUiSpinnerView
    //=======================================================================================

    /**
     * The proxy class for the PortableUiSpinnerView.
     *
     * @see     PortableUiViewProxy
     */
    static class PortableUiSpinnerViewProxy extends PortableUiViewProxy
    {
        /**
         * Creates a {@link PortableUiSpinnerViewProxy} for a corresponding PortableUiSpinnerView.
         *
         * @param localViewObject   The PortableUiSpinnerView object corresponding to this proxy.
         * @see     PortableUiSpinnerView
         */
        public PortableUiSpinnerViewProxy(IPortableUiView localViewObject)
        {
            super(localViewObject);
        }

        @Override
        public Spinner getViewAsSpinner()
        {
            return (Spinner)getView();
        }
    }

    /**
     * The adapter for the PortableUiSpinnerView.
     *
     */
    static class PortableUiSpinnerViewAdapter extends BaseAdapter
    {
        /**
         * The containing PortableUiSpinnerView.
         */
        private PortableUiSpinnerView m_spinnerView = null;

        public PortableUiSpinnerViewAdapter(PortableUiSpinnerView spinnerView)
        {
            m_spinnerView = spinnerView;
        }

        /**
         * Items have no Java-side data; only their views come from JavaScript.
         */
        @Override public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The position is the id. With hasStableIds true, an id therefore names a position,
            // not a particular item.
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public int getViewTypeCount()
        {
            // One item type, the 0 that getItemViewType gives; Spinner accepts no other count.
            return 1;
        }

        @Override
        public boolean isEmpty()
        {
            // Asks JavaScript for the count on every call.
            return (getCount() == 0);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getCount()
        {
            // Nothing is cached; each call goes to JavaScript.
            return m_spinnerView.getCountJs();
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            // The parent is not passed on; JavaScript receives only the position and the recycled
            // view.
            return m_spinnerView.getViewJs(position, convertView);
        }
    }
}
