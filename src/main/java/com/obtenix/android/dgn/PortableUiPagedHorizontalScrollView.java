package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * JavaScript wrapper around several Android views, to provide the functionality of a swipeable screen.
 *
 */

public class PortableUiPagedHorizontalScrollView extends ViewPager implements IPortableUiView
{
    //=======================================================================================
    // Proxy Methods
    //=======================================================================================

    /**
     * The proxy for this PortableUiPagedHorizontalScrollView.
     */
    protected PortableUiPagedHorizontalScrollViewProxy m_portableUiViewProxy = new PortableUiPagedHorizontalScrollViewProxy(this);

    /**
     * The callback for the "get count" method - returns the number of pages in the view.
     */
    private int m_getCountInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiPagedHorizontalScrollViewAdapter_getCount");

    /**
     * The callback for the "get view" method - returns the view for each page.
     */
    private int m_getViewInterface = getPortableUiViewProxy().createJavaScriptObjectWrapperObjectInterface("_PortableUiPagedHorizontalScrollViewAdapter_instantiateItem");

    /**
     * The callback for the "on page changed" method, called when the user flicks to a new page.
     */
    private int m_onPageChangedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_PortableUiPagedHorizontalScrollViewAdapter_onPageSelected");

    /**
     * The callback for the "destroy item" method, called when a page is removed from the view.
     */
    private int m_onDestroyItemInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_PortableUiPagedHorizontalScrollViewAdapter_destroyItem");

    /**
     * Creates the view together with a {@link PortableUiPagedHorizontalScrollViewAdapter} for it.
     *
     * @param   context The current context from which the view is inflated.
     * @see     View#View(Context)
     */
    public PortableUiPagedHorizontalScrollView(Context context)
    {
        // Field initializers, including the proxy and the callback ids, run after this call
        // returns and before the adapter below is created, so the adapter can already reach the
        // JavaScript callbacks.
        super(context);

        // One adapter object is both the page source and the page-change listener, so page
        // selection reaches notifyPageSelected through it.
        PortableUiPagedHorizontalScrollViewAdapter adapter = new PortableUiPagedHorizontalScrollViewAdapter(this);
        setAdapter(adapter);
        setOnPageChangeListener(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The proxy sees the event first, and the superclass always gets it too, even if the proxy
        // handled it. The event counts as consumed if either side handled it.
        boolean proxiedTouchEventHandled = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean touchEventHandled = super.onTouchEvent(event);
        return proxiedTouchEventHandled || touchEventHandled;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The proxy draws before the pager's own drawing.
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
    }

    /**
     * Retrieves the value returned from the "get count" callback.
     *
     * @return      The return value from the JavaScript "get count" callback.
     */
    protected int getCountJs()
    {
        // An id of 0 means the callback has been released by onJavaScriptViewDestroyed. The page
        // count is then 0, so the pager shows no pages.
        return (m_getCountInterface == 0) ? 0 : getPortableUiViewProxy().getContext().getJavaScriptIntegerObjectValue(m_getCountInterface);
    }

    /**
     * Executes the "get view" callback.
     *
     * @param position  The position of the page for which the view is requested.
     * @return          A JavaScript Object, which will be converted into the corresponding View.
     */
    protected Object getObjectJs(int position)
    {
        // Returns null once the callback id is 0.
        return (m_getViewInterface == 0) ? null : getPortableUiViewProxy().getContext().getJavaScriptObjectWrapperValue(m_getViewInterface, position);
    }

    /**
     * Executes the "on page changed" callback.
     *
     * @param position  The position of the newly-selected page.
     */
    protected void notifyPageSelected(int position)
    {
        // The boolean returned by JavaScript is ignored; the call is made only so JavaScript hears
        // of the new page.
        if (m_onPageChangedInterface != 0)
        {
            getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onPageChangedInterface, position);
        }
    }

    /**
     * Executes the "destroy item" callback.
     *
     * @param position  The position of the destroyed page.
     */
    protected void notifyItemDestroyed(int position)
    {
        if (m_onDestroyItemInterface != 0)
        {
            getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onDestroyItemInterface, position);
        }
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
     * Releases each callback at most once and zeroes its id, so a second call does nothing.
     * Afterwards the count is 0 and the notifications are skipped.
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

        if (m_onPageChangedInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onPageChangedInterface);
            m_onPageChangedInterface = 0;
        }

        if (m_onDestroyItemInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onDestroyItemInterface);
            m_onDestroyItemInterface = 0;
        }
    }

    /**
     * The size is dictated by the proxy rather than by ViewPager's own measuring.
     */
    @Override
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
    {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**Creates a new {@link PortableUiPagedHorizontalScrollView}.
     *
     * @param context The current context from which the view is inflated.
     * @return A new instance of the PortableUiPagedHorizontalScrollView.
     */
    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiPagedHorizontalScrollView(context);
    }

    //=======================================================================================
    //  Inner "Proxy" class for PortableUiPagedHorizontalScrollView
    //=======================================================================================

    /**
     * The proxy class for the PortableUiPagedHorizontalScrollView.
     * <p>
     * Responds to calls from the JavaScript-side representation of PortableUiPagedHorizontalScrollView.
     *
     */
    static class PortableUiPagedHorizontalScrollViewProxy extends PortableUiViewProxy
    {
        /**
         * Creates a {@link PortableUiPagedHorizontalScrollViewProxy} for a corresponding PortableUiPagedHorizontalScrollView.
         *
         * @param localViewObject   The PortableUiPagedHorizontalScrollView object corresponding to this proxy.
         * @see     PortableUiPagedHorizontalScrollView
         */
        public PortableUiPagedHorizontalScrollViewProxy(IPortableUiView localViewObject)
        {
            super(localViewObject);
        }

        public ViewPager getViewAsViewPager()
        {
            return (ViewPager)getView();
        }

        //=======================================================================================
        //  Proxy Methods - Type Specific Methods of ViewProxy
        //=======================================================================================

        public void View_PagedHorizontalScrollViewUpdate()
        {
            // Makes the pager ask getCount and the pages again after the JavaScript side has
            // changed its data.
            getViewAsViewPager().getAdapter().notifyDataSetChanged();
        }

        public void View_PagedHorizontalScrollViewSetCurrentPage(int position)
        {
            // If the position differs from the current page, ViewPager also fires onPageSelected,
            // which is reported back to JavaScript.
            getViewAsViewPager().setCurrentItem(position);
        }
    }

    static class PortableUiPagedHorizontalScrollViewAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
    {
        /**
         * The containing PortableUiPagedHorizontalScrollView.
         */
        private PortableUiPagedHorizontalScrollView m_scrollView;

        public PortableUiPagedHorizontalScrollViewAdapter(PortableUiPagedHorizontalScrollView scrollView)
        {
            m_scrollView = scrollView;
        }

        @Override
        public int getCount()
        {
            return m_scrollView.getCountJs();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The object is the View returned by instantiateItem, so it can be removed directly.
            // JavaScript is told only after the removal.
            container.removeView((View)object);
            m_scrollView.notifyItemDestroyed(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The JavaScript wrapper must resolve to an Android View. The same object is returned
            // as the page key.
            View view = (View)m_scrollView.getObjectJs(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page is keyed by its own View, so the key and the view are one object.
            return (view == object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // Does nothing.
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            // Does nothing.
        }

        @Override
        public void onPageSelected(int position)
        {
            m_scrollView.notifyPageSelected(position);
        }
    };
}
