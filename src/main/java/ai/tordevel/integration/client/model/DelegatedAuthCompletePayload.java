package ai.tordevel.integration.client.model;

/**
 * Hands a user's delegated token to the service, with the same fields as a renewal result, the
 * access token among them as plain text.
 */
public class DelegatedAuthCompletePayload extends DelegatedAuthRenewalResult {

    public DelegatedAuthCompletePayload(
        String requestId,
        String tordevelUserId,
        String externalUserId,
        String accessToken,
        String tokenType,
        String scope,
        long expiresIn
    ) {
        super(requestId, tordevelUserId, externalUserId, accessToken, tokenType, scope, expiresIn);
    }
}
