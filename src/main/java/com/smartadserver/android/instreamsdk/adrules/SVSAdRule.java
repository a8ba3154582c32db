package com.smartadserver.android.instreamsdk.adrules;

import android.os.Parcel;
import android.os.Parcelable;

import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link SVSAdRule} is the main class of an ad strategy, along with {@link SVSAdRuleData}.
 * SVSAdRule and SVSAdRuleData instances must be provided by the app to the SDK to indicate which Ad breaks must be launched
 * using the ad server.<br>
 * A SVSAdRule instance can contain several {@link SVSAdRuleData} instances, which define the different type of Ad breaks to launched
 * for ad request using this SVSAdRule.<br>
 * Use SVSAdRule instance to fill the {@link com.smartadserver.android.instreamsdk.SVSAdVideoConfig#setAdRules(SVSAdRule[])} method
 * with several for the SDK to manage several ad strategies (typically one per video content you will play, serving differents type of Ad breaks
 * depending on the actual duration of the content played)
 */
public class SVSAdRule implements Comparable<SVSAdRule>, Parcelable, Serializable {


    /**
     * These keys name the JSON properties of a rule, read when config data JSON is parsed.
     */
    static final String MIN_DURATION_PROPERTY_KEY = "duration_min";

    static final String MAX_DURATION_PROPERTY_KEY = "duration_max";

    static final String MIN_TIME_BETWEEN_AD_BREAKS_PROPERTY_KEY = "minimumDelayBetweenAdBreaks";

    static final String DATA_PROPERTY_KEY = "data";

    // constants and properties shared with ad video config (used to parse config data json)
    static final String MAX_AD_POD_DURATION_PROPERTY_KEY = "maxAdPodDuration";

    static final String INSTANCES_PROPERTY_KEY = "instances";

    static final String TIMECODES_PROPERTY_KEY = "timecodes";

    static final String PERCENTS_PROPERTY_KEY = "percents";

    static final String OFFSET_PROPERTY_KEY = "offset";

    static final String INTERVAL_PROPERTY_KEY = "interval";

    private final long minDuration;

    private final long maxDuration;

    private final long minimumDelayBetweenAdBreaks;

    private final SVSAdRuleData[] adRuleDatas;

    /**
     * Short {@link SVSAdRule} constructor.
     * For live content (minDuration and maxDuration = -1), midroll SVSAdRuleData instances must use offset and interval parameters only.
     * @param minDuration
     * @param maxDuration
     * @param adRuleDatas
     * @throws IllegalArgumentException
     */
    public SVSAdRule(long minDuration, long maxDuration, SVSAdRuleData[] adRuleDatas) throws IllegalArgumentException {
        // delegates to long version of the constructor with a minimumDelayBetweenAdBreaks set to 0
        this(minDuration, maxDuration, adRuleDatas, 0);
    }

    /**
     * Long {@link SVSAdRule} constructor.
     *
     * @param minDuration the minimum duration for this rule to apply on a video. Must be >= -1 (-1 means live content, only allowed if maxDuration is also -1)
     * @param maxDuration the maximum duration for this rule to apply on a video. Must be > minDuration and > minimumTimeBetweenAdBreaks. -1 for infinite duration (live video)
     * @param adRuleDatas the list of ad break configured for this rule (SVSAdRuleData instances hold the list of positions plus some other parameters)
     * @throws IllegalArgumentException if parameters are not fine
     */
    public SVSAdRule(long minDuration, long maxDuration, SVSAdRuleData[] adRuleDatas, long minimumDelayBetweenAdBreaks) throws IllegalArgumentException {
        // checks parameters
        checkRuleParameters(minDuration, maxDuration, adRuleDatas, minimumDelayBetweenAdBreaks);

        this.minDuration = minDuration;
        // -1 (no upper bound, live content included) is stored as Long.MAX_VALUE, so compareTo
        // sorts such rules after every bounded rule with the same minDuration. getMaxDuration maps
        // it back to -1.
        this.maxDuration = maxDuration == -1 ? Long.MAX_VALUE : maxDuration;
        // The caller's array is kept as given and is not copied. The checks above only saw its
        // state at construction time.
        this.adRuleDatas = adRuleDatas;
        this.minimumDelayBetweenAdBreaks = minimumDelayBetweenAdBreaks;
    }

    /**
     * Parcelable constructor
     *
     * @param inputParcel
     */
    private SVSAdRule(Parcel inputParcel) {
        // Fields are read in exactly the order writeToParcel writes them. maxDuration arrives
        // already mapped (Long.MAX_VALUE for -1), and checkRuleParameters does not run on this
        // path.
        minDuration = inputParcel.readLong();
        maxDuration = inputParcel.readLong();
        minimumDelayBetweenAdBreaks = inputParcel.readLong();
        adRuleDatas = inputParcel.createTypedArray(SVSAdRuleData.CREATOR);
    }

    @Override
    public int compareTo(SVSAdRule anotherAdRule) {
        // Rules are ordered by minDuration, then maxDuration, so a live rule (minDuration -1)
        // sorts first. The delay and the ad rule datas are ignored, so two unequal rules can
        // compare as 0.
        if (anotherAdRule.minDuration != minDuration) {
            return new Long(minDuration).compareTo(anotherAdRule.minDuration);
        } else {
            return new Long(maxDuration).compareTo(anotherAdRule.maxDuration);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes current object in a Parcel
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(minDuration);
        dest.writeLong(maxDuration);
        dest.writeLong(minimumDelayBetweenAdBreaks);
        dest.writeTypedArray(adRuleDatas, flags);
    }

    /**
     * Parcelable mandatory creator
     */
    public static final Parcelable.Creator<SVSAdRule> CREATOR = new Parcelable.Creator<SVSAdRule>() {
        public SVSAdRule createFromParcel(Parcel in) {
            return new SVSAdRule(in);
        }

        public SVSAdRule[] newArray(int size) {
            return new SVSAdRule[size];
        }
    };

    /**
     * Returns the minimum video duration for this config to apply (in mills seconds)
     * @return
     */
    public long getMinDuration() {
        return minDuration;
    }

    /**
     * Returns the maximum video duration for this config to apply (in mills seconds)
     * @return
     */
    public long getMaxDuration() {
        // Undoes the mapping done in the constructor, so callers see the -1 they passed in.
        return maxDuration == Long.MAX_VALUE ? -1 : maxDuration;
    }

    /**
     * Returns the minimum time between two ad breaks
     * @return
     */
    public long getMinimumDelayBetweenAdBreaks() {
        return minimumDelayBetweenAdBreaks;
    }


    /**
     * Returns the list of ad break configs for the current video ad config
     *
     * @return
     */
    public SVSAdRuleData[] getAdRuleDatas() {
        return adRuleDatas;
    }


    /**
     * Returns the {@link SVSAdRuleData} instance corresponding to the given Ad Break type for this rule.<br>
     * Null if none ad break corresponding of the given type.
     * @param adBreakType the type of ad break for which to look for a corresponding SVSAdRuleData (preroll, midroll or postroll)
     * @return the {@link SVSAdRuleData} instance corresponding to the given Ad Break type, or null if none.
     */
    public SVSAdRuleData getAdRuleData(SVSAdBreakType adBreakType) {

        // Built through the constructor, a rule holds at most one entry per type because
        // duplicates are rejected, so the first match is the only one.
        for (SVSAdRuleData adRuleData : adRuleDatas) {
            if (adRuleData.getType() == adBreakType) {
                return adRuleData;
            }
        }

        return null;
    }

    /**
     * Indicates if an ad break of a given type exists with this rule.
     * @param adBreakType the type of ad break to look for (preroll, midroll or postroll).
     * @return true if an ad break of the given type exists in this rule.
     */
    public boolean hasAdBreak(SVSAdBreakType adBreakType) {
        SVSAdRuleData adRuleDataForType = getAdRuleData(adBreakType);

        // A rule data with 0 instances counts as no ad break of that type.
        return adRuleDataForType != null && adRuleDataForType.getInstances() > 0;
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof SVSAdRule)) {
            return false;
        }

        SVSAdRule adRule = (SVSAdRule) o;

        // Getters are compared on both sides, so the -1 mapping of maxDuration gives the same
        // result as comparing the fields.
        return adRule.getMinDuration() == this.getMinDuration() &&
                adRule.getMaxDuration() == this.getMaxDuration() &&
               adRule.getMinimumDelayBetweenAdBreaks() == this.getMinimumDelayBetweenAdBreaks() &&
                Arrays.equals(adRule.getAdRuleDatas(), this.getAdRuleDatas());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{minDuration, maxDuration, Arrays.hashCode(adRuleDatas), minimumDelayBetweenAdBreaks});
    }

    // -- private methods --

    private static void checkRuleParameters(long minDuration, long maxDuration, SVSAdRuleData[] adRuleDatas, long minimumDelayBetweenAdBreaks) throws IllegalArgumentException {

        if (minDuration < -1) {
            throw new IllegalArgumentException("minDuration parameter must be >= -1 for a SVSAdRule ");
        }

        if (maxDuration < -1) {
            throw new IllegalArgumentException("maxDuration parameter must be >= -1 for a SVSAdRule (-1 for infinite)");
        }

        // -1 for minDuration marks live content and is accepted only together with maxDuration -1.
        // minDuration >= 0 with maxDuration -1 is allowed and means no upper bound.
        if (minDuration == -1 && maxDuration >= 0) {
            throw new IllegalArgumentException("minDuration parameter can be -1 only if maxDuration is also -1 (live content) ");
        }

        if (minimumDelayBetweenAdBreaks < 0) {
            throw new IllegalArgumentException("minimumTimeBetweenAdBreaks parameter must be >=0 for a SVSAdRule");
        }

        // These bounds apply only to a finite maxDuration. For example, (0, 30000) with a delay of
        // 30000 fails because maxDuration must exceed the delay.
        if (maxDuration >= 0) {
            if (maxDuration <= minDuration) {
                throw new IllegalArgumentException("maxDuration parameter must be > minDuration for a SVSAdRule");
            } else if (maxDuration <= minimumDelayBetweenAdBreaks) {
                throw new IllegalArgumentException("maxDuration parameter must be > minimumTimeBetweenAdBreaks for a SVSAdRule");
            }
        }

        if (adRuleDatas == null) {
            throw new IllegalArgumentException("adRuleDatas parameter must not be null for a SVSAdRule");
        }

        if (adRuleDatas.length == 0) {
            throw new IllegalArgumentException("adRuleDatas parameter must not be an empty array for a SVSAdRule");
        }

        // Collects the types seen so far, so a second entry of the same type is caught.
        Set<SVSAdBreakType> adTypeSet = new HashSet<SVSAdBreakType>();

        // checks that all SVSAdRuleData instances only have unique type and consistent params for midrolls
        for (int i = 0; i < adRuleDatas.length; i++) {

            SVSAdBreakType type = adRuleDatas[i].getType();

            if (adTypeSet.contains(type)) {
                throw new IllegalArgumentException("adRuleDatas parameter must contain at most one " + type.getName() + " SVSAdRuleData instance");
            } else {
                adTypeSet.add(type);
            }

            // Only midroll entries are cross-checked against the rule's own parameters.
            if (type == SVSAdBreakType.MIDROLL) {
                long interval = adRuleDatas[i].getInterval();
                // An interval of -1 marks percents or timecodes mode and skips this check. With a
                // delay of 60000, an interval of 60000 fails and 60001 passes.
                if (interval >= 0 && interval <= minimumDelayBetweenAdBreaks) {
                    throw new IllegalArgumentException("interval parameter for a midroll SVSAdRuleData must be stricty greater that the minimumTimeBetweenAdBreaks of the parent SVSAdRule");
                } else if (maxDuration == -1){
                    // live content, if minDuration and maxDuration are -1, we only accept midroll instances that have no timecodes nor percents (they are irrelevant)
                    if (minDuration == -1 && (adRuleDatas[i].getPercents() != null || adRuleDatas[i].getTimecodes() != null)) {
                        // Reached only when both durations are -1. A rule with minDuration >= 0
                        // and maxDuration -1 keeps its percents or timecodes.
                        throw new IllegalArgumentException("live content only supports midroll SVSAdRuleData with offset and interval parameters(timecodes and percents are irrelevant)");
                    }
                }
            }
        }
    }
}
