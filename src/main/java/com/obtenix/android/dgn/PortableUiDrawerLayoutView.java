/*
 * Adapts a support DrawerLayout to the portable UI bridge. The proxy adds one drawer at the start
 * edge and wraps the content in a FrameLayout, and it opens or closes the drawer on request. The
 * drawer is locked closed, so user gestures cannot open it and only proxy calls can. While it
 * slides, the listener shifts the content by the drawer's visible width. Open and close events are
 * reported to JavaScript boolean interfaces created in the constructor. Touch, layout and draw go
 * to the proxy before the DrawerLayout base, and measuring is forced to exact sizes.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class PortableUiDrawerLayoutView extends DrawerLayout implements IPortableUiView
{
    static class PortableUiDrawerLayoutViewProxy extends PortableUiViewProxy
    {
        public PortableUiDrawerLayoutViewProxy(IPortableUiView view)
        {
            super(view);
        }

        @Override
        public DrawerLayout getViewAsDrawerLayout()
        {
            return (DrawerLayout)getView();
        }

        @Override
        public ViewGroup getViewAsViewGroup()
        {
            return (ViewGroup)getView();
        }

        public void View_AddDrawer(PortableUiViewProxy drawer)
        {
            // The view is added before its params are read because DrawerLayout assigns its own
            // LayoutParams on add, which the cast relies on; gravity START marks the child as the
            // drawer.
            drawer.View_SetParent(this);
            getViewAsDrawerLayout().addView(drawer.getView());

            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)drawer.getView().getLayoutParams();
            params.gravity = Gravity.START;
            drawer.getView().setLayoutParams(params);
        }

        public void View_AddContentContainer(PortableUiViewProxy contentContainer)
        {
            // The FrameLayout gets no gravity, so DrawerLayout treats it as content. The empty
            // View added second is drawn above the content. Add this before the drawer so the
            // container is child 0, which the slide handler reads.
            contentContainer.View_SetParent(this);

            FrameLayout viewContainer = new FrameLayout(getView().getContext());
            viewContainer.addView(contentContainer.getView());
            viewContainer.addView(new View(getView().getContext()));
            getViewAsDrawerLayout().addView(viewContainer);
        }

        public void View_OpenDrawer()
        {
            // Utilize a handler and open the drawer at the end of the message queue.
            Handler handler = new Handler();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    getViewAsDrawerLayout().openDrawer(Gravity.START);
                }
            });
        }

        public void View_CloseDrawer()
        {
            getViewAsDrawerLayout().closeDrawers();
        }
    }
    protected PortableUiDrawerLayoutViewProxy m_portableUiViewProxy = new PortableUiDrawerLayoutViewProxy(this);
    /**
     * Last applied offset, used only by the animation path for API levels below Honeycomb.
     */
    private float m_lastTranslate = 0.0f;

    private int m_onDrawerOpenedInterface;
    private int m_onDrawerClosedInterface;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Returning false without calling super leaves the back key unconsumed and stops the
        // drawer from closing on it.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Ignore the back key here; don't pass it on to the drawer layout
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Both handlers always run; the event counts as consumed if either claims it.
        boolean consumed = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean handledInBase = super.onTouchEvent(event);
        return consumed || handledInBase;
    }

    public PortableUiDrawerLayoutView(Context context)
    {
        super(context);
        m_portableUiViewProxy.useSystemDimensions();
        m_portableUiViewProxy.setSuppressMeasureSpecs();
        m_portableUiViewProxy.setSuppressChildLayout();

        m_onDrawerOpenedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnDrawerOpened");
        m_onDrawerClosedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnDrawerClosed");

        // Locked closed, so swipes cannot open the drawer; only View_OpenDrawer and
        // View_CloseDrawer change it.
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setDrawerListener(new DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // Child 0 is read before the drawer is moved to the front, so it is the content
                // container only if that was added first.
                View view = getChildAt(0);
                DrawerLayout parent = (DrawerLayout)drawerView.getParent();
                parent.bringChildToFront(drawerView);
                parent.requestLayout();

                // Slide the content along with the drawer
                float moveFactor = (drawerView.getWidth() * slideOffset);

                // Example: a drawer 300 px wide at slideOffset 0.5 shifts the content 150 px; at
                // offset 0 it returns to 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    view.setTranslationX(moveFactor);
                }
                else
                {
                    // A zero-length animation from the last offset to the new one, with fillAfter,
                    // holds the content at the new position. Storing moveFactor makes the next
                    // slide start from there.
                    TranslateAnimation anim = new TranslateAnimation(m_lastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    view.startAnimation(anim);
                    m_lastTranslate = moveFactor;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onDrawerOpenedInterface);
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onDrawerClosedInterface);
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {
            }
        });
    }

    /**
     * DrawerLayout requires EXACTLY specs, so each size is rewrapped; for example, AT_MOST 1080
     * becomes EXACTLY 1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Pass on exact measure specs of the given sizes.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The proxy's group layout runs before DrawerLayout positions the children.
        m_portableUiViewProxy.onViewGroupLayout();
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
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

    // Handle any necessary cleanup when the view gets destroyed
    @Override
    public void onJavaScriptViewDestroyed()
    {

    }

    @Override
    public void onViewProxyMeasurement(int width, int height)
    {
        setMeasuredDimension(width, height);
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiDrawerLayoutView(context);
    }
}
