package com.smartadserver.android.coresdk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Time offsets of VAST documents and ad rules.
 */
public class SCSTimeUtilTest {

    @Test
    public void offsetsAreParsedToMilliseconds() {
        assertEquals(SCSTimeUtil.TimeOffsetType.DURATION, SCSTimeUtil.timeOffsetType("01:02:03.5"));
        assertEquals(3723500, SCSTimeUtil.parseDurationTimeOffset("01:02:03.5"));
        assertEquals(SCSTimeUtil.TimeOffsetType.PERCENTAGE, SCSTimeUtil.timeOffsetType("12.5%"));
        assertEquals(2500, SCSTimeUtil.parseTimeOffset("12.5%", 20000));
        assertEquals(-1, SCSTimeUtil.parseTimeOffset("150%", 20000));
        assertEquals(SCSTimeUtil.TimeOffsetType.INVALID, SCSTimeUtil.timeOffsetType("5s"));
    }

    @Test
    public void durationsAreShownRoundedUpToTheSecond() {
        assertEquals("0:00", SCSTimeUtil.timeRepresentationFromDuration(0));
        assertEquals("1:03", SCSTimeUtil.timeRepresentationFromDuration(62001));
        assertEquals("1:02:03", SCSTimeUtil.timeRepresentationFromDuration(3723000));
    }
}
