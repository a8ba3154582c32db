package com.smartadserver.android.instreamsdk.adrules;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility  class for SVSAdRule objects
 */
public class SVSAdRulesUtils {

    /**
     * Normalize and order rules for handling simplifies
     * Rules are given a random order, they are ordered by minimum duration and fixed to have no duration intersections between two rules.
     * <p>
     *
     * @param adRules An array of {@link SVSAdRule} Objects.
     * @return A list of normalized and ordered {@link SVSAdRule} objects.
     */
    public static List<SVSAdRule> normalizeAndOrderAdRules(SVSAdRule[] adRules) {
        // The input array is copied into a mutable list, so sorting and the fix-up below never
        // touch the caller's array.
        List<SVSAdRule> result = new ArrayList<>(Arrays.asList(adRules));

        // The sort relies on the natural ordering of SVSAdRule; the overlap pass assumes it puts
        // neighbouring duration ranges next to each other.
        Collections.sort(result);

        // intersection fix
        for (ListIterator<SVSAdRule> iterator = result.listIterator(); iterator.hasNext(); ) {
            SVSAdRule rule1 = iterator.next();
            // Only the last rule has no successor, so it is kept exactly as it is.
            if (iterator.nextIndex() < result.size()) {
                // The successor is read by index instead of with next(), so the iterator keeps its
                // place and remove/add only affect rule1.
                SVSAdRule rule2 = result.get(iterator.nextIndex());

                // either no intersection
                if (rule1.getMaxDuration() <= rule2.getMinDuration() && rule2.getMinDuration() != -1) {
                    // do nothing
                }
                //  or intersection => fix !
                else {
                    // rule1 and rule2 instersect : replace rule1 by another one having a different max duration
                    iterator.remove();
                    // When rule2 has a minimum of -1, nothing is added back, so rule1 is dropped
                    // from the list.
                    try {
                        if (rule2.getMinDuration() > -1) {
                            // The replacement is capped at rule2's minimum, so the two ranges only
                            // touch. For example, 0–60000 followed by 30000–120000 becomes
                            // 0–30000. The new rule is inserted before the cursor, so it is not
                            // visited again.
                            iterator.add(new SVSAdRule(rule1.getMinDuration(), rule2.getMinDuration(), rule1.getAdRuleDatas(),
                                    rule1.getMinimumDelayBetweenAdBreaks()));
                        }
                    } catch (IllegalArgumentException e) {
                        // should not happen : in case an unexpected edge case is reached ignore the rule in that case by not adding rule1 back to result
                    }
                }
            }
        }

        return result;
    }

    /**
     * Select an adbreak rule based on the given video duration
     *
     * @param videoDurationMs the video duration in ms.
     * @param adRules         The {@link SVSAdRule} objects to select from.
     * @return the selected {@link SVSAdRule} instance.
     */
    public static SVSAdRule selectAdRule(long videoDurationMs, List<SVSAdRule> adRules) {

        SVSAdRule result = null;

        // look for an ad rule for duration unknown videos, or one matching the video duration
        for (SVSAdRule adRuleCnd : adRules) {
            // A minimum of -1 marks a rule for videos of unknown duration. Such a rule never
            // matches a known duration.
            if (adRuleCnd.getMinDuration() == -1) {
                if (videoDurationMs == -1) {
                    // There is no break here, so a later unknown-duration rule overrides an
                    // earlier one.
                    result = adRuleCnd;
                }
            } else {
                // The minimum is inclusive and the maximum exclusive, and a negative maximum means
                // no upper bound. The first match wins, so the list order decides between
                // overlapping ranges.
                if (videoDurationMs >= adRuleCnd.getMinDuration() && (videoDurationMs < adRuleCnd.getMaxDuration() || adRuleCnd.getMaxDuration() < 0)) {
                    result = adRuleCnd;
                    break;
                }
            }
        }

        // Returns null if no rule matches, including when the list is empty.
        return result;
    }

    /**
     * Construct a network ad rules tree from a JSON string.
     *
     * @param jsonString the Json string as fetched from the Smart network, that describes the ad rules.
     * @return the constructed Ad Rules that constitutes the ad rule configuration of one network ad profile.
     * @throws JSONException if anything is wrong with the passed JSON string, a JSON exception is raised.
     */
    public static SVSAdRule[] parseAdRulesFromJSON(String jsonString) throws JSONException {

        // root
        JSONArray jsonAdRules = new JSONArray(jsonString);
        int adRuleCount = jsonAdRules.length();
        List<SVSAdRule> adRules = new ArrayList<>();

        // first level = list of rules based on global video duration
        for (int networkRulesId = 0; networkRulesId < adRuleCount; networkRulesId++) {

            // This cast throws ClassCastException if an element is not a JSON object.
            JSONObject adRule = (JSONObject) jsonAdRules.get(networkRulesId);

            double durationMinFloat = adRule.getDouble("duration_min");
            double durationMaxFloat = adRule.getDouble("duration_max");
            double minimumDelayBetweenAdBreaksFloat = adRule.optDouble("minimumDelayBetweenAdBreaks", 0);

            // convert time values from s to ms
            int durationMin = (durationMinFloat >= 0 ? (int) (1000 * durationMinFloat) : (int) durationMinFloat);
            // JSON values are in seconds and are converted to milliseconds, with fractions
            // truncated. For example, 1.5 becomes 1500. Negative values such as -1 are kept as
            // sentinels and are not scaled.
            int durationMax = (durationMaxFloat >= 0 ? (int) (1000 * durationMaxFloat) : (int) durationMaxFloat);
            int minimumDelayBetweenAdBreaks = (minimumDelayBetweenAdBreaksFloat >= 0 ? (int) (1000 * minimumDelayBetweenAdBreaksFloat) : (int) minimumDelayBetweenAdBreaksFloat);

            JSONObject adRuleDataJson = adRule.getJSONObject("data");
            ArrayList<SVSAdRuleData> adRuleData = new ArrayList<>();

            // parse the ad break type properties of the current rule
            for (SVSAdBreakType adBreakType : SVSAdBreakType.values()) {

                // The keys are the break type names with an "s" suffix. A break type with no key
                // is skipped.
                JSONObject breakTypeObj = adRuleDataJson.optJSONObject(adBreakType.getName() + "s");

                if (breakTypeObj != null) {
                    int instances = breakTypeObj.getInt("instances");
                    double maxAdPodDurationFloat = breakTypeObj.optDouble("maxAdPodDuration", 0.0);
                    // convert time values from s to ms
                    int maxAdPodDuration = (maxAdPodDurationFloat >= 0) ? (int) (1000 * maxAdPodDurationFloat) : (int) maxAdPodDurationFloat;

                    SVSAdRuleData parsedBreakTypeRules = null;

                    switch (adBreakType) {
                        case PREROLL:
                            parsedBreakTypeRules = SVSAdRuleData.createPrerollAdRuleData(instances, maxAdPodDuration);
                            break;
                        case MIDROLL:
                            //determine which property is on
                            JSONArray percents = breakTypeObj.optJSONArray("percents");
                            JSONArray timecodes = breakTypeObj.optJSONArray("timecodes");
                            // The offset defaults to 0. The interval defaults to -1, so the
                            // interval variant is considered only when a positive interval is
                            // present.
                            double offsetFloat = breakTypeObj.optDouble("offset", 0);
                            double intervalFloat = breakTypeObj.optDouble("interval", -1);

                            int rulesSubObjectFound = 0;
                            if (percents != null) {
                                rulesSubObjectFound++;
                                parsedBreakTypeRules = SVSAdRuleData.createMidrollAdRuleData(instances, maxAdPodDuration, SCSUtil.doubleArrayFromJsonArray(percents));
                            }

                            // if one of the 2 timed types is on, switched to it
                            if (timecodes != null) {
                                // Timecodes replace any percents parsed above, and the counter
                                // catches that conflict.
                                rulesSubObjectFound++;
                                parsedBreakTypeRules = SVSAdRuleData.createMidrollAdRuleData(instances, maxAdPodDuration, SCSUtil.stringArrayFromJsonArray(timecodes));
                            } else if (intervalFloat > 0) {
                                // Offset and interval are converted from seconds to milliseconds
                                // before the int cast. For example, offset 30 and interval 120
                                // become 30000 and 120000.
                                offsetFloat = offsetFloat >= 0 ? (1000 * offsetFloat) : offsetFloat;
                                intervalFloat = intervalFloat >= 0 ? (1000 * intervalFloat) : intervalFloat;
                                rulesSubObjectFound++;
                                parsedBreakTypeRules = SVSAdRuleData.createMidrollAdRuleData(instances, maxAdPodDuration, (int) offsetFloat, (int) intervalFloat);
                            }

                            // With zero instances, a missing or ambiguous timing setting is
                            // tolerated. Otherwise exactly one of percents, timecodes or
                            // offset/interval must be present.
                            if (instances > 0 && rulesSubObjectFound != 1) {
                                throw new IllegalArgumentException("for a SVSAdRuleData, exactly one time parameter must properly defined: percents OR timecodes OR offset/interval");
                            }
                            break;
                        case POSTROLL:
                            parsedBreakTypeRules = SVSAdRuleData.createPostrollAdRuleData(instances, maxAdPodDuration);
                            break;
                    }

                    // add the new pod
                    if (parsedBreakTypeRules != null) {
                        adRuleData.add(parsedBreakTypeRules);
                    }
                }
            }

            if (adRuleData.size() > 0) {
                SVSAdRuleData[] adRuleDataArray = adRuleData.toArray(new SVSAdRuleData[0]);
                adRules.add(new SVSAdRule(durationMin, durationMax, adRuleDataArray, minimumDelayBetweenAdBreaks));
            } else {
                // Every rule needs at least one break type, so the whole parse fails on one empty
                // rule.
                throw new IllegalArgumentException("a SVSAdRule object must contain a least one valid SVSAdRuleData object");
            }
        }

        return adRules.toArray(new SVSAdRule[0]);
    }

    /**
     * Construct a network ad rules object from an url.
     *
     * @param adRulesUrl the url from the Smart network where to fetch the ad rules.
     * @return the constructed Ad Rules that constitutes the ad rule configuration of one network ad profile.
     */
    public static Future<SVSAdRule[]> parseAdRulesFromUrl(final String adRulesUrl) {

        // A new single-thread executor is created for each call. Calling shutdown right after
        // submit lets the queued task finish and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<SVSAdRule[]> result = executor.submit(() -> {
            // A builder over the shared client gives a separate instance that still shares the
            // shared client's connection pool and settings.
            OkHttpClient okHttpClient = SCSUtil.getSharedOkHttpClient().newBuilder().build();
            Request request = new Request.Builder().url(adRulesUrl).build();
            Response response = okHttpClient.newCall(request).execute();

            // A missing body is parsed as an empty string, which makes the JSON parse fail.
            // Network, HTTP-parse and JSON exceptions are all surfaced through Future.get().
            String adRulesString = "";
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                adRulesString = responseBody.string();
            }

            return parseAdRulesFromJSON(adRulesString);
        });

        executor.shutdown();

        return result;
    }

    /**
     * Builds an SVSAdRule object suited for server side ad rules from the given SVSAdRule object.
     * Each pre-roll, midroll and post-roll entry found is set to one instance, and missing pre-roll and post-roll entries are created.
     * For duration unknown videos, the built rule has no post-roll entry.
     *
     * @param videoDurationMs The video duration, -1 if unknown.
     * @param adRule          The given {@link SVSAdRule} object, or null in case there isn't any initial rule.
     * @return The built {@link SVSAdRule} object.
     */
    public static SVSAdRule buildAdRulesForSSAR(final SVSAdRule adRule, final long videoDurationMs) {

        boolean isVideoDurationUnknown = videoDurationMs == -1;
        SVSAdRule result;
        SVSAdRuleData preRollRuleData;
        SVSAdRuleData midRollRuleData;
        SVSAdRuleData postRollRuleData;
        if (adRule == null) {
            // special case, create pre-roll and post roll data cases

            preRollRuleData = SVSAdRuleData.createPrerollAdRuleData(1, Integer.MAX_VALUE);
            postRollRuleData = SVSAdRuleData.createPostrollAdRuleData(1, Integer.MAX_VALUE);

            // With a minimum of 0 and a maximum of -1, this rule covers every known duration.
            SVSAdRule adRuleTotal = new SVSAdRule(0, -1, new SVSAdRuleData[]{preRollRuleData, postRollRuleData});
            // An unknown-duration video never gets a post-roll, because there is no end to place
            // it at.
            SVSAdRule adRuleUnknownDurationOnly = new SVSAdRule(-1, -1, new SVSAdRuleData[]{preRollRuleData});

            result = isVideoDurationUnknown ? adRuleUnknownDurationOnly : adRuleTotal;
        } else {
            preRollRuleData = adRule.getAdRuleData(SVSAdBreakType.PREROLL);
            if (preRollRuleData != null) {
                // This changes the caller's SVSAdRuleData in place, so the source rule also ends
                // up with one instance.
                preRollRuleData.setInstances(1);
            } else {
                preRollRuleData = SVSAdRuleData.createPrerollAdRuleData(1, Integer.MAX_VALUE);
            }
            postRollRuleData = adRule.getAdRuleData(SVSAdBreakType.POSTROLL);
            if (postRollRuleData != null) {
                postRollRuleData.setInstances(1);
            } else {
                postRollRuleData = SVSAdRuleData.createPostrollAdRuleData(1, Integer.MAX_VALUE);
            }
            midRollRuleData = adRule.getAdRuleData(SVSAdBreakType.MIDROLL);
            if (midRollRuleData != null) {
                midRollRuleData.setInstances(1);
                SVSAdRuleData[] replacementRuleDatas;
                // The array order is pre-roll, mid-roll, post-roll. The post-roll is left out when
                // the duration is unknown.
                replacementRuleDatas = isVideoDurationUnknown ? new SVSAdRuleData[]{preRollRuleData, midRollRuleData}
                        : new SVSAdRuleData[]{preRollRuleData, midRollRuleData, postRollRuleData};
                result = new SVSAdRule(
                        isVideoDurationUnknown ? -1 : adRule.getMinDuration(),
                        isVideoDurationUnknown ? -1 : adRule.getMaxDuration(),
                        replacementRuleDatas);
            } else {
                SVSAdRuleData[] replacementRuleDatas;
                replacementRuleDatas = isVideoDurationUnknown ? new SVSAdRuleData[]{preRollRuleData}
                        : new SVSAdRuleData[]{preRollRuleData, postRollRuleData};
                result = new SVSAdRule(
                        isVideoDurationUnknown ? -1 : adRule.getMinDuration(),
                        isVideoDurationUnknown ? -1 : adRule.getMaxDuration(),
                        replacementRuleDatas);
            }
        }
        return result;
    }

    /**
     * Updates the instance count of the given ad break type in the given ad rule.
     * NOTE: the rule passed in parameter is updated
     *
     * @param adRule       the {@link SVSAdRule} object to be updated.
     * @param instances    the number of instances of the specified type.
     * @param adBreakType  the {@link SVSAdBreakType} of ad to be updated.
     */
    public static void updateSSARAdRuleInstanceCountForAdBreakType(SVSAdRule adRule, int instances, SVSAdBreakType adBreakType) {
        // Break types that are absent from the rule are ignored silently.
        SVSAdRuleData preRollRuleData = adRule.getAdRuleData(SVSAdBreakType.PREROLL);
        SVSAdRuleData postRollRuleData = adRule.getAdRuleData(SVSAdBreakType.POSTROLL);
        SVSAdRuleData midRollRuleData = adRule.getAdRuleData(SVSAdBreakType.MIDROLL);

        if (adBreakType == SVSAdBreakType.PREROLL && preRollRuleData != null) {
            preRollRuleData.setInstances(instances);
        } else if (adBreakType == SVSAdBreakType.MIDROLL && midRollRuleData != null) {
            midRollRuleData.setInstances(instances);
        } else if (adBreakType == SVSAdBreakType.POSTROLL && postRollRuleData != null) {
            postRollRuleData.setInstances(instances);
        }
    }

}
