package com.obtenix.util;

import android.app.Activity;

/**
 * This interface provides a mechanism for tracking application state across
 * configuration changes. You are expected to implement the methods in the
 * relative activity component that you are attempting to preserve state over
 * (e.g. onActivityCreated, etc).
 * 
 */
public interface ActivityState {
	/**
	 * A component recreated after a configuration change receives its new activity through this
	 * method.
	 */
	void onAttach(Activity activity);

	void onDestroy();

	void onDetach();
}
