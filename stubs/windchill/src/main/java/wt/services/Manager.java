// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.services;

/**
 * A service that the method server starts and shuts down.
 */
public interface Manager {

    void startup() throws ManagerException;

    void shutdown() throws ManagerException;
}
