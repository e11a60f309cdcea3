/*
 * Mutable holder for the list of ActionedResource entries sent under the resources key; the
 * constructor and the setter keep the given list reference without copying it.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class IndexResourcesPayload {

    @JsonProperty("resources")
    private List<ActionedResource> resources;

    public IndexResourcesPayload(List<ActionedResource> resources) {
        this.resources = resources;
    }
    
    public List<ActionedResource> getResources() {
        return resources;
    }

    public void setResources(List<ActionedResource> resources) {
        this.resources = resources;
    }
}
