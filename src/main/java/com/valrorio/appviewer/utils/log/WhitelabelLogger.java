package com.valrorio.appviewer.utils.log;

import com.valrorio.meridian.log.MeridianLogger;

/**
 * The app's logger. Messages are format strings; a trailing Throwable argument is logged with its
 * stack trace. A logger with a feature prefixes its messages with it.
 */
public class WhitelabelLogger {
    public enum Feature { UI }

    private final MeridianLogger logger;
    private final String prefix;

    private WhitelabelLogger(MeridianLogger logger, String prefix) {
        this.logger = logger;
        this.prefix = prefix;
    }

    public static WhitelabelLogger getLogger(String tag) {
        // A plain logger has an empty prefix, so messages pass through unchanged.
        return new WhitelabelLogger(MeridianLogger.forTag(tag), "");
    }

    public static WhitelabelLogger forTag(String tag) {
        // The same as getLogger.
        return getLogger(tag);
    }

    public WhitelabelLogger withFeature(Feature feature) {
        // This shares the underlying logger. Feature UI gives the prefix "[UI] ". A second
        // withFeature replaces the prefix rather than adding to it.
        return new WhitelabelLogger(logger, "[" + feature + "] ");
    }

    public void debug(String message, Object... args) {
        logger.d(prefix + message, args);
    }

    public void info(String message, Object... args) {
        logger.i(prefix + message, args);
    }

    public void warn(String message, Object... args) {
        logger.w(prefix + message, args);
    }

    public void error(String message, Object... args) {
        logger.e(prefix + message, args);
    }
}
