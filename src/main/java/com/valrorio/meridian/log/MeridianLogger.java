/*
 * Loggers are immutable: forTag gives one with no feature, and andFeature returns a copy that has
 * one, leaving the original unchanged. Each level method hands its priority to log, which builds
 * the text and writes it with a single println under the tag.
 */
package com.valrorio.meridian.log;

import android.util.Log;

/**
 * Logs to logcat under a tag, prefixed by the feature. Messages are format strings; a trailing
 * Throwable argument is logged with its stack trace.
 */
public class MeridianLogger {
    public enum Feature { MAPS, DIRECTIONS, REQUESTS, ANALYTICS, CAMPAIGNS, LOCATION }

    private final String tag;
    private final Feature feature;

    private MeridianLogger(String tag, Feature feature) {
        this.tag = tag;
        this.feature = feature;
    }

    public static MeridianLogger forTag(String tag) {
        return new MeridianLogger(tag, null);
    }

    public MeridianLogger andFeature(Feature feature) {
        return new MeridianLogger(tag, feature);
    }

    public void v(String message, Object... args) {
        log(Log.VERBOSE, message, args);
    }

    public void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    private void log(int priority, String message, Object... args) {
        Throwable tr = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        // Formatting runs only when some argument besides a trailing Throwable exists, so e("50%
        // done", ex) prints the message as is. The Throwable is still passed to format, which
        // ignores extra arguments.
        String text = args.length > (tr == null ? 0 : 1) ? String.format(message, args) : message;
        if (feature != null) text = "[" + feature + "] " + text;
        // The stack trace goes after a newline in the same log entry.
        if (tr != null) text += '\n' + Log.getStackTraceString(tr);
        Log.println(priority, tag, text);
    }
}
