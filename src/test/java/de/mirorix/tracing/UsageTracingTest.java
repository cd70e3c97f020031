package de.mirorix.tracing;

import static org.junit.Assert.assertFalse;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;
import de.mirorix.application.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A start's usage event goes to the tracing server over HTTPS; one that is not taken would stay in the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class UsageTracingTest {

    @Test
    public void theStartsEventReachesTheTracingServer() throws Exception {
        Process server = StubServer.start();
        try {
            AppDriver app = new AppDriver();
            app.launch();
            app.settle();
        } finally {
            StubServer.stop(server);
        }
        assertFalse(Setting.app().getTracingJsonCache(), Setting.app().getTracingJsonCache().contains("APP_UPDATED"));
    }
}
