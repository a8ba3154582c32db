package com.smartadserver.android.instreamsdk.model.skipstatus;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;
import com.smartadserver.android.instreamsdk.model.adobjects.media.SVSVideoMediaAdObject;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfigurationPublisherOptions;

/**
 * Whether an ad can be skipped, and after which playback time, from its trafficked skip offset and the publisher
 * skip options.
 */
public class SVSSkipStatus {

    // playback time (ms) after which the ad can be skipped, -1 if it can not be skipped
    private final long delay;

    /**
     * The publisher skip delay applies when the ad lets it (see {@link SVSAdObject#shouldUsePublisherSkipSettings()})
     * and either the publisher forces it or the ad has no skip offset of its own.
     * A VPAID ad is skippable only if the VPAID options enable skip.
     *
     * @param adObject              the ad
     * @param adPlayerConfiguration the configuration of the ad player, may be null
     */
    public SVSSkipStatus(@NonNull SVSAdObject adObject, @Nullable SVSAdPlayerConfiguration adPlayerConfiguration) {
        // A negative value means the ad has no skip offset of its own.
        long skipDelay = adObject.getTraffickedSkippableTime();

        if (adPlayerConfiguration != null) {
            SVSAdPlayerConfigurationPublisherOptions publisherOptions = adPlayerConfiguration.getPublisherOptions();
            // Example: trafficked 5000 and publisher 3000 keeps 5000, unless the publisher delay
            // is forced. A trafficked -1 takes 3000. A negative publisher delay never applies.
            if (adObject.shouldUsePublisherSkipSettings() && publisherOptions.getSkipDelay() >= 0
                    && (publisherOptions.isForceSkipDelay() || skipDelay < 0)) {
                skipDelay = publisherOptions.getSkipDelay();
            }

            // This runs after the publisher step, so it overrides any delay. Without a
            // configuration, the trafficked delay stands, even for VPAID.
            if (adObject.getVideoMedia().getType() == SVSVideoMediaAdObject.MediaType.VPAID && !adPlayerConfiguration.getVPAIDOptions().isEnableSkip()) {
                skipDelay = -1;
            }
        }

        this.delay = skipDelay;
    }

    /**
     * @return true if the ad can be skipped
     */
    public boolean isSkippable() {
        // A delay of 0 counts as skippable, which means the ad can be skipped at once.
        return delay >= 0;
    }

    /**
     * @return the playback time (ms) after which the ad can be skipped, -1 if it can not be skipped
     */
    public long getDelay() {
        return delay;
    }
}
