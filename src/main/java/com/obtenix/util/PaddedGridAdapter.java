/*
 * Wraps a grid's adapter and shifts its items down by one row of blank spacer cells of a fixed
 * height. When the wrapped adapter implements BottomPaddingEnabler, it also adds one row of
 * positions after the items. Each call passed to the wrapped adapter subtracts the column count
 * from the position. Virtual positions are answered here: they have no item and are never enabled.
 */
package com.obtenix.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.obtenix.util.ui.ViewTools;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PaddedGridAdapter extends ListAdapterWrapper {

  /**
   * The wrapped adapter implements this to turn on the bottom row. Its views fill the empty cells
   * of the last item row.
   */
  public interface BottomPaddingEnabler {

    public View getDummyView(Context c);

  }

  private final int PADDING_TYPE = -100;
  private final int DUMMY_TYPE = -101;

  private final Context _context;
  private final GridView _gridView;
  /**
   * Stays -1 until getColumnCount first reads the grid; that first value is then kept.
   */
  private int _columnCount;
  private final int _verticalPadding;
  private final boolean _applyBottomPadding;

  public PaddedGridAdapter(final Context context, final ListAdapter adapter, final GridView gridView,
      final int verticalPadding) {
    super(adapter);
    _columnCount = -1;
    _context = context;
    _gridView = gridView;
    // Given in dips and converted once to the pixel height of each spacer cell.
    _verticalPadding = ViewTools.convertDipToPixels(context, verticalPadding);
    _applyBottomPadding = (adapter instanceof BottomPaddingEnabler);
  }

  private int getColumnCount() {
    return (_columnCount == -1) ? (_columnCount = _gridView.getNumColumns()) : _columnCount;
  }

  private boolean isVirtualView(final int position) {
    // True for the top row and for every position after the last item.
    return (position < getColumnCount()) || (position >= (super.getCount() + getColumnCount()));
  }

  private boolean isDummyView(final int position) {
    final int columnCount = getColumnCount();
    if (position < columnCount)
      return false;
    final int baseCountSize = super.getCount();
    // Counts the cells still empty in the last item row. With 5 items in 3 columns, (3 - 5 % 3) %
    // 3 = 1, so position 8 is a dummy; with 6 items the count is 0.
    final int dummyViewCount =  (columnCount - (baseCountSize % columnCount)) % columnCount;
    return position >= (baseCountSize + columnCount) && position < (baseCountSize + columnCount + dummyViewCount);
  }

  @Override
  public Object getItem(final int position) {
    return isVirtualView(position) ? null : super.getItem(position - getColumnCount());
  }

  @Override
  public long getItemId(final int position) {
    return isVirtualView(position) ? -position : super.getItemId(position - getColumnCount());
  }

  @Override
  public int getViewTypeCount() {
    return super.getViewTypeCount() + 1; // extra type for padding
  }

  @Override
  public int getItemViewType(final int position) {
    return isDummyView(position) ? DUMMY_TYPE : (isVirtualView(position) ? PADDING_TYPE : super.getItemViewType(position - getColumnCount()));
  }

  @Override
  public int getCount() {
    final int baseCount = super.getCount();
    final int columns = getColumnCount();
    // For example, 5 items in 3 columns with bottom padding give 2 * 3 + 5 = 11 positions: spacers
    // at 0-2, items at 3-7, a dummy at 8 and spacers at 9-10.
    return (_applyBottomPadding ? 2 : 1) * columns + baseCount;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    View view = convertView;
    if (isVirtualView(position)) {
      if (view == null) {
        if (isDummyView(position)) {
          // The cast holds because dummy positions exist only when _applyBottomPadding found the
          // interface.
          view = ((BottomPaddingEnabler) getWrappedAdapter()).getDummyView(_context);
        }
        else {
          view = new View(_context);
          view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _verticalPadding));
        }
      }
    }
    else
      view = super.getView(position - getColumnCount(), convertView, parent);
    return view;
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Spacer and dummy cells are disabled, so not every item is enabled.
    return false;
  }

  @Override
  public boolean isEnabled(final int position) {
    return isVirtualView(position) ? false : super.isEnabled(position - getColumnCount());
  }
}
