/*
 * Checks the host activity, its view contexts, and the layout, styling and input handling of
 * JavaScript-side views as the engine drives them. Results are read from view geometry, drawn
 * pixels and the Engine class's records. Each test begins with the activity already started and
 * resumed, so those calls are already recorded. Sizes given to views are points, which become two
 * pixels each here. Colors are given as 0xRRGGBBAA.
 */
package com.obtenix.android.dgn;

import android.app.Fragment;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The JavaScript UI host, its layout engine and styling, as the engine drives them. */
/** The JavaScript UI host, its layout engine and styling, as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptUiHostTest extends RunningJavaScriptUi
{
    @Test
    public void theActivityHandsItsLifecycleAndConfigurationToTheContext()
    {
        // Start reports the available width and height.
        assertTrue(Engine.calls.contains("JavaScriptUiContext.start 320, 446"));
        assertTrue(Engine.calls.contains("JavaScriptUiContext.resume"));
        // Turned, the screen gives the available size measured as at start, less the status bar.
        RuntimeEnvironment.setQualifiers("+land");
        // What Android calls on an activity that handles its configuration changes.
        m_activity.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue(Engine.calls.toString(), Engine.calls.contains("JavaScriptUiContext.resize 470, 296"));
        // The engine must receive pause before stop.
        m_controller.pause().stop();
        assertTrue(Engine.calls.indexOf("JavaScriptUiContext.pause") < Engine.calls.indexOf("JavaScriptUiContext.stop"));
        // Returns the activity to the resumed state it was in when the test began.
        m_controller.start().resume();
    }

    @Test
    public void backAsksTheJavaScriptSideFirst()
    {
        // The engine's answer to message -8 decides what back does: a nonzero answer keeps the
        // activity, and zero lets it finish.
        Engine.answer("message -8", 1);
        m_activity.onBackPressed();
        assertFalse(m_activity.isFinishing());
        Engine.answer("message -8", 0);
        m_activity.onBackPressed();
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void theRootReportsVisibleAreaChangesAndEveryMessageReachesTheJavaScriptSide()
    {
        // The root has already sent message -15 before the test body runs.
        assertTrue(Engine.calls.toString().contains("JavaScriptUi.message -15"));
        MobileDgn.Messages().SendToUi("Test.Any", new JsonObject().add("a", 1));
        // SendToUi posts its message, so the looper must run before the name and JSON are
        // recorded.
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.messages.contains("Test.Any {\"a\":1}"));
    }

    @Test
    public void theDefaultViewContextFollowsItsTransactions()
    {
        PortableUiFragment context = m_activity.getJavaScriptUiContext().getDefaultViewContext();
        assertTrue(Engine.callbacks.toString().contains("_OnPlatformContainerViewCreated"));
        context.hide();
        // Fragment transactions commit asynchronously, so each state is checked only after idling.
        ShadowLooper.idleMainLooper();
        assertTrue(context.isHidden());
        context.show();
        context.detach();
        ShadowLooper.idleMainLooper();
        assertTrue(context.isDetached());
        // Detaching destroys the container view, and the JavaScript side is told about it.
        assertTrue(Engine.callbacks.toString().contains("_OnPlatformContainerViewDestroyed"));
        context.attach();
        ShadowLooper.idleMainLooper();
        assertFalse(context.isDetached());

        // A back-button transaction lands as one back-stack entry, which back undoes.
        PortableUiViewContextProxy proxy = context.getPortableUiViewContextProxy();
        proxy.ViewContext_BeginBackButtonTransaction();
        context.hide();
        proxy.ViewContext_CommitBackButtonTransaction();
        ShadowLooper.idleMainLooper();
        assertTrue(context.isHidden());
        assertEquals(1, m_activity.getFragmentManager().getBackStackEntryCount());
        // Popping that single entry reverses the hide.
        m_activity.getFragmentManager().popBackStackImmediate();
        assertFalse(context.isHidden());

        // Removing the fragment ends with the JavaScript side's _OnDestroy callback.
        context.remove();
        ShadowLooper.idleMainLooper();
        assertFalse(context.isAdded());
        assertTrue(Engine.callbacks.toString().contains("_OnDestroy"));
    }

    @Test
    public void viewsArePlacedInPixelsFromPoints()
    {
        // At two pixels per point, left 10 and top 20 become 20 and 40 pixels, and 100 by 50
        // becomes 200 by 100.
        PortableUiView fixed = place(PortableUiView.class, 10, 20, 100, 50);
        assertEquals(20, fixed.getLeft());
        assertEquals(40, fixed.getTop());
        assertEquals(200, fixed.getWidth());
        assertEquals(100, fixed.getHeight());

        // Insets from the parent's edges, an offset, and a dependency on the first view.
        PortableUiView inset = ShadowJavaScriptUiContext.createView(PortableUiView.class);
        PortableUiViewProxy proxy = inset.getPortableUiViewProxy();
        proxy.View_AddToParent(root());
        // A false flag means the value is in points, not a percentage.
        proxy.View_LayoutSetLeftInset(5, false);
        proxy.View_LayoutSetRightInset(10, false);
        proxy.View_LayoutAlignTopToBottom(fixed.getPortableUiViewProxy());
        proxy.View_LayoutSetTopOffset(4, false);
        proxy.View_LayoutSetFixedHeight(30);
        proxy.View_LayoutRequestLayoutChangedCallback();
        proxy.View_LayoutRequestUpdate();
        layout();
        int rootWidth = ((View) root().getView()).getWidth();
        // The left inset of 5 points is 10 pixels, and the right inset of 10 points is 20 pixels,
        // so the width is the root's width minus 30. The top sits 4 points, or 8 pixels, below the
        // first view, and the fixed height of 30 becomes 60.
        assertEquals(10, inset.getLeft());
        assertEquals(rootWidth - 30, inset.getWidth());
        assertEquals(fixed.getBottom() + 8, inset.getTop());
        // The layout-changed callback reports the id, then left, top, width and height, all in
        // pixels.
        assertTrue(Engine.calls.contains("JavaScriptUiContext.updateViewLayout " + proxy.getId() + ", 10, " + (fixed.getBottom() + 8) + ", " + (rootWidth - 30) + ", 60"));

        // Percent insets are of the parent's size.
        proxy.View_LayoutSetRightInset(50, true);
        proxy.View_LayoutRequestUpdate();
        layout();
        // A 50 percent right inset plus the 10-pixel left inset leaves half the root's width less
        // 10. The delta of 1 allows for rounding.
        assertEquals(rootWidth / 2 - 10, inset.getWidth(), 1);
    }

    @Test
    public void stylingAndHitTesting()
    {
        PortableUiView view = place(PortableUiView.class, 0, 0, 50, 50);
        PortableUiViewProxy proxy = view.getPortableUiViewProxy();
        // A view without a background color is not hit, so the point finds no view and gives -1.
        assertEquals(-1, PortableUiViewProxy.getViewAtPoint(10, 10));
        proxy.View_SetBackgroundColor(0xFF0000FF);
        assertEquals(proxy.getId(), PortableUiViewProxy.getViewAtPoint(10, 10));
        // 60 points lies outside the 50-point view.
        assertEquals(-1, PortableUiViewProxy.getViewAtPoint(60, 10));

        proxy.View_SetOpacity(0.5f);
        proxy.View_SetRotation(30);
        proxy.View_SetXTranslation(5);
        proxy.View_SetAnchorPoint(0.5f, 0.25f);
        assertEquals(0.5f, view.getAlpha(), 0);
        assertEquals(30, view.getRotation(), 0);
        // Translation is scaled like other sizes, so 5 points become 10 pixels.
        assertEquals(10, view.getTranslationX(), 0);
        // The anchor is a fraction of the view's 100 by 100 pixels, so 0.5 and 0.25 give pivots of
        // 50 and 25.
        assertEquals(50, view.getPivotX(), 0);
        assertEquals(25, view.getPivotY(), 0);
        proxy.View_Hide();
        assertNotEquals(View.VISIBLE, view.getVisibility());
        proxy.View_Show();
        assertEquals(View.VISIBLE, view.getVisibility());

        proxy.View_SetBorder(2, 0x00FF00FF, 15);
        proxy.View_SetCornerRadius(8, 15);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Rotation is cleared so that drawn pixels line up with the view's edges.
        view.setRotation(0);
        view.draw(new Canvas(drawn));
        // The 0x00FF00FF border draws as green at the top edge, and the 0xFF0000FF background
        // draws as red in the middle.
        assertEquals(Color.GREEN, drawn.getPixel(50, 1));
        assertEquals(Color.RED, drawn.getPixel(50, 50));

        PortableUiView front = place(PortableUiView.class, 0, 0, 50, 50);
        // Placed later, this view sits on top and takes the hit.
        front.getPortableUiViewProxy().View_SetBackgroundColor(0x0000FFFF);
        assertEquals(front.getPortableUiViewProxy().getId(), PortableUiViewProxy.getViewAtPoint(10, 10));
        proxy.View_BringToFront();
        // Bringing the first view forward makes it the hit again.
        assertEquals(proxy.getId(), PortableUiViewProxy.getViewAtPoint(10, 10));
    }

    @Test
    public void touchesTapsAndLongPressesReachTheJavaScriptSide()
    {
        PortableUiView view = place(PortableUiView.class, 0, 0, 50, 50);
        PortableUiViewProxy proxy = view.getPortableUiViewProxy();
        proxy.View_SetBackgroundColor(0xFF0000FF);
        proxy.View_SetEnableGestures(true);
        // The down and up reach the engine as pointer event 0 with the given coordinates. A
        // pointer event with code 7 that names this view's id is recorded as well.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        String calls = Engine.calls.toString();
        assertTrue(calls.contains("JavaScriptUi.pointerEvent 0, 10.0, 10.0"));
        assertTrue(calls.contains("JavaScriptUi.pointerEvent 7, 0.0, 0.0, 0, " + proxy.getId()));

        Engine.calls.clear();
        // The long-press path runs with a null event and sends message -13 with the view's id,
        // followed by another code 7 pointer event.
        proxy.onLongPress(null);
        assertTrue(Engine.calls.toString().contains("JavaScriptUi.message -13, -1, -1, -1, " + proxy.getId()));
        assertTrue(Engine.calls.toString().contains("JavaScriptUi.pointerEvent 7"));
    }
}
