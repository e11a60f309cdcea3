// Completes a user's delegated auth, then renews every candidate through a DelegatedAuthRenewalHandler.
// Run against the TORDEVEL service stand-in, as the README says.
import ai.tordevel.integration.client.*;
import ai.tordevel.integration.client.model.*;
import java.util.*;

var client = new TordevelClient("windchill", "s3cret", "http://localhost:8081/oauth/token", "http://localhost:8081",
    50, 30000, "delegated-auth-example", null);
client.completeDelegatedAuth(new DelegatedAuthCompletePayload("req-1", "user-1", "wcadmin", "user-token", "Bearer", "read", 3600));

DelegatedAuthRenewalHandler handler = candidate -> new DelegatedAuthRenewalResult(candidate.getRequestId(),
    candidate.getTordevelUserId(), candidate.getExternalUserId(), "renewed-token", "Bearer", candidate.getScope(), 7200);

var renewals = new ArrayList<DelegatedAuthRenewalResult>();
var failures = new ArrayList<DelegatedAuthRenewalFailure>();
for (var candidate : client.fetchDelegatedAuthRenewals().getCandidates()) {
    try {
        renewals.add(handler.renew(candidate));
    } catch (Exception e) {
        failures.add(new DelegatedAuthRenewalFailure(candidate.getRequestId(), candidate.getTordevelUserId(),
            candidate.getExternalUserId(), "renewal_failed", e.getMessage()));
    }
}
client.submitDelegatedAuthRenewals(renewals, failures);
System.out.println("renewed " + renewals.size() + ", failed " + failures.size());
client.close();
/exit
