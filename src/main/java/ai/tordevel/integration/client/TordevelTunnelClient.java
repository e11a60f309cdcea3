/*
 * Keeps an outbound WebSocket tunnel to connectUri, authenticated with a bearer token from
 * OAuth2Client. It answers "http.request" frames by running them through TunnelHttpExecutor and
 * sending "http.response" frames back. Connection attempts, reconnect backoff, heartbeats and
 * request handling all run as tasks on one scheduler, while the tunnel phase lives in an atomic
 * TordevelTunnelState that the callbacks check before acting. A handshake rejected with 423 moves
 * to STANDBY and keeps retrying, and other failures and disconnects retry with exponential
 * backoff. start() begins the cycle, getStatus() reports it, and close() stops it and shuts the
 * scheduler down.
 */
package ai.tordevel.integration.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TordevelTunnelClient implements AutoCloseable {
    private static final Logger logger = LogManager.getLogger(TordevelTunnelClient.class);
    /**
     * Caps the exponent in scheduleReconnect, so the delay stops doubling after the fifth
     * consecutive attempt.
     */
    private static final int MAX_RECONNECT_ATTEMPT_FOR_BACKOFF = 5;
    /**
     * Minimum gap between standby calls before the standby message is logged at info level again;
     * see logStandby.
     */
    private static final long STANDBY_INFO_INTERVAL_MILLIS = 15 * 60 * 1000L;

    private final ObjectMapper mapper;
    private final OAuth2Client oauth2Client;
    private final URI connectUri;
    private final TunnelHttpExecutor executor;
    private final ScheduledExecutorService scheduler;
    private final HttpClient httpClient;
    /**
     * Holds only the socket currently in use. onDisconnect's compareAndSet on it turns events from
     * replaced or already cleared sockets into no-ops.
     */
    private final AtomicReference<WebSocket> webSocket = new AtomicReference<>(null);
    private final AtomicReference<TordevelTunnelState> state = new AtomicReference<>(TordevelTunnelState.STOPPED);
    private volatile String lastError = "";
    private volatile Instant lastConnectedAt;
    private volatile Instant lastStandbyLogAt;
    /**
     * Reset to zero by start() and by each successful connection, and incremented once per
     * scheduled retry. It selects CONNECTING versus RECONNECTING and sets the backoff delay.
     */
    private final AtomicInteger reconnectAttempt = new AtomicInteger(0);
    /**
     * Set by the listener's onOpen and cancelled on every failure, disconnect and close.
     */
    private volatile ScheduledFuture<?> heartbeatTask;
    /**
     * The WebSocket allows one pending text send, so each response or heartbeat waits for the one
     * before it.
     */
    private CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);

    /**
     * Supplies its own ObjectMapper, a single-thread scheduler and a default java.net.http client.
     * The package-private constructor lets callers pass these in instead.
     */
    public TordevelTunnelClient(
        final OAuth2Client oauth2Client,
        final URI connectUri,
        final TunnelHttpExecutor executor) {
        this(
            oauth2Client,
            connectUri,
            executor,
            new ObjectMapper(),
            Executors.newSingleThreadScheduledExecutor(),
            HttpClient.newHttpClient());
    }

    /**
     * The scheduler passed here is shut down by close().
     */
    TordevelTunnelClient(
        final OAuth2Client oauth2Client,
        final URI connectUri,
        final TunnelHttpExecutor executor,
        final ObjectMapper mapper,
        final ScheduledExecutorService scheduler,
        final HttpClient httpClient) {
        this.oauth2Client = oauth2Client;
        this.connectUri = connectUri;
        this.executor = executor;
        this.mapper = mapper;
        this.scheduler = scheduler;
        this.httpClient = httpClient;
    }

    /**
     * No-op while a connection is already being made, held or retried, that is in any state but
     * STOPPED. Otherwise the backoff counter is reset so the first attempt reports CONNECTING.
     */
    public synchronized void start() {
        final TordevelTunnelState current = state.get();
        if (current != TordevelTunnelState.STOPPED) {
            return;
        }
        reconnectAttempt.set(0);
        transition(TordevelTunnelState.STARTING, "");
        scheduleConnect(0L);
    }

    /**
     * The four values are read one by one, not atomically, so a status taken mid-transition can
     * pair fields from different moments.
     */
    public TordevelTunnelStatus getStatus() {
        return new TordevelTunnelStatus(state.get(), lastError, lastConnectedAt, reconnectAttempt.get());
    }

    private void scheduleConnect(final long delayMillis) {
        scheduler.schedule(this::connect, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the scheduler, and the state check makes attempts queued before close() or before
     * another attempt succeeded do nothing. The token is fetched synchronously here. An
     * authentication error goes to onFailure, while a handshake error goes to onConnectFailure.
     */
    private void connect() {
        final TordevelTunnelState current = state.get();
        if (current == TordevelTunnelState.STOPPED || current == TordevelTunnelState.STOPPING || current == TordevelTunnelState.CONNECTED) {
            return;
        }
        transition(reconnectAttempt.get() == 0 ? TordevelTunnelState.CONNECTING : TordevelTunnelState.RECONNECTING, "");
        try {
            final String token = oauth2Client.getAccessToken();
            httpClient.newWebSocketBuilder()
                .header("Authorization", "Bearer " + token)
                .buildAsync(connectUri, new TunnelWebSocketListener())
                .thenAccept(ws -> {
                    // A socket that finishes opening after close() has begun is closed at once and
                    // never stored.
                    if (state.get() == TordevelTunnelState.STOPPING || state.get() == TordevelTunnelState.STOPPED) {
                        ws.sendClose(WebSocket.NORMAL_CLOSURE, "stale");
                        return;
                    }
                    // The new socket is stored before the old one is closed, so the old socket's
                    // close event fails onDisconnect's compareAndSet and triggers no reconnect.
                    final WebSocket previous = webSocket.getAndSet(ws);
                    if (previous != null && previous != ws) {
                        previous.sendClose(WebSocket.NORMAL_CLOSURE, "replaced");
                    }
                    // Resetting here makes the first retry after a later drop wait the shortest
                    // delay.
                    reconnectAttempt.set(0);
                    lastConnectedAt = Instant.now();
                    lastStandbyLogAt = null;
                    transition(TordevelTunnelState.CONNECTED, "");
                    logger.info("TORDEVEL tunnel connected to {}", connectUri);
                })
                .exceptionally(error -> {
                    onConnectFailure(error);
                    return null;
                });
        } catch (Exception ex) {
            onFailure("Could not authenticate TORDEVEL tunnel: " + ex.getMessage(), ex);
        }
    }

    private void onConnectFailure(final Throwable error) {
        // A handshake that fails after close() leaves the client STOPPED and schedules nothing.
        if (state.get() == TordevelTunnelState.STOPPING || state.get() == TordevelTunnelState.STOPPED) {
            return;
        }
        // Failures from buildAsync arrive wrapped in CompletionException, so the handshake
        // exception is found by unwrapping.
        final Throwable cause = unwrap(error);
        if (cause instanceof WebSocketHandshakeException) {
            final WebSocketHandshakeException handshakeException = (WebSocketHandshakeException) cause;
            // 423 Locked: another process holds the relay leader lock
            if (handshakeException.getResponse().statusCode() == 423) {
                // Standby drops any stored socket and heartbeat, then retries on the same backoff
                // schedule as a failure. Once the delay reaches its cap, it polls the lock every
                // 30 seconds.
                cancelHeartbeat();
                final WebSocket socket = webSocket.getAndSet(null);
                if (socket != null) {
                    socket.sendClose(WebSocket.NORMAL_CLOSURE, "leader lock not granted");
                }
                transition(TordevelTunnelState.STANDBY, "TORDEVEL tunnel leader lock is held by another process.");
                logStandby();
                scheduleReconnect();
                return;
            }
        }
        onFailure("Could not connect TORDEVEL tunnel: " + cause.getMessage(), cause);
    }

    /**
     * lastStandbyLogAt is updated on every call, so the gap is measured from the previous standby,
     * not the previous info line. With retries capped at 30 s apart, a continuous standby run logs
     * at info only on its first call. Connecting and closing clear the timestamp so the next run
     * logs at info again.
     */
    private void logStandby() {
        final Instant now = Instant.now();
        final Instant previous = lastStandbyLogAt;
        lastStandbyLogAt = now;
        if (previous == null || now.toEpochMilli() - previous.toEpochMilli() >= STANDBY_INFO_INTERVAL_MILLIS) {
            logger.info("TORDEVEL tunnel standby: another process currently owns the relay leader lock.");
        } else {
            logger.debug("TORDEVEL tunnel standby: relay leader lock still held; retrying later.");
        }
    }

    /**
     * Peels nested CompletionException and ExecutionException layers; for example,
     * CompletionException(ExecutionException(IOException)) gives the IOException. A wrapper
     * without a cause is returned as it is.
     */
    private Throwable unwrap(final Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * FAILED is set just before the check, so the retry is skipped only when close() changed the
     * state in between.
     */
    private void onFailure(final String message, final Throwable error) {
        cancelHeartbeat();
        final WebSocket socket = webSocket.getAndSet(null);
        if (socket != null) {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "failure");
        }
        transition(TordevelTunnelState.FAILED, message);
        logger.warn(message, error);
        if (state.get() != TordevelTunnelState.STOPPING && state.get() != TordevelTunnelState.STOPPED) {
            scheduleReconnect();
        }
    }

    /**
     * Cancels the heartbeat first, then acts only if this socket is still the stored one. A second
     * event for the same socket, such as an error after a failed send followed by its close,
     * therefore does nothing more.
     */
    private void onDisconnect(final WebSocket socket, final String message, final Throwable error) {
        cancelHeartbeat();
        final boolean wasActive = webSocket.compareAndSet(socket, null);
        if (!wasActive) {
            return;
        }
        // A drop during close() completes the stop instead of retrying.
        if (state.get() == TordevelTunnelState.STOPPING || state.get() == TordevelTunnelState.STOPPED) {
            transition(TordevelTunnelState.STOPPED, "");
            return;
        }
        // A socket dropping while in STANDBY is taken as the lock being released and is logged at
        // info without the error.
        if (state.get() == TordevelTunnelState.STANDBY) {
            transition(TordevelTunnelState.RECONNECTING, message);
            logger.info("TORDEVEL tunnel leader lock released; retrying connection.");
            scheduleReconnect();
            return;
        }
        // The message stays as lastError while reconnecting.
        transition(TordevelTunnelState.RECONNECTING, message);
        if (error == null) {
            logger.warn(message);
        } else {
            logger.warn(message, error);
        }
        scheduleReconnect();
    }

    private void scheduleReconnect() {
        final int attempt = reconnectAttempt.incrementAndGet();
        // The delay is 1000 * 2^min(attempt, 5), capped at 30,000 ms. Attempts 1 to 4 wait 2, 4, 8
        // and 16 s, and attempt 5 onwards gives 32 s, cut to 30 s.
        final long delay = Math.min(30_000L, 1000L * (1L << Math.min(attempt, MAX_RECONNECT_ATTEMPT_FOR_BACKOFF)));
        scheduleConnect(delay);
    }

    /**
     * A null error is stored as an empty string, so lastError is never null.
     */
    private void transition(final TordevelTunnelState next, final String error) {
        state.set(next);
        lastError = error == null ? "" : error;
    }

    /**
     * Parsing and the HTTP call run on the scheduler so the listener callback returns at once.
     * With the default single-thread scheduler, requests, heartbeats and reconnects run one after
     * another. Heartbeat frames and other non-request frames get no reply. A frame that fails to
     * parse or to execute is answered with an error frame carrying whatever request id was read by
     * then.
     */
    private void handleMessage(final WebSocket socket, final String raw) {
        scheduler.execute(() -> {
            String requestId = "";
            TunnelFrame responseFrame;
            try {
                final TunnelFrame frame = mapper.readValue(raw, TunnelFrame.class);
                if ("heartbeat".equals(frame.type)) {
                    return;
                }
                if (!"http.request".equals(frame.type) || frame.httpRequest == null) {
                    return;
                }
                // A missing id becomes an empty string, so logging and the error frame still have
                // a value.
                requestId = frame.httpRequest.requestId == null ? "" : frame.httpRequest.requestId;
                logger.debug("TORDEVEL tunnel request received request_id={}", requestId);
                responseFrame = new TunnelFrame();
                responseFrame.type = "http.response";
                responseFrame.httpResponse = execute(frame.httpRequest);
            } catch (Exception ex) {
                logger.error("TORDEVEL tunnel request failed request_id={}", requestId, ex);
                responseFrame = TunnelFrame.error(requestId, ex.getMessage());
            }
            // sendText reports failed sends itself, so this catch covers serialization errors.
            try {
                sendText(socket, mapper.writeValueAsString(responseFrame), "Could not send TORDEVEL tunnel response: ");
            } catch (Exception ex) {
                onDisconnect(socket, "Could not send TORDEVEL tunnel response: " + ex.getMessage(), ex);
            }
        });
    }

    /**
     * Copies the wire request into the executor's request, turning an absent or empty body_base64
     * into an empty byte array. The response id comes from the executor's response and replaces
     * the one copied from the frame. A null response body makes the Base64 encoding throw, and
     * handleMessage answers that with an error frame.
     */
    private TunnelHttpResponseFrame execute(final TunnelHttpRequestFrame frame) throws Exception {
        final TunnelHttpResponseFrame result = new TunnelHttpResponseFrame();
        result.requestId = frame.requestId;
        final TunnelHttpExecutor.TunnelHttpRequest request = new TunnelHttpExecutor.TunnelHttpRequest();
        request.setRequestId(frame.requestId);
        request.setMethod(frame.method);
        request.setUrl(frame.url);
        request.setHeaders(frame.headers);
        request.setBody(frame.bodyBase64 == null || frame.bodyBase64.isEmpty() ? new byte[0] : Base64.getDecoder().decode(frame.bodyBase64));
        final TunnelHttpExecutor.TunnelHttpResponse response = executor.execute(request);
        result.requestId = response.getRequestId();
        result.status = response.getStatus();
        result.headers = response.getHeaders();
        result.error = response.getError();
        result.bodyBase64 = Base64.getEncoder().encodeToString(response.getBody());
        return result;
    }

    @Override
    public synchronized void close() {
        transition(TordevelTunnelState.STOPPING, "");
        cancelHeartbeat();
        final WebSocket socket = webSocket.getAndSet(null);
        if (socket != null) {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "closed");
        }
        transition(TordevelTunnelState.STOPPED, "");
        lastStandbyLogAt = null;
        scheduler.shutdownNow();
    }

    /**
     * Each connection attempt gets its own listener, so each socket has its own fragment buffer.
     */
    private class TunnelWebSocketListener implements WebSocket.Listener {
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(final WebSocket webSocket) {
            // Asks for exactly one message, and onText asks for the next after each fragment, so
            // frames arrive one at a time.
            webSocket.request(1);
            // onOpen can run before thenAccept sets CONNECTED, but sendHeartbeat skips in any
            // other state. The first beat comes 30 s after opening.
            heartbeatTask = scheduler.scheduleAtFixedRate(() -> sendHeartbeat(webSocket), 30, 30, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
            // Text can arrive in several fragments, which collect until last is true. The buffer
            // is then emptied for the next message.
            buffer.append(data);
            if (last) {
                final String message = buffer.toString();
                buffer.setLength(0);
                handleMessage(webSocket, message);
            }
            webSocket.request(1);
            // Returning null is allowed here because the data has already been copied into the
            // buffer.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(final WebSocket webSocket, final int statusCode, final String reason) {
            onDisconnect(webSocket, "TORDEVEL tunnel closed: " + statusCode + " " + reason, null);
            return null;
        }

        @Override
        public void onError(final WebSocket webSocket, final Throwable error) {
            onDisconnect(webSocket, "TORDEVEL tunnel error: " + error.getMessage(), error);
        }
    }

    /**
     * Sends nothing for a null socket or in any state but CONNECTED.
     */
    private void sendHeartbeat(final WebSocket socket) {
        if (socket == null || state.get() != TordevelTunnelState.CONNECTED) {
            return;
        }
        try {
            final TunnelFrame frame = new TunnelFrame();
            frame.type = "heartbeat";
            sendText(socket, mapper.writeValueAsString(frame), "TORDEVEL tunnel heartbeat failed: ");
        } catch (Exception ex) {
            onDisconnect(socket, "TORDEVEL tunnel heartbeat failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Starts once the previous send has completed, whether or not it succeeded. A send that fails
     * is handled as a disconnect of its socket.
     */
    private synchronized void sendText(final WebSocket socket, final String text, final String failure) {
        // handle maps a failed earlier send to null so one failure does not block later sends.
        // Being synchronized keeps the read-and-replace of lastSend atomic between heartbeat and
        // response callers.
        lastSend = lastSend
            .handle((ignored, error) -> null)
            .thenCompose(ignored -> socket.sendText(text, true))
            .whenComplete((ignored, error) -> {
                if (error != null) {
                    final Throwable cause = unwrap(error);
                    onDisconnect(socket, failure + cause.getMessage(), cause);
                }
            });
    }

    /**
     * cancel(true) also interrupts a heartbeat that is running at that moment.
     */
    private void cancelHeartbeat() {
        final ScheduledFuture<?> task = heartbeatTask;
        if (task != null) {
            task.cancel(true);
            heartbeatTask = null;
        }
    }

    /**
     * JSON envelope whose type is "heartbeat", "http.request" or "http.response". The code reads
     * httpRequest only for requests and fills httpResponse only for responses.
     */
    private static class TunnelFrame {
        @JsonProperty("type")
        public String type;
        @JsonProperty("http_request")
        public TunnelHttpRequestFrame httpRequest;
        @JsonProperty("http_response")
        public TunnelHttpResponseFrame httpResponse;

        /**
         * Leaves status at 0 and the body empty, so the frame carries only the request id and
         * error text.
         */
        private static TunnelFrame error(final String requestId, final String error) {
            final TunnelFrame frame = new TunnelFrame();
            frame.type = "http.response";
            frame.httpResponse = new TunnelHttpResponseFrame();
            frame.httpResponse.requestId = requestId;
            frame.httpResponse.error = error;
            return frame;
        }
    }

    /**
     * Headers are multi-valued per name, and the body travels as Base64 text.
     */
    private static class TunnelHttpRequestFrame {
        @JsonProperty("request_id")
        public String requestId;
        @JsonProperty("method")
        public String method;
        @JsonProperty("url")
        public String url;
        @JsonProperty("headers")
        public Map<String, List<String>> headers;
        @JsonProperty("body_base64")
        public String bodyBase64;
    }

    /**
     * The defaults make body_base64 and error serialize as empty strings when unset.
     */
    private static class TunnelHttpResponseFrame {
        @JsonProperty("request_id")
        public String requestId;
        @JsonProperty("status")
        public int status;
        @JsonProperty("headers")
        public Map<String, List<String>> headers;
        @JsonProperty("body_base64")
        public String bodyBase64 = "";
        @JsonProperty("error")
        public String error = "";
    }
}
