/*
 * Draws a vertical elevation scale along the right edge of the view. The scale has ticks at the
 * minimum, 25%, 50%, 75% and maximum of a configured range, a filled scale line, and a triangle
 * with a rounded label for the current elevation and, when enabled, for an alternate elevation.
 * Each setter stores its value and calls invalidate, so onDraw repaints from the fields.
 * yForElevation maps any elevation to a y pixel clamped inside the padded height. Tick labels are
 * skipped where they would overlap an indicator label, and the alternate indicator is moved down
 * or left out when it collides with the current one. The nested proxy lets the portable UI layer
 * reach the setters and getters.
 */
package com.obtenix.util.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import com.obtenix.android.dgn.IPortableUiView;
import com.obtenix.android.dgn.PortableUiViewProxy;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FieldAppsUiElevationIndicatorView extends View implements IPortableUiView
{
    /**
     * Together with m_minElevation, this defines the range that yForElevation maps onto the view
     * height. Both start at 0, which places every elevation at the bottom until they are set.
     */
    private double m_maxElevation = 0;
    private double m_minElevation = 0;
    private double m_currentElevation = 0;
    /**
     * Unit suffix appended to every rounded number shown on the scale.
     */
    private String m_elevationLabel = "";
    private double m_alternateElevation = 0;
    /**
     * setAlternateElevation also sets this to true, so hiding the alternate indicator takes a
     * later enableAlternateElevation(false).
     */
    private Boolean m_enableAltElevation = false;
    
    /**
     * Replaced in the constructor by half the measured text height, so labels centred on the top
     * and bottom ticks stay inside the view.
     */
    private float verticalPadding = 10;
    private float majorMarkWidth = 30;
    private float minorMarkWidth = 15;
    /**
     * Thickness of each tick, width of the scale line, right inset of the arrow tip, and half the
     * arrow's height.
     */
    private float markHeight = 5;
    
    private float m_textSize = 48f;
    private Rect labelBounds = new Rect();
    /**
     * Kept between draws; the labelled ticks in onDraw test against the rectangle left by the
     * previous draw, since it is recomputed only afterwards.
     */
    private Rect altElevationRect = new Rect();
    
    /**
     * Reused for each indicator; drawElevationIndicator rewinds it before building a new triangle.
     */
    Path arrow = new Path();
    private Rect textSizeRect = new Rect();
    
    protected FieldAppsUiElevationIndicatorViewProxy m_portableUiViewProxy = new FieldAppsUiElevationIndicatorViewProxy(this);
    
    private Paint paint = new Paint();
    
  public FieldAppsUiElevationIndicatorView(Context context) 
  {
    super(context);
    
    paint.setColor(Color.WHITE);
    paint.setStyle(Style.FILL);
    paint.setTextSize(m_textSize);
    paint.setAntiAlias(true);
    Typeface font = Typeface.create("Times New Roman", Typeface.NORMAL);
    paint.setTypeface(font);
    paint.setShadowLayer(3f, 0f, 0f, Color.BLACK);
    // The view is drawn into a software layer with this paint, so the shadow layer set above
    // applies to the ticks and triangles drawn with it.
    this.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    
    // This local shadows the labelBounds field. m_maxElevation is still 0 here, so the text
    // measured is "0.0".
    Rect labelBounds = new Rect();
    String label = Double.toString(m_maxElevation);
    paint.getTextBounds(label, 0, label.length(), labelBounds);
    verticalPadding = labelBounds.height()/2;
    
  }

  public void setMaxElevation(double value)
  {
      m_maxElevation = value;
      invalidate();
  }
  
  public double getMaxElevation()
  {
      return m_maxElevation;
  }
  
  public void setMinElevation(double value)
  {
      m_minElevation = value;
      invalidate();
  }
  
  public double getMinElevation()
  {
      return m_minElevation;
  }
  
  public void setCurrentElevation(double value)
  {
      m_currentElevation = value;
      invalidate();
  }
  
  public double getCurrentElevation()
  {
      return m_currentElevation;
  }
  
  public void setElevationLabel(String value)
  {
      m_elevationLabel = value;
      invalidate();
  }
  
  public String getElevationLabel()
  {
      return m_elevationLabel;
  }
  
  public void setAlternateElevation(double value)
  {
      m_enableAltElevation = true;
      m_alternateElevation = value;
      invalidate();
  }
  
  public double getAlternateElevation()
  {
      return m_alternateElevation;
  }
  
  public void enableAlternateElevation(Boolean value)
  {
      m_enableAltElevation = value;
      invalidate();
  }
  
  private float yForElevation(double elevation)
  {
      // Gives the fraction of the range; a range under 0.001 gives 0 instead of dividing by near
      // zero. Example: min 0, max 100, elevation 25 gives 0.25; with a height of 200 and padding
      // 10 the pixel range is 180, so y = 180 × 0.75 + 10 = 145.
      float normalizedElevation = (float)(Math.abs(m_maxElevation-m_minElevation) < 0.001 ? 0 : (elevation - m_minElevation)/(m_maxElevation-m_minElevation));
      
      // Out-of-range elevations are pinned, so the maximum or anything above it lands at y =
      // verticalPadding and the minimum lands at height − verticalPadding.
      if (normalizedElevation > 1)
          normalizedElevation = 1;
      else if (normalizedElevation < 0)
          normalizedElevation = 0;
      
      float pixelRange = getHeight() - 2 * verticalPadding;
      float y = pixelRange * (1 - normalizedElevation) + verticalPadding;
      
      return y;
  }
  
  private void drawMark(Canvas canvas, float y, float size)
  {
      // Ticks are right-aligned 5 px from the right edge and extend markHeight pixels down from y.
      float x = getWidth() - 5 - size;
      canvas.drawRect(x, y, x + size, y + markHeight, paint);
  }
  
  /**
   * Draws the tick, then its label 5 px to its left with the baseline half a text height below y.
   * The label is skipped if its rectangle meets the current-elevation label, or the alternate
   * label while that one is enabled.
   */
  private void drawMark(Canvas canvas, float y, float size, String label, Rect ignoreRect1,Rect ignoreRect2)
  {
      float x = getWidth() - 5 - size;
      
      // Draw the tick mark
      paint.getTextBounds(label, 0, label.length(), labelBounds);
      canvas.drawRect(x, y, x + size, y + markHeight, paint);
      
      // Draw the tick label if we can fit it
      Rect labelRect = getTextRect(label,x-labelBounds.width()-5, labelBounds.height()/2+y);
      if ((!m_enableAltElevation || !labelRect.intersect(ignoreRect2)) && !labelRect.intersect(ignoreRect1))
          canvas.drawText(label, x-labelBounds.width()-5, labelBounds.height()/2+y, paint);
  }
  
  /**
   * The triangle's tip sits markHeight in from the right edge at pixelY. Its base lies 2 ×
   * minorMarkWidth to the left and spans 4 × markHeight (20 px with the defaults).
   */
  private void drawElevationIndicator(Canvas canvas, float pixelY, String label)
  {
      // Draw the indicator triangle
      arrow.rewind();
      arrow.moveTo(getWidth()-markHeight, pixelY);
      arrow.lineTo(getWidth() - markHeight - 2 * minorMarkWidth, pixelY - 2 * markHeight);
      arrow.lineTo(getWidth() - markHeight - 2 * minorMarkWidth, pixelY + 2 * markHeight);
      arrow.close();
      
      canvas.drawPath(arrow, paint);

      // Draw the label
      paint.getTextBounds(label, 0, label.length(), labelBounds);
      // Uses the major-tick x, so indicator labels line up with the tick label column and with the
      // rectangles onDraw computes.
      float x = getWidth() - 5 - majorMarkWidth;
      canvas.drawText(label, x-labelBounds.width()-5, labelBounds.height()/2+pixelY, paint);
  }

  /**
   * Returns a new Rect with its top-left at (x, y) truncated to int and the measured text size. A
   * fresh object is needed because onDraw keeps the results; textSizeRect is only scratch.
   */
  private Rect getTextRect(String text, float x, float y)
  {
      Rect textRect = new Rect();
      paint.getTextBounds(text, 0, text.length(), textSizeRect);
      textRect.set((int) x, (int) y, (int) (textSizeRect.width() + x), (int) (textSizeRect.height() + y));
      
      return textRect;
  }
  
  @Override
  protected void onDraw(Canvas canvas) 
  {
      super.onDraw(canvas);
      
      // Label position for the elevation indicators
      float elevationIndicatorLabelX = getWidth() - 5 - majorMarkWidth;
      
      // Rounds to the nearest whole number before adding the suffix. For example 12.6 with suffix
      // " m" gives "13 m".
      String currentElevationLabel = Integer.toString((int) Math.round(m_currentElevation)) + m_elevationLabel;
      float elevationPixelY = yForElevation((float) m_currentElevation);
      
      paint.getTextBounds(currentElevationLabel, 0, currentElevationLabel.length(), labelBounds);
      // Computed before any tick is drawn so the labelled ticks can avoid the current-elevation
      // label.
      Rect currentElevationRect = getTextRect(currentElevationLabel,elevationIndicatorLabelX-labelBounds.width()-5, labelBounds.height()/2+elevationPixelY);
      
      // Draw the max tick
      drawMark(canvas, verticalPadding, majorMarkWidth, Integer.toString((int) Math.round(m_maxElevation)) + m_elevationLabel, currentElevationRect, altElevationRect);

      // Draw the min tick
      drawMark(canvas, yForElevation(m_minElevation), majorMarkWidth, Integer.toString((int) Math.round(m_minElevation)) + m_elevationLabel, currentElevationRect, altElevationRect);
      
      // Draw the 25% tick
      drawMark(canvas, yForElevation((m_maxElevation-m_minElevation)*0.25+m_minElevation), minorMarkWidth);

      // Draw the 50% tick
      drawMark(canvas, yForElevation((m_maxElevation-m_minElevation)*0.5+m_minElevation), majorMarkWidth, Integer.toString((int) Math.round((m_maxElevation-m_minElevation)*0.5+m_minElevation)) + m_elevationLabel, currentElevationRect, altElevationRect);
      
      // Draw the 75% tick
      drawMark(canvas, yForElevation((m_maxElevation-m_minElevation)*0.75+m_minElevation), minorMarkWidth);
      
      // Draw the vertical scale line
      canvas.drawRect(getWidth()-markHeight - 2, verticalPadding, getWidth()-2, yForElevation(m_minElevation) + markHeight, paint);

      // Draw the current elevation triangle and label
      drawElevationIndicator(canvas, elevationPixelY, currentElevationLabel);
      
      // Draw the alternate elevation triangle and label
      if (m_enableAltElevation)
      {
          String altElevationLabel = Integer.toString((int) Math.round(m_alternateElevation)) + m_elevationLabel;
          float altElevationPixelY = yForElevation((float) m_alternateElevation);
          
          paint.getTextBounds(altElevationLabel, 0, altElevationLabel.length(), labelBounds);
          // Stored in the field, so the next draw's tick labels also avoid the alternate label.
          altElevationRect = getTextRect(altElevationLabel,elevationIndicatorLabelX-labelBounds.width()-5, labelBounds.height()/2+altElevationPixelY);
          
          // Rect.intersect shrinks altElevationRect to the overlap when the two rectangles meet.
          // The else branch rebuilds it before using it again.
          if (!altElevationRect.intersect(currentElevationRect))
              drawElevationIndicator(canvas, altElevationPixelY, altElevationLabel);
          else
          {
              // Moves the alternate indicator down by 1.1 label heights, converted to elevation
              // units through the range. With a range of 0 to 100, a 20 px label (22 after
              // scaling) and 180 px of scale, that is 100 / (180 / 22) ≈ 12.2.
              float labelHeight = (float) (currentElevationRect.height() * 1.1);
              float pixelsForScale = getHeight() - 2 * verticalPadding;
              float labelAdjustment = (float) (m_maxElevation - m_minElevation) / (pixelsForScale/labelHeight);
              // The offset is taken from the current elevation, not the alternate one, so the
              // moved indicator sits one label height below the current indicator whatever the
              // alternate value is.
              float newLocation = (float) m_currentElevation - labelAdjustment;

              // Floors at zero rather than at m_minElevation. yForElevation still clamps the
              // result to the bottom of the scale.
              if (newLocation < 0)
                newLocation = 0;
              
              altElevationRect = getTextRect(altElevationLabel,elevationIndicatorLabelX-labelBounds.width()-5, yForElevation(newLocation) + labelBounds.height()/2);

              // If the moved label still overlaps, for example when both are pinned at the bottom,
              // the alternate indicator is not drawn.
              if (!altElevationRect.intersect(currentElevationRect))
                drawElevationIndicator(canvas, yForElevation(newLocation), altElevationLabel);
          }
      }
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

  /**
   * Factory the portable UI layer can call to create this view as an IPortableUiView.
   */
  public static IPortableUiView createPortableUiView(Context context)
  {
    return new FieldAppsUiElevationIndicatorView(context);
  }

  /**
   * Proxy through which the portable UI layer drives this view.
   */
  public static class FieldAppsUiElevationIndicatorViewProxy extends PortableUiViewProxy
  {
    public FieldAppsUiElevationIndicatorViewProxy(IPortableUiView view)
    {
      super(view);
    }

    public FieldAppsUiElevationIndicatorView getViewAsFieldAppsUiElevationIndicatorView()
    {
      // The cast throws ClassCastException if the proxy was built around a different kind of view.
      return (FieldAppsUiElevationIndicatorView)getView();
    }

    public void View_ElevationIndicatorSetMaxElevation(double maxElevation)
    {
        getViewAsFieldAppsUiElevationIndicatorView().setMaxElevation(maxElevation);
    }

    public double View_ElevationIndicatorGetMaxElevation()
    {
        return getViewAsFieldAppsUiElevationIndicatorView().getMaxElevation();
    }

    public void View_ElevationIndicatorSetMinElevation(double minElevation)
    {
        getViewAsFieldAppsUiElevationIndicatorView().setMinElevation(minElevation);
    }

    public double View_ElevationIndicatorGetMinElevation()
    {
        return getViewAsFieldAppsUiElevationIndicatorView().getMinElevation();
    }

    public void View_ElevationIndicatorSetCurrentElevation(double currentElevation)
    {
        getViewAsFieldAppsUiElevationIndicatorView().setCurrentElevation(currentElevation);
    }

    public double View_ElevationIndicatorGetCurrentElevation()
    {
        return getViewAsFieldAppsUiElevationIndicatorView().getCurrentElevation();
    }

    public void View_ElevationIndicatorSetElevationLabel(String label)
    {
        getViewAsFieldAppsUiElevationIndicatorView().setElevationLabel(label);
    }

    public String View_ElevationIndicatorGetElevationLabel()
    {
        return getViewAsFieldAppsUiElevationIndicatorView().getElevationLabel();
    }

    /**
     * Through setAlternateElevation this also turns the alternate indicator on.
     */
    public void View_ElevationIndicatorSetAlternateElevation(double altElevation)
    {
        getViewAsFieldAppsUiElevationIndicatorView().setAlternateElevation(altElevation);
    }

    public double View_ElevationIndicatorGetAlternateElevation()
    {
        return getViewAsFieldAppsUiElevationIndicatorView().getAlternateElevation();
    }

    public void View_ElevationIndicatorEnableAlternateElevation(Boolean value)
    {
        getViewAsFieldAppsUiElevationIndicatorView().enableAlternateElevation(value);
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
