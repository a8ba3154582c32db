package com.smartadserver.android.library.controller.mraid;

/**
 * SASMRAIDState defines all the states of the container used by mraid creatives.
 */

public class SASMRAIDState {
    /**
     * "loading"
     *
     * State loading: When the ad container is created, its state is set to loading. After mraid is ready, it should be set to default.
     */
    public static final String LOADING = "loading";

    /**
     * "default"
     *
     * State default: This is the default state.
     * This is the state of an inline ad container before an expand or resize call is made.
     */
    public static final String DEFAULT = "default";
    /**
     * "expanded"
     *
     * State expanded: This is the state of an inline ad container that require an expandable view to display its ad content.
     */
    public static final String EXPANDED = "expanded";
    /**
     * "resized"
     *
     * State resized: This is the state of an inline ad container that require a resizable view to display its ad content.
     */
    public static final String RESIZED = "resized";

    /**
     * "hidden"
     *
     * State hidden: This is the state of an ad container when it isn’t viewable or there is no ad content.
     */
    public static final String HIDDEN = "hidden";
}
