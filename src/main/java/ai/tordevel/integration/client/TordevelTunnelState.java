package ai.tordevel.integration.client;

/**
 * Lifecycle phases reported through TordevelTunnelStatus; FAILED and STANDBY both retry.
 */
public enum TordevelTunnelState {
    STOPPED,
    STARTING,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    STANDBY,
    STOPPING,
    FAILED
}
