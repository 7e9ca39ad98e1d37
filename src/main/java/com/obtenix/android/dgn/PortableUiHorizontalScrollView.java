/*
 * Wraps an Android horizontal scroll view so that a portable UI layer can drive it through a proxy
 * object. The constructor creates one inner PortableUiViewGroup as the content container, makes
 * this view's proxy the parent of the container's proxy, and adds the container as the single
 * scrolled child. Touch, draw and scroll callbacks go to the proxy before the platform's default
 * handling, and layout first asks the container's proxy to lay itself out. The nested proxy class
 * casts the view back to this class to run the platform scroll commands.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class  PortableUiHorizontalScrollView extends HorizontalScrollView implements IPortableUiView
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    {
    /**
     * Created in the field initializer, so it already exists when the constructor body names it as
     * the container's parent.
     */
    protected PortableUiHorizontalScrollViewProxy   m_portableUiViewProxy   = new PortableUiHorizontalScrollViewProxy (this);
    /**
     * Set once in the constructor and never replaced, so getViewAsViewGroup always returns the
     * same object.
     */
    protected PortableUiViewGroup                   m_contentContainer;

    //---------------------------------------------------------------------------------------
    //  @bsimethod
    //--------------+------------------------------------------------------------------------
    public PortableUiHorizontalScrollView (Context context)
        {
        super (context);
        m_contentContainer = new PortableUiViewGroup (context);
        m_contentContainer.getPortableUiViewProxy ().setReportEnclosingSize ();
        m_contentContainer.getPortableUiViewProxy ().useSystemDimensions ();
        // The container's proxy is linked to this view's proxy, not to the scroll view itself.
        m_contentContainer.getPortableUiViewProxy ().View_SetParent(m_portableUiViewProxy);

        // A HorizontalScrollView holds one direct child, and a wrap-content width lets the content
        // grow wider than the viewport, which gives the scroll its range.
        addView (m_contentContainer, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

    //---------------------------------------------------------------------------------------
    //  @bsimethod
    //--------------+------------------------------------------------------------------------
    public boolean awakenScrollBars ()
        {
        // Made public here so the proxy's FlashScrollIndicators command can call it, since the
        // platform method is protected.
        return super.awakenScrollBars ();
        }

    //-----------------------------------------------------------------------------------------
    // @bsimethod
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent (MotionEvent event)
        {
        // Both results are computed before the OR, so the platform scroll handling gets every
        // event even when the proxy handles it; writing the calls inside the OR would skip super
        // whenever the proxy returns true.
        boolean proxyHandled = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean superHandled = super.onTouchEvent(event);

        return proxyHandled || superHandled;
        }
        
    //-----------------------------------------------------------------------------------------
    // @bsimethod
    //-----------------------------------------------------------------------------------------
     @Override
     protected void onLayout (boolean changed, int l, int t, int r, int b)
        {
        // The container's proxy lays out its content before the frame positions the container, so
        // the platform sees the container's current size.
        m_contentContainer.getPortableUiViewProxy().onViewGroupLayout();
        super.onLayout (changed, l, t, r, b);
        }

    //-----------------------------------------------------------------------------------------
    // @bsimethod
    //-----------------------------------------------------------------------------------------
    @Override
    protected void onDraw (Canvas canvas)
        {
        // The proxy draws first and the platform drawing follows on the same canvas.
        m_portableUiViewProxy.onDrawView (canvas);
        super.onDraw (canvas);
        }

    //-----------------------------------------------------------------------------------------
    // @bsimethod
    //-----------------------------------------------------------------------------------------
    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt)
        {
        // Only the new offsets are passed on; the old ones are used only by the platform call.
        m_portableUiViewProxy.onViewScrollChanged (l, t);
        super.onScrollChanged (l, t, oldl, oldt);
        }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // IPortableUiView implementation

    public PortableUiViewProxy getPortableUiViewProxy () {return m_portableUiViewProxy;}
    public View getView() {return this;}
    public void onJavaScriptViewDestroyed() {}
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
        {
        // The size computed by the proxy replaces the platform's own measurement.
        setMeasuredDimension (measuredWidth, measuredHeight);
        }

    public static IPortableUiView createPortableUiView(Context context) {return new PortableUiHorizontalScrollView(context);}

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Proxy
    static class PortableUiHorizontalScrollViewProxy extends PortableUiViewProxy
        {
        public PortableUiHorizontalScrollViewProxy (IPortableUiView portableUiView)
            {
            super (portableUiView);
            }

        public HorizontalScrollView getViewAsHorizontalScrollView () {return (HorizontalScrollView) getView();}
        /**
         * Callers that want a ViewGroup get the inner container rather than the scroll view.
         */
        public ViewGroup getViewAsViewGroup () {return ((PortableUiHorizontalScrollView)getIPortableUiView()).m_contentContainer;}

        //---------------------------------------------------------------------------------------
        //  @bsimethod
        //--------------+------------------------------------------------------------------------
        public void View_ScrollToLeft ()
            {
            HorizontalScrollView scrollView = (HorizontalScrollView) getView ();
            scrollView.fullScroll (View.FOCUS_LEFT);
            }

        //---------------------------------------------------------------------------------------
        //  @bsimethod
        //--------------+------------------------------------------------------------------------
        public void View_ScrollToRight ()
            {
            HorizontalScrollView scrollView = (HorizontalScrollView) getView ();
            scrollView.fullScroll (View.FOCUS_RIGHT);
            }

        //---------------------------------------------------------------------------------------
        //  @bsimethod
        //--------------+------------------------------------------------------------------------
        public void View_ScrollToHorizontalOffset (int horizontalOffset)
            {
            HorizontalScrollView scrollView = (HorizontalScrollView) getView ();
            // Jumps with no animation; the move triggers onScrollChanged, which reports the new
            // offset to the proxy.
            scrollView.setScrollX (horizontalOffset);
            }

        //---------------------------------------------------------------------------------------
        //  @bsimethod
        //--------------+------------------------------------------------------------------------
        public void View_HorizontalScrollView_FlashScrollIndicators ()
            {
            // The cast to this class is needed because only this class makes awakenScrollBars
            // public.
            PortableUiHorizontalScrollView horizontalScrollView = (PortableUiHorizontalScrollView) getViewAsHorizontalScrollView ();
            horizontalScrollView.awakenScrollBars ();
            }
        }
    }
