/*
 * A vertical ScrollView whose single child is a PortableUiViewGroup that holds the real content,
 * with touch, draw, scroll and layout events forwarded to a PortableUiScrollViewProxy. The
 * constructor builds the proxy first, then the container, which reports its enclosing size, uses
 * system dimensions and is parented to that proxy. The proxy hands out the container as its
 * ViewGroup, so children added through it land inside the scrolled content. m_scrollingEnabled,
 * set through the proxy, gates both touch interception and ScrollView's own touch scrolling.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class PortableUiScrollView extends ScrollView implements IPortableUiView
{
    protected PortableUiViewGroup m_contentContainer;
    protected PortableUiScrollViewProxy m_portableUiViewProxy;
    /**
     * Starts true and must not be null, because onTouchEvent and onInterceptTouchEvent unbox it.
     */
    protected Boolean m_scrollingEnabled;

    public PortableUiScrollView(Context context)
    {
        super(context);

        m_scrollingEnabled = true;

        // Created before the container because View_SetParent below needs this proxy.
        m_portableUiViewProxy = new PortableUiScrollViewProxy(this);

        m_contentContainer = new PortableUiViewGroup(context);

        m_contentContainer.getPortableUiViewProxy().setReportEnclosingSize();
        m_contentContainer.getPortableUiViewProxy().useSystemDimensions();
        m_contentContainer.getPortableUiViewProxy().View_SetParent(m_portableUiViewProxy);

        // FrameLayout params because ScrollView is a FrameLayout; wrap-content lets the container
        // grow taller than the viewport, which gives ScrollView a range to scroll.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addView(m_contentContainer, params);
    }

    /**
     * View declares this method protected; overriding it as public lets the proxy call it from
     * View_VerticalScrollView_FlashScrollIndicators.
     */
    @Override
    public boolean awakenScrollBars()
    {
        return super.awakenScrollBars();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean proxiedTouchEventHandled = m_portableUiViewProxy.onViewTouchEvent(event);
        // With scrolling disabled ScrollView's own handling, which scrolls, is skipped.
        boolean touchEventHandled = m_scrollingEnabled && super.onTouchEvent(event);
        return proxiedTouchEventHandled || touchEventHandled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The container's proxy layout runs before ScrollView positions its child in
        // super.onLayout.
        m_contentContainer.getPortableUiViewProxy().onViewGroupLayout();
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setScrollingEnabled(Boolean scrollingEnabled)
    {
        m_scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // When scrolling is disabled, drags are never taken from the children, and onTouchEvent
        // does not scroll either.
        return (m_scrollingEnabled) ? super.onInterceptTouchEvent(ev) : false;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // The proxy gets the new horizontal and vertical offsets before ScrollView's own handling.
        m_portableUiViewProxy.onViewScrollChanged(l, t);
        super.onScrollChanged(l, t, oldl, oldt);
    }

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

    @Override
	public void onJavaScriptViewDestroyed()
	{
	}

    @Override
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
    {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiScrollView(context);
    }

    //=======================================================================================
    //  Inner "Proxy" class for PortableUiScrollView
    //=======================================================================================

    /**
     * The proxy class for the PortableUiScrollView.
     *
     * @see     PortableUiViewProxy
     */
    static class PortableUiScrollViewProxy extends PortableUiViewProxy
    {
        /**
         * Creates a {@link PortableUiScrollViewProxy} for a corresponding PortableUiScrollView.
         *
         * @param localViewObject   The PortableUiScrollView object corresponding to this proxy.
         * @see     PortableUiScrollView
         */
        public PortableUiScrollViewProxy(IPortableUiView localViewObject)
        {
            super(localViewObject);
        }

        @Override
        public ScrollView getViewAsScrollView()
        {
            return (ScrollView)getView();
        }

        @Override
        public ViewGroup getViewAsViewGroup()
        {
            // Returns the content container, not the ScrollView, so views attached through this
            // proxy become children of the scrolled content rather than second children of
            // ScrollView, which allows only one.
            return ((PortableUiScrollView)getIPortableUiView()).m_contentContainer;
        }

        public void View_ScrollToTop()
        {
            ScrollView scrollView = (ScrollView)getView();
            scrollView.fullScroll(View.FOCUS_UP);
        }

        public void View_ScrollToBottom()
        {
            ScrollView scrollView = (ScrollView)getView();
            scrollView.fullScroll(View.FOCUS_DOWN);
        }

        public void View_ScrollScrollViewToVerticalOffset(int verticalOffset)
        {
            ScrollView scrollView = (ScrollView)getView();
            // Jumps straight to the offset; fullScroll above instead scrolls to a whole edge.
            scrollView.setScrollY(verticalOffset);
        }

        public void View_ScrollToVerticalOffset(int verticalOffset)
        {
            View_ScrollScrollViewToVerticalOffset(verticalOffset);
        }

        public void View_SetScrollingEnabled(int isEnabled)
        {
            PortableUiScrollView scrollView = (PortableUiScrollView)getView();
            // Only 1 enables scrolling; 0, 2 or -1 all disable it.
            scrollView.setScrollingEnabled(isEnabled == 1);
        }

        public void View_VerticalScrollView_FlashScrollIndicators()
        {
            // The cast to PortableUiScrollView is what exposes the public awakenScrollBars
            // override.
            PortableUiScrollView scrollView = (PortableUiScrollView)getViewAsScrollView();
            scrollView.awakenScrollBars();
        }
    }
}
