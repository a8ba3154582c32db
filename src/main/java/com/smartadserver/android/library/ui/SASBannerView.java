package com.smartadserver.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.smartadserver.android.coresdk.components.openmeasurement.SCSOpenMeasurementManager;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASFormatType;

/**
 * <code>SASBannerView</code> is a <code>View</code> that display a specific type of Ad: banners.
 * It supports all the features of a basic <code>SASAdView</code>.
 *
 */
public class SASBannerView extends SASAdView {
    private static final String TAG = SASBannerView.class.getSimpleName();

    /**
     * Integer.MAX_VALUE is reserved as a marker, so it cannot also be used as a real pixel margin
     * or offset.
     */
    public static final int SAS_PARALLAX_AUTOMATIC_OFFSET = Integer.MAX_VALUE;

    //
    //----------------------------------------------------------------
    // Listener interface
    //----------------------------------------------------------------
    //
    /**
     * Interface of SASBanner events listener.
     */
    public interface BannerListener {
        /**
         * Called when banner ad has been loaded.
         *
         * @param view The banner that has received an ad.
         * @param adElement the loaded ad.
         */
        void onBannerAdLoaded(SASBannerView view, SASAdElement adElement);

        /**
         * Called when banner ad failed to load.
         *
         * @param view The banner that has failed to receive an ad.
         * @param e The exception reporting a non loading ad (may contain a wrapped exception).
         */
        void onBannerAdFailedToLoad(SASBannerView view, Exception e);


        /**
         * Called when the resizing process has ended.
         *
         * @param view The Banner.
         */
        void onBannerAdResized(SASBannerView view);

        /**
         * Called when banner is expanded.
         *
         * @param view The banner that has been expanded.
         */
        void onBannerAdExpanded(SASBannerView view);

        /**
         * Called when banner is collapsed.
         *
         * @param view The banner that has been collapsed.
         */
        void onBannerAdCollapsed(SASBannerView view);

        /**
         * Called when banner is closed.
         *
         * @param view The banner that has been closed.
         */
        void onBannerAdClosed(SASBannerView view);

        /**
         * Called when banner is clicked.
         *
         * @param view The banner that has been clicked.
         */
        void onBannerAdClicked(SASBannerView view);


        /**
         * Called when a rich media video has received an event.
         *
         * @param view The banner which triggered the event.
         * @param videoEvent The video event.
         */
        void onBannerAdVideoEvent(SASBannerView view, int videoEvent);

    }

    //
    //----------------------------------------------------------------
    // private members.
    //----------------------------------------------------------------
    //
    // external listener notified of the banner events
    private BannerListener bannerListener;


    //
    //----------------------------------------------------------------
    // Getter / setter for external listener
    //----------------------------------------------------------------
    //

    /**
     * Gets the banner listener.
     *
     * @return The banner listener.
     */
    public BannerListener getBannerListener() {
        return bannerListener;
    }

    /**
     * Sets the banner listener.
     *
     * @param bannerListener The banner listener.
     */
    public synchronized void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    //
    //----------------------------------------------------------------
    // View Constructor
    //----------------------------------------------------------------
    //

    /**
     * Creates an instance of a <code>SASBannerView</code>.
     *
     * @param context The context that will host this view.
     */
    public SASBannerView(Context context) {
        super(context);
        init();
    }

    /**
     * Creates an instance of a <code>SASBannerView</code>.
     * This constructor allows declaring the <code>SASBannerView</code> in an XML layout file.
     *
     * @param context The context that hosts this view.
     * @param attrs The <code>AttributeSet</code>  containing the attributes given to this view in the XML declaration.
     */
    public SASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

  /**
   * Called from every constructor, so XML-inflated and code-created banners get the same load and
   * state handling.
   */
  private void init() {
    // Load results are relayed to the banner listener through this handler; a null listener simply
    // drops them.
    proxyAdResponseHandler = new AdResponseHandler() {
      @Override
      public void adLoadingCompleted(SASAdElement adElement) {
        // Listener calls hold the view's monitor, the same lock setBannerListener takes, so the
        // listener cannot be swapped between the null check and the call.
        synchronized (SASBannerView.this) {
          if (bannerListener != null) {
            bannerListener.onBannerAdLoaded(SASBannerView.this, adElement);
          }
        }
      }

      @Override
      public void adLoadingFailed(Exception e) {
        synchronized (SASBannerView.this) {
          if (bannerListener != null) {
            bannerListener.onBannerAdFailedToLoad(SASBannerView.this, e);
          }
        }
      }
    };

    // add an internal state change listener to propagate Ad state change events to the banner's rich media listener.
    addStateChangeListener(new OnStateChangeListener() {
      // members for internal state tracking
      private boolean isExpanded = false;

      @Override
      public void onStateChanged(SASAdView.StateChangeEvent e) {
        // The expanded flag and listener are read under the view's lock, so state changes from
        // different threads are handled one at a time.
        synchronized (SASBannerView.this) {

          // The session is looked up on every state change rather than cached, so it reflects
          // whatever view is currently being measured; it may be null, hence the checks below.
          SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance().getSession(getMeasuredAdView());

          // Event types with no case here are ignored.
          switch (e.getType()) {
            case SASAdView.StateChangeEvent.COLLAPSED: // collapsed
              // Collapsed events also arrive when the ad was never expanded; only a real
              // expanded-to-collapsed transition ends full screen and notifies the listener, so a
              // collapse never fires without a prior expand.
              if (isExpanded) {
                // Expanded to collapsed
                if (session != null) {
                  session.onVideoFullScreen(false);
                }
                if (bannerListener != null) {
                  bannerListener.onBannerAdCollapsed(SASBannerView.this);
                }
              }
              // Collapsed to collapsed ==> nothing
              isExpanded = false;
              break;
            case SASAdView.StateChangeEvent.EXPANDED: // expanded
              // Set before notifying, so a collapse raised from inside the listener callback is
              // still seen as leaving the expanded state.
              isExpanded = true;

              if (session != null) {
                session.onVideoFullScreen(true);
              }

              if (bannerListener != null) {
                bannerListener.onBannerAdExpanded(SASBannerView.this);
              }
              break;
            case SASAdView.StateChangeEvent.CLOSED: // closed
              if (bannerListener != null) {
                bannerListener.onBannerAdClosed(SASBannerView.this);
              }
              break;
            case SASAdView.StateChangeEvent.RESIZED: // resized
              if (bannerListener != null) {
                bannerListener.onBannerAdResized(SASBannerView.this);
              }
              break;
          }
        }
      }
    });
  }

    //
    //----------------------------------------------------------------
    // SASAdView overrides for specific Banner tracking
    //----------------------------------------------------------------
    //

    /*
     * (non-Javadoc)
     * @see com.smartadserver.android.library.ui.SASAdView#markAdOpened()
     */
    @Override
    public synchronized void markAdOpened() {
        super.markAdOpened();

        // fire the click event on the listener of the Banner
        if (this.bannerListener != null) {
            this.bannerListener.onBannerAdClicked(this);
        }
    }

    /**
     * Sets the auto ad refresh interval, in seconds.
     *
     * @param interval The Ad refresh interval, in seconds.
     */
    public void setRefreshInterval(int interval) {
        setRefreshIntervalImpl(interval);
    }


    @Override
    public void installLoaderView(final View loaderView) {
        // A null loader view is ignored instead of being posted.
        if (loaderView != null) {
            // Adding children must happen on the UI thread, while callers may be on a background
            // loader thread.
            executeOnUIThread(new Runnable() {
                @Override
                public void run() {
                    addView(loaderView);
                }
            });
        }
    }

    @Override
    public void removeLoaderView(final View loaderView) {
        if (loaderView != null) {
            executeOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The removal is posted to the UI thread, so by then the view may already be
                    // gone; the check keeps a second removal harmless.
                    if (indexOfChild(loaderView) > -1) {
                        removeView(loaderView);
                    }
                }
            });
        }
    }

    /**
     * (Overrides SASAdView)  Sets the "top margin" to apply to parallax ads on this <code>SASBannerView</code>.
     *
     * SASAdView public override of method, allowing using "automatic" value for this kind of view.
     *
     * @param parallaxMarginTop The "top margin". Use SAS_PARALLAX_AUTOMATIC_OFFSET to ask parallax offset to be the <code>SASBannerView</code>'s top position on screen.
     */
    @Override
    public void setParallaxMarginTop(int parallaxMarginTop) {
        super.setParallaxMarginTop(parallaxMarginTop);
    }

    /**
     * (Overrides SASAdView)  Sets the "bottom margin" to apply to parallax ads on this <code>SASBannerView</code>.
     *
     * SASAdView public override of method, allowing using "automatic" value for this kind of view.
     *
     * @param parallaxMarginBottom The "bottom margin". Use SAS_PARALLAX_AUTOMATIC_OFFSET to ask parallax offset to be the <code>SASBannerView</code>'s bottom position on screen.
     */
    @Override
    public void setParallaxMarginBottom(int parallaxMarginBottom) {
        super.setParallaxMarginBottom(parallaxMarginBottom);
    }

    /* (Overrides SASAdView)
     * @see com.smartadserver.android.library.ui.SASAdView#fireVideoEvent(int)
     */
    @Override
    public synchronized void fireVideoEvent(int videoEvent) {
        super.fireVideoEvent(videoEvent);

        // dispatch video event to listener
        if (this.bannerListener != null) {
            this.bannerListener.onBannerAdVideoEvent(this, videoEvent);
        }
    }

    @Override
    public SASFormatType getExpectedFormatType() {
        return SASFormatType.BANNER;
    }

    /**
     * (Overrides SASAdView)  Sets the parallax offset for this <code>SASBannerView</code>.
     *
     * SASAdView public override of method, allowing using "automatic" value for this kind of view.
     *
     * @param parallaxOffset The parallax offset.
     */
    @Override
    public void setParallaxOffset(int parallaxOffset) {
        super.setParallaxOffset(parallaxOffset);
    }
}
