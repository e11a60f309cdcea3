/*
 * Read-only entry for one renewal candidate. It has no setters or declared constructor, so Jackson
 * fills its annotated private fields directly, and DelegatedAuthRenewalsResponse holds a list of
 * these.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DelegatedAuthRenewalCandidate {

    @JsonProperty("request_id")
    private String requestId;

    @JsonProperty("tordevel_user_id")
    private String tordevelUserId;

    @JsonProperty("external_user_id")
    private String externalUserId;

    @JsonProperty("scope")
    private String scope;

    /**
     * Kept as the raw string from the JSON; no date parsing happens here.
     */
    @JsonProperty("current_expires_on")
    private String currentExpiresOn;

    public String getRequestId() {
        return requestId;
    }

    public String getTordevelUserId() {
        return tordevelUserId;
    }

    public String getExternalUserId() {
        return externalUserId;
    }

    public String getScope() {
        return scope;
    }

    public String getCurrentExpiresOn() {
        return currentExpiresOn;
    }
}
