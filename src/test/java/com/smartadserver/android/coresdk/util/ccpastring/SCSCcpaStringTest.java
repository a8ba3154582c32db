package com.smartadserver.android.coresdk.util.ccpastring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SCSCcpaStringTest {

    @Test
    public void onlyVersionOneStringsAreValid() {
        assertTrue(new SCSCcpaString("1Y-N").isValid());
        assertEquals(SCSCcpaString.CcpaVersion.CCPA_VERSION_UNKNOWN, new SCSCcpaString("2YNN").getVersion());
        assertFalse(new SCSCcpaString("1YN").isValid());
        assertFalse(new SCSCcpaString("1YXN").isValid());
    }
}
