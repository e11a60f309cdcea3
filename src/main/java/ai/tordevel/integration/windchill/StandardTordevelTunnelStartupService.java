/*
 * Windchill manager that ties the TORDEVEL factory to the server lifecycle. Startup launches the
 * factory's background poller, which brings up the tunnel once preferences are set, and shutdown
 * closes the factory's client and poller.
 */
package ai.tordevel.integration.windchill;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.util.WTException;

@SuppressWarnings("serial")
public class StandardTordevelTunnelStartupService extends StandardManager implements TordevelTunnelStartupService {

    private static final Logger log = LogManager.getLogger(StandardTordevelTunnelStartupService.class);

    /**
     * Static factory that constructs the manager and runs initialize() before returning it.
     */
    public static StandardTordevelTunnelStartupService newStandardTordevelTunnelStartupService() throws WTException {
        StandardTordevelTunnelStartupService service = new StandardTordevelTunnelStartupService();
        service.initialize();
        return service;
    }

    @Override
    protected synchronized void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        log.info("Starting TORDEVEL Windchill tunnel startup service.");
        WindchillTordevelClientFactory.startTunnelStartupScheduler();
    }

    @Override
    protected synchronized void performShutdownProcess() throws ManagerException {
        // close() sits in the try so the base shutdown still runs if closing the client throws.
        try {
            WindchillTordevelClientFactory.close();
        } finally {
            super.performShutdownProcess();
        }
    }
}
