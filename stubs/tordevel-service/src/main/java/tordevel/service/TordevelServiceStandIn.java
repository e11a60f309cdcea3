// Stand-in for the TORDEVEL service (a small working replacement, not the real one): its token,
// index, storage upload, delegated-auth and tunnel-relay endpoints, written from what the plug-in
// sends and reads.
package tordevel.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * Serves on the loopback address. Everything but the token endpoint and the storage PUT needs a
 * bearer token that this service signed, and a path's system id must be the token's.
 */
public final class TordevelServiceStandIn implements AutoCloseable {
    private static final String SYSTEM_ID_CLAIM = "tordevel://sid";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final long TUNNEL_ANSWER_SECONDS = 30;
    private static final Pattern SYSTEM_PATH = Pattern.compile("/systems/([^/]+)(/.*)");

    private final ObjectMapper mapper = new ObjectMapper();
    private final String clientId;
    private final String clientSecret;
    private final String systemId;
    private final Algorithm algorithm;
    private final Server server;
    private final Map<String, String> uploads = new ConcurrentHashMap<>();
    private final List<JsonNode> indexed = new CopyOnWriteArrayList<>();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Map<String, Grant> renewalRequests = new ConcurrentHashMap<>();
    /** The relay's leader lock: one open tunnel per system id. */
    private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();

    public TordevelServiceStandIn(int port, String clientId, String clientSecret, String systemId) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.systemId = systemId;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        this.algorithm = Algorithm.HMAC256(key);
        this.server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        WebSocketUpgradeHandler webSockets = WebSocketUpgradeHandler.from(server,
            container -> {
                container.setIdleTimeout(Duration.ofSeconds(90)); // outlasts the client's 30 s heartbeat
                container.setMaxTextMessageSize(64L * 1024 * 1024); // above the client's 25 MiB bodies, base64 and framed
                container.addMapping("/v1/tunnel/connect", this::openTunnel);
            });
        webSockets.setHandler(new Api());
        server.setHandler(webSockets);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: TordevelServiceStandIn <port, 0 for any> <client id> <client secret> <system id>");
            System.exit(2);
        }
        TordevelServiceStandIn service = new TordevelServiceStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("TORDEVEL service stand-in listening on http://localhost:" + service.port());
        service.server.join();
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public List<JsonNode> indexed() {
        return indexed;
    }

    public int uploads() {
        return uploads.size();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    private record Reply(int status, String body) {
    }

    private static final class Grant {
        private final String tordevelUserId;
        private final String externalUserId;
        private final String scope;
        private volatile Instant expiresOn;

        private Grant(String tordevelUserId, String externalUserId, String scope, Instant expiresOn) {
            this.tordevelUserId = tordevelUserId;
            this.externalUserId = externalUserId;
            this.scope = scope;
            this.expiresOn = expiresOn;
        }
    }

    private final class Api extends Handler.Abstract {
        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            Reply reply;
            try {
                reply = route(request.getMethod(), Request.getPathInContext(request), request,
                    Content.Source.asString(request, StandardCharsets.UTF_8));
            } catch (Exception e) {
                reply = error(400, "invalid_request", String.valueOf(e.getMessage()));
            }
            response.setStatus(reply.status());
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
            Content.Sink.write(response, true, reply.body(), callback);
            return true;
        }
    }

    private Reply route(String method, String path, Request request, String body) throws Exception {
        if (method.equals("POST") && path.equals("/oauth/token")) {
            return token(body);
        }
        if (method.equals("PUT") && path.startsWith("/storage/objects/")) {
            uploads.put(path.substring("/storage/objects/".length()), body);
            return new Reply(200, "{}");
        }
        String tokenSystemId = systemIdOf(request);
        if (tokenSystemId == null) {
            return error(401, "invalid_token", "A bearer token from this service is required");
        }
        if (method.equals("POST") && path.equals("/storage/upload-url")) {
            String key = UUID.randomUUID().toString();
            return json(200, mapper.createObjectNode()
                .put("url", "http://localhost:" + port() + "/storage/objects/" + key)
                .put("key", key));
        }
        if (method.equals("POST") && path.equals("/v1/tunnel/requests")) {
            return sendDownTunnel(tokenSystemId, mapper.readTree(body));
        }
        Matcher matcher = SYSTEM_PATH.matcher(path);
        if (!matcher.matches()) {
            return error(404, "not_found", method + " " + path);
        }
        if (!matcher.group(1).equals(tokenSystemId)) {
            return error(403, "forbidden", "The token is for another system");
        }
        switch (method + " " + matcher.group(2)) {
            case "POST /events/index":
                return index(mapper.readTree(body), request.getHeaders().get(HttpHeader.USER_AGENT));
            case "POST /delegated-auth/complete":
                return completeDelegatedAuth(mapper.readTree(body));
            case "GET /delegated-auth/renewals":
                return renewalCandidates();
            case "POST /delegated-auth/renewals":
                return submitRenewals(mapper.readTree(body));
            default:
                return error(404, "not_found", method + " " + path);
        }
    }

    private Reply token(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return error(400, "unsupported_grant_type", "Only client_credentials is supported");
        }
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            return error(401, "invalid_client", "Unknown client or wrong secret");
        }
        String token = JWT.create()
            .withSubject(clientId)
            .withClaim(SYSTEM_ID_CLAIM, systemId)
            .withExpiresAt(Instant.now().plusSeconds(TOKEN_LIFETIME_SECONDS))
            .sign(algorithm);
        return json(200, mapper.createObjectNode()
            .put("access_token", token)
            .put("token_type", "Bearer")
            .put("expires_in", TOKEN_LIFETIME_SECONDS));
    }

    /**
     * @return the system id of a valid bearer token, or null
     */
    private String systemIdOf(Request request) {
        String authorization = request.getHeaders().get(HttpHeader.AUTHORIZATION);
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        try {
            return JWT.require(algorithm).build().verify(authorization.substring("Bearer ".length()))
                .getClaim(SYSTEM_ID_CLAIM).asString();
        } catch (JWTVerificationException e) {
            return null;
        }
    }

    private Reply index(JsonNode payload, String userAgent) throws Exception {
        if (payload.has("payload_storage_reference")) {
            String stored = uploads.get(payload.get("payload_storage_reference").asText());
            if (stored == null) {
                return error(400, "invalid_request", "Unknown payload_storage_reference");
            }
            payload = mapper.readTree(stored);
        }
        JsonNode resources = payload.path("resources");
        if (!resources.isArray()) {
            return error(400, "invalid_request", "resources or payload_storage_reference is required");
        }
        for (JsonNode resource : resources) {
            indexed.add(resource);
            System.out.println("index " + resource.path("action").asText() + " context_id=" + resource.path("context_id").asText()
                + " resource_id=" + resource.path("resource_id").asText() + " User-Agent: " + userAgent);
        }
        return json(200, mapper.createObjectNode().put("indexed", resources.size()));
    }

    private Reply completeDelegatedAuth(JsonNode body) {
        String tordevelUserId = body.path("tordevel_user_id").asText(null);
        if (tordevelUserId == null || body.path("access_token").asText(null) == null) {
            return error(400, "invalid_request", "tordevel_user_id and access_token are required");
        }
        Grant grant = new Grant(tordevelUserId, body.path("external_user_id").asText(null), body.path("scope").asText(null),
            Instant.now().plusSeconds(body.path("expires_in").asLong()));
        grants.put(tordevelUserId, grant);
        System.out.println("delegated auth complete for " + tordevelUserId + ", expires " + grant.expiresOn);
        return new Reply(200, "{}");
    }

    private Reply renewalCandidates() {
        ObjectNode body = mapper.createObjectNode();
        ArrayNode candidates = body.putArray("candidates");
        for (Grant grant : grants.values()) {
            String requestId = UUID.randomUUID().toString();
            renewalRequests.put(requestId, grant);
            candidates.addObject()
                .put("request_id", requestId)
                .put("tordevel_user_id", grant.tordevelUserId)
                .put("external_user_id", grant.externalUserId)
                .put("scope", grant.scope)
                .put("current_expires_on", grant.expiresOn.toString());
        }
        return json(200, body);
    }

    private Reply submitRenewals(JsonNode body) {
        for (JsonNode item : List.of(body.path("renewals"), body.path("failures"))) {
            for (JsonNode entry : item) {
                if (!renewalRequests.containsKey(entry.path("request_id").asText())) {
                    return error(400, "invalid_request", "Unknown request_id " + entry.path("request_id").asText());
                }
            }
        }
        for (JsonNode renewal : body.path("renewals")) {
            Grant grant = renewalRequests.remove(renewal.path("request_id").asText());
            grant.expiresOn = Instant.now().plusSeconds(renewal.path("expires_in").asLong());
            System.out.println("delegated auth renewed for " + grant.tordevelUserId + ", expires " + grant.expiresOn);
        }
        for (JsonNode failure : body.path("failures")) {
            renewalRequests.remove(failure.path("request_id").asText());
            System.out.println("delegated auth renewal failed for " + failure.path("tordevel_user_id").asText() + ": "
                + failure.path("error").asText() + " " + failure.path("error_description").asText());
        }
        return new Reply(200, "{}");
    }

    private Object openTunnel(ServerUpgradeRequest request, ServerUpgradeResponse response, Callback callback) {
        String tokenSystemId = systemIdOf(request);
        if (tokenSystemId == null) {
            Response.writeError(request, response, callback, 401);
            return null;
        }
        Tunnel tunnel = new Tunnel(tokenSystemId);
        if (tunnels.putIfAbsent(tokenSystemId, tunnel) != null) {
            // 423 Locked: another process holds this system's tunnel.
            Response.writeError(request, response, callback, 423);
            return null;
        }
        return tunnel;
    }

    /**
     * Sends one http.request frame down the system's tunnel and waits for its http.response.
     */
    private Reply sendDownTunnel(String tokenSystemId, JsonNode body) throws Exception {
        Tunnel tunnel = tunnels.get(tokenSystemId);
        if (tunnel == null || tunnel.session == null) {
            return error(503, "unavailable", "No open tunnel for system " + tokenSystemId);
        }
        String requestId = UUID.randomUUID().toString();
        ObjectNode frame = mapper.createObjectNode().put("type", "http.request");
        frame.putObject("http_request")
            .put("request_id", requestId)
            .put("method", body.path("method").asText("GET"))
            .put("url", body.path("url").asText())
            .put("body_base64", Base64.getEncoder().encodeToString(body.path("body").asText("").getBytes(StandardCharsets.UTF_8)))
            .set("headers", body.has("headers") ? body.get("headers") : mapper.createObjectNode());
        CompletableFuture<JsonNode> answer = new CompletableFuture<>();
        tunnel.pending.put(requestId, answer);
        tunnel.session.sendText(mapper.writeValueAsString(frame), org.eclipse.jetty.websocket.api.Callback.NOOP);
        JsonNode response;
        try {
            response = answer.get(TUNNEL_ANSWER_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return error(504, "timeout", "No answer through the tunnel");
        } finally {
            tunnel.pending.remove(requestId);
        }
        ObjectNode result = mapper.createObjectNode().put("status", response.path("status").asInt());
        result.set("headers", response.path("headers"));
        result.put("body", new String(Base64.getDecoder().decode(response.path("body_base64").asText("")), StandardCharsets.UTF_8));
        result.put("error", response.path("error").asText(""));
        return json(200, result);
    }

    /**
     * Public, as Jetty needs to reach a WebSocket endpoint class.
     */
    public final class Tunnel implements Session.Listener.AutoDemanding {
        private final String tunnelSystemId;
        private final Map<String, CompletableFuture<JsonNode>> pending = new ConcurrentHashMap<>();
        private volatile Session session;

        private Tunnel(String tunnelSystemId) {
            this.tunnelSystemId = tunnelSystemId;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            System.out.println("tunnel open for system " + tunnelSystemId);
        }

        @Override
        public void onWebSocketText(String message) {
            try {
                JsonNode frame = mapper.readTree(message);
                // Heartbeats get no answer.
                if ("http.response".equals(frame.path("type").asText())) {
                    CompletableFuture<JsonNode> answer = pending.get(frame.path("http_response").path("request_id").asText());
                    if (answer != null) {
                        answer.complete(frame.path("http_response"));
                    }
                }
            } catch (Exception e) {
                System.out.println("tunnel frame not understood: " + e.getMessage());
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            tunnels.remove(tunnelSystemId, this);
            System.out.println("tunnel closed for system " + tunnelSystemId + ": " + statusCode + " " + reason);
        }

        @Override
        public void onWebSocketError(Throwable error) {
            tunnels.remove(tunnelSystemId, this);
        }
    }

    private Reply json(int status, JsonNode body) {
        return new Reply(status, body.toString());
    }

    private Reply error(int status, String error, String description) {
        return json(status, mapper.createObjectNode().put("error", error).put("error_description", description));
    }
}
