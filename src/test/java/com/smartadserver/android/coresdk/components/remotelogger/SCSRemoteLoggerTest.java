package com.smartadserver.android.coresdk.components.remotelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.components.remoteconfig.SCSRemoteConfigManager;
import com.smartadserver.android.coresdk.components.remoteconfig.SCSRemoteConfigManagerListener;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogErrorNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogMeasureNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SCSRemoteLoggerTest {

    @Test
    public void logsArePostedToTheIntakeOfTheRemoteConfigurationWithItsLevelAndSampling() throws Exception {
        Map<String, Object>[] loggerConfig = new Map[1];
        new SCSRemoteConfigManager(null, new SCSRemoteConfigManagerListener() {
            @Override
            public void onConfigurationFetched(Map<String, Object> smartConfig, Map<String, Object> specificConfig) {
                loggerConfig[0] = (Map<String, Object>) specificConfig.get("logger");
            }

            @Override
            public void onConfigurationFetchFailed(Exception e) {
            }
        }, "https://config.videoads.example/api/config/3059/55", null, 3059).fetchRemoteConfiguration(true);
        StandIn.await("the remote configuration", 10000, () -> loggerConfig[0] != null);

        SCSRemoteLogger logger = new SCSRemoteLogger("https://ads.example/unconfigured", "video");
        logger.configureFromRemoteConfig(loggerConfig[0]);
        assertNull(logger.generateLog("Stall info", SCSRemoteLog.LogLevel.DEBUG));

        List<SCSLogNode> errorNodes = Collections.singletonList(new SCSLogErrorNode("timed out", null, 5000));
        SCSRemoteLog log = logger.generateLog("Ad call error", SCSRemoteLog.LogLevel.ERROR, "ad_call_error", "https://ads.example/ac", errorNodes);
        logger.log(log, Collections.singletonList(new SCSLogMeasureNode(Collections.singletonMap("response_time", 340))));

        JSONObject request = StandIn.awaitRequest("/log/intake", r -> r.optString("body").contains("Ad call error"));
        assertEquals("55", request.getJSONObject("query").getString("site"));
        JSONObject sent = new JSONArray(request.getString("body")).getJSONObject(0);
        assertEquals("error", sent.getString("level"));
        assertEquals("video", sent.getString("category"));
        assertEquals("ads.example", sent.getString("host"));
        assertTrue(sent.getBoolean("secured"));
        assertEquals("timed out", sent.getJSONObject("error").getString("message"));
        assertEquals(340, sent.getJSONObject("measure").getInt("response_time"));

        logger.configureFromRemoteConfig(Collections.singletonMap("samplingRate", Collections.singletonMap("error", 0)));
        assertNull(logger.generateLog("Ad call error", SCSRemoteLog.LogLevel.ERROR));
    }
}
