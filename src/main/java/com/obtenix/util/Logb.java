package com.obtenix.util;

import android.util.Log;

import java.util.Locale;

/**
 * A drop-in replacement for native Android Log class, with added flexibility.<br>
 * - Set application-wide log-level to filter any logs below a certain minimum.
 * If not set, will use default level of Log.INFO. At Log.DEBUG or below, file:line of the caller is used as tag.<br>
 * - Set a log "tag" for the whole application, instead of using a new tag for each and every log statement.
 * If not set, will use default of "bentley".<br>
 * - Optional "Logb.d.format(format,args...)" to write format log message.
 */
public final class Logb{

private Logb(){}

/**
 * Messages below this level are dropped. At DEBUG or lower, the tag and message also gain caller
 * and thread details.
 */
private static int _minimumLogLevel = Log.INFO;
private static String _applicationTag = "bentley";

/**
 * Call to override program-wide log level and tag<br>
 * - default log level Log.INFO<br>
 * - default global tag "bentley"<br>
 * e.g. Logb.setSettings(Log.DEBUG, "BestApp")
 * @param minLogLevel Only messages above or equal to this level should be emitted
 */
public static void setSettings(final int minLogLevel, final String applicationTag){
	_minimumLogLevel = minLogLevel;
	_applicationTag = applicationTag;
}

/** For Log.DEBUG, prepend thread name. Else no modification. */
public static String msg(String msg){
	// On thread "main", "loaded" becomes "[~main] loaded".
	return (_minimumLogLevel<=Log.DEBUG) ? String.format(Locale.US, "[~%1$s] %2$s", Thread.currentThread().getName(), msg) : msg;
}

/** For Log.DEBUG, show file:line of the caller. Else use program-wide tag. */
public static String tag(){
	if (_minimumLogLevel>Log.DEBUG)
		return _applicationTag;
	// Index 4 assumes exactly one Logb method sits between the calling code and tag(). An added
	// helper layer would report the helper's line instead.
	StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
	// For example "MainActivity.java:42".
	return String.format(Locale.US, "%1$s:%2$d", caller.getFileName(), caller.getLineNumber());
}

/**
 * Each method returns Log.println's result, or 0 when the level is filtered out.
 */
public static int v(String msg) { return (_minimumLogLevel>Log.VERBOSE) ? 0 : Log.println(Log.VERBOSE, tag(), msg(msg)); }
public static int d(String msg) { return (_minimumLogLevel>Log.DEBUG) ? 0 : Log.println(Log.DEBUG, tag(), msg(msg)); }
public static int i(String msg) { return (_minimumLogLevel>Log.INFO) ? 0 : Log.println(Log.INFO, tag(), msg(msg)); }

public static int w(String msg) { return (_minimumLogLevel>Log.WARN) ? 0 : Log.println(Log.WARN, tag(), msg(msg)); }
/**
 * The class name becomes the message, and the throwable's stack trace is appended.
 */
public static int w(Class<?> callingClass, Throwable e) { return (_minimumLogLevel>Log.WARN) ? 0 : Log.w(tag(), msg(callingClass.getName()), e); }
public static int w(String msg, Throwable e) { return (_minimumLogLevel>Log.WARN) ? 0 : Log.w(tag(), msg(msg), e); }

public static int e(String msg) { return (_minimumLogLevel>Log.ERROR) ? 0 : Log.println(Log.ERROR, tag(), msg(msg)); }
public static int e(Class<?> callingClass, Throwable e) { return (_minimumLogLevel>Log.ERROR) ? 0 : Log.e(tag(), msg(callingClass.getName()), e); }
public static int e(String msg, Throwable e) { return (_minimumLogLevel>Log.ERROR) ? 0 : Log.e(tag(), msg(msg), e); }

/**
 * These fields share names with the methods above. Java keeps the two apart, so both Logb.d("x")
 * and Logb.d.format(...) compile.
 */
public static final LogWriter v = new LogWriter(Log.VERBOSE);
public static final LogWriter d = new LogWriter(Log.DEBUG);
public static final LogWriter i = new LogWriter(Log.INFO);
public static final LogWriter w = new LogWriter(Log.WARN);
public static final LogWriter e = new LogWriter(Log.ERROR);

public static final class LogWriter {

  private final int _level;

  public LogWriter(final int level) {
    _level = level;
  }

  public int format(final String format, final Object... args) {
    // With no args the format string is logged verbatim, so a '%' in it needs no escaping.
    return (_minimumLogLevel > _level) ? 0 : Log.println(_level, tag(), msg((args.length > 0) ? String.format(format, args) : format));
  }

  public int concat(final Object... args) {
    // The level is checked before concatenating, so dropped messages cost no string building. A
    // null arg throws NullPointerException.
    if (_minimumLogLevel > _level) return 0;
    String msg = "";
    for (Object arg : args)
      msg += arg.toString();
    return Log.println(_level, tag(), msg(msg));
  }
}

} // class
