/*
 * Backs a list view with a JSONArray. The count and the items come straight from the array.
 * getView asks the subclass's newView for a row only when no recycled view is given, then always
 * hands the item's JSONObject to bindView. swapData replaces the array and notifies observers.
 */
package com.obtenix.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONArrayAdapter extends BaseAdapter {

  protected final Context _context;
  private JSONArray _data;

  public JSONArrayAdapter(final Context context, final JSONArray data) {
    _context = context;
    // A null array is not stored, so _data stays null and getCount reports 0 until swapData is
    // called.
    if (data != null) swapData(data);
  }

  public void swapData(final JSONArray data) {
    _data = data;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return _data == null ? 0 : _data.length();
  }

  @Override
  public Object getItem(int position) {
    return getJSONObject(position);
  }

  public JSONObject getJSONObject(int position) {
    try {
      // A JSONException, for example when the element is not an object, is rethrown unchecked and
      // stops the adapter.
      return _data.getJSONObject(position);
    }
    catch (final JSONException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public long getItemId(int position) {
    // Ids are just positions, so they do not follow an item across swapData.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {

    if (convertView == null) {
      convertView = newView(position, parent);
    }

    // get the JSONObject, and bind it
    final JSONObject itemJson = (JSONObject) getItem(position);
    // Runs for recycled views too, so bindView must overwrite every field the previous item set.
    bindView(convertView, itemJson);
    return convertView;
  }

  public abstract View newView(final int position, final ViewGroup parent);

  public abstract void bindView(View view, JSONObject json);
}
