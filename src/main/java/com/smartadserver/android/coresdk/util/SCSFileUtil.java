package com.smartadserver.android.coresdk.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.util.logging.SCSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * File utilities.
 */
public class SCSFileUtil {

    private static final String TAG = SCSFileUtil.class.getSimpleName();

    /**
     * Reads the content of a file, local or remote. Blocking: not to be called on the main thread.
     *
     * @param url the URL of the file
     * @return the content, as UTF-8 text, or null if it could not be read
     */
    @Nullable
    public static String getFileContentsFromURL(@NonNull URL url) {
        // openStream reads any URL scheme the platform supports. The stream is closed on every
        // path.
        try (InputStream inputStream = url.openStream()) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            // Decoding once at the end keeps a multi-byte UTF-8 character whole even when it was
            // split across two reads.
            return new String(content.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SCSLog.getSharedInstance().logDebug(TAG, "Can not read file at " + url + ": " + e.getMessage());
            // Any read error gives null instead of partial content.
            return null;
        }
    }
}
