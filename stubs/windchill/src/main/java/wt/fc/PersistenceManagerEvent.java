// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.fc;

/**
 * Sent to the listeners of its key when an object is stored, modified or about to be deleted.
 */
public class PersistenceManagerEvent {
    public static final String POST_STORE = "POST_STORE";
    public static final String POST_MODIFY = "POST_MODIFY";
    public static final String PRE_DELETE = "PRE_DELETE";

    private final String eventType;
    private final Object eventTarget;

    public PersistenceManagerEvent(String eventType, Object eventTarget) {
        this.eventType = eventType;
        this.eventTarget = eventTarget;
    }

    public static String generateEventKey(String eventType) {
        return PersistenceManagerEvent.class.getSimpleName() + "/" + eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public Object getEventTarget() {
        return eventTarget;
    }
}
