/*
 * Body reporting a batch of renewal work, with successful renewals and failures kept in two
 * separate lists under the renewals and failures keys; the constructor stores the given list
 * references as they are.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DelegatedAuthRenewalsPayload {

    @JsonProperty("renewals")
    private final List<DelegatedAuthRenewalResult> renewals;

    @JsonProperty("failures")
    private final List<DelegatedAuthRenewalFailure> failures;

    public DelegatedAuthRenewalsPayload(
        List<DelegatedAuthRenewalResult> renewals,
        List<DelegatedAuthRenewalFailure> failures
    ) {
        this.renewals = renewals;
        this.failures = failures;
    }
}
