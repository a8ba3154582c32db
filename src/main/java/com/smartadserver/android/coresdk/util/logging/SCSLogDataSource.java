package com.smartadserver.android.coresdk.util.logging;

import androidx.annotation.NonNull;

/**
 * Tells a {@link SCSLog} which levels of messages it may write.
 */
public interface SCSLogDataSource {

    /**
     * @param level the level of a message about to be logged
     * @return true if messages of this level must be written
     */
    boolean isLogEnabled(@NonNull SCSLog.Level level);
}
