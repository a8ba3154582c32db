/*
 * Reports a rewarded video adapter's load success by setting the success response and waking a
 * thread waiting on this listener; the shown, failed-to-show and reward callbacks do nothing here.
 */
package com.smartadserver.android.library.mediation;

import com.smartadserver.android.library.model.SASReward;

class SASRewardedVideoAdapterListenerInternal extends SASMediationAdapterListenerInternal implements SASMediationRewardedVideoAdapterListener {


    @Override
    public void onRewardedVideoLoaded() {
        // 2: loading succeeded
        response = RESPONSE_SUCCESS;
        synchronized (this) {
            notify();
        }
    }


    @Override
    public void onRewardedVideoShown() {
    }

    @Override
    public void onRewardedVideoFailedToShow(String reason) {
    }


    @Override
    public void onReward(SASReward reward) {
    }
}
