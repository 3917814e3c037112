/*
 * Registers a "relay" command tree with the command dispatcher and answers each subcommand from
 * the shared bootstrap returned by RelayNmCommon, which holds the config, the runtime and the
 * platform hooks. register adds the registration callback only once; the dispatcher then calls the
 * execute methods, which turn values into chat lines through send. The benchmark, connections and
 * reload branches require a reflective permission check at level 2, while status, stats and test
 * have no requirement. Each handler returns its Brigadier result count, such as the number of
 * passed checks or listed connections.
 */
package main.relaynm.common.command;

import com.mojang.brigadier.context.CommandContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.runtime.RelayConnectionState;
import main.relaynm.common.runtime.RelayRuntime;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class RelayCommands {

    /**
     * Set to true by the first register call; nothing in this class sets it back, so every later
     * call returns at once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private RelayCommands() {
    }

    public static void register() {
        // compareAndSet makes the test and the set a single atomic step, so even with concurrent
        // callers only one adds the callback; without the guard each extra call would add another
        // callback that registers the tree again on every registration event.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        // The bare "relay" node and "relay status" run the same handler. A requires on "benchmark"
        // covers its four children because they can only be reached through that node. "test",
        // "stats" and "status" carry no requires, so any source can run them.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("relay")
                        .executes(RelayCommands::executeStatus)
                        .then(class_2170.method_9247("status").executes(RelayCommands::executeStatus))
                        .then(class_2170.method_9247("stats").executes(RelayCommands::executeStats))
                        .then(class_2170.method_9247("benchmark")
                                .requires(source -> hasPermissionCompat(source, 2))
                                .then(class_2170.method_9247("start").executes(RelayCommands::executeBenchmarkStart))
                                .then(class_2170.method_9247("stop").executes(RelayCommands::executeBenchmarkStop))
                                .then(class_2170.method_9247("report").executes(RelayCommands::executeBenchmarkReport))
                                .then(class_2170.method_9247("reset").executes(RelayCommands::executeBenchmarkReset)))
                        .then(class_2170.method_9247("test").executes(RelayCommands::executeTest))
                        .then(class_2170.method_9247("connections")
                                .requires(source -> hasPermissionCompat(source, 2))
                                .executes(RelayCommands::executeConnections))
                        .then(class_2170.method_9247("reload")
                                .requires(source -> hasPermissionCompat(source, 2))
                                .executes(RelayCommands::executeReload))
        ));
    }

    /**
     * Reads the snapshot once, and every counter line uses that same object, so the printed packet
     * and byte counts all come from one read instead of several runtime calls.
     */
    private static int executeStatus(CommandContext<class_2168> context) {
        RelayNmCommon.RelayBootstrap bootstrap = RelayNmCommon.bootstrap();
        RelayConfig config = bootstrap.config();
        RelayRuntime.RuntimeSnapshot snapshot = bootstrap.runtime().snapshot();

        send(context, "RelayNM status");
        send(context, "range=" + bootstrap.supportedVersionRange() + ", mode=" + config.mode().id());
        send(context, "features: scheduler=" + config.scheduler().enabled()
                + ", bulk=" + config.bulk().enabled()
                + ", compression=" + config.compression().enabled()
                + ", flood=" + config.flood().enabled()
                + ", timeoutGrace=" + config.timeouts().enabled());
        send(context, "breaker: safeRecovery=" + config.breaker().safeModeRecoverySeconds()
                + "s, passthroughRecovery=" + config.breaker().passthroughRecoverySeconds() + "s");
        send(context, "runtime: trackedConnections=" + snapshot.trackedConnections()
                + ", relayPeers=" + snapshot.relayPeers()
                + ", queued=" + snapshot.queuedPackets()
                + ", sent=" + snapshot.sentPackets()
                + ", bypassed=" + snapshot.bypassedPackets()
                + ", dropped=" + snapshot.droppedPackets());
        send(context, "bytes: queued=" + snapshot.queuedBytes()
                + ", sent=" + snapshot.sentBytes()
                + ", bypassed=" + snapshot.bypassedBytes()
                + ", dropped=" + snapshot.droppedBytes());
        // When no platform hooks are set, the line is left out instead of printing a placeholder.
        if (bootstrap.platformHooks() != null) {
            send(context, "platform=" + bootstrap.platformHooks().platformName());
        }
        return 1;
    }

    /**
     * Shows counters that status leaves out: flushes, overflows, queue age and stale or superseded
     * drops. Queue ages go through fmt, so an average of 12.3456 ms prints as "12.35".
     */
    private static int executeStats(CommandContext<class_2168> context) {
        RelayRuntime.RuntimeSnapshot snapshot = RelayNmCommon.bootstrap().runtime().snapshot();
        send(context, "RelayNM stats");
        send(context, "tracked=" + snapshot.trackedConnections() + ", relayPeers=" + snapshot.relayPeers());
        send(context, "queued=" + snapshot.queuedPackets()
                + ", sent=" + snapshot.sentPackets()
                + ", bypassed=" + snapshot.bypassedPackets()
                + ", dropped=" + snapshot.droppedPackets());
        send(context, "bytes queued=" + snapshot.queuedBytes()
                + ", sent=" + snapshot.sentBytes()
                + ", bypassed=" + snapshot.bypassedBytes()
                + ", dropped=" + snapshot.droppedBytes());
        send(context, "flushes=" + snapshot.flushes()
                + ", forcedFlushes=" + snapshot.forcedFlushes()
                + ", overflows=" + snapshot.queueOverflows());
        send(context, "queueAgeMs avg=" + fmt(snapshot.averageQueueAgeMs())
                + ", max=" + fmt(snapshot.maxQueueAgeMs())
                + ", staleBulkDrops=" + snapshot.staleBulkDrops()
                + ", supersededRelay=" + snapshot.supersededRelayPackets());
        return 1;
    }

    /**
     * Always reports "started" and returns 1; this handler does not check whether a session was
     * already running.
     */
    private static int executeBenchmarkStart(CommandContext<class_2168> context) {
        RelayNmCommon.bootstrap().runtime().startBenchmark();
        send(context, "RelayNM benchmark started");
        return 1;
    }

    private static int executeBenchmarkStop(CommandContext<class_2168> context) {
        RelayRuntime.BenchmarkReport report = RelayNmCommon.bootstrap().runtime().stopBenchmark();
        // A null report means there is no active or stored session. The handler then returns 0, so
        // the command result also shows that nothing was reported.
        if (report == null) {
            send(context, "RelayNM benchmark: no active or stored benchmark session");
            return 0;
        }
        sendBenchmarkReport(context, report);
        return 1;
    }

    private static int executeBenchmarkReport(CommandContext<class_2168> context) {
        // Uses the same output as stop but calls benchmarkReport rather than stopBenchmark, so
        // reading a report does not go through the stop path.
        RelayRuntime.BenchmarkReport report = RelayNmCommon.bootstrap().runtime().benchmarkReport();
        if (report == null) {
            send(context, "RelayNM benchmark: no active or stored benchmark session");
            return 0;
        }
        sendBenchmarkReport(context, report);
        return 1;
    }

    private static int executeBenchmarkReset(CommandContext<class_2168> context) {
        RelayNmCommon.bootstrap().runtime().resetBenchmark();
        send(context, "RelayNM benchmark reset");
        return 1;
    }

    /**
     * Prints the delta values from the report along with the elapsed time, both formatted by fmt,
     * so 3.5 seconds shows as "elapsed=3.50s". The active flag chooses between the "(active)" and
     * "(stopped)" labels.
     */
    private static void sendBenchmarkReport(CommandContext<class_2168> context, RelayRuntime.BenchmarkReport report) {
        send(context, "RelayNM benchmark " + (report.active() ? "(active)" : "(stopped)")
                + ": elapsed=" + fmt(report.elapsedSeconds()) + "s");
        send(context, "packets queued=" + report.deltaQueuedPackets()
                + ", sent=" + report.deltaSentPackets()
                + ", bypassed=" + report.deltaBypassedPackets()
                + ", dropped=" + report.deltaDroppedPackets());
        send(context, "bytes queued=" + report.deltaQueuedBytes()
                + ", sent=" + report.deltaSentBytes()
                + ", bypassed=" + report.deltaBypassedBytes()
                + ", dropped=" + report.deltaDroppedBytes());
        send(context, "flushes=" + report.deltaFlushes()
                + ", forcedFlushes=" + report.deltaForcedFlushes()
                + ", overflows=" + report.deltaOverflows()
                + ", avgQueueMs=" + fmt(report.averageQueueAgeMs())
                + ", maxQueueMs=" + fmt(report.maxQueueAgeMs()));
    }

    private static int executeTest(CommandContext<class_2168> context) {
        RelayNmCommon.RelayBootstrap bootstrap = RelayNmCommon.bootstrap();
        RelayConfig config = bootstrap.config();
        RelayRuntime runtime = bootstrap.runtime();
        List<CheckResult> checks = new ArrayList<>();
        // Reaching this line means bootstrap() returned, so this check is always recorded as
        // passed.
        checks.add(check("bootstrap", true, "common bootstrap active"));
        checks.add(check("runtime", runtime != null, "runtime object available"));
        checks.add(check("config", config != null, "config loaded"));
        // A disabled feature counts as a failed check and is shown as a warning, not as an error;
        // each detail string shows the key setting for that feature.
        checks.add(check("scheduler", config.scheduler().enabled(), "sameTick=" + config.scheduler().sameTickFlushCoalescing()));
        checks.add(check("bulk", config.bulk().enabled(), "maxPackets=" + config.bulk().maxPacketsPerTick() + ", maxBytes=" + config.bulk().maxBytesPerTick()));
        checks.add(check("compression", config.compression().enabled(), "threshold=" + config.compression().loginThreshold()));
        checks.add(check("flood", config.flood().enabled(), "relayPps=" + config.flood().relayPacketsPerSecond()));
        checks.add(check("timeout_grace", config.timeouts().enabled(), "extraMs=" + config.timeouts().extraKeepaliveGraceMs()));
        checks.add(check("payload_guard", config.security().maxRelayPayloadBytes() > 0, "maxBytes=" + config.security().maxRelayPayloadBytes()));
        checks.add(check("platform_hooks", bootstrap.platformHooks() != null, bootstrap.platformHooks() == null ? "not set" : bootstrap.platformHooks().platformName()));
        checks.add(check("adaptive_flush", config.scheduler().adaptiveFlushPacketThreshold() > 0 && config.scheduler().adaptiveFlushByteThreshold() > 0, "thresholds=" + config.scheduler().adaptiveFlushPacketThreshold() + "/" + config.scheduler().adaptiveFlushByteThreshold()));
        checks.add(check("queue_caps", config.bulk().maxQueuedPackets() > 0 && config.bulk().maxQueuedBytes() > 0, "caps=" + config.bulk().maxQueuedPackets() + "/" + config.bulk().maxQueuedBytes()));
        // Passes only when the high threshold is positive and the very-high threshold is at least
        // as large: 150/300 passes, 300/150 warns.
        checks.add(check("latency_profiles", config.scheduler().highLatencyThresholdMs() > 0 && config.scheduler().veryHighLatencyThresholdMs() >= config.scheduler().highLatencyThresholdMs(), "high=" + config.scheduler().highLatencyThresholdMs() + ", veryHigh=" + config.scheduler().veryHighLatencyThresholdMs()));
        checks.add(check("safe_mode_budget", config.scheduler().safeModeGameplayDrainBudget() > 0, "gameplayDrain=" + config.scheduler().safeModeGameplayDrainBudget()));
        // The two per-connection checks run only when the source's entity is a class_3222
        // instance. Other sources get 14 checks and such a source gets 16.
        class_3222 player = context.getSource().method_9228() instanceof class_3222 serverPlayer ? serverPlayer : null;
        if (player != null) {
            RelayConnectionState state = runtime.findBySource(context.getSource());
            // A connection that is not found and a connection with no detected peer both lead to
            // the same warning text.
            checks.add(check("relay_peer", state != null && state.relayPeerDetected(), state != null && state.relayPeerDetected() ? "handshake observed" : "no relay peer seen on this connection yet"));
            checks.add(check("compression_configured", state != null && state.compressionConfigured(), state != null && state.compressionConfigured() ? "relay compression negotiated" : "not yet configured on this connection"));
        }

        // The handler returns the passed count, so the result is 0 when every check warns.
        long passed = checks.stream().filter(CheckResult::passed).count();
        send(context, "RelayNM self-test: " + passed + "/" + checks.size() + " checks passed");
        for (CheckResult check : checks) {
            // Failed checks are labelled WARN rather than FAIL, matching the advisory tone of the
            // self-test.
            send(context, (check.passed() ? "[PASS] " : "[WARN] ") + check.name() + " - " + check.detail());
        }
        return (int) passed;
    }

    private static int executeConnections(CommandContext<class_2168> context) {
        RelayRuntime runtime = RelayNmCommon.bootstrap().runtime();
        List<String> summaries = runtime.connectionSummaries();
        // An empty list still returns 1, so the result alone cannot tell "none tracked" apart from
        // exactly one connection.
        if (summaries.isEmpty()) {
            send(context, "RelayNM connections: none tracked yet");
            return 1;
        }
        send(context, "RelayNM connections: " + summaries.size());
        for (String summary : summaries) {
            send(context, summary);
        }
        // The result is the number of summary lines printed after the header.
        return summaries.size();
    }

    private static int executeReload(CommandContext<class_2168> context) {
        // Echoes the mode and feature flags of the config object that reloadConfig returns.
        RelayConfig config = RelayNmCommon.reloadConfig();
        send(context, "RelayNM reloaded: mode=" + config.mode().id()
                + ", scheduler=" + config.scheduler().enabled()
                + ", bulk=" + config.bulk().enabled()
                + ", compression=" + config.compression().enabled()
                + ", flood=" + config.flood().enabled()
                + ", timeoutGrace=" + config.timeouts().enabled());
        return 1;
    }

    private static void send(CommandContext<class_2168> context, String message) {
        // Each call sends one separate message built from the plain string, so multi-line reports
        // arrive as several messages in order.
        context.getSource().method_9226(() -> class_2561.method_43470(message), false);
    }

    // Looks the permission check up by name so it works under different mappings; denies access if none is found.
    private static boolean hasPermissionCompat(class_2168 source, int level) {
        // Tries the names in order and returns the answer of the first method that resolves, even
        // if that answer is false. A result that is not a Boolean denies access. A failed lookup
        // or a failed invocation both throw a ReflectiveOperationException, which moves the loop
        // on to the next name.
        for (String name : new String[] {"hasPermission", "hasPermissionLevel", "method_9259"}) {
            try {
                Method method = source.getClass().getMethod(name, int.class);
                Object result = method.invoke(source, level);
                return result instanceof Boolean b && b;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    private static CheckResult check(String name, boolean passed, String detail) {
        return new CheckResult(name, passed, detail);
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, so 0.5
     * becomes "0.50" and never "0,50".
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * One self-test line: the name and detail are printed as "name - detail", and the passed flag
     * chooses the PASS or WARN label and adds to the count.
     */
    private record CheckResult(String name, boolean passed, String detail) {
    }
}
