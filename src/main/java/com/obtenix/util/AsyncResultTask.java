/*
 * Runs background work through AsyncTask and, when it completes or is cancelled, marks itself
 * finished and passes its own subclass instance to an optional listener, which reads any result
 * from the task itself.
 */
package com.obtenix.util;

import android.content.Context;
import android.os.AsyncTask;

public abstract class AsyncResultTask<T extends AsyncResultTask<T>> extends AsyncTask<Void, Void, Object> {
	private Context _context;
	private AsyncResultListener<T> _listener;
	private boolean _isFinished;

	public AsyncResultTask(Context context, AsyncResultListener<T> listener) {
		// Stores the application context instead of the one passed in; a null context stays null.
		_context = context == null ? null : context.getApplicationContext();
		_listener = listener;
		_isFinished = false;
	}

	public void setListener(AsyncResultListener<T> listener) {
		_listener = listener;
	}

	public Context getContext() {
		return _context;
	}

	public void detach() {
		_context = null;
	}

	public void attach(Context context) {
		_context = context;
	}

	public boolean isFinished() {
		return _isFinished;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Set before the listener runs, so isFinished already returns true inside taskFinished.
		_isFinished = true;
		super.onPostExecute(result);
		if (_listener != null)
			_listener.taskFinished(asTask());
	}

	@Override
	protected void onCancelled() {
		_isFinished = true;
		super.onCancelled();
		if (_listener != null)
			_listener.taskFinished(asTask());
	}

	abstract protected T asTask();
}
