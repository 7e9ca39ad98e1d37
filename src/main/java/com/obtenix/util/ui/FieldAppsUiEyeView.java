/*
 * Shows an eye icon centred in a horizontal layout and draws white, shadowed horizon lines from
 * each edge to the icon. SetAngle takes radians, stores degrees and rotates only the ImageView.
 * GetAngle returns the stored degrees, so a value read back differs in unit from the value set.
 * The constructor decodes the drawable, adds a drop shadow with addShadow, and shows the result.
 * The nested proxy forwards the angle calls from the portable UI layer.
 */
package com.obtenix.util.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtenix.android.dgn.IPortableUiView;
import com.obtenix.android.dgn.PortableUiViewProxy;
import com.obtenix.util.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FieldAppsUiEyeView extends LinearLayout implements IPortableUiView
{
  protected FieldAppsUiEyeViewProxy     m_portableUiViewProxy = new FieldAppsUiEyeViewProxy(this);
  
  private ImageView eyeDirectionView;
  private double m_eyeAngle;
  private Paint paint;
  
  public void SetAngle(double angle)
  {
      // Converts from radians: π/2 is stored as 90.
      m_eyeAngle = Math.toDegrees(angle);

      RotateView();
  }
  
  public double GetAngle()
  {
      return m_eyeAngle;
  }
  
  private void RotateView()
  {
      // The rotation turns the ImageView about its pivot, which defaults to its centre. The
      // horizon lines are not rotated.
      eyeDirectionView.setRotation((float)m_eyeAngle);
  }
  
  public FieldAppsUiEyeView(Context context) 
  {
    super(context);
    
    eyeDirectionView = new ImageView(context);
    eyeDirectionView.setImageResource(R.drawable.eye_look_right_48);
    
    Bitmap src = BitmapFactory.decodeResource(this.getResources(), R.drawable.eye_look_right_48);
    // Keeps the source size, with an opaque black shadow, a blur radius of 5 and an offset of 1 px
    // right and 3 px down.
    Bitmap shadow = addShadow(src, src.getHeight(),src.getWidth(), 0xFF000000, 5, 1, 3);
    eyeDirectionView.setImageBitmap(shadow); 

    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    layout.gravity = Gravity.CENTER;
    this.setGravity(Gravity.CENTER);
    addView(eyeDirectionView,layout);
    // Turns drawing back on for this layout; without it, onDraw and the horizon lines would not
    // run.
    this.setWillNotDraw(false);
    
    m_eyeAngle = 0;
    
    this.paint = new Paint();
    paint.setColor(Color.WHITE);
    paint.setStyle(Style.STROKE);
    paint.setShadowLayer(3f, 1f, 1f, Color.BLACK);
    paint.setAntiAlias(true);
    paint.setStrokeWidth(3f);
    // A software layer lets the shadow layer render on the stroked lines.
    this.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
   
  }

  /**
   * Returns a new bitmap of the given size with bm scaled to fit, plus a blurred shadow. The mask
   * is recycled; bm is not.
   */
  public Bitmap addShadow(Bitmap bm, int dstHeight, int dstWidth, int color, int size, float dx, float dy) {
      Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);

      Matrix scaleToFit = new Matrix();
      RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
      RectF dst = new RectF(0, 0, dstWidth - dx, dstHeight - dy);
      // Fits the source into an area smaller by the offset and centres it, so the shifted copy
      // still fits in the bitmap.
      scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

      Matrix dropShadow = new Matrix(scaleToFit);
      dropShadow.postTranslate(dx, dy);

      Canvas maskCanvas = new Canvas(mask);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      maskCanvas.drawBitmap(bm, scaleToFit, paint);

      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
      // SRC_OUT keeps the shifted copy only where the unshifted copy left the mask clear, leaving
      // just the sliver that peeks out past the icon.
      maskCanvas.drawBitmap(bm, dropShadow, paint);

      BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
      paint.reset();
      paint.setAntiAlias(true);
      paint.setColor(color);
      paint.setMaskFilter(filter);
      paint.setFilterBitmap(true);

      Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
      Canvas retCanvas = new Canvas(ret);
      // The mask's alpha, blurred by the mask filter, is drawn in the shadow colour. The icon is
      // then drawn over it without a paint.
      retCanvas.drawBitmap(mask, 0, 0, paint);
      retCanvas.drawBitmap(bm, scaleToFit, null);
      mask.recycle();

      return ret;
  }
  
  @Override
  protected void onDraw(Canvas canvas) 
  {
      super.onDraw(canvas);
      
      // getX includes the child's position in the layout, so adding half the width gives the
      // icon's centre in this view's coordinates.
      float eyeViewCenterX = eyeDirectionView.getX()+eyeDirectionView.getWidth()/2;
      float eyeViewOffset = eyeDirectionView.getWidth()/2;
      
      // The left line runs from x = 1 to the icon's left edge at mid-height, and the line below
      // runs from its right edge to width − 1.
      canvas.drawLine(1, canvas.getHeight()/2f, eyeViewCenterX - eyeViewOffset, canvas.getHeight()/2f, paint);
      canvas.drawLine(eyeViewCenterX + eyeViewOffset, canvas.getHeight()/2f, canvas.getWidth()-1, canvas.getHeight()/2f, paint);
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

  @Override
  public void onJavaScriptViewDestroyed()
  {
  }

  @Override
  public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
  {
  }

  public static IPortableUiView createPortableUiView(Context context)
  {
    return new FieldAppsUiEyeView(context);
  }

  /**
   * Proxy through which the portable UI layer drives this view.
   */
  public static class FieldAppsUiEyeViewProxy extends PortableUiViewProxy
  {
    public FieldAppsUiEyeViewProxy(IPortableUiView view)
    {
      super(view);
    }

    public FieldAppsUiEyeView getViewAsFieldAppsUiEyeView()
    {
      return (FieldAppsUiEyeView)getView();
    }

    public void View_EyeSetVerticalAngle(double angle)
    {
        // Passes the angle through in radians; the getter below returns degrees.
        getViewAsFieldAppsUiEyeView().SetAngle(angle);
    }

    public double View_EyeGetVerticalAngle()
    {
        return getViewAsFieldAppsUiEyeView().GetAngle();
    }
  }
}
// Local Variables:
// mode: Java
// c-basic-offset: 2
// tab-width: 2
// indent-tabs-mode: nil
// End:
// vim: set sw=2 ts=2 et:
