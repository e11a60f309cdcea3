/*
 * Immutable snapshot of a tunnel client's state, last error, last connection time and reconnect
 * count, built by TordevelTunnelClient.getStatus. isConnected and isStandby are shortcuts for two
 * state comparisons.
 */
package ai.tordevel.integration.client;

import java.time.Instant;

public class TordevelTunnelStatus {
    private final TordevelTunnelState state;
    private final String lastError;
    /**
     * Null until the client has connected once.
     */
    private final Instant lastConnectedAt;
    /**
     * Zero after start and after each successful connection; otherwise it counts the retries
     * scheduled since then.
     */
    private final int reconnectAttempt;

    public TordevelTunnelStatus(
        final TordevelTunnelState state,
        final String lastError,
        final Instant lastConnectedAt,
        final int reconnectAttempt) {
        this.state = state;
        this.lastError = lastError;
        this.lastConnectedAt = lastConnectedAt;
        this.reconnectAttempt = reconnectAttempt;
    }

    public TordevelTunnelState getState() {
        return state;
    }

    public boolean isConnected() {
        return state == TordevelTunnelState.CONNECTED;
    }

    public boolean isStandby() {
        return state == TordevelTunnelState.STANDBY;
    }

    public String getLastError() {
        return lastError;
    }

    public Instant getLastConnectedAt() {
        return lastConnectedAt;
    }

    public int getReconnectAttempt() {
        return reconnectAttempt;
    }
}
