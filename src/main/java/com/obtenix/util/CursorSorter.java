package com.obtenix.util;

import android.database.Cursor;
import android.database.CursorWrapper;

public class CursorSorter extends CursorWrapper {
	/**
	 * This is the sorted position: -1 before the first row, and _index.length after the last.
	 */
	private int _position = -1;
	/**
	 * _index[i] is the wrapped-cursor position of the i-th sorted row. Its length, not the wrapped
	 * count, sets getCount().
	 */
	private final int[] _index;

	/**
	 * Sorts the entire cursor using a sort handler instance to make the
	 * comparisons between row values. Sorting is done once and the values are
	 * static after that time.
	 * 
	 * @param cursor
	 *            to be sorted
	 * @param sortHandler
	 *            installed to handle sorts
	 */
	public CursorSorter(Cursor cursor, SortHandler sortHandler) {
		super(cursor);
		// The order is computed once here over every row of the wrapped cursor.
		_index = sortHandler.sortCursor(cursor, 0, cursor.getCount());
	}

	/**
	 * Apply the sort order provided to the cursor.
	 * 
	 * @param cursor
	 *            to be sorted
	 * @param sortOrder
	 *            to apply to the cursor
	 */
	public CursorSorter(Cursor cursor, int[] sortOrder) {
		super(cursor);
		final int LENGTH = sortOrder.length;
		_index = new int[LENGTH];
		// The array is copied, so later changes to the caller's array do not reorder this cursor.
		System.arraycopy(sortOrder, 0, _index, 0, LENGTH);
	}

	protected int[] sortIndex() {
		return _index;
	}

	// ================ Cursor method overrides =================

	@Override
	public int getCount() {
		return _index.length;
	}

	@Override
	public boolean move(int offset) {
		// The offset is relative to the sorted position, not to the wrapped cursor's position.
		return moveToPosition(_position + offset);
	}

	@Override
	public boolean moveToPosition(int position) {
		boolean boRet = false;
		_position = position;

		// Targets out of range clamp to -1 or length and, like landing exactly on -1 or length,
		// return false, as there is no row there.
		if (_position < -1)
			_position = -1;
		else if (_position > _index.length)
			_position = _index.length;
		else if ((_position == -1) || (_position == _index.length))
			boRet = false;
		else if (_index.length == 0)
			boRet = true;
		else
			boRet = super.moveToPosition(_index[_position]);

		return boRet;
	}

	@Override
	public boolean moveToFirst() {
		_position = 0;
		boolean boRet = false;
		if (_index.length != 0)
			boRet = super.moveToPosition(_index[_position]);
		return boRet;
	}

	@Override
	public boolean moveToLast() {
		_position = _index.length - 1;
		boolean boRet = true;
		if (_index.length == 0)
			boRet = false;
		else
			boRet = super.moveToPosition(_index[_position]);
		return boRet;
	}

	@Override
	public boolean moveToNext() {
		++_position;
		boolean boRet = _position < _index.length;
		if (boRet)
			super.moveToPosition(_index[_position]);
		else
			_position = _index.length;
		return boRet;
	}

	@Override
	public boolean moveToPrevious() {
		--_position;
		boolean boRet = _position >= 0;
		if (boRet)
			super.moveToPosition(_index[_position]);
		else
			_position = -1;
		return boRet;
	}

	@Override
	public int getPosition() {
		return _position;
	}

	@Override
	public boolean isAfterLast() {
		return _position >= _index.length;
	}

	@Override
	public boolean isBeforeFirst() {
		return _position < 0;
	}

	@Override
	public boolean isFirst() {
		return _position == 0;
	}

	@Override
	public boolean isLast() {
		return _position == _index.length - 1;
	}

	// ================ End cursor method overrides =================

	/**
	 * Get the real index of the current applied cursor position, selecting from
	 * the unsorted object cursor.
	 * 
	 * @return index provided by the cursor
	 */
	public int getRealPosition() {
		// Maps to the wrapped cursor, giving -1 before the first row and _index.length after the
		// last.
		return _position < 0 ? -1 : (_position >= _index.length ? _index.length : _index[_position]);
	}
}
