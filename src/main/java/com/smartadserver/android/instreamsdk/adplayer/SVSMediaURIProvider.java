package com.smartadserver.android.instreamsdk.adplayer;

import android.net.Uri;

/**
 * Provides the {@link Uri} to play for an ad media file, for instance a local copy of it (offline mode).
 */
public interface SVSMediaURIProvider {

    /**
     * @param mediaUrl the URL of the media file of the ad
     * @return the URI to play instead of the URL, or null to play the URL
     */
    Uri getURIForMediaUrl(String mediaUrl);
}
