package com.smartadserver.android.coresdk.components.trackingeventmanager;

import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.network.SCSPixelManagerInterface;
import com.smartadserver.android.coresdk.util.SCSUrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Fires tracking pixels by event name, rewriting each url with macros first and smart variables
 * second. Consumable events are dropped from this manager's own list once fired, so each fires at
 * most once per manager.
 */
public class SCSTrackingEventManager {

    private Map<String, String> macros;
    private ArrayList<SCSTrackingEvent> events;
    private SCSPixelManagerInterface pixelManager;


    /**
     * SCSTrackingEventManager initialization method
     *
     * @param eventFactory A factory which will provide the tracking events.
     * @param macros Macros which will be replaced eventually present in the tracking event urls.
     */
    public SCSTrackingEventManager(SCSTrackingEventFactory eventFactory, Map<String, String> macros) {
        this(eventFactory, macros, SCSPixelManager.getSharedInstance(null));
    }

    /**
     * TrackingEventManager initialization method
     * Only use this when you need to replace the pixel manager.
     *
     * @param eventFactory A factory which will provide the tracking events.
     * @param macros Macros which will be replaced eventually present in the tracking event urls.
     * @param pixelManager The {@link SCSPixelManagerInterface} instance that will track the events
     */
    SCSTrackingEventManager(SCSTrackingEventFactory eventFactory, Map<String, String> macros, SCSPixelManagerInterface pixelManager) {
        // Copies the factory's list so that removing consumed events never changes the list the
        // factory returned.
        this.events = new ArrayList<>(eventFactory.getTrackingEvents());
        this.macros = macros;
        this.pixelManager = pixelManager;
    }


    /**
     * Track the tracking events corresponding to the given name
     *
     * @param eventName The name of the event.
     * @param variables List of replaceable smart variables. The keys must be the variables to be replaced in the tracking event urls, and their value the values to be used.
     */
    public synchronized boolean trackEvent(String eventName, Map<String, String> variables) {
        return trackEvent(eventName, variables, new HashMap<String, String>());
    }



    /**
     * Track the tracking events corresponding to the given name
     *
     * @param eventName The name of the event.
     * @param variables List of replaceable smart variables. The keys must be the variables to be replaced in the tracking event urls, and their value the values to be used.
     * @param additionalMacros Additional macros to be replaced in addition to the 'global' one.
     */
    public synchronized boolean trackEvent(String eventName, Map<String, String> variables, Map<String, String> additionalMacros) {
        // Every event sharing the name fires, in list order. Returns false when nothing matches,
        // including when all matching events were consumable and have already fired.
        ArrayList<SCSTrackingEvent> eventsForType = new ArrayList<>();

        for (SCSTrackingEvent event : events) {
            if (event.getEventName().equals(eventName)) {
                eventsForType.add(event);
            }
        }

        if (eventsForType.size() == 0) {
            return false;
        }

        for (SCSTrackingEvent event : eventsForType) {
            trackEvent(event, variables, additionalMacros);
        }

        return true;
    }

    /**
     * Returns the list of tracking events.
     */
    public List<SCSTrackingEvent> getEvents() {
        return events;
    }

    /**
     * Track the event passed in parameter.
     * Tracking event url will be automatically reworked:
     * 1. macros will be replaced, if any
     * 2. smart variables will be replaced, if any
     *
     * @param event The event to be tracked.
     * @param variables specific variables for the event.
     */
    protected void trackEvent(SCSTrackingEvent event, Map<String, String> variables) {
        trackEvent(event, variables, new HashMap<String, String>());
    }


    /**
     * Track the event passed in parameter. Do the following:
     * 1. Rework tracking event url:
     * 1.1 macros will be replaced, if any
     * 1.2 smart variables will be replaced, if any
     * 2. If {@link SCSTrackingEvent#isEventConsumable()} is true, remove the event from the list of events.
     *
     * @param event The event to be tracked.
     * @param variables specific variables for the event.
     * @param additionalMacros Additional macros to be replaced in addition to the 'global' one.
     */
    protected synchronized void trackEvent(SCSTrackingEvent event, Map<String, String> variables, Map<String, String> additionalMacros) {
        // Skips events that are not, or no longer, in the list, such as consumable events already
        // fired, so they are never fired twice.
        if (!events.contains(event)) {
            return;
        }

        String url = finalEventUrl(event.getEventUrl(), variables, additionalMacros);
        pixelManager.callPixel(url, true);

        if (event.isEventConsumable()) {
            // Removal matches with the event's equals, and only after the pixel has been
            // requested.
            events.remove(event);
        }
    }

    /**
     * Build the final event url: macros are replaced first, then smart variables.
     */
    private String finalEventUrl(String eventUrl, Map<String, String> variables, Map<String, String> additionalMacros) {
        return eventUrlWithSmartVariablesReplaced(eventUrlWithMacrosReplaced(eventUrl, additionalMacros), variables);
    }

    /**
     * Replace macro in event url.
     *
     * @param url an event url
     * @return a url with macros replaced.
     */
    String eventUrlWithMacrosReplaced(String url, Map<String, String> additionalMacros) {
        String resultUrl = url;
        // Global macros are applied before the per-call additional macros.
        resultUrl = SCSUrlUtil.replaceMacroInUrl(resultUrl, macros);
        resultUrl = SCSUrlUtil.replaceMacroInUrl(resultUrl, additionalMacros);
        return resultUrl;
    }

    /**
     * Replace smart variables in an event url, given a list of available variables.
     * @param url The urls where the variables must be replaced
     * @param variables The list of variables that must be replaced
     * @return The url where the variables have been replaced with real values.
     */
    String eventUrlWithSmartVariablesReplaced(String url, Map<String, String> variables) {
        // An empty map returns the url unchanged; the map must not be null.
        if (variables.size() == 0) {
            return url;
        }

        String resultUrl = url;
        // Entries are applied in the map's iteration order. Text inserted for one entry can be
        // matched and replaced again by a later entry.
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            resultUrl = stringByReplacingVariable(resultUrl, entry.getKey(), entry.getValue());
        }

        return resultUrl;
    }

    /**
     * Every occurrence of the brace-stripped variable is replaced. A malformed variable leaves the
     * string unchanged.
     */
    private String stringByReplacingVariable(String str, String variable, String value) {
        String plainVariable = plainVariableFromVariable(variable);
        String replacedVariable = replacedVariableWithValue(variable, value);

        if (replacedVariable == null) {
            return str;
        }

        if (!str.contains(plainVariable)) {
            return str;
        }

        return str.replace(plainVariable, replacedVariable);
    }

    private String plainVariableFromVariable(String variable) {
        String plainVariable = variable.replace("{", "");
        plainVariable = plainVariable.replace("}", "");

        return plainVariable;
    }

    /**
     * The variable must hold exactly one "{" followed by exactly one "}", otherwise null. Example:
     * variable "a{b}c" with value "5" splits into "a" and "b}c", then "b" and "c", giving "a5c".
     * Together with the plain form "abc", every "abc" in the url becomes "a5c".
     */
    private String replacedVariableWithValue(String variable, String value) {
        String[] tokens = variable.split(Pattern.quote("{"), -1);
        if (tokens.length != 2) {
            return null;
        }

        String r = tokens[0];

        String lastPart = tokens[tokens.length - 1];
        tokens = lastPart.split(Pattern.quote("}"), -1);

        if (tokens.length != 2) {
            return null;
        }

        r += value;
        r += tokens[tokens.length - 1];

        return r;
    }
}
