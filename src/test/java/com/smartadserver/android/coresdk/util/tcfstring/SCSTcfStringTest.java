package com.smartadserver.android.coresdk.util.tcfstring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SCSTcfStringTest {

    @Test
    public void validStringsGiveTheirVersion() {
        assertTrue(new SCSTcfString("CPc2EmDPc2EmDAcABBENCZCsAP_AAH_AAAqIHQgB7CpGCShgAAAAAAA.YAAAAAAAAAAA").isValid());
        assertEquals(SCSTcfString.TcfVersion.TCF_VERSION_1, new SCSTcfString("BOEFEAyOEFEAyAHABDENAI4AAAB9vABAASA").getVersion());
    }

    @Test
    public void invalidStringsHaveNoVersion() {
        assertFalse(new SCSTcfString("CPc2Em$DPc2").isValid());
        assertEquals(SCSTcfString.TcfVersion.TCF_VERSION_UNKNOWN, new SCSTcfString("DPc2EmDPc2EmDAcA").getVersion());
        assertFalse(new SCSTcfString("").isValid());
    }
}
