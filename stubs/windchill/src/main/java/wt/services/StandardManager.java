// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.services;

import wt.util.WTException;

/**
 * The host calls startup() and shutdown(); subclasses do their work in the perform methods.
 */
public abstract class StandardManager implements Manager {

    /**
     * Called by a service's static factory; the stand-in has nothing to prepare.
     */
    protected void initialize() throws WTException {
    }

    @Override
    public void startup() throws ManagerException {
        performStartupProcess();
    }

    @Override
    public void shutdown() throws ManagerException {
        performShutdownProcess();
    }

    protected ManagerService getManagerService() {
        return ManagerService.getDefault();
    }

    protected void performStartupProcess() throws ManagerException {
    }

    protected void performShutdownProcess() throws ManagerException {
    }
}
