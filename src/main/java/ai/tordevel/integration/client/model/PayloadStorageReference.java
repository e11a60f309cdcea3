/*
 * Mutable single-field wrapper that serializes one string under payload_storage_reference; the
 * value is set through the constructor or the setter and read back with the getter.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PayloadStorageReference {

    @JsonProperty("payload_storage_reference")
    private String payloadStorageReference;

    public PayloadStorageReference(String payloadStorageReference) {
        this.payloadStorageReference = payloadStorageReference;
    }
    
    public String getPayloadStorageReference() {
        return payloadStorageReference;
    }

    public void setPayloadStorageReference(String payloadStorageReference) {
        this.payloadStorageReference = payloadStorageReference;
    }
}
