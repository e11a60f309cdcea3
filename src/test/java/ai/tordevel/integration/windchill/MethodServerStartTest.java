package ai.tordevel.integration.windchill;

import static ai.tordevel.integration.client.TordevelClientTest.await;
import static ai.tordevel.integration.client.TordevelClientTest.throughTunnel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import tordevel.service.TordevelServiceStandIn;
import wt.fc.PersistenceManagerEvent;
import wt.inf.container.WTContainer;
import wt.method.MethodServerMain;
import wt.preference.PreferenceHelper;
import wt.services.ManagerService;

/**
 * The plug-in as Windchill starts it: the stand-in method server with the xconf, against the
 * TORDEVEL service stand-in. The first test sets the preferences that the others run on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MethodServerStartTest {
    @TempDir
    static Path dir;
    private static Path preferences;
    private static TordevelServiceStandIn service;
    private static String serviceUrl;
    private static MethodServerMain methodServer;

    private static String preference(String name, String value) {
        return "/ai/tordevel/integration/windchill/" + name + "=" + value + "\n";
    }

    @BeforeAll
    static void start() throws Exception {
        service = new TordevelServiceStandIn(0, "windchill", "s3cret", "sys-1");
        serviceUrl = "http://localhost:" + service.port();
        preferences = Files.writeString(dir.resolve("preferences.properties"), preference("clientId", "windchill"));
        System.setProperty(PreferenceHelper.FILE_PROPERTY, preferences.toString());
        methodServer = new MethodServerMain(Path.of("src/main/xconf/tordevel-windchill.xconf"), 0);
    }

    @AfterAll
    static void stop() throws Exception {
        methodServer.shutdown();
        service.close();
        System.clearProperty(PreferenceHelper.FILE_PROPERTY);
    }

    @Test
    @Order(1)
    void theClientIsBuiltOncePreferencesAreSetAndItsTunnelReachesTheWebTier() throws Exception {
        assertTrue(methodServer.execute("status").startsWith("tunnel: STOPPED TORDEVEL client is not initialized."));

        String webTier = "http://localhost:" + methodServer.webPort() + "/Windchill";
        Files.writeString(preferences, preference("clientId", "windchill") + preference("clientSecret", "s3cret")
            + preference("tokenUrl", serviceUrl + "/oauth/token") + preference("url", serviceUrl)
            + preference("queueMaxSize", "1") + preference("tunnelEnabled", "true")
            + preference("tunnelUrl", serviceUrl) + preference("tunnelAllowedBaseUrls", webTier));
        methodServer.execute("reload");
        await(() -> WindchillTordevelClientFactory.getTunnelStatus().isConnected());

        String received = throughTunnel(serviceUrl, webTier + "/servlet/x?q=1").path("body").asText();
        assertTrue(received.startsWith("POST /Windchill/servlet/x\nquery: q=1\n"), received);
        assertTrue(received.contains("\nX-trace: t1\n") && received.endsWith("\n\nping"), received);
    }

    @Test
    @Order(2)
    void storedModifiedAndDeletedPartsReachTheIndex() throws Exception {
        String[] created = methodServer.execute("create part bolt Product1").split(" in ");
        methodServer.execute("modify " + created[0]);
        methodServer.execute("delete " + created[0]);

        List<String> actions = new ArrayList<>();
        for (JsonNode resource : service.indexed()) {
            if (resource.path("resource_id").asText().equals(created[0]) && resource.path("context_id").asText().equals(created[1])) {
                actions.add(resource.path("action").asText());
            }
        }
        assertEquals(List.of("CREATED", "UPDATED", "DELETED"), actions);
    }

    @Test
    @Order(2)
    void anEventOnAnotherTypeSendsNothing() throws Exception {
        int indexed = service.indexed().size();
        ManagerService.getDefault().dispatchVetoableEvent(
            new PersistenceManagerEvent(PersistenceManagerEvent.POST_STORE, new WTContainer("Product2")),
            PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_STORE));
        assertEquals(indexed, service.indexed().size());
        assertEquals(0L, WindchillTordevelClientFactory.get().getQueuedItems());
    }

    @Test
    @Order(2)
    void renderDrawsTheTagWithThePartsReference() throws Exception {
        String part = methodServer.execute("create part nut Product1").split(" in ")[0];
        assertEquals("<iqlm-resource-actions data-identity=\"" + part + "\"></iqlm-resource-actions>",
            methodServer.execute("render " + part));
    }
}
