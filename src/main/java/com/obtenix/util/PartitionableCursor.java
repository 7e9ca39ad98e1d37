package com.obtenix.util;

import android.database.Cursor;
import android.database.MergeCursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * MergeCursor over partition cursors. Each partition is named by the filter column of its first
 * row.
 */
public class PartitionableCursor extends MergeCursor {
  private final Cursor[] _cursors;
  /**
   * A column of -1 disables naming, so getPartitionByName returns null and getNamesAndCounts stays
   * empty.
   */
  private final int _filterableColumn;
  /**
   * Filled lazily by getNamesAndCounts. The map given to the third constructor is kept and used as
   * the cache itself.
   */
  private LinkedHashMap<String, Integer> _namesAndCounts = new LinkedHashMap<String, Integer>();

  public PartitionableCursor(final Cursor[] cursors, final int filterableColumn) {
    super(cursors);
    _cursors = cursors;
    _filterableColumn = filterableColumn;
  }

  public PartitionableCursor(final Cursor[] cursors, final int filterableColumn, final LinkedHashMap<String, Integer> entries) {
    super(cursors);
    _cursors = cursors;
    _filterableColumn = filterableColumn;
    _namesAndCounts = entries;
  }

  /** Returns an existing Cursor containing the filter column matching the filterString. For example: 'Australia'<br>Returns null if no match could be found */
  public Cursor getPartitionByName(final String filterString) {
    // Inner cursors are moved to their first row to read names. onMove then re-seats the inner
    // cursor on the merged cursor's saved row; moveToPosition would skip it, the row being unchanged.
    final int position = getPosition();
    for (final Cursor cursor : _cursors) {
      if (_filterableColumn != -1) {
        if (cursor.moveToFirst()) {
          // Matching ignores case and the first matching partition wins. Empty partitions never
          // match.
          if (filterString.equalsIgnoreCase(cursor.getString(_filterableColumn))) {
            onMove(position, position);
            return cursor;
          }
        }
      }
    }
    onMove(position, position);
    return null;
  }

  /** Returns a list of filterableColumns from the cursor
   * @return the LinkedHashMap of names and counts keyed by filterColumn
   */
  public LinkedHashMap<String, Integer> getNamesAndCounts() {
    // The scan runs only while the map is empty, so an empty result is rebuilt on every call. A
    // repeated name keeps its first place but takes the later count.
    if (_namesAndCounts.isEmpty()) {
      final int position = getPosition();
      for (final Cursor cursor : _cursors) {
        if (_filterableColumn != -1) {
          if (cursor.moveToFirst()) {
            final String key = cursor.getString(_filterableColumn);
            final Integer value = cursor.getCount();
            _namesAndCounts.put(key, value);
          }
        }
      }
      onMove(position, position);
    }
    return _namesAndCounts;
  }

  /* Partitions nested inner partitions of the cursor */

  /** Returns true if the partition has partitions internally. When having partitions nested inside each other, further partitions exist in the internal _cursor array */
  public boolean hasInnerPartitions() {
    // Only the first inner cursor is checked.
    return (_cursors.length >= 1) && (_cursors[0] instanceof PartitionableCursor);
  }

  /** Best used with hasInnerPartitions. Returns the names and counts nested internally of the main partition, summing counts of equal names.
   * Returns null if any inner cursor is not partitionable.
   * @return the LinkedHashMap of names and counts keyed by filterColumn
   */
  public LinkedHashMap<String, Integer> getInnerNamesAndCounts() {
    // Reads each inner cursor's cached map directly, so inner maps not yet filled add nothing. For
    // example, {A=2,B=1} and {A=3} give {A=5,B=1}.
    LinkedHashMap<String, Integer> names = new LinkedHashMap<String, Integer>();
    for (final Cursor cursor : _cursors) {
      if (cursor instanceof PartitionableCursor) {

        if (names.isEmpty()) {
          names.putAll(((PartitionableCursor)cursor)._namesAndCounts);
        }
        else {
          LinkedHashMap<String, Integer> entries = ((PartitionableCursor)cursor)._namesAndCounts;
          for (String key: entries.keySet()) {
            // check if the key already exists
            if (!names.containsKey(key)) {
              names.put(key, entries.get(key));
            }
            else {
              // update key pair with new value
              int val = names.get(key) + entries.get(key);
              names.put(key, val);
            }
          }
        }
      }
      else {
        // One non-partitionable cursor makes the whole result null, discarding sums already made.
        names = null;
        break;
      }
    }
    return names;
  }

  /** Best used with hasInnerPartitions. Filter further on internal partitions by filterString. Returns a PartitionableCursor compressed to one level using
   * the filterString from the internal partitions
   */
  public PartitionableCursor getInnerPartitionByName(final String filterString) {

    ArrayList<PartitionableCursor> innerPartition = new ArrayList<PartitionableCursor>();
    PartitionableCursor newCursor = null;

    for (final Cursor cursor : _cursors) {

      if (cursor instanceof PartitionableCursor) {
        Cursor partialPartition = ((PartitionableCursor)cursor).getPartitionByName(filterString);
        if (partialPartition != null && partialPartition.getCount() > 0) {
          // Each match is wrapped on its own with that inner cursor's column. Several matches are
          // merged below under this cursor's column. The result is null if any inner cursor is not
          // partitionable or nothing matched.
          newCursor = new PartitionableCursor(new Cursor[] {partialPartition}, ((PartitionableCursor)cursor)._filterableColumn);
          innerPartition.add(newCursor);
        }
      }
      else {
        return null;
      }
    }

    if (innerPartition.size() > 1) {
      newCursor = new PartitionableCursor(innerPartition.toArray(new PartitionableCursor[innerPartition.size()]), _filterableColumn);
    }
    // If only one, return just the first one
    else if ((innerPartition.size() == 1) && (newCursor != null)) {
      // Save some time and use the one already done from above
    }
    else {
      // Nothing was found, return null
      newCursor = null;
    }

    // Return NULL if no match.
    return newCursor;
  }
}
