/*
 * Shows a grid whose item count and item views come from JavaScript. The adapter asks the grid,
 * and the grid asks the script through two interface ids, passing the position and the id of any
 * recycled view. Once onJavaScriptViewDestroyed zeroes both ids, the grid reports no items and
 * hands recycled views back unchanged. The nested proxy maps script calls to scrolling, padding
 * and scroll-bar flashing, and it clamps positions to the item count. The proxy also draws on top
 * of the grid after the base class has drawn.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class PortableUiGridView extends GridView implements IPortableUiView 
{    
    //----------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------
    public PortableUiGridView(Context context)
    {
        super(context);
        
        // Set after the field initializers have created the interface ids, so the first count
        // query can already reach the script.
        setAdapter(new PortableUiGridViewAdapter(this));
        
        // As many columns fit as the width allows, with leftover width spread between them; the
        // transparent selector hides the pressed-item highlight.
        setNumColumns(AUTO_FIT);
        setStretchMode(STRETCH_SPACING);
        setSelector(android.R.color.transparent);
    }
    
    //----------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------
    protected int getCountJs()
    {
        // A zero id means the interface was released, which gives an empty grid.
        return (m_getCountInterface == 0) ? 
            0 : 
            getPortableUiViewProxy().getContext().getJavaScriptIntegerObjectValue(m_getCountInterface);
    }
  
    protected View getViewJs(int position, View convertView)
    {
        View view = convertView;
        if (m_getViewInterface != 0)
        {
            // Recycled views are cast to IPortableUiView, so every view the script returns must be
            // one; 0 stands for no recycled view.
            int portableUiViewId = (convertView == null) ? 0 : ((IPortableUiView)convertView).getPortableUiViewProxy().getId();
            view = (View)getPortableUiViewProxy().getContext().getJavaScriptObjectWrapperValue(m_getViewInterface, position, portableUiViewId);
        }
        // After destruction this is the recycled view unchanged, possibly null.
        return view;
    }  
    
    @Override
    public boolean awakenScrollBars()
    {
        // View declares awakenScrollBars protected; this override makes it public so the proxy can
        // flash the scroll bars.
        return super.awakenScrollBars();        
    }
    
    /**
     * The base class draws first, so whatever the proxy paints lies on top of the grid.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Pass the call to the base class.
        super.onDraw(canvas);
        
        // Pass the call to the proxy.
        m_portableUiViewProxy.onDrawView(canvas);
    }

    //----------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------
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
    
    //----------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------
    @Override
    public void onJavaScriptViewDestroyed()
    {   
        // Zeroing each id after release makes repeat calls harmless, and it makes the grid report
        // zero items.
        if(m_getCountInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getCountInterface);
            m_getCountInterface = 0;
        }
        if (m_getViewInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getViewInterface);
            m_getViewInterface = 0;
        }
    }

    @Override
    public void onViewProxyMeasurement(int width, int height)
    {
        setMeasuredDimension(width, height);
    }
    
    //----------------------------------------------------------------------
    // Static Factory Methods
    //----------------------------------------------------------------------
    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiGridView(context);
    }
    
    //----------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------
    protected PortableUiGridViewProxy m_portableUiViewProxy = new PortableUiGridViewProxy(this);
    /**
     * Declared after the proxy field because these initializers call getPortableUiViewProxy().
     */
    private int m_getCountInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiGridViewAdapter_getCount");
    private int m_getViewInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiGridViewAdapter_getView");
          
    //----------------------------------------------------------------------
    // PortableUiGridViewAdapter
    //----------------------------------------------------------------------
    static class PortableUiGridViewAdapter extends BaseAdapter 
    {
        //----------------------------------------------------------------------
        // Constructors
        //----------------------------------------------------------------------      
        public PortableUiGridViewAdapter(PortableUiGridView gridView)
        {
            m_gridView = gridView;
        }
       
        @Override
        public Object getItem(int position)
        {
            // Items exist only as views, so there is no data object; ids equal positions and are
            // declared stable.
            return null; 
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds() 
        {
            return true;
        }
         
        @Override
        public int getViewTypeCount()
        {
            return 1; 
        }

        @Override
        public boolean isEmpty()
        {
            // Goes through getCount, so each call queries the script.
            return (getCount() == 0);
        }
        
        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }
        
        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }
        
        @Override
        public int getItemViewType(int position) 
        {
            return 0;
        }
        
        @Override
        public int getCount() 
        {
            return m_gridView.getCountJs();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {           
            return m_gridView.getViewJs(position, convertView);
        }
     
        //----------------------------------------------------------------------
        // Attributes
        //----------------------------------------------------------------------
        private PortableUiGridView m_gridView = null;
    }
    
    //----------------------------------------------------------------------
    // Portable UI Grid View Proxy
    //----------------------------------------------------------------------
    static class PortableUiGridViewProxy extends PortableUiViewProxy
    {
        //----------------------------------------------------------------------
        // Constructors
        //----------------------------------------------------------------------      
        public PortableUiGridViewProxy(IPortableUiView portableUiView)
        {
            super(portableUiView);
        }
        
        //----------------------------------------------------------------------
        // Methods
        //----------------------------------------------------------------------
        @Override
        public GridView getViewAsGridView()
        {
            return (GridView)getView();
        } 
        
        //----------------------------------------------------------------------
        // Content Navigation [WRITE-ONLY]
        //----------------------------------------------------------------------
        public void View_ScrollGridToTop()
        {
            getViewAsGridView().smoothScrollToPosition(0);
        }
         
        public void View_ScrollGridToBottom()
        {
            // With an empty grid this scrolls to position -1, as the list does.
            GridView gridView = getViewAsGridView();
            gridView.smoothScrollToPosition(gridView.getAdapter().getCount() - 1);
        }
       
        public void View_ScrollGridToVerticalOffset(int vOffset)
        {
            // The offset is an item index clamped to [0, count-1], as in the list.
            GridView gridView = getViewAsGridView();
            // For example, with 10 items an offset of 15 becomes 9 and -3 becomes 0; with no items
            // an offset of 0 becomes -1.
            int max = gridView.getAdapter().getCount();
            if (vOffset >= max)
                vOffset = max - 1;
            else if (vOffset < 0)
                vOffset = 0;
            gridView.smoothScrollToPosition(vOffset);
        }
        
        //----------------------------------------------------------------------
        // Protected Methods
        //----------------------------------------------------------------------
        @Override
        protected void onLayoutComplete()
        {
            useCustomMeasureSpecs();            
            measureView();
        }
        
        //----------------------------------------------------------------------
        // Setters and Getters
        //----------------------------------------------------------------------
        public void View_SetTopPadding(int padding)
        {
            GridView gridView = getViewAsGridView();
            gridView.setPadding(gridView.getPaddingLeft(), padding, gridView.getPaddingRight(), gridView.getPaddingBottom());
            // With clip-to-padding off, items scroll through the padded strip instead of being cut
            // off at its edge; the other three sides keep their padding.
            gridView.setClipToPadding(false);
        }
        
        public void View_SetBottomPadding(int padding)
        {
            GridView gridView = getViewAsGridView();
            gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), padding);
            gridView.setClipToPadding(false);
        }
        
        public void View_GridView_FlashScrollIndicators()
        {            
            // The cast is needed because only PortableUiGridView makes awakenScrollBars public.
            PortableUiGridView gridView = (PortableUiGridView)getViewAsGridView();
            gridView.awakenScrollBars();
        }   
    } 
}
