package com.smartadserver.android.coresdk.util.identity;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.ccpastring.SCSCcpaString;
import com.smartadserver.android.coresdk.util.tcfstring.SCSTcfString;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The identity of the user for the ad calls and the logs: the identifiers (custom, advertising, transient) that may
 * be sent, and the consent strings (TCF, US privacy) that the consent management platform stored in the default
 * shared preferences.
 */
public class SCSIdentity {

    // How long a transient id is kept before a new one is generated
    private static final long TRANSIENT_ID_LIFETIME = TimeUnit.DAYS.toMillis(1);

    @NonNull
    private final Context context;

    private final boolean forceTrackingLimited;

    @Nullable
    private final String customId;

    /**
     * @param context  a context of the app
     * @param customId the identifier set by the app, may be null
     */
    public SCSIdentity(@NonNull Context context, @Nullable String customId) {
        this(context, false, customId);
    }

    /**
     * @param context              a context of the app
     * @param forceTrackingLimited true to limit the tracking whatever the user's ad tracking setting
     * @param customId             the identifier set by the app, may be null
     */
    public SCSIdentity(@NonNull Context context, boolean forceTrackingLimited, @Nullable String customId) {
        // The application context is kept, so an identity never holds an Activity alive.
        this.context = context.getApplicationContext();
        this.forceTrackingLimited = forceTrackingLimited;
        this.customId = customId;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return the TCF consent string (version 2 key first, then version 1 key), or null if none is stored
     */
    @Nullable
    public SCSTcfString getTcfString() {
        // The version 1 key is read only when the version 2 key is absent. A stored but invalid
        // version 2 string still wins, and the returned object reports isValid false.
        String tcfString = getPreferences().getString(SCSConstants.GDPR.TCF_V2_KEY, null);
        if (tcfString == null) {
            tcfString = getPreferences().getString(SCSConstants.GDPR.TCF_V1_KEY, null);
        }
        return tcfString != null ? new SCSTcfString(tcfString) : null;
    }

    /**
     * @return the US privacy string, or null if none is stored
     */
    @Nullable
    public SCSCcpaString getCcpaString() {
        String ccpaString = getPreferences().getString(SCSConstants.USPrivacy.USPRIVACY_STRING_KEY, null);
        // A malformed value is still wrapped; callers check isValid.
        return ccpaString != null ? new SCSCcpaString(ccpaString) : null;
    }

    /**
     * @return true if the user limited ad tracking (or the tracking is forced limited): the advertising id is not sent
     */
    public boolean isTrackingLimited() {
        // When tracking is forced limited, the platform setting is not queried at all.
        return forceTrackingLimited || SCSUtil.isLimitAdTrackingEnabled(context);
    }

    /**
     * @return false when the GDPR applies and the user did not consent to the storage of and access to information on
     * the device (TCF purpose 1): no identifier may be sent then
     */
    public boolean canSendIDs() {
        int gdprApplies;
        try {
            // An absent key reads as 0, meaning the GDPR does not apply and identifiers may be
            // sent.
            gdprApplies = getPreferences().getInt(SCSConstants.GDPR.GDPR_APPLIES_V2, 0);
        } catch (ClassCastException e) {
            // some consent platforms store it as a string
            gdprApplies = "1".equals(getPreferences().getString(SCSConstants.GDPR.GDPR_APPLIES_V2, null)) ? 1 : 0;
        }
        // The first character stands for purpose 1. The empty default means no consent when the
        // GDPR applies.
        String purposeConsents = getPreferences().getString(SCSConstants.GDPR.PURPOSE_CONSENTS, "");
        // Only the exact value 1 counts as the GDPR applying.
        return gdprApplies != 1 || purposeConsents.startsWith("1");
    }

    /**
     * @return the identifier set by the app, or null
     */
    @Nullable
    public String getCustomId() {
        return customId;
    }

    /**
     * @return the advertising id of the device, or null if unavailable or if the tracking is limited
     */
    @Nullable
    public String getAdvertisingId() {
        // With limited tracking the advertising id is not even fetched.
        return isTrackingLimited() ? null : SCSUtil.getAdvertisingID(context);
    }

    /**
     * @return an identifier generated on the device, that is renewed every day
     */
    @NonNull
    public synchronized String getTransientId() {
        SharedPreferences preferences = getPreferences();
        String transientId = preferences.getString(SCSConstants.Identity.TRANSIENT_ID, null);
        long generationDate = preferences.getLong(SCSConstants.Identity.TRANSIENT_ID_GENERATION_DATE, 0);
        long now = System.currentTimeMillis();
        // A new id is made when none is stored, when the stored one is more than a day old, or
        // when its date is in the future (clock set back). A stored id without a date reads as 0
        // and is renewed.
        if (transientId == null || now - generationDate > TRANSIENT_ID_LIFETIME || now < generationDate) {
            transientId = UUID.randomUUID().toString();
            // apply() writes to disk later, but the in-memory preferences change at once, so the
            // next call sees this id. The method is synchronized so two threads do not create
            // different ids.
            preferences.edit()
                    .putString(SCSConstants.Identity.TRANSIENT_ID, transientId)
                    .putLong(SCSConstants.Identity.TRANSIENT_ID_GENERATION_DATE, now)
                    .apply();
        }
        return transientId;
    }

    /**
     * @return the type of the identifier that identifies the user in the ad calls, as named in the remote logs
     */
    @NonNull
    public String getIdType() {
        // The order sets the priority. Without consent the type is unknown whatever ids exist.
        // Then the advertising id comes first, which is null under limited tracking, then the
        // custom id, then the transient id.
        if (!canSendIDs()) {
            return SCSConstants.RemoteLogging.JSON_VALUE_SDK_USER_ID_TYPE_UNKNOWN;
        } else if (getAdvertisingId() != null) {
            return SCSConstants.RemoteLogging.JSON_VALUE_SDK_USER_ID_TYPE_ADVERTISING_ID;
        } else if (customId != null) {
            return SCSConstants.RemoteLogging.JSON_VALUE_SDK_USER_ID_TYPE_CUSTOM_ID;
        }
        return SCSConstants.RemoteLogging.JSON_VALUE_SDK_USER_ID_TYPE_TRANSIENT_ID;
    }
}
