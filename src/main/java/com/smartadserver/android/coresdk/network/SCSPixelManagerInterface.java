package com.smartadserver.android.coresdk.network;

/**
 * Interface used to call pixel URLs with the SCSPixelManager. Concrete implementations might add more public methods.
 */

public interface SCSPixelManagerInterface {

    /**
     * Will call a pixel URL (may be deferred).
     * @param aPixelUrl   if if this result is null it won't be called.
     * @param mayBeCalled if it can be called later (for example when reconnected).
     */
    void callPixel(String aPixelUrl, boolean mayBeCalled);

}
