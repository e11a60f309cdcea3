// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import wt.util.WTException;

/**
 * The method server's one event hub: services register listeners by event key, the host
 * dispatches events to them.
 */
public class ManagerService {
    private static final ManagerService DEFAULT = new ManagerService();

    private final Map<String, List<ServiceEventListenerAdapter>> listeners = new ConcurrentHashMap<>();

    public static ManagerService getDefault() {
        return DEFAULT;
    }

    public void addEventListener(ServiceEventListenerAdapter listener, String eventKey) {
        listeners.computeIfAbsent(eventKey, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * @throws WTException when a listener vetoes the event
     */
    public void dispatchVetoableEvent(Object event, String eventKey) throws WTException {
        for (ServiceEventListenerAdapter listener : listeners.getOrDefault(eventKey, List.of())) {
            try {
                listener.notifyVetoableEvent(event);
            } catch (Exception e) {
                throw new WTException("Vetoed: " + e.getMessage(), e);
            }
        }
    }
}
