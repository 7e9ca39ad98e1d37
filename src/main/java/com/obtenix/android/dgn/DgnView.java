package com.obtenix.android.dgn;

import static com.obtenix.android.dgn.MobileDgn.logE;
import static com.obtenix.android.dgn.MobileDgn.logV;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtenix.android.service.DgnViewGyroBridge;
import com.obtenix.android.service.GyroService;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A SurfaceView that drives one native viewport, selected by its view index. It forwards touch,
 * surface lifecycle and view commands, and commands travel as JSON strings.
 */
public class DgnView extends SurfaceView implements SurfaceHolder.Callback2, IMessageHandler
{
    /// <summary>
    /// The current state of the view
    /// </summary>
    private static final int STATE_Detached = 0;
    /**
     * Lifecycle: Detached until bound to a surface, then Active. Surface loss moves it to
     * Suspended, and detaching from the window returns it to Detached.
     */
    private static final int STATE_Suspended = 1;
    private static final int STATE_Active = 2;

    /**
     * Factors below 1 zoom in and above 1 zoom out. 1/1.75 is about 0.571, so a zoomIn followed by
     * a zoomOut multiplies to 1 and restores the view.
     */
    private static final double DEFAULT_ZOOM_IN_FACTOR = 1.0 / 1.75;
    private static final double DEFAULT_ZOOM_OUT_FACTOR = 1.75;

    /* The velocity at which to regard the motion as a fling */
    private static final float MIN_FLING_VELOCITY = 250.0f;

    private int m_state;

    /**
     * Visibility last requested by the application, as opposed to the value forced to follow an
     * ancestor.
     */
    private int m_actualVisibility;
    /**
     * Reentrancy guard shared by onVisibilityChanged and setVisibility. It is true only while a
     * synced visibility is being applied.
     */
    private boolean m_changingVisibility;
    private boolean m_surfaceCreated;
    /**
     * -1 means no native viewport index has been assigned yet. Most entry points do nothing or
     * refuse input until it is set.
     */
    private int m_viewIndex = -1;
    private Context m_context;
    /**
     * Shared by every DgnView and kept in attach order. The last entry is the viewport drawn as
     * media overlay.
     */
    private static List<DgnView> s_viewports = new ArrayList<DgnView>(8);

    public static enum StandardViewRotation
    {
        NOT_STANDARD(-1),
        TOP(1),
        BOTTOM(2),
        LEFT(3),
        RIGHT(4),
        FRONT(5),
        BACK(6),
        ISO(7),
        RIGHT_ISO(8);


        private final int m_value;
        private static final SparseArray<StandardViewRotation> m_values = new SparseArray<StandardViewRotation>(2);

        static {
            for (StandardViewRotation o : EnumSet.allOf(StandardViewRotation.class)) {
                m_values.put(o.getValue(), o);
            }
        }

        StandardViewRotation(int value) {
            m_value = value;
        }

        public int getValue() {
            return m_value;
        }

        /**
         * Returns null for a value with no matching constant.
         */
        public static StandardViewRotation from(int value) {
            return m_values.get(value);
        }
    }

    public enum ZoomDirection
    {
        IN(0),
        OUT(1);

        private final int m_value;
        private static final SparseArray<ZoomDirection> m_values = new SparseArray<ZoomDirection>(2);

        static {
            for (ZoomDirection o : EnumSet.allOf(ZoomDirection.class)) {
                m_values.put(o.getValue(), o);
            }
        }

        ZoomDirection(int value) {
            m_value = value;
        }

        public int getValue() {
            return m_value;
        }

        /**
         * Returns null for a value with no matching constant.
         */
        public static ZoomDirection from(int value) {
            return m_values.get(value);
        }
    }

    /**
     * Tool names and message names shared with native code. The MESSAGE_ names key the response
     * delegates registered below.
     */
    public static final String TOOL_SelectElements = "MobileDgn.Tool.SelectElements";
    public static final String TOOL_WalkMobile = "MobileDgn.Tool.WalkMobile";
    public static final String TOOL_MeasurePoints = "MobileDgn.Tool.MeasurePoints";
    public static final String MESSAGE_DisplayedModelListResponse = "MobileDgn.Message.DisplayedModelListResponse";
    public static final String MESSAGE_LevelDisplayListResponse = "MobileDgn.Message.LevelDisplayListResponse";
    public static final String MESSAGE_ImageCaptureBufferFilled = "MobileDgn.Message.ImageCaptureBufferFilled";


    //---------------------------------------------------------------------------------------------------------------
    //---------------------   JNI CALLS       ---------------------------------------------------------------------
    private native void touchDownJni(int viewIndex, int pointerId, float px, float py, int pointerCount);
    private native void touchMoveJni(int viewIndex, int pointerId, float px, float py, int pointerCount);
    private native void touchUpJni(int viewIndex, int pid, int pointerCount);
    private native void touchCancelledJni(int viewIndex);
    private native void handleViewportResizeJni(int viewIndex);
    private native int redrawViewportJni(int viewIndex);
    private native int setViewportReadyJni(int viewIndex, Surface surface);
    private native int suspendJni(int viewIndex);
    private native int resumeJni(int viewIndex, Surface surface);
    private native int openViewportJni(int viewIndex, long viewId);
    private native void dumpViewInfoJni(int viewIndex);
    private native int closeViewportJni(int viewIndex, boolean detaching);
    private native void scrollJni(int viewIndex, int x, int y, boolean fullUpdate);
    private native void requestLevelDisplayListAsync(int viewIndex, String options);
    private native void requestDisplayedModelListAsync(int viewIndex, String options);
    private native void performUndoOperationJni(int viewIndex, boolean isMove);
    private native void requestImageCaptureBufferAsync(int viewIndex);
    private native int[] getImageCaptureBufferJni(int viewIndex);
    private native void alignWithGyroscopeJni(int viewIndex, boolean persist, boolean resetOrientation);
    private native void cancelAlignWithGyroscopeJni(int viewIndex);
    //---------------------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------------

    private DgnViewGyroBridge m_gyroListener = null;
    private boolean m_isGyroListenerRegistered = false;

    //
    //Constructor & initialization
    //---------------------------------------------------------------------------------------------------------------
    public DgnView(Context context) {
        super(context);
        initDgnView(context);
    }

    public DgnView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initDgnView(context);
    }

    /**
     * The holder callbacks are registered here so surfaceCreated, surfaceChanged,
     * surfaceRedrawNeeded and surfaceDestroyed reach this view.
     */
    private void initDgnView(Context context)
    {
        m_state = STATE_Detached;
        m_surfaceCreated = false;
        m_actualVisibility = VISIBLE;
        m_changingVisibility = false;
        m_context = context;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    public void setViewIndex(int index)
    {
        // The index is write-once. Later calls are logged and ignored, so the native viewport
        // binding never moves.
        if (-1 != m_viewIndex)
        {
            logE("View index should not be changed once it's set");
            return;
        }

        m_viewIndex = index;

        // If the surface already exists, surfaceCreated ran while the index was -1 and skipped the
        // native bind. The bind must be done here, or the viewport never gets a surface until the
        // next surfaceCreated.
        if (m_surfaceCreated)
        {
            setViewportReadyJni(m_viewIndex, this.getHolder().getSurface());
            m_state = STATE_Active;
        }
    }

    public void openView(long viewId)
    {
        if (-1 == m_viewIndex){
            logE("The application should set view index before using a view");
            return;
        }

        openViewportJni(this.m_viewIndex, viewId);
    }

    public void closeView()
    {
        if (-1 == m_viewIndex){
            logE("The application should set view index before using a view");
            return;
        }

        closeViewportJni(this.m_viewIndex, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        logV("DgnView.onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        logV("DgnView.onKeyUp");
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event)
    {
        logV("DgnView.onKeyShortcut");
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        logV("DgnView.onKeyLongPress");
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        logV("DgnView.onTrackballEvent");
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // Until an index is set, touches are refused so the event can go to other views.
        if (-1 == m_viewIndex) {
            return false;
        }

        // Get the index of the pointer that triggered the action
        int pid = event.getActionIndex();

        // Get the masked action being performed
        int action = event.getActionMasked();

        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            touchDownJni(
                    m_viewIndex,
                    event.getPointerId(pid),
                    event.getX(pid),
                    event.getY(pid),
                    event.getPointerCount()
                );
            break;

        case MotionEvent.ACTION_MOVE:
            // One MOVE event carries every active pointer, so each is forwarded. Only the current
            // positions are sent, not batched historical samples.
            for (int x = 0; x < event.getPointerCount(); x++)
            {
                touchMoveJni(
                        m_viewIndex,
                        event.getPointerId(x),
                        event.getX(x),
                        event.getY(x),
                        event.getPointerCount()
                    );
            }
            break;

        // For UP and POINTER_UP the pointer count still includes the pointer being lifted.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            touchUpJni(
                m_viewIndex,
                event.getPointerId(pid),
                event.getPointerCount()
                );
            break;

        case MotionEvent.ACTION_CANCEL:
            touchCancelledJni(
                m_viewIndex
                );
            break;

        default:
            break;
        }

        // Returning true claims the gesture, so later MOVE and UP events keep arriving after DOWN.
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        return false;
    }

    private void openContextMenu()
    {
        // Only an Activity can open a context menu; with any other context this does nothing.
        if (m_context instanceof Activity)
        {
            Activity a = (Activity) m_context;
            a.openContextMenu(this);
        }
    }

    /**
     * Called when this view or any ancestor changes visibility. When an ancestor becomes visible
     * again, this restores the visibility the application last asked for. Otherwise it mirrors the
     * ancestor's value. For example, parent GONE makes this view GONE; parent VISIBLE restores
     * m_actualVisibility.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        if (-1 == m_viewIndex)
            return;

        // setVisibility below calls back into this chain, so the flag stops the recursion. It also
        // keeps the value forced here from being recorded as the application's own choice.
        if (!m_changingVisibility)
        {
            m_changingVisibility = true;
            setVisibility(VISIBLE == visibility ? m_actualVisibility : visibility);
            m_changingVisibility = false;
        }
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Only calls made from outside the visibility sync record the requested value. The value
        // starts at 0, which is VISIBLE.
        if (!m_changingVisibility)
            m_actualVisibility = visibility;

        super.setVisibility(visibility);
    }

    //
    //This has the effect of erasing the ViewSnapshot
    //---------------------------------------------------------------------------------------------------------------
    @Override
    public void HandleMessage(String name, JsonValue body)
    {
        // Every delivered message clears the background, whatever its name. GetMessageTypes limits
        // delivery to ViewOpened.
        if (null != getBackground())
            setBackgroundDrawable(null);
    }

    @Override
    public List<String> GetMessageTypes()
    {
        List<String> messages = new ArrayList<String>(1);
        messages.add("MobileDgn.Message.ViewOpened");

        return messages;
    }

    //
    //Dump view info
    //---------------------------------------------------------------------------------------------------------------
    public void dumpViewInfo()
    {
        if (-1 != m_viewIndex)
            dumpViewInfoJni(m_viewIndex);
    }

    //
    // LevelDisplayList
    //---------------------------------------------------------------------------------------------------------------
    /**
     * Request the list of levels to be displayed for the current view.
     * @param cb Called back to receive the response.
     * @param query the options passed on with the request
     */
    public void requestLevelDisplayListAsync(AsyncResponseDelegate cb, String query)
    {
        // The delegate is keyed by message name, so it is registered before the native request can
        // produce its response.
        MobileDgn.registerResponseDelegate(MESSAGE_LevelDisplayListResponse, cb);
        requestLevelDisplayListAsync(m_viewIndex, query);
    }

    //
    // DisplayedModelList
    //---------------------------------------------------------------------------------------------------------------
    /**
     * Request the list of models displayed for the current view.
     * @param cb Called back to receive the response.
     * @param query the options passed on with the request
     */
    public void requestDisplayedModelListAsync(AsyncResponseDelegate cb, String query)
    {
        MobileDgn.registerResponseDelegate(MESSAGE_DisplayedModelListResponse, cb);
        requestDisplayedModelListAsync(m_viewIndex, query);
    }

    //
    // Request view snapshot
    // ---------------------------------------------------------------------------------------------------------------
    public void requestBitmapAsync(final BitmapResponseDelegate delegate)
    {
        requestImageDataAsync(new ImageDataResponseDelegate() {
            @Override
            public boolean onImageDataReceived(int[] data) {
                // The captured buffer is read as width×height ARGB pixels at the view's size when
                // the response arrives. createBitmap throws if the array is shorter than that, for
                // example after a resize.
                Bitmap bmp = Bitmap.createBitmap(data, getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                delegate.onBitmapReceived(bmp);
                return true;
            }
        });
    }

    public void requestImageDataAsync(final ImageDataResponseDelegate delegate)
    {
        // The delegate is registered before the request is sent, so the fill message cannot arrive
        // before anyone listens for it. The buffer is fetched only once that message arrives.
        MobileDgn.registerResponseDelegate(MESSAGE_ImageCaptureBufferFilled, new AsyncResponseDelegate() {
            @Override
            public boolean onResponseReceived(String type, JsonValue message) {
                delegate.onImageDataReceived(getImageCaptureBufferJni(m_viewIndex));
                return true;
            }
        });
        requestImageCaptureBufferAsync(m_viewIndex);
    }

    //
    //Surface creation & destruction (activity resume & pause)
    //---------------------------------------------------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        logV("DgnView[" + m_viewIndex + "].surfaceCreated (m_state=" + m_state + "; m_surfaceCreated=" + m_surfaceCreated + ")");

        // A flag still set here means an earlier surface was never cleared by surfaceDestroyed,
        // which only clears it once a view index is set. This surface then replaces it, and the
        // resume path is taken instead of a first-time bind.
        boolean surfaceDestroyed = false;  //Previous set surface (not current one) was destroyed otherwise
        if (m_surfaceCreated)
            surfaceDestroyed = true;

        m_surfaceCreated = true;
        // Registered on every surface creation and removed on every destruction, so the ViewOpened
        // message only reaches a view with a surface.
        MobileDgn.Messages().AddHandler(this);

        if(-1 != m_viewIndex)
        {
            // resume() acts only from STATE_Suspended with a live surface. A view that was never
            // bound (Detached) gets setViewportReadyJni instead, which is also the path taken
            // after a detach and reattach.
            if (surfaceDestroyed || STATE_Suspended == m_state)
            {
                this.resume();
            }
            else
            {
                setViewportReadyJni(this.m_viewIndex, this.getHolder().getSurface());
                m_state = STATE_Active;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        logV("DgnView[" + m_viewIndex + "].surfaceChanged: w=" + w +", h=" + h);

        // w and h are only logged. The native resize takes just the view index.
        if(-1 != m_viewIndex)
            handleViewportResizeJni(this.m_viewIndex);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder)
    {
        logV("DgnView[" + m_viewIndex + "].surfaceRedrawNeeded");

        // The platform expects the redraw to be complete when this callback returns.
        if(-1 != m_viewIndex)
            redrawViewportJni(this.m_viewIndex);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        logV("DgnView[" + m_viewIndex + "].surfaceDestroyed");

        // Removed whatever the index is, which pairs with the unconditional AddHandler in
        // surfaceCreated.
        MobileDgn.Messages().RemoveHandler(this);

        if(-1 != m_viewIndex)
        {
            // Suspend before clearing the flag. Both steps happen only when an index is set, so
            // with index -1 the flag stays true into the next surfaceCreated.
            suspend();
            m_surfaceCreated = false;
        }
    }

    //
    //Attach & Detach
    //---------------------------------------------------------------------------------------------------------------
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        logV("DgnView[" + m_viewIndex + "].onAttachedToWindow");

        // Only one viewport at a time holds the media-overlay Z order, and it is always the most
        // recently attached. All others are demoted before this one is promoted.
        for (int i = 0; i < s_viewports.size(); i++)
            s_viewports.get(i).setZOrderMediaOverlay(false);
        s_viewports.add(this);
        this.setZOrderMediaOverlay(true);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        logV("DgnView[" + m_viewIndex + "].onDetachedFromWindow");

        // Demote this view, then hand the overlay order to the newest remaining viewport, the last
        // entry in attach order.
        this.setZOrderMediaOverlay(false);
        s_viewports.remove(this);
        if (!s_viewports.isEmpty()) {
            DgnView viewportOnTop = s_viewports.get(s_viewports.size() - 1);
            viewportOnTop.setZOrderMediaOverlay(true);
        }

        closeViewportJni(this.m_viewIndex, true);

        this.setZOrderMediaOverlay (false);

        // Back to Detached with no surface, so the next surfaceCreated binds with
        // setViewportReadyJni rather than resuming.
        m_state = STATE_Detached;
        m_surfaceCreated = false;
    }

    //
    //Suspend & Resume
    //---------------------------------------------------------------------------------------------------------------
    private void suspend()
    {
        logV("DgnView[" + m_viewIndex + "].suspend");
        // Only an Active viewport is suspended, so repeated calls are harmless and a never-bound
        // view is left alone.
        if (STATE_Active != m_state)
        {
            logV("DgnView[" + m_viewIndex + "].suspend early return (m_state=" + m_state + ")");
            return;
        }

        // The registered flag is left set while suspended, so resume() can register the same
        // listener again.
        if(m_isGyroListenerRegistered)
            GyroService.unregisterListener(m_gyroListener);

        suspendJni(this.m_viewIndex);
        m_state = STATE_Suspended;
    }

    private void resume()
    {
        logV("DgnView[" + m_viewIndex + "].resume");
        // Resuming needs both a suspended native viewport and a current surface to hand it.
        if (STATE_Suspended != m_state || !m_surfaceCreated)
        {
            logV("DgnView[" + m_viewIndex + "].resume early return (m_state=" + m_state + "; m_surfaceCreated=" + m_surfaceCreated + ")");
            return;
        }

        if(m_isGyroListenerRegistered)
            GyroService.registerListener(m_gyroListener);

        resumeJni(this.m_viewIndex, this.getHolder().getSurface());
        m_state = STATE_Active;
    }

    //
    //View Commands
    //---------------------------------------------------------------------------------------------------------------
    private enum ViewCommand
    {
        /**
         * These numbers are sent to native code as the command type, so they must stay in step
         * with it. Reordering or renumbering changes which command runs.
         */
        ZOOM (0),
        ZOOM_ABOUT (1),
        ZOOM_TO_ELEMENT (2),
        ZOOM_TO_ELEMENTS (3),
        ZOOM_TO_SS (4),
        FIT (5),
        SET_RANGE2D (6),
        SET_CENTER (7),
        SET_MODEL_DISPLAY (8),
        SET_LEVEL_DISPLAY (9),
        SET_LEVEL_TRANSPARENCY (10),
        SET_DISPLAY_STYLE (11),
        APPLY_STANDARD_VIEW (12),
        ALIGN_WITH_GPS (13),
        CANCEL_ALIGN_WITH_GPS (14);

        private final int m_value;
        private static final SparseArray<ViewCommand> m_values = new SparseArray<ViewCommand>(9);

        static {
            for (ViewCommand o : EnumSet.allOf(ViewCommand.class)) {
                m_values.put(o.getValue(), o);
            }
        }

        ViewCommand(int value) {
            m_value = value;
        }

        public int getValue() {
            return m_value;
        }
    }


    //
    // ZoomAbout
    // ---------------------------------------------------------------------------------------------------------------
    public static JsonObject getZoomAboutOptions(int viewX, int viewY, double zoomFactor)
    {
        // A failure in the try is only logged, so the caller may get a partly filled object rather
        // than an exception.
        JsonObject options = new JsonObject();
        try
        {
            options.add("x", viewX);
            options.add("y", viewY);
            options.add("scaleFactor", zoomFactor);
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    public void zoomAbout(int viewX, int viewY, double zoomFactor)
    {
        zoomAbout(getZoomAboutOptions(viewX, viewY, zoomFactor));
    }

    /**
     * Zoom about an arbitrary view coordinate, instead of the 'center of view' as done by the {@link #zoom}
     * function
     * @param options A JSON object:
     * <code>{int x, int y, double scaleFactor, bool immediateHeal, JsonObject animation}</code>
     * 	<ul><li>
     * 		<code>x, y</code> is the coordinate in view space that will act as the focal point of the zoom.
     * 		<li>
     * 		<code>scaleFactor</code> is the zoom factor.
     * 		<li>
     * 		<code>immediateHeal</code> true if the view controller should immediately heal the view frustum before anything is drawn. false if the view controller should wait until the next "frame" moment.
     * 		<li>
     * 		<code>animation</code> A set of parameters controlling the animation, see {@link #addAnimationOptions}.
     * 	</ul>
     */
    public void zoomAbout(JsonObject options) {
        executeViewCommand(ViewCommand.ZOOM_ABOUT, options);
    }

    //
    // Zoom
    //---------------------------------------------------------------------------------------------------------------
    public static JsonObject getZoomOptions(ZoomDirection zoomDirection) {
        // Returns null for a direction without a case. Because executeViewCommand dereferences the
        // options, such a result must not be passed to zoom().
        final JsonObject options;

        switch (zoomDirection) {
            case IN:
                options = getZoomOptions(DEFAULT_ZOOM_IN_FACTOR);
                break;
            case OUT:
                options = getZoomOptions(DEFAULT_ZOOM_OUT_FACTOR);
                break;
            default:
                logE("Unknown ZoomDirection");
                options = null;
                break;
        }

        return options;
    }

    public static JsonObject getZoomOptions(double zoomFactor)
    {
        JsonObject options = new JsonObject();
        try
        {
            // Only zoomFactor is set here. Unlike the other builders, immediateHeal is left out.
            options.add("zoomFactor", zoomFactor);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    public void zoomIn()
    {
        this.zoom(getZoomOptions(ZoomDirection.IN));
    }

    public void zoomOut()
    {
        this.zoom(getZoomOptions(ZoomDirection.OUT));
    }

    /**
     * Zoom in or out from the center of the current view by the specified factor.
     * @param options a JSON object specifying the zoom factor:<br>
     * <code>{double zoomFactor, bool immediateHeal, JsonObject animation}</code>
     * 	<ul>
     * 	<li>
     * 		<code>zoomFactor</code> is the zoom factor (values below 1 zoom in, values above 1 zoom out).
     * 	<li>
     * 		<code>immediateHeal</code> true if the view controller should immediately heal the view frustum before anything is drawn. false if the view controller should wait until the next "frame" moment.
     * 	<li>
     * 		<code>animation</code> A set of parameters controlling the animation, see {@link #addAnimationOptions}.
     * </ul>
     */
    public void zoom(JsonObject options) {
        executeViewCommand(ViewCommand.ZOOM, options);
    }

    //
    // ZoomToElement
    //---------------------------------------------------------------------------------------------------------------
    /**
     * Specify options for zooming with no animation.
     * @param elementId the element to which the view should zoom.
     * @return a JSON object containing the specified elementId.
     */
    public static JsonObject getZoomToElementOptions(long elementId)
    {
        JsonObject options = new JsonObject();
        try
        {
            options.add("elementId", elementId);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Zoom to the center of the specified element, with no animation.
     * @param elementId the element to which the view should zoom.
     */
    public void zoomToElement(long elementId)
    {
        zoomToElement(getZoomToElementOptions(elementId));
    }

    /**
     * <javadoc>zoomToElement
     * Zooms to the center position of the specified element, with no size adjustment.
     * @param options A JSON object:<br>
     * <code>{long elementId, bool immediateHeal, JsonObject animation}</code>
     * 	<ul>
     * 	<li>
     * 		<code>elementId</code> is the element to which the view should zoom.
     * 	<li>
     * 		<code>immediateHeal</code> true if the view controller should immediately heal the view frustum before anything is drawn. false if the view controller should wait until the next "frame" moment.
     * 	<li>
     * 		<code>animation</code> A set of parameters controlling the animation, see {@link #addAnimationOptions}.
     * </ul>
     * </javadoc>
     */
    public void zoomToElement(JsonObject options) {
        executeViewCommand(ViewCommand.ZOOM_TO_ELEMENT, options);
    }

    //
    //ZoomToElements
    //---------------------------------------------------------------------------------------------------------------
    /**
     * Specify options for zooming to elements, with no animation.
     * @param elementIds the elements to which the view should zoom.
     * @return a JSON object containing the specified elementIds.
     */
    public static JsonObject getZoomToElementsOptions(long[] elementIds) {
        JsonObject options = new JsonObject();
        try
        {
            JsonArray arr = new JsonArray();
            // An empty array still sends "elementIds": [], which fits the whole view. A null array
            // throws inside the try and is caught, so the options go out with no elementIds
            // member.
            for (int i = 0; i < elementIds.length; i++)
                arr.add(elementIds[i]);
            options.add("elementIds", arr);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Zoom as close as possible to fit elements, with no animation.
     * @param elementIds the elements to fit.
     */
    public void zoomToElements(long[] elementIds)
    {
        this.zoomToElements(getZoomToElementsOptions(elementIds));
    }

    /**
     * Zooms to fit the specified list of elements with no animation. If there are no elements in the list, fit the entire view.
     * @param options A JSON object:<br>
     * <code>{long[] elementIds, bool immediateHeal, JsonObject animation}</code>
     * 	<ul>
     * 	<li>
     * 		<code>elementIds</code> is an array of the elements to which the view should zoom.
     * 	<li>
     * 		<code>immediateHeal</code> true if the view controller should immediately heal the view frustum before anything is drawn. false if the view controller should wait until the next "frame" moment.
     * 	<li>
     * 		<code>animation</code> A set of parameters controlling the animation, see {@link #addAnimationOptions}.
     * </ul>
     */
    public void zoomToElements(JsonObject options)
    {
        executeViewCommand(ViewCommand.ZOOM_TO_ELEMENTS, options);
    }

    //
    //ZoomToSelectionSet
    //--------------------------------------------------------------------------------------------------------------
    /**
     * Specify options for zooming to the current selection set, with no animation.
     * @return an empty JSON object.
     */
    public static JsonObject getZoomToSelectionSetOptions()
    {
        JsonObject options = new JsonObject();

        return options;
    }

    /**
     * <javadoc>zoomToSelectionSet
     * Zooms to the center position of the current selection set elements, with no zoom level change.
     * If the selection set is empty, fit the entire view.
     */
    public void zoomToSelectionSet()
    {
        zoomToSelectionSet(DgnView.getZoomToSelectionSetOptions());
    }

    public void zoomToSelectionSet(JsonObject options)
    {
        executeViewCommand(ViewCommand.ZOOM_TO_SS, options);
    }

    //
    // SetRange2D
    //---------------------------------------------------------------------------------------------------------------
    public static JsonObject getSetRange2dOptions(double xLowView, double yLowView, double xHighView, double yHighView)
    {
        JsonObject options = new JsonObject();

        try
        {
            JsonObject range = new JsonObject();
            // The arguments arrive as low x, low y, high x, high y. They are stored by key, so the
            // insertion order here does not matter.
            range.add("xlow", xLowView);
            range.add("xhigh", xHighView);
            range.add("ylow", yLowView);
            range.add("yhigh", yHighView);

            options.add("range", range);
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Adjust the "zoom window" to fit the given range by bringing in the left/right edges.
     * The other dimensions of the view are always left unchanged.
     * @param xLowView, yLowView, xHighView, yHighView define the range to fit in view coordinates.
     */
    public void setRange2d(double xLowView, double yLowView, double xHighView, double yHighView)
    {
        this.setRange2d(getSetRange2dOptions(xLowView, yLowView, xHighView, yHighView));
    }

    /**
     * Adjust the "zoom window" to fit the given range by bringing in the left/right edges.
     * The other dimensions of the view are always left unchanged.
     * @param options A JSON object containing doubles:
     * <code>{range: {xlow, ylow, xhigh, yhigh}; bool immediateHeal}</code>
     * 	<ul>
     * 	<li>
     * 		<code>xlow, ylow, xhigh, yhigh</code> define the range to fit in view coordinates.
     * 	<li>
     * 		<code>immediateHeal</code> true if the view controller should immediately heal the view frustum before anything is drawn. false if the view controller should wait until the next "frame" moment.
     * </ul>
     */
    public void setRange2d(JsonObject options) {
        executeViewCommand(ViewCommand.SET_RANGE2D, options);
    }

    //
    // SetCenter
    //--------------------------------------------------------------------------------------------------------------
    public static JsonObject getSetCenterOptions(double xCenterView, double yCenterView, double zoomFactor)
    {
        JsonObject options = new JsonObject();

        try
        {
            options.add("x", xCenterView);
            options.add("y", yCenterView);
            // The zoomFactor argument is sent under the key "zoomRadius".
            options.add("zoomRadius", zoomFactor);
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Move the center of this view to the given point in view coordinates. If specified, also adjust the "zoom window".
     * The other two dimensions of the view are always left unchanged.
     * @param xCenterView, yCenterView, zoomRadius
     * 	<ul>
     * 	<li>
     * 		<code>xCenterView, yCenterView</code> is movement destination in view coordinates.
     * 	<li>
     * 		<code>zoomRadius</code> is the new zoom factor or radius in view coordinates along the X-axis.
     * </ul>
     */
    public void setCenter(double xCenterView, double yCenterView, double zoomFactor) {
        this.setCenter(getSetCenterOptions(xCenterView, yCenterView, zoomFactor));
    }

    /**
     * Move the center of this view to the given point in view coordinates. If specified, also adjust the "zoom window".
     * The other two dimensions of the view are always left unchanged.
     * @param options A JSON object containing the doubles:
     * <code>{double x, double y, double zoomRadius; bool immediateHeal}</code>
     * 	<ul>
     * 	<li>
     * 		<code>x, y</code> is movement destination in view coordinates.
     * 	<li>
     * 		<code>zoomRadius</code> is the new zoom factor or radius in view coordinates along the X-axis.
     * 	<li>
     * 		<code>immediateHeal</code> true if the view controller should immediately heal the view frustum before anything is drawn. false if the view controller should wait until the next "frame" moment.
     * </ul>
     */
    public void setCenter (JsonObject options) {
        executeViewCommand(ViewCommand.SET_CENTER, options);
    }

    //
    // Fit
    //--------------------------------------------------------------------------------------------------------------
    private static JsonObject getFitOptions()
    {
        JsonObject options = new JsonObject();
        try
        {
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    /**
     * The margins go in a nested "margins" object next to immediateHeal.
     */
    private static JsonObject getFitOptions(int leftMargin, int topMargin, int rightMargin, int bottomMargin)
    {
        JsonObject options = new JsonObject();
        try
        {
            JsonObject margins = new JsonObject();
            margins.add("left", leftMargin);
            margins.add("top", topMargin);
            margins.add("right", rightMargin);
            margins.add("bottom", bottomMargin);

            options.add("margins", margins);
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    public void fit()
    {
        this.fit(getFitOptions());
    }

    /**
     * Fits the view while keeping the given margins clear on each side.
     */
    public void fit(int leftMargin, int topMargin, int rightMargin, int bottomMargin)
    {
        this.fit(getFitOptions(leftMargin, topMargin, rightMargin, bottomMargin));
    }

    public void fit(JsonObject options)
    {
        executeViewCommand(ViewCommand.FIT, options);
    }

    //
    // SetModelDisplay
    //--------------------------------------------------------------------------------------------------------------
    private static JsonObject getSetModelDisplayOptions(long modelId, boolean shouldModelBeDisplayed)
    {
        JsonObject options = new JsonObject();
        try
        {
            options.add("modelId", modelId);
            options.add("shouldModelBeDisplayed", shouldModelBeDisplayed);
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    public void setModelDisplay(long modelId, boolean shouldModelBeDisplayed)
    {
        this.setModelDisplay(getSetModelDisplayOptions(modelId, shouldModelBeDisplayed));
    }

    /**
     * Reveal or hide an entire model.
     * @param options A JSON object: <code>{long modelId; bool shouldModelBeDisplayed; bool immediateHeal}</code>
     */
    public void setModelDisplay(JsonObject options)
    {
        executeViewCommand(ViewCommand.SET_MODEL_DISPLAY, options);
    }

    //
    // SetLevelDisplay
    //--------------------------------------------------------------------------------------------------------------
    private static JsonObject getSetLevelDisplayOptions(long levelId, boolean shouldLevelBeDisplayed)
    {
        JsonObject options = new JsonObject();
        try
        {
            options.add("levelId", levelId);
            options.add("shouldLevelBeDisplayed", shouldLevelBeDisplayed);
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    public void setLevelDisplay(long levelId, boolean shouldLevelBeDisplayed)
    {
        this.setLevelDisplay(getSetLevelDisplayOptions(levelId, shouldLevelBeDisplayed));
    }

    /**
     * Reveal or hide a level.
     * @param options A JSON object: <code>{long levelId; bool shouldLevelBeDisplayed; bool immediateHeal}</code>
     */
    public void setLevelDisplay(JsonObject options)
    {
        executeViewCommand(ViewCommand.SET_LEVEL_DISPLAY, options);
    }

    //
    // SetLevelTransparency
    //--------------------------------------------------------------------------------------------------------------
    private static JsonObject getSetLevelTransparencyOptions(long levelId, double transparency)
    {
        JsonObject options = new JsonObject();
        try
        {
            options.add("levelId", levelId);
            options.add("transparency", transparency);
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Adjust the transparency with which a level is displayed.
     */
    public void setLevelTransparency(long levelId, double transparency)
    {
        this.setLevelTransparency(getSetLevelTransparencyOptions(levelId, transparency));
    }

    /**
     * Adjust the transparency with which a level is displayed.
     * @param options A JSON object: <code>{long levelId; double transparency; bool immediateHeal}</code>
     */
    public void setLevelTransparency(JsonObject options) {
        executeViewCommand(ViewCommand.SET_LEVEL_TRANSPARENCY, options);
    }

    //
    // SetDisplayStyle
    //--------------------------------------------------------------------------------------------------------------
    private static JsonObject getSetDisplayStyleOptions(String name)
    {
        JsonObject options = new JsonObject();
        try
        {
            options.add("name", name);
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    public void setDisplayStyle(String name)
    {
        this.setDisplayStyle(getSetDisplayStyleOptions(name));
    }

    /**
     * Set the display style for this view.
     * @param options display style name (string)
     */
    public void setDisplayStyle(JsonObject options) {
        executeViewCommand(ViewCommand.SET_DISPLAY_STYLE, options);
    }

    //
    // ApplyStandardViewRotation
    //--------------------------------------------------------------------------------------------------------------
    private static JsonObject getApplyStandardViewRotationOptions(StandardViewRotation standardViewRotation)
    {
        JsonObject options = new JsonObject();
        try
        {
            // NOT_STANDARD is sent as -1. A null rotation throws inside the try and is caught,
            // leaving standardView out of the options.
            options.add("standardView", standardViewRotation.getValue());
            options.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Sets up the rotation of the view using one of the defined rotation enumerations.
     */
    public void applyStandardViewRotation(StandardViewRotation standardViewRotation)
    {
        this.applyStandardViewRotation(getApplyStandardViewRotationOptions(standardViewRotation));
    }

    /**
     * Apply a standard view rotation
     * @param options JSONvalue containing the ID of the standard view rotation to apply, or -1 if no rotation should be applied
     * (for example, if the rotation was set by the user by dragging with the mouse):<br>
     * <code>{int standardView; bool immediateHeal}</code>
     * 	<ul>
     * 	<li>
     * 		<code>standardView</code> is an integer corresponding to a {@link StandardViewRotation}.
     * 	<li>
     * 		<code>immediateHeal</code> true if the view controller should immediately heal the view frustum before anything is drawn. false if the view controller should wait until the next "frame" moment.
     * </ul>
     */
    public void applyStandardViewRotation(JsonObject options) {
        executeViewCommand(ViewCommand.APPLY_STANDARD_VIEW, options);
    }

    //
    // AlignWithGPS
    //--------------------------------------------------------------------------------------------------------------
    // the behavior for persist=false is not implemented yet
    public void alignWithGPS(boolean persist)
    {
        JsonObject options = new JsonObject();
        try
        {
            // The value sent is always true, whatever the argument.
            options.add("persist", true);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        this.alignWithGPS(options);
    }

    /**
     * Align view with current GPS location and GPS heading. Continue to track GPS location and align accordingly.
     * @param options for now, we have {bool persist}. persist should always be true (to keep aligning).
     */
    public void alignWithGPS(JsonObject options)
    {
        executeViewCommand(ViewCommand.ALIGN_WITH_GPS, options);
    }

    public void cancelAlignWithGPS()
    {
        // This command takes no options, so an empty object is sent.
        executeViewCommand(ViewCommand.CANCEL_ALIGN_WITH_GPS, new JsonObject());
    }

    //
    // AddAnimationOptions
    //--------------------------------------------------------------------------------------------------------------
    /**
     * Adds a set of animation parameters when transitioning the view contents from point A to point B.
     * @param options already populated
     */
    public static void addAnimationOptions(JsonObject options)
    {
        // Defaults: 1500 ms animation, velocityFactor 1000 and rangePadding 1.0.
        addAnimationOptions(options, 1500, 1000, 1.0);
    }

    /**
     * Adds a set of animation parameters when transitioning the view contents from point A to point B.
     * @param time the time in milliseconds to take the animation to complete.
     * @param velocityFactor The factor used to calculate a violent or smooth total animation.
     * @param rangePadding a coefficient which modifies the padded size of the total current animation range.
     */
    public static void addAnimationOptions(JsonObject options, int time, int velocityFactor, double rangePadding)
    {
        JsonObject animationOptions = new JsonObject();
        try
        {
            animationOptions.add("time", time);
            animationOptions.add("velocityFactor", velocityFactor);
            animationOptions.add("rangePadding", rangePadding);
            // minimal-json's add() appends without checking for duplicate names. Calling this
            // twice on the same object leaves two "animation" members.
            options.add("animation", animationOptions);
        }
        catch (Exception e)
        {
            logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
    }

    //
    //Execute Commands
    //--------------------------------------------------------------------------------------------------------------
    private void executeViewCommand(ViewCommand command, JsonObject options)
    {
        // options must not be null, since it is serialised here; the view index is passed on as it
        // is, even when -1.
        executeViewCommand(m_viewIndex, command.getValue(), options.toString());
    }

    private native void executeViewCommand(int viewIndex, int commandType, String jsonObjString);


    //
    //Undo/Redo View
    //--------------------------------------------------------------------------------------------------------------
    public void performUndoOperation(boolean doPrevious)
    {
        performUndoOperationJni(this.m_viewIndex, doPrevious);
    }

    //
    //Native code
    //--------------------------------------------------------------------------------------------------------------

    public void scroll(int scrollX, int scrollY)
    {
        scrollJni(this.m_viewIndex, scrollX, scrollY, true);
    }

    /**
     * Lets package code choose whether the scroll does a full update; the public scroll always
     * asks for one.
     */
    void scroll(int dx, int dy, boolean notification)
    {
        scrollJni(this.m_viewIndex, dx, dy, notification);
    }

    /**
     * Any running alignment is cancelled first, so the listener is never registered twice. The
     * listener is created once and keeps the view index and settings it was built with; later
     * calls only update its mode and persistence.
     */
    public void alignWithGyroscope(boolean persist, int orientationMode, boolean resetOrientation)
    {
        cancelAlignWithGyroscope();
        alignWithGyroscopeJni(this.m_viewIndex, persist, resetOrientation);

        if(null == m_gyroListener)
            m_gyroListener = new DgnViewGyroBridge(this.m_viewIndex, orientationMode, persist);
        else{
            m_gyroListener.SetOrientationMode(orientationMode);
            m_gyroListener.SetPersistence(persist);
            // Only a reused listener needs its reference frame cleared. A newly built one is
            // constructed from the current arguments.
            if(resetOrientation)
                m_gyroListener.setReferenceFrameOrientation(null);
        }

        GyroService.registerListener(m_gyroListener);
        // While this is true, suspend() and resume() unregister and re-register the listener along
        // with the native viewport.
        m_isGyroListenerRegistered = true;

    }

    public void cancelAlignWithGyroscope()
    {
        cancelAlignWithGyroscopeJni(this.m_viewIndex);
        GyroService.unregisterListener(m_gyroListener);

        // After cancelling, suspend and resume no longer touch the gyroscope listener.
        m_isGyroListenerRegistered = false;
    }
}
