package com.obtenix.util;

/**
	Associates a String tag with the data; the String tag will remain with the data.
 */
public class Tagged<T> extends Tuple<T, String> {

	/**
	 * Same as Tuple with the tag fixed to String; tag() returns it.
	 */
	public Tagged( T obj, String tag ) {
		super( obj, tag );
	}
}
