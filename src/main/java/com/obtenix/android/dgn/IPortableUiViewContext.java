/*
 * Contract for a fragment-backed context that a portable-UI proxy attaches, adds, shows, hides and
 * places by container id.
 */
package com.obtenix.android.dgn;

import android.app.Fragment;

public interface IPortableUiViewContext
    {
    void attach();
    void detach();
    void add();
    void remove();
    void show();
    void hide();
    int getContainerViewId();
    void setContainerViewId (int id);

    Fragment getFragment();

    PortableUiViewContextProxy getPortableUiViewContextProxy();
    }
