/*
 * Checks the validity and version rules of TCF and US privacy strings. It then checks how the TCF
 * purpose consents stored in the default shared preferences decide whether SCSIdentity may send
 * identifiers. The identity is built once and the preferences change afterwards, so the test
 * expects canSendIDs and getIdType to follow the stored values without a new identity.
 */
package com.smartadserver.android.coresdk.util.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.smartadserver.android.coresdk.util.ccpastring.SCSCcpaString;
import com.smartadserver.android.coresdk.util.tcfstring.SCSTcfString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The consent rules that decide what the ad calls and the logs send: the validity of the TCF and US privacy strings,
 * and the TCF purpose 1 consent without which no identifier is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SCSIdentityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void consentStringsAndPurposeConsentsDecideWhatIsSent() {
        assertTrue(new SCSTcfString("CPc2EmDPc2EmDAcABBENCZCsAP_AAH_AAAqIHQgB7CpGCShgAAAAAAA.YAAAAAAAAAAA").isValid());
        assertEquals(SCSTcfString.TcfVersion.TCF_VERSION_1, new SCSTcfString("BOEFEAyOEFEAyAHABDENAI4AAAB9vABAASA").getVersion());
        assertFalse(new SCSTcfString("CPc2Em$DPc2").isValid());
        assertEquals(SCSTcfString.TcfVersion.TCF_VERSION_UNKNOWN, new SCSTcfString("DPc2EmDPc2EmDAcA").getVersion());
        assertFalse(new SCSTcfString("").isValid());

        assertTrue(new SCSCcpaString("1Y-N").isValid());
        // The leading 2 is a version this code does not know, so getVersion gives the unknown
        // version.
        assertEquals(SCSCcpaString.CcpaVersion.CCPA_VERSION_UNKNOWN, new SCSCcpaString("2YNN").getVersion());
        // A valid US privacy string here has four characters, so 1YN fails on its length and 1YXN
        // on the X in third place.
        assertFalse(new SCSCcpaString("1YN").isValid());
        assertFalse(new SCSCcpaString("1YXN").isValid());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With gdprApplies at 1 the consents count; the first character of PurposeConsents is
        // purpose 1, here 0, so it has no consent.
        preferences.edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", "0111")
                .commit();
        SCSIdentity identity = new SCSIdentity(context, "custom");
        assertFalse(identity.canSendIDs());
        // Without purpose 1 consent the id type reads unknown rather than a custom type.
        assertEquals("unknown", identity.getIdType());

        preferences.edit().putString("IABTCF_PurposeConsents", "1111").commit();
        // Only the first character changed, from 0 to 1, which is enough to allow identifiers.
        assertTrue(identity.canSendIDs());
        assertEquals("customId", identity.getIdType());
    }
}
