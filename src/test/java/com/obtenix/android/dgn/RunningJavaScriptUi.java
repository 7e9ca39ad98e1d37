/*
 * Starts MobileDgn, clears Engine's recordings and launches a JavaScriptUiActivity with its
 * default view context before each test, and tears the activity down after it. Subclasses create
 * widgets with place, which sets fixed points and forces a layout pass, then drive them with touch
 * and wait for background work with idleUntil. The xhdpi qualifier gives density 2, so one point
 * is two pixels, and native graphics mode draws real pixels.
 */
package com.obtenix.android.dgn;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obtenix.stub.engine.Engine;
import com.obtenix.stub.engine.ShadowJavaScriptUiContext;
import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The JavaScript UI host, its layout engine and styling, as the engine drives them. */
/**
 * A running JavaScript UI activity with its default view context added, for tests that drive
 * widgets the way the engine does (the stand-in's createView).
 */
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RunningJavaScriptUi
{
    protected ActivityController<JavaScriptUiActivity> m_controller;
    protected JavaScriptUiActivity m_activity;

    /** As a program does at its start: MobileDgn with the default documents folder and library. */
    public static void initializeMobileDgn()
    {
        MobileDgn.initialize(RuntimeEnvironment.getApplication(), new MobileDgnAppInfo()
        {
            @Override public String getLibraryName() { return null; }
            @Override public String getDocumentsDirectoryName() { return null; }
        });
    }

    @Before
    public void startActivity()
    {
        initializeMobileDgn();
        // Cleared before the activity starts, so nothing from an earlier test leaks in, while what
        // startup records is kept.
        Engine.clear();
        // setup runs create, start and resume to visible, so the decor view has the size layout()
        // reuses.
        m_controller = Robolectric.buildActivity(JavaScriptUiActivity.class).setup();
        m_activity = m_controller.get();
        m_activity.getJavaScriptUiContext().getDefaultViewContext().add();
        // Lets work posted while adding the view context finish before a test begins.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopActivity()
    {
        m_controller.pause().stop().destroy();
    }

    /** The default view context's container view, where the engine puts its first widgets. */
    protected PortableUiViewProxy root()
    {
        return ((IPortableUiView) m_activity.getJavaScriptUiContext().getDefaultViewContext().getView()).getPortableUiViewProxy();
    }

    /** A widget added to the root, placed at fixed points. */
    protected <T extends IPortableUiView> T place(Class<T> widget, double left, double top, double width, double height)
    {
        return place(widget, root(), left, top, width, height);
    }

    /** A widget added to the given parent, placed at fixed points. */
    protected <T extends IPortableUiView> T place(Class<T> widget, PortableUiViewProxy parent, double left, double top, double width, double height)
    {
        T view = ShadowJavaScriptUiContext.createView(widget);
        PortableUiViewProxy proxy = view.getPortableUiViewProxy();
        proxy.View_AddToParent(parent);
        proxy.View_LayoutSetFixedLeftPosition(left);
        proxy.View_LayoutSetFixedTopPosition(top);
        proxy.View_LayoutSetFixedWidth(width);
        proxy.View_LayoutSetFixedHeight(height);
        // The update is requested after all four fixed values, and layout() runs so the view has
        // its bounds when place returns.
        proxy.View_LayoutRequestUpdate();
        layout();
        return view;
    }

    protected void layout()
    {
        // Posted work runs first; measuring the decor at exactly its current size and laying it
        // out at its current bounds forces a layout pass now instead of waiting for a frame.
        ShadowLooper.idleMainLooper();
        View decor = m_activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
    }

    protected static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now; each event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper until the condition holds: some widgets answer from a background task. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        // At most 500 rounds of idling and 10 ms sleeps, about five seconds, before the final
        // assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
