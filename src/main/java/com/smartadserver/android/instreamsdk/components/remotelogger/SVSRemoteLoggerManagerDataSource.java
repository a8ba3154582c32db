package com.smartadserver.android.instreamsdk.components.remotelogger;

import com.smartadserver.android.instreamsdk.adrules.SVSAdRule;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;

/**
 * Gives an {@link SVSRemoteLoggerManager} the context of the player that its logs describe.
 */
public interface SVSRemoteLoggerManagerDataSource {

    /** @return the duration of the content (ms) */
    double getContentDuration();

    /** @return the name of the content player */
    String getPlayerName();

    /** @return the height of the ad player (px) */
    float getPlayerHeight();

    /** @return the width of the ad player (px) */
    float getPlayerWidth();

    /** @return the ad placement */
    SVSAdPlacement getAdPlacement();

    /** @return the position of the content (ms), -1 if unknown */
    double getPlayheadPosition();

    /** @return the type of the current ad break */
    SVSAdBreakType getAdBreakType();

    /** @return the ad rule in use */
    SVSAdRule getAdRule();

    /** @return the channel of the current ad */
    SVSRemoteLogger.ChannelType getChannelType();

    /** @return the configuration of the ad player */
    SVSAdPlayerConfiguration getAdPlayerConfiguration();

    /** @return the ad being played */
    SVSAdObject getAdObject();
}
