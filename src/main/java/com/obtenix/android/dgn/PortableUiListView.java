/*
 * A ListView whose rows are supplied by JavaScript: the constructor registers three named JS
 * integer-object interfaces, and the adapter forwards each getCount, getItemViewType and getView
 * call to them with no caching. An interface id of 0 means not registered or already destroyed,
 * and the forwarding methods then return defaults (type -1, count 0, the recycled view unchanged).
 * The nested proxy carries JS scroll commands to the list and remeasures after layout.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class PortableUiListView extends ListView implements IPortableUiView
{
  protected PortableUiListViewProxy m_portableUiViewProxy = new PortableUiListViewProxy(this);
  static class PortableUiListViewProxy extends PortableUiViewProxy
  {
    //-------------------------------------------------------------------------
    public PortableUiListViewProxy (IPortableUiView view)
    {
      super(view);
    }

    //-------------------------------------------------------------------------
    @Override
    public ListView getViewAsListView ()
    {
      return (ListView)getView();
    }
    //-------------------------------------------------------------------------
    @Override
    public ViewGroup getViewAsViewGroup ()
    {
      return (ViewGroup)getView();
    }
    //-------------------------------------------------------------------------
    public void View_ScrollToTop()
    {
      // Smooth-scrolls to the first row.
      getViewAsListView().smoothScrollToPosition(0);
    }
    //-------------------------------------------------------------------------
    public void View_ScrollToBottom()
    {
      // Targets the last row, index count - 1, asking JS for the count.
      getViewAsListView().smoothScrollToPosition(getViewAsListView().getAdapter().getCount() - 1);
    }
    //-------------------------------------------------------------------------
    public void View_ScrollToVerticalOffset(int offset)
    {
      // The offset is a row index, clamped into range: with 10 rows, 15 becomes 9 and -3 becomes
      // 0.
      int max = getViewAsListView().getAdapter().getCount();
      if (offset >= max)
        offset = max - 1;
      else if (offset < 0)
        offset = 0;
      getViewAsListView().smoothScrollToPosition(offset);
    }
    //-------------------------------------------------------------------------
    public void View_ScrollToPosition (int index)
    {
      PortableUiListView plv = (PortableUiListView)getViewAsListView();
      // Unlike View_ScrollToVerticalOffset, the index is passed without clamping.
      plv.smoothScrollToPosition(index);
    }

    public int View_GetScrollOffset ()
    {
      PortableUiListView plv = (PortableUiListView)getViewAsListView();
      // Returns the offset as computed for the scroll bar, not a row index.
      return plv.computeVerticalScrollOffset();
    }
    
    //-------------------------------------------------------------------------
    public void View_ListView_FlashScrollIndicators() {
      PortableUiListView plv = (PortableUiListView)getViewAsListView();
      plv.awakenScrollBars();
    }
    //-------------------------------------------------------------------------
    @Override
    protected void onLayoutComplete ()
    {
      // Switches to custom measure specs before remeasuring once layout is complete.
      useCustomMeasureSpecs();
      measureView();
    }
    
  }
  //---------------------------------------------------------------------------
  public PortableUiListView (Context activity)
  {
    super (activity);
    
    PortableUiViewProxy viewPropertiesProxy = getPortableUiViewProxy();
    viewPropertiesProxy.setSuppressChildLayout();
    
    // Each id is looked up by the JS name; 0 makes the matching forwarding method fall back to its
    // default.
    m_getItemViewTypeInterface = viewPropertiesProxy.createJavaScriptIntegerObjectInterface("_PortableUiListViewAdapter_getItemViewType");
    m_getCountInterface = viewPropertiesProxy.createJavaScriptIntegerObjectInterface("_PortableUiListViewAdapter_getCount");
    m_getViewInterface = viewPropertiesProxy.createJavaScriptIntegerObjectInterface("_PortableUiListViewAdapter_getView");
    
    PortableUiListViewAdapter adapter = new PortableUiListViewAdapter(this);
    // The adapter holds this view and calls the *Js methods below for every request.
    setAdapter(adapter);
    
    // Rows are drawn without separators.
    setDivider(null);
  }
  //---------------------------------------------------------------------------
  private int m_getItemViewTypeInterface;
  private int m_getCountInterface;
  private int m_getViewInterface;
  //---------------------------------------------------------------------------
  protected int getItemViewTypeJs (int index)
  {
    // -1 is the ListView "ignore" type, so such rows are not recycled.
    if (m_getItemViewTypeInterface == 0)
      return -1;
    return getPortableUiViewProxy().getContext().getJavaScriptIntegerObjectValue(m_getItemViewTypeInterface, index);
  }
  //---------------------------------------------------------------------------
  protected int getCountJs ()
  {
    // A count of 0 shows an empty list.
    if (m_getCountInterface == 0)
      return 0;
    return getPortableUiViewProxy().getContext().getJavaScriptIntegerObjectValue(m_getCountInterface);
  }
  //---------------------------------------------------------------------------
  protected View getViewJs (int index, View view)
  {
    // Without an interface the recycled view, possibly null, is returned as is.
    if (m_getViewInterface == 0)
      return view;
    // A recycled row must be an IPortableUiView; its proxy id, or 0 when there is nothing to
    // reuse, lets JS update that view instead of creating one.
    int viewId = view == null ? 0 : ((IPortableUiView)view).getPortableUiViewProxy().getId();
    return (View)getPortableUiViewProxy().getContext().getJavaScriptObjectWrapperValue(m_getViewInterface, index, viewId);
  }
  
  @Override
  public boolean awakenScrollBars() {
    return super.awakenScrollBars();
  }
  //---------------------------------------------------------------------------
  @Override
  protected void onDraw (Canvas canvas)
  {
    // The proxy draws before the list contents.
    m_portableUiViewProxy.onDrawView(canvas);
    super.onDraw(canvas);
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
  public void onJavaScriptViewDestroyed ()
  {
    // Each interface is released once and its id zeroed, so later adapter calls get the defaults
    // instead of calling destroyed interfaces.
    if (m_getItemViewTypeInterface != 0)
      getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getItemViewTypeInterface);
    m_getItemViewTypeInterface = 0;
    
    if (m_getCountInterface != 0)
      getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getCountInterface);
    m_getCountInterface = 0;

    if (m_getViewInterface != 0)
      getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getViewInterface);
    m_getViewInterface = 0;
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
    return new PortableUiListView(activity);
  }
  //---------------------------------------------------------------------------
  static class PortableUiListViewAdapter extends BaseAdapter
  {
    /**
     * The list whose *Js methods answer every adapter request.
     */
    private PortableUiListView m_listView = null;
    //-------------------------------------------------------------------------
    public PortableUiListViewAdapter(PortableUiListView listView)
    {
      m_listView = listView;
    }

    //-------------------------------------------------------------------------
    @Override
    public Object getItem(int index)
    {
      // Rows exist only as views from getView; there is no item object.
      return null;
    }
    //-------------------------------------------------------------------------
    @Override
    public long getItemId(int index)
    {
      // Ids are simply positions, so they are not stable when rows are inserted or removed.
      return index;
    }
    //-------------------------------------------------------------------------
    @Override
    public boolean hasStableIds()
    {
      return false;
    }
    //-------------------------------------------------------------------------
    @Override
    public int getViewTypeCount()
    {
      // JS must return types 0 to 2, or -1 to opt out of recycling.
      return 3;  // return 3 to allow for JS-defined types numbered 0 - 2
    }
    //-------------------------------------------------------------------------
    @Override
    public boolean isEmpty()
    {
      // Goes through getCount, so each check is a JS call.
      return getCount() == 0;
    }
    //-------------------------------------------------------------------------
    @Override
    public boolean areAllItemsEnabled()
    {
      return true;
    }
    //-------------------------------------------------------------------------
    @Override
    public boolean isEnabled(int index)
    {
      // Every row is clickable and selectable.
      return true;
    }
    //-------------------------------------------------------------------------
    @Override
    public int getItemViewType(int index)
    {
      // no type cache is kept here; the JS is asked for the type of each index
      return m_listView.getItemViewTypeJs(index);
    }
    //-------------------------------------------------------------------------
    @Override
    public int getCount()
    {
      // no count cache is kept here; the JS is asked each time
      return m_listView.getCountJs();
    }
    //-------------------------------------------------------------------------
    @Override
    public View getView(int index, View view, ViewGroup parent)
    {
      // The parent is not passed on; JS sees only the index and the recycled view's id.
      return m_listView.getViewJs(index, view);
    }
    
  }

}
