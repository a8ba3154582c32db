package com.smartadserver.android.coresdk.util.logging;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Logger of the SDKs: writes messages to the Android log when its {@link SCSLogDataSource} enables their level.
 * The libraries subclass it with their own tag and data source (their configuration).
 */
public class SCSLog {

    /**
     * Levels of the log messages.
     */
    public enum Level {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    // Tag of the messages logged without one
    private static final String DEFAULT_TAG = "SCSLog";

    // Unique shared instance, logging every level
    private static SCSLog sharedInstance;

    // The tag of the messages logged without one
    @NonNull
    private final String tag;

    // The source deciding which levels are logged, every level when null
    @Nullable
    private final SCSLogDataSource dataSource;

    /**
     * @return the unique shared instance of the core logger
     */
    @NonNull
    public static synchronized SCSLog getSharedInstance() {
        if (sharedInstance == null) {
            // The shared instance has no data source, so it logs every level under the default
            // tag.
            sharedInstance = new SCSLog(DEFAULT_TAG, null);
        }
        return sharedInstance;
    }

    /**
     * Creates a logger.
     *
     * @param tag        the tag of the messages logged without one
     * @param dataSource the source deciding which levels are logged, every level when null
     */
    protected SCSLog(@NonNull String tag, @Nullable SCSLogDataSource dataSource) {
        // This tag serves logInfo, logWarning and logError; logDebug takes its own.
        this.tag = tag;
        this.dataSource = dataSource;
    }

    private boolean isEnabled(@NonNull Level level) {
        // The data source is asked on every message, so a change in its settings applies to the
        // next message.
        return dataSource == null || dataSource.isLogEnabled(level);
    }

    /**
     * Logs a debug message under the given tag.
     */
    public void logDebug(@NonNull String tag, @NonNull String message) {
        // The tag is the caller's, not the logger's.
        if (isEnabled(Level.DEBUG)) {
            Log.d(tag, message);
        }
    }

    /**
     * Logs an information message.
     */
    public void logInfo(@NonNull String message) {
        if (isEnabled(Level.INFO)) {
            Log.i(tag, message);
        }
    }

    /**
     * Logs a warning message.
     */
    public void logWarning(@NonNull String message) {
        if (isEnabled(Level.WARNING)) {
            Log.w(tag, message);
        }
    }

    /**
     * Logs an error message.
     */
    public void logError(@NonNull String message) {
        if (isEnabled(Level.ERROR)) {
            Log.e(tag, message);
        }
    }
}
