// Stand-in for the native engine (see Engine.java): the JavaScript UI runtime. It builds the default view context
// as the engine does and keeps the JavaScript callback interfaces; it runs no JavaScript. A call of a
// callback is recorded and answered with what a run registered for its name (Engine.answer).
package com.obtenix.stub.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.widget.RelativeLayout;

import com.obtenix.android.dgn.IPortableUiView;
import com.obtenix.android.dgn.IPortableUiViewContext;
import com.obtenix.android.dgn.JavaScriptUiContext;
import com.obtenix.android.dgn.PortableUiFragment;
import com.obtenix.android.dgn.PortableUiViewContextProxy;
import com.obtenix.android.dgn.PortableUiViewProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = JavaScriptUiContext.class, isInAndroidSdk = false)
public class ShadowJavaScriptUiContext
{
    private static final String TIMER_MESSAGE = "MobileDgn.TimerDispacher.Dispatch";
    private static int s_nextViewId = 1;
    // Far from the view ids, which some widgets hand in as callback ids.
    private static int s_nextInterfaceId = 1000;
    /** Callback interface id to "viewId name". */
    static final Map<Integer, String> s_interfaces = new ConcurrentHashMap<Integer, String>();
    private static AssetManager s_assets;

    /** The next count view ids, as the engine hands them to the views it creates. */
    public static synchronized int newViewIds(int count)
    {
        int id = s_nextViewId;
        s_nextViewId += count;
        return id;
    }

    private static JavaScriptUiContext activeContext()
    {
        return ReflectionHelpers.callStaticMethod(JavaScriptUiContext.class, "getActiveContext");
    }

    /**
     * Creates a widget of the running JavaScript UI as the engine does: the next view id, then the
     * widget class's createPortableUiView.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IPortableUiView> T createView(Class<T> widget)
    {
        JavaScriptUiContext context = activeContext();
        ReflectionHelpers.callStaticMethod(PortableUiViewProxy.class, "setTmpValues",
                ClassParameter.from(JavaScriptUiContext.class, context), ClassParameter.from(int.class, newViewIds(1)));
        Activity activity = ReflectionHelpers.callInstanceMethod(context, "getActivity");
        return (T) ReflectionHelpers.callStaticMethod(widget, "createPortableUiView", ClassParameter.from(Context.class, activity));
    }

    /** Creates a view context (a fragment) as the engine does; its container view takes the next id. */
    @SuppressWarnings("unchecked")
    public static <T extends IPortableUiViewContext> T createViewContext(Class<T> viewContext)
    {
        ReflectionHelpers.callStaticMethod(PortableUiViewContextProxy.class, "setTmpValues",
                ClassParameter.from(JavaScriptUiContext.class, activeContext()), ClassParameter.from(int.class, newViewIds(2)));
        return (T) ReflectionHelpers.callStaticMethod(viewContext, "createPortableUiViewContext");
    }

    @Implementation
    protected static ByteBuffer createJni(AssetManager assetManager, int availableScreenWidth, int availableScreenHeight, float screenDisplayDensity)
    {
        Engine.record("JavaScriptUiContext.create", availableScreenWidth, availableScreenHeight, screenDisplayDensity);
        s_assets = assetManager;
        PortableUiFragment fragment = createViewContext(PortableUiFragment.class);
        ReflectionHelpers.callInstanceMethod(activeContext(), "setDefaultViewContext", ClassParameter.from(PortableUiFragment.class, fragment));
        return ByteBuffer.allocateDirect(8);
    }

    @Implementation
    protected static void executeJavaScriptFromAssetsFileJni(ByteBuffer contextPtr, String jsAssetRequestPath)
    {
        try (InputStream script = s_assets.open(jsAssetRequestPath))
        {
            Engine.scripts.add(jsAssetRequestPath);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("No script " + jsAssetRequestPath, e);
        }
    }

    @Implementation
    protected static boolean onMessageReceivedJni(ByteBuffer contextPtr, String identifier, String messageData)
    {
        // The dispatch timer's tick reaches every handler ten times a second; it is left out.
        if (!TIMER_MESSAGE.equals(identifier))
            Engine.messages.add(identifier + " " + messageData);
        return true;
    }

    @Implementation protected static void startJni(ByteBuffer contextPtr, int width, int height) { Engine.record("JavaScriptUiContext.start", width, height); }
    @Implementation protected static void resumeJni(ByteBuffer contextPtr) { Engine.record("JavaScriptUiContext.resume"); }
    @Implementation protected static void pauseJni(ByteBuffer contextPtr) { Engine.record("JavaScriptUiContext.pause"); }
    @Implementation protected static void stopJni(ByteBuffer contextPtr) { Engine.record("JavaScriptUiContext.stop"); }
    @Implementation protected static void destroyJni(ByteBuffer contextPtr) { Engine.record("JavaScriptUiContext.destroy"); }
    @Implementation protected static void resizeJni(ByteBuffer contextPtr, int width, int height) { Engine.record("JavaScriptUiContext.resize", width, height); }
    @Implementation protected static void enableDebuggingJni(ByteBuffer contextPtr) { Engine.record("JavaScriptUiContext.enableDebugging"); }

    @Implementation
    protected int registerJavaScriptContainerViewJni(ByteBuffer contextPtr, RelativeLayout containerView, int parentId)
    {
        int id = newViewIds(1);
        Engine.record("JavaScriptUiContext.registerContainerView", id, parentId);
        return id;
    }

    @Implementation
    protected void updateJavaScriptViewLayoutJni(ByteBuffer contextPtr, int viewId, int left, int top, int width, int height)
    {
        Engine.record("JavaScriptUiContext.updateViewLayout", viewId, left, top, width, height);
    }

    @Implementation
    protected void removeJavaScriptViewJni(ByteBuffer contextPtr, int viewId)
    {
        Engine.record("JavaScriptUiContext.removeView", viewId);
    }

    /**
     * Selectors -1 to -5 with "viewId name" create a callback interface, -6 destroys one; any other
     * id calls that callback. Returns the answer, or null when there is none.
     */
    private static Object call(int id, Object data)
    {
        if (id <= -1 && id >= -5)
        {
            synchronized (ShadowJavaScriptUiContext.class)
            {
                s_interfaces.put(s_nextInterfaceId, String.valueOf(data));
                return s_nextInterfaceId++;
            }
        }
        if (id == -6)
        {
            s_interfaces.remove(((Number) data).intValue());
            return true;
        }
        String callback = s_interfaces.containsKey(id) ? s_interfaces.get(id) : "? #" + id;
        Engine.callbacks.add(callback + " " + data);
        return Engine.answerFor(callback.substring(callback.indexOf(' ') + 1), data);
    }

    static int asInt(Object answer) { return answer instanceof Number ? ((Number) answer).intValue() : 0; }
    static double asDouble(Object answer) { return answer instanceof Number ? ((Number) answer).doubleValue() : 0; }
    static boolean asBoolean(Object answer) { return answer instanceof Boolean && (Boolean) answer; }
    static String asString(Object answer) { return answer == null ? "" : answer.toString(); }

    @Implementation protected boolean getJavaScriptBooleanObjectValueIntegerJni(ByteBuffer c, int id, int data) { return asBoolean(call(id, data)); }
    @Implementation protected boolean getJavaScriptBooleanObjectValueStringJni(ByteBuffer c, int id, String data) { return asBoolean(call(id, data)); }
    @Implementation protected double getJavaScriptDoubleObjectValueIntegerJni(ByteBuffer c, int id, int data) { return asDouble(call(id, data)); }
    @Implementation protected double getJavaScriptDoubleObjectValueStringJni(ByteBuffer c, int id, String data) { return asDouble(call(id, data)); }
    @Implementation protected int getJavaScriptIntegerObjectValueIntegerJni(ByteBuffer c, int id, int data) { return asInt(call(id, data)); }
    @Implementation protected int getJavaScriptIntegerObjectValueStringJni(ByteBuffer c, int id, String data) { return asInt(call(id, data)); }
    @Implementation protected Object getJavaScriptObjectWrapperValueIntegerIntegerJni(ByteBuffer c, int id, int data, int index) { return call(id, data + " " + index); }
    @Implementation protected Object getJavaScriptObjectWrapperValueIntegerJni(ByteBuffer c, int id, int data) { return call(id, data); }
    @Implementation protected Object getJavaScriptObjectWrapperValueStringJni(ByteBuffer c, int id, String data) { return call(id, data); }
    @Implementation protected String getJavaScriptStringObjectValueIntegerJni(ByteBuffer c, int id, int data) { return asString(call(id, data)); }
    @Implementation protected String getJavaScriptStringObjectValueStringJni(ByteBuffer c, int id, String data) { return asString(call(id, data)); }
}
