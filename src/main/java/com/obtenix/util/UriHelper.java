/*
 * Resolves a file or content URI to a local File when a file exists for it. For content URIs it
 * queries the provider's DATA column. Otherwise it returns null, so the caller can read the
 * content another way.
 */
package com.obtenix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Finds the file behind a URI, where there is one.
 */
public final class UriHelper
{
    private UriHelper() { }

    /**
     * Returns the file of a file:// URI, or of a content:// URI whose DATA column names an existing
     * file; null otherwise, so the caller reads the content through the ContentResolver.
     */
    public static File getFileForUri(Context context, Uri uri)
    {
        // A file URI maps straight to its path, and the path is not checked for existence, unlike
        // in the content case.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return new File(uri.getPath());

        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;

        String filePath = null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex != -1)
                    filePath = cursor.getString(columnIndex);
            }
        }
        catch (RuntimeException e)
        {
            // A provider may throw a runtime exception for this query, such as SecurityException.
            // The lookup then ends in null instead of failing the caller.
            Logb.e("Could not query " + uri + ": " + e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        // A provider can return a stale or empty path, so only an existing regular file is
        // returned.
        if (filePath == null || !new File(filePath).isFile())
            return null;
        return new File(filePath);
    }
}
