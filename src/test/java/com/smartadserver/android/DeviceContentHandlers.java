package com.smartadserver.android;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Test and run stand-in for the device's content handlers: on Android, {@code URL.getContent()} of an image gives its
 * stream (Android has no image content handler), where the desktop JVM would give an AWT image source. Installed for the
 * whole test JVM before the tests run (a surefire listener, see the pom).
 */
public final class DeviceContentHandlers extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // The JVM accepts this factory only once and throws an Error on a second call, so it is
        // set once per test run. Returning null leaves non-image types to the default handlers.
        URLConnection.setContentHandlerFactory(mimetype -> !mimetype.startsWith("image/") ? null : new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        });
    }
}
