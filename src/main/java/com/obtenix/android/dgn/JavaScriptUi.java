/*
 * Static helpers that let a native script-driven UI build and drive Android views. Touch, tap and
 * long-press events go out through the native methods, each carrying the context's native buffer
 * and the view's portable id. Dialog choices and delayed callbacks go back through the context's
 * script-interface calls. Many helpers look up the active activity through JavaScriptUiContext and
 * quietly do nothing, or return null or 0, when there is none. Other helpers build drawables,
 * fonts, layout parameters and formatted text for views that the native side creates.
 */
package com.obtenix.android.dgn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JavaScriptUi
{
    static final int TEXTVIEW_MESSAGE_CHANGE_EVENT = -14;

    /**
     * Event type codes passed as idxEvType to pointerEventJni: processMotionEvent maps touches to
     * START, MOVE, END and CANCEL, and s_onClickListener sends TAP.
     */
    static final int POINTER_EVENT_START = 0;
    static final int POINTER_EVENT_MOVE = 1;
    static final int POINTER_EVENT_END = 2;
    static final int POINTER_EVENT_CANCEL = 3;
    static final int POINTER_EVENT_TAP = 7;
    static final int POINTER_EVENT_SELECT = 8;
    static final int POINTER_EVENT_DESELECT = 9;
    static final int POINTER_EVENT_SCROLL = 15;
    static final int POINTER_EVENT_KEYBOARD_WILL_SHOW = 10;
    static final int POINTER_EVENT_KEYBOARD_WILL_HIDE = 11;
    static final int POINTER_EVENT_LONGPRESS = 6;
    /**
     * Negative values are message ids passed as msgId to the sendIntMessageToJsUiContext natives.
     */
    static final int LISTVIEW_MESSAGE_GET_ITEM_COUNT = -1;
    static final int LISTVIEW_MESSAGE_GET_ITEM_VIEW = -2;
    static final int LISTVIEW_MESSAGE_GET_ITEM_VIEW_TYPE = -12;

    static final int VIEW_MESSAGE_LONGPRESS_EVENT = -13;

    /**
     * Cache of loaded fonts keyed by full asset path, so each font file is created from assets
     * once per process and then reused.
     */
    private static HashMap<String, Typeface> s_typefaces = new HashMap<>();

    /**
     * Reports one pointer event to the native UI context; the int it returns is passed straight
     * back by processMotionEvent.
     */
    static native int pointerEventJni (ByteBuffer ctx, int idxEvType, float xPos, float yPos, int index, int uiIdx, int identifier, float rawXPos, float rawYPos);

    static Object s_tmpObject;

    static native int sendIntMessageToJsUiContextForInt(ByteBuffer ctx, int msgId, int objId, int param1, int param2, int param3);

    static native Object sendIntMessageToJsUiContextForObject(ByteBuffer ctx, int msgId, int objId, int param1, int param2, int param3);

    /**
     * Maps one MotionEvent to a pointer event code and forwards the acting pointer's coordinates.
     * Actions not listed, such as hover or outside, leave evType at -1, and the event is still
     * forwarded.
     */
    static int processMotionEvent (MotionEvent event, int viewId, JavaScriptUiContext context)
        {
        int evType = -1;
        switch (event.getActionMasked())
            {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                {
                evType = POINTER_EVENT_START;
                break;
                }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                {
                evType = POINTER_EVENT_END;
                break;
                }
            case MotionEvent.ACTION_MOVE:
                {
                evType = POINTER_EVENT_MOVE;
                break;
                }
            case MotionEvent.ACTION_CANCEL:
                {
                evType = POINTER_EVENT_CANCEL;
                break;
                }
            }
        // getActionIndex picks the pointer that caused this action, so a second finger going down
        // reports that finger's position and id. The raw coordinates, by contrast, always come
        // from the first pointer.
        int index = event.getActionIndex ();
        // The pointer id goes in the index slot and the view id in uiIdx; the event's hashCode is
        // sent as the identifier.
        return pointerEventJni (context.getNativeContextBuffer(), evType, event.getX (index), event.getY(index), event.getPointerId(index), viewId, event.hashCode (), event.getRawX (), event.getRawY ());
        }


    /**
     * Returns a context that can host a dialog: the active activity first, then the given
     * context's activity. When both are null it throws a RuntimeException. A null context is
     * allowed and simply skips the second lookup.
     */
    private static Context    getDialogContext (JavaScriptUiContext context)
        {
        Context activityContext = JavaScriptUiContext.getActiveActivity ();

        if (activityContext == null)
            {
            MobileDgn.logV ("JavaScriptUi.getDialogContext () - no active activity context");
            if (context != null)
                activityContext = context.getActivity();
            else
                activityContext = null;

            if (activityContext == null)
                {
                MobileDgn.logE ("JavaScriptUi.getDialogContext () - no activity context");
                throw new RuntimeException ("No activity context");
                }
            }

        return activityContext;
        }
    /**
     * Builds a plain alert whose OK button sends message -1 with objId 1 and the view id as the
     * last parameter. When type is "DTC" it adds a Cancel button that sends the same message with
     * objId 0.
     */
    private static AlertDialog    createDialog (final JavaScriptUiContext context, final int viewId, CharSequence type)
        {
        AlertDialog.Builder builder = new AlertDialog.Builder (getDialogContext (context));

        builder.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
            {
            public void onClick (DialogInterface dialog, int which)
                {
                sendIntMessageToJsUiContextForInt (context.getNativeContextBuffer (), -1, 1, -1, -1, viewId);
                }
            });

        if ("DTC".equals (type))
            {
            builder.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener ()
                {
                public void onClick (DialogInterface dialog, int which)
                    {
                    sendIntMessageToJsUiContextForInt (context.getNativeContextBuffer (), -1, 0, -1, -1, viewId);
                    }
                });
            }

        return builder.create ();
        }

    /**
     * Parsed form of the JSON dialog options, which take the form {title, message, buttons:[{key,
     * text}...]}. m_shortIds[i] is the key reported back for the button labelled m_fullMsg[i].
     */
    private static class CustomDialogOptions
        {
        public String   m_title;
        public String   m_message;
        public String[] m_shortIds;
        public String[] m_fullMsg;

        public CustomDialogOptions (String jsonText)
            {
            try
                {
                JSONObject  jo = new JSONObject (jsonText);
                m_title = jo.getString ("title");
                m_message = jo.getString ("message");
                JSONArray   arr = jo.getJSONArray ("buttons");
                m_shortIds = new String[arr.length ()];
                m_fullMsg = new String[arr.length ()];

                for (int i = 0; i < arr.length (); i++)
                    {
                    JSONObject  button = arr.getJSONObject (i);
                    m_shortIds[i] = button.getString ("key");
                    m_fullMsg[i] = button.getString ("text");
                    }
                }
            catch (JSONException e)
                {
                // A missing field or malformed JSON surfaces as an unchecked exception, so the
                // dialog is never created.
                throw new RuntimeException (e);
                }
            }
        }

    /**
     * Looks up the script callback interface named from the view id plus " _OnOptionPicked", then
     * parses the options. It uses native dialog buttons for 1 to 3 choices and a scrolling list
     * for 4 or more; for example, 3 buttons give positive, negative and neutral buttons, while 5
     * give a list.
     */
    private static AlertDialog    createSpecialDialog (JavaScriptUiContext context, final int viewId, CharSequence jsOptions)
        {
        final int   jsCallbackInterface = context.getJavaScriptIntegerObjectValue (JavaScriptUiContext.CREATE_VIEW_STRING_OBJECT_INTERFACE_ID, viewId +  " _OnOptionPicked");
        CustomDialogOptions opt = new CustomDialogOptions (jsOptions.toString ());

        if (opt.m_shortIds.length == 0)
            throw new RuntimeException ("AlertDialog must have at least one button.");

        return (opt.m_shortIds.length < 4 ? createCustomAlertDialogNativeButtons (context, jsCallbackInterface, opt) : createCustomAlertDialog (context, jsCallbackInterface, opt));
        }

    /**
     * Maps choice 0 to the positive button, choice 1 to the negative button and choice 2 to the
     * neutral button, adding each only when that choice exists. Every handler reports the chosen
     * key and then destroys the callback interface, so each interface receives exactly one answer.
     */
    private static AlertDialog    createCustomAlertDialogNativeButtons (final JavaScriptUiContext context, final int jsCallbackInterface, final CustomDialogOptions options)
        {
        AlertDialog dlg = new AlertDialog.Builder (getDialogContext (context)).create ();

        dlg.setTitle (options.m_title);
        dlg.setMessage (options.m_message);
        // A back press or outside touch reports the key "Cancel" and then destroys the interface,
        // just as a button press does.
        dlg.setOnCancelListener (new DialogInterface.OnCancelListener ()
            {
            @Override
            public void onCancel (DialogInterface dialog)
                {
                context.getJavaScriptBooleanObjectValue (jsCallbackInterface, "Cancel");
                context.getJavaScriptBooleanObjectValue (JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, jsCallbackInterface);
                }
            });

        dlg.setButton (AlertDialog.BUTTON_POSITIVE, options.m_fullMsg[0], new DialogInterface.OnClickListener ()
            {
            @Override
            public void onClick (DialogInterface dialog, int which)
                {
                dialog.dismiss();
                // The key is reported before the interface is destroyed; doing these in the other
                // order would send the choice to an interface that no longer exists.
                context.getJavaScriptBooleanObjectValue (jsCallbackInterface, options.m_shortIds[0]);
                context.getJavaScriptBooleanObjectValue (JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, jsCallbackInterface);
                }
            });

        if (options.m_shortIds.length > 1)
            {
            dlg.setButton (AlertDialog.BUTTON_NEGATIVE, options.m_fullMsg[1], new DialogInterface.OnClickListener ()
                {
                public void onClick (DialogInterface dialog, int which)
                    {
                    dialog.dismiss ();
                    context.getJavaScriptBooleanObjectValue (jsCallbackInterface, options.m_shortIds[1]);
                    context.getJavaScriptBooleanObjectValue (JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, jsCallbackInterface);
                    }
                });
            }

        if (options.m_shortIds.length > 2)
            {
            dlg.setButton (AlertDialog.BUTTON_NEUTRAL, options.m_fullMsg[2], new DialogInterface.OnClickListener ()
                {
                public void onClick (DialogInterface dialog, int which)
                    {
                    dialog.dismiss ();
                    context.getJavaScriptBooleanObjectValue (jsCallbackInterface, options.m_shortIds[2]);
                    context.getJavaScriptBooleanObjectValue (JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, jsCallbackInterface);
                    }
                });
            }

        return dlg;
        }

    /**
     * Shows the message above a ListView of every button label. The adapter is built from
     * m_fullMsg in array order, so a clicked row's position indexes m_shortIds directly; for
     * example, row 4 reports m_shortIds[4].
     */
    private static AlertDialog    createCustomAlertDialog (final JavaScriptUiContext context, final int jsCallbackInterface, final CustomDialogOptions options)
        {
        Context activityContext = getDialogContext (context);
        AlertDialog.Builder bld = new AlertDialog.Builder (activityContext);

        LinearLayout    linLayout = new LinearLayout (activityContext);
        linLayout.setOrientation (LinearLayout.VERTICAL);

        TextView    textView = new TextView (activityContext);

        bld.setTitle (options.m_title);
        textView.setText (options.m_message);
        // setTextSize with one argument takes scaled pixels, while the padding values are raw
        // pixels.
        textView.setTextSize (18);
        textView.setPadding (50, 15, 50, 15);

        ArrayAdapter<String>    adapter = new ArrayAdapter<String>(activityContext,  android.R.layout.simple_list_item_1, options.m_fullMsg);

        ListView   listView = new ListView (activityContext);
        listView.setAdapter (adapter);

        linLayout.addView (textView);
        linLayout.addView (listView);
        bld.setView (linLayout);

        final AlertDialog dialog = bld.create ();
        dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
            {
            @Override
            public void onCancel (DialogInterface dlg)
                {
                context.getJavaScriptBooleanObjectValue (jsCallbackInterface, "Cancel");
                context.getJavaScriptBooleanObjectValue (JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, jsCallbackInterface);
                }
            });

        listView.setOnItemClickListener (new AdapterView.OnItemClickListener () 
            {
            public void onItemClick (AdapterView<?> parent, final View view, int position, long id) 
                {
                dialog.dismiss ();
                context.getJavaScriptBooleanObjectValue (jsCallbackInterface, options.m_shortIds[position]);
                context.getJavaScriptBooleanObjectValue (JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, jsCallbackInterface);
                }
            });

        return dialog;
        }

    /**
     * Shared tap listener; each view it is set on must implement IPortableUiView, or the cast
     * throws. The tap carries zero coordinates and identifier -1, and only the view id tells the
     * native side which view was tapped.
     */
    static View.OnClickListener        s_onClickListener = new View.OnClickListener ()
        {
        @Override
        public void onClick (View v)
            {
            PortableUiViewProxy uiViewProxy = ((IPortableUiView)v).getPortableUiViewProxy ();
            JavaScriptUi.pointerEventJni (uiViewProxy.getContext ().getNativeContextBuffer (), POINTER_EVENT_TAP, 0, 0, 0, uiViewProxy.getId (), -1, 0, 0);
            }
        };

    /**
     * Shared long-press listener that asks the native side whether it handled the press. A nonzero
     * reply consumes the press, which stops the click that would otherwise follow.
     */
    static View.OnLongClickListener        s_onLongClickListener = new View.OnLongClickListener ()
        {
        @Override
        public boolean onLongClick (View v)
            {
            PortableUiViewProxy uiViewProxy = ((IPortableUiView)v).getPortableUiViewProxy ();
            return sendIntMessageToJsUiContextForInt (uiViewProxy.getContext ().getNativeContextBuffer (), VIEW_MESSAGE_LONGPRESS_EVENT, -1, -1, -1, uiViewProxy.getId ()) != 0;
            }
        };

    /**
     * Gives a list row full width and a fixed pixel height, replacing any layout params it had.
     */
    private static void    setListViewItemHeight (View view, int height)
        {
        AbsListView.LayoutParams params = new AbsListView.LayoutParams (AbsListView.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams (params);
        }

    /**
     * This and the three setters below edit the view's existing params in place, so the view must
     * already be in a FrameLayout, or the cast fails. Left and top positions are stored as margins
     * inside that frame.
     */
    private static void    setViewWidthFrameLayout (View view, int width)
        {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams ();
        params.width = width;
        view.setLayoutParams (params);
        view.requestLayout ();
        }

    private static void    setViewHeightFrameLayout (View view, int height)
        {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams ();
        params.height = height;
        view.setLayoutParams (params);
        view.requestLayout ();
        }

    private static void    setViewLeftPositionFrameLayout (View view, int leftPosition)
        {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams ();
        params.leftMargin = leftPosition;
        view.setLayoutParams (params);
        view.requestLayout ();
        }

    private static void    setViewTopPositionFrameLayout (View view, int topPosition)
        {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams ();
        params.topMargin = topPosition;
        view.setLayoutParams (params);
        view.requestLayout ();
        }

    /**
     * The list's adapter must be a BaseAdapter; notifying it makes the list re-query item count
     * and views.
     */
    private static void    requestListViewUpdate (AbsListView listView)
        {
        ((BaseAdapter)listView.getAdapter ()).notifyDataSetChanged    ();
        }

    private static void    requestSpinnerViewUpdate (AbsSpinner spinnerView)
        {
        ((BaseAdapter)spinnerView.getAdapter ()).notifyDataSetChanged    ();
        }

    /**
     * Creates a portable image view that shares the container's id and fills the container, then
     * returns it so a background image can be set on it.
     */
    private static ImageView    createBackgroundImageView (JavaScriptUiContext context, ViewGroup container)
        {
        IPortableUiView image = PortableUiImageView.createPortableUiView (context.getActivity ());
        image.getPortableUiViewProxy ().setId (((IPortableUiView)container).getPortableUiViewProxy ().getId ());

        ImageView imageView = image.getPortableUiViewProxy ().getViewAsImageView ();
        container.addView (imageView, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
        }

    /**
     * Draws a drawable resource into the image view. It is tiled when repeats is set,
     * center-cropped when fill is set without repeats, and otherwise drawn once from the top-left
     * corner.
     */
    private static void    setViewBackgroundImage (ImageView view, String assetPath, boolean repeats, boolean fill)
        {
        Bitmap bits = JavaScriptUi.getDrawableResourceBitmap (assetPath);
        // A name with no drawable, or no active activity, leaves the background as it was.
        if (null == bits)
            return;
        BitmapDrawable image = new BitmapDrawable (bits);
        image.setGravity (Gravity.TOP | Gravity.LEFT);
        // Matching the target density to the bitmap's own density keeps the image from being
        // rescaled for the screen density.
        image.setTargetDensity (bits.getDensity ());

        if (repeats)
            {
            image.setTileModeXY (Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        else
            {
            if (fill)
                view.setScaleType (ImageView.ScaleType.CENTER_CROP);
            }
        view.setImageDrawable (image);
        }

    /**
     * Decodes the named drawable resource from the active activity's resources. A name that does
     * not resolve gives id 0, and decodeResource then yields null.
     */
    private static Bitmap    getDrawableResourceBitmap (String drawableResourceName)
        {
        Bitmap bitmap;
        Activity activity = JavaScriptUiContext.getActiveActivity ();

        if (activity == null)
            {
            MobileDgn.logW ("JavaScriptUi.getDrawableResourceBitmap() - no active activity");
            bitmap = null;
            }
        else
            {
            Resources resources = activity.getResources ();
            bitmap = BitmapFactory.decodeResource (resources, getDrawableResourceId (drawableResourceName));
            }
        return bitmap;
        }

    /**
     * Decodes an image file from disk instead of from resources; decodeFile returns null when the
     * file is missing or unreadable.
     */
    private static Bitmap getDrawableResourceBitmapAbsolute (String drawableResourceName)
        {
        Bitmap bitmap;
        Activity activity = JavaScriptUiContext.getActiveActivity ();

        if (activity == null)
            {
            MobileDgn.logW ("JavaScriptUi.getDrawableResourceBitmap() - no active activity");
            bitmap = null;
            }
        else
            {
            File sdCardFile = new File (drawableResourceName);

            // Relative paths are resolved against the application's data directory
            if (!sdCardFile.isAbsolute ())
                {
                sdCardFile = new File (activity.getApplicationInfo ().dataDir + File.separator + drawableResourceName);
                }

            BitmapFactory.Options options = new BitmapFactory.Options ();

            bitmap = BitmapFactory.decodeFile (sdCardFile.getPath (), options);
            }
        return bitmap;
        }

    /**
     * Turns a file-style name into a drawable resource id by dropping the text from the last dot
     * onward; for example, "button_bg.png" is looked up as "button_bg". The name must contain a
     * dot. Returns 0 when there is no active activity or no matching resource.
     */
    public static int getDrawableResourceId (String drawableResourceName)
        {
        int id = 0;
        Activity activity = JavaScriptUiContext.getActiveActivity ();

        if (activity == null)
            {
            MobileDgn.logW ("JavaScriptUi.getDrawableResourceId() - no active activity");
            }
        else
            {
            Resources resources = activity.getResources ();
            String pkgName = activity.getPackageName ();
            int index = drawableResourceName.lastIndexOf (".");
            id = resources.getIdentifier (drawableResourceName.substring(0, index), "drawable", pkgName);
            }
        return id;
        }

    /**
     * Sets both dimensions of a grid cell, in pixels, with fresh AbsListView params.
     */
    private static void    setGridViewItemDimensions (View view, int width, int height)
        {
        AbsListView.LayoutParams params = new AbsListView.LayoutParams (width, height);
        view.setLayoutParams (params);
        }

    private static Object getTmpObject ()
        {
        return s_tmpObject;
        }

    private static Path    createGraphicsPath ()
        {
        Path shape = new Path ();
        return shape;
        }

    /**
     * Builds an outline-only drawable from the path. swidth and sheight give the path's own
     * coordinate space, which PathShape scales to the drawable's bounds; width is the stroke
     * width.
     */
    private static ShapeDrawable    createStrokedShapeDrawable (Path shape, int sColor, float width, float swidth, float sheight)
        {
        ShapeDrawable shapeDrawable = new ShapeDrawable (new PathShape(shape, swidth, sheight));
        shapeDrawable.getPaint().setColor (sColor);
        shapeDrawable.getPaint().setStyle (Paint.Style.STROKE);
        shapeDrawable.getPaint().setStrokeWidth (width);

        return shapeDrawable;
        }

    /**
     * Same as the stroked variant but paints the path with the default fill style in fillColor.
     */
    private static ShapeDrawable    createFilledShapeDrawable (Path shape, int fillColor, float swidth, float sheight)
        {
        ShapeDrawable shapeDrawable = new ShapeDrawable (new PathShape (shape, swidth, sheight));
        shapeDrawable.getPaint().setColor(fillColor);

        return shapeDrawable;
        }

    /**
     * Builds a layer stack from the first layerCount arguments, from bottom to top; for example, 3
     * uses layer0 to layer2 and ignores the rest.
     */
    private static LayerDrawable createLayerDrawable (int layerCount, Drawable layer0, Drawable layer1, Drawable layer2, Drawable layer3, Drawable layer4, Drawable layer5, Drawable layer6, Drawable layer7)
        {
        Drawable[] l = new Drawable[layerCount];
        if (layerCount > 0)
            l[0] = layer0;
        if (layerCount > 1)
            l[1] = layer1;
        if (layerCount > 2)
            l[2] = layer2;
        if (layerCount > 3)
            l[3] = layer3;
        if (layerCount > 4)
            l[4] = layer4;
        if (layerCount > 5)
            l[5] = layer5;
        if (layerCount > 6)
            l[6] = layer6;
        if (layerCount > 7)
            l[7] = layer7;

        LayerDrawable ld = new LayerDrawable (l);
        return ld;
        }

    /**
     * Fills the view's background with a solid rectangle. It rounds only the corners selected in
     * cornerMask and adds a border only when borderLength is nonzero.
     */
    private static void    setViewBackground (View view, int bgColor, int borderLength, int borderColor, int cornerRadius, int cornerMask)
        {
        GradientDrawable background = new GradientDrawable ();
        background.setShape (GradientDrawable.RECTANGLE);
        background.setColor (bgColor);

        if ((0 != cornerRadius) && (0 != cornerMask))
            {
            // Mask bits are 1 for top-left, 2 for top-right, 4 for bottom-left and 8 for
            // bottom-right. For example, mask 5 with radius 12 rounds the top-left and bottom-left
            // corners by 12 and leaves the others square.
            int tlCorner = ((cornerMask & (1 << 0)) != 0) ? cornerRadius : 0;
            int trCorner = ((cornerMask & (1 << 1)) != 0) ? cornerRadius : 0;
            int blCorner = ((cornerMask & (1 << 2)) != 0) ? cornerRadius : 0;
            int brCorner = ((cornerMask & (1 << 3)) != 0) ? cornerRadius : 0;

            // setCornerRadii takes x,y pairs clockwise from the top-left, so bottom-right comes
            // before bottom-left here, unlike the mask bit order.
            background.setCornerRadii (new float[] { tlCorner, tlCorner, trCorner, trCorner, brCorner, brCorner, blCorner, blCorner });
            }

        if (0 != borderLength)
            background.setStroke (borderLength, borderColor);

        view.setBackgroundDrawable (background);
        }

    /**
     * Picks how text is cased for display: 1 upper, 2 lower, 3 each word capitalised. Any other
     * value returns null, which leaves text as typed.
     */
    private static TransformationMethod createTransformationMethod(int caps) 
        {
        TransformationMethod transformationMethod = null;
        switch (caps) 
            {
            case 1:
                transformationMethod = new UppercaseTransformationMethod();
                break;
            case 2:
                transformationMethod = new LowercaseTransformationMethod();
                break;
            case 3:
                transformationMethod = new CapitalizationTransformationMethod();
                break;
            }

        return transformationMethod;
        }

    private static class UppercaseTransformationMethod implements TransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Uses the default locale's casing rules; only the displayed text changes, not the
            // stored text.
            return source.toString().toUpperCase();
        }
        @Override
        public void onFocusChanged(View view, CharSequence source, boolean focused, int direction, Rect previouslyFocusedRect) {
            // not used
        }
    }

    private static class LowercaseTransformationMethod implements TransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source.toString().toLowerCase();
        }
        @Override
        public void onFocusChanged(View view, CharSequence source, boolean focused, int direction, Rect previouslyFocusedRect) {
            // not used
        }
    }

    /**
     * Capitalises a character when it is first or follows a space, and lowercases every other
     * character; for example, "hELLO wORLD" shows as "Hello World". Tabs and newlines do not start
     * a new word.
     */
    private static class CapitalizationTransformationMethod implements TransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < source.length(); i ++) {
                if (i == 0  || ' ' == source.charAt(i - 1)) {
                    sb.append(Character.toUpperCase(source.charAt(i)));
                } else {
                    sb.append(Character.toLowerCase(source.charAt(i)));
                }
            }
            return sb.toString();
        }

        @Override
        public void onFocusChanged(View view, CharSequence source, boolean focused, int direction, Rect previouslyFocusedRect) {}
    }

    /**
     * Builds an Open Sans asset path from weight (1 Light, 2 Bold, otherwise none) and style (1
     * Italic, otherwise none). For example, weight 2 with style 1 gives OpenSans-BoldItalic.ttf,
     * and 0 with 0 gives OpenSans-Regular.ttf.
     */
    public static Typeface getTypefaceForFontWeightAndStyle (Context context, int fontWeight, int fontStyle)
        {
        String basePath = "javascript/assets/fonts/OpenSans-";
        String fontWeightPath = "";
        String fontStylePath = "";

        switch (fontWeight)
            {
            case 1:
                fontWeightPath = "Light";
                break;
            case 2:
                fontWeightPath = "Bold";
                break;
            }

        switch (fontStyle)
            {
            case 1:
                fontStylePath = "Italic";
                break;
            }

        // Both parts still hold the same empty literal unless a case replaced them, so this
        // reference check is true only when neither weight nor style matched.
        if ((fontWeightPath == "") && (fontStylePath == ""))
            basePath += "Regular";
        else
            basePath += fontWeightPath + fontStylePath;

        basePath += ".ttf";

        // The typeface is loaded once and cached; later calls with the same weight and style reuse
        // it.
        if (!s_typefaces.containsKey(basePath))
            {
            Typeface type = Typeface.createFromAsset(context.getAssets(), basePath);
            s_typefaces.put(basePath, type);
            return type;
            }
        else
            return s_typefaces.get(basePath);
        }

    /**
     * Maps line-break mode codes 3, 4 and 5 to ellipsizing at the start, end and middle; any other
     * code returns null, which means no ellipsis.
     */
    public static TextUtils.TruncateAt getTruncateForLineBreakMode (int iOS_line_break_mode)
        {
        TextUtils.TruncateAt android_equivalent = null;

        switch (iOS_line_break_mode)
            {
            case 3:
                android_equivalent = TextUtils.TruncateAt.START;
                break;
            case 4:
                android_equivalent = TextUtils.TruncateAt.END;
                break;
            case 5:
                android_equivalent = TextUtils.TruncateAt.MIDDLE;
                break;
            }
        return android_equivalent;
        }

    /**
     * Returns the directory's entry names, without paths, as a JSON array string. If the path is
     * not a readable directory, list returns null and the result is "[]".
     */
    private static String getDirectoryFileNames (String dirname)
        {
        File directory = new File (dirname);
        String[] fileNames = directory.list ();

        if (fileNames == null)
            {
            return "[]";
            }

        JSONArray jsonArray = new JSONArray (Arrays.asList (fileNames));

        return jsonArray.toString ();
        }

    private static boolean isPathDirectory (String path)
        {
        return new File (path).isDirectory();
        }

    private static boolean isPathFile (String path)
        {
        return new File (path).isFile();
        }

    /**
     * Calls the script interface with 0 after the delay, unless the context's activity has been
     * destroyed by then. The posted task is not cancelled when the activity goes away.
     */
    private static void requestDelayedCallback (final int jsInterfaceId, long milliseconds, final JavaScriptUiContext context)
        {
        s_handler.postDelayed (new Runnable ()
            {
            public void run ()
                {
                if (context.IsActivityDestroyed ())
                    return;

                context.getJavaScriptBooleanObjectValue (jsInterfaceId, 0);
                }
            }, milliseconds);
        }

    /**
     * Created during class initialisation, so callbacks run on the looper of the thread that first
     * loaded this class.
     */
    private static Handler s_handler = new Handler ();

    /**
     * Hides the soft keyboard using the focused view's window token; when nothing has focus, a new
     * unattached view is used instead.
     */
    private static void forceCloseSoftKeyboard (Activity activity) 
        {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();

        if (view == null) 
            {
            view = new View(activity);
            }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    /**
     * Returns the field's current text as a plain String, dropping any spans.
     */
    private static String getEditTextValue (EditText v)
        {
        return v.getText ().toString ();
        }

    private static void    setViewOnClickListener (View view)
        {
        view.setOnClickListener (s_onClickListener);
        }

    private static void    setViewLongClickListener (View view)
        {
        view.setOnLongClickListener (s_onLongClickListener);
        }

    /**
     * StateListDrawable uses the first state that matches, so pressed wins over disabled, and
     * disabled over selected. The normal image uses an empty state set that matches everything, so
     * it must be added last. Null paths skip their state entirely.
     */
    private static void    setViewStateListBackgroundDrawable (View view, String normalPath, String highlightedPath, String disabledPath, String selectedPath)
        {
        StateListDrawable states = new StateListDrawable ();

        if (null != highlightedPath)
            states.addState (new int[] {android.R.attr.state_pressed}, getBitmapDrawableForPath (highlightedPath));
        if (null != disabledPath)
            states.addState (new int[] {-android.R.attr.state_enabled}, getBitmapDrawableForPath (disabledPath));
        if (null != selectedPath)
            states.addState (new int[] {android.R.attr.state_selected}, getBitmapDrawableForPath (selectedPath));
        if (null != normalPath)
            states.addState (new int[] { }, getBitmapDrawableForPath (normalPath));

        view.setBackgroundDrawable (states);
        }

    /**
     * Wraps a drawable resource bitmap at its own density, anchored top-left, or returns null when
     * the name gives no bitmap.
     */
    private static BitmapDrawable  getBitmapDrawableForPath (String path)
        {
        Bitmap bits = JavaScriptUi.getDrawableResourceBitmap (path);
        // Without a drawable the state is not added, so it shows the remaining states' images.
        if (null == bits)
            return null;

        BitmapDrawable bd = new BitmapDrawable (bits);
        bd.setGravity (Gravity.TOP | Gravity.LEFT);
        bd.setTargetDensity (bits.getDensity ());

        return bd;
        }

    /**
     * Same state ordering as the background version, but installs the result as the image view's
     * content.
     */
    private static void    setImageViewStateListImageDrawable (ImageView view, String normalPath, String highlightedPath, String disabledPath, String selectedPath)
        {
        StateListDrawable states = new StateListDrawable ();

        if (null != highlightedPath)
            states.addState (new int[] {android.R.attr.state_pressed}, getBitmapDrawableForPath (highlightedPath));
        if (null != disabledPath)
            states.addState (new int[] {-android.R.attr.state_enabled}, getBitmapDrawableForPath (disabledPath));
        if (null != selectedPath)
            states.addState (new int[] {android.R.attr.state_selected}, getBitmapDrawableForPath (selectedPath));
        if (null != normalPath)
            states.addState (new int[] { }, getBitmapDrawableForPath (normalPath));

        view.setImageDrawable (states);
        }

    /**
     * Sets a drawable resource as the image. getDrawableResourceId returns 0 when there is no
     * active activity, so activity is used only when it is non-null.
     */
    private static void    setImageViewImage (ImageView imageView, String imagePath)
        {
        Activity activity = JavaScriptUiContext.getActiveActivity ();

        int imageId = JavaScriptUi.getDrawableResourceId (imagePath);
        if (imageId != 0)
            {
            Drawable d = activity.getResources ().getDrawable (imageId);
            imageView.setImageDrawable (d);
            }
        }

    /**
     * Loads an image by path. A relative path is tried first as an asset, then as a raw resource
     * found by drawable name; an absolute path is opened as a file. Any miss logs and leaves the
     * image unchanged.
     */
    private static void    setImageViewImageAbsolute (ImageView imageView, String imagePath)
        {
        File sdCardFile = new File (imagePath);
        InputStream is;

        if (!sdCardFile.isAbsolute ())
            {
            Context activity = imageView.getContext ();

            if (activity == null)
                {
                MobileDgn.logW ("setImageViewImageAbsolute() - no active activity");
                return;
                }

            try
                {
                is = activity.getAssets ().open (imagePath);
                }
            catch (IOException e)
                {
                try
                    {
                    is = activity.getResources ().openRawResource (JavaScriptUi.getDrawableResourceId (imagePath));
                    }
                catch (Exception ee)
                    {
                    MobileDgn.logE ("setImageViewImageAbsolute() - did not find a file at path " + imagePath);

                    return;
                    }
                }
            }
        else
            {
            try
                {
                is = new FileInputStream (imagePath);
                }
            catch (FileNotFoundException e)
                {
                MobileDgn.logE ("setImageViewImageAbsolute() - did not find a file at path " + imagePath);
                return;
                }
            }

        Bitmap bitmap;

        try
            {
            bitmap = BitmapFactory.decodeStream (is);
            }
        catch (OutOfMemoryError er)
            {
            System.gc ();

            try
                {
                bitmap = BitmapFactory.decodeStream (is);
                }
            catch (OutOfMemoryError e)
                {
                return;
                }
            }
        finally
            {
            try
                {
                is.close ();
                }
            catch (IOException e)
                {
                }
            }

        // A stream that does not hold a decodable image yields null and leaves the current image
        // in place.
        if (null != bitmap)
            imageView.setImageBitmap (bitmap);
        }

    private static void    loadFile (View view, String assetFilePath)
        {
        ((PortableUiWebView) view).loadFile(assetFilePath);
        }

    private static void    executeJs (View view, String js)
        {
        ((PortableUiWebView)view).executeJs (js);
        }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, started from the active activity.
     */
    private static void    openUrl (String url)
        {
        Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
        JavaScriptUiContext.getActiveActivity ().startActivity (i);
        }

    private static void    loseCurrentViewFocus (Activity activity)
        {
        View current = activity.getCurrentFocus ();
        if (current != null)
            current.clearFocus ();
        }

    /**
     * Returns 2 for large or extra-large screens and 1 for smaller ones. The mask keeps only the
     * size bits of screenLayout so they can be compared.
     */
    private static int getDeviceIdiom (Activity activity) 
        {
        int screenLayout = activity.getResources().getConfiguration().screenLayout;

        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        // Large and larger screens are treated as tablets
        boolean idiomPad = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        return (idiomPad ? 2 : 1);
        }

    /**
     * Returns the display width in density-independent units; for example, 1080 pixels at density
     * 3.0 gives 360.
     */
    private static float getDeviceScreenWidth (Activity activity)
        {
        DisplayMetrics metrics = new DisplayMetrics ();

        activity.getWindowManager ().getDefaultDisplay ().getMetrics (metrics);

        int pixels = metrics.widthPixels;
        float density = metrics.density;

        float dp = pixels / density;
        return dp;
        }

    /**
     * Height counterpart of getDeviceScreenWidth, using heightPixels; for example, 1920 pixels at
     * density 3.0 gives 640.
     */
    private static float getDeviceScreenHeight (Activity activity)
        {
        DisplayMetrics metrics = new DisplayMetrics ();

        activity.getWindowManager ().getDefaultDisplay ().getMetrics (metrics);

        int pixels = metrics.heightPixels;
        float density = metrics.density;

        float dp = pixels / density;
        return dp;
        }

    /**
     * Returns the app's version name, or "" when there is no active activity (the null pointer is
     * caught) or the package lookup fails.
     */
    private static String getAppVersion ()
        {
        try
            {
            Context activity = JavaScriptUiContext.getActiveActivity ().getApplicationContext ();
            PackageInfo pInfo = activity.getPackageManager ().getPackageInfo (activity.getPackageName (), 0);
            return pInfo.versionName;
            }
        catch (PackageManager.NameNotFoundException e)
            {
            return "";
            }
        catch (NullPointerException e)
            {
            return "";
            }
        }

    /**
     * Reformats a timestamp of the form yyyy-MM-dd'T'HH:mm:ss.SSS using the locale's date and time
     * styles. It returns "" for empty input or when both styles are 0, and returns the input
     * unchanged when it cannot be parsed.
     */
    private static String formatDate (String utcText, int dateStyle, int timeStyle)
        {
        if (utcText == null || utcText.length() == 0 || (0 == dateStyle && 0 == timeStyle))
            return "";

        Locale locale = Locale.getDefault();

        DateFormat initialDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", locale);

        // A 'Z' anywhere in the text makes the timestamp parse as UTC; without one, it parses in
        // the device's zone. Parsing starts at position 0 and ignores trailing text such as the
        // 'Z' itself.
        if (utcText.contains("Z"))
            initialDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        else
            Log.e("formatDate", "Received non UTC-0 time");

        Date parsed = initialDF.parse(utcText, new ParsePosition(0));
        if (parsed != null)
            {
            DateFormat dateDF;
            DateFormat timeDF;

            // Date style 1 is SHORT and 3 is LONG. 0 and 2 are MEDIUM, and unknown codes log an
            // error, then fall through to MEDIUM.
            switch (dateStyle)
                {
                case 1:
                    dateDF = DateFormat.getDateInstance (DateFormat.SHORT);
                    break;

                case 3:
                    dateDF = DateFormat.getDateInstance (DateFormat.LONG);
                    break;

                default:
                    Log.e("formatDate", "Unsupported date format code");

                case 0:
                case 2:
                    dateDF = DateFormat.getDateInstance (DateFormat.MEDIUM);
                    break;
                }

            // Time style 2 is LONG. 0 and 1 are SHORT, and unknown codes log an error, then fall
            // through to SHORT.
            switch (timeStyle)
                {
                case 2:
                    timeDF = DateFormat.getTimeInstance (DateFormat.LONG);
                    break;

                default:
                    Log.e("formatDate", "Unsupported time format code");

                case 0:
                case 1:
                    timeDF = DateFormat.getTimeInstance (DateFormat.SHORT);
                    break;
                }

            String result;

            // Both styles nonzero join date and time with a space; otherwise only the nonzero one
            // is used. For example, date style 1 with time style 0 gives just a short date in the
            // device's time zone.
            if (0 != dateStyle && 0 != timeStyle)
                result = MessageFormat.format ("{0} {1}", dateDF.format(parsed), timeDF.format(parsed));
            else if (0 != dateStyle)
                result = dateDF.format(parsed);
            else
                result = timeDF.format(parsed);

            return result;
            }

        return utcText;
        }

    /**
     * Puts the text on the system clipboard as plain text with an empty label, through the active
     * activity.
     */
    private static void copyText (String inputString)
        {
        ClipboardManager clipboard = (ClipboardManager)JavaScriptUiContext.getActiveActivity ().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", inputString);
        clipboard.setPrimaryClip(clip);
        }

}
