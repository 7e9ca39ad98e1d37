/*
 * Drives a DGN view placed on the test activity through its engine-facing proxy, replayed surface
 * callbacks, touch events and its DgnView methods. Results are read from the string records the
 * Engine class keeps in calls and callbacks. Every engine call carries the view index, so most
 * tests bind one first. Surface events are replayed by hand, so each test chooses the order of
 * created, changed, redraw and destroyed. A last test covers DPoint equality and the motion-event
 * logging helpers.
 */
package com.obtenix.android.dgn;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.obtenix.android.service.DgnViewGyroBridge;
import com.obtenix.android.service.GyroListener;
import com.obtenix.android.service.GyroService;
import com.obtenix.stub.engine.Engine;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The DGN view as the engine drives it through PortableUiDgnView. */
@RunWith(RobolectricTestRunner.class)
public class DgnViewTest extends RunningJavaScriptUi
{
    private PortableUiDgnView m_view;
    private PortableUiDgnView.PortableUiDgnViewProxy m_proxy;
    private SurfaceHolder m_holder;

    /**
     * Places the view at 100 by 80 points and keeps its proxy and the holder whose callbacks
     * surface() replays. Every test calls this first.
     */
    private void createView()
    {
        m_view = place(PortableUiDgnView.class, 0, 0, 100, 80);
        m_proxy = (PortableUiDgnView.PortableUiDgnViewProxy) m_view.getPortableUiViewProxy();
        m_holder = ((ShadowSurfaceView) Shadow.extract(m_view)).getFakeSurfaceHolder();
    }

    /** What the window does with a surface view's surface. */
    private void surface(String event)
    {
        // Iterates over a copy so that callbacks which register or remove themselves during the
        // event do not disturb the loop. Any name other than the first three is treated as
        // destroyed. The redraw case needs every registered callback to implement Callback2. The
        // changed case reports 200 by 160 pixels, which is the view's placed size.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(((ShadowSurfaceView.FakeSurfaceHolder) m_holder).getCallbacks()))
        {
            if (event.equals("created"))
                callback.surfaceCreated(m_holder);
            else if (event.equals("changed"))
                callback.surfaceChanged(m_holder, 1, 200, 160);
            else if (event.equals("redraw"))
                ((SurfaceHolder.Callback2) callback).surfaceRedrawNeeded(m_holder);
            else
                callback.surfaceDestroyed(m_holder);
        }
    }

    /**
     * Keeps the order of Engine.calls, so assertions on the joined string also check call order.
     */
    private static List<String> callsStartingWith(String prefix)
    {
        List<String> found = new ArrayList<String>();
        for (String call : Engine.calls)
            if (call.startsWith(prefix))
                found.add(call);
        return found;
    }

    @Test
    public void theViewportIsBoundOnceItsSurfaceExistsAndFollowsIt()
    {
        createView();
        surface("created");
        // No view index is bound yet, so a created surface alone does not make the view ready.
        assertTrue(callsStartingWith("DgnView.ready").isEmpty());
        m_proxy.View_SetViewIndex(3);
        assertEquals("[DgnView.ready 3]", callsStartingWith("DgnView.ready").toString());
        // Later index changes do not rebind the view: every following surface call still carries
        // 3.
        m_proxy.View_SetViewIndex(4);
        surface("changed");
        surface("redraw");
        surface("destroyed");
        // Recreating a destroyed surface resumes the view instead of reporting ready a second
        // time.
        surface("created");
        List<String> surfaceCalls = new ArrayList<String>();
        // Only the five surface-lifecycle calls are kept. The pattern needs a space after the
        // name, so no other DgnView call can match.
        for (String call : Engine.calls)
            if (call.matches("DgnView\\.(ready|resize|redraw|suspend|resume) .*"))
                surfaceCalls.add(call);
        assertEquals("[DgnView.ready 3, DgnView.resize 3, DgnView.redraw 3, DgnView.suspend 3, DgnView.resume 3]", surfaceCalls.toString());
    }

    @Test
    public void touchesReachTheEngineInViewPixels()
    {
        createView();
        m_proxy.View_SetViewIndex(1);
        long now = SystemClock.uptimeMillis();
        // Each touch call names view index 1 and the pointer id, and every call except cancel also
        // gives the pointer count. Coordinates arrive unchanged.
        m_view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 11;
        coords[0].y = 21;
        coords[1].x = 50;
        coords[1].y = 60;
        // The values after the coordinates are meta state, button state, x and y precision, device
        // id, edge flags, source and flags. A two-pointer move yields one touchMove per pointer,
        // and each reports a count of 2.
        m_view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // touchUp carries the pointer id and the count but no coordinates.
        m_view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 11, 21, 0));
        m_view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals("[DgnView.touchDown 1, 0, 10.0, 20.0, 1, DgnView.touchMove 1, 0, 11.0, 21.0, 2, DgnView.touchMove 1, 1, 50.0, 60.0, 2, "
                + "DgnView.touchUp 1, 0, 1, DgnView.touchCancelled 1]", callsStartingWith("DgnView.touch").toString());
    }

    @Test
    public void openingAViewClearsTheSnapshotAndCommandsReachTheEngine()
    {
        createView();
        m_proxy.View_SetViewIndex(2);
        surface("created");
        // This background plays the part of an earlier snapshot, which opening a view must clear.
        m_view.setBackgroundDrawable(new ColorDrawable(0xFF00FF00));
        m_proxy.View_OpenView(77);
        // The clearing is posted to the main looper, so the background is null only after the
        // looper idles.
        ShadowLooper.idleMainLooper();
        assertNull(m_view.getBackground());
        m_proxy.View_CloseView();
        // Closing reports the bound index 2 and a false flag.
        assertTrue(Engine.calls.contains("DgnView.close 2, false"));

        m_proxy.View_Zoom("{\"factor\":2}");
        m_proxy.View_ZoomAbout("{\"x\":1,\"y\":2,\"scaleFactor\":2}");
        m_proxy.View_ZoomToElement("{\"elementId\":5}");
        m_proxy.View_ZoomToSelectionSet("{}");
        // Malformed JSON still produces a command entry. The loop below checks only that its code
        // appears.
        m_proxy.View_Fit("not json");
        m_proxy.View_SetCenter("{\"x\":0,\"y\":0}");
        m_proxy.View_SetModelDisplay("{\"modelId\":1}");
        m_proxy.View_SetLevelDisplay("{\"levelId\":1}");
        m_proxy.View_SetLevelTransparency("{\"levelId\":1}");
        m_proxy.View_SetDisplayStyle("{\"name\":\"Wire\"}");
        m_proxy.View_ApplyStandardViewRotation("{\"rotation\":1}");
        // The same object used through its DgnView type. These calls also become engine commands.
        DgnView view = m_view;
        view.fit(1, 2, 3, 4);
        view.zoomToElements(new long[] {7, 8});
        view.setRange2d(0, 0, 10, 10);
        view.alignWithGPS(true);
        List<String> commands = callsStartingWith("DgnView.command");
        String all = commands.toString();
        // Each entry is the index, the command code and then the JSON. The zoom entries show that
        // proxy calls pass their JSON text through unchanged.
        assertTrue(all, all.contains("DgnView.command 2, 0, {\"factor\":2}"));
        assertTrue(all, all.contains("DgnView.command 2, 1, {\"x\":1,\"y\":2,\"scaleFactor\":2}"));
        assertTrue(all, all.contains("DgnView.command 2, 5, {}"));
        assertTrue(all, all.contains("DgnView.command 2, 11, {\"name\":\"Wire\"}"));
        assertTrue(all, all.contains("DgnView.command 2, 13, {\"persist\":true}"));
        // These codes are matched by prefix only, so their payloads, including the malformed one,
        // are not checked.
        for (int code : new int[] {2, 3, 4, 6, 7, 8, 9, 10, 12})
            assertTrue(code + " in " + all, all.contains("DgnView.command 2, " + code + ", "));
    }

    @Test
    public void listRequestsComeBackToTheJavaScriptCallbacks() throws Exception
    {
        createView();
        m_proxy.View_SetViewIndex(5);
        // Both requests answer asynchronously through JavaScript callbacks. The test waits only
        // for the later response and then expects the earlier one, so it relies on responses
        // completing in request order.
        m_proxy.View_RequestLevelDisplayList("{}");
        m_proxy.View_RequestDisplayedModelList("{}");
        idleUntil(() -> Engine.callbacks.toString().contains("_OnDisplayedModelListResponseReceived {\"status\":true,\"response\":[]}"));
        assertTrue(Engine.callbacks.toString().contains("_OnLevelDisplayListResponseReceived {\"status\":true,\"response\":[]}"));
    }

    @Test
    public void capturedImagesComeAtTheViewsSize() throws Exception
    {
        createView();
        m_proxy.View_SetViewIndex(6);
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        // The delegate runs only after the capture completes, so the test polls with idleUntil
        // instead of asserting at once.
        m_view.requestBitmapAsync(new BitmapResponseDelegate()
        {
            @Override
            public boolean onBitmapReceived(Bitmap bitmap)
            {
                bitmaps.add(bitmap);
                return true;
            }
        });
        idleUntil(() -> !bitmaps.isEmpty());
        // 200 by 160 pixels is the 100 by 80 points given to place, at the two pixels per point
        // that the placement assertions in the host test show.
        assertEquals(200, bitmaps.get(0).getWidth());
        assertEquals(160, bitmaps.get(0).getHeight());
    }

    @Test
    public void gyroscopeAlignmentRegistersABridgeUntilCancelled()
    {
        createView();
        m_proxy.View_SetViewIndex(7);
        // The two booleans reach the engine in order, after the index 7.
        m_proxy.View_AlignWithGyroscope(true, GyroService.OrientationMode.IGNORE_HEADING.getValue(), false);
        assertTrue(Engine.calls.contains("DgnView.alignWithGyroscope 7, true, false"));
        // This is the static collection itself, so the later contains check sees the bridge's
        // removal.
        Collection<?> listeners = ReflectionHelpers.getStaticField(GyroService.class, "s_listeners");
        GyroListener bridge = null;
        // Finds the bridge that the view registered. The test expects exactly such a listener to
        // be present.
        for (Object listener : listeners)
            if (listener instanceof DgnViewGyroBridge)
                bridge = (GyroListener) listener;
        // Passes an identity rotation matrix, which the engine records as one orientation call for
        // view 7.
        bridge.orientationUpdated(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, GyroService.UiOrientation.from(0));
        assertEquals(1, callsStartingWith("Gyro.orientation 7, true, [1.0, 0.0, 0.0").size());
        m_proxy.View_CancelAlignWithGyroscope();
        assertFalse(listeners.contains(bridge));
        assertTrue(Engine.calls.contains("DgnView.cancelAlignWithGyroscope 7"));
    }

    @Test
    public void pointsAreEqualWithinTheirToleranceAndInputEventsAreLogged()
    {
        // Coordinates that differ by 9e-7 compare equal and those that differ by 1e-6 do not, so
        // the tolerance lies between the two. The two-argument constructor sets z to 0.
        assertEquals(new DPoint(1, 2, 0), new DPoint(1.0000009, 2));
        assertFalse(new DPoint(0, 0, 0).equals(new DPoint(0.000001, 0, 0)));
        assertFalse(new DPoint().equals(null));
        assertEquals("DPoint(1.5,2.0,3.0)", new DPoint(1.5, 2, 3).toString());

        // Clears earlier log output so that only the lines from these two calls are checked.
        ShadowLog.clear();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 4, 0);
        down.setEdgeFlags(MotionEvent.EDGE_LEFT);
        AndroidUtil.logMotionEventAction(down);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        AndroidUtil.logInputEventSource(down);
        // Both helpers log under this tag. The action line includes the event's coordinates and
        // its edge flags.
        String log = ShadowLog.getLogsForTag("MobileDgnJava").toString();
        assertTrue(log, log.contains("ACTION_DOWN: x=3.0, y=4.0"));
        assertTrue(log, log.contains("EDGE_LEFT"));
        assertTrue(log, log.contains("SOURCE_TOUCHSCREEN"));
    }
}
