/*
 * Bridges an Android Activity to a native JavaScript UI engine over JNI. The constructor registers
 * this object as a message handler, measures the screen in density-independent units and creates a
 * native context. Every later call passes that context's ByteBuffer handle back to native code.
 * Native code calls setDefaultViewContext during creation, and the constructor depends on that
 * right afterwards. Activity lifecycle callbacks are forwarded to native start, pause, resume,
 * stop, resize and destroy, while a static field tracks the most recently created or started
 * context. The getters fetch JavaScript object values by variable id plus either a string key or
 * an integer object interface id.
 */
package com.obtenix.android.dgn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.obtenix.android.service.GyroService;
import com.eclipsesource.json.JsonValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class JavaScriptUiContext implements IMessageHandler {
    /**
     * Negative ids are reserved for view creation, one per value kind (string, integer, double,
     * boolean, platform), and for view destruction; they are package-visible so other classes in
     * this package can use them.
     */
    static final int CREATE_VIEW_STRING_OBJECT_INTERFACE_ID = -1;
    static final int CREATE_VIEW_INTEGER_OBJECT_INTERFACE_ID = -2;
    static final int CREATE_VIEW_DOUBLE_OBJECT_INTERFACE_ID = -3;
    static final int CREATE_VIEW_BOOLEAN_OBJECT_INTERFACE_ID = -4;
    static final int CREATE_VIEW_PLATFORM_OBJECT_INTERFACE_ID = -5;
    static final int DESTROY_VIEW_OBJECT_INTERFACE_ID = -6;
    /**
     * Message codes sent through JavaScriptUi.sendIntMessageToJsUiContextForInt for back-button
     * and visible-area events.
     */
    private static final int JS_CONTEXT_MESSAGE_BACK_BUTTON_ANDROID = -8;
    private static final int JS_CONTEXT_MESSAGE_KEYBOARD_VISIBLE_ANDROID = -15;

    /**
     * Static, so initJni runs once per process rather than once per context.
     */
    private static boolean s_initialized = false;
    /**
     * A value of -1 means not yet measured; once measured, the height in dp is shared by every
     * context.
     */
    private static int s_statusBarHeight = -1;
    /**
     * Set on construction and on each start, and cleared on stop only if it still points at this
     * context, so an older activity stopping does not unset a newer one.
     */
    private static JavaScriptUiContext s_activeContext;

    /**
     * Opaque native handle returned by createJni; set to null in onActivityDestroy.
     */
    private ByteBuffer m_nativeContext;
    private Activity m_activity;
    private PortableUiFragment m_defaultViewContext;
    float m_screenDisplayDensity;
    private int m_availableScreenWidth;
    private int m_availableScreenHeight;
    private boolean m_activityDestroyed = false;


    public JavaScriptUiContext(Activity context) {
        // Guard so native one-time setup precedes the first createJni.
        if (!s_initialized) {
            s_initialized = true;
            initJni();
        }
        s_activeContext = this;
        m_activity = context;
        // Lets HandleMessage forward messenger traffic to native code until onActivityDestroy
        // removes it.
        MobileDgn.Messages().AddHandler(this);
        // Must run before createJni, which receives the measured width, height and density.
        calculateScreenDimensions();
        m_nativeContext = createJni(m_activity.getAssets(), m_availableScreenWidth, m_availableScreenHeight, m_screenDisplayDensity);
        // m_defaultViewContext is only assigned by setDefaultViewContext, which native code must
        // call during createJni; otherwise this line throws NullPointerException.
        m_defaultViewContext.getPortableUiViewContextProxy().findJavaScriptObjectInterfaces();
    }

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(m_activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public PortableUiFragment getDefaultViewContext() {
        return m_defaultViewContext;
    }

    public void executeJavaScriptFromAssetsFile(String filePath) {
        executeJavaScriptFromAssetsFileJni(m_nativeContext, filePath);
    }

    public void updateJavaScriptViewLayout(int viewId, int leftPosition, int topPosition, int width, int height) {
        updateJavaScriptViewLayoutJni(m_nativeContext, viewId, leftPosition, topPosition, width, height);
    }

    public void removeJavaScriptView(int viewId) {
        removeJavaScriptViewJni(m_nativeContext, viewId);
    }

    public String getJavaScriptStringObjectValue(int identifier, String data) {
        return getJavaScriptStringObjectValueStringJni(m_nativeContext, identifier, data);
    }

    public String getJavaScriptStringObjectValue(int identifier, int data) {
        return getJavaScriptStringObjectValueIntegerJni(m_nativeContext, identifier, data);
    }

    /**
     * Overloads without data pass 0 as the object interface id.
     */
    public String getJavaScriptStringObjectValue(int identifier) {
        return getJavaScriptStringObjectValue(identifier, 0);
    }

    public int getJavaScriptIntegerObjectValue(int identifier, String data) {
        // Returns 0 without calling native code when the handle is null, as it is after
        // onActivityDestroy.
        return m_nativeContext == null ? 0 : getJavaScriptIntegerObjectValueStringJni(m_nativeContext, identifier, data);
    }

    public int getJavaScriptIntegerObjectValue(int identifier, int data) {
        return getJavaScriptIntegerObjectValueIntegerJni(m_nativeContext, identifier, data);
    }

    public int getJavaScriptIntegerObjectValue(int identifier) {
        return getJavaScriptIntegerObjectValue(identifier, 0);
    }

    public double getJavaScriptDoubleObjectValue(int identifier, String data) {
        return getJavaScriptDoubleObjectValueStringJni(m_nativeContext, identifier, data);
    }

    public double getJavaScriptDoubleObjectValue(int identifier, int data) {
        return getJavaScriptDoubleObjectValueIntegerJni(m_nativeContext, identifier, data);
    }

    public double getJavaScriptDoubleObjectValue(int identifier) {
        return getJavaScriptDoubleObjectValue(identifier, 0);
    }

    public boolean getJavaScriptBooleanObjectValue(int identifier, String data) {
        return getJavaScriptBooleanObjectValueStringJni(m_nativeContext, identifier, data);
    }

    public boolean getJavaScriptBooleanObjectValue(int identifier, int data) {
        // Returns false without calling native code when the handle is null, as it is after
        // onActivityDestroy.
        return m_nativeContext == null ? false : getJavaScriptBooleanObjectValueIntegerJni(m_nativeContext, identifier, data);
    }

    public boolean getJavaScriptBooleanObjectValue(int identifier) {
        return getJavaScriptBooleanObjectValue(identifier, 0);
    }

    public Object getJavaScriptObjectWrapperValue(int identifier, String data) {
        return getJavaScriptObjectWrapperValueStringJni(m_nativeContext, identifier, data);
    }

    public Object getJavaScriptObjectWrapperValue(int identifier, int data) {
        return getJavaScriptObjectWrapperValueIntegerJni(m_nativeContext, identifier, data);
    }

    public Object getJavaScriptObjectWrapperValue(int identifier) {
        return getJavaScriptObjectWrapperValue(identifier, 0);
    }

    /**
     * data1 is passed to native code as the array index.
     */
    public Object getJavaScriptObjectWrapperValue(int identifier, int data0, int data1) {
        return getJavaScriptObjectWrapperValueIntegerIntegerJni(m_nativeContext, identifier, data0, data1);
    }

    @Override
    public void HandleMessage(String type, JsonValue data) {
        // Null data is sent as an empty string, so native code always receives a non-null message
        // string.
        onMessageReceivedJni(getNativeContextBuffer(), type, data == null ? "" : data.toString());
    }

    @Override
    public List<String> GetMessageTypes() {
        return new ArrayList<String>();
    }

    public boolean getJavaScriptBackButtonHandlerResponse() {
        // The trailing -1 arguments are unused fillers; any nonzero reply is treated as the
        // JavaScript side having handled the back press.
        return JavaScriptUi.sendIntMessageToJsUiContextForInt(getNativeContextBuffer(), JS_CONTEXT_MESSAGE_BACK_BUTTON_ANDROID, -1, -1, -1, -1) != 0;
    }

    public void onRootViewVisibleAreaUpdate(int diffWidth, int diffHeight) {
        // The width and height differences travel as the first two integer arguments.
        JavaScriptUi.sendIntMessageToJsUiContextForInt(getNativeContextBuffer(), JS_CONTEXT_MESSAGE_KEYBOARD_VISIBLE_ANDROID, diffWidth, diffHeight, -1, -1);
    }

    public void onActivityStart() {
        // Reclaims the active slot, re-enables immediate UI-thread message handling and
        // re-measures, so startJni gets the current size.
        s_activeContext = this;
        MobileDgnMessenger.GetInstance().SetIsUiThreadMsgHandlingDelayed(false);
        calculateScreenDimensions();
        startJni(m_nativeContext, m_availableScreenWidth, m_availableScreenHeight);
    }

    public void onActivityPause() {
        pauseJni(m_nativeContext);
    }

    public void onActivityResume() {
        resumeJni(m_nativeContext);
    }

    public void onActivityStop() {
        stopJni(m_nativeContext);
        // UI-thread message handling is delayed only while no context is active.
        if (s_activeContext == this) {
            MobileDgnMessenger.GetInstance().SetIsUiThreadMsgHandlingDelayed(true);
            s_activeContext = null;
        }
    }

    public void onActivityDestroy() {
        // Native destroy needs the handle, so it runs before the handle is nulled.
        destroyJni(m_nativeContext);
        MobileDgn.Messages().RemoveHandler(this);
        m_activityDestroyed = true;
        m_nativeContext = null;
        m_defaultViewContext = null;
        PortableUiViewProxy.setTmpValues(null, -1);
        PortableUiViewContextProxy.setTmpValues(null, -1);
    }

    public void onActivityConfigurationChanged(Configuration newConfig) {
        calculateScreenDimensions();
        // Native code receives the refreshed available size, measured as for createJni and
        // startJni.
        resizeJni(m_nativeContext, m_availableScreenWidth, m_availableScreenHeight);
    }

    public boolean IsActivityDestroyed() {
        return m_activityDestroyed;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Deprecation")
    private void calculateScreenDimensions() {
        Display defaultDisplay;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay = m_activity.getWindowManager().getDefaultDisplay();
        defaultDisplay.getMetrics(displayMetrics);
        float displayDensity = displayMetrics.density;
        // Measured once; setting 0 first means a missing resource leaves 0 and the lookup is not
        // retried.
        if (s_statusBarHeight == -1) {
            s_statusBarHeight = 0;
            int statusBarHeightResourceId = m_activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightResourceId > 0) {
                // Converted from pixels to dp, for example 72 px at density 3.0 gives 24.
                s_statusBarHeight = (int) (m_activity.getResources().getDimensionPixelSize(statusBarHeightResourceId) / displayDensity);
            }
        }
        m_screenDisplayDensity = displayDensity;
        // Pixels are divided by density and truncated, for example 1080x1920 px at density 3.0
        // with a 24 dp status bar gives width 360 and height 640 - 24 = 616.
        m_availableScreenWidth = (int) (displayMetrics.widthPixels / displayDensity);
        m_availableScreenHeight = (int) (displayMetrics.heightPixels / displayDensity) - s_statusBarHeight;
    }

    ByteBuffer getNativeContextBuffer() {
        return m_nativeContext;
    }

    Activity getActivity() {
        return m_activity;
    }

    /**
     * Null between a stop of the active context and the next start or construction.
     */
    static Activity getActiveActivity() {
        return s_activeContext == null ? null : s_activeContext.m_activity;
    }

    static JavaScriptUiContext getActiveContext() {
        return s_activeContext;
    }

    public static boolean isGyroAvailable() {
        return GyroService.isAvailable();
    }

    public void enableDebugging(){
        enableDebuggingJni(m_nativeContext);
    }

    float getDisplayDensity() {
        return m_screenDisplayDensity;
    }

    // Called from native code.
    @SuppressWarnings("unused")
    private void setDefaultViewContext(PortableUiFragment context) {
        m_defaultViewContext = context;
    }

    /**
     * Instance natives: variableId selects the JavaScript variable, and the trailing int or String
     * picks the object interface or key.
     */
    private native boolean getJavaScriptBooleanObjectValueIntegerJni(ByteBuffer contextPtr, int variableId, int objectInterfaceId);

    private native boolean getJavaScriptBooleanObjectValueStringJni(ByteBuffer contextPtr, int variableId, String identifier);

    private native double getJavaScriptDoubleObjectValueIntegerJni(ByteBuffer contextPtr, int variableId, int objectInterfaceId);

    private native double getJavaScriptDoubleObjectValueStringJni(ByteBuffer contextPtr, int variableId, String identifier);

    private native int getJavaScriptIntegerObjectValueIntegerJni(ByteBuffer contextPtr, int variableId, int objectInterfaceId);

    private native int getJavaScriptIntegerObjectValueStringJni(ByteBuffer contextPtr, int variableId, String identifier);

    private native Object getJavaScriptObjectWrapperValueIntegerIntegerJni(ByteBuffer contextPtr, int variableId, int objectInterfaceId, int arrayIndex);

    private native Object getJavaScriptObjectWrapperValueIntegerJni(ByteBuffer contextPtr, int variableId, int objectInterfaceId);

    private native Object getJavaScriptObjectWrapperValueStringJni(ByteBuffer contextPtr, int variableId, String identifier);

    private native String getJavaScriptStringObjectValueIntegerJni(ByteBuffer contextPtr, int variableId, int objectInterfaceId);

    private native String getJavaScriptStringObjectValueStringJni(ByteBuffer contextPtr, int variableId, String identifier);

    /**
     * Static natives receive the context only through the explicit handle argument.
     */
    private static native boolean onMessageReceivedJni(ByteBuffer contextPtr, String identifier, String messageData);

    private static native void initJni();

    private static native ByteBuffer createJni(AssetManager assetManager, int availableScreenWidth, int availableScreenHeight, float screenDisplayDensity);

    private static native void resumeJni(ByteBuffer contextPtr);

    private static native void pauseJni(ByteBuffer contextPtr);

    private static native void destroyJni(ByteBuffer contextPtr);

    private static native void stopJni(ByteBuffer contextPtr);

    private static native void startJni(ByteBuffer contextPtr, int availableScreenWidth, int availableScreenHeight);

    private static native void enableDebuggingJni(ByteBuffer contextPtr);

    private static native void resizeJni(ByteBuffer contextPtr, int screenWidth, int screenHeight);

    private static native void executeJavaScriptFromAssetsFileJni(ByteBuffer contextPtr, String jsAssetRequestPath);

    private native int registerJavaScriptContainerViewJni(ByteBuffer contextPtr, RelativeLayout containerView, int tmpCurrentParentObjectInterfaceId);

    private native void updateJavaScriptViewLayoutJni(ByteBuffer contextPtr, int viewId, int leftPosition, int topPosition, int width, int height);

    private native void removeJavaScriptViewJni(ByteBuffer contextPtr, int viewId);
}
