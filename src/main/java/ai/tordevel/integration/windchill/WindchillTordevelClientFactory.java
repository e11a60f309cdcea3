/*
 * Holds one process-wide TordevelClient built from Windchill preferences under
 * /ai/tordevel/integration/windchill/ and keeps it in line with them. Every path into
 * refreshFromPreferences reads the preferences as administrator and compares them with the config
 * the current client was built from. It builds a new client, starts the tunnel on it and installs
 * it only when the values differ, no client exists or reload forces it. A daemon thread from
 * startTunnelStartupScheduler repeats this check, and get and ensureTunnelStarted trigger it on
 * demand. refreshFromPreferences and close both synchronize on the class, so a close waits for a
 * refresh that is already running.
 */
package ai.tordevel.integration.windchill;

import ai.tordevel.integration.client.TordevelClient;
import ai.tordevel.integration.client.TordevelTunnelState;
import ai.tordevel.integration.client.TordevelTunnelStatus;

import com.ptc.windchill.instassm.ReleaseIdException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import wt.method.MethodContext;
import wt.preference.PreferenceHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.version.WindchillVersion;

/**
 * Provides a lazily constructed TordevelClient configured from Windchill preferences.
 */
public final class WindchillTordevelClientFactory {
    private static final Logger log = LogManager.getLogger(WindchillTordevelClientFactory.class);

    /**
     * Client name passed with every preference lookup in preferenceValue.
     */
    private static final String CLIENT_NAME = "WINDCHILL";
    private static final String PREFERENCE_PREFIX = "/ai/tordevel/integration/windchill/";
    /**
     * Delay between the end of one poll and the start of the next, because the task is scheduled
     * with a fixed delay rather than a fixed rate.
     */
    private static final long CONFIG_POLL_INTERVAL_SECONDS = 30;
    /**
     * CLIENT and ACTIVE_CONFIG change as a pair under the class lock, in refreshFromPreferences
     * and close().
     */
    private static final AtomicReference<TordevelClient> CLIENT = new AtomicReference<>(null);
    /**
     * Non-null while a poller runs; the compareAndSet in startTunnelStartupScheduler allows only
     * one at a time.
     */
    private static final AtomicReference<ScheduledExecutorService> STARTUP_SCHEDULER = new AtomicReference<>(null);
    /**
     * The config the current CLIENT was built from; a poll rebuilds the client only when a fresh
     * read is not equal to it.
     */
    private static final AtomicReference<ClientConfig> ACTIVE_CONFIG = new AtomicReference<>(null);

    private WindchillTordevelClientFactory() {
    }

    /**
     * @return singleton client instance, or null when required preferences are missing.
     */
    public static TordevelClient get() {
        // A null client triggers a forced reload; if the preferences are still missing, the
        // refresh fails and null is returned.
        if (CLIENT.get() == null) {
            reload();
        }
        return CLIENT.get();
    }

    /**
     * Perform a startup or periodic preference check that starts the tunnel once configuration exists.
     */
    public static void ensureTunnelStarted() {
        // Not forced, so an unchanged config only checks the tunnel; failures are logged by
        // refreshFromPreferences rather than thrown.
        refreshFromPreferences(false);
    }

    /**
     * Start a daemon scheduler that keeps checking preferences for tunnel startup.
     */
    public static void startTunnelStartupScheduler() {
        // The executor is built before the compareAndSet; if another caller already installed one,
        // this new executor is shut down and the call does nothing. The daemon thread does not
        // keep the JVM alive.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "TordevelWindchillTunnelStartup");
            thread.setDaemon(true);
            return thread;
        });
        if (!STARTUP_SCHEDULER.compareAndSet(null, scheduler)) {
            scheduler.shutdownNow();
            return;
        }
        // An initial delay of 0 runs the first check at once.
        scheduler.scheduleWithFixedDelay(
            WindchillTordevelClientFactory::startupTick,
            0,
            CONFIG_POLL_INTERVAL_SECONDS,
            TimeUnit.SECONDS);
    }

    private static void startupTick() {
        // Catches Throwable because a fixed-delay task that throws gets no further runs, and early
        // checks can fail while Windchill is still starting.
        try {
            refreshFromPreferences(false);
        } catch (Throwable ex) {
            log.warn("TORDEVEL Windchill preference poll failed; Windchill may not be ready yet.", ex);
        }
    }

    private static synchronized boolean refreshFromPreferences(boolean forceReload) {
        // Opens a MethodContext only when this thread has none, as on the poller thread, and
        // closes only that one at the end.
        try (MethodContextScope ignored = MethodContextScope.open()) {
            ClientConfig config = readConfig();
            ClientConfig activeConfig = ACTIVE_CONFIG.get();
            TordevelClient activeClient = CLIENT.get();
            // Fast path for the same config and an existing client: only the tunnel is checked.
            // For example, a poll with unchanged preferences after the tunnel reaches STOPPED
            // restarts it on the same client.
            if (!forceReload && config.equals(activeConfig) && activeClient != null) {
                ensureTunnelStarted(activeClient, config);
                return true;
            }

            // A new client is built when the reload is forced, when no client exists, or when any
            // config field differs, the secret included.
            TordevelClient newClient = new TordevelClient(
                config.clientId,
                config.clientSecret,
                config.tokenUrl,
                config.baseUrl,
                config.queueMaxSize,
                config.queueMaxWait,
                userAgent(),
                config.maxPayloadSize);
            // The tunnel starts before the swap. On failure the new client is closed and the
            // exception goes to the outer catch, so the previous client and config stay in place.
            try {
                ensureTunnelStarted(newClient, config);
            } catch (Exception ex) {
                newClient.close();
                throw ex;
            }
            // The swap comes before closing the old client, so get() already sees the new one;
            // CLIENT and ACTIVE_CONFIG change together while the class lock is held.
            TordevelClient previousClient = CLIENT.getAndSet(newClient);
            ACTIVE_CONFIG.set(config);
            if (previousClient != null) {
                previousClient.close();
            }
            log.info("TORDEVEL Windchill client configuration loaded.");
            return true;
        } catch (Exception ex) {
            // Missing or unparsable preferences end up here: only the message is logged at warn,
            // and false is returned without rethrowing.
            log.warn("TORDEVEL Windchill client configuration is not ready: {}", ex.getMessage());
            return false;
        }
    }

    private static void ensureTunnelStarted(TordevelClient client, ClientConfig config) {
        // Starts only when the tunnel is enabled and its state is STOPPED; any other state is left
        // as it is.
        if (!config.tunnelEnabled || client.getTunnelStatus().getState() != TordevelTunnelState.STOPPED) {
            return;
        }
        client.startTunnel(config.tunnelUrl, new WindchillTunnelHttpExecutorSupport(config.tunnelAllowedBaseUrls));
        log.info("TORDEVEL tunnel started with {} allowed target base URL(s).", config.tunnelAllowedBaseUrls.size());
    }

    private static void stopStartupScheduler() {
        // getAndSet(null) lets only one caller shut down a given scheduler and lets
        // startTunnelStartupScheduler install a new one later.
        ScheduledExecutorService scheduler = STARTUP_SCHEDULER.getAndSet(null);
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Stops the background startup poller.
     */
    public static void stopTunnelStartupScheduler() {
        stopStartupScheduler();
    }

    /**
     * Gets tunnel status for the currently active client, if available.
     *
     * @return the tunnel status
     */
    public static TordevelTunnelStatus getTunnelStatus() {
        // This may trigger a forced reload through get(); with no client, a STOPPED status
        // carrying an explanatory message is returned instead.
        TordevelClient client = get();
        if (client == null) {
            return new TordevelTunnelStatus(TordevelTunnelState.STOPPED, "TORDEVEL client is not initialized.", null, 0);
        }
        return client.getTunnelStatus();
    }

    /**
     * Re-reads preferences now and replaces the cached client.
     */
    public static void reload() {
        // Forced: builds and installs a new client even when the config is unchanged, and closes
        // the old one.
        refreshFromPreferences(true);
    }

    /**
     * Stops the startup poller and closes the cached client, if any. It waits for a refresh that is
     * under way, so the client that refresh installs is closed too.
     */
    public static synchronized void close() {
        // The poller stops first so it schedules no further checks.
        stopStartupScheduler();
        CLIENT.updateAndGet(existingClient -> {
            if (existingClient != null) {
                existingClient.close();
            }
            return null;
        });
        // Clearing the config makes the next refresh rebuild, so a later get() creates a fresh
        // client.
        ACTIVE_CONFIG.set(null);
    }

    private static ClientConfig readConfig() throws Exception {
        // Read first because tunnelUrl and tunnelAllowedBaseUrls are required only when the tunnel
        // is enabled; otherwise they become null and an empty list.
        boolean tunnelEnabled = booleanPreference("tunnelEnabled", false);
        // Arguments are evaluated left to right, so the error names the first missing required
        // value, for example clientId before url.
        return new ClientConfig(
            requiredPreference("clientId"),
            requiredPreference("clientSecret"),
            requiredPreference("tokenUrl"),
            requiredPreference("url"),
            intPreference("queueMaxSize", 50),
            longPreference("queueMaxWait", 30000),
            longPreference("maxPayloadSize", 225280),
            tunnelEnabled,
            tunnelEnabled ? requiredPreference("tunnelUrl") : null,
            tunnelEnabled ? tunnelAllowedBaseUrls() : List.of());
    }

    /**
     * Trims the value and treats blank as missing. "  abc " gives "abc", while "   " or null
     * throws IllegalStateException naming the full path, such as
     * /ai/tordevel/integration/windchill/tokenUrl.
     */
    private static String requiredPreference(String name) throws Exception {
        String definitionName = PREFERENCE_PREFIX + name;
        return Optional.ofNullable(preferenceValue(definitionName))
            .map(String::trim)
            .filter(value -> !value.isEmpty())
            .orElseThrow(() -> new IllegalStateException("Missing Windchill preference: " + definitionName));
    }

    /**
     * Blank or absent gives the default and " 75 " gives 75. Non-numeric text throws
     * NumberFormatException, which refreshFromPreferences logs as not ready.
     */
    private static int intPreference(String name, int defaultValue) throws Exception {
        String value = preferenceValue(PREFERENCE_PREFIX + name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(value.trim());
    }

    /**
     * Same rules as intPreference, parsed as a long.
     */
    private static long longPreference(String name, long defaultValue) throws Exception {
        String value = preferenceValue(PREFERENCE_PREFIX + name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return Long.parseLong(value.trim());
    }

    /**
     * Only a case-insensitive "true" yields true; any other non-blank text, such as "yes", yields
     * false rather than the default.
     */
    private static boolean booleanPreference(String name, boolean defaultValue) throws Exception {
        String value = preferenceValue(PREFERENCE_PREFIX + name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    private static List<String> tunnelAllowedBaseUrls() throws Exception {
        List<String> result = new ArrayList<>();
        String value = requiredPreference("tunnelAllowedBaseUrls");
        // Splits on runs of commas and line breaks, strips trailing slashes from each item and
        // drops empty items, so a/ and b// on two lines give a and b.
        Arrays.stream(value.split("[,\\r\\n]+"))
            .map(WindchillTordevelClientFactory::trimTrailingSlash)
            .filter(item -> !item.isEmpty())
            .forEach(result::add);
        // Reached when every item is empty after slash trimming, as with a value of just /.
        if (result.isEmpty()) {
            throw new IllegalStateException("Missing Windchill preference: " + PREFERENCE_PREFIX + "tunnelAllowedBaseUrls");
        }
        return result;
    }

    private static String preferenceValue(String definitionName) throws Exception {
        // The administrator switch happens in a separate session context, and the finally block
        // restores the previous context even if the lookup throws.
        SessionContext previous = SessionContext.newContext();
        try {
            // Reads as administrator so the result does not depend on which user the calling
            // thread runs as.
            SessionHelper.manager.setAdministrator();
            Object value = PreferenceHelper.service.getValue(definitionName, CLIENT_NAME);
            return value == null ? null : value.toString();
        } finally {
            SessionContext.setContext(previous);
        }
    }

    private static String trimTrailingSlash(String value) {
        // Removes every trailing slash: x/// becomes x, and / becomes empty.
        return value.replaceAll("/+$", "");
    }

    /**
     * Builds "TordevelClient/<package version> Windchill/<release>", with unknown for either part
     * it cannot read. A ReleaseIdException gives the Windchill part unknown.
     */
    private static String userAgent() {
        String windchillVersion;
        try {
            windchillVersion = WindchillVersion.getWindchillVersionString(
                WindchillVersion.getInstalledAssemblyReleaseIdFor("wnc").toString());
        } catch (ReleaseIdException e) {
            windchillVersion = "unknown";
        }
        // The implementation version comes from the jar manifest; a null or blank value becomes
        // unknown.
        String packageVersion = Optional.ofNullable(WindchillTordevelClientFactory.class.getPackage())
            .map(Package::getImplementationVersion)
            .filter(value -> !value.isBlank())
            .orElse("unknown");
        return String.format(
            "TordevelClient/%s Windchill/%s",
            packageVersion,
            windchillVersion);
    }

    /**
     * Closes a MethodContext only if it created it, so a context the calling thread already had is
     * never closed here.
     */
    private static final class MethodContextScope implements AutoCloseable {
        private final MethodContext createdContext;

        private MethodContextScope(MethodContext createdContext) {
            this.createdContext = createdContext;
        }

        private static MethodContextScope open() {
            try {
                // Used only as a probe: if it throws, the thread has no method context and a local
                // one is created.
                MethodContext.getContext();
                return new MethodContextScope(null);
            } catch (Throwable ignored) {
                return new MethodContextScope(new MethodContext("localhost", null));
            }
        }

        @Override
        public void close() {
            if (createdContext != null) {
                createdContext.close();
            }
        }
    }

    /**
     * Record equality compares all ten components, the URL list included, and this decides whether
     * refreshFromPreferences rebuilds the client.
     */
    private record ClientConfig(
        String clientId,
        String clientSecret,
        String tokenUrl,
        String baseUrl,
        int queueMaxSize,
        long queueMaxWait,
        long maxPayloadSize,
        boolean tunnelEnabled,
        String tunnelUrl,
        List<String> tunnelAllowedBaseUrls
    ) {
    }
}
