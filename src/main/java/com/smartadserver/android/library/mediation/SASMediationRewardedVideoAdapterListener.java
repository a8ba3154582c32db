package com.smartadserver.android.library.mediation;

import com.smartadserver.android.library.model.SASReward;

/**
 * Listener interface used to notify the SDK of a rewarded video loading and showing result.
 * Its method must be called by SASMediationAdapter implementations.
 * Note that implementations of this listener are constructed internally by the SDK.
 */

public interface SASMediationRewardedVideoAdapterListener extends SASMediationAdapterListener {


    /**
     * Call this method to notify the SDK that rewarded video ad has been successfully loaded during mediation process
     */
    void onRewardedVideoLoaded();

    /**
     * Call this method to notify the SDK that rewarded video ad has been successfully shown during mediation process
     */
    void onRewardedVideoShown();


    /**
     * Call this method to notify the SDK that rewarded video ad has failed to show during mediation process
     * @param reason  a String containing the reason why the content was not shown
     */
    void onRewardedVideoFailedToShow(String reason);

    /**
     * Call this method to notify the SDK that a reward has been given to the user
     * @param reward : the reward to be given
     */
    void onReward(SASReward reward);
}
