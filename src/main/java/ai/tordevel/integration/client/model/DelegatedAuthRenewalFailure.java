/*
 * Immutable outcome for a renewal request that failed, pairing the request id and both user ids
 * with an error code and its description. It has no getters, so its fields reach JSON only through
 * their Jackson annotations, and DelegatedAuthRenewalsPayload lists it under failures.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DelegatedAuthRenewalFailure {

    @JsonProperty("request_id")
    private final String requestId;

    @JsonProperty("tordevel_user_id")
    private final String tordevelUserId;

    @JsonProperty("external_user_id")
    private final String externalUserId;

    @JsonProperty("error")
    private final String error;

    @JsonProperty("error_description")
    private final String errorDescription;

    public DelegatedAuthRenewalFailure(
        String requestId,
        String tordevelUserId,
        String externalUserId,
        String error,
        String errorDescription
    ) {
        this.requestId = requestId;
        this.tordevelUserId = tordevelUserId;
        this.externalUserId = externalUserId;
        this.error = error;
        this.errorDescription = errorDescription;
    }
}
