/*
 * Checks WindchillTunnelHttpExecutorSupport against a real JDK HttpServer on the loopback address.
 * The server's handler records the last exchange and its body in static fields and answers 201
 * with an Answer header and an echo of the body. The first test expects an allowed request to
 * arrive with its method, path, query and headers and its answer to come back. The second expects
 * each refused URL to come back as an error response that never reaches the server.
 */
package ai.tordevel.integration.windchill;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.tordevel.integration.client.TunnelHttpExecutor.TunnelHttpRequest;
import ai.tordevel.integration.client.TunnelHttpExecutor.TunnelHttpResponse;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WindchillTunnelHttpExecutorSupportTest {
    private static HttpServer server;
    private static String origin;
    /**
     * Written on the server's own thread and read on the test thread, so it is volatile. It stays
     * null until some request reaches the server after forget().
     */
    private static volatile HttpExchange received;
    private static volatile byte[] receivedBody;

    @BeforeAll
    static void startWebTier() throws Exception {
        // Port 0 takes any free port, so the origin is only known after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is stored before the exchange. Both are set before the response is sent, so
            // they are in place once the executor has the 201 answer.
            receivedBody = exchange.getRequestBody().readAllBytes();
            received = exchange;
            // For the body {"a":1} the answer is got {"a":1}.
            byte[] answer = ("got " + new String(receivedBody, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Answer", "yes");
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopWebTier() {
        server.stop(0);
    }

    @BeforeEach
    void forget() {
        // Only received is cleared. This is enough for assertNull at the end of the refusal test
        // to show that none of that test's URLs got through.
        received = null;
    }

    private static TunnelHttpRequest request(String method, String url, String body) {
        TunnelHttpRequest request = new TunnelHttpRequest();
        request.setRequestId("req-1");
        request.setMethod(method);
        request.setUrl(url);
        request.setHeaders(Map.of("X-Trace", List.of("t1"), "Host", List.of("elsewhere")));
        request.setBody(body.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    @Test
    void forwardsAnAllowedRequestAndReturnsTheAnswer() throws Exception {
        // This base has a trailing slash. The refusal test passes its base without one, and in a
        // list.
        WindchillTunnelHttpExecutorSupport executor = new WindchillTunnelHttpExecutorSupport(origin + "/Windchill/");
        TunnelHttpResponse response = executor.execute(request("PUT", origin + "/Windchill/servlet/x?q=1", "{\"a\":1}"));

        assertEquals("PUT", received.getRequestMethod());
        assertEquals("/Windchill/servlet/x?q=1", received.getRequestURI().toString());
        Headers headers = received.getRequestHeaders();
        assertEquals("t1", headers.getFirst("X-Trace"));
        assertEquals("req-1", headers.getFirst("X-TORDEVEL-Request-ID"));
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), headers.getFirst("Host"));
        assertEquals("{\"a\":1}", new String(receivedBody, StandardCharsets.UTF_8));

        assertEquals("req-1", response.getRequestId());
        assertEquals(201, response.getStatus());
        assertEquals(List.of("yes"), response.getHeaders().get("Answer"));
        assertEquals("got {\"a\":1}", new String(response.getBody(), StandardCharsets.UTF_8));
        // On success the error is an empty string, not null.
        assertEquals("", response.getError());
    }

    @Test
    void eachRefusalComesBackAsItsOwnError() throws Exception {
        WindchillTunnelHttpExecutorSupport executor = new WindchillTunnelHttpExecutorSupport(List.of(origin + "/Windchill"));
        String notAllowed = "Target URL is not allowed by tunnel configuration";
        Map<String, String> refusals = new LinkedHashMap<>();
        // Same port and path as an allowed URL; only the host name differs from the configured
        // origin.
        refusals.put("http://localhost:" + server.getAddress().getPort() + "/Windchill/x", notAllowed);
        // Starts with the base text but is not under the /Windchill path.
        refusals.put(origin + "/WindchillX", notAllowed);
        refusals.put(origin + "/Windchill/../admin", notAllowed);
        // The same climb out of the base, written percent-encoded.
        refusals.put(origin + "/Windchill/%2e%2e/admin", notAllowed);
        refusals.put("http://user:pw@" + origin.substring("http://".length()) + "/Windchill/x", notAllowed);
        refusals.put("ftp://127.0.0.1:" + server.getAddress().getPort() + "/Windchill/x", notAllowed);
        // An empty URL gets its own message, not the general refusal.
        refusals.put("", "Target URL is required");

        refusals.forEach((url, error) -> {
            TunnelHttpResponse response;
            // forEach takes a lambda that cannot throw checked exceptions. A throw is wrapped so
            // that the failure names the URL.
            try {
                response = executor.execute(request("GET", url, ""));
            } catch (Exception e) {
                throw new AssertionError(url + " threw", e);
            }
            assertEquals(error, response.getError(), url);
            // A refusal has status 0 and an empty body, not an HTTP error status.
            assertEquals(0, response.getStatus(), url);
            assertArrayEquals(new byte[0], response.getBody(), url);
        });
        assertNull(received);
    }
}
