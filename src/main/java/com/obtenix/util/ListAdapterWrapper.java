/*
 * Passes every ListAdapter call through unchanged to the wrapped adapter, so a subclass overrides
 * only the calls it must alter and reaches the original through getWrappedAdapter.
 */
package com.obtenix.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class ListAdapterWrapper implements ListAdapter {

  /**
   * Observers go straight to this adapter, so its change notifications reach the wrapper's
   * listeners with no relaying.
   */
  private final ListAdapter _adapter;

  public ListAdapterWrapper(final ListAdapter adapter) {
    _adapter = adapter;
  }

  @Override
  public int getCount() {
    return _adapter.getCount();
  }

  @Override
  public Object getItem(final int position) {
    return _adapter.getItem(position);
  }

  @Override
  public long getItemId(final int position) {
    return _adapter.getItemId(position);
  }

  @Override
  public int getItemViewType(final int position) {
    return _adapter.getItemViewType(position);
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    return _adapter.getView(position, convertView, parent);
  }

  @Override
  public int getViewTypeCount() {
    return _adapter.getViewTypeCount();
  }

  @Override
  public boolean hasStableIds() {
    return _adapter.hasStableIds();
  }

  @Override
  public boolean isEmpty() {
    return _adapter.isEmpty();
  }

  @Override
  public void registerDataSetObserver(final DataSetObserver observer) {
    // Registering here registers on the wrapped adapter itself, so the same observer must be
    // unregistered through the wrapper or the wrapped adapter alike.
    _adapter.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(final DataSetObserver observer) {
    _adapter.unregisterDataSetObserver(observer);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return _adapter.areAllItemsEnabled();
  }

  @Override
  public boolean isEnabled(final int position) {
    return _adapter.isEnabled(position);
  }

  /**
   * Lets subclasses reach methods or interfaces of the wrapped adapter that ListAdapter does not
   * declare.
   */
  protected ListAdapter getWrappedAdapter() {
    return _adapter;
  }
}
