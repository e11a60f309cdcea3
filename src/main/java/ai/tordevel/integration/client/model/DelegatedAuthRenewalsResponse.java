/*
 * Jackson-filled wrapper around the candidates array; getCandidates returns null when the JSON has
 * no candidates key.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DelegatedAuthRenewalsResponse {

    @JsonProperty("candidates")
    private List<DelegatedAuthRenewalCandidate> candidates;

    public List<DelegatedAuthRenewalCandidate> getCandidates() {
        return candidates;
    }
}
