/*
 * Two outcomes carried by MessageResponse: success or error.
 */
package com.obtenix.android.dgn;

public enum MessageStatus { Success, Error }
