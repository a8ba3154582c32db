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

@RunWith(RobolectricTestRunner.class)
public class SCSIdentityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void identityReadsConsentAndIdsFromTheSharedPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .putString("IABTCF_TCString", "CPc2EmDPc2EmDAcABBENCZCsAP_AAH_AAAqIHQgB7CpGCShgAAAAAAA.YAAAAAAAAAAA")
                .putString("IABUSPrivacy_String", "1YNN")
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", "0111")
                .commit();

        SCSIdentity identity = new SCSIdentity(context, "custom");
        assertEquals(SCSTcfString.TcfVersion.TCF_VERSION_2, identity.getTcfString().getVersion());
        assertEquals(SCSCcpaString.CcpaVersion.CCPA_VERSION_1, identity.getCcpaString().getVersion());
        assertFalse(identity.canSendIDs());
        assertEquals("unknown", identity.getIdType());

        preferences.edit().putString("IABTCF_PurposeConsents", "1111").commit();
        assertTrue(identity.canSendIDs());
        assertEquals("customId", identity.getIdType());
        assertEquals(identity.getTransientId(), new SCSIdentity(context, null).getTransientId());
    }
}
