/*
 * Shows a bitmap icon tinted with a single color, loaded from an absolute file path, an app asset,
 * a named drawable resource, a URL, or a name tried first as an asset and then as a drawable. Most
 * loaders in the nested proxy decode a bitmap and report through the proxy's On_Failure or
 * On_Success with a JSON string holding an error id, or id 0 with the width and height. On success
 * they store the bitmap as m_mask and call applyIcon. applyIcon shows an image only once a
 * non-zero color and a mask are both set, so the color and the source may be set in either order.
 * URL loads run on an AsyncTask and report when it finishes. Error id 1 marks a path of the wrong
 * kind or a malformed URL, and id 2 marks a source that could not be opened or decoded.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class PortableUiIconView extends ImageView implements IPortableUiView
    {
    /**
     * Zero means no tint, and applyIcon shows nothing while it is zero, so a fully transparent
     * black color (0x00000000) counts as unset.
     */
    private int m_color;
    /**
     * The untinted source bitmap, kept so that a later color change tints from the original and
     * not from an already tinted copy.
     */
    private Bitmap m_mask;

    protected PortableUiIconViewProxy m_portableUiViewProxy = new PortableUiIconViewProxy(this);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PortableUiIconViewProxy

    static class PortableUiIconViewProxy extends PortableUiFile.PortableUiFileProxy
        {
        public PortableUiIconViewProxy(IPortableUiView portableUiView)
            {
            super(portableUiView);
            }

        public ImageView getViewAsImageView()
            {
            return (ImageView) getView();
            }

        /**
         * Accepts only absolute paths; a relative one gets id 1, and a missing file or data that
         * does not decode gets id 2. The options argument is not read.
         */
        public void View_SetAbsolutePath(String absolutePath, String options)
            {
            PortableUiIconView v = (PortableUiIconView) getView();
            File f = new File(absolutePath);

            if (!f.isAbsolute())
                {
                v.createAndSendErrorMessage(1);
                return;
                }

            FileInputStream fis;

            try
                {
                fis = new FileInputStream(f);
                } 
            catch  (FileNotFoundException e)
                {
                v.createAndSendErrorMessage(2);
                return;
                }
            
            // decodeStream returns null for data it cannot decode; the stream is closed either
            // way, and errors from closing are ignored.
            Bitmap bm = BitmapFactory.decodeStream(fis);
            try
                {
                fis.close();
                }
            catch (IOException e)
                {
                }
            if (null == bm)
                {
                v.createAndSendErrorMessage(2);
                return;
                }
            // Success is sent before the mask is stored and applied, and it is sent even when
            // m_color is still zero, in which case nothing is shown yet.
            v.createAndSendSuccessMessage(bm.getWidth(), bm.getHeight());
            v.m_mask = bm;
            v.applyIcon();
            }

        /**
         * The opposite check of View_SetAbsolutePath: the path must be relative, because it is
         * opened from the app's assets.
         */
        public void View_SetAssetPath(String relativePath, String options)
            {
            PortableUiIconView v = (PortableUiIconView) getView();
            File f = new File(relativePath);

            if (f.isAbsolute())
                {
                v.createAndSendErrorMessage(1);
                return;
                }

            Context activity = getView().getContext();

            // Without a context only a log entry is written, so the caller gets neither a failure
            // nor a success callback.
            if (null == activity)
                {
                MobileDgn.logE("PortableUiIconView::PortableUiIconViewProxy.View_SetAssetPath () - no active activity");
                return;
                }

            InputStream is;

            try
                {
                is = activity.getAssets().open(relativePath);
                } 
            catch  (IOException e)
                {
                v.createAndSendErrorMessage(2);
                return;
                }
            
            Bitmap bm = BitmapFactory.decodeStream(is);
            try
                {
                is.close();
                }
            catch (IOException e)
                {
                }
            if (null == bm)
                {
                v.createAndSendErrorMessage(2);
                return;
                }
            v.createAndSendSuccessMessage(bm.getWidth(), bm.getHeight());
            v.m_mask = bm;
            v.applyIcon();
            }

        public void View_SetResourcePath(String resourcePath, String option)
            {
            PortableUiIconView v = (PortableUiIconView) getView();
            // An empty name is refused with id 2 before it is looked up.
            if (resourcePath.isEmpty ())
                {
                v.createAndSendErrorMessage(2);
                return;
                }

            File f = new File(resourcePath);

            if (f.isAbsolute())
                {
                v.createAndSendErrorMessage(1);
                return;
                }

            Context activity = getView().getContext();

            if (null == activity)
                {
                MobileDgn.logE("PortableUiIconView::PortableUiIconViewProxy.View_SetAssetPath () - no active activity");
                return;
                }

            // JavaScriptUi maps the name to a drawable id; if it does not decode, the null bitmap
            // leads to id 2.
            int resID = JavaScriptUi.getDrawableResourceId(resourcePath);
            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), resID);

            if (null == bm)
                {
                v.createAndSendErrorMessage(2);
                }
            else
                {
                v.createAndSendSuccessMessage(bm.getWidth(), bm.getHeight());
                v.m_mask = bm;
                v.applyIcon();
                }
            }

        //---------------------------------------------------------------------------------------
        //  @bsimethod
        //--------------+------------------------------------------------------------------------
        public void View_SetURL (String url, String options)
            {
            PortableUiIconView v = (PortableUiIconView) getView ();
            // Returns at once; the result comes later from DownloadImageTask.onPostExecute.
            v.loadFromURL (url);
            }

        //---------------------------------------------------------------------------------------
        //  @bsimethod
        //--------------+------------------------------------------------------------------------
        public void View_SetIconColor(int color)
            {
            // Setting zero leaves the image that is already shown, because applyIcon returns early
            // without clearing it.
            PortableUiIconView v = (PortableUiIconView) getView();
            v.m_color = color;
            if (v.m_mask != null)
                {
                v.applyIcon();
                }
            }

        //---------------------------------------------------------------------------------------
        //  @bsimethod
        //--------------+------------------------------------------------------------------------
        @Override
        public void onJavaScriptViewDestroyed()
            {
            super.onJavaScriptViewDestroyed();
            }

        /**
         * Unlike the other loaders, no success message is sent, and a null result leaves the
         * previous mask and image in place.
         */
        public void View_SetIconCompat(String iconFileName)
            {
            PortableUiIconView v = (PortableUiIconView)getView();
            Bitmap mask = v.getIconBitmap(iconFileName);
            if (mask != null)
                {
                v.m_mask = mask;
                v.applyIcon();
                }
            }
        }

    //---------------------------------------------------------------------------------------
    //  @bsimethod
    //--------------+------------------------------------------------------------------------
    public void loadFromURL (String URL)
        {
        // Each call starts a new task, and whichever task finishes last sets m_mask.
        new DownloadImageTask ().execute (URL);
        }

    //---------------------------------------------------------------------------------------
    //  @bsimethod
    //--------------+------------------------------------------------------------------------
    private void applyIcon()
        {
        // Returning early keeps whatever image was set before.
        if (m_color == 0 || null == m_mask)
            return;

        // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap,
        // and it leaves m_mask untouched for later tints.
        Bitmap mutableBitmap = m_mask.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        // SRC_IN keeps each mask pixel's alpha and replaces its color, so an edge pixel at half
        // alpha comes out as the tint color at half alpha.
        canvas.drawColor(m_color, PorterDuff.Mode.SRC_IN);
        this.setImageBitmap(mutableBitmap);
        }

    //---------------------------------------------------------------------------------------
    //  @bsimethod
    //--------------+------------------------------------------------------------------------
    public void createAndSendErrorMessage(int errorCode)
        {
        try
            {
            // Sent as {"id":code}.
            JsonObject returnValue = new JsonObject();
            returnValue.add("id", errorCode);
            m_portableUiViewProxy.On_Failure(returnValue.toString());
            } 
        catch (Exception e)
            {
            MobileDgn.logE(e.getMessage());
            e.printStackTrace();
            }
        }

    //---------------------------------------------------------------------------------------
    //  @bsimethod
    //--------------+------------------------------------------------------------------------
    public void createAndSendSuccessMessage(int iconWidth, int iconHeight)
        {
        try
            {
            // Sent as {"id":0,"height":h,"width":w}, so id 0 marks success.
            JsonObject returnValue = new JsonObject();
            returnValue.add("id", 0);
            returnValue.add("height", iconHeight);
            returnValue.add("width", iconWidth);
            m_portableUiViewProxy.On_Success(returnValue.toString());
            } 
        catch (Exception e)
            {
            MobileDgn.logE(e.getMessage());
            e.printStackTrace();
            }
        }
   
    //---------------------------------------------------------------------------------------
    //  @bsimethod
    //--------------+------------------------------------------------------------------------
    private Bitmap getIconBitmap(String fileName)
        {
        // Tries the name as an asset first and then as a drawable resource. If both opens fail it
        // sends id 2 and returns null. If there is no context, or the data does not decode, it
        // returns null without sending any message.
        Bitmap bmp = null;
        Context activity = getContext();
        InputStream is = null;

        if (null == activity)
            {
            MobileDgn.logW("JavaScriptUiIconView.getIconBitmap() - no active activity");
            }
        else
            {
            try
                {
               is = activity.getAssets().open(fileName);
                } 
            catch  (IOException e)
                {
                try
                    {
                    is = activity.getResources().openRawResource(JavaScriptUi.getDrawableResourceId(fileName));
                    }
                catch(Exception e1)
                    {
                    createAndSendErrorMessage(2);
                    return bmp;
                    }
                }
            
            bmp = BitmapFactory.decodeStream(is);
            try
                {
                is.close();
                }
            catch (IOException e)
                {
                }
            }
        return bmp;
        }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // AsyncTask for loading Icon from a URL
    private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap>
        {
        Bitmap      m_bitmap;
        /**
         * 0 means no error, 1 a malformed URL and 2 an I/O failure, and these values are sent as
         * the error id.
         */
        int         m_status = 0;

        //---------------------------------------------------------------------------------------
        //  @bsimethod
        //--------------+------------------------------------------------------------------------
        @Override
        protected Bitmap doInBackground (String... urlFile)
            {
            URL url;
            HttpURLConnection urlConnection;
            InputStream is;

            try
                {
                // Only the first argument is used, which matches the single URL passed by
                // loadFromURL.
                url = new URL(urlFile[0]);
                } 
            catch (MalformedURLException e)
                {
                m_status = 1;
                return null;
                }

            try
                {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();
                is = urlConnection.getInputStream();
                // Data that cannot be decoded gives a null bitmap while m_status stays 0, and
                // onPostExecute then reports id 2.
                m_bitmap = BitmapFactory.decodeStream(is);
                is.close();
                urlConnection.disconnect();
                } 
            catch (IOException e)
                {
                m_status = 2;
                m_bitmap = null;
                }

            return m_bitmap;
            }

        //---------------------------------------------------------------------------------------
        //  @bsimethod
        //--------------+------------------------------------------------------------------------
        @Override
        protected void onPostExecute (Bitmap bitmap)
            {
            // Runs on the UI thread, so the view can be updated here. The status is checked before
            // the bitmap, so a known failure keeps its own id.
            if (m_status != 0)
                {
                createAndSendErrorMessage(m_status);
                }
            else if (null == bitmap)
                {
                createAndSendErrorMessage(2);
                }
            else
                {
                createAndSendSuccessMessage(bitmap.getWidth(), bitmap.getHeight());
                m_mask = bitmap;
                applyIcon();
                }
            }
        }
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //---------------------------------------------------------------------------------------
    //  @bsimethod
    //--------------+------------------------------------------------------------------------
    public PortableUiIconView (Context context)
        {
        super(context);
        // FIT_XY stretches the bitmap to the view's bounds without keeping its aspect ratio.
        setScaleType (ScaleType.FIT_XY);
        }

    //-----------------------------------------------------------------------------------------
    // @bsimethod
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent (MotionEvent event)
        {
        // Both handlers always run before their results are combined, as in the scroll view.
        boolean proxyHandled = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean superHandled = super.onTouchEvent(event);

        return proxyHandled || superHandled;
        }
        
    //-----------------------------------------------------------------------------------------
    // @bsimethod
    //-----------------------------------------------------------------------------------------
    @Override
    protected void onDraw (Canvas canvas)
        {
        m_portableUiViewProxy.onDrawView (canvas);
        super.onDraw (canvas);
        }
        
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // IPortableUiView implementation

    public PortableUiViewProxy getPortableUiViewProxy () {return m_portableUiViewProxy;}
    public View getView() {return this;}
    /**
     * Forwards to the proxy, whose override only calls its superclass.
     */
    public void onJavaScriptViewDestroyed() {m_portableUiViewProxy.onJavaScriptViewDestroyed();}
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
        {
        // The size computed by the proxy replaces the image view's own measurement.
        setMeasuredDimension (measuredWidth, measuredHeight);
        }

    public static IPortableUiView createPortableUiView(Context context) {return new PortableUiIconView(context);}
    }
