// Stand-in for the Open Measurement SDK partner build, which no registry serves: only the members that
// SCSOpenMeasurementManagerImpl calls. It measures nothing; its sessions record the calls they get.
package com.iab.omid.library.smartadserver1.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSession {

    private static final List<AdSession> createdSessions = Collections.synchronizedList(new ArrayList<>());

    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private boolean started;
    private boolean finished;

    private AdSession(CreativeType creativeType) {
        calls.add("createAdSession " + creativeType);
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.smartadserver1.Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("Configuration and context are required");
        }
        AdSession session = new AdSession(configuration.creativeType);
        createdSessions.add(session);
        return session;
    }

    /**
     * @return the sessions created so far (stand-in only, for tests)
     */
    public static List<AdSession> getCreatedSessions() {
        return new ArrayList<>(createdSessions);
    }

    /**
     * @return the calls this session got, in order (stand-in only, for tests)
     */
    public List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    /**
     * Records a call, refused as the OM SDK refuses calls on a finished session, and events before its start
     * (stand-in only, for the event classes).
     */
    public synchronized void record(String call, boolean needsStart) {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        if (needsStart && !started) {
            throw new IllegalStateException("AdSession is not started");
        }
        calls.add(call);
    }

    public void registerAdView(View adView) {
        if (adView == null) {
            throw new IllegalArgumentException("Ad view is required");
        }
        record("registerAdView", false);
    }

    public void start() {
        record("start", false);
        started = true;
    }

    public void finish() {
        record("finish", false);
        finished = true;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        record("addFriendlyObstruction " + purpose, false);
    }

    public void removeFriendlyObstruction(View view) {
        record("removeFriendlyObstruction", false);
    }
}
