package com.smartadserver.android.instreamsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.util.SCSConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the libraries' configuration, on the instream library's (made as at the app's start: the shared one
 * may have been configured by another test): an invalid site id is refused, a failed fetch is retried, and a fetched
 * configuration is kept for its time to live.
 */
@RunWith(RobolectricTestRunner.class)
public class SVSConfigurationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void invalidSiteIdIsRefusedFailedFetchIsRetriedAndTheConfigurationIsKeptForItsTimeToLive() {
        StandIn.clear();
        SVSConfiguration invalid = new SVSConfiguration();
        // Site id 0 is refused with an exception, and the instance stays unconfigured.
        assertThrows(SCSConfiguration.ConfigurationException.class, () -> invalid.configure(context, 0));
        assertFalse(invalid.isConfigured());

        // The first fetch for site 77 fails, and the instance retries on its own, hence at least
        // two requests.
        StandIn.fail("/api/config/3059/77", 1);
        SVSConfiguration first = new SVSConfiguration();
        first.configure(context, 77);
        StandIn.await("a second request", 15000, () -> StandIn.requests("/api/config/3059/77").size() >= 2);
        // The network id 1 comes from the fetched configuration.
        StandIn.await("the configuration applied", 10000, () -> first.getNetworkId() == 1);
        // Cleared so that the second instance can be shown to make no request.
        StandIn.clear();

        SVSConfiguration second = new SVSConfiguration();
        // A second instance for the same site uses the configuration the first one stored, without
        // a request, while its time to live runs.
        second.configure(context, 77);
        assertEquals(1, second.getNetworkId());
        assertTrue(StandIn.requests("/api/config/.*").isEmpty());
        // Passing true requests the configuration again, even though the stored one is still live.
        second.fetchRemoteConfiguration(true);
        StandIn.awaitRequest("/api/config/3059/77", r -> true);
    }
}
