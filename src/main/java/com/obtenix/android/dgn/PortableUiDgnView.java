/*
 * Exposes a DgnView to JavaScript through a nested proxy whose View_ methods take JSON option
 * strings, parse them into objects and forward them to the matching DgnView call. Two list
 * requests run asynchronously; each response is wrapped as {"status":true,"response":payload} and
 * pushed to a JavaScript boolean interface created in the proxy constructor. Those interface
 * handles are zeroed when released in View_OnDestroy, and the response callbacks check them first,
 * so late responses are dropped. The view's own onJavaScriptViewDestroyed has nothing to release,
 * because this cleanup lives in the proxy.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

public class PortableUiDgnView extends DgnView implements IPortableUiView
{
    static class PortableUiDgnViewProxy extends PortableUiViewProxy
    {
        /**
         * Handles of the JavaScript interfaces that receive the async list responses; zero means
         * not created or already released.
         */
        private int m_onLevelDisplayListResponseReceived;
        private int m_onDisplayedModelListResponseReceived;

        public PortableUiDgnViewProxy(IPortableUiView view)
        {
            super(view);
            m_onLevelDisplayListResponseReceived = createJavaScriptBooleanObjectInterface("_OnLevelDisplayListResponseReceived");
            m_onDisplayedModelListResponseReceived = createJavaScriptBooleanObjectInterface("_OnDisplayedModelListResponseReceived");
        }

        /**
         * Never lets a ParseException escape: malformed text such as "not json" yields an empty
         * JsonObject, so the callers' asObject() gets an object with no members.
         */
        private JsonValue parseJson(String value)
        {
            JsonValue json;

            try
            {
                json = JsonValue.readFrom(value);
            }
            catch (ParseException e)
            {
                json = new JsonObject();
            }

            return json;
        }

        @Override
        public DgnView getViewAsDgnView()
        {
            return (DgnView)getView();
        }

        @Override
        protected void View_OnDestroy()
        {
            // Each handle is released at most once; setting it to zero makes a repeated call do
            // nothing and tells pending async callbacks to stop. The base cleanup runs last.
            if (m_onLevelDisplayListResponseReceived != 0)
            {
                destroyJavaScriptObjectInterface(m_onLevelDisplayListResponseReceived);
                m_onLevelDisplayListResponseReceived = 0;
            }

            if (m_onDisplayedModelListResponseReceived != 0)
            {
                destroyJavaScriptObjectInterface(m_onDisplayedModelListResponseReceived);
                m_onDisplayedModelListResponseReceived = 0;
            }

            super.View_OnDestroy();
        }

        public void View_SetViewIndex(int viewIndex)
        {
            getViewAsDgnView().setViewIndex(viewIndex);
        }

        public void View_OpenView(long viewId)
        {
            getViewAsDgnView().openView(viewId);
        }

        public void View_CloseView()
        {
            getViewAsDgnView().closeView();
        }

        /**
         * Unlike the setters below, the options string is passed to DgnView unparsed.
         */
        public void View_RequestLevelDisplayList(final String options)
        {
            getViewAsDgnView().requestLevelDisplayListAsync(new AsyncResponseDelegate()
            {
                @Override
                public boolean onResponseReceived(String operation, JsonValue payload)
                {
                    // A response that arrives after View_OnDestroy finds the handle zeroed and is
                    // dropped. The delegate returns true whether or not anything was sent.
                    if (m_onLevelDisplayListResponseReceived != 0)
                    {
                        JsonObject jsonObject = new JsonObject();
                        try
                        {
                            // Any failure while adding is swallowed, and the object is still sent
                            // with whatever was added.
                            jsonObject.add("status", true);
                            jsonObject.add("response", payload);
                        }
                        catch (Exception e)
                        {
                        }

                        getContext().getJavaScriptBooleanObjectValue(m_onLevelDisplayListResponseReceived, jsonObject.toString());
                    }

                    return true;
                }
            }, options);
        }

        public void View_RequestDisplayedModelList(final String options)
        {
            // Same flow as the level list, but reported through its own handle, which is checked
            // and zeroed in the same way.
            getViewAsDgnView().requestDisplayedModelListAsync(new AsyncResponseDelegate()
            {
                @Override
                public boolean onResponseReceived(String operation, JsonValue payload)
                {
                    if (m_onDisplayedModelListResponseReceived != 0)
                    {
                        JsonObject jsonObject = new JsonObject();

                        try
                        {
                            jsonObject.add("status", true);
                            jsonObject.add("response", payload);
                        }
                        catch (Exception e)
                        {
                        }

                        getContext().getJavaScriptBooleanObjectValue(m_onDisplayedModelListResponseReceived, jsonObject.toString());
                    }

                    return true;
                }
            }, options);
        }

        public void View_SetCenter(String point)
        {
            // Every setter below follows the same path: JSON string, then parseJson, then
            // asObject, then DgnView. Malformed input therefore reaches DgnView as an empty
            // object.
            getViewAsDgnView().setCenter(parseJson(point).asObject());
        }

        public void View_Zoom(String zoomOptions)
        {
            getViewAsDgnView().zoom(parseJson(zoomOptions).asObject());
        }

        public void View_ZoomAbout(String aboutOptions)
        {
            getViewAsDgnView().zoomAbout(parseJson(aboutOptions).asObject());
        }

        public void View_ZoomToElement(String options)
        {
            getViewAsDgnView().zoomToElement(parseJson(options).asObject());
        }

        public void View_ZoomToSelectionSet(String options)
        {
            getViewAsDgnView().zoomToSelectionSet(parseJson(options).asObject());
        }

        public void View_SetModelDisplay(String options)
        {
            getViewAsDgnView().setModelDisplay(parseJson(options).asObject());
        }

        public void View_SetLevelDisplay(String options)
        {
            getViewAsDgnView().setLevelDisplay(parseJson(options).asObject());
        }

        public void View_SetLevelTransparency(String options)
        {
            getViewAsDgnView().setLevelTransparency(parseJson(options).asObject());
        }

        public void View_SetDisplayStyle(String options)
        {
            getViewAsDgnView().setDisplayStyle(parseJson(options).asObject());
        }

        public void View_Fit(String options)
        {
            getViewAsDgnView().fit(parseJson(options).asObject());
        }

        public void View_ApplyStandardViewRotation(String options)
        {
            getViewAsDgnView().applyStandardViewRotation(parseJson(options).asObject());
        }

        public void View_AlignWithGyroscope(boolean persist, int orientationMode, boolean resetOrientation)
        {
            // Takes plain arguments, so no JSON parsing is involved.
            getViewAsDgnView().alignWithGyroscope(persist, orientationMode, resetOrientation);
        }

        public void View_CancelAlignWithGyroscope()
        {
            getViewAsDgnView().cancelAlignWithGyroscope();
        }
    }
    /**
     * Assigned only after the DgnView constructor returns, so an override reached from that
     * constructor would see null.
     */
    protected PortableUiDgnViewProxy m_portableUiViewProxy = new PortableUiDgnViewProxy(this);

    public PortableUiDgnView(Context context)
    {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Both handlers always run; the event counts as consumed if either claims it.
        boolean consumed = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean handledInBase = super.onTouchEvent(event);
        return consumed || handledInBase;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Proxy drawing happens first, so the base DgnView drawing lands on top of it.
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
        // The proxy's measured size is applied as given, without reconciling it against any
        // measure specs.
        setMeasuredDimension(width, height);
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiDgnView(context);
    }
}
