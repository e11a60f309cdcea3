/*
 * Forwards requests that arrive through the tunnel to HTTP targets that match a configured
 * allow-list, and wraps the reply as a tunnel response. The execute method first validates the
 * request. It then parses the target URL and checks it against the allow-list built in the
 * constructor, copies the headers and sends the request through the shared Apache HTTP client. A
 * response handler reads the reply into the result. Any rejection is returned in the result's
 * error field rather than thrown. The client lives as long as this object and is released by
 * close.
 */
package ai.tordevel.integration.windchill;

import ai.tordevel.integration.client.TunnelHttpExecutor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public final class WindchillTunnelHttpExecutorSupport implements TunnelHttpExecutor, AutoCloseable {
    /**
     * The limit is 25 MiB (26,214,400 bytes) and applies to both request and response bodies.
     */
    private static final int MAX_BODY_BYTES = 25 * 1024 * 1024;

    /**
     * Holds normalized URIs with any trailing slashes removed; the constructor throws rather than
     * leave this list empty.
     */
    private final List<URI> allowedBaseUrls;
    private final CloseableHttpClient client;

    public WindchillTunnelHttpExecutorSupport(String windchillBaseUrl) {
        this(List.of(windchillBaseUrl), HttpClients.createDefault());
    }

    public WindchillTunnelHttpExecutorSupport(List<String> allowedBaseUrls) {
        this(allowedBaseUrls, HttpClients.createDefault());
    }

    WindchillTunnelHttpExecutorSupport(String windchillBaseUrl, CloseableHttpClient client) {
        this(List.of(windchillBaseUrl), client);
    }

    WindchillTunnelHttpExecutorSupport(List<String> allowedBaseUrls, CloseableHttpClient client) {
        this.allowedBaseUrls = normalizeAllowedBaseUrls(allowedBaseUrls);
        this.client = client;
    }

    @Override
    public TunnelHttpExecutor.TunnelHttpResponse execute(TunnelHttpExecutor.TunnelHttpRequest request) throws Exception {
        TunnelHttpExecutor.TunnelHttpResponse result = new TunnelHttpExecutor.TunnelHttpResponse();
        result.setRequestId(request.getRequestId());

        // This check runs before the URL is parsed, so a missing URL or an oversized body is
        // reported with its own message.
        String validationError = validate(request);
        if (validationError != null) {
            result.setError(validationError);
            return result;
        }

        byte[] requestBody = request.getBody();
        URI target = resolveTarget(request);
        // A null target covers several cases: a URL that does not parse, a scheme other than http
        // or https, embedded user info, or a URL outside the allow-list. All of them share one
        // error message.
        if (target == null) {
            result.setError("Target URL is not allowed by tunnel configuration");
            return result;
        }

        HttpUriRequestBase outbound = new HttpUriRequestBase(request.getMethod(), target);
        applyHeaders(outbound, request);
        // An empty body is sent with no entity; a non-empty body is always labelled as JSON.
        if (requestBody.length > 0) {
            outbound.setEntity(new ByteArrayEntity(requestBody, ContentType.APPLICATION_JSON));
        }

        HttpClientResponseHandler<TunnelHttpExecutor.TunnelHttpResponse> handler = response -> {
            result.setStatus(response.getCode());
            result.setHeaders(responseHeaders(response.getHeaders()));
            HttpEntity entity = response.getEntity();
            byte[] responseBody = entity == null
                    ? new byte[0]
                    : EntityUtils.toByteArray(entity);
            // The body is read fully into memory before this check, so the limit caps what is
            // returned, not what is read. Status and headers are already set when the body is
            // refused.
            if (responseBody.length > MAX_BODY_BYTES) {
                result.setError("Response body exceeds tunnel limit");
                return result;
            }
            result.setBody(responseBody);
            return result;
        };

        // Because a handler is passed, the client releases the response after the handler returns.
        return client.execute(outbound, handler);
    }

    @Override
    public void close() throws Exception {
        client.close();
    }

    private static void applyHeaders(HttpUriRequestBase outbound, TunnelHttpExecutor.TunnelHttpRequest request) {
        Map<String, List<String>> requestHeaders = request.getHeaders();
        if (requestHeaders != null) {
            requestHeaders.forEach((name, values) -> {
                // Host and Content-Length are dropped because the client sets them from the target
                // URI and the entity.
                if (isBlockedHeader(name) || values == null) {
                    return;
                }
                values.forEach(value -> outbound.addHeader(name, value));
            });
        }

        // The ID is appended after the copied headers, so it sits next to any header of the same
        // name that the caller sent.
        if (request.getRequestId() != null && !request.getRequestId().isBlank()) {
            outbound.addHeader("X-TORDEVEL-Request-ID", request.getRequestId());
        }
    }

    private static String validate(TunnelHttpExecutor.TunnelHttpRequest request) {
        if (request.getUrl() == null || request.getUrl().isBlank()) {
            return "Target URL is required";
        }
        if (request.getBody().length > MAX_BODY_BYTES) {
            return "Request body exceeds tunnel limit";
        }
        return null;
    }

    private URI resolveTarget(TunnelHttpExecutor.TunnelHttpRequest request) {
        // Normalizing first removes "." and ".." segments, so "/Windchill/../admin" is checked as
        // "/admin". A URL that does not parse is refused like any other.
        URI target;
        try {
            target = new URI(request.getUrl()).normalize();
        } catch (URISyntaxException e) {
            return null;
        }
        if (!"http".equalsIgnoreCase(target.getScheme()) && !"https".equalsIgnoreCase(target.getScheme())) {
            return null;
        }
        // URLs of the form user:pass@host are refused outright.
        if (target.getUserInfo() != null) {
            return null;
        }
        return isAllowedTarget(target) ? target : null;
    }

    private boolean isAllowedTarget(URI target) {
        // The prefix is checked on the decoded path with its dot segments removed, so a
        // percent-encoded "%2e%2e" counts as "..", as it does at the server.
        String path;
        try {
            path = new URI("http", "localhost", target.getPath(), null).normalize().getPath();
        } catch (URISyntaxException e) {
            return false;
        }
        return allowedBaseUrls.stream()
                .anyMatch(allowed -> sameOrigin(allowed, target) && pathStartsWith(allowed.getPath(), path));
    }

    private static boolean isBlockedHeader(String name) {
        return "Host".equalsIgnoreCase(name) || "Content-Length".equalsIgnoreCase(name);
    }

    private static Map<String, List<String>> responseHeaders(Header[] headers) {
        Map<String, List<String>> result = new HashMap<>();
        for (Header header : headers) {
            // Names keep the case they arrive with, so "ETag" and "etag" become separate keys.
            result.computeIfAbsent(header.getName(), ignored -> new ArrayList<>()).add(header.getValue());
        }
        return result;
    }

    private static String trimTrailingSlash(String value) {
        return value == null ? "" : value.trim().replaceAll("/+$", "");
    }

    private static List<URI> normalizeAllowedBaseUrls(List<String> values) {
        List<URI> result = values.stream()
                .filter(Objects::nonNull)
                .flatMap(value -> Arrays.stream(value.split("[,\\r\\n]+")))
                .map(WindchillTunnelHttpExecutorSupport::trimTrailingSlash)
                .filter(value -> !value.isEmpty())
                .map(URI::create)
                .map(URI::normalize)
                .toList();
        if (result.isEmpty()) {
            throw new IllegalArgumentException("At least one tunnel allowed base URL is required");
        }
        return result;
    }

    private static boolean sameOrigin(URI left, URI right) {
        return Objects.equals(lower(left.getScheme()), lower(right.getScheme()))
                && Objects.equals(lower(left.getHost()), lower(right.getHost()))
                && effectivePort(left) == effectivePort(right);
    }

    private static boolean pathStartsWith(String allowedPath, String targetPath) {
        // A blank or root allowed path reduces to "" or "/" and then permits every target path. An
        // allowed path of "/Windchill/" is compared as "/Windchill".
        String allowed = trimTrailingSlash(allowedPath == null || allowedPath.isBlank() ? "/" : allowedPath);
        String target = targetPath == null || targetPath.isBlank() ? "/" : targetPath;
        // Appending "/" to the prefix keeps "/Windchill" from also matching "/Windchill2".
        return "/".equals(allowed) || target.equals(allowed) || target.startsWith(allowed + "/");
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static String lower(String value) {
        return value == null ? null : value.toLowerCase();
    }
}
