package com.smartadserver.android.coresdk.components.remotelogger;

/**
 * A remote log entry. Minimal version: only its level enum, which SCSConstants needs.
 */
public class SCSRemoteLog {

    /**
     * Levels of remote logs.
     */
    public enum LogLevel {
        NONE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }
}
