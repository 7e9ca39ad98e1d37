package com.obtenix.util;

import android.annotation.SuppressLint;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Build;

/**
 * This cursor implementation allows you to add additional columns of different
 * types onto the cursor provided. You provide values for the additional columns
 * using a hybrid column definition and value ordered array passed to the
 * constructor.
 * 
 * You can add encapsulated data to a column using one of the built in wrappers,
 * such as a {@link Redirect} or a {@link CursorPosition}.
 * 
 * When retrieving column indexes, column data will appear in the cursor
 * following the existing columns of the cursor provided. The data columns will
 * be index ascending, in the order of the value array.
 * 
 */
public class CursorExtender extends CursorWrapper {
	/**
	 * Shared column value that returns the position of the cursor.
	 */
	public static final CursorPosition Position = new CursorPosition();

	/**
	 * Interface to extract the value from a column.
	 */
	public static interface StringColumn {
		/**
		 * Extract the string value from a column. The cursor can be ignored if
		 * the value does not rely on any cursor fields.
		 * 
		 * @param c
		 *            cursor object to pull column values from
		 * @return column value as a string
		 */
		public String getString(Cursor c);
	}

	/**
	 * Interface to extract the value from a column.
	 */
	public static interface NumberColumn {
		/**
		 * Extract the int value from a column. The cursor can be ignored if the
		 * value does not rely on any cursor fields.
		 * 
		 * @param c
		 *            cursor object to pull column values from
		 * @return column value as a int
		 */
		public int getInt(Cursor c);

		/**
		 * Extract the long value from a column. The cursor can be ignored if
		 * the value does not rely on any cursor fields.
		 * 
		 * @param c
		 *            cursor object to pull column values from
		 * @return column value as a long
		 */
		public long getLong(Cursor c);

		/**
		 * Extract the short value from a column. The cursor can be ignored if
		 * the value does not rely on any cursor fields.
		 * 
		 * @param c
		 *            cursor object to pull column values from
		 * @return column value as a short
		 */
		public short getShort(Cursor c);

		/**
		 * Extract the double value from a column. The cursor can be ignored if
		 * the value does not rely on any cursor fields.
		 * 
		 * @param c
		 *            cursor object to pull column values from
		 * @return column value as a double
		 */
		public double getDouble(Cursor c);

		/**
		 * Extract the float value from a column. The cursor can be ignored if
		 * the value does not rely on any cursor fields.
		 * 
		 * @param c
		 *            cursor object to pull column values from
		 * @return column value as a float
		 */
		public float getFloat(Cursor c);
	}

	/**
	 * Interface to extract the null state of a column.
	 */
	public static interface NullableColumn {
		/**
		 * Determine if the value is null. The cursor can be ignored if the
		 * value never should be considered null.
		 * 
		 * @param c
		 *            cursor object to pull column values from
		 * @return true if the column value is null
		 */
		public boolean isNull(Cursor c);
	}

	/**
	 * A redirect will transform into a pass through for the value of the column
	 * indicated in the pass to the constructor. The column is covered by the
	 * original column count of the cursor provided.
	 */
	public static class Redirect implements StringColumn, NumberColumn, NullableColumn {
		private final int _column;

		/**
		 * Create a redirect.
		 * 
		 * @param columnIndex
		 *            the column indicator for the wrapped cursor
		 */
		public Redirect(int columnIndex) {
			_column = columnIndex;
		}

		/**
		 * Get the column index redirect target
		 * 
		 * @return column index in the wrapped cursor
		 */
		public int columnIndex() {
			return _column;
		}

		@Override
		public String getString(Cursor c) {
			return c.getString(_column);
		}

		@Override
		public int getInt(Cursor c) {
			return c.getInt(_column);
		}

		@Override
		public long getLong(Cursor c) {
			return c.getLong(_column);
		}

		@Override
		public short getShort(Cursor c) {
			return c.getShort(_column);
		}

		@Override
		public double getDouble(Cursor c) {
			return c.getDouble(_column);
		}

		@Override
		public float getFloat(Cursor c) {
			return c.getFloat(_column);
		}

		@Override
		public boolean isNull(Cursor c) {
			// A redirected column reports null exactly when its source column does.
			return c.isNull(_column);
		}
	}

	/**
	 * Return the position of the cursor as the value of the column.
	 */
	public static class CursorPosition implements NumberColumn, StringColumn {
		@Override
		public String getString(Cursor c) {
			return Integer.toString(c.getPosition());
		}

		@Override
		public int getInt(Cursor c) {
			return c.getPosition();
		}

		@Override
		public long getLong(Cursor c) {
			return c.getPosition();
		}

		@Override
		public short getShort(Cursor c) {
			// Positions above 32767 are truncated, so 40000 reads as -25536.
			return (short) c.getPosition();
		}

		@Override
		public double getDouble(Cursor c) {
			return c.getPosition();
		}

		@Override
		public float getFloat(Cursor c) {
			return c.getPosition();
		}
	}

	/**
	 * Create an extending cursor object from the existing cursor and the
	 * description of the new columns, with values waiting.
	 * 
	 * The column names and values must be passed in value ordered arrays. The
	 * resulting cursor will have the columns to the original cursor provided,
	 * and then the new columns appended, in the defined index order.
	 * 
	 * @param cursor
	 *            to extend
	 * @param columnNames
	 *            of new columns
	 * @param values
	 *            for new columns in cursor
	 */
	public CursorExtender(Cursor cursor, String[] columnNames, Object[] values) {
		super(cursor);
		// Each name pairs with the value at the same index. Both arrays are kept by reference, so
		// later changes to them show through.
		if (columnNames.length != values.length)
			throw new IllegalArgumentException();
		_columnNames = columnNames;
		_values = values;
	}

	@Override
	public int getColumnCount() {
		// With 3 wrapped columns and 2 extras the count is 5, and the extras take indices 3 and 4.
		return super.getColumnCount() + _columnNames.length;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Extra names are checked first, so an extra column hides a wrapped column of the same
		// name. When extra names repeat, the first one wins.
		for (int i = 0; i < _columnNames.length; ++i)
			if (_columnNames[i].equals(columnName))
				return super.getColumnCount() + i;
		return super.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		for (int i = 0; i < _columnNames.length; ++i)
			if (_columnNames[i].equals(columnName))
				return super.getColumnCount() + i;
		return super.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex) {
		// A negative idx means the column belongs to the wrapped cursor. An index past the last
		// extra throws ArrayIndexOutOfBoundsException.
		int idx = columnIndex - super.getColumnCount();
		return idx >= 0 ? _columnNames[idx] : super.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		String[] cursorColumns = super.getColumnNames();
		String[] all = new String[cursorColumns.length + _columnNames.length];
		System.arraycopy(cursorColumns, 0, all, 0, cursorColumns.length);
		System.arraycopy(_columnNames, 0, all, cursorColumns.length, _columnNames.length);
		return all;
	}

	@Override
	public boolean isNull(int columnIndex) {
		int idx = columnIndex - super.getColumnCount();
		// A value that does not implement NullableColumn counts as null only when the stored
		// object is null, so Position never reads as null.
		return idx >= 0 ? (_values[idx] instanceof NullableColumn ? ((NullableColumn) _values[idx]).isNull(getColumnCursor()) : _values[idx] == null)
				: super.isNull(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		int idx = columnIndex - super.getColumnCount();
		// A plain value is read through toString(). A null value yields null without consulting
		// any column object.
		return idx >= 0 ? (_values[idx] == null ? null : (_values[idx] instanceof StringColumn ? ((StringColumn) _values[idx]).getString(getColumnCursor()) : _values[idx].toString()))
				: super.getString(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex) {
		int idx = columnIndex - super.getColumnCount();
		// A plain value must be a Double. Any other boxed type throws ClassCastException, and null
		// throws NullPointerException.
		return idx >= 0 ? (_values[idx] instanceof NumberColumn ? ((NumberColumn) _values[idx]).getDouble(getColumnCursor()) : (Double) _values[idx])
				: super.getDouble(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		int idx = columnIndex - super.getColumnCount();
		// Same rule: a plain value must be exactly an Integer, so a stored Long fails here.
		return idx >= 0 ? (_values[idx] instanceof NumberColumn ? ((NumberColumn) _values[idx]).getInt(getColumnCursor()) : (Integer) _values[idx])
				: super.getInt(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex) {
		int idx = columnIndex - super.getColumnCount();
		// A plain value must be exactly a Float.
		return idx >= 0 ? (_values[idx] instanceof NumberColumn ? ((NumberColumn) _values[idx]).getFloat(getColumnCursor()) : (Float) _values[idx])
				: super.getFloat(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		int idx = columnIndex - super.getColumnCount();
		// A plain value must be exactly a Long.
		return idx >= 0 ? (_values[idx] instanceof NumberColumn ? ((NumberColumn) _values[idx]).getLong(getColumnCursor()) : (Long) _values[idx])
				: super.getLong(columnIndex);
	}

	@Override
	public short getShort(int columnIndex) {
		int idx = columnIndex - super.getColumnCount();
		// A plain value must be exactly a Short.
		return idx >= 0 ? (_values[idx] instanceof NumberColumn ? ((NumberColumn) _values[idx]).getShort(getColumnCursor()) : (Short) _values[idx])
				: super.getShort(columnIndex);
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		int idx = columnIndex - super.getColumnCount();
		// Column objects are not consulted here, so the stored value must be a byte array or null.
		return idx >= 0 ? (byte[]) _values[idx] : super.getBlob(columnIndex);
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		int idx = columnIndex - super.getColumnCount();
		if (idx >= 0) {
			// Goes through getString, so column objects and toString() apply here as well.
			String value = getString(columnIndex);
			int length = value == null ? 0 : value.length();
			// The buffer's array is reused when it is large enough. Only the first sizeCopied
			// chars are meaningful.
			if (buffer.data == null || buffer.data.length < length)
				buffer.data = new char[length];
			if (value != null)
				value.getChars(0, length, buffer.data, 0);
			buffer.sizeCopied = length;
			return;
		}
		super.copyStringToBuffer(columnIndex, buffer);
	}

	@SuppressLint("NewApi")
	private Cursor getColumnCursor() {
		// getWrappedCursor exists only from API 11. Older versions pass this cursor, which
		// forwards original column indices to the wrapped one anyway.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? getWrappedCursor() : this;
	}

	private final String[] _columnNames;
	private final Object[] _values;
}
