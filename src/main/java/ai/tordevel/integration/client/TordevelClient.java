/*
 * Queues ActionedResource items, deduplicated by context and resource id, and posts them to the
 * system's index endpoint on a fixed timer or as soon as maxItems distinct items are waiting.
 * Every outbound call first takes a bearer token and system id from the OAuth2 client, then goes
 * through one pooled HTTP client whose retry strategy re-sends on I/O errors and on any non-2xx
 * status. Index payloads above maxPayloadSize are uploaded to a storage URL first, and only the
 * storage key is posted. The class also handles the delegated-auth endpoints and owns at most one
 * tunnel, which close() stops before the final flush and shutdown.
 */
package ai.tordevel.integration.client;

import ai.tordevel.integration.client.model.ActionedResource;
import ai.tordevel.integration.client.model.DelegatedAuthCompletePayload;
import ai.tordevel.integration.client.model.DelegatedAuthRenewalFailure;
import ai.tordevel.integration.client.model.DelegatedAuthRenewalResult;
import ai.tordevel.integration.client.model.DelegatedAuthRenewalsPayload;
import ai.tordevel.integration.client.model.DelegatedAuthRenewalsResponse;
import ai.tordevel.integration.client.model.IndexResourcesPayload;
import ai.tordevel.integration.client.model.PayloadStorageReference;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hc.client5.http.HttpRequestRetryStrategy;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.util.TimeValue;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TordevelClient {
    private static final Logger logger = LogManager.getLogger(TordevelClient.class);

    private static final int MAX_RETRIES = 3;
    private static final int BACKOFF_TIME_MS = 2000;
    private static final String UPLOAD_URL_ENDPOINT = "/storage/upload-url";
    public static final String INDEX_URL_ENDPOINT_TEMPLATE = "/systems/%s/events/index";
    private static final String DELEGATED_AUTH_COMPLETE_ENDPOINT_TEMPLATE = "/systems/%s/delegated-auth/complete";
    private static final String DELEGATED_AUTH_RENEWALS_ENDPOINT_TEMPLATE = "/systems/%s/delegated-auth/renewals";

    /**
     * Size limit in bytes of the UTF-8 index payload; -1 turns the upload-URL path off so every
     * payload is posted inline.
     */
    private final Long maxPayloadSize;
    private OAuth2Client oauth2Client;
    private final String baseUrl;
    private final ObjectMapper mapper;
    /**
     * Guarded by its own monitor; LinkedHashMap keeps insertion order, so drains send the oldest
     * keys first.
     */
    private final Map<String, ActionedResource> pendingBatch = new LinkedHashMap<>();
    private final AtomicLong itemsSentSuccessfully = new AtomicLong(0);
    private final AtomicLong itemsFailedToSend = new AtomicLong(0);
    /**
     * Holds only the most recent batch failure; a later successful send does not clear it.
     */
    private String lastErrorMessage;
    private final int maxItems;
    private final long maxWaitTime;
    private final Date statsSince = new Date();
    /**
     * One thread runs the timed flush, so timed sends never overlap each other, but they can
     * overlap a size-triggered send on a caller's thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private CloseableHttpClient httpClient;
    /**
     * Read and replaced only inside the synchronized tunnel methods, so at most one tunnel is live
     * at a time.
     */
    private TordevelTunnelClient tunnelClient;

    public TordevelClient(String clientId, String clientSecret, String tokenUrl, String baseUrl, int maxItems,
            long maxWaitTime, String userAgent, Long maxPayloadSize) {
        this.baseUrl = baseUrl;

        this.mapper = new ObjectMapper();
        // Dates in payloads are written with a zone offset, for example Z for UTC or +02:00.
        this.mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"));

        this.maxItems = maxItems;
        this.maxWaitTime = maxWaitTime;
        // A null limit falls back to 220 * 1024 = 225280 bytes.
        this.maxPayloadSize = Optional.ofNullable(maxPayloadSize).orElse(220 * 1024L);
        
        // init http client with retry strategy
        this.httpClient = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager())
            .setRetryStrategy(createRetryStrategy())
            .evictIdleConnections(TimeValue.ofSeconds(30))
            .evictExpiredConnections()
            .setUserAgent(userAgent)
            .build();

        // The OAuth2 client shares this HTTP client, so token requests also go through the retry
        // strategy and connection pool.
        this.oauth2Client = new OAuth2Client(this.httpClient, clientId, clientSecret, tokenUrl);

        // Schedule the batch sender to run at the defined interval
        scheduleBatchSender();
    }

    public void addResourceToBatch(ActionedResource resource) {
        int currentSize;
        synchronized (pendingBatch) {
            // Removing before putting moves a re-added key to the end of the order and keeps the
            // newest value: adding A, B, then A again leaves the order B, A with the second A.
            String key = dedupeKey(resource);
            pendingBatch.remove(key);
            pendingBatch.put(key, resource);
            // The size is read inside the lock but the send happens outside it, so two threads may
            // both see the threshold; drainBatch takes each item only once, so the second send
            // sends what is left or nothing.
            currentSize = pendingBatch.size();
        }
        logger.debug("Added resource to batch queue. Current deduped queue size: {}", currentSize);

        // With maxItems 100, the 100th distinct key triggers an immediate send of up to 100 items.
        if (currentSize >= maxItems)
            sendBatch();
    }

    private void scheduleBatchSender() {
        // sendBatch catches Exception, so a failed send does not throw out of this task and stop
        // later timed runs.
        scheduler.scheduleAtFixedRate(() -> {
            if (getQueuedItems() > 0)
                sendBatch();
        }, maxWaitTime, maxWaitTime, TimeUnit.MILLISECONDS);
        logger.info("Batch sender scheduled to run every {} milliseconds.", maxWaitTime);
    }

    private void sendBatch() {
        List<ActionedResource> batch = drainBatch(maxItems);
        if (!batch.isEmpty()) {
            logger.info("Sending batch of {} resources.", batch.size());

            try {
                indexResources(batch);
            } catch (Exception e) {
                // The batch has already been removed from the queue, so a failed send is not
                // retried here; its items are dropped.
                lastErrorMessage = "Failed to send batch of resources: " + e.getMessage();
                logger.error("Error sending batch of resources", e);
            }
        }
    }

    private List<ActionedResource> drainBatch(int limit) {
        List<ActionedResource> batch = new ArrayList<>(limit);
        synchronized (pendingBatch) {
            // Keys are collected first and removed after the loop, because removing from the map
            // while iterating its entry set would throw ConcurrentModificationException.
            List<String> drainedKeys = new ArrayList<>(limit);
            for (Map.Entry<String, ActionedResource> entry : pendingBatch.entrySet()) {
                batch.add(entry.getValue());
                drainedKeys.add(entry.getKey());
                // A limit of 0 still takes one item, since the check runs after the first add.
                if (batch.size() >= limit)
                    break;
            }
            for (String key : drainedKeys) {
                pendingBatch.remove(key);
            }
        }
        return batch;
    }

    private String dedupeKey(ActionedResource resource) {
        // The newline separator keeps pairs such as ("ab", "c") and ("a", "bc") apart; a null id
        // becomes the text "null".
        return resource.getContextId() + "\n" + resource.getResourceId();
    }

    public void indexResources(List<ActionedResource> resources) throws Exception {
        String accessToken = this.oauth2Client.getAccessToken();
        // With no system id, orElseThrow() throws NoSuchElementException before anything is sent.
        String systemId = this.oauth2Client.getSystemId().orElseThrow();

        IndexResourcesPayload payload = new IndexResourcesPayload(resources);
        String payloadString = this.mapper.writeValueAsString(payload);
        byte[] payloadBytes = payloadString.getBytes(StandardCharsets.UTF_8);
        
        StringEntity entity;
        // The size is measured on the UTF-8 bytes, not the character count, so multibyte text
        // reaches the limit sooner.
        if (this.maxPayloadSize != -1 && payloadBytes.length > this.maxPayloadSize) {
            // The KB values use integer division, so 300000 bytes logs as 292KB against a 220KB
            // limit.
            logger.info("Payload size is {}KB, exceeding the {}KB limit. Using upload URL.", payloadBytes.length/1024, this.maxPayloadSize/1024);
            
            String uploadURLResponse = generateUploadURL(this.httpClient);
            ObjectNode uploadURLObject = (ObjectNode) this.mapper.readTree(uploadURLResponse);

            // The upload-URL response must be a JSON object with "url" and "key" fields.
            String uploadURL = uploadURLObject.get("url").asText();
            String key = uploadURLObject.get("key").asText();

            // The full payload is uploaded before the index call, and the index request then
            // carries only the storage key.
            uploadPayload(uploadURL, payloadString);

            PayloadStorageReference payloadReference = new PayloadStorageReference(key);    
            entity = new StringEntity(this.mapper.writeValueAsString(payloadReference), ContentType.APPLICATION_JSON);
        } else {
            entity = new StringEntity(payloadString, ContentType.APPLICATION_JSON);
        }
        
        HttpPost post = new HttpPost(this.baseUrl + String.format(INDEX_URL_ENDPOINT_TEMPLATE, systemId));
        post.setEntity(entity);
        post.setHeader("Authorization", "Bearer " + accessToken);

        // The retry strategy has already retried non-2xx responses, so this only sees the final
        // one. Only a non-2xx here adds to itemsFailedToSend. Token, upload, serialization or I/O
        // exceptions leave both counters unchanged.
        try (CloseableHttpResponse response = this.httpClient.execute(post)) {
            if (response.getCode() < 200 || response.getCode() >= 300) {
                itemsFailedToSend.addAndGet(resources.size());
                logger.error("Failed to index resources. Status code: {}", response.getCode());
                throw new CommunicationException("Failed to index resources. Status code: " + response.getCode());
            }

            itemsSentSuccessfully.addAndGet(resources.size());
            logger.info("Successfully sent {} resources to be indexed", resources.size());
        }
    }

    public void completeDelegatedAuth(DelegatedAuthCompletePayload payload) throws Exception {
        String accessToken = this.oauth2Client.getAccessToken();
        String systemId = this.oauth2Client.getSystemId()
                .orElseThrow(() -> new CommunicationException("Missing system ID in TORDEVEL client token"));
        HttpPost post = new HttpPost(this.baseUrl + String.format(DELEGATED_AUTH_COMPLETE_ENDPOINT_TEMPLATE, systemId));
        post.setHeader("Authorization", "Bearer " + accessToken);
        post.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        post.setEntity(new StringEntity(this.mapper.writeValueAsString(payload), ContentType.APPLICATION_JSON));

        try (CloseableHttpResponse response = this.httpClient.execute(post)) {
            if (response.getCode() < 200 || response.getCode() >= 300) {
                // The body is read only from the final response, after the retry strategy has
                // given up.
                String body = response.getEntity() != null
                        ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                        : "";
                throw new CommunicationException("Failed to complete delegated auth. Status code: "
                        + response.getCode() + " Body: " + body);
            }
        }
    }

    public DelegatedAuthRenewalsResponse fetchDelegatedAuthRenewals() throws Exception {
        String accessToken = this.oauth2Client.getAccessToken();
        String systemId = this.oauth2Client.getSystemId()
                .orElseThrow(() -> new CommunicationException("Missing system ID in TORDEVEL client token"));
        // Fetch uses GET on the same renewals path that submitDelegatedAuthRenewals posts to.
        HttpGet get = new HttpGet(this.baseUrl + String.format(DELEGATED_AUTH_RENEWALS_ENDPOINT_TEMPLATE, systemId));
        get.setHeader("Authorization", "Bearer " + accessToken);

        try (CloseableHttpResponse response = this.httpClient.execute(get)) {
            if (response.getCode() < 200 || response.getCode() >= 300) {
                String body = response.getEntity() != null
                        ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                        : "";
                throw new CommunicationException("Failed to fetch delegated auth renewals. Status code: "
                        + response.getCode() + " Body: " + body);
            }

            HttpEntity entity = response.getEntity();
            // A response with no entity is parsed as an empty JSON object instead of failing.
            String body = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "{}";
            return this.mapper.readValue(body, DelegatedAuthRenewalsResponse.class);
        }
    }

    public void submitDelegatedAuthRenewals(List<DelegatedAuthRenewalResult> renewals,
            List<DelegatedAuthRenewalFailure> failures) throws Exception {
        String accessToken = this.oauth2Client.getAccessToken();
        String systemId = this.oauth2Client.getSystemId()
                .orElseThrow(() -> new CommunicationException("Missing system ID in TORDEVEL client token"));
        HttpPost post = new HttpPost(this.baseUrl + String.format(DELEGATED_AUTH_RENEWALS_ENDPOINT_TEMPLATE, systemId));
        post.setHeader("Authorization", "Bearer " + accessToken);
        post.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        // Successful renewals and failures go together in one request body.
        post.setEntity(new StringEntity(
                this.mapper.writeValueAsString(new DelegatedAuthRenewalsPayload(renewals, failures)),
                ContentType.APPLICATION_JSON));

        try (CloseableHttpResponse response = this.httpClient.execute(post)) {
            if (response.getCode() < 200 || response.getCode() >= 300) {
                String body = response.getEntity() != null
                        ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                        : "";
                throw new CommunicationException("Failed to submit delegated auth renewals. Status code: "
                        + response.getCode() + " Body: " + body);
            }
        }
    }

    private String generateUploadURL(CloseableHttpClient client) throws Exception {
        HttpPost post = new HttpPost(this.baseUrl + UPLOAD_URL_ENDPOINT);
        // The token is fetched again here, separately from the one indexResources already holds
        // for the index call.
        post.setHeader("Authorization", "Bearer " + this.oauth2Client.getAccessToken());

        try (CloseableHttpResponse response = client.execute(post)) {
            if (response.getCode() < 200 || response.getCode() >= 300)
                throw new RuntimeException("Failed to get upload URL. Status code: " + response.getCode());
            
            HttpEntity entity = response.getEntity();
            // Returns null when the response has no body.
            return entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
        }
    }

    private void uploadPayload(String uploadURL, String payload) throws Exception {
        // The PUT sets no Authorization header; only the payload body is sent to the given URL.
        HttpPut put = new HttpPut(uploadURL);
        put.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));

        try (CloseableHttpResponse response = this.httpClient.execute(put)) {
            if (response.getCode() >= 200 && response.getCode() < 300)
                logger.info("Payload successfully uploaded to upload URL.");
            else {
                logger.error("Failed to upload payload. Status code: {}", response.getCode());
                throw new CommunicationException("Failed to upload payload. Status code: " + response.getCode());
            }
        }
    }

    /**
     * The tunnel stops first. Then one last send runs, which is still capped at maxItems. After
     * shutdown no more timer runs occur, and the HTTP client's connections are closed.
     */
    public void close() {
        // Stopping the tunnel takes the same monitor as startTunnel, so a tunnel being started at
        // the same time finishes first and is then closed.
        stopTunnel();
        sendBatch(); // Send any remaining items before shutting down
        scheduler.shutdown();
        try {
            // Waits up to 60 seconds for a timed send already running, so it can finish before the
            // HTTP client closes below.
            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS))
                scheduler.shutdownNow();
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
        this.httpClient.close(CloseMode.GRACEFUL);
    }

    public synchronized TordevelTunnelClient startTunnel(String relayUrl, TunnelHttpExecutor executor) {
        // Any previous tunnel is closed before a new one is created.
        stopTunnel();
        String connectUrl = normalizeTunnelConnectUrl(relayUrl);
        tunnelClient = new TordevelTunnelClient(this.oauth2Client, URI.create(connectUrl), executor);
        tunnelClient.start();
        return tunnelClient;
    }

    public synchronized void stopTunnel() {
        if (tunnelClient != null) {
            tunnelClient.close();
            tunnelClient = null;
        }
    }

    public synchronized TordevelTunnelStatus getTunnelStatus() {
        if (tunnelClient == null) {
            // With no tunnel, a STOPPED status with empty, null and zero fields is returned
            // instead of null.
            return new TordevelTunnelStatus(TordevelTunnelState.STOPPED, "", null, 0);
        }
        return tunnelClient.getStatus();
    }

    // setter method used to allow for httpclient to be set via mocked client
    void setHttpClient(CloseableHttpClient mockHttpClient) {
        // The OAuth2 client was built with the constructor's HTTP client, and replacing this field
        // does not rebuild it.
        this.httpClient = mockHttpClient;
    }

    void setOauth2Client(OAuth2Client mockOauth2Client) {
        this.oauth2Client = mockOauth2Client;
    }

    public Long getItemsSentSuccessfully() {
        return itemsSentSuccessfully.get();
    }

    public Long getItemsFailedToSend() {
        return itemsFailedToSend.get();
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public Long getQueuedItems() {
        synchronized (pendingBatch) {
            // Read under the queue lock so the count is consistent with concurrent adds and
            // drains.
            return (long) pendingBatch.size();
        }
    }

    public Date getStatsSince() {
        // Returns the Date object created at construction itself, not a copy.
        return statsSince;
    }

    String normalizeTunnelConnectUrl(String relayUrl) {
        String value = relayUrl == null ? "" : relayUrl.trim().replaceAll("/+$", "");
        if (value.startsWith("http://")) {
            value = "ws://" + value.substring("http://".length());
        } else if (value.startsWith("https://")) {
            value = "wss://" + value.substring("https://".length());
        }
        // A URL that already ends in the connect path is not given the suffix a second time; other
        // schemes pass through unchanged.
        if (!value.endsWith("/v1/tunnel/connect")) {
            value = value + "/v1/tunnel/connect";
        }
        return value;
    }

    List<ActionedResource> drainBatchForTest(int limit) {
        return drainBatch(limit);
    }

    private HttpRequestRetryStrategy createRetryStrategy() {
        return new HttpRequestRetryStrategy() {

            // executionCount starts at 1 for the first attempt, so counts 1 to 3 retry and the
            // fourth failure stops, giving at most four executions of a request.
            @Override
            public boolean retryRequest(HttpRequest httpRequest, IOException exception, int executionCount, HttpContext context) {
                // Retry on I/O errors (timeout, connection reset, etc.)
                if (executionCount > MAX_RETRIES)
                    return false;
                
                // Log and retry
                logger.warn("Retrying request to {} (attempt {}/{}). Error: {}", 
                        httpRequest.getRequestUri(), executionCount, MAX_RETRIES, exception.getMessage());
                return true;
            }
        
            @Override
            public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
                // Retry on any non-2xx status code
                int statusCode = response.getCode();
                // Every non-2xx code, 4xx included, is retried, so a rejected request is sent up
                // to four times before its caller sees the status.
                if (statusCode >= 200 && statusCode < 300)
                    return false;
        
                if (executionCount <= MAX_RETRIES) {
                    // Extract request from context
                    HttpRequest request = (HttpRequest) context.getAttribute("http.request");
                    if (request != null)
                        logger.warn("Retrying request to {} due to status code {} (attempt {}/{}).", 
                                request.getRequestUri(), statusCode, executionCount, MAX_RETRIES);
                    else
                        logger.warn("Retrying request to unknown URL due to status code {} (attempt {}/{}).", 
                                statusCode, executionCount, MAX_RETRIES);
                } else
                    return false;
                return true;
            }
        
            // Delay is 2000 * 2^(n-1) ms: 2000 ms after attempt 1, 4000 after attempt 2, and 8000
            // after attempt 3.
            @Override
            public TimeValue getRetryInterval(HttpResponse response, int executionCount, HttpContext context) {
                // Apply exponential backoff (e.g., 2s, 4s, 8s)
                return TimeValue.ofMilliseconds(BACKOFF_TIME_MS * (long) Math.pow(2, executionCount - 1));
            }
        };
    }
}
