/*
 * Declares a single-method callback that turns one delegated-auth renewal candidate into a renewal
 * result, and may throw any exception.
 */
package ai.tordevel.integration.client;

import ai.tordevel.integration.client.model.DelegatedAuthRenewalCandidate;
import ai.tordevel.integration.client.model.DelegatedAuthRenewalResult;

@FunctionalInterface
public interface DelegatedAuthRenewalHandler {

    DelegatedAuthRenewalResult renew(DelegatedAuthRenewalCandidate candidate) throws Exception;
}
