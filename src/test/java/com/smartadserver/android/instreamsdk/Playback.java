package com.smartadserver.android.instreamsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.smartadserver.android.StandIn;

import org.json.JSONObject;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the instream tests: runs the main looper with its clock following the real time (the players'
 * positions follow that clock), shows an activity's window as the system would, and finds the ad pixels.
 */
public final class Playback {

    private Playback() {
    }

    /**
     * Runs the main looper, advancing its clock with the real time, until the condition holds, or fails after the timeout.
     */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        // The time of the last step is held in an array so that the lambda can update it.
        long[] last = {System.currentTimeMillis()};
        StandIn.await(what, timeoutMs, () -> {
            long now = System.currentTimeMillis();
            // The clock advances by the real time elapsed since the last poll, so the player
            // positions that follow it keep pace with the timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.getAsBoolean();
        });
    }

    /**
     * Makes the window of the activity visible, as the system does for a resumed activity (Robolectric leaves it GONE,
     * which the viewability measure of the ad player reads).
     */
    public static void showWindow(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        try {
            // getViewRootImpl and dispatchAppVisibility are not public API and are reached by
            // reflection. If either cannot be found or called, the test fails.
            Object viewRoot = View.class.getMethod("getViewRootImpl").invoke(decorView);
            viewRoot.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(viewRoot, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Lets the main looper run what the visibility change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return the ad pixels (impression, tracking events, clicks) of the given event fired so far, as logged by the stand-in
     */
    public static List<JSONObject> pixels(String event) {
        List<JSONObject> pixels = StandIn.requests("/instream/pixel");
        // removeIf filters the list in place, so it only works if requests returns a modifiable
        // list.
        pixels.removeIf(pixel -> !event.equals(pixel.optJSONObject("query").optString("e")));
        return pixels;
    }

    /**
     * @return the first view of the given class in the view tree, or null
     */
    public static <T extends View> T find(View root, Class<T> viewClass) {
        // The search is depth-first, and the root is checked before its children.
        if (viewClass.isInstance(root)) {
            return viewClass.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), viewClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
