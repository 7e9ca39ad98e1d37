package com.obtenix.util;

import android.database.Cursor;

/**
	Provides indexes to the ordered data represented in the Cursor.
 */
public interface SortHandler {
	/**
	 * The meaning of sortType and the order of the returned indexes are left to implementations.
	 */
	public int[] sortCursor( Cursor c, int nameColumnIndex, int sortType );
}
