package ai.tordevel.integration.windchill;

import wt.services.Manager;

/**
 * Windchill Manager lifecycle marker for the TORDEVEL tunnel startup service.
 */
@SuppressWarnings("serial")
public interface TordevelTunnelStartupService extends Manager {
}
