package com.obtenix.util;

/**
	Convenience wrapper around a tuple of data. 
 */
public class Tuple<T, V> {

	/**
	 * Either field may be null. equals and hashCode are not overridden, so tuples compare by
	 * identity.
	 */
	private final T _object;
	private final V _tag;

	public Tuple( final T object, final V tag ) {
		_object = object;
		_tag = tag;
	}

	public T object() {
		return _object;
	}

	public V tag() {
		return _tag;
	}
}
