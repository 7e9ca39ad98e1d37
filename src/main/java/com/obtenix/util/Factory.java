package com.obtenix.util;

/**
 * Offer a create interface to allow the user to declare and return an abstract
 * state of an interface rather than a specific implementation for a product.
 * 
 * @param <T>
 *            type of object being created by the factory
 */
public interface Factory<T> {
	/**
	 * Create an instance of the object. Presently, there's no guarantee as to
	 * the lifespan of the created object.
	 * 
	 * @return instance of newly created object
	 */
	T create();
}
