package com.obtenix.util;

/**
 * Provide a boolean type to passively set the existence of a flag.
 */
public class Flag {
	/**
	 * A mutable holder: every reference to one Flag sees a change made through any other. Access
	 * is unsynchronized, so use across threads needs outside synchronization for visibility.
	 */
	private boolean _value;

	/**
	 * Create a flag with the set state indicator false.
	 */
	public Flag() {
		_value = false;
	}

	/**
	 * Create a flag with the set indicator initially set by the passed value.
	 * 
	 * @param isSet
	 *            initial set state of the flag
	 */
	public Flag(boolean isSet) {
		_value = isSet;
	}

	/**
	 * Get the set state value of the flag.
	 * 
	 * @return set state value of the flag
	 */
	public boolean isSet() {
		return _value;
	}

	/**
	 * Set the value of the flag to true, switching the state on.
	 */
	public void set() {
		_value = true;
	}

	/**
	 * Set the value of the flag to false, switching the state off.
	 */
	public void clear() {
		_value = false;
	}

	/**
	 * Set the state of the flag based on the passed value.
	 * 
	 * @param value
	 *            that becomes the latest flag state
	 */
	public void set(boolean value) {
		_value = value;
	}
}
