package com.obtenix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

public class TextTools {
	
	private TextTools() {
		// Not instantiable
	}
	
	/* General Android String Operations */
	
	public static final String formatFileSize( Context ctx, int numBytes ) {
		return Formatter.formatShortFileSize( ctx, numBytes );
	}

	public static final String nonEmpty( final String value ) {
		// Null or empty input becomes a single space, so the result is never empty.
		return TextUtils.isEmpty( value ) ? " " : value;
	}
	
	/* General String Extensions */

	/**
	 * Case-insensitive suffix test; true if both arguments are null.
	 */
	public static boolean endsWithIgnoreCase( final String str, final String suff ) {
		return endsWith( str, suff, true );
	}

	private static boolean endsWith( final String str, final String suff, final boolean ignoreCase ) {
		// A suffix longer than str is rejected before regionMatches. Exactly one null argument
		// gives false.
		return ( str != null && suff != null ) ? ( suff.length() > str.length() ? false : str.regionMatches( ignoreCase, str.length() - suff.length(), suff, 0, suff.length() ) ) : str == null && suff == null;
	}

	/**
	 * Returns the index of the last '.', or the length of filename if there is
	 * no '.' after the first character.
	 *
	 * @param filename the filename
	 * @return the start index of the extension
	 */
	private static final int findExtensionStart( final String filename ) {
		int start = filename.lastIndexOf( '.' );
		// -1 means no dot, and 0 means a leading dot only. For example, ".bashrc" has no
		// extension, while "a.tar.gz" gives ".gz".
		if ( start <= 0 ) {
			start = filename.length();
		}
		return start;
	}

	/**
	 * Returns filename without its extension.
	 *
	 * @param filename the filename
	 * @return the string
	 */
	public static final String removeExtension( final String filename ) {
		return filename.substring( 0, findExtensionStart( filename ) );
	}

	/**
	 * Returns the extension of filename including the '.', or an empty string.
	 *
	 * @param filename the filename
	 * @return the string
	 */
	public static final String getExtension( final String filename ) {
		return filename.substring( findExtensionStart( filename ), filename.length() );
	}

	private static DateFormat _dateFormat;

	public static final String formatDate( Context ctx, final Date date ) {
		// The format is taken from the first Context passed in; ctx arguments on later calls are
		// ignored.
		if ( _dateFormat == null ) {
			_dateFormat = android.text.format.DateFormat.getDateFormat( ctx );
		}
		return _dateFormat.format( date );
	}

	public static final String rfc3339_option1 = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String rfc3339_option2 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";

	@SuppressLint("SimpleDateFormat")
	public static final Date parseRfc3339Date( String date ) throws ParseException {

		// ISO 8601 format with optional colon within timezone (we drop it and parse without it). Otherwise cannot parse with 'Z' format.
		// e.g. 2011-06-15T16:24:13-07:00 ==> 2011-06-15T16:24:13-0700

		// test for 'Z' at end => UTC time

		String z;
		if ( date.endsWith( "Z" ) ) {
			z = "'Z'";
		} else {
			z = "Z";
			int colonIndex = date.lastIndexOf( ':' );
			// The colon is dropped only when it lies in the last four characters. For
			// "2011-06-15T16:24:13-07:00" (length 25) the last colon is at 22 and the threshold is
			// 21.
			if ( colonIndex >= ( ( date.length() - 1 ) - 3 ) ) {
				date = date.substring( 0, colonIndex ) + date.substring( colonIndex + 1 );
			}
		}

		Date d;

		try {
			// try to parse date without fractional seconds
			SimpleDateFormat dateFormat = new SimpleDateFormat( rfc3339_option1 + z );
			d = dateFormat.parse( date );
		} catch ( ParseException e1 ) {
			// try to parse date with fractional seconds
			SimpleDateFormat dateFormat = new SimpleDateFormat( rfc3339_option2 + z );
			// Second attempt, reached only when the format without fractional seconds fails to
			// parse.
			dateFormat.setLenient( true );
			// The fraction is read as milliseconds, so digits past the third are dropped:
			// "40.250000" is 40.25 s.
			d = dateFormat.parse( date.replaceFirst( "(\\.\\d{3})\\d+", "$1" ) );
		}

		return d;
	}

	public static final String join( String delim, String[] items ) {
		if ( items == null ) {
			return "";
		}
		// sb stays null until the first item, so a null or empty array yields "". Null items are
		// appended as "null".
		StringBuilder sb = null;
		for ( String s : items ) {
			if ( sb == null ) {
				sb = new StringBuilder();
			} else {
				sb.append( delim );
			}
			sb.append( s );
		}
		if ( sb == null ) {
			return "";
		}
		return sb.toString();
	}

	public static final List<String> splitIntoNonEmptyLines( final String linesOfContent ) {
		final String lineDelim = "[\\r\\n]+";
		// A run of \r and \n characters counts as one delimiter. Lines are trimmed, and
		// whitespace-only lines are dropped.
		String[] lines = linesOfContent.split( lineDelim );

		List<String> result = new ArrayList<String>();
		for ( String line : lines ) {
			line = line.trim();
			if ( line.length() > 0 ) {
				result.add( line );
			}
		}

		return result;
	}

	public static final String readFromStream( final InputStream is ) {
		final String delim = System.getProperty( "line.separator" );
		StringBuilder sb = new StringBuilder();
		Scanner s = new Scanner( is );
		try {
			while ( s.hasNextLine() ) {
				// Every line, the last included, is followed by line.separator. Closing the
				// Scanner also closes is.
				sb.append( s.nextLine() ).append( delim );
			}
		} finally {
			s.close();
		}

		return sb.toString();
	}
}
