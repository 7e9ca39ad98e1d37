/*
 * Hosts a portable UI view context inside a platform Fragment. Each lifecycle callback, and each
 * add, remove, show, hide, attach and detach request, goes to the one PortableUiViewContextProxy
 * that the fragment creates with itself. The proxy builds the content view in onCreateView, and it
 * is notified only after the base class has finished onDestroyView and onDestroy.
 */
package com.obtenix.android.dgn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PortableUiFragment extends Fragment implements IPortableUiViewContext
{
    //----------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------   
    public PortableUiFragment()
    {    
    }

    //----------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {       
        // The proxy supplies the whole view hierarchy; the fragment adds none of its own.
        return m_portableUiViewContextProxy.onFragmentCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        // The base class finishes its own teardown before the proxy is notified; onDestroy below
        // keeps the same order.
        super.onDestroyView();
        
        m_portableUiViewContextProxy.OnFragmentDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        m_portableUiViewContextProxy.OnFragmentDestroy();
    }
    
    @Override
    public PortableUiViewContextProxy getPortableUiViewContextProxy()
    {
        return m_portableUiViewContextProxy;
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    //----------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------
    @Override
    public void setContainerViewId(int id)
    {
        // The id is stored in the proxy, not in the fragment, and getContainerViewId reads it back
        // from there.
        getPortableUiViewContextProxy().setContainerViewId(id);
    }

    @Override
    public int getContainerViewId()
    {
        return getPortableUiViewContextProxy().getContainerViewId();
    }

    @Override
    public void add()
    {
        getPortableUiViewContextProxy().ViewContext_Add();
    }

    @Override
    public void remove()
    {
        getPortableUiViewContextProxy().ViewContext_Remove();
    }

    @Override
    public void hide()
    {
        getPortableUiViewContextProxy().ViewContext_Hide();
    }

    @Override
    public void show()
    {
        getPortableUiViewContextProxy().ViewContext_Show();
    }

    @Override
    public void attach()
    {
        getPortableUiViewContextProxy().ViewContext_Attach();
    }

    @Override
    public void detach()
    {
        getPortableUiViewContextProxy().ViewContext_Detach();
    }

    //----------------------------------------------------------------------
    // Static Factory Methods
    //----------------------------------------------------------------------
    public static IPortableUiViewContext createPortableUiViewContext()
    {
        // Needs no arguments, because the field initializer of each new instance creates its
        // proxy.
        return new PortableUiFragment();
    }

    //----------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------
    protected PortableUiViewContextProxy m_portableUiViewContextProxy = new PortableUiViewContextProxy(this);
}
