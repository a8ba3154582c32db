package com.smartadserver.android.library.mediation;

import android.content.Context;

import java.util.Map;

/**
 * This interface represents an adapter that's used to perform calls to a third party ad network to fetch ads through the mediation process.
 * Implementations of this interface must all have public empty constructor.
 */

public interface SASMediationRewardedVideoAdapter extends SASMediationAdapter {


    /**
     * This method is called by the SDK to request rewarded video in a mediation context.
     * @param context               : an Android context.
     * @param serverParametersString : a String parameter that is used to pass any additional information to the adapter implementation. Typically the content of the "serverParameter" parameter on server side.
     * @param localParameters       : the localParameters Map - the same as given while loading the ad form the SDK - used fur
     *                              any local parameter that cannot be passed through server parameter (user location for instance).
     * @param listener               : the listener that is used to notify the loading result to the SDK.
     */
    void requestRewardedVideoAd(Context context, String serverParametersString, Map<String, Object> localParameters, SASMediationRewardedVideoAdapterListener listener);

    /**
     * Shows the rewarded video that was loaded during mediation process.
     */
    void showRewardedVideoAd() throws Exception;
}
