/*
 * Maps content URIs onto SQLite tables through a UriMatcher built from parallel arrays of paths,
 * table names and item types, giving each path one code for the whole table and one for a single
 * row by numeric id. Every data call decodes that code through match into a table index and URI
 * kind, then runs against the helper that createDbHelper supplies in onCreate. Inserts, updates
 * and deletes notify the changed URI unless _suppressChangeNotifications is set. applyBatch sets
 * that flag for the whole batch and afterwards notifies every table's content URI once.
 */
package com.obtenix.util;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
   Base class for SQLite Content Providers. 
   
   Subclasses must:
   1. call super( AUTHORITY, VALID_PATHS, TABLE_NAMES, ITEM_NAMES );
   2. implement createDbHelper()
   
   Optional: Override createNewItemValues.
   
   Suppresses change notifications while applyBatch() runs and notifies
   every content URI once it is done.
*/
public abstract class SQLiteContentProvider extends ContentProvider {
	
	protected SQLiteOpenHelper _dbHelper = null;
	/**
	 * Set only inside applyBatch; insert, update and delete check it, so notifications for each
	 * operation give way to one notification per content URI after the batch.
	 */
	protected boolean _suppressChangeNotifications = false;
	
	private final String _authority;
	private final UriMatcher _uriMatcher;
	/**
	 * _tableName, _contentUri, _singleType and _listType are parallel arrays indexed by
	 * UriMatch.index.
	 */
	private final String[] _tableName;
	private final Uri[] _contentUri;
	private final String[] _singleType;
	private final String[] _listType;
	
	protected static class UriMatch {
		public final int index, type;
		public UriMatch( int i, int t ) {
			index = i;
			type = t;
		}
	}
	
    /**
     * A match code is kind + 2 * tableIndex, so the low bit is the kind: the single-row URI of
     * table 2 gets code 1 + 4 = 5.
     */
    protected static final int URI_ALL = 0;
    protected static final int URI_SINGLE = 1;
	
	/**
	* uriAuthority domain or similar unique identifier
	* primaryPaths valid first url path segment for each table
	* tableNames SQLiteDatabase table names
	* itemBaseTypes the base type of each item in the list
	*/
	protected SQLiteContentProvider( String uriAuthority, String[] primaryPaths, String[] tableNames, String[] itemBaseTypes ) {
		super();
		
		// The asserts only run when assertions are enabled; otherwise a shorter itemBaseTypes
		// array fails inside the loop below, and a shorter tableNames array fails later when
		// indexed.
		final int _SIZE = primaryPaths.length;
		assert _SIZE == tableNames.length;
		assert _SIZE == itemBaseTypes.length;
		
		_authority = uriAuthority;
		_tableName = tableNames.clone();
		
		// createUriMatcher reads _authority, so _authority has to be assigned before this call.
		_uriMatcher = createUriMatcher( primaryPaths );
				
		_contentUri = new Uri[_SIZE];
		_singleType = new String[_SIZE];
		_listType = new String[_SIZE];
		for( int i = 0 ; i < _SIZE ; ++i ) {
			_contentUri[i] = Uri.parse( ContentResolver.SCHEME_CONTENT + "://" + uriAuthority + "/" + primaryPaths[i] );
			_singleType[i] = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + itemBaseTypes[i]; // vnd.android.cursor.item/
			_listType[i] = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + itemBaseTypes[i]; // vnd.android.cursor.dir/
		}
	}
	
	protected UriMatcher createUriMatcher( String[] primaryPath ) {
		
		UriMatcher uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
		
		for( int i = 0 ; i < primaryPath.length ; ++i ) {
			uriMatcher.addURI( _authority, primaryPath[i], URI_ALL + ( 2 * i ) );
			// "#" only matches a numeric segment, so the id later pasted into SQL by query, update
			// and delete is digits.
			uriMatcher.addURI( _authority, primaryPath[i] + "/#", URI_SINGLE + ( 2 * i ) );
		}
		
		return uriMatcher;
	}
			
	protected UriMatch match( Uri u ) {
		final int match = _uriMatcher.match( u );
		// UriMatcher returns NO_MATCH, which is -1, for unregistered URIs.
		if ( match < 0 ) {
			throw new IllegalArgumentException( "Unknown URI " + u );
		}
		// match codes encode the table index and the URI type (all / single)
		return new UriMatch( match / 2, match % 2 );
	}

	@Override
	public boolean onCreate() {
		_dbHelper = createDbHelper();
		// The helper is only created here; SQLiteOpenHelper opens the database on the first
		// getReadableDatabase or getWritableDatabase call.
		return false;
	}

	@Override
	public String getType( Uri u ) {
		final UriMatch um = match( u );
		
		String result = null;
		switch( um.type ) {
		case URI_ALL:
			result = _listType[um.index];
			break;
		case URI_SINGLE:
			result = _singleType[um.index];
			break;
		default:
			break;
		}

		return result;
	}
	
	/**
	Override this method to define initial values, ie. created by, if your 
	data needs them. 
	@return new ContentValues containing initialValues
	*/
	protected ContentValues createNewItemValues( Uri uri, ContentValues initialValues ) {
		ContentValues values;
		if ( initialValues != null ) {
			// Copying keeps values added by subclasses out of the caller's object.
			values = new ContentValues( initialValues );
		} else {
			values = new ContentValues();
		}
		return values;
	}

	@Override
	public Uri insert( Uri uri, ContentValues initialValues ) {
		
		final UriMatch um = match( uri );
		// Rows can only be inserted through a table URI, since SQLite assigns the new id.
		if ( um.type != URI_ALL ) {
			throw new IllegalArgumentException( "Insert unsupported for URI " + uri );
		}

		ContentValues values = createNewItemValues( uri, initialValues );

		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		long rowId = db.insert( _tableName[um.index], null, values );
		// SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException.
		if ( rowId > 0 ) {
			Uri newUrl = ContentUris.withAppendedId( _contentUri[um.index], rowId );
			if ( !_suppressChangeNotifications ) {
				getContext().getContentResolver().notifyChange( newUrl, null, false );
			}
			return newUrl;
		}
		
		throw new SQLException( "Failed to insert row into " + uri );
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		final UriMatch um = match( uri );
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables( _tableName[um.index] );

		switch( um.type ) {
		case URI_ALL:
			break;
		case URI_SINGLE:
			// Segment 1 is the numeric id that follows the single primary path segment.
			qb.appendWhere( "_id=" + uri.getPathSegments().get( 1 ) );
			break;
		default:
			throw new IllegalArgumentException( "Unknown URI " + uri );
		}

		SQLiteDatabase db = _dbHelper.getReadableDatabase();
		Cursor c = qb.query( db, projection, selection, selectionArgs, null, null, sortOrder );
		// Observers of the cursor are told to re-query when this URI is notified.
		c.setNotificationUri( getContext().getContentResolver(), uri );
		return c;
	}

	@Override
	public int update( Uri uri, ContentValues values, String where, String[] whereArgs ) {
		final UriMatch um = match( uri );		
		
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		
		int count;
		switch( um.type ) {
		case URI_ALL:
			count = db.update( _tableName[um.index], values, where, whereArgs );
			break;
		case URI_SINGLE:
			String token = uri.getPathSegments().get( 1 );
			// The caller's clause is wrapped in parentheses so an OR inside it cannot widen the
			// match beyond this id; whereArgs bind only to the caller's placeholders because the
			// id is inlined.
			count = db.update( _tableName[um.index], values, "_id=" + token
					+ ( !TextUtils.isEmpty( where ) ? " AND (" + where + ')' : "" ), whereArgs );
			break;
		default:
			throw new IllegalArgumentException( "Unknown URI " + uri );
		}

		if ( !_suppressChangeNotifications ) {
			// The URI passed in is notified, not the table's content URI, even when count is 0.
			getContext().getContentResolver().notifyChange( uri, null, false );
		}
		
		return count;
	}

	@Override
	public int delete( Uri uri, String where, String[] whereArgs ) {
		
		final UriMatch um = match( uri );
		
		SQLiteDatabase db = _dbHelper.getWritableDatabase();

		int count;
		switch( um.type ) {
		case URI_ALL:
			count = db.delete( _tableName[um.index], where, whereArgs );
			break;
		case URI_SINGLE:
			String finalWhere = "_id = " + uri.getPathSegments().get( 1 );
			if ( !TextUtils.isEmpty( where ) ) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}
			count = db.delete( _tableName[um.index], finalWhere, whereArgs );
			break;
		default:
			throw new IllegalArgumentException( "Unknown URI " + uri );
		}

		if ( !_suppressChangeNotifications ) {
			getContext().getContentResolver().notifyChange( uri, null, false );
		}
		
		return count;
	}
		
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// The batch contents may not be atomic.
		ContentProviderResult[] result;
		try {
			// super.applyBatch calls back into insert, update and delete, which see this flag.
			_suppressChangeNotifications = true;
			result = super.applyBatch( operations );
		} finally {
			// Runs in finally so the flag is cleared and every table notified even when an
			// operation throws, whether or not that table changed.
			_suppressChangeNotifications = false;
			for ( Uri cu : _contentUri ) {
				getContext().getContentResolver().notifyChange( cu, null, false );
			}
		}
		return result;
	}
	
	/**
	 * Called once from onCreate; the returned helper serves every query and write.
	 */
	protected abstract SQLiteOpenHelper createDbHelper();
}
