/*
 * Shows an image that a JavaScript-side proxy asks for, loaded from a URL, an absolute file path,
 * a relative asset path or a drawable resource name, and reports the outcome back through the
 * proxy's On_Success or On_Failure as a JSON string whose "id" is 0 on success or an error code.
 * URL, file and asset loads run on an AsyncTask: a bounds-only decode gets the source size,
 * calculateInSampleSize picks a power-of-two subsample from the JS options, the view size or the
 * image size, and a second decode builds the bitmap. Only one task is tracked in m_currentTask,
 * and starting a load cancels the previous one so a stale result is never shown. Resource loads
 * decode synchronously on the calling thread.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PortableUiImageView extends ImageView implements IPortableUiView {
  
  /**
   * Proxy bound to this view; every callback to JS and every JS command for this view goes through
   * it.
   */
  protected PortableUiImageViewProxy m_portableUiViewProxy = new PortableUiImageViewProxy(this);
  
  public PortableUiImageView (Context context) {
    super(context);
    
    // The proxy's View_FitImage, View_FillImage and View_StretchImage switch this later.
    setScaleType(ScaleType.FIT_XY);      // default, can be changed by JS
  }
  
  //---------------------------------------------------------------------------
  // Decoding options passed from JS: preferred width/height and whether the
  // view's own dimensions should be ignored.
  //
  private class JSOptions {
    /**
     * Zero means "not given"; calculateInSampleSize only uses the preferred size when both values
     * are positive.
     */
    int preferredWidth;
    int preferredHeight;
    boolean ignoreViewDimensions;
    
    /**
     * A parse failure is logged and leaves every field at 0/false, so sampling falls back to the
     * view size or the image size.
     */
    JSOptions(String jsOptions) {
      try {
        JsonObject jsOptionsObj = JsonObject.readFrom(jsOptions);
        // Width and height are taken only as a pair; a lone "width" or "height" is ignored.
        if (jsOptionsObj.get("width") != null && jsOptionsObj.get("height") != null) {
          preferredWidth = jsOptionsObj.get("width").asInt();
          preferredHeight = jsOptionsObj.get("height").asInt();
        }
        
        if  (jsOptionsObj.get("ignoreViewDimensions") != null)
          ignoreViewDimensions = jsOptionsObj.get("ignoreViewDimensions").asBoolean();
      }
      catch (ParseException pe) {
        MobileDgn.logE(pe.getMessage());
        pe.printStackTrace();
      }
    }
  }
  
  //---------------------------------------------------------------------------
  // Calculate a power-of-2 inSampleSize for BitmapFactory. The requested size is
  // the preferred size from the options, else the view's size if it has one,
  // else the image's own size.
  //
  private int calculateInSampleSize(JSOptions jsOptions, int imageWidth, int imageHeight) {
    int reqWidth, reqHeight;

    // Example: preferred 300x300 with a 1600x1200 image gives widthRatio highestOneBit(5)=4 and
    // heightRatio highestOneBit(4)=4, so inSampleSize 4 and a 400x300 bitmap.
    if  (jsOptions.preferredWidth > 0 && jsOptions.preferredHeight > 0) {
      reqWidth = jsOptions.preferredWidth;
      reqHeight = jsOptions.preferredHeight;
    }
    else if (!jsOptions.ignoreViewDimensions && (int) m_portableUiViewProxy.getWidthNoLayout() > 0 && (int) m_portableUiViewProxy.getHeightNoLayout() > 0) {
      reqWidth = (int) m_portableUiViewProxy.getWidthNoLayout();
      reqHeight = (int) m_portableUiViewProxy.getHeightNoLayout();
    }
    else {
      // Requesting the image's own size makes both ratios 1, so the image is decoded unscaled.
      reqWidth = imageWidth;
      reqHeight = imageHeight;
    }
    
    // Calculate ratios of height and width to requested height and width

    int widthRatio = 1;
    if (imageWidth > reqWidth) {
      // Integer division then highestOneBit rounds down to a power of two, e.g. 1000/300 = 3 gives
      // 2.
      widthRatio = Integer.highestOneBit(imageWidth / reqWidth);
    }

    int heightRatio = 1;
    if (imageHeight > reqHeight) {
      heightRatio = Integer.highestOneBit(imageHeight / reqHeight);
    }

    // Choose the smallest ratio as inSampleSize value, this will guarantee
    // a final image with both dimensions larger than or equal to the
    // requested height and width.    
    return widthRatio < heightRatio ? widthRatio : heightRatio;
  }
  
  //---------------------------------------------------------------------------
  public void createAndSendErrorMessage(int errorReason) {
    // Sends {"id": errorReason}; the loaders use 1 for a wrong kind of path or bad URL, 2 for an
    // input that cannot be opened or read, 3 for data that does not decode. Exceptions while
    // building or sending are only logged.
    try {
      JsonObject result = new JsonObject();
      result.add("id", errorReason);
      m_portableUiViewProxy.On_Failure(result.toString());
    }
    catch (Exception e) {
      MobileDgn.logE(e.getMessage());
      e.printStackTrace(); 
    }
  }
  
  //---------------------------------------------------------------------------
  public void createAndSendSuccessMessage (int imageWidth, int imageHeight, long lastModified) {
    // Width and height are the source size from the bounds decode, not the subsampled bitmap size,
    // except on the resource path. lastModified is omitted when 0, which URL and asset loads
    // always pass.
    try {
      JsonObject result = new JsonObject();
      result.add("id", 0);
      result.add("height", imageHeight);
      result.add("width", imageWidth);
      if (lastModified != 0)
        result.add("lastModified", lastModified);
      m_portableUiViewProxy.On_Success (result.toString());
    }
    catch (Exception e) {
      MobileDgn.logE(e.getMessage());
      e.printStackTrace(); 
    }
  }
  
  //---------------------------------------------------------------------------
  private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
    /**
     * 0 success, 1 malformed URL, 2 I/O error, 3 data that does not decode; only this status, not
     * a null bitmap, decides which message is sent.
     */
    int m_status = 0;
    /**
     * Source dimensions from the bounds-only decode, read by onPostExecute on the UI thread.
     */
    int m_imageWidth = 0;
    int m_imageHeight = 0;

    //-------------------------------------------------------------------------
    @Override
    protected Bitmap doInBackground(String... params) {
      Bitmap img = null;
      // Cancellation is checked only here; once past this point the download and decode run to the
      // end.
      if (isCancelled())
        return img;
      
      URL u;
      try {
        // params[0] is the URL and params[1] the JSON options string, as passed by loadFromURL.
        u = new URL(params[0]);
      }
      catch (MalformedURLException e) {
        m_status = 1;
        return null;
      }
      
      try {
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setDoInput(true);
        conn.connect();
        
        InputStream inputStream = conn.getInputStream();
        // The whole response is buffered in memory so it can be decoded twice: once for bounds,
        // once for pixels.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int k = 0;
        byte[] bytes = new byte[1024];
        
        while (k != -1) {
          k = inputStream.read(bytes);
          if (k != -1)
            buf.write(bytes, 0, k);
        }
        buf.close();
        inputStream.close();
        conn.disconnect();

        ByteArrayInputStream byteStream = new ByteArrayInputStream(buf.toByteArray());        
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixel memory is
        // allocated and the return value is null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(byteStream, null, opts);
        m_imageWidth = opts.outWidth;
        m_imageHeight = opts.outHeight;
        
        JSOptions jsopts = new JSOptions(params[1]);

        int inSampleSize = calculateInSampleSize(jsopts, m_imageWidth, m_imageHeight);
        // A ByteArrayInputStream resets to its start, since no mark was set, so the second decode
        // sees all the bytes again.
        byteStream.reset();
        if (inSampleSize > 1) {
          opts.inJustDecodeBounds = false;
          opts.inSampleSize = inSampleSize;
          img = BitmapFactory.decodeStream(byteStream, null, opts);
        }
        else {
          // Sample size 1 needs no options, so a plain decode is used.
          img = BitmapFactory.decodeStream(byteStream);
        }
        // Bytes that are not an image decode to null, marked as status 3.
        if (img == null)
          m_status = 3;
        byteStream.close();
      } catch (IOException e) {
        // Any I/O failure while connecting or reading ends here with status 2.
        m_status = 2;
        img = null;
      }
      
      return img;
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Bitmap result) {
      // Runs on the UI thread and is skipped by AsyncTask for a cancelled task, so a replaced load
      // neither reports nor shows its bitmap.
      if (m_status != 0) {
        createAndSendErrorMessage(m_status);
      } else {
        createAndSendSuccessMessage(m_imageWidth, m_imageHeight, 0);  // download, not loaded from file
        setImageBitmap(result);
      }
    }
  }

  /**
   * The most recently started DownloadImageTask or LoadImageTask; null after a cancel, after
   * destruction, or if none was started.
   */
  private AsyncTask m_currentTask;
    
  //---------------------------------------------------------------------------
  public void cancelCurrentTask() {
    if (m_currentTask != null) {
      // cancel(true) may interrupt the worker thread and stops onPostExecute from running for this
      // task.
      m_currentTask.cancel(true);
      m_currentTask = null;
    }
  }
  
  public Bitmap getBitmap () {
    Bitmap bm = null;
    
    // get() blocks until the task finishes; a cancelled or failed task throws, which is swallowed,
    // so null is returned. A bitmap set by the resource path or View_SetBitmap is not seen here.
    if (m_currentTask != null) {
      try {
        bm = (Bitmap)m_currentTask.get();
      }
      catch (Exception e) {};
    }  
    return bm;
  }
  
  //---------------------------------------------------------------------------
  // Load the image on a separate thread
  //
  public void loadFromURL(String URL, final String jsOptions) {
    // Cancelling first means only the newest request reports back.
    cancelCurrentTask();    
    m_currentTask = new DownloadImageTask().execute(URL, jsOptions);
  }
  
  //---------------------------------------------------------------------------
  // Load the image on a separate thread
  //
  private class LoadImageTask extends AsyncTask<Object, Integer, Bitmap> {
    private int m_imageWidth = 0;
    private int m_imageHeight = 0;
    /**
     * File modification time for absolute-path loads, 0 for asset loads; passed through unchanged
     * to the success message.
     */
    private long m_lastModified = 0;

    public LoadImageTask (long lastModified) {
      m_lastModified = lastModified;
    }
    
    //-------------------------------------------------------------------------
    @Override
    protected Bitmap doInBackground(Object... params) { 
      Bitmap img = null;
      if (isCancelled())
        return img;

      // params are the stream, whether it is a FileInputStream, and the JSON options string, in
      // the order loadImage passes them.
      InputStream inputStream = (InputStream)params[0];      

      Boolean streamReadsFileInputStream = (Boolean)params[1];
      String jsOptions = (String)params[2];

      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(inputStream, null, opts);
      // A FileInputStream does not support reset(), so it is rewound through its channel instead.
      if (streamReadsFileInputStream) {
        try {
          ((FileInputStream)inputStream).getChannel().position(0);
        }
        catch (IOException e) {
          MobileDgn.logE(e.getMessage());
          e.printStackTrace();
        }
      }
      m_imageWidth = opts.outWidth;
      m_imageHeight = opts.outHeight;

      JSOptions jsopts = new JSOptions(jsOptions);
      
      // The decode after this needs the stream back at its start: file streams were rewound above,
      // asset streams depend on the reset below.
      int inSampleSize = calculateInSampleSize(jsopts, opts.outWidth, opts.outHeight);
      try {
        // For a file stream this reset throws and is just logged, because the channel was already
        // rewound.
        inputStream.reset();
      }
      catch (IOException e) {
        MobileDgn.logE("IOException - could not reset image stream");
      }

      if (inSampleSize > 1) {
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = inSampleSize;
        img = BitmapFactory.decodeStream(inputStream, null, opts);
      }
      else {
        try {
          // OutOfMemoryError is caught only on this full-size path; the subsampled path above does
          // not catch it.
          img = BitmapFactory.decodeStream(inputStream);
        }
        catch (OutOfMemoryError err) {
          img = null;
          MobileDgn.logE("OutOfMemoryError");
        }
      }
      
      try {
        // The task owns the stream and closes it whether or not decoding succeeded.
        inputStream.close();
      }
      catch (IOException e) {
        MobileDgn.logE(e.getMessage());
        e.printStackTrace();
      }

      return img;
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Bitmap result) {
      // Every failure here, including running out of memory, is reported as 3.
      if (result == null) {
        createAndSendErrorMessage(3);
      } else {
        createAndSendSuccessMessage(m_imageWidth, m_imageHeight, m_lastModified);
        setImageBitmap(result);
      }
    }
  }

  //---------------------------------------------------------------------------
  private void loadImage (InputStream imageStream, boolean streamReadsFileInputStream, final String jsOptions, final long lastModified) {
    cancelCurrentTask();    
    // Ownership of imageStream passes to the task, which closes it.
    m_currentTask = new LoadImageTask(lastModified).execute(imageStream, streamReadsFileInputStream, jsOptions);
  }
  
  //---------------------------------------------------------------------------
  @Override
  public boolean onTouchEvent (MotionEvent event) {
    // Both handlers are called first, with no short-circuit, so the proxy and the ImageView each
    // see every event; the result is true if either consumed it.
    boolean rc = m_portableUiViewProxy.onViewTouchEvent(event);
    boolean superRc = super.onTouchEvent(event);
    return rc || superRc;
  }
  
  //---------------------------------------------------------------------------
  @Override
  protected void onDraw (Canvas canvas) {
    // The proxy draws before the image, so the image is painted on top.
    m_portableUiViewProxy.onDrawView(canvas);
    super.onDraw(canvas);
  }
  
  //---------------------------------------------------------------------------
  static class PortableUiImageViewProxy extends PortableUiFile.PortableUiFileProxy
  {
    //-------------------------------------------------------------------------
    public PortableUiImageViewProxy (IPortableUiView view)
    {
      super(view);
    }

    //-------------------------------------------------------------------------
    @Override
    public ImageView getViewAsImageView ()
    {
      return (ImageView)getView();
    }
    
    //-------------------------------------------------------------------------
    public void View_FitImage()
    {
      // Scales the image down to fit inside the view, keeping its aspect ratio.
      getViewAsImageView().setScaleType(ScaleType.CENTER_INSIDE);
    }
    //-------------------------------------------------------------------------
    public void View_FillImage() 
    {
      // Fills the view keeping the aspect ratio and crops what overflows.
      getViewAsImageView().setScaleType(ScaleType.CENTER_CROP);
    }
    //-------------------------------------------------------------------------
    public void View_StretchImage() 
    {
      // Stretches to the view's exact size, ignoring the aspect ratio.
      getViewAsImageView().setScaleType(ScaleType.FIT_XY);
    }
    //-------------------------------------------------------------------------
    public void View_CancelPendingTask() 
    {
      ((PortableUiImageView)getView()).cancelCurrentTask();
    }
    //-------------------------------------------------------------------------
    @Override public void View_SetAbsolutePath (String filePath, final String jsOptions)
    {
      // A relative path gives error 1 and a file that cannot be opened gives error 2; both return
      // before loadImage, so a pending task is not cancelled by them.
      PortableUiImageView imageView = (PortableUiImageView)getView();
      
      File f = new File (filePath);
      if (!f.isAbsolute()) {
        imageView.createAndSendErrorMessage (1);
        return;
      }
      
      FileInputStream inputStream;      
      try {
        inputStream = new FileInputStream (f);
      } catch (FileNotFoundException e) {
        imageView.createAndSendErrorMessage (2);
        return;
      }
      
      imageView.loadImage(inputStream, true, jsOptions, f.lastModified());
    }

    //-------------------------------------------------------------------------
    @Override
    public void View_SetAssetPath (String path, String jsOptions)
    {
      PortableUiImageView imageView = (PortableUiImageView)getView();

      File f = new File (path);
      // Assets are addressed relative to the asset root, so an absolute path is rejected with 1.
      if (f.isAbsolute()) {
        imageView.createAndSendErrorMessage (1);   // Asset path may not be absolute
        return;
      }
      
      Context activity = getView().getContext();
      // Returns without any On_Failure, so JS gets no callback in this case.
      if (null == activity)
      {
        MobileDgn.logE("PortableUiImageView::PortableUiImageViewProxy.View_SetAssetPath () - no active activity");
        return;
      }

      InputStream inputStream;
      try 
      {
        inputStream = activity.getAssets().open(path);
      }
      catch (IOException e) 
      {
        imageView.createAndSendErrorMessage (2);
        return;
      }
      
      imageView.loadImage(inputStream, false, jsOptions, 0);
    }

    //-------------------------------------------------------------------------
    @Override
    public void View_SetResourcePath (String path, String jsOptions) {
      // Empty path is reported as 2 before the absolute-path check, which would otherwise see it
      // as relative.
      PortableUiImageView imageView = (PortableUiImageView)getView();
      // A pending download or file load would otherwise replace this image when it finishes.
      imageView.cancelCurrentTask();
      if (path.isEmpty()) {
        imageView.createAndSendErrorMessage(2);
        return;
      }
            
      File f = new File (path);
      if (f.isAbsolute()) {
        imageView.createAndSendErrorMessage (1); // resource path may not be absolute
        return;
      }

      Context activity = getView().getContext();
      if (null == activity)
      {
        MobileDgn.logE("PortableUiImageView::PortableUiImageViewProxy.View_SetAssetPath () - no active activity");
        return;
      }

      // This decodes synchronously, with no task. After decodeResource, outWidth/outHeight give
      // the output bitmap's size after any density scaling, not the source size the other paths
      // report.
      BitmapFactory.Options opts = new BitmapFactory.Options();
      Bitmap bm = null;
      try 
      {
        // The resource id is looked up from the path by JavaScriptUi.getDrawableResourceId.
        bm = BitmapFactory.decodeResource(activity.getResources(), JavaScriptUi.getDrawableResourceId(path), opts);
      }
      catch (OutOfMemoryError e) {
        // Leaves bm null, so an out-of-memory decode is reported as 2 here rather than 3.
        MobileDgn.logE("OutOfMemoryError");
      }

      if (bm == null) {
        imageView.createAndSendErrorMessage(2);
      }
      else {
        imageView.createAndSendSuccessMessage(opts.outWidth, opts.outHeight, 0);
        imageView.setImageBitmap(bm);
      }
    }
    
    @Override
    public void On_Success(String results) {
      super.On_Success(results);
    }

    @Override
    public void On_Failure(String results) {
      super.On_Failure(results);
    }

    //-------------------------------------------------------------------------
    @Override
    public void View_SetURL (String URL, final String jsOptions)
    {
      ((PortableUiImageView)getView()).loadFromURL(URL, jsOptions);
    }
    
    @Override
    public void onJavaScriptViewDestroyed() {
      super.onJavaScriptViewDestroyed();
    }
    
    /**
     * For this class the bitmap comes from the current task's result, not from the drawable shown.
     */
    public Bitmap View_GetBitmap () {
      Bitmap bm = null;
      View view = getView();
      if (view instanceof PortableUiImageView) {
        bm = ((PortableUiImageView)view).getBitmap();
      }
      else if (view instanceof ImageView) {
        ImageView imageView = (ImageView)view;
        Drawable d = imageView.getDrawable();
        if (null != d) {
          // A drawable that is not a BitmapDrawable yields a new blank bitmap of its intrinsic
          // size; nothing is drawn into it.
          bm = (d instanceof BitmapDrawable) ? ((BitmapDrawable) d).getBitmap() : Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
      }
      return bm;
    }
    
    public void View_SetBitmap (Bitmap bm) {
      ImageView imageView = getViewAsImageView();
      // Set directly without cancelling a pending task, which can replace this bitmap when it
      // finishes, and without a success message.
      imageView.setImageBitmap(bm);
    }
    
  }
  //---------------------------------------------------------------------------
  @Override
  public PortableUiViewProxy getPortableUiViewProxy ()
  {
    return m_portableUiViewProxy;
  }
  //---------------------------------------------------------------------------
  @Override
  public View getView ()
  {
      return this;
  }
  //---------------------------------------------------------------------------
  @Override
  public void onJavaScriptViewDestroyed() {
    // Cancel before clearing so a finishing task cannot set a bitmap afterwards; the proxy is told
    // last.
    if (m_currentTask != null) {
      m_currentTask.cancel(true);
      m_currentTask = null;
    }
    setImageBitmap(null);
    m_portableUiViewProxy.onJavaScriptViewDestroyed();
  }
  //---------------------------------------------------------------------------
  @Override
  public void onViewProxyMeasurement (int desiredWidth, int desiredHeight)
  {
    // The proxy decides the size; this view does no measuring of its own.
    setMeasuredDimension(desiredWidth, desiredHeight);
  }
  //---------------------------------------------------------------------------
  public static IPortableUiView createPortableUiView (Context activity)
  {
    return new PortableUiImageView(activity);
  }

}
