package ai.tordevel.integration.client;

import ai.tordevel.integration.client.model.OAuthTokenResponse;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OAuth2Client {
    private static final Logger logger = LogManager.getLogger(OAuth2Client.class);
    private final CloseableHttpClient client;
    private final String clientId;
    private final String clientSecret;
    private final String tokenEndpoint;
    /**
     * These three fields hold the cached token, its expiry in epoch milliseconds (zero until the
     * first refresh) and the last system ID seen. Only refreshToken and decodeJwtToken write them.
     */
    private String accessToken;
    private long expiryTime;
    private String systemId;

    public OAuth2Client(
        final CloseableHttpClient client,
        final String clientId,
        final String clientSecret,
        final String tokenEndpoint) {
        this.client = client;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenEndpoint = tokenEndpoint;
    }

    public String getAccessToken() throws CommunicationException  {
        if (accessToken == null || System.currentTimeMillis() >= expiryTime) {
            refreshToken();
        }
        return accessToken;
    }

    /**
     * Uses the same freshness check as getAccessToken, so the system ID belongs to a current
     * token. The result is empty when no token has carried the claim.
     */
    public Optional<String> getSystemId() throws CommunicationException  {
        if (accessToken == null || System.currentTimeMillis() >= expiryTime) {
            refreshToken();
        }
        return Optional.ofNullable(systemId);
    }

    private void refreshToken() throws CommunicationException {
        logger.debug("Refreshing OAuth2 token.");
        try  {
            final HttpPost post = new HttpPost(tokenEndpoint);
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");

            // URLEncoder keeps characters such as & or = inside the id or secret from splitting
            // the form fields.
            final String body = "grant_type=client_credentials" +
                "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) +
                "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8);
            final StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
            post.setEntity(entity);

            try (CloseableHttpResponse response = client.execute(post)) {
                final HttpEntity responseEntity = response.getEntity();

                // With no response entity no field changes, so the cached token and expiry stay as
                // they were.
                if (responseEntity != null) {
                    final String result = EntityUtils.toString(responseEntity);
                    logger.debug("OAuth2 token response received.");

                    final ObjectMapper mapper = new ObjectMapper();
                    final OAuthTokenResponse tokenResponse = mapper.readValue(result, OAuthTokenResponse.class);

                    // The token is decoded before it and its expiry are stored, so a token that
                    // cannot be decoded is never cached.
                    decodeJwtToken(tokenResponse.getAccessToken());
                    // With expires_in 3600 the expiry below becomes now + 3,600,000 - 60,000 = now
                    // + 3,540,000 ms. An expires_in of 60 or less gives an expiry at or before
                    // now, so the next call refreshes again.
                    accessToken = tokenResponse.getAccessToken();
                    // Refresh one minute before the token actually expires
                    expiryTime = System.currentTimeMillis() + tokenResponse.getExpiresIn() * 1000L - 60000L;
                }
            }
        } catch (Exception e) {
            // HTTP, JSON and JWT errors all land here. When they occur before the token is stored,
            // the cached values are left unchanged.
            logger.error("Error refreshing OAuth2 token", e);
            throw new CommunicationException("Error refreshing OAuth2 token", e);
        }
    }

    /**
     * A token without the claim leaves any earlier systemId in place rather than clearing it. A
     * decode error is rethrown so that refreshToken wraps it.
     */
    private void decodeJwtToken(final String token){
        try {
            final DecodedJWT decodedJWT = JWT.decode(token);
            final String systemIdClaim = decodedJWT.getClaim("tordevel://sid").asString();

            if (systemIdClaim != null) {
                systemId = systemIdClaim;
                logger.debug("Extracted system ID: {}", systemId);
            } else {
                logger.warn("System ID not found in the JWT token.");
            }
        } catch (Exception e) {
            logger.error("Failed to decode JWT token", e);
            throw e;
        }
    }
}
