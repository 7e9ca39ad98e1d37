/*
 * Records labelled time splits under one title with TimingLogger, also passing each label to
 * Logb.v, and dumps them to the log.
 */
package com.obtenix.util;

import android.util.TimingLogger;

public class DebugTiming {
	private final TimingLogger _timings;

	public DebugTiming(String title) {
		_timings = new TimingLogger("bentley-time", title);
	}

	public void addSplit(String splitLabel) {
		_timings.addSplit(splitLabel);
		Logb.v(splitLabel);
	}

	public void dumpToLog() {
		_timings.addSplit(".");
		_timings.dumpToLog();
	}
}
