package com.smartadserver.android.library.model;

/**
 * Enum holding the possible status of an ad.
 * <br>
 * Note that some values of this enum are not used depending on the SDK component. See the list of possible values in {@link
 * SASInterstitialManager#getAdStatus()} and {@link SASBasicInlineAdView#getAdStatus()}.
 *
 */

public enum SASAdStatus {

     /** The ad is not yet available in memory. */
     NOT_AVAILABLE,

     /**
      * The ad is currently being loaded.
      */
     LOADING,

     /**
      * The ad is ready to be shown.
      */
     READY,

     /**
      * The ad is currently being displayed.
      */
     SHOWING,


     /**
      * Ad is not "ready" anymore (the on-screen lifetime of the ad is expired or
      * closed) or it is expired.
      * <br><br> This status is only valid for interstitial ads used in multiple mode.
      */
     EXPIRED
}
