package com.smartadserver.android.instreamsdk.model.adplacement;

import androidx.annotation.NonNull;

import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;

import java.util.HashMap;

/**
 * The ad placement of an {@link com.smartadserver.android.instreamsdk.admanager.SVSAdManager}: site, page (by name),
 * format and keyword targeting of its ad calls.
 */
public class SVSAdPlacement {

    private final long siteID;
    private final String pageName;
    private final long formatId;

    // keyword targeting used for every ad break type
    private String globalTargeting = "";

    /**
     * @param siteID   the site id
     * @param pageName the page name
     * @param formatId the format id
     */
    public SVSAdPlacement(long siteID, @NonNull String pageName, long formatId) {
        this.siteID = siteID;
        this.pageName = pageName;
        this.formatId = formatId;
    }

    public long getSiteID() {
        return siteID;
    }

    /**
     * @return -1: the page of this placement is given by its name
     */
    public long getPageId() {
        // This is always -1, because the page of this placement is only known by its name.
        return -1;
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * @return true: the page is given by its name rather than its id
     */
    public boolean usesPageName() {
        return true;
    }

    public long getFormatId() {
        return formatId;
    }

    /**
     * Sets the keyword targeting of the ad calls of every ad break type.
     *
     * @param globalTargeting the keyword targeting, null for none
     */
    public void setGlobalTargeting(String globalTargeting) {
        // Null is stored as "", so getParameters never puts a null tgt value.
        this.globalTargeting = globalTargeting != null ? globalTargeting : "";
    }

    /**
     * @param adBreakType the type of an ad break
     * @return the keyword targeting of the ad calls of this ad break type, empty for none
     */
    @NonNull
    public String getTargetingForAdBreakType(SVSAdBreakType adBreakType) {
        // Every ad break type gets the same global targeting.
        return globalTargeting;
    }

    /**
     * Puts the placement parameters of an ad call in the given map: siteid, pgname, fmtid and tgt.
     *
     * @param parameters  the map to fill
     * @param adBreakType the type of the ad break of the ad call
     */
    public void getParameters(HashMap<String, String> parameters, SVSAdBreakType adBreakType) {
        // Values already in the map under these keys are replaced.
        parameters.put("siteid", String.valueOf(siteID));
        parameters.put("pgname", pageName);
        parameters.put("fmtid", String.valueOf(formatId));
        // tgt is always put, as an empty string when there is no targeting.
        parameters.put("tgt", getTargetingForAdBreakType(adBreakType));
    }
}
