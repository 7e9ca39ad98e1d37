package com.obtenix.util;

/**
 * This interface provides a mechanism for returning data back to the listeners
 * from the small tasks running asynchronously.
 * 
 */
public interface AsyncResultListener<T> {
	/**
	 * This is the call back that will be executed once the small task running
	 * asynchronously finished. The data returned from the task can be passed
	 * along via this callback.
	 * 
	 * @param result
	 *            returned {@link T}
	 */
	public void taskFinished(T result);
}
