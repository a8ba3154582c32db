package com.smartadserver.android.coresdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.components.remoteconfig.SCSRemoteConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SCSConfigurationTest {

    private static final int VERSION_ID = 3059;

    /**
     * An SDK configuration made as the SDKs make theirs: the remote configuration of its version id and site id, and
     * the logger settings of the SDK-specific part.
     */
    static class TestConfiguration extends SCSConfiguration {
        volatile Map<String, Object> loggerConfig;

        void configure(Context context, int siteId) {
            configure(context, siteId, new SCSRemoteConfigManager(context, this,
                    "https://config.videoads.example/api/config/" + VERSION_ID + "/" + siteId, null, VERSION_ID));
        }

        @Override
        protected void updateConfiguration(Map<String, Object> smartConfig, Map<String, Object> specificConfig) {
            loggerConfig = (Map<String, Object>) specificConfig.get("logger");
            super.updateConfiguration(smartConfig, specificConfig, null, VERSION_ID);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.clear();
    }

    @Test
    public void configureFetchesAndAppliesTheRemoteConfiguration() {
        TestConfiguration configuration = new TestConfiguration();
        configuration.configure(context, 1234);

        assertEquals("config.videoads.example", StandIn.awaitRequest("/api/config/3059/1234", r -> true).optString("host"));
        StandIn.await("the configuration applied", 10000, () -> configuration.getNetworkId() == 1);
        assertEquals("https://config.videoads.example", configuration.getBaseUrl());
        assertEquals("1234", configuration.getAdCallAdditionalParametersGET().get("configsite"));
        assertEquals(VERSION_ID, configuration.getAdCallAdditionalParametersPOST().get("configversion"));
        assertEquals("https://config.videoads.example/log/intake?site=1234", configuration.loggerConfig.get("URL"));
    }

    @Test
    public void configurationIsKeptForItsTimeToLive() {
        TestConfiguration first = new TestConfiguration();
        first.configure(context, 42);
        StandIn.await("the configuration applied", 10000, () -> first.getNetworkId() == 1);
        StandIn.clear();

        TestConfiguration second = new TestConfiguration();
        second.configure(context, 42);
        assertEquals(1, second.getNetworkId());
        assertTrue(StandIn.requests("/api/config/.*").isEmpty());

        second.fetchRemoteConfiguration(true);
        StandIn.awaitRequest("/api/config/3059/42", r -> true);
    }

    @Test
    public void failedFetchIsRetried() {
        StandIn.fail("/api/config/3059/77", 1);
        TestConfiguration configuration = new TestConfiguration();
        configuration.configure(context, 77);

        StandIn.await("a second request", 15000, () -> StandIn.requests("/api/config/3059/77").size() >= 2);
        StandIn.await("the configuration applied", 10000, () -> configuration.getNetworkId() == 1);
    }

    @Test
    public void invalidSiteIdIsRejected() {
        TestConfiguration configuration = new TestConfiguration();
        assertThrows(SCSConfiguration.ConfigurationException.class, () -> configuration.configure(context, 0));
        assertFalse(configuration.isConfigured());
    }
}
