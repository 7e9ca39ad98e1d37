/*
 * Orders a range of cursor rows by one column and returns their original cursor positions in
 * sorted order. Each row is read once into a CursorRow, the rows are sorted with RowComparator,
 * and their positions are copied out.
 */
package com.obtenix.util;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;

public class BasicSorter implements SortHandler {
	@Override
	public int[] sortCursor(Cursor cursor, int start, int end) {
		int length = end - start;
		final CursorRow[] rows = new CursorRow[length];

		int r = 0;
		// Reads from start until the cursor runs out of rows or reaches end; the cursor is left
		// moved afterwards.
		for (boolean hasNext = cursor.moveToPosition(start); hasNext && cursor.getPosition() < end; hasNext = cursor.moveToNext())
			rows[r++] = new CursorRow(cursor, _columnIndex);
		// With an end past the last row, only the rows read are sorted and indexed.
		length = r;

		Arrays.sort(rows, 0, length, new RowComparator());
		final int[] index = new int[length];
		for (int i = 0; i < length; i++)
			index[i] = rows[i].position;
		return index;
	}

	private final int _columnIndex;

	public BasicSorter(int columnIndex) {
		_columnIndex = columnIndex;
	}

	private static final int NUMBER = 0;
	private static final int TEXT = 1;
	private static final int NULL = 2;

	private static class RowComparator implements Comparator<CursorRow> {
		@Override
		public int compare(CursorRow lhs, CursorRow rhs) {
			// Type codes decide first (NUMBER 0, TEXT 1, NULL 2), so 7 sorts before "abc", which
			// sorts before null; values are compared only within one type.
			int diff = lhs.type - rhs.type;
			if (diff == 0) {
				if (lhs.type == NUMBER)
					diff = lhs.value - rhs.value;
				else if (lhs.type == NULL)
					diff = 0;
				else
					diff = lhs.text.compareTo(rhs.text);
			}
			return diff;
		}
	}

	private static class CursorRow {
		public final int position;
		public final String text;
		public final int type;
		public final int value;

		public CursorRow(Cursor c, int valueColumn) {
			position = c.getPosition();
			text = c.getString(valueColumn);
			// Strings made only of digits, such as "042", count as numbers, while "-5" and "1.5"
			// count as text.
			type = text == null ? NULL : TextUtils.isDigitsOnly(text) ? NUMBER : TEXT;
			value = (type == NUMBER) ? c.getInt(valueColumn) : 0;
		}
	}
}
