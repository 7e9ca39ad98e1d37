/*
 * Wraps a platform view for a JavaScript-driven UI: it forwards touches, taps, long presses and
 * scrolls to the JavaScript UI context by view id, and applies backgrounds, partial borders,
 * rounded corners, visibility and z-order. It also runs its own constraint layout, held in points
 * on each proxy as insets, offsets, dependencies on parent or sibling proxies, and flag bits. A
 * position or size getter resolves that state lazily through layout(). A static generation
 * counter, when bumped, makes every proxy's cached result stale, and a container's
 * onViewGroupLayout converts each child's resolved rectangle to pixels and places it. The
 * constructor reads the context and id staged by setTmpValues, so that call must come first.
 */
package com.obtenix.android.dgn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Class that proxies View access and handles touch events.
 */
@SuppressWarnings("javadoc")
public class PortableUiViewProxy implements GestureDetector.OnGestureListener
{
    /**
     * The wrapped view. It is null for proxies built by createPortableUiViewProxy, which is why
     * invalidateLayout and layout check it before touching the platform view.
     */
    private IPortableUiView m_view;

    /**
     * Identifies this view in every message sent to the JavaScript UI context; it is copied from
     * s_tmpId at construction and can be replaced through setId.
     */
    private int m_id;

    /**
     * Created on the first View_SetEnableGestures(true) and kept afterwards; m_gesturesEnabled
     * alone decides whether it is fed events.
     */
    private GestureDetector m_gestureDetector;

    private JavaScriptUiContext m_context;

    /**
     * Starts true. When false, touches are not reported, this group intercepts its children's
     * touches, and hitTestView skips this view together with all of its children.
     */
    private boolean m_wantsTouches;

    private boolean m_gesturesEnabled;

    /**
     * Set by View_AddToParent or View_SetParent. It supplies the default width and height in
     * layout() and is the fallback edge for alignment when no dependency is set.
     */
    private PortableUiViewProxy m_parent;
    
    /**
     * Captured once from the context at construction. It converts points to pixels in
     * getDensityAdjustedDimension and in the measurement paths, while translation, border and
     * corner code reads m_context.getDisplayDensity() at call time.
     */
    private float m_screenDisplayDensity;
    
    /**
     * The proxies whose edges this view's edges align to. A null left or top dependency falls back
     * to m_parent; a null right or bottom dependency falls back to m_parent only while that
     * dimension is not fixed.
     */
    private PortableUiViewProxy m_leftDependency;

    private PortableUiViewProxy m_rightDependency;

    private PortableUiViewProxy m_topDependency;

    private PortableUiViewProxy m_bottomDependency;

    /**
     * Distance in points from the aligned edge, or a percentage of the dependency's width when
     * LeftInsetIsCalculated is set; the other insets follow the same rule on their own axis.
     */
    private double m_leftInset;

    /**
     * Added after the inset: points, or a percentage of this view's own width when
     * LeftOffsetIsCalculated is set.
     */
    private double m_leftOffset;

    private double m_topInset;

    private double m_topOffset;

    private double m_rightInset;

    private double m_bottomInset;

    /**
     * Resolved left edge in points, cached until the layout generation changes. Because it adds
     * the dependency's position, it is in the same space as the parent's position, and
     * layoutChildren subtracts the parent's left to get child-relative pixels.
     */
    private double m_leftPosition;

    private double m_topPosition;

    /**
     * Resolved width in points: a fixed value, a measured one when the system width is used, or
     * right position minus left position.
     */
    private double m_width;

    private double m_height;

    /**
     * Bit set built from LayoutFlag constants.
     */
    private int m_layoutFlags;

    /**
     * The s_layoutId value at which this proxy last ran layout(). Starting at -1 while s_layoutId
     * starts at 0 guarantees that the first read of a position runs layout.
     */
    private int m_lastLayoutId;

    /**
     * Layout generation shared by all proxies; incrementing it makes every proxy's m_lastLayoutId
     * differ, so each one recomputes on its next read.
     */
    private static int s_layoutId = 0;

    /**
     * True once a generation bump has been made and no system layout pass has run since. It
     * coalesces invalidations: while it is true, setSystemLayoutPending does not bump again.
     */
    private static boolean s_systemLayoutPending = true;
    
    /**
     * Pixel measure specs built by generateMeasureSpecs; while CustomMeasureSpecs is set,
     * getWidthSpec and getHeightSpec hand these out instead of the caller's default.
     */
    private int m_widthMeasureSpec;
    
    private int m_heightMeasureSpec;
    
    /**
     * Border width in points, applied to the sides chosen by m_borderMask.
     */
    private double m_borderWidth;
    
    /**
     * Side bits: left 1, top 2, right 4, bottom 8. A value of 0 or 15 is drawn by a
     * GradientDrawable stroke; values 1 to 14 are drawn from m_backgroundBitmap in onDrawView.
     */
    private int m_borderMask;
    
    private int m_borderColor;
    
    /**
     * Stored in RGBA order as received and converted with rgbaToArgb only when drawn.
     */
    private int m_backgroundColor;

    /**
     * Already converted to ARGB. Once it is set, the bitmap path paints the gradient instead of
     * m_backgroundColor.
     */
    private int[] m_backgroundGradientColors;
    
    /**
     * Name of a GradientDrawable.Orientation constant, resolved with valueOf wherever a gradient
     * is built.
     */
    private String m_gradientOrientation;
    
    /**
     * Radius in points; m_cornerRadiusMask picks the corners with bits top-left 1, top-right 2,
     * bottom-left 4, bottom-right 8.
     */
    private double m_cornerRadius;
    
    private int m_cornerRadiusMask;
    
    /**
     * Cached pixel rendering of a partial border and its background. Style setters null it so that
     * onDrawView rebuilds it, and its presence also lets onViewTouchEvent treat the view as having
     * a background.
     */
    private Bitmap m_backgroundBitmap;

    /**
     * Bits for m_layoutFlags. The 24 constants each occupy a distinct bit from 0x1 to 0x800000, so
     * any combination can be ORed together and tested independently.
     */
    static class LayoutFlag
    {
        public static final int LeftInsetIsCalculated = 0x1;

        public static final int LeftOffsetIsCalculated = 0x2;

        public static final int TopInsetIsCalculated = 0x4;

        public static final int TopOffsetIsCalculated = 0x8;

        public static final int RightInsetIsCalculated = 0x10;

        public static final int BottomInsetIsCalculated = 0x20;

        public static final int LeftDependencyIsRight = 0x40;

        public static final int TopDependencyIsBottom = 0x80;

        public static final int RightDependencyIsLeft = 0x100;

        public static final int BottomDependencyIsTop = 0x200;

        public static final int LeftPositionIsFixed = 0x400;

        public static final int TopPositionIsFixed = 0x800;

        public static final int WidthIsFixed = 0x1000;

        public static final int HeightIsFixed = 0x2000;

        public static final int InvokeJsCallback = 0x8000;

        public static final int SuppressLayout = 0x4000;

        public static final int ReportEnclosingSize = 0x10000;

        public static final int SuppressChildLayout = 0x20000;

        public static final int ReportMeasurements = 0x40000;

        public static final int UseSystemWidth = 0x80000;

        public static final int UseSystemHeight = 0x100000;

        public static final int QuickReportEnclosingSize = 0x200000;

        public static final int CustomMeasureSpecs = 0x400000;

        public static final int SuppressMeasureSpecs = 0x800000;
    }

    /**
     * Every field is reset here, so a new proxy has no dependencies, no fixed values and zero size
     * until layout or the JavaScript side configures it.
     */
    public PortableUiViewProxy(IPortableUiView view)
    {
        m_view = view;
        m_gestureDetector = null;
        m_context = null;
        m_wantsTouches = true;
        m_gesturesEnabled = false;
        m_parent = null;
        m_leftDependency = null;
        m_rightDependency = null;
        m_topDependency = null;
        m_bottomDependency = null;
        m_leftInset = 0;
        m_leftOffset = 0;
        m_topInset = 0;
        m_topOffset = 0;
        m_rightInset = 0;
        m_bottomInset = 0;
        m_leftPosition = 0;
        m_topPosition = 0;
        m_width = 0;
        m_height = 0;
        m_borderWidth = 0;
        m_borderMask = 0;
        m_borderColor = 0;
        m_backgroundColor = 0;
        m_backgroundBitmap = null;
        m_layoutFlags = 0;
        m_lastLayoutId = -1;
        // Zero-sized UNSPECIFIED specs are placeholders until generateMeasureSpecs fills in real
        // sizes during layout.
        m_widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        m_heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Context and id come from the static values staged by setTmpValues, so each construction
        // must be preceded by that call with a non-null context, because the density is read from
        // it on the next line.
        m_context = s_tmpContext;
        m_id = s_tmpId;
        m_screenDisplayDensity = m_context.m_screenDisplayDensity;
    }

    public JavaScriptUiContext getContext()
    {
        return m_context;
    }

    /**
     * The request payload joins the view id and the prototype with a space; id 12 and prototype
     * "Foo" give "12 Foo". The four sibling methods send the same payload under different
     * interface ids.
     */
    public int createJavaScriptStringObjectInterface(String prototype)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_STRING_OBJECT_INTERFACE_ID, m_id + " " + prototype);
    }

    public int createJavaScriptIntegerObjectInterface(String prototype)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_INTEGER_OBJECT_INTERFACE_ID, m_id + " " + prototype);
    }

    public int createJavaScriptDoubleObjectInterface(String prototype)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_DOUBLE_OBJECT_INTERFACE_ID, m_id + " " + prototype);
    }

    public int createJavaScriptBooleanObjectInterface(String prototype)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_BOOLEAN_OBJECT_INTERFACE_ID, m_id + " " + prototype);
    }

    public int createJavaScriptObjectWrapperObjectInterface(String prototype)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_PLATFORM_OBJECT_INTERFACE_ID, m_id + " " + prototype);
    }

    /**
     * The boolean result of the context call is discarded; only the request sent with objectId
     * matters here.
     */
    public void destroyJavaScriptObjectInterface(int objectId)
    {
        m_context.getJavaScriptBooleanObjectValue(JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, objectId);
    }

    public int getId()
    {
        return m_id;
    }

    public boolean onViewTouchEvent(MotionEvent motionEvent)
    {       
        boolean handled = false;
        
        // a view without a background lets touches pass through to its parent view
        if (m_wantsTouches && ((getView().getBackground() != null) || (m_backgroundBitmap != null)))
        {
            // forward the touch to the javascript ui context
            int result = JavaScriptUi.processMotionEvent(motionEvent, getId(), m_context);
            
            // the view may have had its touches disabled during the touch handling, in which case we do not report as handled
            if (m_wantsTouches)
            {
                if (m_gesturesEnabled)
                {
                    // The gesture detector sees the same event after the JavaScript context has
                    // processed it. It is non-null here because enabling gestures creates it
                    // before m_gesturesEnabled becomes true.
                    m_gestureDetector.onTouchEvent(motionEvent); 
                }
                
                // results of -1 and 0 mean that nothing handled the event
                handled = result != -1 && result != 0;
            }
        }
        
        // Returning false lets the platform offer the event to the parent view.
        return handled;
    }

    public boolean onViewGroupInterceptTouchEvent(MotionEvent ev)
    {
        // Return true to have this view group prevent its children from being forwarded touch events.
        // This is decided by the current value of m_wantsTouches.
        return !m_wantsTouches;
    }

    public void onDrawView(Canvas canvas)
    {
        // Only partial masks, 1 to 14, are painted here; masks 0 and 15 are rendered by the
        // GradientDrawable background instead.
        if (m_borderMask > 0 && m_borderMask < 15)
        { 
            // The layout width in points converted to pixels; for example, 150 points at density 2
            // gives a 300-pixel bitmap.
            int width = (int)Math.round(m_width * m_context.getDisplayDensity());
            int height = (int)Math.round(m_height * m_context.getDisplayDensity());

            // The bitmap is rebuilt only when it is missing or the size changed, so repeated draws
            // reuse one rendering; style setters set it to null to force a rebuild.
            if (m_backgroundBitmap == null || m_backgroundBitmap.getWidth() != width || m_backgroundBitmap.getHeight() != height)
            {
                m_backgroundBitmap = Bitmap.createBitmap(
                        width, 
                        height, 
                        Bitmap.Config.ARGB_8888);
            
                drawBackgroundToBitmap(m_backgroundBitmap);           
            }
            
            // Drawing at the scroll offsets keeps the border fixed to the visible area rather than
            // scrolling away with the content.
            canvas.drawBitmap(m_backgroundBitmap, getView().getScrollX(), getView().getScrollY(), null);
        }
    }
    
    public void onViewScrollChanged(int newLeft, int newTop)
    {
        // Reports the new scroll offset to the javascript ui context as a pointer event.
        JavaScriptUi.pointerEventJni(m_context.getNativeContextBuffer(), JavaScriptUi.POINTER_EVENT_SCROLL, newLeft, newTop, 0, m_id, -1, 0.0f, 0.0f);
    }

    protected IPortableUiView getIPortableUiView()
    {
        return m_view;
    }

    // Begin view accessors

    public View getView()
    {
        return m_view.getView();
    }

    /**
     * The base class answers null for every specific view kind; callers such as
     * View_SetEnableGestures test for non-null to learn what kind of view they hold.
     */
    public ViewGroup getViewAsViewGroup()
    {
        return null;
    }

    public RelativeLayout getViewAsRelativeLayout()
    {
        return null;
    }

    public FrameLayout getViewAsFrameLayout()
    {
        return null;
    }

    public TextView getViewAsTextView()
    {
        return null;
    }

    public EditText getViewAsEditText()
    {
        return null;
    }

    public ImageView getViewAsImageView()
    {
        return null;
    }

    public ScrollView getViewAsScrollView()
    {
        return null;
    }

    public HorizontalScrollView getViewAsHorizontalScrollView()
    {
        return null;
    }

    public ListView getViewAsListView()
    {
        return null;
    }

    public GridView getViewAsGridView()
    {
        return null;
    }

    public Button getViewAsButton()
    {
        return null;
    }

    public ImageButton getViewAsImageButton()
    {
        return null;
    }

    public DatePicker getViewAsDatePicker()
    {
        return null;
    }

    public Spinner getViewAsSpinner()
    {
        return null;
    }

    public SeekBar getViewAsSeekBar()
    {
        return null;
    }
    
    public Switch getViewAsSwitch()
    {
        return null;
    }

    public WebView getViewAsWebView()
    {
        return null;
    }

    public DgnView getViewAsDgnView()
    {
        return null;
    }

    public DrawerLayout getViewAsDrawerLayout()
    {
        return null;
    }

    // Begin view lifetime callbacks

    public View View_OnCreate()
    {
        return this.getView();
    }

    protected void View_OnDestroy()
    {
        // Notifies the wrapped view that its JavaScript counterpart is gone.
        m_view.onJavaScriptViewDestroyed();
    }

    // End view lifetime callbacks

    public void View_SetUpdateWidth(boolean value)
    {
        if (value)
        {
            // UseSystemWidth makes layout() take the width from the platform measurement instead
            // of from constraints.
            setLayoutFlag(LayoutFlag.UseSystemWidth);           
        }
        else
        {
            unsetLayoutFlag(LayoutFlag.UseSystemWidth);           
        }
    }
    
    public void View_SetUpdateHeight(boolean value)
    {
        if (value)
        {
            setLayoutFlag(LayoutFlag.UseSystemHeight);
        }
        else
        {
            unsetLayoutFlag(LayoutFlag.UseSystemHeight);
        }
    }
    
    public void View_SetDisableTouches(boolean disabled)
    {
        // The change takes effect on the next event; onViewTouchEvent checks the flag again after
        // JavaScript handling, so touches can be disabled mid-event.
        m_wantsTouches = !disabled;
    }

    public void View_SetEnableGestures(boolean enabled)
    {
        // we exclude the use of a gesture detector for button views as they are special and control their own click/long-click listeners.

        if (getViewAsButton() != null || getViewAsImageButton() != null)
        {
            // Buttons share the static listeners from JavaScriptUi; passing null removes them on
            // disable.
            getView().setOnClickListener(enabled ? JavaScriptUi.s_onClickListener : null);
            getView().setOnLongClickListener(enabled ? JavaScriptUi.s_onLongClickListener : null);
        }
        else
        {
            // The detector is created once and kept when gestures are disabled, so enabling again
            // reuses it.
            if (enabled && (m_gestureDetector == null))
                m_gestureDetector = new GestureDetector(getView().getContext(), this);
            
            m_gesturesEnabled = enabled;
        }
    }

    public void View_AddToParent(PortableUiViewProxy parent)
    {
        // The parent link is recorded before the view is added, so layout triggered by addView
        // already sees it as the alignment fallback.
        m_parent = parent;

        View view = getView();
        // Existing layout params are kept; WRAP_CONTENT on both axes is supplied only when the
        // view has none.
        if (view.getLayoutParams() == null)
        {
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The base getViewAsViewGroup returns null, so the parent must be a proxy whose override
        // returns its group.
        parent.getViewAsViewGroup().addView(view);
    }

    public void View_RemoveFromParent(PortableUiViewProxy parent)
    {
        m_parent = null;
        parent.getViewAsViewGroup().removeView(getView());
    }

    public void View_SetParent(PortableUiViewProxy parent)
    {
        // Only the layout link changes; the platform view hierarchy is left as it is.
        m_parent = parent;
    }

    public void View_SwapLayoutDependencies(PortableUiViewProxy to)
    {
        // A null target does nothing. Only these two proxies change: other proxies that depend on
        // either one keep their references, m_parent is not swapped, and no layout invalidation is
        // requested.
        if (to != null)
        {
            PortableUiViewProxy tmp;
            double dtmp;

            // swaps dependencies and inset/position/dimension values.
            tmp = to.m_bottomDependency;
            to.m_bottomDependency = m_bottomDependency;
            m_bottomDependency = tmp;

            tmp = to.m_topDependency;
            to.m_topDependency = m_topDependency;
            m_topDependency = tmp;

            tmp = to.m_leftDependency;
            to.m_leftDependency = m_leftDependency;
            m_leftDependency = tmp;

            tmp = to.m_rightDependency;
            to.m_rightDependency = m_rightDependency;
            m_rightDependency = tmp;

            dtmp = to.m_leftInset;
            to.m_leftInset = m_leftInset;
            m_leftInset = dtmp;

            dtmp = to.m_leftOffset;
            to.m_leftOffset = m_leftOffset;
            m_leftOffset = dtmp;

            dtmp = to.m_topInset;
            to.m_topInset = m_topInset;
            m_topInset = dtmp;

            dtmp = to.m_topOffset;
            to.m_topOffset = m_topOffset;
            m_topOffset = dtmp;

            dtmp = to.m_rightInset;
            to.m_rightInset = m_rightInset;
            m_rightInset = dtmp;

            dtmp = to.m_bottomInset;
            to.m_bottomInset = m_bottomInset;
            m_bottomInset = dtmp;

            dtmp = to.m_leftPosition;
            to.m_leftPosition = m_leftPosition;
            m_leftPosition = dtmp;

            dtmp = to.m_topPosition;
            to.m_topPosition = m_topPosition;
            m_topPosition = dtmp;

            dtmp = to.m_width;
            to.m_width = m_width;
            m_width = dtmp;

            dtmp = to.m_height;
            to.m_height = m_height;
            m_height = dtmp;
            
            // swap the layout flags as well; the flags in the mask stay with each view.
            int transferFlagsMask = LayoutFlag.SuppressLayout | LayoutFlag.InvokeJsCallback | LayoutFlag.ReportEnclosingSize
                    | LayoutFlag.SuppressChildLayout | LayoutFlag.ReportMeasurements | LayoutFlag.QuickReportEnclosingSize
                    | LayoutFlag.CustomMeasureSpecs | LayoutFlag.SuppressMeasureSpecs;
            // Everything outside the transfer mask moves to the other view. For example, if this
            // view has WidthIsFixed and SuppressLayout while to has neither, afterwards to has
            // WidthIsFixed and this view keeps only SuppressLayout.
            int preserveFlagsMask = ~transferFlagsMask;
            int tmpLayoutFlags = to.m_layoutFlags;
            to.m_layoutFlags = (m_layoutFlags & preserveFlagsMask) | (to.m_layoutFlags & transferFlagsMask);          
            m_layoutFlags = (tmpLayoutFlags & preserveFlagsMask) | (m_layoutFlags & transferFlagsMask);          
        }
    }

    /**
     * @param xTranslation
     *            The translation in the x direction.
     * 
     * Translates a view in the x direction by a given value. The value is in points, and is density adjusted. This will not affect layout computations.
     */
    public void View_SetXTranslation(float xTranslation)
    {
        // Points are scaled to pixels; for example, 10 points at density 3 gives a 30-pixel
        // translation.
        getView().setTranslationX(xTranslation * m_context.getDisplayDensity());
    }

    /**
     * @param yTranslation
     *            The translation in the y direction.
     * 
     * Translates a view in the y direction by a given value. The value is in points, and is density adjusted. This will not affect layout computations.
     */
    public void View_SetYTranslation(float yTranslation)
    {
        getView().setTranslationY(yTranslation * m_context.getDisplayDensity());
    }

    /**
     * @param anchorX
     *            The horizontal position of the anchor within the view, expressed as a factor of the view's width.
     * @param anchorY
     *            The vertical position of the anchor within the view, expressed as a factor of the view's height.
     * 
     * Sets the point that a view is anchored to for rotation and scaling. The coordinates of the point within the view are expressed as factors of the view's width and
     * height. This will not affect layout calculations.
     */
    public void View_SetAnchorPoint(float anchorX, float anchorY)
    {
        View view = this.getView();

        // getWidth and getHeight run layout first if it is stale; they give points, and the pivot
        // takes pixels. Example: an anchor of 0.5 on a view 200 points wide at density 2 gives a
        // pivot of 200.
        final float pivotX = getDensityAdjustedDimension(anchorX * this.getWidth());
        final float pivotY = getDensityAdjustedDimension(anchorY * this.getHeight());

        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
    }

    /**
     * @param angle
     *            The angle of the rotation, in degrees.
     * 
     * Rotates a view by a given angle of rotation around its anchor point. See SetAnchorPoint for a description of how
     * a rotation point is set for a view. This will not affect layout computations.
     */
    public void View_SetRotation(float angle)
    {
        // Rotation is applied by the platform about the pivot set in View_SetAnchorPoint.
        this.getView().setRotation(angle);
    }

    // Begin view stylization and content manipulation functions

    /**
     * Clears any background that is set on the native platform from the element.
     */
    public void View_UnsetBackground()
    {
        // Only the drawable is cleared; the stored color, gradient and border fields are untouched
        // and reused by a later style call.
        getView().setBackgroundDrawable(null);
    }

    /**
     * @param color
     *            The RGBA color in the following format: MSB[0xRRGGBBAA]LSB, where each component of the color has a valid range of [0x00 - 0xFF].
     * 
     * Sets the background color for a view.
     */
    public void View_SetBackgroundColor(int color)
    {
        // The color is stored first so the bitmap path can use it when it redraws later.
        m_backgroundColor = color;
        
        // With no border or a full border, a GradientDrawable can draw everything, including any
        // later stroke and corners added through getGradientDrawable.
        if (m_borderMask == 0 || m_borderMask == 15)
        {
            // this control has only corner rounding
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            // Example: RGBA 0xFF0000FF (opaque red) becomes ARGB 0xFFFF0000.
            drawable.setColor(rgbaToArgb(color));

            getView().setBackgroundDrawable(drawable);
        }
        else
        {
            // this control can have bordering behavior
            getView().setBackgroundDrawable(null);
            // Nulling the cache and enabling drawing makes onDrawView rebuild the bitmap with the
            // new color on the next frame.
            m_backgroundBitmap = null;
            // The platform skips onDraw for views flagged will-not-draw, which would leave the
            // partial border unpainted.
            getView().setWillNotDraw(false);
            getView().invalidate();
        }
    }

    /**
     * @param orientation
     *            The direction of the gradient, as defined by android's Orientation enumeration.
     * @param serializedColors
     *            String of RGBA values that are comma-separated.
     * 
     * Sets up a linear gradient scheme over a given view.
     */
    public void View_SetBackgroundGradientLinear(String orientation, String serializedColors)
    {
        m_gradientOrientation = orientation;
        
        // Each entry is parsed as a long and then cast, so unsigned RGBA values above
        // Integer.MAX_VALUE are accepted; for example "4278190335" is 0xFF0000FF and becomes ARGB
        // 0xFFFF0000. A malformed entry throws NumberFormatException.
        String[] parsedColors = serializedColors.split(",");

        m_backgroundGradientColors = new int[parsedColors.length];
        for (int i = 0; i < parsedColors.length; i++)
            m_backgroundGradientColors[i] = rgbaToArgb((int) Long.parseLong(parsedColors[i]));

        if (m_borderMask == 0 || m_borderMask == 15)
        {
            // this control has only corner rounding
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.valueOf(orientation), m_backgroundGradientColors);
            getView().setBackgroundDrawable(drawable);   
        }
        else
        {
            // this control can have bordering behavior
            getView().setBackgroundDrawable(null);
            m_backgroundBitmap = null;
            getView().setWillNotDraw(false);
            getView().invalidate();
        }
    }

    /**
     * Returns the view's background as a GradientDrawable, replacing a PaintDrawable or
     * ColorDrawable with a rectangle of the same color so that stroke and corner calls keep that
     * color. With no background, the replacement is transparent (color 0).
     */
    private GradientDrawable getGradientDrawable()
    {
        Drawable bg = getView().getBackground();
        if (!(bg instanceof GradientDrawable))
        {
            int color = 0;
            if (bg instanceof PaintDrawable)
                color = ((PaintDrawable) bg).getPaint().getColor();
            else if (bg instanceof ColorDrawable)
                color = ((ColorDrawable) bg).getColor();

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(color);
            bg = drawable;
            getView().setBackgroundDrawable(bg);
        }
        
        return (GradientDrawable)bg;
    }
    
    /**
     * @param borderWidth
     *            The width of the border, in points.
     * @param borderColor
     *            The RGBA color of the border in MSB[0xRRGGBBAA]LSB format with each component in the range [0x00 - 0xFF].
     * @param borderMask
     *            The mask that determines which sides of the borders are on.
     *            <ul>
     *            <li>Left: 1</li>
     *            <li>Top: 2</li>
     *            <li>Right: 4</li>
     *            <li>Bottom: 8</li>
     *            </ul>
     * 
     * Enables a solid border along the edges of the view.
     */
    public void View_SetBorder(float borderWidth, int borderColor, int borderMask)
    {
        // All three values are stored before the branch, so the bitmap path and later corner or
        // background calls read the current border.
        m_borderWidth = borderWidth;
        m_borderColor = borderColor;
        m_borderMask = borderMask;
        
        if (m_borderMask == 0 || m_borderMask == 15)
        {        
            // this control has only corner rounding
            GradientDrawable drawable = getGradientDrawable();
            // The stroke width is rounded to whole pixels; for example, 1.5 points at density 2
            // gives a 3-pixel stroke.
            int width = Math.round(borderWidth * m_context.getDisplayDensity());
            drawable.setStroke(width, rgbaToArgb(borderColor));
        }
        else
        {
            // this control can have bordering behavior
            getView().setBackgroundDrawable(null);
            m_backgroundBitmap = null;
            getView().setWillNotDraw(false);
            getView().invalidate();            
        }
    }

    /**
     * @param radius
     *            The radius of the curvature, in points.
     * @param mask
     *            The mask that determines which corners are rounded.
     *            <ul>
     *            <li>Top Left: 1</li>
     *            <li>Top Right: 2</li>
     *            <li>Bottom Left: 4</li>
     *            <li>Bottom Right: 8</li>
     *            </ul>
     * 
     * Turns on circular arcs at the corners of the view. When the bit for a corner is on then the curvature for it will be enabled. When it is off, that corner has a sharp
     * right angle.
     */
    public void View_SetCornerRadius(float radius, int mask)
    {
        m_cornerRadius = radius;
        m_cornerRadiusMask = mask;
        
        if (m_borderMask == 0 || m_borderMask == 15)
        {        
            // this control has only corner rounding
            GradientDrawable drawable = getGradientDrawable();
            // Example: radius 4 at density 2 with mask 5 (top-left and bottom-left) gives rad 8
            // and the radii {8,8,0,0,0,0,8,8}.
            int rad = Math.round(radius * m_context.getDisplayDensity());
            int tl = (mask & 1) != 0 ? rad : 0;
            int tr = (mask & 2) != 0 ? rad : 0;
            int bl = (mask & 4) != 0 ? rad : 0;
            int br = (mask & 8) != 0 ? rad : 0;
            // GradientDrawable takes x and y radii pairs in the order top-left, top-right,
            // bottom-right, bottom-left, so the bottom-right pair comes before the bottom-left
            // one.
            drawable.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
        }
        else
        {
            // this control can have bordering behavior
            getView().setBackgroundDrawable(null);
            m_backgroundBitmap = null;
            getView().setWillNotDraw(false);
            getView().invalidate();            
        }
    }

    /**
     * @param opacity
     *            Value in the range [0,1] indicating transparency to set for rendering of the view. 0 means completely transparent and 1 means completely opaque.
     * 
     * Sets the opacity of the view when rendered.
     */
    public void View_SetOpacity(float opacity)
    {
        // The value goes directly to the platform alpha; hitTestView treats an alpha of exactly 0
        // as not hittable.
        getView().setAlpha(opacity);
    }

    /** Assign an identifying string to the view. May be used by automation tools. */
    public void View_SetId(CharSequence id)
    {
        // The id becomes the content description, which is what accessibility and automation tools
        // read.
        getView().setContentDescription(id);
    }

    // Begin view visibility functions

    /**
     * Makes an already laid out view invisible. This will occupy the same space as setting it visible and does not change layout of the rest of the view hierarchy.
     */
    public void View_Hide()
    {
        // GONE = 8, VISIBLE = 0, INVISIBLE = 4
        getView().setVisibility(View.INVISIBLE);
    }

    /**
     * Makes an already laid out view visible. Editing a view while it is hidden will not cause it to automatically appear. This will occupy the same space as setting it
     * invisible and does not change layout of the rest of the view hierarchy.
     */
    public void View_Show()
    {
        // GONE = 8, VISIBLE = 0, INVISIBLE = 4
        getView().setVisibility(View.VISIBLE);
    }

    /** Requests that the view be logically located in front of all its sibling views. */
    public void View_BringToFront()
    {
        // bringToFront moves the view to the end of the parent's child list, which is drawn last
        // and hit-tested first.
        this.getView().bringToFront();

        // explicitly request layout and redraw of the parent view group so the new child order takes effect.
        View parent = (View) this.getView().getParent();
        if (parent != null)
        {
            parent.requestLayout();
            parent.invalidate();
        }
    }

    /** Requests that the view be logically located behind all its sibling views. */
    public void View_SendToBack()
    {
        ViewGroup parent = (ViewGroup) this.getView().getParent();
        if (parent != null)
        {
            // The child's index equals the number of siblings in front of the back slot that have
            // to be moved past it.
            int numViewsToSendBack = parent.indexOfChild(this.getView());

            // bring every view that is behind this one to the front, one at a time, which leaves this view at the back
            for (int i = 0; i < numViewsToSendBack; i++)
            {
                // Example: children [A, B, X, C] with X at index 2. Moving A to the front gives
                // [B, X, C, A], then moving B gives [X, C, A, B], leaving X first.
                View backView = parent.getChildAt(0);
                backView.bringToFront();
            }

            // explicitly request layout and redraw of the parent view group so the new child order takes effect.
            parent.requestLayout();
            parent.invalidate();
        }
    }

    // Begin GestureDetector.OnGestureListener implementation

    @Override
    public boolean onDown(MotionEvent ev)
    {
        // The gesture detector passes this value back from its onTouchEvent; onViewTouchEvent
        // ignores that value and uses the JavaScript result instead.
        return m_gesturesEnabled;
    }

    @Override
    public void onShowPress(MotionEvent ev)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev)
    {
        // A tap carries no coordinates, only the view id; the false return value is not used by
        // onViewTouchEvent.
        JavaScriptUi.pointerEventJni(m_context.getNativeContextBuffer(), JavaScriptUi.POINTER_EVENT_TAP, 0, 0, 0, getId(), -1, 0.0f, 0.0f);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent ev)
    {
        // A result of 1 means a JavaScript responder took the long press.
        int result = JavaScriptUi.sendIntMessageToJsUiContextForInt(m_context.getNativeContextBuffer(), 
                JavaScriptUi.VIEW_MESSAGE_LONGPRESS_EVENT, -1, -1, -1, getId());
        
        // no long press responder was found; perform a regular tap instead
        if (result != 1)
        {
            onSingleTapUp(ev);
        }        
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    // Begin internal implementation

    private static JavaScriptUiContext s_tmpContext = null;

    private static int s_tmpId = -1;

    /**
     * Lets the owner replace the context staged at construction.
     */
    void setContext(JavaScriptUiContext context)
    {
        m_context = context;
    }

    void setId(int id)
    {
        m_id = id;
    }

    /**
     * Stages the context and id that the next constructor call will read; both stay staged until
     * replaced, so consecutive constructions without a new call share an id.
     */
    static void setTmpValues(JavaScriptUiContext context, int id)
    {
        s_tmpContext = context;
        s_tmpId = id;
    }

    /**
     * Builds a proxy with no wrapped view, so methods that reach getView() must not be called on
     * it; the staged context is still required.
     */
    static PortableUiViewProxy createPortableUiViewProxy()
    {
        return new PortableUiViewProxy(null);
    }

    /**
     * Returns the front-most hittable view under (px, py), given in the candidate's parent's pixel
     * space, or null. A view is eligible only when visible and not fully transparent, and portable
     * views also need m_wantsTouches, except container views, which always pass that check.
     */
    private static View hitTestView(View candidate, int px, int py)
    {
        // a rectangular hit test in the coordinate space of the candidate's parent
        Rect bounds = new Rect();
        candidate.getHitRect(bounds);

        View result = null;

        if (bounds.contains(px, py) && candidate.getVisibility() == View.VISIBLE && (0.0f != candidate.getAlpha()))
        {
            if (!(candidate instanceof IPortableUiView) || (candidate instanceof PortableUiContextContainerView) || ((IPortableUiView) candidate).getPortableUiViewProxy().m_wantsTouches)
            {
                if (candidate instanceof ViewGroup)
                {
                    ViewGroup container = (ViewGroup) candidate;

                    // hit test the children of the container, front to back
                    for (int i = container.getChildCount() - 1; i >= 0; i--)
                    {
                        View child = container.getChildAt(i);

                        // transform the point into the children's coordinate space; only translation is taken into account
                        int translatedLeft = candidate.getLeft() + (int) candidate.getTranslationX();
                        int translatedTop = candidate.getTop() + (int) candidate.getTranslationY();
                        // Example: a candidate at left 100 with translationX 20 maps a point at px
                        // 150 to 30 for its children, so the child's hit rect is checked in the
                        // candidate's own space. Rotation and scale are ignored.
                        result = hitTestView(child, px - translatedLeft, py - translatedTop);

                        // we find the result closest to the front of the listing, so return our first find
                        if (result != null)
                            return result;
                    }
                }

                // surface views are always hit; other views only if they have a visible background
                if (!(candidate instanceof SurfaceView))
                {
                    Drawable bg = candidate.getBackground();

                    if (bg == null || (bg instanceof ColorDrawable && ((ColorDrawable) bg).getAlpha() == 0))
                    {
                        return null;
                    }
                }

                // Reached only after no child was hit, so the container itself is the result.
                result = candidate;
            }
        }

        return result;
    }

    /**
     * Takes a point in points, hit-tests the active context's view tree and returns the proxy id
     * of the view hit. It returns -1 when there is no active context, nothing is hit, or the hit
     * view is not a portable view.
     */
    public static int getViewAtPoint(int px, int py)
    {
        int answer = -1;

        JavaScriptUiContext ctx = JavaScriptUiContext.getActiveContext();
        if (ctx != null)
        {
            // assume a parent coordinate system compensating for the display density 
            px = (int) (px * ctx.getDisplayDensity());
            py = (int) (py * ctx.getDisplayDensity());

            // hit test from the root view of the active javascript ui context
            View defaultView = ctx.getDefaultViewContext().getView();
            // The root view is tested as a candidate in its parent's space, so the scaled point is
            // compared with the root's own hit rect.
            View hit = hitTestView(defaultView, px, py);
            if (hit != null)
            {
                if (hit instanceof IPortableUiView)
                {
                    IPortableUiView portableView = (IPortableUiView) hit;
                    answer = portableView.getPortableUiViewProxy().getId();
                }
            }
        }

        return answer;
    }
    
    /**
     * Moves the low alpha byte to the top; for example, 0x11223344 (r 0x11, g 0x22, b 0x33, a
     * 0x44) becomes 0x44112233.
     */
    protected static int rgbaToArgb(int rgba)
    {
        int r = (rgba >> 24) & 0xff;
        int g = (rgba >> 16) & 0xff;
        int b = (rgba >> 8) & 0xff;
        int a = rgba & 0xff;

        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Rounds points times density to whole pixels; for example, 12.3 points at density 2 is 24.6,
     * which rounds to 25.
     */
    protected int getDensityAdjustedDimension(double value)
    {
        return (int)Math.round(m_screenDisplayDensity * value);
    }
    
    /**
     * Paints a partial border in layers. First, the whole bitmap is filled with the border color
     * in the rounded shape. Next, a black rounded rectangle the size of the inner area is drawn
     * and composited with DST_OUT to punch that area transparent. Finally, the background is
     * painted into the same inner bitmap and drawn over the hole, leaving border color only on the
     * sides whose mask bit is set.
     */
    private void drawBackgroundToBitmap(Bitmap bitmap)
    {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        bitmap.setHasAlpha(true);
        Canvas canvasForStrokeColor = new Canvas(bitmap);
        GradientDrawable drawableForStrokeColor = new GradientDrawable();
        // Drawables paint nothing until their bounds are set, so every drawable here gets explicit
        // bounds before draw.
        drawableForStrokeColor.setBounds(0, 0, width, height);
        drawableForStrokeColor.setColor(rgbaToArgb(m_borderColor));
        
        // The cast truncates the radius before scaling; for example, 4.7 points at density 2 gives
        // 8, not 9.
        int rad = Math.round((int)m_cornerRadius * m_context.getDisplayDensity());
        int tl = (m_cornerRadiusMask & 1) != 0 ? rad : 0;
        int tr = (m_cornerRadiusMask & 2) != 0 ? rad : 0;
        int bl = (m_cornerRadiusMask & 4) != 0 ? rad : 0;
        int br = (m_cornerRadiusMask & 8) != 0 ? rad : 0;
       
        drawableForStrokeColor.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
        drawableForStrokeColor.draw(canvasForStrokeColor);
        
        // Only sides whose mask bit is set shrink the inner area. For example, mask 1 with border
        // 4 on a 200 by 100 bitmap gives a 196 by 100 inner area placed at (4, 0).
        double borderLeft = (m_borderMask & 1) != 0 ? m_borderWidth : 0.0f;
        double borderTop = (m_borderMask & 2) != 0 ? m_borderWidth : 0.0f;
        double borderRight = (m_borderMask & 4) != 0 ? m_borderWidth : 0.0f;
        double borderBottom = (m_borderMask & 8) != 0 ? m_borderWidth : 0.0f;

        Bitmap innerBitmap = Bitmap.createBitmap(
                (int)(width - borderLeft - borderRight), 
                (int)(height - borderTop - borderBottom), 
                Bitmap.Config.ARGB_8888);
        innerBitmap.setHasAlpha(true);
        Canvas canvasForEraseMask = new Canvas(innerBitmap);
        
        GradientDrawable drawableForEraseMask = new GradientDrawable();
        drawableForEraseMask.setColor(0xff000000);
        drawableForEraseMask.setBounds(
                0, 
                0, 
                (int)(width - borderRight - borderLeft), 
                (int)(height - borderBottom - borderTop));
        // Each inner radius is the outer radius minus half the border width, clamped at 0; rad 10
        // with border 4 gives 8, and rad 1 with border 4 gives 0.
        tl = tl - ((int)(m_borderWidth / 2)) > 0 ? tl - ((int)(m_borderWidth / 2)) : 0;
        tr = tr - ((int)(m_borderWidth / 2)) > 0 ? tr - ((int)(m_borderWidth / 2)) : 0;
        bl = bl - ((int)(m_borderWidth / 2)) > 0 ? bl - ((int)(m_borderWidth / 2)) : 0;
        br = br - ((int)(m_borderWidth / 2)) > 0 ? br - ((int)(m_borderWidth / 2)) : 0;
        drawableForEraseMask.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });       
        drawableForEraseMask.draw(canvasForEraseMask);
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // DST_OUT erases the destination wherever the source is opaque, so the inner black shape
        // removes the border color in the middle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));        
        canvasForStrokeColor.drawBitmap(innerBitmap, (int)borderLeft, (int)borderTop, paint);
        // The inner bitmap is cleared so it can be reused for the background layer without the
        // black mask showing.
        innerBitmap.eraseColor(0x00000000);
        
        GradientDrawable backgroundDrawable = null;
        // A stored gradient takes precedence over the plain background color.
        if (m_backgroundGradientColors != null)
        {
            backgroundDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.valueOf(m_gradientOrientation), 
                    m_backgroundGradientColors);  
        }
        else
        {
            backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setColor(rgbaToArgb(m_backgroundColor));
        }
        
        backgroundDrawable.setBounds(
                0, 
                0, 
                (int)(width - borderRight - borderLeft), 
                (int)(height - borderBottom - borderTop));
        backgroundDrawable.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });       
        backgroundDrawable.draw(canvasForEraseMask);
        // Drawn with no paint, so the background composites normally over the hole punched
        // earlier.
        canvasForStrokeColor.drawBitmap(innerBitmap, (int)borderLeft, (int)borderTop, null);
    }
    
    /**
     * The window location in pixels divided by density; for example, 300 pixels at density 2 gives
     * 150 points.
     */
    public double getLeftPositionRelativeToWindow()
    {
        int[] location = new int[2];  
        this.getView().getLocationInWindow(location);
        return (double)location[0] / m_screenDisplayDensity;
    }
    
    public double getTopPositionRelativeToWindow()
    {
        int[] location = new int[2];  
        this.getView().getLocationInWindow(location);
        return (double)location[1] / m_screenDisplayDensity;
    } 

    // portable layout engine

    public void onViewGroupLayout()
    {
        // Clears the pending flag first, so that changes requested during this pass start a new
        // generation.
        onSystemLayout();

        boolean suppressChildLayout = isLayoutFlagSet(LayoutFlag.SuppressChildLayout);
        boolean reportEnclosingSize = isLayoutFlagSet(LayoutFlag.ReportEnclosingSize);

        // The full enclosing-size report needs two passes, because children may depend on this
        // view's size, which is itself derived from the children.
        if (reportEnclosingSize && !isLayoutFlagSet(LayoutFlag.QuickReportEnclosingSize))
        {
            // do a dry run to calculate the enclosing size of the children
            layoutChildren(true, true, false);

            // clear the validation cache to force any derived layout to rerun using the calculated size from the dry run
            forceLayout();

            // perform any appropriate child layout
            layoutChildren(suppressChildLayout, false, true);
        }
        else
        {
            // The single pass covers plain layout and the quick report, where the enclosing size
            // is measured in the same pass that places the children.
            layoutChildren(suppressChildLayout, reportEnclosingSize, false);
        }
    }

    /**
     * Empty hook called on each portable child by layoutChildren before its position is read.
     */
    void onLayout()
    {
    }

    /**
     * Reports pixel sizes to the wrapped view only when ReportMeasurements is set. A fixed
     * dimension is reported from the stored points, for example a fixed width of 50 at density 2
     * as 100; otherwise the platform's measured size is used.
     */
    public void onViewMeasure()
    {
        if (isLayoutFlagSet(LayoutFlag.ReportMeasurements))
        {
            final View view = getView();

            int wdt = isLayoutFlagSet(LayoutFlag.WidthIsFixed) ? getDensityAdjustedDimension(m_width):
                view.getMeasuredWidth();
            
            int hgt = isLayoutFlagSet(LayoutFlag.HeightIsFixed) ? getDensityAdjustedDimension(m_height):
                view.getMeasuredHeight();
            
            m_view.onViewProxyMeasurement(wdt, hgt);
        }
    }

    public void setReportMeasurements()
    {
        setLayoutFlag(LayoutFlag.ReportMeasurements);
    }

    public void setSuppressMeasureSpecs()
    {
        setLayoutFlag(LayoutFlag.SuppressMeasureSpecs);
    }

    public void setSuppressLayout()
    {
        setLayoutFlag(LayoutFlag.SuppressLayout);
    }

    public void setSuppressChildLayout()
    {
        setLayoutFlag(LayoutFlag.SuppressChildLayout);
    }

    public void useSystemDimensions()
    {
        setLayoutFlag(LayoutFlag.UseSystemWidth);
        setLayoutFlag(LayoutFlag.UseSystemHeight);
    }

    public void setReportEnclosingSize()
    {
        setLayoutFlag(LayoutFlag.ReportEnclosingSize);
    }

    /**
     * The root container turns platform measure specs into its own size. When the size changed,
     * the layout callback is sent and the global generation is bumped so that every proxy
     * recomputes.
     */
    public void onContextContainerViewMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (reportSystemDimensions(widthMeasureSpec, heightMeasureSpec))
        {
            // the measured size changed, so report it and invalidate the layout of all views
            invokeJsLayoutCallback();
            forceSetSystemLayoutPending();
        }

        // Marking this proxy valid for the current generation keeps layout() from overwriting the
        // system-given size with constraint values.
        setValidLayout();
    }

    /**
     * Stores the spec sizes converted to points and reports whether either differs from the stored
     * size; for example, 1080 pixels at density 3 gives 360 points.
     */
    public boolean reportSystemDimensions(int widthSpec, int heightSpec)
    {
        float wdt = View.MeasureSpec.getSize(widthSpec) / m_screenDisplayDensity;
        float hgt = View.MeasureSpec.getSize(heightSpec) / m_screenDisplayDensity;

        // Exact float comparison: any change in pixel size counts as a change, and an identical
        // size does not, so an identical measure pass skips the callback.
        boolean measurementsChanged = wdt != m_width || hgt != m_height;

        m_width = wdt;
        m_height = hgt;

        return measurementsChanged;
    }

    public void View_LayoutSetReportMeasurements()
    {
        setReportMeasurements();
    }

    public void View_LayoutRequestUpdate()
    {
        // Requests a generation bump and a platform layout pass without changing any constraint.
        invalidateLayout();
    }

    /**
     * The View_Layout* methods below are the externally called forms; each passes invalidate true
     * so that the change marks layout stale and requests a platform layout.
     */
    public void View_LayoutAlignLeftToLeft(PortableUiViewProxy relativeView)
    {
        alignLeftToLeft(relativeView, true);
    }

    public void View_LayoutAlignLeftToRight(PortableUiViewProxy relativeView)
    {
        alignLeftToRight(relativeView, true);
    }

    public void View_LayoutAlignRightToRight(PortableUiViewProxy relativeView)
    {
        alignRightToRight(relativeView, true);
    }

    public void View_LayoutAlignRightToLeft(PortableUiViewProxy relativeView)
    {
        alignRightToLeft(relativeView, true);
    }

    public void View_LayoutAlignTopToTop(PortableUiViewProxy relativeView)
    {
        alignTopToTop(relativeView, true);
    }

    public void View_LayoutAlignTopToBottom(PortableUiViewProxy relativeView)
    {
        alignTopToBottom(relativeView, true);
    }

    public void View_LayoutAlignBottomToBottom(PortableUiViewProxy relativeView)
    {
        alignBottomToBottom(relativeView, true);
    }

    public void View_LayoutAlignBottomToTop(PortableUiViewProxy relativeView)
    {
        alignBottomToTop(relativeView, true);
    }

    public void View_LayoutUnsetLeftDependency()
    {
        unsetLeftDependency(true);
    }

    public void View_LayoutUnsetTopDependency()
    {
        unsetTopDependency(true);
    }

    public void View_LayoutUnsetRightDependency()
    {
        unsetRightDependency(true);
    }

    public void View_LayoutUnsetBottomDependency()
    {
        unsetBottomDependency(true);
    }

    /**
     * When calculateInset is true, the value is read as a percentage of the dependency's size
     * instead of points.
     */
    public void View_LayoutSetLeftInset(double leftInset, boolean calculateInset)
    {
        setLeftInset(leftInset, calculateInset, true);
    }

    public void View_LayoutSetTopInset(double topInset, boolean calculateInset)
    {
        setTopInset(topInset, calculateInset, true);
    }

    public void View_LayoutSetRightInset(double rightInset, boolean calculateInset)
    {
        setRightInset(rightInset, calculateInset, true);
    }

    public void View_LayoutSetBottomInset(double bottomInset, boolean calculateInset)
    {
        setBottomInset(bottomInset, calculateInset, true);
    }

    public void View_LayoutSetLeftOffset(double leftOffset, boolean calculateOffset)
    {
        setLeftOffset(leftOffset, calculateOffset, true);
    }

    public void View_LayoutSetTopOffset(double topOffset, boolean calculateOffset)
    {
        setTopOffset(topOffset, calculateOffset, true);
    }

    public void View_LayoutSetFixedWidth(double width)
    {
        setFixedWidth(width, true);
    }

    public void View_LayoutSetFixedHeight(double height)
    {
        setFixedHeight(height, true);
    }

    public void View_LayoutSetFixedLeftPosition(double left)
    {
        setFixedLeftPosition(left, true);
    }

    public void View_LayoutSetFixedTopPosition(double top)
    {
        setFixedTopPosition(top, true);
    }

    public void View_LayoutUnsetFixedWidth()
    {
        unsetFixedWidth(true);
    }

    public void View_LayoutUnsetFixedHeight()
    {
        unsetFixedHeight(true);
    }

    public void View_LayoutUnsetFixedLeftPosition()
    {
        unsetFixedLeftPosition(true);
    }

    public void View_LayoutUnsetFixedTopPosition()
    {
        unsetFixedTopPosition(true);
    }

    public void View_LayoutRequestLayoutChangedCallback()
    {
        // Once set, every completed layout() of this proxy and every size change of the root
        // reports the position and size in pixels.
        setLayoutFlag(LayoutFlag.InvokeJsCallback);
    }

    private void invokeJsLayoutCallback()
    {
        if (isLayoutFlagSet(LayoutFlag.InvokeJsCallback))
        {
            // All four values are converted to pixels; for example, a left position of 10 points
            // at density 2 is sent as 20.
            m_context.updateJavaScriptViewLayout(getId(), getDensityAdjustedDimension(m_leftPosition),
                    getDensityAdjustedDimension(m_topPosition), getDensityAdjustedDimension(m_width), getDensityAdjustedDimension(m_height));
        }
    }

    boolean isLayoutFlagSet(int flag)
    {
        return (m_layoutFlags & flag) != 0;
    }

    void setLayoutFlag(int flag)
    {
        m_layoutFlags |= flag;
    }

    void unsetLayoutFlag(int flag)
    {
        m_layoutFlags &= ~flag;
    }

    /**
     * Sets or clears the bit depending on set, so the insets and offsets can switch between points
     * and percentages with one call.
     */
    void updateLayoutFlag(boolean set, int flag)
    {
        if (set)
        {
            m_layoutFlags |= flag;
        }
        else
        {
            m_layoutFlags &= ~flag;
        }
    }

    /**
     * Bumps the generation only once between system layout passes; for example, three constraint
     * changes before the next pass raise s_layoutId by one.
     */
    private static void setSystemLayoutPending()
    {
        if (!s_systemLayoutPending)
        {
            s_layoutId++;
            s_systemLayoutPending = true;
        }
    }

    /**
     * Always bumps, even when a bump is already pending, so proxies laid out earlier in the
     * current generation also become stale.
     */
    private static void forceSetSystemLayoutPending()
    {
        s_layoutId++;
        s_systemLayoutPending = true;
    }

    private void onSystemLayout()
    {
        s_systemLayoutPending = false;
    }
    
    private void invalidateLayout()
    {
        setSystemLayoutPending();

        // the proxy may have no view
        if (m_view != null)
        {
            // requestLayout schedules the platform pass that eventually reaches onViewGroupLayout.
            getView().requestLayout();
        }
    }

    /**
     * Valid only when laid out in the current generation; a generation bump makes this false for
     * every proxy at once.
     */
    private boolean isLayoutValid()
    {
        return m_lastLayoutId == s_layoutId;
    }

    private void setValidLayout()
    {
        m_lastLayoutId = s_layoutId;
    }

    /**
     * Stepping one generation back makes only this proxy stale; a proxy that is already stale is
     * left as it is.
     */
    private void forceLayout()
    {
        if (isLayoutValid())
            m_lastLayoutId--;
    }

    /**
     * With CustomMeasureSpecs set, the caller's spec is replaced by the one generated during
     * layout.
     */
    int getWidthSpec(int defaultSpec)
    {
        return isLayoutFlagSet(LayoutFlag.CustomMeasureSpecs) ? m_widthMeasureSpec : defaultSpec;
    }

    int getHeightSpec(int defaultSpec)
    {
        return isLayoutFlagSet(LayoutFlag.CustomMeasureSpecs) ? m_heightMeasureSpec : defaultSpec;
    }
    
    /**
     * A system-sized axis gets UNSPECIFIED so the view can choose its own size; the other axis is
     * forced to EXACTLY the current size in pixels.
     */
    private void generateMeasureSpecs(boolean useSystemWidth, boolean useSystemHeight)
    {
        m_widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getDensityAdjustedDimension(m_width), 
                useSystemWidth ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
        m_heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getDensityAdjustedDimension(m_height), 
                useSystemHeight ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
    }
    
    private void measureViewAndUpdateDimensions(View view, boolean useSystemWidth, boolean useSystemHeight)
    {
        // The view is measured only when at least one axis is constrained; when both axes are
        // system-sized, the measured size already on the view is read.
        if ((!useSystemWidth || !useSystemHeight))
        {
            view.measure(m_widthMeasureSpec, m_heightMeasureSpec);
        }

        if (useSystemWidth)
        {
            // The measured pixels are converted back to points; for example, 240 pixels at density
            // 2 gives 120.
            m_width = view.getMeasuredWidth() / m_screenDisplayDensity;
        }

        if (useSystemHeight)
        {
            m_height = view.getMeasuredHeight() / m_screenDisplayDensity;
        }
    }
    
    protected void useCustomMeasureSpecs()
    {
        setLayoutFlag(LayoutFlag.CustomMeasureSpecs);
    }

    /**
     * Builds specs from the current size and flags and measures the view without updating m_width
     * or m_height.
     */
    protected void measureView()
    {
        generateMeasureSpecs(isLayoutFlagSet(LayoutFlag.UseSystemWidth), isLayoutFlagSet(LayoutFlag.UseSystemHeight));
        getView().measure(m_widthMeasureSpec, m_heightMeasureSpec);
    }

    /**
     * Resolves this proxy's rectangle from its constraints, at most once per generation, unless
     * SuppressLayout is set. Dependencies are laid out on demand through their getters, so one
     * read can cascade through a chain of proxies.
     */
    private void layout()
    {
        if (!isLayoutFlagSet(LayoutFlag.SuppressLayout) && !isLayoutValid())
        {
            // Marked valid before computing, so a re-entrant read of this proxy during the
            // computation, such as getLeftOffset reading getWidth, returns the partly computed
            // values instead of recursing.
            setValidLayout();

            // A proxy without a view is still positioned; only the measurement steps would touch
            // the view.
            View view = (m_view == null) ? null : getView();

            boolean useSystemWidth = isLayoutFlagSet(LayoutFlag.UseSystemWidth);
            boolean useSystemHeight = isLayoutFlagSet(LayoutFlag.UseSystemHeight);

            if (useSystemWidth || useSystemHeight)
            {
                if (!isLayoutFlagSet(LayoutFlag.SuppressMeasureSpecs))
                {
                    // Custom specs are kept so that later platform measurement of this view reuses
                    // the spec generated here, unless SuppressMeasureSpecs opts out.
                    setLayoutFlag(LayoutFlag.CustomMeasureSpecs);
                }

                // The first measurement gives the system-sized dimension before positions are
                // derived, so an edge computed from the width is correct.
                generateMeasureSpecs(useSystemWidth, useSystemHeight);
                measureViewAndUpdateDimensions(view, useSystemWidth, useSystemHeight);
            }

            double rightPosition = calculateRightPosition();
            boolean widthFixed = isWidthFixed();

            // Until the right edge decides the width, a width that is not fixed starts as the
            // parent's width, so a percentage left offset is measured against the parent.
            if (!widthFixed && (m_parent != null))
            {
                m_width = m_parent.getWidth();
            }

            if (!isLeftPositionFixed())
            {
                if (widthFixed && !canAnchorToLeft())
                {
                    // A fixed width aligned only on the right is placed back from the right edge;
                    // for example, right 280, width 100 and no inset or offset gives left 180.
                    m_leftPosition = rightPosition - m_width + getLeftInset() + getLeftOffset();
                }
                else
                {
                    m_leftPosition = calculateLeftPosition();
                }
            }

            // Example: parent width 300 at position 0, left inset 10, right inset 20 and no
            // dependencies give right 280, left 10 and width 270.
            if (!widthFixed)
                m_width = rightPosition - m_leftPosition;

            double bottomPosition = calculateBottomPosition();
            boolean heightFixed = isHeightFixed();

            if (!heightFixed && (m_parent != null))
            {
                m_height = m_parent.getHeight();
            }

            if (!isTopPositionFixed())
            {
                if (heightFixed && !canAnchorToTop())
                {
                    m_topPosition = bottomPosition - m_height + getTopInset() + getTopOffset();
                }
                else
                {
                    m_topPosition = calculateTopPosition();
                }
            }
            
            if (!heightFixed)
                m_height = bottomPosition - m_topPosition;

            if (useSystemWidth || useSystemHeight)
            {
                // Remeasured with the resolved width and height as constraints, so a system-sized
                // height reflects the final width, for example text wrapped to 270 points.
                generateMeasureSpecs(useSystemWidth, useSystemHeight);
                measureViewAndUpdateDimensions(view, useSystemWidth, useSystemHeight);
            }
            
            onLayoutComplete();
            // Both steps run only when a layout actually ran, not for a cached read.
            invokeJsLayoutCallback();
        }
    }

    /**
     * Empty hook that runs after every completed layout, before the layout callback is sent.
     */
    protected void onLayoutComplete()
    {
    }

    /**
     * Places each child in pixels relative to this group's position and tracks the right and
     * bottom pixel edges furthest out. With suppressChildLayout set, nothing is placed; with
     * forceLayout set, each child recomputes even within the same generation.
     */
    private void layoutChildren(boolean suppressChildLayout, boolean reportEnclosingSize, boolean forceLayout)
    {
        // getLeftPosition may run this group's own layout first; the top then comes from the field
        // that layout just set.
        int left = getDensityAdjustedDimension(getLeftPosition());
        int top = getDensityAdjustedDimension(m_topPosition);
        int right = 0;
        int bottom = 0;

        ViewGroup viewGroup = getViewAsViewGroup();
        int childCount = viewGroup.getChildCount();
        int childLeft;
        int childTop;
        int childRight;
        int childBottom;

        for (int i = 0; i < childCount; i++)
        {
            View child = viewGroup.getChildAt(i);
            
            if (child instanceof IPortableUiView)
            {
                IPortableUiView childView = (IPortableUiView) child;
                PortableUiViewProxy childProxy = childView.getPortableUiViewProxy();

                // forceLayout only affects the child's own next read; the child's dependencies are
                // recomputed only if they are stale themselves.
                if (forceLayout)
                    childProxy.forceLayout();

                childProxy.onLayout();

                // Example at density 2: a group at left 10 with a child at left 15 gives a
                // childLeft of 30 pixels and a child position of 10 pixels after left is
                // subtracted.
                childLeft = getDensityAdjustedDimension(childProxy.getLeftPosition());
                childTop = getDensityAdjustedDimension(childProxy.m_topPosition);
                childRight = getDensityAdjustedDimension(childProxy.m_leftPosition + childProxy.m_width);
                childBottom = getDensityAdjustedDimension(childProxy.m_topPosition + childProxy.m_height);

                // The child learns its pixel size before it is placed, so its own measurement
                // matches the rectangle it is given.
                childView.onViewProxyMeasurement(
                        childRight - childLeft,
                        childBottom - childTop);
            }
            else
            {
                // A non-portable child has no constraints and takes this group's rectangle, which
                // after subtracting the group's origin is (0, 0) to the group's own pixel size.
                childLeft = getDensityAdjustedDimension(m_leftPosition);
                childTop = getDensityAdjustedDimension(m_topPosition);
                childRight = getDensityAdjustedDimension(m_leftPosition + m_width);
                childBottom = getDensityAdjustedDimension(m_topPosition + m_height);
            }

            if (!suppressChildLayout && (child != null))
            {
                // The platform's layout takes coordinates relative to this group, hence the
                // subtraction of the group's left and top.
                child.layout(childLeft - left, childTop - top, childRight - left, childBottom - top);
            }

            if (childRight > right)
                right = childRight;

            if (childBottom > bottom)
                bottom = childBottom;
        }

        if (reportEnclosingSize)
        {
            if (isLayoutFlagSet(LayoutFlag.UseSystemWidth))
            {
                // The span from this group's left to the furthest child edge is converted to
                // points; for example, 400 pixels at density 2 gives 200.
                m_width = (right - left) / m_screenDisplayDensity;
            }

            if (isLayoutFlagSet(LayoutFlag.UseSystemHeight))
            {
                m_height = (bottom - top) / m_screenDisplayDensity;
            }

            // The enclosing size is reported in pixels even when neither axis uses the system
            // size, in which case it repeats the current size.
            m_view.onViewProxyMeasurement(getDensityAdjustedDimension(m_width), getDensityAdjustedDimension(m_height));
        }
    }

    /**
     * Sets each child's fixed size and left and top insets to form a row-filled grid; no layout is
     * invalidated, so the caller triggers it. Every child must be a portable view, because each
     * child is cast without a check.
     */
    void layoutChildrenHorizontalFlowGrid(double rowHeight, double colWidth, double minHorizontalSpacing, double verticalSpacing, boolean enableDynamicWidth)
    {
        ViewGroup viewGroup = getViewAsViewGroup();

        double availWidth = getWidth();

        // a locked column width makes each column as wide as the whole grid
        if (enableDynamicWidth)
            colWidth = availWidth;

        // The count of whole columns, allowing the minimum spacing between columns; for example,
        // width 330, column 100 and spacing 10 give (340 / 110) = 3 columns.
        int numWholeCols = (int) ((availWidth + minHorizontalSpacing) / (colWidth + minHorizontalSpacing));

        double margin;
        // In that example, the excess is 30 and the 2 gaps get 15 each, so columns start at 0, 115
        // and 230 and the last one ends exactly at 330.
        double excessWidth = availWidth - (numWholeCols * colWidth);

        // divide the excess width evenly amongst the gaps between columns
        if (numWholeCols > 1)
        {
            margin = excessWidth / (numWholeCols - 1);
        }
        else
        {
            margin = 0f;
        }

        double colTrans = colWidth + margin;
        double rowTrans = rowHeight + verticalSpacing;

        int row = 0;
        int col = 0;
        int numChildren = viewGroup.getChildCount();
        for (int i = 0; i < numChildren; i++)
        {
            View child = viewGroup.getChildAt(i);

            IPortableUiView childView = (IPortableUiView) child;
            PortableUiViewProxy childProxy = childView.getPortableUiViewProxy();

            // Filling a row moves on to the next row before this child is placed.
            if (col == numWholeCols)
            {
                col = 0;
                row++;
            }

            // A child that measures its own width keeps that width; only the grid position is
            // imposed on it.
            if (!childProxy.isLayoutFlagSet(LayoutFlag.UseSystemWidth))
                childProxy.setFixedWidth(colWidth, false);

            if (!childProxy.isLayoutFlagSet(LayoutFlag.UseSystemHeight))
                childProxy.setFixedHeight(rowHeight, false);

            double xPos = col * colTrans;
            double yPos = row * rowTrans;

            // Insets are given in points relative to the parent, with no invalidation, since the
            // caller lays out the whole grid afterwards.
            childProxy.setLeftInset(xPos, false, false);
            childProxy.setTopInset(yPos, false, false);

            col++;
        }
    }

    /**
     * The column-filled version of the horizontal grid: rows are counted against the available
     * height, the excess height is shared between the row gaps, and a new column starts when a
     * column is full.
     */
    void layoutChildrenVerticalFlowGrid(double rowHeight, double colWidth, double minVerticalSpacing, double horizontalSpacing, boolean enableDynamicHeight)
    {
        ViewGroup viewGroup = getViewAsViewGroup();

        double availHeight = getHeight();

        // a locked row height makes each row as high as the whole grid
        if (enableDynamicHeight)
            rowHeight = availHeight;

        // Example: height 210, row 60 and spacing 15 give (225 / 75) = 3 rows, an excess of 30 and
        // a gap of 15, so rows start at 0, 75 and 150.
        int numWholeRows = (int) ((availHeight + minVerticalSpacing) / (rowHeight + minVerticalSpacing));

        double margin;
        double excessHeight = availHeight - (numWholeRows * rowHeight);

        // divide the excess height evenly amongst the gaps between rows
        if (numWholeRows > 1)
        {
            margin = excessHeight / (numWholeRows - 1);
        }
        else
        {
            margin = 0f;
        }

        double colTrans = colWidth + horizontalSpacing;
        double rowTrans = rowHeight + margin;

        int row = 0;
        int col = 0;
        int numChildren = viewGroup.getChildCount();
        for (int i = 0; i < numChildren; i++)
        {
            View child = viewGroup.getChildAt(i);

            IPortableUiView childView = (IPortableUiView) child;
            PortableUiViewProxy childProxy = childView.getPortableUiViewProxy();

            if (row == numWholeRows)
            {
                row = 0;
                col++;
            }

            if (!childProxy.isLayoutFlagSet(LayoutFlag.UseSystemWidth))
                childProxy.setFixedWidth(colWidth, false);

            if (!childProxy.isLayoutFlagSet(LayoutFlag.UseSystemHeight))
                childProxy.setFixedHeight(rowHeight, false);

            double xPos = col * colTrans;
            double yPos = row * rowTrans;

            childProxy.setLeftInset(xPos, false, false);
            childProxy.setTopInset(yPos, false, false);

            row++;
        }
    }

    /**
     * These getters run layout() first, so reading a dependency's position resolves it on demand
     * for the current generation.
     */
    double getLeftPosition()
    {
        layout();
        return m_leftPosition;
    }

    double getTopPosition()
    {
        layout();
        return m_topPosition;
    }

    double getWidth()
    {
        layout();
        return m_width;
    }

    double getHeight()
    {
        layout();
        return m_height;
    }

    /**
     * Uses the field width after getLeftPosition has laid out this proxy, so the sum comes from
     * one layout run.
     */
    double getRightPosition()
    {
        return getLeftPosition() + m_width;
    }

    double getBottomPosition()
    {
        return getTopPosition() + m_height;
    }

    /**
     * These return the stored values without running layout, for reads that must not trigger a
     * computation.
     */
    double getLeftPositionNoLayout()
    {
        return m_leftPosition;
    }

    double getTopPositionNoLayout()
    {
        return m_topPosition;
    }

    double getWidthNoLayout()
    {
        return m_width;
    }

    double getHeightNoLayout()
    {
        return m_height;
    }

    /**
     * Private setters with invalidate false let internal callers such as the grid layouts change
     * constraints without bumping the generation.
     */
    private void setFixedWidth(double width, boolean invalidate)
    {
        m_width = width;
        setLayoutFlag(LayoutFlag.WidthIsFixed);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void unsetFixedWidth(boolean invalidate)
    {
        unsetLayoutFlag(LayoutFlag.WidthIsFixed);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void setFixedHeight(double height, boolean invalidate)
    {
        m_height = height;
        setLayoutFlag(LayoutFlag.HeightIsFixed);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void unsetFixedHeight(boolean invalidate)
    {
        unsetLayoutFlag(LayoutFlag.HeightIsFixed);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void setFixedLeftPosition(double left, boolean invalidate)
    {
        m_leftPosition = left;
        setLayoutFlag(LayoutFlag.LeftPositionIsFixed);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void unsetFixedLeftPosition(boolean invalidate)
    {
        unsetLayoutFlag(LayoutFlag.LeftPositionIsFixed);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void setFixedTopPosition(double top, boolean invalidate)
    {
        m_topPosition = top;
        setLayoutFlag(LayoutFlag.TopPositionIsFixed);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void unsetFixedTopPosition(boolean invalidate)
    {
        unsetLayoutFlag(LayoutFlag.TopPositionIsFixed);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    /**
     * A system-sized width counts as fixed, so layout() does not derive it from the left and right
     * edges.
     */
    private boolean isWidthFixed()
    {
        return isLayoutFlagSet(LayoutFlag.WidthIsFixed) | isLayoutFlagSet(LayoutFlag.UseSystemWidth);
    }

    private boolean isHeightFixed()
    {
        return isLayoutFlagSet(LayoutFlag.HeightIsFixed) | isLayoutFlagSet(LayoutFlag.UseSystemHeight);
    }

    private boolean isLeftPositionFixed()
    {
        return isLayoutFlagSet(LayoutFlag.LeftPositionIsFixed);
    }

    private boolean isTopPositionFixed()
    {
        return isLayoutFlagSet(LayoutFlag.TopPositionIsFixed);
    }

    private void setLeftInset(double leftInset, boolean aspectInset, boolean invalidate)
    {
        m_leftInset = leftInset;
        updateLayoutFlag(aspectInset, LayoutFlag.LeftInsetIsCalculated);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void setTopInset(double topInset, boolean aspectInset, boolean invalidate)
    {
        m_topInset = topInset;
        updateLayoutFlag(aspectInset, LayoutFlag.TopInsetIsCalculated);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void setRightInset(double rightInset, boolean aspectInset, boolean invalidate)
    {
        m_rightInset = rightInset;
        updateLayoutFlag(aspectInset, LayoutFlag.RightInsetIsCalculated);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void setBottomInset(double bottomInset, boolean aspectInset, boolean invalidate)
    {
        m_bottomInset = bottomInset;
        updateLayoutFlag(aspectInset, LayoutFlag.BottomInsetIsCalculated);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void setLeftOffset(double leftOffset, boolean aspectOffset, boolean invalidate)
    {
        m_leftOffset = leftOffset;
        updateLayoutFlag(aspectOffset, LayoutFlag.LeftOffsetIsCalculated);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void setTopOffset(double topOffset, boolean aspectOffset, boolean invalidate)
    {
        m_topOffset = topOffset;
        updateLayoutFlag(aspectOffset, LayoutFlag.TopOffsetIsCalculated);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    /**
     * Clears any previous dependency and side flag first; left-to-left leaves
     * LeftDependencyIsRight clear so the dependency's left edge is used.
     */
    private void alignLeftToLeft(PortableUiViewProxy relativeView, boolean invalidate)
    {
        unsetLeftDependency(invalidate);
        m_leftDependency = relativeView;
    }

    /**
     * The same clearing, then the side flag chooses the dependency's right edge, so this view
     * starts where the other one ends.
     */
    private void alignLeftToRight(PortableUiViewProxy relativeView, boolean invalidate)
    {
        unsetLeftDependency(invalidate);
        m_leftDependency = relativeView;
        setLayoutFlag(LayoutFlag.LeftDependencyIsRight);
    }

    private void alignRightToRight(PortableUiViewProxy relativeView, boolean invalidate)
    {
        unsetRightDependency(invalidate);
        m_rightDependency = relativeView;
    }

    private void alignRightToLeft(PortableUiViewProxy relativeView, boolean invalidate)
    {
        unsetRightDependency(invalidate);
        m_rightDependency = relativeView;
        setLayoutFlag(LayoutFlag.RightDependencyIsLeft);
    }

    private void alignTopToTop(PortableUiViewProxy relativeView, boolean invalidate)
    {
        unsetTopDependency(invalidate);
        m_topDependency = relativeView;
    }

    private void alignTopToBottom(PortableUiViewProxy relativeView, boolean invalidate)
    {
        unsetTopDependency(invalidate);
        m_topDependency = relativeView;
        setLayoutFlag(LayoutFlag.TopDependencyIsBottom);
    }

    private void alignBottomToBottom(PortableUiViewProxy relativeView, boolean invalidate)
    {
        unsetBottomDependency(invalidate);
        m_bottomDependency = relativeView;
    }

    private void alignBottomToTop(PortableUiViewProxy relativeView, boolean invalidate)
    {
        unsetBottomDependency(invalidate);
        m_bottomDependency = relativeView;
        setLayoutFlag(LayoutFlag.BottomDependencyIsTop);
    }

    /**
     * Clearing a dependency makes the left edge fall back to m_parent on the next layout.
     */
    private void unsetLeftDependency(boolean invalidate)
    {
        m_leftDependency = null;
        unsetLayoutFlag(LayoutFlag.LeftDependencyIsRight);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void unsetTopDependency(boolean invalidate)
    {
        m_topDependency = null;
        unsetLayoutFlag(LayoutFlag.TopDependencyIsBottom);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void unsetRightDependency(boolean invalidate)
    {
        m_rightDependency = null;
        unsetLayoutFlag(LayoutFlag.RightDependencyIsLeft);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private void unsetBottomDependency(boolean invalidate)
    {
        m_bottomDependency = null;
        unsetLayoutFlag(LayoutFlag.BottomDependencyIsTop);

        if (invalidate)
        {
            invalidateLayout();
        }
    }

    private double getLeftInset()
    {
        // A calculated inset is a percentage of the alignment dependency's width; for example, 25
        // with a parent 400 points wide gives 100. The calculated form needs a dependency or a
        // parent to measure against.
        return isLayoutFlagSet(LayoutFlag.LeftInsetIsCalculated) ? (getLeftDependencyForAlignment().getWidth() * (m_leftInset / 100.0)) : m_leftInset;
    }

    private double getTopInset()
    {
        return isLayoutFlagSet(LayoutFlag.TopInsetIsCalculated) ? (getTopDependencyForAlignment().getHeight() * (m_topInset / 100.0)) : m_topInset;
    }

    private double getRightInset()
    {
        return isLayoutFlagSet(LayoutFlag.RightInsetIsCalculated) ? (getRightDependencyForAlignment().getWidth() * (m_rightInset / 100.0)) : m_rightInset;
    }

    private double getBottomInset()
    {
        return isLayoutFlagSet(LayoutFlag.BottomInsetIsCalculated) ? (getBottomDependencyForAlignment().getHeight() * (m_bottomInset / 100.0)) : m_bottomInset;
    }

    private double getLeftOffset()
    {
        // A calculated offset is a percentage of this view's own width at that moment, which
        // inside layout() is the fixed width or the parent's width.
        return isLayoutFlagSet(LayoutFlag.LeftOffsetIsCalculated) ? (getWidth() * (m_leftOffset / 100.0)) : m_leftOffset;
    }

    private double getTopOffset()
    {
        return isLayoutFlagSet(LayoutFlag.TopOffsetIsCalculated) ? (getHeight() * (m_topOffset / 100.0)) : m_topOffset;
    }

    private double calculateLeftPosition()
    {
        PortableUiViewProxy dependency = getLeftDependencyForAlignment();
        double dependencyPosition = 0.0;

        if (dependency != null)
        {
            if (isLayoutFlagSet(LayoutFlag.LeftDependencyIsRight))
            {
                dependencyPosition = dependency.getRightPosition();
            }
            else
            {
                dependencyPosition = dependency.getLeftPosition();
            }
        }

        // Example: a left dependency at 50 aligned right-to-left with width 80 gives a dependency
        // position of 130; with inset 10 and offset 5, the left edge is at 145.
        return getLeftInset() + dependencyPosition + getLeftOffset();
    }

    private double calculateTopPosition()
    {
        PortableUiViewProxy dependency = getTopDependencyForAlignment();
        double dependencyPosition = 0.0;

        if (dependency != null)
        {
            if (isLayoutFlagSet(LayoutFlag.TopDependencyIsBottom))
            {
                dependencyPosition = dependency.getBottomPosition();
            }
            else
            {
                dependencyPosition = dependency.getTopPosition();
            }
        }

        return getTopInset() + dependencyPosition + getTopOffset();
    }

    private double calculateRightPosition()
    {
        PortableUiViewProxy dependency = getRightDependencyForAlignment();
        double dependencyPosition = 0.0;

        if (dependency != null)
        {
            if (isLayoutFlagSet(LayoutFlag.RightDependencyIsLeft))
            {
                dependencyPosition = dependency.getLeftPosition();
            }
            else
            {
                dependencyPosition = dependency.getRightPosition();
            }
        }

        // The right inset is subtracted, moving the edge inward; with no dependency at all, the
        // edge is at minus the inset.
        return dependencyPosition - getRightInset();
    }

    private double calculateBottomPosition()
    {
        PortableUiViewProxy dependency = getBottomDependencyForAlignment();
        double dependencyPosition = 0.0;

        if (dependency != null)
        {
            if (isLayoutFlagSet(LayoutFlag.BottomDependencyIsTop))
            {
                dependencyPosition = dependency.getTopPosition();
            }
            else
            {
                dependencyPosition = dependency.getBottomPosition();
            }
        }

        return dependencyPosition - getBottomInset();
    }

    private boolean canAnchorToLeft()
    {
        // The left edge anchors the view unless a right dependency is set and no left dependency
        // is; only that case places a fixed-width view back from the right.
        return (m_leftDependency != null) || (m_rightDependency == null);
    }

    private boolean canAnchorToTop()
    {
        return (m_topDependency != null) || (m_bottomDependency == null);
    }

    private PortableUiViewProxy getLeftDependencyForAlignment()
    {
        return (m_leftDependency != null) ? m_leftDependency : m_parent;
    }

    private PortableUiViewProxy getTopDependencyForAlignment()
    {
        return (m_topDependency != null) ? m_topDependency : m_parent;
    }

    private PortableUiViewProxy getRightDependencyForAlignment()
    {
        // A fixed width with no explicit right dependency ignores the parent, so the right edge
        // does not stretch the view; an explicit right dependency always wins.
        return (isWidthFixed() && m_rightDependency == null) ? null : (m_rightDependency != null) ? m_rightDependency : m_parent;
    }

    private PortableUiViewProxy getBottomDependencyForAlignment()
    {
        return (isHeightFixed() && m_bottomDependency == null) ? null : (m_bottomDependency != null) ? m_bottomDependency : m_parent;
    }
    
    // static helper methods for interfacing with platform components

    public static int getListViewItemViewId(ListView listView, int position)
    {
        int result = -1;

        // map the item position to the index of its child view; items that are not visible have no child view
        int index = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
        // Maps the adapter position to a visible child index; for example, first visible 5 with 1
        // header and position 7 gives index 7 - 4 = 3. Positions that are not on screen give an
        // index for which getChildAt returns null, and -1 is returned.
        View item = listView.getChildAt(index);
        if (item != null)
        {
            result = ((IPortableUiView) item).getPortableUiViewProxy().getId();
        }

        return result;
    }

    public static int getGridViewItemViewId(GridView gridView, int position)
    {
        int result = -1;

        // map the item position to the index of its child view; items that are not visible have no child view
        int index = position - gridView.getFirstVisiblePosition();
        // Grid views have no header offset, so the index is the position minus the first visible
        // position.
        View item = gridView.getChildAt(index);

        if (item != null)
        {
            result = ((IPortableUiView) item).getPortableUiViewProxy().getId();
        }

        return result;
    }
    
    public static void requestSystemGarbageCollection()
    {
        // This only asks the runtime for a collection; finalizers such as the ones below run
        // whenever the runtime chooses.
        System.gc();
    }
    
    public static GcTracker createGcTracker(JavaScriptUiContext context, int id)
    {
        return new GcTracker(context, id);
    }

    /**
     * Holds a context and an id so that its finalization can notify the JavaScript context with
     * that id.
     */
    public static class GcTracker
    {
        private JavaScriptUiContext m_context;
        private int m_id;
        
        public GcTracker(JavaScriptUiContext context, int id)
        {
            m_context = context;
            m_id = id;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void finalize() throws Throwable
        {        
            // Finalizers run off the UI thread, so the notification is posted to the activity's UI
            // thread; the context must still have an activity at that time.
            m_context.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_context.getJavaScriptBooleanObjectValue(-8, m_id);
                }
            });
            
            super.finalize();
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable
    {        
        // Posts the same message, -8 with this proxy's id, to the UI thread when the proxy itself
        // is finalized.
        m_context.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_context.getJavaScriptBooleanObjectValue(-8, m_id);
            }
        });
        
        super.finalize();
    }
}
