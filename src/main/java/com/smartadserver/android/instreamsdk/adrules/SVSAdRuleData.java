package com.smartadserver.android.instreamsdk.adrules;

import android.os.Parcel;
import android.os.Parcelable;

import com.smartadserver.android.coresdk.util.SCSTimeUtil;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * {@link SVSAdRuleData} represents an Ad Break in a {@link SVSAdRule}.
 * SVSAdRule and SVSAdRuleData instances must be provided by the app to the SDK to indicate which Ad breaks must be launched
 * using the ad server.<br>
 * A SVSAdRule instance can contain several {@link SVSAdRuleData} instances, which define the different type of Ad breaks to launched
 * for ad request using this SVSAdRule.<br>
 * Use SVSAdRule instance to fill the {@link com.smartadserver.android.instreamsdk.SVSAdVideoConfig#setAdRules(SVSAdRule[])} method
 * with several for the SDK to manage several ad strategies (typically one per video content you will play, serving differents type of Ad breaks
 * depending on the actual duration of the content played)
 */
public class SVSAdRuleData implements Parcelable, Serializable {


    private long maxAdPodDuration = -1;
    /**
     * instances is not final because package-private setInstances can change it after
     * construction, without the >= 0 check.
     */
    private int instances = 0;

    private final SVSAdBreakType type;

    private final String[] timecodes;
    private final double[] percents;

    /**
     * -1 means unset. Preroll, postroll and percents or timecodes midrolls keep -1 for both
     * interval and offset.
     */
    private long interval = -1;
    private long offset = -1;

    /**
     * Parcelable constructor
     * @param inputParcel
     */
    private SVSAdRuleData(Parcel inputParcel) {
        // Read order must mirror writeToParcel: type name, maxAdPodDuration, instances, percents,
        // timecodes, interval, offset. Interval comes before offset here, unlike the constructor
        // arguments. No validation runs on this path.
        type = SVSAdBreakType.valueOf(inputParcel.readString());
        maxAdPodDuration = inputParcel.readLong();
        instances = inputParcel.readInt();

        percents = inputParcel.createDoubleArray();
        timecodes = inputParcel.createStringArray();

        interval = inputParcel.readLong();
        offset = inputParcel.readLong();
    }

    /**
     * Constructor. Automatically called by factory static methods of this class.
     * @param type the type of ad break
     * @param instances the number of Ad break instances of the given type
     * @param maxAdPodDuration the maximum ad pod duration (in ms, must be >= 0). Typically important to guarantee that each ad break
     *                         will last for less than a given amount of time.
     * @param percents an array of values from 0 to 100 to indicate the position of successive Ad breaks of the same type, in a percentage of the total video lengths (scaled to video duration to get a absolute time offset for each ad break).
     *                 Only used for midroll ad breaks. Takes precedence over timecodes parameter
     * @param timecodes an array of Strings to indicate position of successive Ad breaks of the same type, as actual timecodes (seconds or timecodes like HH:mm:ss). Used only for midroll ad breaks
     * @param offset an offset in ms before which no midroll adbreak will occur on the video. Typically used to prevent
     *               the first midroll ad break to be too close from the preroll ad break (in VOD) or the start of the video (in live content). Used with interval parameter.
     * @param interval an interval in ms between midroll ad breaks of the same type. Must be greater than the parent rule minimumDelayBetweenAdBreaks parameter. Used with offset parameter and only for midroll ad breaks
     */
    private SVSAdRuleData(SVSAdBreakType type, int instances, long maxAdPodDuration, double[] percents, String[] timecodes, long offset, long interval) throws IllegalArgumentException {
        // params checks
        checkRuleDataParameters(type, instances, maxAdPodDuration, percents, timecodes, offset, interval);

        this.type = type;
        this.maxAdPodDuration = maxAdPodDuration;
        this.instances = instances;
        this.timecodes = timecodes;
        this.offset = offset;
        this.interval = interval;
        this.percents = percents;
    }

    /**
     * Writes current object in a Parcel
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type is written by its enum name so that valueOf can restore it. Changing the write
        // order breaks the Parcelable constructor.
        dest.writeString(type.toString());
        dest.writeLong(maxAdPodDuration);
        dest.writeInt(instances);

        dest.writeDoubleArray(percents);
        dest.writeStringArray(timecodes);

        dest.writeLong(interval);
        dest.writeLong(offset);
    }

    /**
     * Utility method to check parameters of the constructor
     * @param type
     * @param instances
     * @param maxAdPodDuration
     * @param percents
     * @param timecodes
     * @param offset
     * @param interval
     * @throws IllegalArgumentException
     */
    private static void checkRuleDataParameters(SVSAdBreakType type, int instances, long maxAdPodDuration, double[] percents, String[] timecodes, long offset, long interval) throws IllegalArgumentException {

        // basic checks
        if (instances < 0) {
            throw new IllegalArgumentException("A SVSAdRuleData object 'instance' property must be >= 0");
        }

        if (maxAdPodDuration < 0) {
            throw new IllegalArgumentException("A SVSAdRuleData object 'maxAdPodDuration' property must be >= 0");
        }

        // Only midrolls have their position parameters checked. The preroll and postroll factories
        // always pass null arrays and -1 for offset and interval.
        if (type == SVSAdBreakType.MIDROLL) {
            // check percents (if not null)
            if (percents != null) {
                // When both percents and timecodes are given, both are validated, although
                // getAbsoluteTimes uses percents only.
                for (double value : percents) {
                    if (value < 0 || value > 100) {
                        throw new IllegalArgumentException("The SVSAdRuleData percent array property must contain values between 0 and 100");
                    }
                }
            }

            // check timecodes (if not null)
            if (timecodes != null) {
                for (int i = 0; i < timecodes.length; i++) {
                    // A timecode is rejected when SCSTimeUtil.parseTimeOffset returns -1 for it.
                    if (SCSTimeUtil.parseTimeOffset(timecodes[i], 100000) == -1) {
                        throw new IllegalArgumentException("Invalid time codes : " + timecodes[i]);
                    }
                }
            } else if (percents == null) {
                // in this case, we must have a valid offset and an interval (used offset=-1 and interval=-1 by default)
                if (offset < 0) {
                    // An offset of 0 passes here, but getAbsoluteTimes then places the first break
                    // at interval rather than at 0.
                    throw new IllegalArgumentException("The SVSAdRuleData offset property must be a positive integer");
                }

                if (interval <= 0) {
                    throw new IllegalArgumentException("The SVSAdRuleData interval property must be a strictly positive integer");
                }
            }
        }
    }

    /**
     * Static factory to create a preroll ad rule data.
     * @param instances the number of successive preroll ad breaks
     * @param maxAdPodDuration the maximum duration (in ms) of the ad pod duration. Typically important to ensure later succesive ad breaks stay below a given threshold.
     * @return SVSAdRuleData instance configured for a preroll ad break
     */
    public static SVSAdRuleData createPrerollAdRuleData(int instances, long maxAdPodDuration) {
        return new SVSAdRuleData(SVSAdBreakType.PREROLL, instances, maxAdPodDuration, null, null, -1, -1);
    }

    /**
     * Static factory to create a postroll ad rule data.
     * @param instances the number of successive postroll ad breaks
     * @param maxAdPodDuration the maximum duration (in ms) of the ad pod duration. Typically important to ensure later succesive ad breaks stay below a given threshold.
     * @return SVSAdRuleData instance configured for a postroll ad break
     */
    public static SVSAdRuleData createPostrollAdRuleData(int instances, long maxAdPodDuration) {
        return new SVSAdRuleData(SVSAdBreakType.POSTROLL, instances, maxAdPodDuration, null, null, -1, -1);
    }

    /**
     * Static factory to create a midroll ad rule data.
     * @param instances the number of successive midroll ad breaks
     * @param maxAdPodDuration the maximum duration (in ms) of the ad pod duration. Typically important to ensure later succesive ad breaks stay below a given threshold.
     * @param percents an array of values from 0 to 100 to indicate the position of successive Ad breaks of the same type, in a percentage of the total video lengths (scaled to video duration to get a absolute time offset for each ad break)
     * @return SVSAdRuleData instance configured for a midroll ad break
     */
    public static SVSAdRuleData createMidrollAdRuleData(int instances, long maxAdPodDuration, double[] percents) {

        return new SVSAdRuleData(SVSAdBreakType.MIDROLL, instances, maxAdPodDuration, percents, null, -1, -1);
    }

    /**
     * Static factory to create a midroll ad rule data.
     * @param instances the number of successive midroll ad breaks
     * @param maxAdPodDuration the maximum duration (in ms) of the ad pod duration. Typically important to ensure later succesive ad breaks stay below a given threshold.
     * @param timeCodes an array of Strings to indicate position of successive Ad breaks of the same type, as actual timecodes (seconds or timecodes like HH:mm:ss)
     * @return SVSAdRuleData instance configured for a midroll ad break
     */
    public static SVSAdRuleData createMidrollAdRuleData(int instances, long maxAdPodDuration, String[] timeCodes) {

        return new SVSAdRuleData(SVSAdBreakType.MIDROLL, instances, maxAdPodDuration, null, timeCodes, -1, -1);
    }

    /**
     * Static factory to create a midroll ad rule data, with interval and offset parameters and no absolute time codes or percentages.
     * @param instances the fixed number of midroll ads.
     * @param maxAdPodDuration the maximum duration (in ms) of the ad pod duration. Typically important to ensure later succesive ad breaks stay below a given threshold.
     * @param offset the time offset (in ms) between the beginning and the first midroll ad break (or between the beginning of the video duration and the first midroll in the case of live video).
     * @param interval the interval time between successive midroll ad breaks.
     * @return SVSAdRuleData instance configured for a midroll ad break
     */
    public static SVSAdRuleData createMidrollAdRuleData(int instances, long maxAdPodDuration, int offset, int interval) {

        // offset and interval are ints here and widen to long. Values above Integer.MAX_VALUE ms
        // cannot be passed through this factory.
        return new SVSAdRuleData(SVSAdBreakType.MIDROLL, instances, maxAdPodDuration, null, null, offset, interval);
    }

    /**
     * Returns the absolute time offsets (in ms) of all ad breaks (of the current ad type) of the current {@link SVSAdRuleData} instance.<br>
     *
     * @param contentDuration the duration of the video for which to get the ad breaks time offsets.
     * @return and array of long values set with time offsets (in ms) of all ad breaks of the current type and instance. "live" ad breaks are given at time offset 0.
     * Post rolls are given at a time offset corresponding to the "contentDuration" parameter.
     */
    public long[] getAbsoluteTimes(long contentDuration) {

        long[] result = new long[]{};

        // -1 marks live content and overrides the type: every type, midroll included, yields the
        // single offset 0.
        if (contentDuration == -1) {
            // live content: every ad break type is given at absolute time 0
            result = new long[]{0};

        } else if (type == SVSAdBreakType.PREROLL) {
            // preroll: always given at 0
            result = new long[]{0};

        } else if (type == SVSAdBreakType.POSTROLL) {
            // postrolls: always given at the end of the video
            result = new long[]{contentDuration};


        } else if (type == SVSAdBreakType.MIDROLL || type == SVSAdBreakType.OVERLAY) {
            // The result depends on contentDuration only, not on instances, so it can hold more or
            // fewer offsets than instances. Types other than the four handled here get an empty
            // array.
            if (percents == null && timecodes == null) {
                // use interval and (eventually) offset values
                if (interval > 0) {
                    // An offset of 0 or -1 falls back to interval for the first break.
                    long realOffset = offset > 0 ? offset : interval;
                    // Example: contentDuration 600000, offset 0, interval 120000 gives realOffset
                    // 120000 and a count of 1 + 480000 / 120000 = 5. If realOffset >=
                    // contentDuration the count is 0 and the array is empty.
                    int foundInstances = realOffset < contentDuration ? 1 : 0;
                    foundInstances += Math.max(0, (contentDuration - realOffset)) / interval;

                    // when there are more than 2 instances, the last one is dropped if it falls exactly at the end of the video
                    if ((contentDuration - realOffset) % interval == 0 && foundInstances > 2) {
                        foundInstances--;
                    }

                    result = new long[foundInstances];
                    for (int i = 0; i < foundInstances; i++) {
                        result[i] = (i * interval + realOffset);
                    }
                }
            } else {
                // The TreeSet sorts offsets ascending and drops duplicates, so input order does
                // not matter. Two positions that truncate to the same millisecond give one break.
                TreeSet<Integer> timecodeIntegerSet = new TreeSet<Integer>();

                // percents takes precedence when both arrays are set.
                if (percents != null) {
                    for (int i = 0; i < percents.length; i++) {
                        // The cast truncates toward zero: 600000 ms at 33.3 percent gives 199800.
                        // 100 percent gives contentDuration itself, which is kept, unlike a
                        // timecode at the end.
                        timecodeIntegerSet.add((int) (contentDuration * percents[i] / 100.0));
                    }
                } else if (timecodes != null) {
                    for (int i = 0; i < timecodes.length; i++) {
                        int computedTimecodeOffset = SCSTimeUtil.parseTimeOffset(timecodes[i], contentDuration);
                        // Timecode offsets at or past the end of the content are dropped.
                        if (computedTimecodeOffset < contentDuration) {
                            timecodeIntegerSet.add(computedTimecodeOffset);
                        }
                    }
                }

                result = new long[timecodeIntegerSet.size()];
                Iterator<Integer> iterator = timecodeIntegerSet.iterator();
                for (int i = 0; iterator.hasNext(); i++) {
                    result[i] = iterator.next();
                }
            }
        }

        return result;
    }

    /**
     * The type of ad break described by the current {@link SVSAdRuleData} instance
     * @return
     */
    public SVSAdBreakType getType() {
        return type;
    }

    /**
     * The maximum allowed duration (in milliseconds) of the whole ad pod (that may contain several video ads played).
     *
     * @return the maximum ad pod duration in milliseconds.
     */
    public long getMaxAdPodDuration() {
        return maxAdPodDuration;
    }

    /**
     * Returns the number of {@link SVSAdRuleData} instance of the current type for this ad strategy.
     * @return the number of {@link SVSAdRuleData} instance of the current type for this ad strategy.
     */
    public int getInstances() {
        return instances;
    }


    /**
     * Sets the number of {@link SVSAdRuleData} instance of the current type for this ad strategy/
     *
     * @param instances The number of {@link SVSAdRuleData} instance of the current type for this ad strategy.
     */
    void setInstances(int instances) {
        // checkRuleDataParameters is not run here.
        this.instances = instances;
    }

    /**
     * Returns the array of percentages (from 0 to 100 values) describing the successive ad breaks of the current type/
     * @return the array of percentages (from 0 to 100 values) describing the successive ad breaks of the current type.
     */
    public double[] getPercents() {
        return percents;
    }

    /**
     * Returns the array of timecodes (in format "hh:mm:ss.ms" or with seconds only) describing the successive ad breaks of the current type.
     * @return the array of timecodes (in format "hh:mm:ss.ms" or with seconds only) describing the successive ad breaks of the current type.
     */
    public String[] getTimecodes() {
        return timecodes;
    }

    /**
     * Returns the interval time,in milliseconds, between successive ad breaks of the current type. Spans successive ad breaks from the previous ad break of the current type (with duration = last offset ad break of the current type plus interval value) or
     * from offset time.
     * <p>
     * Is only useful when neither timecodes nor percents parameter was given on creation.
     * <p>
     *
     * @return the interval time,in milliseconds, between successive ad breaks of the current type
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Returns the offset time, in milliseconds, of the first ad break of the current type .
     * @return the offset time, in milliseconds, of the first ad break of the current type.
     */
    public long getOffset() {
        return offset;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SVSAdRuleData)) {
            return false;
        }

        SVSAdRuleData adRuleData = (SVSAdRuleData) o;

        // All seven fields are compared, with percents and timecodes compared by content.
        return adRuleData.getType() == this.getType() &&
                adRuleData.getMaxAdPodDuration() == this.getMaxAdPodDuration() &&
                adRuleData.getInstances() == this.getInstances() &&
                Arrays.equals(adRuleData.getPercents(), this.getPercents()) &&
                Arrays.equals(adRuleData.getTimecodes(), this.getTimecodes()) &&
                adRuleData.getInterval() == this.getInterval() &&
                adRuleData.getOffset() == this.getOffset();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.type, this.maxAdPodDuration, this.instances, Arrays.hashCode(this.percents), Arrays.hashCode(this.timecodes), this.interval, this.offset});
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable mandatory creator
     */
    public static final Parcelable.Creator<SVSAdRuleData> CREATOR = new Parcelable.Creator<SVSAdRuleData>() {
        public com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData createFromParcel(Parcel in) {
            return new com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData(in);
        }

        public com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData[] newArray(int size) {
            return new com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData[size];
        }
    };
}
