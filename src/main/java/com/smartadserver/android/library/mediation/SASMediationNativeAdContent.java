package com.smartadserver.android.library.mediation;

import android.content.Context;
import android.view.View;

import com.smartadserver.android.library.model.SASNativeVideoAdElement;

/**
 * This interface represent an object capable of holding information about a mediated native ad.
 * It is notably used by SDK to display the 'ad choices icon' that redirects to an information page
 * for advertising platform used.
 */

public interface SASMediationNativeAdContent {

    /**
     * Returns the call to action message of the ad. This message informs the user on the action to perform when they click on the ad.
     *
     * @return the call to action message of the ad.
     */
    String getCallToAction();

    /**
     * Returns the title of the ad.
     *
     * @return the title of the ad.
     */
    String getTitle();

    /**
     * Returns the subtitle of the ad.
     *
     * @return the subtitle of the ad.
     */
    String getSubTitle();

    /**
     * Returns the body of the ad.
     *
     * @return the body of the ad.
     */
    String getBody();

    /**
     * Returns the "Sponsored" message displayed on the ad.
     *
     * @return the sponsored message.
     */
    String getSponsoredMessage();

    /**
     * Returns the cover image URL of the ad.
     *
     * @return the cover image URL of the ad.
     */
    String getCoverImageUrl();

    /**
     * Returns the cover image's width.
     *
     * @return The cover image's width.
     */
    int getCoverImageWidth();

    /**
     * Returns the cover image's height.
     *
     * @return The cover image's height.
     */
    int getCoverImageHeight();

    /**
     * Returns the icon URL of the ad.
     *
     * @return the icon URL of the ad.
     */
    String getIconUrl();

    /**
     * Returns the icon's width.
     *
     * @return The icon's width.
     */
    int getIconWidth();

    /**
     * Returns the icon's height.
     *
     * @return The icon's height.
     */
    int getIconHeight();

    /**
     * Returns the rating value of the ad.
     *
     * @return the rating value of the ad.
     */
    float getRating();

    /**
     * URL pointing to the information page for advertising platform used.
     *
     * @return the URL pointing to the information page for advertising platform used.
     */
    String getAdChoicesUrl();

    /**
     * Returns the view that displays the main content of the native ad. This view can either contain a Video or an Image.
     *
     * @param context Context from which the SDK's view was inflated.
     * @return the main content view of the native ad.
     */
    View getMediaView(Context context);

    /**
     * Returns a SASNativeVideoAdElement instance that describes the main content of the native ad (video or image).
     *
     * @return a SASNativeVideoAdElement instance that describes the main content of the native ad (video or image).
     */
    SASNativeVideoAdElement getMediaElement();

    /**
     * Must register the given view as native ad view of the SDK, record impressions and handle click events.
     * The other views are recommended to be used as clickable view. SDK's defined clickable views in XML should always be included the array of clickable views.
     *
     * @param sasAdView      The view that represents the whole SDK's native ad view.
     * @param clickableViews The clickable views of the SDK.
     */
    void registerView(View sasAdView, View[] clickableViews);

    /**
     * Must unregister the native ad view, stop recording impressions and handle click events.
     *
     * @param sasAdView The SDK's view instance that was previously registered.
     */
    void unregisterView(View sasAdView);
}
