/*
 * Links a fragment-backed view context to its JavaScript counterpart and runs its fragment
 * transactions. setTmpValues must store a JavaScriptUiContext and id before the constructor runs;
 * the constructor copies them and registers three JavaScript callbacks, which the fragment
 * lifecycle methods fire and OnFragmentDestroy releases. Show, hide, attach, detach, add and
 * remove each build a FragmentTransaction and commit it at once, unless a back button transaction
 * is open; then they join the shared static transaction until it is committed onto the back stack.
 * Container ids fall back from this instance to a static default to the activity content view.
 */
package com.obtenix.android.dgn;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Proxy class used internally to expose platform-specific, extended functionality to JavaScript.
 */
public class PortableUiViewContextProxy
{
    /**
     * Handoff slots read by each constructor call. Only setTmpValues changes them, so later
     * constructions reuse the same values until they are reset.
     */
    private static JavaScriptUiContext s_tmpContext = null;
    private static int s_tmpId = -1;
    /**
     * The open back button transaction, shared by all instances. While it is non-null,
     * getTransaction returns it instead of starting a new one.
     */
    private static FragmentTransaction s_transaction = null;
    private static boolean s_backButtonTransactionActive = false;
    private static int s_containerViewId = -1;
    private static final AtomicInteger s_nextGeneratedId = new AtomicInteger(1);

    protected PortableUiContextContainerView m_view;
    private int m_id = -1;
    private JavaScriptUiContext m_context = null;
    private IPortableUiViewContext m_viewContext = null;
    private int m_containerViewId = -1;
    private int m_onContainerViewCreatedInterface;
    private int m_onContainerViewDestroyedInterface;
    private int m_onDestroyInterface;

    public PortableUiViewContextProxy(IPortableUiViewContext view)
    {
        // Without a handed-off context the proxy stays inert: m_context and m_viewContext remain
        // null, m_id stays -1 and no callbacks are registered. The lifecycle methods then skip
        // their work, and onFragmentCreateView returns null.
        if (s_tmpContext != null)
        {
            m_viewContext = view;
            m_context = s_tmpContext;
            m_id = s_tmpId;
            findJavaScriptObjectInterfaces();
        }
    }

    public JavaScriptUiContext getContext()
    {
        return m_context;
    }

    /**
     * The request string is this proxy's id, a space and the function name; for example, id 7 and
     * "_OnDestroy" give "7 _OnDestroy". The returned integer is the interface id later passed to
     * destroyJavaScriptObjectInterface. The other create methods differ only in the constant they
     * pass.
     */
    public int createJavaScriptStringObjectInterface(String functionName)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_STRING_OBJECT_INTERFACE_ID, m_id + " " + functionName);
    }

    public int createJavaScriptIntegerObjectInterface(String functionName)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_INTEGER_OBJECT_INTERFACE_ID, m_id + " " + functionName);
    }

    public int createJavaScriptDoubleObjectInterface(String functionName)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_DOUBLE_OBJECT_INTERFACE_ID, m_id + " " + functionName);
    }

    public int createJavaScriptBooleanObjectInterface(String functionName)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_BOOLEAN_OBJECT_INTERFACE_ID, m_id + " " + functionName);
    }

    public int createJavaScriptObjectWrapperObjectInterface(String functionName)
    {
        return m_context.getJavaScriptIntegerObjectValue(JavaScriptUiContext.CREATE_VIEW_PLATFORM_OBJECT_INTERFACE_ID, m_id + " " + functionName);
    }

    public void destroyJavaScriptObjectInterface(int functionId)
    {
        m_context.getJavaScriptBooleanObjectValue(JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, functionId);
    }

    public View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        PortableUiContextContainerView view;
        if (m_context == null)
        {
            view = null;
        }
        else
        {
            // The container view is built on first use and reused until OnFragmentDestroyView
            // clears it. When the fragment's container is itself a portable view, its proxy
            // becomes the parent before the JavaScript side hears of the new view.
            view = getView();
            if (container instanceof IPortableUiView)
                view.getPortableUiViewProxy().View_SetParent(((IPortableUiView)container).getPortableUiViewProxy());
            m_context.getJavaScriptBooleanObjectValue(m_onContainerViewCreatedInterface);
        }
        return view;
    }

    public void OnFragmentDestroyView()
    {
        if (m_context != null)
        {
            // The destroyed callback is skipped once the activity is destroyed. The cached view is
            // still dropped, so the next onFragmentCreateView builds a fresh one.
            if (!m_context.IsActivityDestroyed())
                m_context.getJavaScriptBooleanObjectValue(m_onContainerViewDestroyedInterface);
            m_view = null;
        }
    }

    public void OnFragmentDestroy()
    {
        if (m_context != null)
        {
            // _OnDestroy fires before the ids are released, and none of the three ids may be used
            // after this.
            m_context.getJavaScriptBooleanObjectValue(m_onDestroyInterface);
            destroyJavaScriptObjectInterface(m_onContainerViewCreatedInterface);
            destroyJavaScriptObjectInterface(m_onContainerViewDestroyedInterface);
            destroyJavaScriptObjectInterface(m_onDestroyInterface);
        }
    }

    public void setContainerView(ViewGroup view)
    {
        // A container without an id gets a generated one, because ViewContext_Add refers to the
        // container by id.
        if (view.getId() == View.NO_ID)
            view.setId(generateViewId());
        setContainerViewId(view.getId());
    }

    public void setContainerViewId(int id)
    {
        m_containerViewId = id;
    }

    public int getContainerViewId()
    {
        // Resolves the container in this order: this instance's id, then the static default, then
        // android.R.id.content. In the first two, -1 means unset.
        return ((m_containerViewId != -1) ? m_containerViewId : ((s_containerViewId != -1) ? s_containerViewId : android.R.id.content ));
    }
    
    public static void setDefaultContainerViewId(int id)
    {
        s_containerViewId = id;
    }
    
    /**
     * Although this is an instance method, it changes the static default used by every proxy that
     * has no container id of its own.
     */
    public void setDefaultContainerView(ViewGroup view)
    {
        if (view.getId() == View.NO_ID)
            view.setId(generateViewId());
        setDefaultContainerViewId(view.getId());
    }
    
    public void ViewContext_Hide()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.hide(getFragment());
        finalizeTransaction(transaction);
    }
    
    public void ViewContext_Show()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.show(getFragment());
        finalizeTransaction(transaction);
    }
    
    public void ViewContext_Detach()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.detach(getFragment());
        finalizeTransaction(transaction);
    }

    public void ViewContext_Attach()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.attach(getFragment());
        finalizeTransaction(transaction);
    }

    public void ViewContext_Remove()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.remove(getFragment());
        finalizeTransaction(transaction);
    }
    
    public void ViewContext_Add()
    {
        FragmentTransaction transaction = getTransaction();
        // Like the other ViewContext_ transaction methods, this commits at once unless a back
        // button transaction is open.
        transaction.add(getContainerViewId(), getFragment());
        finalizeTransaction(transaction);
    }
    
    protected void ViewContext_SetContainerView(ViewGroup view)
    {
        setContainerView(view);
    }

    protected void ViewContext_BeginBackButtonTransaction()
    {
        // Only one back button transaction can be open at a time. A second begin is refused with a
        // warning, and the open one is kept.
        if (s_transaction != null)
            MobileDgn.logW("WARNING! Back button transaction in progress. Cannot continue.");
        else
        {
            s_transaction = getTransaction();
            s_backButtonTransactionActive = true;
        }
    }

    protected void ViewContext_CommitBackButtonTransaction()
    {
        if (s_transaction == null)
            MobileDgn.logW("WARNING! No active back button transaction. Cannot continue.");
        else
        {
            // The active flag is cleared before finalizeTransaction, otherwise that method would
            // skip the commit. s_transaction is reset afterwards, so later calls start fresh
            // transactions.
            s_transaction.addToBackStack(null);
            s_backButtonTransactionActive = false;
            finalizeTransaction(s_transaction);
            s_transaction = null;
        }
    }

    /**
     * The location, annotation and overlay entry points have empty bodies here, and
     * ViewContext_GetOverlayTransparency returns 0. A subclass can override them.
     */
    public void ViewContext_GoToLocation(double latitude, double longitude, double zoom)
    {
        return;
    }

    public void ViewContext_ZoomToBounds(double latitude, double longitude, double latitudeDiff, double longitudeDiff)
    {
        return;
    }

    public void ViewContext_PostAnnotation(double latitude, double longitude, String markerId, String titleToShow, boolean firstPriority, float color)
    {
        return;
    }
    
    public void ViewContext_ChangeMapType(int type)
    {
        return;
    }
    
    public void ViewContext_RemoveAllAnnotations()
    {
        return;
    }
    
    public void ViewContext_SetOverlayTransparency(double transparency)
    {
        return;
    }
    
    public double ViewContext_GetOverlayTransparency()
    {
        return 0;
    }
    
    public void ViewContext_RemoveAnnotation(String annotationId)
    {
        return;
    }
    
    public void ViewContext_AddRegionOverlay(String points, String overlayId, int overlayType)
    {
        return;
    }
    
    public void ViewContext_RemoveAllOverlays()
    {
        return;
    }
    
    public void ViewContext_RemoveOverlay(String overlayId)
    {
        return;
    }
    
    public void ViewContext_SetSelectLocationEnabled(boolean enabled)
    {
        return;
    }

    public void ViewContext_SetUserLocationEnabled(boolean enabled)
    {
        return;
    }

    protected Fragment getFragment()
    {
        // m_viewContext is set only when the constructor found a handed-off context.
        return m_viewContext.getFragment();
    }
    
    protected FragmentTransaction getTransaction()
    {
        FragmentTransaction transaction;
        if (s_transaction == null)
        {
            FragmentManager manager = getContext().getActivity().getFragmentManager();
            transaction = manager.beginTransaction();
        }
        else
            transaction = s_transaction;
        return transaction;
    }
    
    protected void finalizeTransaction(FragmentTransaction transaction)
    {
        // commitAllowingStateLoss lets the commit proceed even after the activity's state has been
        // saved, though the change may then be lost on restore.
        if (!s_backButtonTransactionActive)
            transaction.commitAllowingStateLoss();
    }
    
    private static int generateViewId() {
        for (;;) {
          // The loop reads the counter, computes the next value and retries if another thread
          // changed the counter in between. It returns the current value, so ids run from 1 to
          // 0x00FFFFFF, and returning 0x00FFFFFF sets the counter back to 1.
          final int result = s_nextGeneratedId.get();
          int newValue = result + 1;
          if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
          if (s_nextGeneratedId.compareAndSet(result, newValue)) {
            return result;
          }
        }
      }

    /*package*/ static void setTmpValues(JavaScriptUiContext context, int id)
    {
        s_tmpContext = context;
        s_tmpId = id;
    }
    
    private PortableUiContextContainerView getView()
    {
        if (m_view == null)
        {
            // PortableUiViewProxy.setTmpValues receives this context and m_id + 1 just before the
            // container view is constructed, mirroring the handoff this class's own constructor
            // reads.
            PortableUiViewProxy.setTmpValues(m_context, m_id + 1);
            m_view = new PortableUiContextContainerView(m_context.getActivity());
        }
        return m_view;
    }
    
    /*package*/void findJavaScriptObjectInterfaces()
    {
        // Called from the constructor. The three ids are fired by the fragment lifecycle methods
        // and released by OnFragmentDestroy.
        m_onContainerViewCreatedInterface                   = createJavaScriptBooleanObjectInterface("_OnPlatformContainerViewCreated");
        m_onContainerViewDestroyedInterface                 = createJavaScriptBooleanObjectInterface("_OnPlatformContainerViewDestroyed");
        m_onDestroyInterface                                = createJavaScriptBooleanObjectInterface("_OnDestroy");
    }
}
