/*
 * Immutable value describing one resource and the action applied to it. Jackson writes it with the
 * snake_case keys resource_id, context_id and action, and IndexResourcesPayload carries a list of
 * these.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ActionedResource {
    public enum ActionType {
        CREATED, UPDATED, DELETED
    };

    @JsonProperty("resource_id")
    private final String resourceId;

    @JsonProperty("context_id")
    private final String contextId;

    @JsonProperty("action")
    private final ActionType action;

    public ActionedResource(String resourceId, String contextId, ActionType action) {
        this.resourceId = resourceId;
        this.contextId = contextId;
        this.action = action;
    }
    
    public String getResourceId() {
        return resourceId;
    }

    /**
     * Alias of getResourceId; both return the same field.
     */
    public String getId() {
        return resourceId;
    }

    public String getContextId() {
        return contextId;
    }

    public ActionType getAction() {
        return action;
    }
}
