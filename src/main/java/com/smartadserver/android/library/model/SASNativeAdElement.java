package com.smartadserver.android.library.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.library.headerbidding.SASBiddingAdPrice;
import com.smartadserver.android.library.mediation.SASMediationAdContent;
import com.smartadserver.android.library.mediation.SASMediationNativeAdContent;
import com.smartadserver.android.library.ui.SASAdChoicesView;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.util.logging.SASLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A native ad received from the ad server: the texts and images the application renders itself, with its click and
 * impression tracking. Built by {@link com.smartadserver.android.library.json.SASAdElementJSONParser}.
 */
public class SASNativeAdElement implements SASAdElementInfo {

    private static final String TAG = SASNativeAdElement.class.getSimpleName();

    /**
     * Listener notified when the native ad is clicked.
     */
    public interface OnClickListener {
        /**
         * Called when the native ad is clicked.
         *
         * @param clickUrl        the click destination, null when the click was handled by a mediation SDK
         * @param nativeAdElement the clicked native ad
         */
        void onNativeAdClick(@Nullable String clickUrl, @NonNull SASNativeAdElement nativeAdElement);
    }

    /**
     * Handler of the clicks on the native ad, called before the click destination is opened.
     */
    public interface ClickHandler {
        /**
         * @param view            the clicked view, null when the click was handled by a mediation SDK
         * @param nativeAdElement the clicked native ad
         */
        void handleClick(@Nullable View view, @NonNull SASNativeAdElement nativeAdElement);
    }

    /**
     * An image of the native ad.
     */
    public static class ImageElement {

        private final String url;

        public ImageElement(@NonNull String url) {
            this.url = url;
        }

        @NonNull
        public String getUrl() {
            return url;
        }
    }

    private String title;
    private String subtitle;
    private String body;
    private String calltoAction;
    private ImageElement icon;
    private ImageElement coverImage;
    private SASNativeVideoAdElement mediaElement;
    private String clickUrl;
    /**
     * Empty rather than null, so the pixel loops in registerView and triggerClickCount run zero
     * times when the ad server sent none. Setting null here makes those loops throw
     * NullPointerException.
     */
    private String[] impressionUrls = new String[0];
    private String[] clickCountUrls = new String[0];
    private String noAdUrl;
    private String privacyUrl;
    private long inventoryId;
    private long adCallDate;
    private int networkId;
    /**
     * Stays -1 until the parser sets it, and getDebugInfo then shows -1.
     */
    private int insertionId = -1;
    private HashMap<String, Object> extraParameters = new HashMap<>();
    private String adResponseString;
    private SASMediationAdElement[] candidateMediationAds;
    private SASMediationAdElement selectedMediationAd;
    private OnClickListener onClickListener;
    private ClickHandler clickHandler;

    // Whether the impression pixels have been called
    private boolean impressionCounted;

    //region SASAdElementInfo

    @NonNull
    @Override
    public SASFormatType getFormatType() {
        return SASFormatType.NATIVE;
    }

    @NonNull
    @Override
    public HashMap<String, Object> getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(HashMap<String, Object> extraParameters) {
        this.extraParameters = extraParameters;
    }

    /**
     * @return null: native ads are not sold through header bidding.
     */
    @Nullable
    @Override
    public SASBiddingAdPrice getBiddingAdPrice() {
        return null;
    }

    @Override
    public int getInsertionId() {
        return insertionId;
    }

    public void setInsertionId(int insertionId) {
        this.insertionId = insertionId;
    }

    @Override
    public String getAdResponseString() {
        return adResponseString;
    }

    public void setAdResponseString(String adResponseString) {
        this.adResponseString = adResponseString;
    }

    @Nullable
    @Override
    public SASMediationAdElement getSelectedMediationAd() {
        return selectedMediationAd;
    }

    public void setSelectedMediationAd(SASMediationAdElement selectedMediationAd) {
        this.selectedMediationAd = selectedMediationAd;
    }

    /**
     * @return the native ad content of the selected mediation ad, whose values this ad gives; null if none.
     */
    @Nullable
    public SASMediationNativeAdContent getMediationNativeAdContent() {
        // Once a selected mediation ad has native content, every content getter below returns the
        // mediation value, even a null one. The fields set on this class are then never used as a
        // fallback.
        SASMediationAdContent adContent = selectedMediationAd != null ? selectedMediationAd.getMediationAdContent() : null;
        return adContent != null ? adContent.getNativeAdContent() : null;
    }

    //endregion

    //region Content

    public String getTitle() {
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        return content != null ? content.getTitle() : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        return content != null ? content.getSubTitle() : subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getBody() {
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        return content != null ? content.getBody() : body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCalltoAction() {
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        return content != null ? content.getCallToAction() : calltoAction;
    }

    public void setCalltoAction(String calltoAction) {
        this.calltoAction = calltoAction;
    }

    @Nullable
    public ImageElement getIcon() {
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        if (content != null) {
            // A new ImageElement is made on each call, so two calls never return the same
            // instance. It is null when the mediation content has no icon URL, even if an icon was
            // set here.
            return content.getIconUrl() != null ? new ImageElement(content.getIconUrl()) : null;
        }
        return icon;
    }

    public void setIcon(ImageElement icon) {
        this.icon = icon;
    }

    @Nullable
    public ImageElement getCoverImage() {
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        if (content != null) {
            // As for the icon: a new ImageElement, or null when the mediation content has no cover
            // URL.
            return content.getCoverImageUrl() != null ? new ImageElement(content.getCoverImageUrl()) : null;
        }
        return coverImage;
    }

    public void setCoverImage(ImageElement coverImage) {
        this.coverImage = coverImage;
    }

    /**
     * @return the video of the native ad, null if it has none.
     */
    @Nullable
    public SASNativeVideoAdElement getMediaElement() {
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        return content != null ? content.getMediaElement() : mediaElement;
    }

    public void setMediaElement(SASNativeVideoAdElement mediaElement) {
        this.mediaElement = mediaElement;
    }

    //endregion

    //region Delivery and tracking

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setImpressionUrls(String[] impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    public void setClickCountUrls(String[] clickCountUrls) {
        this.clickCountUrls = clickCountUrls;
    }

    /**
     * @return the pixel to call when no mediation ad could be loaded for this native ad.
     */
    @Nullable
    public String getNoAdUrl() {
        return noAdUrl;
    }

    public void setNoAdUrl(String noAdUrl) {
        this.noAdUrl = noAdUrl;
    }

    /**
     * @return the page that tells the user about this ad and the data used to choose it (ad choices), null if none.
     */
    @Nullable
    public String getPrivacyUrl() {
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        return content != null ? content.getAdChoicesUrl() : privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public long getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(long inventoryId) {
        this.inventoryId = inventoryId;
    }

    /**
     * @return the time (ms since epoch) at which the ad call was answered.
     */
    public long getAdCallDate() {
        return adCallDate;
    }

    public void setAdCallDate(long adCallDate) {
        this.adCallDate = adCallDate;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    /**
     * @return the mediation ads to try in order, null if this is not a mediation ad.
     */
    @Nullable
    public SASMediationAdElement[] getCandidateMediationAds() {
        return candidateMediationAds;
    }

    public void setCandidateMediationAds(SASMediationAdElement[] candidateMediationAds) {
        this.candidateMediationAds = candidateMediationAds;
    }

    //endregion

    //region Clicks and views

    @Nullable
    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(@Nullable OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Nullable
    public ClickHandler getClickHandler() {
        return clickHandler;
    }

    public void setClickHandler(@Nullable ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    /**
     * Calls the click count pixels of the ad (the selected mediation ad's when there is one).
     */
    public void triggerClickCount() {
        SCSPixelManager pixelManager = SCSPixelManager.getSharedInstance(SCSUtil.getLastKnownApplicationContext());
        // The selected mediation ad's single click count pixel replaces the ad server's
        // clickCountUrls, which are then not called.
        if (selectedMediationAd != null) {
            pixelManager.callPixel(selectedMediationAd.getClickCountUrl(), true);
            return;
        }
        for (String url : clickCountUrls) {
            pixelManager.callPixel(url, true);
        }
    }

    /**
     * Binds the native ad to the view that renders it: the impression pixels are called (once per ad) and a click on
     * the view or on its clickable views (a call to action button, say) counts the click, notifies the click handler
     * and listener, and opens the click URL. A mediation ad's content is given the view and its clickable views, and
     * handles their clicks.
     *
     * @param view the view rendering the native ad
     */
    public void registerView(@NonNull View view) {
        final Context context = view.getContext();
        // The flag is set before the pixels are called and is never reset, not even by
        // unregisterView. Registering again (a recycled list row, say) therefore counts no second
        // impression.
        if (!impressionCounted) {
            impressionCounted = true;
            SCSPixelManager pixelManager = SCSPixelManager.getSharedInstance(context.getApplicationContext());
            // A mediation ad's one impression pixel replaces impressionUrls.
            String[] pixels = selectedMediationAd != null ? new String[]{selectedMediationAd.getImpressionUrl()} : impressionUrls;
            for (String url : pixels) {
                pixelManager.callPixel(url, true);
            }
        }
        // Collected before the mediation branch, because the mediation content needs the clickable
        // views too.
        List<View> clickableViews = getClickableViews(view, new ArrayList<View>());
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        // With mediation content no click listener is set here, so the click count, clickHandler
        // and onClickListener are not wired by this method.
        if (content != null) {
            content.registerView(view, clickableViews.toArray(new View[0]));
            return;
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // The click is counted and the handler and listener are told before the click URL
                // is opened.
                triggerClickCount();
                if (clickHandler != null) {
                    clickHandler.handleClick(clickedView, SASNativeAdElement.this);
                }
                if (onClickListener != null) {
                    onClickListener.onNativeAdClick(clickUrl, SASNativeAdElement.this);
                }
                // A null or empty click URL still counts the click and notifies, but opens
                // nothing.
                if (clickUrl != null && clickUrl.length() > 0) {
                    SASLog.getSharedInstance().logDebug(TAG, "Opening click URL " + clickUrl);
                    // The view's context need not be an Activity, and starting an activity from
                    // any other context requires FLAG_ACTIVITY_NEW_TASK.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        };
        // One listener instance serves the root view and every collected clickable view.
        // setOnClickListener also makes the root clickable, which unregisterView undoes.
        view.setOnClickListener(clickListener);
        for (View clickableView : clickableViews) {
            clickableView.setOnClickListener(clickListener);
        }
    }

    /**
     * Adds the clickable views inside a view to a list, but for the ad choices icon and the ad views (a media view),
     * which handle their own clicks.
     *
     * @return the list
     */
    private static List<View> getClickableViews(View view, List<View> clickableViews) {
        // A SASAdView, as root or child, is never searched into. A clickable child is kept and its
        // own children are not searched. A non-clickable child, or a clickable ad choices view, is
        // searched for clickable views inside it.
        if (view instanceof ViewGroup && !(view instanceof SASAdView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.isClickable() && !(child instanceof SASAdChoicesView) && !(child instanceof SASAdView)) {
                    clickableViews.add(child);
                } else {
                    getClickableViews(child, clickableViews);
                }
            }
        }
        return clickableViews;
    }

    /**
     * Unbinds the native ad from a view given to {@link #registerView(View)}.
     *
     * @param view the view that rendered the native ad
     */
    public void unregisterView(@NonNull View view) {
        SASMediationNativeAdContent content = getMediationNativeAdContent();
        if (content != null) {
            content.unregisterView(view);
            return;
        }
        // The views are found again by isClickable, so a view whose clickable state changed since
        // registerView changes which listeners are cleared.
        for (View clickableView : getClickableViews(view, new ArrayList<View>())) {
            clickableView.setOnClickListener(null);
        }
        // setOnClickListener(null) leaves a view clickable, so the root is made non-clickable
        // here. Clickable children keep their flag.
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    //endregion

    /**
     * @return a one-line description of this ad, for debugging.
     */
    @NonNull
    public String getDebugInfo() {
        // This reads the fields, not the mediation content, so title and media are the ad server's
        // even when a mediation ad is selected.
        return "insertionId: " + insertionId + ", format: NATIVE, title: " + title
                + (mediaElement != null ? ", media: " + mediaElement.getVideoUrl() : "")
                + (candidateMediationAds != null ? ", mediation candidates: " + candidateMediationAds.length : "");
    }
}
