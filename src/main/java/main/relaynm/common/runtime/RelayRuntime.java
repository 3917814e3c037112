/*
 * Keeps one RelayConnectionState and one ChannelRateLimiter per connection and decides, per
 * outgoing packet, whether to send it at once or hold it in that state's class-separated queues.
 * Handles are first resolved to the underlying connection object, and the maps are keyed by object
 * identity. Senders call shouldQueueClientSend or shouldQueueServerSend, and held packets leave
 * later through drainClient or drainServer. Both drains empty the immediate, relay, gameplay,
 * normal and bulk queues in that order, each under its own budget. Every queue change, eviction
 * and drain synchronizes on the state object, while the maps themselves are concurrent. States
 * idle for 60 seconds are swept by most read methods and by every 32nd creating lookup.
 */
package main.relaynm.common.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.net.BulkGovernor;
import main.relaynm.common.net.PacketClassifier;
import main.relaynm.common.net.TrafficClass;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.security.ChannelRateLimiter;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;

/**
 * Connection-scoped hot-path runtime.
 *
 * <p>This class owns bounded per-connection queues and coordinates the scheduler, rate limiting,
 * flush policy, and runtime counters. Queue mutation is locked at connection granularity.</p>
 */
public final class RelayRuntime {
    /**
     * One game tick in nanoseconds (50 ms); shouldDropBeforeSend multiplies it by
     * dropStaleAfterTicks to get the age limit for bulk packets.
     */
    private static final long NANOS_PER_TICK = 50_000_000L;
    /**
     * 60 seconds without a touch makes a state eligible for eviction by cleanupExpiredStates.
     */
    private static final long IDLE_STATE_EVICT_NANOS = 60_000_000_000L;

    /**
     * Volatile so that a config installed by reloadConfig is seen by drains and queue decisions on
     * other threads. Methods read this field on each use rather than once per call.
     */
    private volatile RelayConfig config;
    /**
     * Used as the key object for a null handle, so all null handles share one state and one
     * limiter; ConcurrentHashMap rejects null keys, so a null key could not be stored directly.
     */
    private static final Object NULL_HANDLE_SENTINEL = new Object();
    /**
     * Keys compare by identity of the canonical handle, so every wrapper that resolves to the same
     * connection object maps to one state.
     */
    private final Map<ConnectionKey, RelayConnectionState> states = new ConcurrentHashMap<>();
    /**
     * Shares its keys with states but is a separate map, so it can be cleared on reload without
     * discarding queues or counters.
     */
    private final Map<ConnectionKey, ChannelRateLimiter> limiters = new ConcurrentHashMap<>();
    /**
     * Recomputed from the compat rules on construction and on reload. When true, drainServer skips
     * BulkGovernor and starts from unbounded budgets.
     */
    private volatile boolean bulkGovernorCompatDisabled;
    /**
     * Counts creating lookups for maybeCleanupPeriodically; only its low five bits matter.
     */
    private final AtomicInteger cleanupTicker = new AtomicInteger();
    /**
     * Null until startBenchmark. The whole window is replaced rather than mutated, so readers
     * always see one consistent record.
     */
    private volatile BenchmarkWindow benchmarkWindow;

    public RelayRuntime(RelayConfig config) {
        this.config = config;
        // Runs the compat check now, so a matching loaded mod is logged once at startup.
        this.bulkGovernorCompatDisabled = detectBulkGovernorCompatDisabled(config);
    }

    public RelayConfig config() {
        return config;
    }

    /**
     * Synchronized only against the other synchronized methods of this runtime (the benchmark
     * methods). Drains and sends running on other threads are not blocked by it.
     */
    public synchronized void reloadConfig(RelayConfig config) {
        this.config = config;
        this.bulkGovernorCompatDisabled = detectBulkGovernorCompatDisabled(config);
        // Limiters capture the config they were built with, so dropping them makes the next
        // limiterFor build fresh ones from the new config. Queued packets in the states are kept.
        this.limiters.clear();
        cleanupExpiredStates();
    }

    /**
     * Sweeps first, so the count excludes states that have already passed the idle limit.
     */
    public int trackedConnectionCount() {
        cleanupExpiredStates();
        return states.size();
    }

    public int connectionCount() {
        return trackedConnectionCount();
    }

    public long relayPeerCount() {
        cleanupExpiredStates();
        // Counts only states that have been marked through markRelayPeerDetected.
        return states.values().stream().filter(RelayConnectionState::relayPeerDetected).count();
    }

    /**
     * The list is an immutable copy, but the states in it are live objects that other threads keep
     * mutating.
     */
    public Collection<RelayConnectionState> connections() {
        cleanupExpiredStates();
        return List.copyOf(states.values());
    }

    /**
     * Looks up state without creating any. Returns null when the source, its entity, or a matching
     * state is missing.
     */
    public RelayConnectionState findBySource(class_2168 source) {
        if (source == null) {
            return null;
        }
        Object entity = source.method_9228();
        if (entity == null) {
            return null;
        }

        // Tries the connection reachable from the entity first, under its mapped or runtime name,
        // then falls back to the entity itself. Neither lookup creates a state.
        Object connection = tryExtract(entity, "connection");
        if (connection == null) {
            connection = tryExtract(entity, "field_13987");
        }
        if (connection != null) {
            RelayConnectionState state = existingStateFor(connection);
            if (state != null) {
                return state;
            }
        }
        return existingStateFor(entity);
    }

    /**
     * Sorted as strings, so the order follows the summary text rather than connection age.
     */
    public List<String> connectionSummaries() {
        cleanupExpiredStates();
        return states.values().stream()
                .map(RelayConnectionState::summary)
                .sorted()
                .toList();
    }

    /**
     * Sums the lifetime counters of every live state. Counters of states already removed or swept
     * drop out of the totals.
     */
    public RuntimeSnapshot snapshot() {
        cleanupExpiredStates();

        long queuedPackets = 0;
        long sentPackets = 0;
        long droppedPackets = 0;
        long bypassedPackets = 0;
        long queuedBytes = 0;
        long sentBytes = 0;
        long droppedBytes = 0;
        long bypassedBytes = 0;
        long staleBulkDrops = 0;
        long supersededRelay = 0;
        long flushes = 0;
        long forcedFlushes = 0;
        long overflows = 0;
        double totalAvgQueueAgeMs = 0.0D;
        double maxQueueAgeMs = 0.0D;

        for (RelayConnectionState state : states.values()) {
            queuedPackets += state.totalQueuedPackets();
            sentPackets += state.totalSentPackets();
            droppedPackets += state.totalDroppedPackets();
            bypassedPackets += state.totalBypassedPackets();
            queuedBytes += state.totalQueuedBytes();
            sentBytes += state.totalSentBytes();
            droppedBytes += state.totalDroppedBytes();
            bypassedBytes += state.totalBypassedBytes();
            staleBulkDrops += state.staleBulkDrops();
            supersededRelay += state.supersededRelayControlPackets();
            flushes += state.totalFlushes();
            forcedFlushes += state.forcedFlushes();
            overflows += state.queueOverflowEvents();
            // The average queue age is the mean of per-state averages and is not weighted by
            // traffic. For example, states averaging 10 ms and 30 ms give 20 ms, however many
            // packets each carried.
            totalAvgQueueAgeMs += state.averageQueueAgeMs();
            maxQueueAgeMs = Math.max(maxQueueAgeMs, state.maxQueueAgeMs());
        }

        // With no states the average is 0 instead of a division by zero.
        double averageQueueAgeMs = states.isEmpty() ? 0.0D : totalAvgQueueAgeMs / states.size();
        return new RuntimeSnapshot(
            states.size(),
            relayPeerCount(),
            queuedPackets,
            sentPackets,
            droppedPackets,
            bypassedPackets,
            queuedBytes,
            sentBytes,
            droppedBytes,
            bypassedBytes,
            staleBulkDrops,
            supersededRelay,
            flushes,
            forcedFlushes,
            overflows,
            averageQueueAgeMs,
            maxQueueAgeMs
        );
    }

    /**
     * Creating lookup. It resolves the handle, may sweep idle states, then returns the existing
     * state or a new one, and touches it.
     */
    public RelayConnectionState stateFor(Object handle) {
        Object normalized = canonicalHandle(handle);
        ConnectionKey key = connectionKey(normalized);
        maybeCleanupPeriodically();
        // computeIfAbsent is atomic, so concurrent first calls for one connection share a single
        // state. The description is built from both the raw and the resolved handle.
        RelayConnectionState state = states.computeIfAbsent(key, ignored -> new RelayConnectionState(describeHandle(handle, normalized)));
        // The touch resets the idle clock. Because the periodic sweep runs before the lookup, a
        // state already idle past the limit is replaced by a fresh one instead of being revived.
        state.touch();
        return state;
    }

    /**
     * Non-creating lookup. It still touches a found state, which keeps that state from being
     * swept.
     */
    public RelayConnectionState existingStateFor(Object handle) {
        Object normalized = canonicalHandle(handle);
        RelayConnectionState state = states.get(connectionKey(normalized));
        if (state != null) {
            state.touch();
        }
        return state;
    }

    /**
     * Removes the state and the limiter together under the same resolved key. The summary is
     * logged only when a state actually existed.
     */
    public void removeStateFor(Object handle) {
        Object normalized = canonicalHandle(handle);
        ConnectionKey key = connectionKey(normalized);
        RelayConnectionState state = states.remove(key);
        limiters.remove(key);
        if (state != null && config.logging().summaryOnDisconnect()) {
            RelayNmCommon.LOGGER.info("[RelayNM] Removed state: {}", state.summary());
        }
    }

    /**
     * Creates the limiter lazily from the config in force at that moment.
     */
    public ChannelRateLimiter limiterFor(Object handle) {
        Object normalized = canonicalHandle(handle);
        ConnectionKey key = connectionKey(normalized);
        return limiters.computeIfAbsent(key, ignored -> new ChannelRateLimiter(config));
    }

    /**
     * Returns true when the packet was taken into the queue, so the caller must not send it.
     * Returns false when the caller should send it directly. All three scheduler flags must be on
     * for any queuing to happen.
     */
    public boolean shouldQueueClientSend(Object connection, Object packet, Object listener, boolean flushRequested) {
        if (!config.scheduler().enabled() || !config.scheduler().clientEnabled() || !config.scheduler().sameTickFlushCoalescing()) {
            return false;
        }
        // Bypass channels are checked before any state lookup, so such traffic never creates a
        // state.
        if (RelayPacketIntrospector.matchesBypassChannel(config.compat().bypassChannels(), packet)) {
            return false;
        }

        RelayConnectionState state = stateFor(connection);
        TrafficClass trafficClass = PacketClassifier.classify(packet);
        QueuedPacket queuedPacket = QueuedPacket.of(packet, listener, trafficClass, flushRequested);
        // The client call has no latency argument, so the state's last recorded latency is used
        // for the gameplay decision.
        if (!shouldQueueTraffic(state, queuedPacket, flushRequested, state.lastKnownLatencyMs())) {
            state.onBypass(trafficClass, queuedPacket.estimatedBytes());
            return false;
        }
        // When no room can be made, the flag is still set, so the next drainClient runs over the
        // backlog that filled the queue.
        if (!ensureQueueCapacity(state, queuedPacket)) {
            state.onBypass(trafficClass, queuedPacket.estimatedBytes());
            state.setClientFlushQueued(true);
            return false;
        }

        enqueuePacket(state, queuedPacket);
        state.setClientFlushQueued(true);
        return true;
    }

    /**
     * Server counterpart. Every call records the caller's latency on the state before anything
     * else is decided.
     */
    public <L> boolean shouldQueueServerSend(Object connectionHandle, Object packet, L listener, int latencyMs) {
        if (!config.scheduler().enabled() || !config.scheduler().serverEnabled()) {
            return false;
        }
        if (RelayPacketIntrospector.matchesBypassChannel(config.compat().bypassChannels(), packet)) {
            return false;
        }

        RelayConnectionState state = stateFor(connectionHandle);
        state.setLastKnownLatencyMs(latencyMs);
        // Passthrough returns false without counting a bypass, so those packets do not appear in
        // the bypass counters.
        if (state.breaker().vanillaPassthrough()) {
            return false;
        }
        TrafficClass trafficClass = PacketClassifier.classify(packet);
        QueuedPacket queuedPacket = QueuedPacket.of(packet, listener, trafficClass, false);
        if (!shouldQueueTraffic(state, queuedPacket, false, latencyMs)) {
            state.onBypass(trafficClass, queuedPacket.estimatedBytes());
            return false;
        }
        if (!ensureQueueCapacity(state, queuedPacket)) {
            state.onBypass(trafficClass, queuedPacket.estimatedBytes());
            return false;
        }
        enqueuePacket(state, queuedPacket);
        return true;
    }

    public void drainClient(Object connection, ClientDrainAdapter adapter) {
        // Only a connection that has sent through the scheduler has anything to drain; looking it
        // up without creating a state keeps a state removed on disconnect from coming back at the
        // connection's last tick.
        RelayConnectionState state = existingStateFor(connection);
        if (state == null) {
            return;
        }
        // The force check runs before the flag check, so a queue that has passed a size or age
        // threshold is drained even when no send set the flag.
        boolean forced = shouldForceFlush(state);
        if (!state.clientFlushQueued() && !forced) {
            return;
        }
        // The flag is cleared before draining rather than after. A send that queues concurrently
        // therefore sets it again and is not lost.
        state.setClientFlushQueued(false);
        try {
            // Client drains use fixed budgets from config.bulk rather than BulkGovernor. Flushing
            // the adapter happens inside drainQueues.
            boolean flushed = drainQueues(state, adapter::send, adapter::flush, forced);
            if (flushed) {
                state.breaker().recordSuccess();
            }
            if (!flushed && state.isIdleFor(IDLE_STATE_EVICT_NANOS)) {
                removeStateFor(connection);
            }
        } catch (Throwable t) {
            state.breaker().recordSchedulerFailure();
            RelayNmCommon.LOGGER.error("[RelayNM] Client drain failed for {}", state.connectionId(), t);
        }
    }

    public void drainServer(Object connectionHandle, ServerDrainAdapter adapter) {
        // As in drainClient, a connection with no state has nothing queued, and the listener's
        // tick after a disconnect must not bring its removed state back.
        RelayConnectionState state = existingStateFor(connectionHandle);
        if (state == null) {
            return;
        }
        // The latency is recorded before the early returns, so later send decisions see it even
        // when nothing is drained.
        state.setLastKnownLatencyMs(adapter.latencyMs());
        if (state.isEmpty() || state.breaker().vanillaPassthrough()) {
            return;
        }
        boolean forced = shouldForceFlush(state);
        // With the governor disabled by a compat rule, every budget starts unbounded.
        BulkGovernor.DrainBudget baseBudget = bulkGovernorCompatDisabled
            ? new BulkGovernor.DrainBudget(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE)
            : BulkGovernor.compute(config, state);

        int bulkPackets = baseBudget.maxBulkPackets();
        int bulkBytes = baseBudget.maxBulkBytes();
        // Unforced server drains send at most 8 gameplay packets per call.
        int gameplayBudget = 8;
        if (forced) {
            // A forced flush multiplies the bulk budgets by 4, in long so an unbounded budget stays
            // unbounded, but never below the adaptive flush thresholds, so a backlog that caused
            // the force can be cleared in one pass. Gameplay becomes unlimited.
            bulkPackets = (int) Math.max(Math.min(Integer.MAX_VALUE, baseBudget.maxBulkPackets() * 4L), config.scheduler().adaptiveFlushPacketThreshold());
            bulkBytes = (int) Math.max(Math.min(Integer.MAX_VALUE, baseBudget.maxBulkBytes() * 4L), config.scheduler().adaptiveFlushByteThreshold());
            gameplayBudget = Integer.MAX_VALUE;
        }

        try {
            synchronized (state) {
                // Re-read under the state lock, because the breaker can change between the earlier
                // check and here.
                boolean safeMode = state.breaker().safeMode() && !state.breaker().vanillaPassthrough();
                boolean veryHighLatency = state.lastKnownLatencyMs() >= config.scheduler().veryHighLatencyThresholdMs();
                // Safe mode caps relay at 4 and normal at 8, and it uses the configured safe-mode
                // gameplay budget, with a minimum of 1.
                int relayBudget = safeMode
                    ? Math.min(4, baseBudget.maxRelayPackets())
                    : baseBudget.maxRelayPackets();
                int normalBudget = safeMode
                    ? Math.min(8, baseBudget.maxNormalPackets())
                    : baseBudget.maxNormalPackets();
                int gameplayDrainBudget = safeMode
                    ? Math.max(1, config.scheduler().safeModeGameplayDrainBudget())
                    : gameplayBudget;
                // Safe mode halves bulk, with floors of 1 packet and 32 KiB. Example: 10 packets
                // become 5, and 1 packet stays 1. A byte budget of 100,000 becomes 50,000, and one
                // of 40,000 becomes 32,768.
                int effectiveBulkPackets = safeMode ? Math.max(1, bulkPackets / 2) : bulkPackets;
                int effectiveBulkBytes = safeMode ? Math.max(32 * 1024, bulkBytes / 2) : bulkBytes;
                // Forced drains skip this scaling, so they keep their enlarged budgets. The relay
                // and normal minimums apply after the safe-mode caps, so relay becomes 6 even in
                // safe mode.
                if (veryHighLatency && !forced) {
                    // Example: 100 packets at 50 percent give 50. One packet at 10 percent rounds
                    // to 0 and is lifted to the floor of 1.
                    effectiveBulkPackets = scalePercent(
                        effectiveBulkPackets,
                        config.scheduler().veryHighLatencyBulkPacketScalePercent(),
                        1
                    );
                    effectiveBulkBytes = scalePercent(
                        effectiveBulkBytes,
                        config.scheduler().veryHighLatencyBulkByteScalePercent(),
                        32 * 1024
                    );
                    relayBudget = Math.max(relayBudget, 6);
                    normalBudget = Math.max(normalBudget, 12);
                }
                // Progress is measured as a change in the pending count, which also counts stale
                // bulk drops.
                int beforePending = state.pendingPackets();
                // The whole drain is bracketed by beginBatch and endBatch. Only the bulk pass has
                // a byte budget, and the immediate queue is always drained in full.
                adapter.beginBatch();
                drain(state.immediate(), Integer.MAX_VALUE, Integer.MAX_VALUE, state, adapter::send);
                drain(state.relay(), relayBudget, Integer.MAX_VALUE, state, adapter::send);
                drain(state.gameplay(), gameplayDrainBudget, Integer.MAX_VALUE, state, adapter::send);
                drain(state.normal(), normalBudget, Integer.MAX_VALUE, state, adapter::send);
                drain(state.bulk(), effectiveBulkPackets, effectiveBulkBytes, state, adapter::send);
                adapter.endBatch();
                // Flush accounting and breaker success are recorded only when some packet left the
                // queues.
                if (beforePending != state.pendingPackets()) {
                    state.onFlush(forced);
                    state.breaker().recordSuccess();
                }
            }
        } catch (Throwable t) {
            state.breaker().recordSchedulerFailure();
            RelayNmCommon.LOGGER.error("[RelayNM] Server drain failed for {}", state.connectionId(), t);
            // Tries to close the batch a failed send left open. Any error from endBatch itself is
            // ignored, so the original failure is the one already logged.
            try {
                adapter.endBatch();
            } catch (Throwable ignored) {
            }
        }
    }
    /**
     * True only for an existing state that meets a force condition. It never creates a state.
     */
    public boolean shouldDrainImmediately(Object handle) {
        RelayConnectionState state = existingStateFor(handle);
        return state != null && shouldForceFlush(state);
    }

    /**
     * With flood protection off, every payload is allowed and no limiter is created. Otherwise the
     * per-connection limiter is created on first use.
     */
    public boolean allowRelayPayload(Object handle, int estimatedBytes) {
        if (!config.flood().enabled()) {
            return true;
        }
        return limiterFor(handle).allowRelayPacket(estimatedBytes);
    }

    public boolean allowUnknownCustomPayload(Object handle, String channelId, int estimatedBytes) {
        if (!config.flood().enabled()) {
            return true;
        }
        return limiterFor(handle).allowUnknownCustomPayload(channelId, estimatedBytes);
    }

    /**
     * Uses stateFor, so it creates a state if none exists. It returns false whenever timeouts are
     * disabled.
     */
    public boolean tryUseTimeoutGrace(Object handle) {
        if (!config.timeouts().enabled()) {
            return false;
        }
        RelayConnectionState state = stateFor(handle);
        // The cooldown is at least 10 seconds. Example: 5,000 ms becomes 10,000 ms, which is
        // 10,000,000,000 ns, while 15,000 ms stays 15 s. The long literal keeps the multiplication
        // in long.
        long cooldownNanos = Math.max(10_000L, config.timeouts().extraKeepaliveGraceMs()) * 1_000_000L;
        if (!state.tryConsumeTimeoutGrace(config.timeouts().maxConsecutiveMisses(), cooldownNanos)) {
            return false;
        }
        RelayNmCommon.LOGGER.info("[RelayNM] Timeout grace activated for {} ({}/{})", state.connectionId(), state.timeoutGraceUses(), config.timeouts().maxConsecutiveMisses());
        return true;
    }

    public void noteInboundActivity(Object handle) {
        // A null handle would otherwise create or touch the shared null-key state.
        if (handle == null) {
            return;
        }
        RelayConnectionState state = stateFor(handle);
        // Inbound traffic restarts the consecutive grace count and counts as a success for the
        // breaker.
        state.resetTimeoutGraceStreak();
        state.breaker().recordSuccess();
    }

    public void recordClientRtt(Object handle, int rttMs) {
        // Non-positive samples are ignored, so an unknown RTT reported as 0 does not skew the
        // recorded latency.
        if (handle == null || rttMs <= 0) {
            return;
        }
        stateFor(handle).recordRttSample(rttMs);
    }

    /**
     * Creates a state if none exists, so the breaker records the disconnect either way.
     */
    public void recordOptimizedDisconnect(Object handle) {
        RelayConnectionState state = stateFor(handle);
        state.breaker().recordDisconnectAfterOptimize();
        if (config.logging().summaryOnDisconnect()) {
            RelayNmCommon.LOGGER.info("[RelayNM] Disconnect summary: {}", state.summary());
        }
    }

    /**
     * Creating setter. relayPeerDetected below is the non-creating reader.
     */
    public void markRelayPeerDetected(Object handle) {
        stateFor(handle).setRelayPeerDetected(true);
    }

    public boolean relayPeerDetected(Object handle) {
        RelayConnectionState state = existingStateFor(handle);
        return state != null && state.relayPeerDetected();
    }

    public void markCompressionConfigured(Object handle) {
        stateFor(handle).setCompressionConfigured(true);
    }

    public void markHandshakeResponded(Object handle) {
        stateFor(handle).setHandshakeResponded(true);
    }

    public boolean handshakeResponded(Object handle) {
        RelayConnectionState state = existingStateFor(handle);
        return state != null && state.handshakeResponded();
    }

    /**
     * Acts only on an existing state of a detected relay peer, and only sets the flag on it.
     */
    public void maybeApplyCompression(Object handle, Object connection) {
        RelayConnectionState state = existingStateFor(handle);
        if (state == null || !state.relayPeerDetected()) {
            return;
        }
        state.setCompressionConfigured(true);
    }

    /**
     * The start snapshot serves as both start and current. A report taken before stopping
     * therefore shows zero deltas and the minimum elapsed time.
     */
    public synchronized void startBenchmark() {
        this.benchmarkWindow = BenchmarkWindow.started(snapshot(), System.nanoTime());
    }

    /**
     * Returns null when no benchmark was started. The finished window is kept, so benchmarkReport
     * keeps returning this final report until a reset or restart.
     */
    public synchronized BenchmarkReport stopBenchmark() {
        if (this.benchmarkWindow == null) {
            return null;
        }
        this.benchmarkWindow = this.benchmarkWindow.finished(snapshot(), System.nanoTime());
        return this.benchmarkWindow.toReport();
    }

    public synchronized BenchmarkReport benchmarkReport() {
        return this.benchmarkWindow == null ? null : this.benchmarkWindow.toReport();
    }

    public synchronized void resetBenchmark() {
        this.benchmarkWindow = null;
    }

    /**
     * The hook reads config at shutdown time. Nothing is logged when summaryOnDisconnect is off,
     * even if statsOnDisconnect is on.
     */
    public void installShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!config.logging().summaryOnDisconnect()) {
                return;
            }
            cleanupExpiredStates();
            RelayNmCommon.LOGGER.info("[RelayNM] Closing with {} tracked connection state objects", states.size());
            // snapshot sweeps again, so its counts can differ slightly from the size just logged.
            RuntimeSnapshot snapshot = snapshot();
            if (config.logging().statsOnDisconnect()) {
                RelayNmCommon.LOGGER.info(
                        "[RelayNM] Final stats: tracked={} relayPeers={} queued={} sent={} bypassed={} dropped={} flushes={} forcedFlushes={} overflows={} avgQueueMs={} maxQueueMs={}",
                        snapshot.trackedConnections(),
                        snapshot.relayPeers(),
                        snapshot.queuedPackets(),
                        snapshot.sentPackets(),
                        snapshot.bypassedPackets(),
                        snapshot.droppedPackets(),
                        snapshot.flushes(),
                        snapshot.forcedFlushes(),
                        snapshot.queueOverflows(),
                        String.format("%.2f", snapshot.averageQueueAgeMs()),
                        String.format("%.2f", snapshot.maxQueueAgeMs())
                );
            }
            for (RelayConnectionState state : states.values()) {
                RelayNmCommon.LOGGER.info("[RelayNM] Final summary: {}", state.summary());
            }
        }, "RelayNM-ShutdownHook"));
    }

    /**
     * Client drain under the state lock, with fixed budgets. Relay gets 16 per pass and normal is
     * unbounded, reduced to 4 and 8 in safe mode. Returns true and flushes once when any packet
     * left the queues.
     */
    private boolean drainQueues(RelayConnectionState state, PacketSender sender, Flusher flusher, boolean forced) {
        synchronized (state) {
            if (state.isEmpty()) {
                return false;
            }
            int before = state.pendingPackets();
            boolean safeMode = state.breaker().safeMode() && !state.breaker().vanillaPassthrough();
            boolean veryHighLatency = state.lastKnownLatencyMs() >= config.scheduler().veryHighLatencyThresholdMs();
            drain(state.immediate(), Integer.MAX_VALUE, Integer.MAX_VALUE, state, sender);
            drain(state.relay(), safeMode ? 4 : 16, Integer.MAX_VALUE, state, sender);
            drain(state.gameplay(), safeMode ? Math.max(1, config.scheduler().safeModeGameplayDrainBudget()) : (forced ? Integer.MAX_VALUE : 8), Integer.MAX_VALUE, state, sender);
            drain(state.normal(), safeMode ? 8 : Integer.MAX_VALUE, Integer.MAX_VALUE, state, sender);
            // Forced bulk budgets are four times the per-tick limit, but never below the flush
            // thresholds. Example: 64 packets per tick against a threshold of 100 gives 256.
            int forcedPacketBudget = Math.max(config.bulk().maxPacketsPerTick() * 4, config.scheduler().adaptiveFlushPacketThreshold());
            int forcedByteBudget = Math.max(config.bulk().maxBytesPerTick() * 4, config.scheduler().adaptiveFlushByteThreshold());
            int bulkPacketBudget = safeMode ? Math.max(1, config.bulk().maxPacketsPerTick() / 2) : config.bulk().maxPacketsPerTick();
            int bulkByteBudget = safeMode ? Math.max(32 * 1024, config.bulk().maxBytesPerTick() / 2) : config.bulk().maxBytesPerTick();
            if (veryHighLatency && !forced) {
                bulkPacketBudget = scalePercent(
                    bulkPacketBudget,
                    config.scheduler().veryHighLatencyBulkPacketScalePercent(),
                    1
                );
                bulkByteBudget = scalePercent(
                    bulkByteBudget,
                    config.scheduler().veryHighLatencyBulkByteScalePercent(),
                    32 * 1024
                );
            }
            drain(
                state.bulk(),
                forced ? forcedPacketBudget : bulkPacketBudget,
                forced ? forcedByteBudget : bulkByteBudget,
                state,
                sender
            );
            // True even when only stale drops happened, so the flusher may run with nothing sent.
            boolean flushed = before != state.pendingPackets();
            if (flushed) {
                flusher.flush();
                state.onFlush(forced);
            }
            return flushed;
        }
    }
    /**
     * Decides in order: immediate and relay-control are never queued. A flush request blocks
     * queuing under strict barriers. Safe mode and flush requests allow only bulk. Bulk needs both
     * config flags. Any class not named here is sent directly.
     */
    private boolean shouldQueueTraffic(RelayConnectionState state, QueuedPacket queuedPacket, boolean flushRequested, int latencyMs) {
        TrafficClass trafficClass = queuedPacket.trafficClass();
        if (trafficClass == TrafficClass.IMMEDIATE || trafficClass == TrafficClass.RELAY_CONTROL) {
            return false;
        }
        if (config.scheduler().strictOrderBarriers() && flushRequested) {
            return false;
        }
        if (state.breaker().safeMode() && trafficClass != TrafficClass.BULK) {
            return false;
        }
        if (flushRequested && trafficClass != TrafficClass.BULK) {
            return false;
        }
        if (trafficClass == TrafficClass.BULK) {
            return config.bulk().enabled() && config.bulk().deferChunkPackets();
        }
        if (trafficClass == TrafficClass.GAMEPLAY) {
            // Gameplay is held only for a detected relay peer with the option enabled.
            if (!config.scheduler().queueGameplayOnHighLatency() || !state.relayPeerDetected()) {
                return false;
            }
            LatencyProfile profile = latencyProfile(latencyMs);
            // Jitter counts when it reaches one sixth of the high threshold, at least 25 ms.
            // Example: a threshold of 300 gives 50, and one of 120 gives 25.
            boolean jittery = state.jitterMs() >= Math.max(25, config.scheduler().highLatencyThresholdMs() / 6);
            if (profile == LatencyProfile.VERY_HIGH || (profile == LatencyProfile.HIGH && jittery)) {
                // Gameplay joins only an existing backlog. Example: with a byte threshold of
                // 65,536 and a 1,000-byte packet, 32,768 pending bytes are needed. A packet
                // threshold of 64 requires 16 pending packets, and one of 8 requires 4.
                long triggerBytes = Math.max(queuedPacket.estimatedBytes(), config.scheduler().adaptiveFlushByteThreshold() / 2L);
                return state.pendingBytes() >= triggerBytes
                    && state.pendingPackets() >= Math.max(4, config.scheduler().adaptiveFlushPacketThreshold() / 4);
            }
            return false;
        }
        return false;
    }

    /**
     * Makes room by evicting the oldest bulk packets first, then normal, then gameplay; immediate
     * and relay packets are never evicted. The packet limit is at least 32, and the byte limit is
     * the larger of the two configured byte limits.
     */
    private boolean ensureQueueCapacity(RelayConnectionState state, QueuedPacket incoming) {
        synchronized (state) {
            int maxPackets = Math.max(32, config.bulk().maxQueuedPackets());
            long maxBytes = Math.max(config.bulk().maxQueuedBytes(), config.bulk().maxBacklogBytes());
            // Example: with a limit of 32 and 32 pending, one bulk packet is dropped, leaving 31 +
            // 1 = 32, which fits. Each eviction counts as an overflow and a drop.
            while ((state.pendingPackets() + 1 > maxPackets || state.pendingBytes() + incoming.estimatedBytes() > maxBytes) && !state.bulk().isEmpty()) {
                QueuedPacket dropped = state.bulk().removeFirst();
                state.onOverflow();
                state.onDrop(dropped, true, false);
                trace(state, "overflow_drop", dropped);
            }
            while ((state.pendingPackets() + 1 > maxPackets || state.pendingBytes() + incoming.estimatedBytes() > maxBytes) && !state.normal().isEmpty()) {
                QueuedPacket dropped = state.normal().removeFirst();
                state.onOverflow();
                state.onDrop(dropped, false, false);
                trace(state, "overflow_drop", dropped);
            }
            while ((state.pendingPackets() + 1 > maxPackets || state.pendingBytes() + incoming.estimatedBytes() > maxBytes) && !state.gameplay().isEmpty()) {
                QueuedPacket dropped = state.gameplay().removeFirst();
                state.onOverflow();
                state.onDrop(dropped, false, false);
                trace(state, "overflow_drop", dropped);
            }
            // Still false when only immediate or relay packets remain, or when the incoming packet
            // alone exceeds the byte limit.
            return state.pendingPackets() + 1 <= maxPackets && state.pendingBytes() + incoming.estimatedBytes() <= maxBytes;
        }
    }

    /**
     * Forces a drain in safe mode with anything pending, or when the pending count, bytes, or
     * oldest age reaches its threshold. An empty state never forces.
     */
    private boolean shouldForceFlush(RelayConnectionState state) {
        synchronized (state) {
            if (state.isEmpty()) {
                return false;
            }
            if (state.breaker().safeMode() && state.pendingPackets() > 0) {
                return true;
            }
            if (state.pendingPackets() >= config.scheduler().adaptiveFlushPacketThreshold()) {
                return true;
            }
            if (state.pendingBytes() >= config.scheduler().adaptiveFlushByteThreshold()) {
                return true;
            }
            // The delay has a floor of 1 ms. Example: 40 ms gives 40,000,000 ns.
            long maxAgeNanos = Math.max(1, config.scheduler().maxQueueDelayMs()) * 1_000_000L;
            return state.oldestQueuedAgeNanos() >= maxAgeNanos;
        }
    }

    /**
     * Under the lock, it removes at most one superseded packet and then appends the new one, so
     * the pending count grows by at most one.
     */
    private void enqueuePacket(RelayConnectionState state, QueuedPacket packet) {
        synchronized (state) {
            // A newer relay control packet with the same opcode replaces the first queued one.
            if (packet.trafficClass() == TrafficClass.RELAY_CONTROL) {
                RelayPayload relayPayload = RelayPacketIntrospector.tryExtractRelayPayload(packet.packet());
                if (relayPayload != null && RelayPacketIntrospector.isSupersedableRelayOpcode(relayPayload.opcode())) {
                    Deque<QueuedPacket> queue = state.relay();
                    for (Iterator<QueuedPacket> iterator = queue.iterator(); iterator.hasNext(); ) {
                        QueuedPacket existing = iterator.next();
                        RelayPayload existingPayload = RelayPacketIntrospector.tryExtractRelayPayload(existing.packet());
                        if (existingPayload == null || existingPayload.opcode() != relayPayload.opcode()) {
                            continue;
                        }
                        iterator.remove();
                        state.onDrop(existing, false, true);
                        break;
                    }
                }
            }
            // Likewise, a replaceable gameplay packet replaces the first queued one of the same class.
            if (packet.trafficClass() == TrafficClass.GAMEPLAY && RelayPacketIntrospector.isReplaceableGameplayPacket(packet.packet())) {
                Deque<QueuedPacket> queue = state.gameplay();
                for (Iterator<QueuedPacket> iterator = queue.iterator(); iterator.hasNext(); ) {
                    QueuedPacket existing = iterator.next();
                    if (!RelayPacketIntrospector.isReplaceableGameplayPacket(existing.packet())) {
                        continue;
                    }
                    // Only packets of the exact same concrete class replace each other; a null
                    // packet never matches.
                    if (existing.packet() == null || packet.packet() == null || existing.packet().getClass() != packet.packet().getClass()) {
                        continue;
                    }
                    iterator.remove();
                    state.onDrop(existing, false, false, true);
                    break;
                }
            }
            state.enqueue(packet);
            trace(state, "queued", packet);
        }
    }

    /**
     * Sends from the head of the queue until a budget is reached. It never skips past a packet, so
     * a head packet that exceeds the remaining bytes stops the pass. Example: with a 32,768-byte
     * budget and 30,000 sent, a 4,000-byte packet waits for the next drain.
     */
    private void drain(Deque<QueuedPacket> queue, int packetBudget, int byteBudget, RelayConnectionState state, PacketSender sender) {
        int packets = 0;
        int bytes = 0;
        while (!queue.isEmpty()) {
            QueuedPacket queued = queue.peekFirst();
            if (queued == null) {
                return;
            }
            if (packets >= packetBudget || bytes + queued.estimatedBytes() > byteBudget) {
                return;
            }
            // Stale packets are removed without counting against either budget, so they can be
            // cleared past the packet limit.
            if (shouldDropBeforeSend(queued)) {
                queue.removeFirst();
                state.onDrop(queued, queued.trafficClass() == TrafficClass.BULK, false);
                trace(state, "dropped", queued);
                continue;
            }
            queue.removeFirst();
            sender.send(queued.packet(), queued.listener());
            state.onDrain(queued);
            packets++;
            bytes += queued.estimatedBytes();
            trace(state, "sent", queued);
        }
    }

    /**
     * Applies only to bulk packets when dropStaleChunks is on. The age must strictly exceed the
     * limit. Example: 20 ticks gives 1,000,000,000 ns, which is one second.
     */
    private boolean shouldDropBeforeSend(QueuedPacket queued) {
        if (queued.trafficClass() != TrafficClass.BULK || !config.bulk().dropStaleChunks()) {
            return false;
        }
        long maxAgeNanos = Math.max(1, config.bulk().dropStaleAfterTicks()) * NANOS_PER_TICK;
        return System.nanoTime() - queued.enqueueNanos() > maxAgeNanos;
    }

    /**
     * The first loaded mod that matches wins and is logged. Any failure while checking counts as
     * no match.
     */
    private boolean detectBulkGovernorCompatDisabled(RelayConfig config) {
        try {
            for (String modId : config.compat().disableBulkGovernorIfModLoaded()) {
                if (FabricLoader.getInstance().isModLoaded(modId)) {
                    RelayNmCommon.LOGGER.warn("[RelayNM] Disabling bulk governor because compat rule matched loaded mod '{}'", modId);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Gives the lowercase enum name, such as "very_high" or "unknown".
     */
    public String latencyProfileName(int latencyMs) {
        return latencyProfile(latencyMs).name().toLowerCase();
    }

    /**
     * The very-high check runs first, so it wins if configured below the high threshold. Example
     * with thresholds of 150 and 300: 30 is low, 100 normal, 200 high, 350 very_high, and 0
     * unknown.
     */
    private LatencyProfile latencyProfile(int latencyMs) {
        if (latencyMs <= 0) {
            return LatencyProfile.UNKNOWN;
        }
        if (latencyMs >= config.scheduler().veryHighLatencyThresholdMs()) {
            return LatencyProfile.VERY_HIGH;
        }
        if (latencyMs >= config.scheduler().highLatencyThresholdMs()) {
            return LatencyProfile.HIGH;
        }
        return latencyMs <= 40 ? LatencyProfile.LOW : LatencyProfile.NORMAL;
    }

    private int scalePercent(int value, int percent, int floor) {
        // Math.round rounds halves up. Example: 5 at 50 percent gives 2.5, which rounds to 3.
        return Math.max(floor, (int) Math.round(value * (percent / 100.0D)));
    }

    // Sweeps idle states once every 32 lookups.
    private void maybeCleanupPeriodically() {
        // Masking the low five bits stays periodic after the counter wraps past Integer.MAX_VALUE,
        // because those bits keep cycling.
        if ((cleanupTicker.incrementAndGet() & 31) == 0) {
            cleanupExpiredStates();
        }
    }

    private void cleanupExpiredStates() {
        // Keys are collected first and removed afterwards; ConcurrentHashMap iteration tolerates
        // concurrent changes. The limiter is dropped along with its state.
        List<ConnectionKey> remove = new ArrayList<>();
        for (Map.Entry<ConnectionKey, RelayConnectionState> entry : states.entrySet()) {
            if (entry.getValue().isIdleFor(IDLE_STATE_EVICT_NANOS)) {
                remove.add(entry.getKey());
            }
        }
        for (ConnectionKey key : remove) {
            states.remove(key);
            limiters.remove(key);
        }
    }

    /**
     * Handles resolve to the underlying connection object when one is reachable, so wrappers
     * around the same connection share a single key. Otherwise the handle itself is the key. The
     * mapped names are tried beside the runtime ones: the client handler's method_48296 and the
     * listener's inherited field_45013.
     */
    private Object canonicalHandle(Object handle) {
        if (handle == null) {
            return null;
        }
        if (isConnectionLike(handle)) {
            return handle;
        }
        Object direct = null;
        // The first name that yields a non-null value ends the search, even when that value is not
        // connection-like.
        for (String name : new String[] {"getConnection", "method_48296", "connection", "field_45013"}) {
            direct = tryExtract(handle, name);
            if (direct != null) {
                break;
            }
        }
        if (direct != null && isConnectionLike(direct)) {
            return direct;
        }
        return handle;
    }

    /**
     * Matching is purely by class name: the simple name, the last segment, a network.Connection
     * package path, or the runtime name class_2535.
     */
    private boolean isConnectionLike(Object handle) {
        String simple = handle.getClass().getSimpleName();
        String name = handle.getClass().getName();
        return simple.equals("Connection")
               || name.endsWith(".Connection")
               || name.contains("network.Connection")
               || name.equals("net.minecraft.class_2535");
    }

    /**
     * Tries a public no-arg method, then a field declared on the class or any superclass, whatever
     * its access. Returns null if none exist. Exceptions other than reflective ones are not
     * caught.
     */
    private Object tryExtract(Object owner, String name) {
        try {
            Method method = owner.getClass().getMethod(name);
            // setAccessible allows a public method declared on a non-public class to be invoked.
            if (method.getParameterCount() == 0) {
                method.setAccessible(true);
                return method.invoke(owner);
            }
        } catch (ReflectiveOperationException ignored) {
        }

        // The loop walks up the hierarchy, because getDeclaredField sees only fields declared on
        // that exact class.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    /**
     * A null handle maps to the shared key object, so lookups never fail on null.
     */
    private ConnectionKey connectionKey(Object handle) {
        return new ConnectionKey(Objects.requireNonNullElse(handle, NULL_HANDLE_SENTINEL));
    }

    private String describeHandle(Object original, Object normalized) {
        if (normalized == null) {
            return "unknown";
        }
        // Example: a wrapper resolved to a connection gives "Wrapper->Connection@1b6d3586". The
        // hex part is the identity hash, not an address.
        String normalizedId = normalized.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(normalized));
        if (original != null && original != normalized) {
            return original.getClass().getSimpleName() + "->" + normalizedId;
        }
        return normalizedId;
    }

    private void trace(RelayConnectionState state, String action, QueuedPacket queued) {
        if (!config.logging().tracePackets()) {
            return;
        }
        String traceId = config.logging().traceConnectionId();
        // A blank trace id traces every connection. Otherwise the id must appear as a substring of
        // the connection id.
        if (traceId != null && !traceId.isBlank() && !state.connectionId().contains(traceId)) {
            return;
        }
        RelayNmCommon.LOGGER.info(
                "[RelayNM] trace {} {} class={} bytes={} flush={} pkt={}",
                state.connectionId(),
                action,
                queued.trafficClass(),
                queued.estimatedBytes(),
                queued.requestedFlush(),
                queued.packet() == null ? "null" : queued.packet().getClass().getSimpleName()
        );
    }

    /**
     * Equality is by reference and the hash is the identity hash, so handles that are equal under
     * equals but distinct objects get separate states. The key holds a strong reference, which
     * keeps the handle reachable until its entry is removed or swept.
     */
    private static final class ConnectionKey {
        private final Object handle;
        private final int hash;

        private ConnectionKey(Object handle) {
            this.handle = handle;
            this.hash = System.identityHashCode(handle);
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj || obj instanceof ConnectionKey other && handle == other.handle;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Lets the client and server adapter send methods both feed drain through method references.
     */
    @FunctionalInterface
    private interface PacketSender {
        void send(Object packet, Object listener);
    }

    @FunctionalInterface
    private interface Flusher {
        void flush();
    }

    /**
     * drainQueues calls send once per drained packet and flush once after any packet left the
     * queues.
     */
    public interface ClientDrainAdapter {
        void send(Object packet, Object listener);

        void flush();
    }

    /**
     * drainServer reads latencyMs on each drain and brackets its sends between beginBatch and
     * endBatch.
     */
    public interface ServerDrainAdapter {
        void beginBatch();

        void send(Object packet, Object listener);

        void endBatch();

        int latencyMs();

        Object connectionHandle();
    }

    /**
     * Aggregate counters across all tracked connections.
     */
    public record RuntimeSnapshot(
        int trackedConnections,
        long relayPeers,
        long queuedPackets,
        long sentPackets,
        long droppedPackets,
        long bypassedPackets,
        long queuedBytes,
        long sentBytes,
        long droppedBytes,
        long bypassedBytes,
        long staleBulkDrops,
        long supersededRelayPackets,
        long flushes,
        long forcedFlushes,
        long queueOverflows,
        double averageQueueAgeMs,
        double maxQueueAgeMs
    ) {
    }

    /**
     * Delta-based benchmark summary between two runtime snapshots.
     */
    public record BenchmarkReport(
        boolean active,
        double elapsedSeconds,
        long deltaQueuedPackets,
        long deltaSentPackets,
        long deltaDroppedPackets,
        long deltaBypassedPackets,
        long deltaQueuedBytes,
        long deltaSentBytes,
        long deltaDroppedBytes,
        long deltaBypassedBytes,
        long deltaFlushes,
        long deltaForcedFlushes,
        long deltaOverflows,
        double averageQueueAgeMs,
        double maxQueueAgeMs
    ) {
    }

    /**
     * Immutable window. finished keeps the start snapshot and time and replaces only the end
     * values.
     */
    private record BenchmarkWindow(
        RuntimeSnapshot start,
        RuntimeSnapshot current,
        long startedNanos,
        long currentNanos,
        boolean active
    ) {
        static BenchmarkWindow started(RuntimeSnapshot start, long nanos) {
            return new BenchmarkWindow(start, start, nanos, nanos, true);
        }

        BenchmarkWindow finished(RuntimeSnapshot snapshot, long nanos) {
            return new BenchmarkWindow(start, snapshot, startedNanos, nanos, false);
        }

        BenchmarkReport toReport() {
            RuntimeSnapshot end = current;
            // Elapsed time has a floor of 1 ms. Example: 2,500,000,000 ns gives 2.5 s. Queue ages
            // come from the end snapshot, not as deltas.
            double elapsed = Math.max(0.001D, (currentNanos - startedNanos) / 1_000_000_000.0D);
            return new BenchmarkReport(
                active,
                elapsed,
                end.queuedPackets() - start.queuedPackets(),
                end.sentPackets() - start.sentPackets(),
                end.droppedPackets() - start.droppedPackets(),
                end.bypassedPackets() - start.bypassedPackets(),
                end.queuedBytes() - start.queuedBytes(),
                end.sentBytes() - start.sentBytes(),
                end.droppedBytes() - start.droppedBytes(),
                end.bypassedBytes() - start.bypassedBytes(),
                end.flushes() - start.flushes(),
                end.forcedFlushes() - start.forcedFlushes(),
                end.queueOverflows() - start.queueOverflows(),
                end.averageQueueAgeMs(),
                end.maxQueueAgeMs()
            );
        }
    }

    /**
     * Ordered from no sample through increasing latency. The order matches the thresholds checked
     * in latencyProfile.
     */
    private enum LatencyProfile {
        UNKNOWN,
        LOW,
        NORMAL,
        HIGH,
        VERY_HIGH
    }
}
