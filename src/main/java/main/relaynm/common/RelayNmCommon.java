/*
 * Boots and reconfigures the shared relay core. init loads (or creates) the TOML config, pushes
 * its recovery timings into the circuit breaker's static settings, and starts a runtime with a
 * shutdown hook. It then publishes everything in one RelayBootstrap, which other code reaches
 * through bootstrap(). reloadConfig repeats the load and breaker setup against the existing
 * bootstrap, hands the new config to the runtime, and replaces the stored config and rate limiter
 * in place. init must run first, because bootstrap() and therefore reloadConfig throw
 * IllegalStateException while no bootstrap has been assigned.
 */
package main.relaynm.common;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.breaker.ConnectionCircuitBreaker;
import main.relaynm.common.command.RelayCommands;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.config.RelayConfigLoader;
import main.relaynm.common.platform.PlatformHooks;
import main.relaynm.common.runtime.RelayRuntime;
import main.relaynm.common.security.ChannelRateLimiter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RelayNmCommon {
    public static final String MOD_ID = "relay-nm";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Set by the first init and never cleared, so init runs its setup at most once per class load.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    /**
     * Volatile so a bootstrap assigned by init on one thread is visible to threads calling
     * bootstrap(); it stays null until init reaches its assignment.
     */
    private static volatile RelayBootstrap bootstrap;

    private RelayNmCommon() {
    }

    /**
     * Overload for platforms without hooks: the bootstrap then holds a null PlatformHooks and
     * logBoot skips the hooks line.
     */
    public static void init(final String supportedRange) {
        init(supportedRange, null);
    }

    public static void init(final String supportedRange, final PlatformHooks platformHooks) {
        Objects.requireNonNull(supportedRange, "supportedRange");
        // compareAndSet lets exactly one caller proceed; any later or concurrent caller logs at
        // debug and returns without waiting for the first caller to finish.
        if (!INITIALIZED.compareAndSet(false, true)) {
            LOGGER.debug("[RelayNM] duplicate init ignored");
            return;
        }
        final Path configPath = RelayPaths.resolveConfigFile();
        final RelayConfig config = RelayConfigLoader.loadOrCreate(configPath);
        // Recovery timings are static fields shared by every breaker instance, so this call
        // changes them process-wide; values below 1 second are raised to 1.
        ConnectionCircuitBreaker.configure(
                config.breaker().safeModeRecoverySeconds(),
                config.breaker().passthroughRecoverySeconds());
        final RelayRuntime runtime = new RelayRuntime(config);
        runtime.installShutdownHook();
        // The rate limiter is built from the same config snapshot as the runtime; platformHooks
        // may be null here.
        bootstrap = new RelayBootstrap(supportedRange, config, runtime, new ChannelRateLimiter(config), platformHooks);
        // Commands are registered only after bootstrap is assigned, so code they run later through
        // bootstrap() finds it set.
        RelayCommands.register();
        logBoot(config, supportedRange, platformHooks, configPath);
    }

    /**
     * synchronized serialises reloads against each other, but not against init. Each reload
     * rereads the file, reapplies the breaker timings, then updates the runtime, stores the new
     * config, and installs a fresh ChannelRateLimiter; callers that fetch rateLimiter() afterwards
     * get the new instance.
     */
    public static synchronized RelayConfig reloadConfig() {
        final RelayBootstrap current = bootstrap();
        final Path configPath = RelayPaths.resolveConfigFile();
        final RelayConfig config = RelayConfigLoader.loadOrCreate(configPath);
        ConnectionCircuitBreaker.configure(
                config.breaker().safeModeRecoverySeconds(),
                config.breaker().passthroughRecoverySeconds());
        current.runtime().reloadConfig(config);
        current.setConfig(config);
        current.setRateLimiter(new ChannelRateLimiter(config));
        LOGGER.info("[RelayNM] Reloaded config from {}", configPath.toAbsolutePath());
        LOGGER.info(
                "[RelayNM] Reloaded mode={} scheduler={} bulk={} compression={} flood={} timeoutGrace={}",
                config.mode().id(),
                config.scheduler().enabled(),
                config.bulk().enabled(),
                config.compression().enabled(),
                config.flood().enabled(),
                config.timeouts().enabled());
        return config;
    }

    /**
     * Copies the volatile field into a local so the null check and the return see the same value.
     */
    public static RelayBootstrap bootstrap() {
        final RelayBootstrap current = bootstrap;
        if (current == null) {
            throw new IllegalStateException("RelayNmCommon.init was not called");
        }
        return current;
    }

    private static void logBoot(
            final RelayConfig config,
            final String supportedRange,
            final PlatformHooks platformHooks,
            final Path configPath) {
        LOGGER.info("[RelayNM] Booting {} on {}", config.modName(), supportedRange);
        LOGGER.info(
                "[RelayNM] Mode={} scheduler={} bulk={} compression={} flood={} timeoutGrace={}",
                config.mode().id(),
                config.scheduler().enabled(),
                config.bulk().enabled(),
                config.compression().enabled(),
                config.flood().enabled(),
                config.timeouts().enabled());
        // bulkOnly is derived rather than read from the config: it is true exactly when
        // queueGameplayOnHighLatency is false.
        LOGGER.info(
                "[RelayNM] Queue policy: bulkOnly={} deferChunkPackets={} adaptivePackets={} adaptiveBytes={} maxQueueDelayMs={}",
                !config.scheduler().queueGameplayOnHighLatency(),
                config.bulk().deferChunkPackets(),
                config.scheduler().adaptiveFlushPacketThreshold(),
                config.scheduler().adaptiveFlushByteThreshold(),
                config.scheduler().maxQueueDelayMs());
        if (platformHooks != null) {
            LOGGER.info("[RelayNM] Platform hooks={}", platformHooks.platformName());
        }
        LOGGER.info("[RelayNM] Config={}", configPath.toAbsolutePath());
    }

    /**
     * Holds the running state. supportedRange, runtime and platformHooks are fixed at
     * construction. config and rateLimiter are volatile and replaced by reloadConfig, so a caller
     * that kept an earlier result still holds the old object.
     */
    public static final class RelayBootstrap {
        private final String supportedRange;
        private volatile RelayConfig config;
        private final RelayRuntime runtime;
        private volatile ChannelRateLimiter rateLimiter;
        private final PlatformHooks platformHooks;

        public RelayBootstrap(
                final String supportedRange,
                final RelayConfig config,
                final RelayRuntime runtime,
                final ChannelRateLimiter rateLimiter,
                final PlatformHooks platformHooks) {
            this.supportedRange = Objects.requireNonNull(supportedRange, "supportedRange");
            this.config = Objects.requireNonNull(config, "config");
            this.runtime = Objects.requireNonNull(runtime, "runtime");
            this.rateLimiter = Objects.requireNonNull(rateLimiter, "rateLimiter");
            // Not null-checked, because hooks are optional and the single-argument init passes
            // null.
            this.platformHooks = platformHooks;
        }

        public String supportedRange() {
            return this.supportedRange;
        }

        /**
         * Returns the same constructor argument as supportedRange().
         */
        public String supportedVersionRange() {
            return this.supportedRange;
        }

        public RelayConfig config() {
            return this.config;
        }

        public RelayRuntime runtime() {
            return this.runtime;
        }

        public ChannelRateLimiter rateLimiter() {
            return this.rateLimiter;
        }

        public PlatformHooks platformHooks() {
            return this.platformHooks;
        }

        /**
         * Both the constructor and this setter reject null, so config() never returns null.
         */
        public void setConfig(final RelayConfig config) {
            this.config = Objects.requireNonNull(config, "config");
        }

        public void setRateLimiter(final ChannelRateLimiter rateLimiter) {
            this.rateLimiter = Objects.requireNonNull(rateLimiter, "rateLimiter");
        }
    }
}
