package com.smartadserver.android.library.mediation;

/**
 * The interface for all mediation adapter
 */

public interface SASMediationAdapter {



    /**
     * The key used to provide the height of the space reserved in the UI for the ad
     */
    public static final String AD_VIEW_HEIGHT_KEY = "adViewHeight";

    /**
     * The key used to provide the width of the space reserved in the UI for the ad
     */
    public static final String AD_VIEW_WIDTH_KEY = "adViewWidth";

    /**
     * The key used to provide gdprapplies information if needed
     */
    public static final String GDPR_APPLIES_KEY = "gdprapplies";

    /**
     * The key used to provide gdprconsent information if needed
     */
    public static final String GDPR_CONSENT_KEY = "gdprconsent";


    /**
     * The key used to provide mediation extra parameters information if needed
     */
    public static final String MEDIATION_EXTRA_PARAMETERS_KEY = "mediationExtraParameters";


    /**
     * Destroy the mediation SDK ad instance used by the adapter
     */
    public void onDestroy();
}
