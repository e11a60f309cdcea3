// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.services;

/**
 * A service's listener for the events that it registered for.
 */
public abstract class ServiceEventListenerAdapter {

    /**
     * Throwing vetoes the change.
     */
    public abstract void notifyVetoableEvent(Object event) throws Exception;
}
