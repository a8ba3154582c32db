package com.smartadserver.android.coresdk.components.viewabilitymanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.coresdk.util.SCSUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class used to monitor the viewability of a view.
 * The viewability is updated every 250ms through a timer. Once the viewability is started, it should be stopped when the managed view goes offscreen.
 * Viewability related listeners are always triggered on the main thread.
 */
public class SCSViewabilityManager implements SCSViewabilityManagerInterface {

    /** Interval, in milliseconds, after which the viewability status is recalculated */
    public static final int TIMER_INTERVAL_MS = 250;

    private static final String TAG = SCSViewabilityManager.class.getSimpleName();

    // Main view to check.
    private View view;
    // Reference view for viewability calculation (representing the global visible bounds).
    private View referenceView;
    // Listener for the viewability changes
    private SCSViewabilityManagerListener listener;

    // last calculated viewability status. Used to trigger viewability change events.
    private SCSViewabilityStatus lastViewabilityStatus;
    // Timer used to calculate the viewability periodically.
    private Timer timer;


    /**
     * Constructor
     * @param view the view used for viewability calculation.
     * @param referenceView the view used as the global visible bounds for viewability calculations.
     * @param listener the listener that will be notified on viewability changes.
     */
    public SCSViewabilityManager(final View view,
                                 final View referenceView,
                                 final SCSViewabilityManagerListener listener) {
        this.view = view;
        this.referenceView = referenceView;
        this.listener = listener;
    }

    /**
     * Helper method to create a new SCSViewabilityManager instance from the top-most view that contains the provided view.
     * The resulting instance will track the viewability of the provided view, using the default root view as the global visible bounds for viewability calculations.
     * @param context context from which the default root view is inferred. Scrolling views are NOT used for default root view inference.
     * @param view the view used for viewability calculation.
     * @param listener the listener that will be notified on viewability changes.
     * @return a SCSViewabilityManager instance, or null if no default reference view could be found.
     */
    public static SCSViewabilityManager fromDefaultReferenceView(final Context context,
                                                                 final View view,
                                                                 final SCSViewabilityManagerListener listener) {
        FrameLayout referenceView = SCSViewabilityManager.getDefaultReferenceView(context, view);

        if (referenceView != null) {
            return new SCSViewabilityManager(view, referenceView, listener);
        }
        else {
            return null;
        }
    }

    /**
     * Getter for the listener.
     * @return the listener that will be notified on viewability changes.
     */
    public SCSViewabilityManagerListener getListener() {
        return listener;
    }

    /**
     * Setter for the listener.
     * @param listener the listener that will be notified on viewability changes.
     */
    public void setListener(final SCSViewabilityManagerListener listener) {
        this.listener = listener;
    }


    //region SCSViewabilityManagerInterface implementation
    @Override
    public void startViewabilityTracking() {
        // Clearing the last status makes the first tick after a start report to the listener even
        // if nothing changed since an earlier tracking session.
        lastViewabilityStatus = null;
        startViewabilityTimer();
    }

    @Override
    public void stopViewabilityTracking() {
        stopViewabilityTimer();

        // trigger one last time to fire any final change of viewability
        // needs to be done on the main looper handler to guarantee that any pending recurrent timer callbacks are executed.
        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                viewabilityStatusUpdate();
            }
        });
    }

    @Override
    public SCSViewabilityStatus getViewabilityStatus() {
        Rect visibleBounds = new Rect();
        double compliantViewPercentage = 0;

        // When the view has no visible part, the percentage stays 0 and the visible bounds stay an
        // empty Rect, so the status is still well formed.
        boolean viewVisibleRectExists = view.getLocalVisibleRect(visibleBounds);

        if (viewVisibleRectExists) {
            Rect currentBounds = currentBounds();
            // Area is taken as a double so that width times height cannot overflow int; for a view
            // 300 wide and 250 high that is 75000.
            double boundsSurface = Math.abs((((double) currentBounds.width()) * currentBounds.height()));
            double visibleSurface = Math.abs(((double) visibleBounds.width()) * visibleBounds.height());
            // If the computed bounds have zero width or height this divides by zero and gives
            // Infinity or NaN; a view 300x250 that shows 300x125 gives 0.5.
            compliantViewPercentage = visibleSurface / boundsSurface;
        }

        boolean isViewable = isViewable(compliantViewPercentage);

        return new SCSViewabilityStatus(isViewable, compliantViewPercentage, visibleBounds);
    }
    //endregion

    /**
     * Checks if the view should be considered as viewable or not.
     * @param compliantViewPercentage : the surface of the view that is displayed in the global visible bounds.
     * @return true if the view should be considered as viewable, false otherwise.
     */
    boolean isViewable(final double compliantViewPercentage) {
        // The percentage argument is not used here: viewability depends only on visibility, alpha
        // and window visibility.
        boolean isViewable = isViewAndHierarchyViewable(view);
        isViewable = isViewable && (view.getWindowVisibility() == View.VISIBLE);
        return isViewable;
    }


    /**
     * Check if a view and all its hierarchy are visible, by calling isIndividualViewViewable on the current view and its ancestors
     * @param view the view to test
     * @return true if the view, its parent and all its ancestors are visible.
     */
    private boolean isViewAndHierarchyViewable(final View view) {
        View currentView = view;
        boolean isViewAndHierarchyViewable = false;

        // Climbs from the view through each View parent and stops at the first hidden or fully
        // transparent one; a parent that is not a View, such as the view root, ends the walk.
        do {
            isViewAndHierarchyViewable = isIndividualViewViewable(currentView);

            if (isViewAndHierarchyViewable && currentView.getParent() instanceof View) {
                currentView = (View) currentView.getParent();
            }
            else {
                currentView = null;
            }
        } while (currentView != null && isViewAndHierarchyViewable);

        return isViewAndHierarchyViewable;
    }

    /**
     * Check if an individual view can be displayed or not based on its visibility and alpha properties.
     * @param view the view to test
     * @return true if the view is visible and its alpha is > 0.
     */
    private boolean isIndividualViewViewable(final View view) {
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0.0f;
    }

    /**
     * Calculates the view bounds relative to the reference view frame.
     * The view bounds are corrected to account for eventual parents positions (scroll views, paddings, ...)
     * @return the current bounds of the view relative to the reference view.
     */
    private Rect currentBounds() {
        Rect rect = new Rect();

        int paddingTop = view.getPaddingTop();

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);

        Rect referenceViewRect = referenceViewRect();

        int x = loc[0] - referenceViewRect.left;
        // The top padding moves the top edge down and is taken off the height, so only the padded
        // content area counts; a view at y 500 with padding 20 under a reference top of 100 starts
        // at 420.
        int y = loc[1] - referenceViewRect.top + paddingTop;
        rect.set(x, y, x + view.getWidth(), y + view.getHeight() - paddingTop);

        return rect;
    }

    /**
     * Convenience method to return the reference view frame, corrected to take paddings into account.
     * @return the reference view frame, corrected to take paddings into account.
     */
    private Rect referenceViewRect() {
        Rect rect = new Rect();
        referenceView.getGlobalVisibleRect(rect);
        // Width and height come from the view itself rather than its clipped visible rect, so a
        // partly off-screen reference view keeps its full size from its visible origin.
        rect.right = rect.left + referenceView.getWidth();
        rect.bottom = rect.top + referenceView.getHeight();
        /* Adjust the rect to account for the view padding */
        rect.top += referenceView.getPaddingTop();
        rect.bottom -= referenceView.getPaddingBottom();
        rect.left += referenceView.getPaddingLeft();
        rect.right -= referenceView.getPaddingRight();

        return rect;
    }

    /**
     * Creates the timer used to recalculate the viewability of the view for the provided interval, in milliseconds.
     */
    private void startViewabilityTimer() {
        // A second start while the timer runs schedules nothing new, so there is only ever one
        // timer per manager.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // triggers the viewability checking on the main thread regardless of the timer thread.
                    SCSUtil.getMainLooperHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            viewabilityStatusUpdate();
                        }
                    });
                }
            }, 0, TIMER_INTERVAL_MS);
        }
    }

    /**
     * Stop the current timer (if any, this does nothing if the timer is null)
     */
    private void stopViewabilityTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Calculates the current viewability of the view. If the viewability status is different from the last reported status (or the last report was never done),
     * then any listener will be notified of the viewability change.
     */
    private void viewabilityStatusUpdate() {
        SCSViewabilityStatus currentViewabilityStatus = getViewabilityStatus();

        // Equality covers the flag, the exact percentage and the bounds, so any pixel of scrolling
        // fires the listener once.
        if (lastViewabilityStatus == null || !currentViewabilityStatus.equals(lastViewabilityStatus)) {
            if (listener != null) {
                listener.onViewabilityStatusChange(currentViewabilityStatus);
            }
        }

        lastViewabilityStatus = currentViewabilityStatus;
    }

    /**
     * Retrieves the default root view for the provided context and main view.
     * @param context       The context used to access the view hierarchy.
     * @param view          The view for which the reference view is returned. It is used to look for the root content view if the provided Context is not an Activity.
     * @return The reference view for this context and view pair.
     */
    private static FrameLayout getDefaultReferenceView(final Context context, final View view) {
        FrameLayout referenceView = null;

        View rootContentView = getRootContentView(context, view);

        // A decor view that is a FrameLayout is used as is; otherwise the content FrameLayout
        // below it is searched for, and null comes back when neither exists.
        if (rootContentView instanceof FrameLayout) {
            referenceView = (FrameLayout) rootContentView;
        }
        else if (rootContentView != null) {
            View currentRootContentView = rootContentView.findViewById(android.R.id.content);

            if (currentRootContentView instanceof FrameLayout) {
                referenceView = (FrameLayout) currentRootContentView;
            }
        }

        return referenceView;
    }

    /**
     * Retrieves the root content view of the view hierarchy for the provided context and view pair.
     * @param context The context used to access the view hierarchy.
     * @param view The view for which the root content view is returned. It is used to look for the root content view if the provided Context is not an Activity.
     * @return the root content view for this context and view pair.
     */
    private static View getRootContentView(Context context, View view) {
        /*
         * CAREFUL: the same context is mapped for any view instantiated from the Activity's layout.
         */
        View rootContentView = null;

        // Only an Activity context gives its window's decor view; any other context falls back to
        // the view's own root, which is itself when the view is detached.
        if (context instanceof Activity) {
            rootContentView = ((Activity) context).getWindow().getDecorView();
        }
        else {
            rootContentView = view.getRootView();
        }

        return rootContentView;
    }

}
