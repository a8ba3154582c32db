package com.smartadserver.android.instreamsdk.util;

import static org.junit.Assert.assertEquals;

import com.smartadserver.android.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SVSConfigurationTest {

    @Test
    public void configureFetchesAndAppliesTheInstreamRemoteConfiguration() {
        StandIn.clear();
        // a configuration not configured yet (the shared one may have been configured by another test)
        SVSConfiguration configuration = new SVSConfiguration();
        configuration.configure(RuntimeEnvironment.getApplication(), 4321);

        assertEquals("config.videoads.example", StandIn.awaitRequest("/api/config/3059/4321", request -> true).optString("host"));
        StandIn.await("the configuration applied", 10000, () -> configuration.getAdCallAdditionalParametersGET().containsKey("configsite"));
        assertEquals(1, configuration.getNetworkId());
        assertEquals("https://config.videoads.example", configuration.getBaseUrl());
        assertEquals("4321", configuration.getAdCallAdditionalParametersGET().get("configsite"));
    }
}
