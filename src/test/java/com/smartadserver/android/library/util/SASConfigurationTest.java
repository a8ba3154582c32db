package com.smartadserver.android.library.util;

import static org.junit.Assert.assertEquals;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The display library's configuration, as the app makes it: the remote configuration of its site is fetched from the
 * stand-in and applied to the ad calls and to the remote logger.
 */
@RunWith(RobolectricTestRunner.class)
public class SASConfigurationTest {

    @Test
    public void configureFetchesAndAppliesTheRemoteConfiguration() throws Exception {
        StandIn.clear();
        // a configuration as at the app's start: the shared one may have been configured by an earlier test
        SASConfiguration configuration = new SASConfiguration();
        // the IAB frameworks of the display SDK, read by its video tracking macros
        assertEquals("1,2,3,4,5,7", configuration.getIabFrameworksIfAny());
        configuration.configure(RuntimeEnvironment.getApplication(), 1);

        JSONObject request = StandIn.awaitRequest("/api/config/3061/1", r -> true);
        assertEquals("mobileconfig.cdn.example", request.getString("host"));
        // the logger is configured first, the ad call parameters last
        StandIn.await("the remote configuration applied", 10000,
                () -> SASRemoteLogger.getSharedInstance().getEndPointUrl().equals("https://mobileconfig.cdn.example/log/intake?site=1")
                        && configuration.getAdCallAdditionalParametersGET().containsKey("configsite"));
        assertEquals("https://mobileconfig.cdn.example", configuration.getBaseUrl());
        assertEquals(1, configuration.getNetworkId());
        assertEquals("1", configuration.getAdCallAdditionalParametersGET().get("configsite"));
    }
}
