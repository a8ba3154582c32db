package com.smartadserver.android.coresdk.components.remotelogger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;

import java.util.List;

/**
 * Remote logger public interface.
 */
public interface SCSRemoteLoggerInterface {

    /**
     * Generate a SCSRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    @Nullable
    SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level);

    /**
     * Generate a SCSRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @param eventType (optional) free event type to describe the log context and differentiate logs within a log service
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    @Nullable
    SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level, @Nullable String eventType);

    /**
     * Generate a SCSRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @param eventType (optional) free event type to describe the log context and differentiate logs within a log service
     * @param description (optional) string description of the log content
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level, @Nullable String eventType, @Nullable String description);

    /**
     * Generate a SCSLRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @param eventType  (optional) free event type to describe the log context and differentiate logs within a log service
     * @param description (optional) string description of the log content
     * @param errorNodes (optional) List of custom SCSLogErrorNode nodes describing errors
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    @Nullable
    SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level, @Nullable String eventType, @Nullable String description, @Nullable List<SCSLogNode> errorNodes);


    /**
     * Generate a SCSRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @param eventType  (optional) free event type to describe the log context and differentiate logs within a log service
     * @param description (optional) string description of the log content
     * @param errorType (optional) custom error node type of the main error node
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    @Deprecated
    SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level, @Nullable String eventType, @Nullable String description, @Nullable String errorType);
}
