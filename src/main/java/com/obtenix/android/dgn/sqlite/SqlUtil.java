package com.obtenix.android.dgn.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

/**
 * 
 * Utilities for constructing parts of SQL queries and executing common queries.
 * 
 */
public final class SqlUtil
{

  private SqlUtil()
  {
  }

  public static String whereEqual( String column, String value )
  {
    // The extra 8 covers the parentheses, the equals sign and the two quotes; the builder grows if
    // quotes are doubled.
    StringBuilder s = new StringBuilder( column.length() + value.length() + 8 );
    s.append( '(' ).append( column );
    // Single quotes are doubled so the value stays inside the string literal
    s.append( '=' ).append( '\'' ).append( value.replace( "'", "''" ) ).append( '\'' ).append( ')' );
    return s.toString();
  }

  public static String whereEqual( String column, long value )
  {
    StringBuilder s = new StringBuilder( column.length() + 32 ); // our longs are all less than 32 digits
    s.append( '(' ).append( column );
    // The number is written unquoted in decimal; a long has at most 19 digits plus a sign, well
    // under the 32 reserved.
    s.append( '=' ).append( value ).append( ')' );
    return s.toString();
  }

  public static String whereNotEqual( String column, long value )
  {
    StringBuilder s = new StringBuilder( column.length() + 32 ); // our longs are all less than 32 digits
    s.append( '(' ).append( column );
    // <> is the SQL not-equal operator.
    s.append(  "<>").append( value ).append( ')' );
    return s.toString();
  }

  public static String whereGreaterThan( String column, long value )
  {
    StringBuilder s = new StringBuilder( column.length() + 32 ); // our longs are all less than 32 digits
    s.append( '(' ).append( column );
    s.append( '>' ).append( value ).append( ')' );
    return s.toString();
  }

  /**
   * Usage: long cnt = SqlUtil.count(db, "Dgn_Model");
   * 
   * @param db DB
   * @param table Table as FROM clause.
   * @return Count of records in table
   */
  public static long count( SQLiteDatabase db, String table )
  {
    // The table name is inserted as text, not bound, so it must already be valid SQL. The result
    // is 0 when no row comes back.
    Cursor cursor = db.rawQuery( "SELECT count(*) FROM " + table, new String[] {} );
    long cnt = 0;
    if ( cursor.moveToFirst() )
    {
      cnt = cursor.getLong( 0 );
    }
    cursor.close();
    return cnt;
  }

  /**
   * Usage: long cnt = SqlUtil.count(db, "Dgn_Model", "Id=42");
   * 
   * @param db DB
   * @param table Table as FROM clause
   * @param where WHERE statement component (no SELECT or FROM). To count all, use other override.
   * @return Count
   */
  public static long count( SQLiteDatabase db, String table, String where )
  {
    // The where text is inserted verbatim and must be a complete expression, for example the
    // output of whereEqual.
    Cursor cursor = db.rawQuery( "SELECT count(*) FROM " + table + " WHERE " + where, new String[] {} );
    long cnt = 0;
    if ( cursor.moveToFirst() )
    {
      cnt = cursor.getLong( 0 );
    }
    cursor.close();
    return cnt;
  }

  /**
   * Builds a query string through SQLiteQueryBuilder.buildQueryString with fewer arguments.
   * 
   * @param distinct Set true for distinct
   * @param tables The table names to compile the query against
   * @param columns A list of which columns to return
   * @param where A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will
   *        return all rows.
   * @param limit Limits the number of rows returned by the query, formatted as LIMIT clause.
   * @return the resulting SQL SELECT statement
   */
  public static String buildQueryString( boolean distinct, String tables, String[] columns, String where, int limit )
  {
    // The builder is given its own copy of the column array; a null array fails here.
    String[] newColumns = new String[columns.length];
    int i = 0;
    for ( String column : columns )
      newColumns[i++] = column;
    // A LIMIT clause is always added, for example "LIMIT 10"; in SQLite a negative limit means no
    // limit.
    return SQLiteQueryBuilder.buildQueryString( distinct, tables, newColumns, where, null, null, null, String.valueOf( limit ) );
  }

}
