package ai.tordevel.integration.windchill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.tordevel.integration.client.TordevelTunnelState;
import ai.tordevel.integration.client.TordevelTunnelStatus;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wt.preference.PreferenceHelper;

class WindchillTordevelClientFactoryTest {

    @Test
    void withARequiredPreferenceMissingThereIsNoClient(@TempDir Path dir) throws Exception {
        Path preferences = Files.writeString(dir.resolve("preferences.properties"),
            "/ai/tordevel/integration/windchill/clientId=windchill\n"
                + "/ai/tordevel/integration/windchill/tokenUrl=http://127.0.0.1:9/oauth/token\n"
                + "/ai/tordevel/integration/windchill/url=http://127.0.0.1:9\n");
        System.setProperty(PreferenceHelper.FILE_PROPERTY, preferences.toString());
        try {
            assertNull(WindchillTordevelClientFactory.get());
            TordevelTunnelStatus status = WindchillTordevelClientFactory.getTunnelStatus();
            assertEquals(TordevelTunnelState.STOPPED, status.getState());
            assertEquals("TORDEVEL client is not initialized.", status.getLastError());
        } finally {
            System.clearProperty(PreferenceHelper.FILE_PROPERTY);
        }
    }
}
