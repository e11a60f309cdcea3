package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Hands a user's delegated token to the service. Like DelegatedAuthRenewalResult, the access
 * token is serialized as plain text.
 */
public class DelegatedAuthCompletePayload {

    @JsonProperty("request_id")
    private final String requestId;

    @JsonProperty("tordevel_user_id")
    private final String tordevelUserId;

    @JsonProperty("external_user_id")
    private final String externalUserId;

    @JsonProperty("access_token")
    private final String accessToken;

    @JsonProperty("token_type")
    private final String tokenType;

    @JsonProperty("scope")
    private final String scope;

    @JsonProperty("expires_in")
    private final long expiresIn;

    public DelegatedAuthCompletePayload(
        String requestId,
        String tordevelUserId,
        String externalUserId,
        String accessToken,
        String tokenType,
        String scope,
        long expiresIn
    ) {
        this.requestId = requestId;
        this.tordevelUserId = tordevelUserId;
        this.externalUserId = externalUserId;
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.scope = scope;
        this.expiresIn = expiresIn;
    }
}
