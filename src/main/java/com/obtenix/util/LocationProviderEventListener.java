/*
 * Receives location results through two abstract callbacks. It also holds one Runnable, built once
 * in the constructor, that calls onFindingLocationFailed when run.
 */
package com.obtenix.util;

import android.content.Context;
import android.location.Location;

import java.util.EventListener;

public abstract class LocationProviderEventListener implements EventListener {


  private class WaitingForLocationTask implements Runnable {

    public WaitingForLocationTask () { }

    public void run() {
      onFindingLocationFailed();
    }
  }

  private final Context _context;
  private final Runnable _runnable;

  public LocationProviderEventListener(Context context) {
    _context = context;
    // Built once, so getRunnable returns this same instance on every call.
    _runnable = new WaitingForLocationTask();
  }

  public Runnable getRunnable() {
    return _runnable;
  }

  public Context getContext() {
    return _context;
  }

  /** Implement to receive callback when location is available
   */
  public abstract void onNewLocationAvailable(Location location);
  /** Implement to receive callback when location acquisition fails
   */
  public abstract void onFindingLocationFailed();
}
