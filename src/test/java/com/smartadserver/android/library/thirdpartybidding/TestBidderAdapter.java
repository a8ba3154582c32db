package com.smartadserver.android.library.thirdpartybidding;

import android.widget.TextView;

import com.smartadserver.android.library.mediation.SASMediationAdapterListener;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A third party bidder's adapter as an app that embeds the library writes one: it holds the bid of its own SDK and
 * renders that SDK's banner or interstitial when asked, keeping the listener so that a test plays the ad's events.
 */
public class TestBidderAdapter implements SASBannerBidderAdapter, SASInterstitialBidderAdapter {

    /** The calls the library made, in order. */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /** The listener of the ad this adapter loaded, and its banner view. */
    volatile SASMediationAdapterListener listener;
    /**
     * Kept so a test can check that this exact view was attached to the banner. Both fields are
     * written in load callbacks and read on the test thread, hence volatile.
     */
    volatile TextView bannerView;

    private final CompetitionType competitionType;
    private final RenderingType renderingType;
    private final double price;
    private final String keyword;

    TestBidderAdapter(CompetitionType competitionType, RenderingType renderingType, double price, String keyword) {
        this.competitionType = competitionType;
        this.renderingType = renderingType;
        this.price = price;
        this.keyword = keyword;
    }

    @Override public double getPrice() { return price; }
    /**
     * These fixed values are what the tests expect to find in the ad call's body and in the
     * rendered page.
     */
    @Override public String getWinningCreativeId() { return "creative-1"; }
    @Override public String getWinningSSPName() { return "TestSSP"; }
    /**
     * Under PrimarySDK rendering, a test looks for this markup in the banner's web view.
     */
    @Override public String getBidderWinningAdMarkup() { return "<div>Bidder ad</div>"; }
    @Override public String getCurrency() { return "EUR"; }
    @Override public String getDealId() { return "deal-1"; }
    @Override public CompetitionType getCompetitionType() { return competitionType; }
    @Override public String getKeyword() { return keyword; }
    @Override public RenderingType getRenderingType() { return renderingType; }
    @Override public String getAdapterName() { return "TestBidder"; }
    @Override public void primarySDKLostBidCompetition() { calls.add("lost"); }
    @Override public void primarySDKDisplayedBidderAd() { calls.add("displayed"); }
    @Override public void primarySDKClickedBidderAd() { calls.add("clicked"); }
    @Override public void primarySDKRequestedThirdPartyRendering() { calls.add("third party rendering"); }

    /**
     * Loads synchronously: onBannerLoaded is called before this method returns.
     */
    @Override
    public void loadBidderBanner(SASBannerBidderAdapterListener listener) {
        calls.add("load banner");
        // The listener is stored before the loaded callback, so it is already set when the test
        // plays clicks after the load.
        this.listener = listener;
        bannerView = new TextView(RuntimeEnvironment.getApplication());
        listener.onBannerLoaded(bannerView);
    }

    @Override
    public void loadBidderInterstitial(SASInterstitialBidderAdapterListener listener) {
        calls.add("load interstitial");
        this.listener = listener;
        listener.onInterstitialLoaded();
    }

    /**
     * The cast holds only when loadBidderInterstitial set the listener. After a banner load it
     * would throw ClassCastException.
     */
    @Override
    public void showBidderInterstitial() {
        calls.add("show interstitial");
        ((SASInterstitialBidderAdapterListener) listener).onInterstitialShown();
    }
}
