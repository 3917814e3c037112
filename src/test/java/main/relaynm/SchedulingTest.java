/*
 * Tests the relay scheduler, partly through the simulated game in Game (join, tick, the two
 * connections) and partly by driving RelayRuntime instances built from TOML-style config text.
 * Game tests read counters from the bootstrap runtime, keyed by connection. Direct tests queue
 * with shouldQueueServerSend, then drain once through a Collect adapter that records what would be
 * sent. ConnectionCircuitBreaker.configure is static and shared, so the breaker test restores 60
 * and 120 in a finally block. Every packet comparison relies on packet equality, since each check
 * builds fresh instances.
 */
package main.relaynm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.breaker.ConnectionCircuitBreaker;
import main.relaynm.common.net.PacketClassifier;
import main.relaynm.common.net.TrafficClass;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.runtime.RelayConnectionState;
import main.relaynm.common.runtime.RelayRuntime;

import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_3244;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.network.protocol.game.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ServerboundChunkBatchReceivedPacket;

class SchedulingTest {
    /**
     * Appended to configs to set max_queue_delay_ms to 60000, which no test runs long enough to
     * reach, so drains come from thresholds, ticks or forcing rather than packet age.
     */
    private static final String NO_AGE_FLUSH = "[scheduler]\nmax_queue_delay_ms = 60000\n";

    /**
     * Game tests query this runtime for a connection's state after joining, so it must be the same
     * one the simulated game uses.
     */
    private static RelayRuntime runtime() {
        return RelayNmCommon.bootstrap().runtime();
    }

    /**
     * Sends count light packets, with first constructor argument 0 to count − 1, through the
     * listener's method_52391 with a null second argument.
     */
    private static void sendLights(final class_3244 listener, final int count) {
        for (int i = 0; i < count; i++) {
            listener.method_52391(new ClientboundLightUpdatePacket(i, 0), null);
        }
    }

    @Test
    void joinBurstIsQueuedAndSentInOrderWithinTheBudgets() {
        Game.join("mode = \"vanilla_safe\"\n" + NO_AGE_FLUSH);
        final List<class_2596<?>> expected = new ArrayList<>();
        expected.add(new ClientboundChunkBatchStartPacket());
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                expected.add(new ClientboundLevelChunkWithLightPacket(x, z));
            }
        }
        expected.add(new ClientboundChunkBatchFinishedPacket(25));
        // Filtering to the expected packets ignores other join traffic and checks only that these
        // 27 arrive in the same relative order.
        assertEquals(expected, Game.clientConnection().received().stream().filter(expected::contains).toList());
        // The byte threshold of 128 KiB forces a drain every four or five packets; the last two
        // wait for the listener's tick.
        final RelayConnectionState state = runtime().existingStateFor(Game.serverConnection());
        // 27 is one batch start, 25 chunks (x and z each −2 to 2, five by five) and one batch
        // finish.
        assertEquals(27, state.totalQueuedPackets());
        assertEquals(7, state.totalFlushes());
        assertEquals(6, state.forcedFlushes());
    }

    @Test
    void relayPeerGameplayWaitsBehindABacklogAtHighLatency() {
        final String config = "mode = \"high_latency\"\n" + NO_AGE_FLUSH;
        for (boolean handshake : new boolean[] {false, true}) {
            // Without a tick after the join, the server has not read the hello yet.
            Game.join(config, handshake ? 3 : 0);
            final class_3244 listener = Game.player().field_13987;
            listener.setLatency(300);
            sendLights(listener, 14);
            final ClientboundMoveEntityPacket move = new ClientboundMoveEntityPacket(7);
            listener.method_52391(move, null);
            Game.tick(1);
            // Without the handshake the move reaches the client on the first tick; with it the
            // peer is detected and the move is held back.
            assertEquals(!handshake, Game.clientConnection().received().contains(move));
        }
        Game.tick(1);
        final List<class_2596<?>> received = Game.clientConnection().received();
        // indexOf finds the fresh instances by equality; both lookups read the list left by the
        // second, handshake join.
        assertTrue(received.indexOf(new ClientboundMoveEntityPacket(7)) < received.indexOf(new ClientboundLightUpdatePacket(0, 0)));
    }

    @Test
    void failingDrainsTripTheBreakerToPassthrough() {
        Game.join("mode = \"vanilla_safe\"\n" + NO_AGE_FLUSH);
        final class_3244 listener = Game.player().field_13987;
        sendLights(listener, 2);
        final RelayConnectionState state = runtime().existingStateFor(Game.serverConnection());
        for (int failures = 1; failures <= 5; failures++) {
            // The anonymous Collect throws from beginBatch, so each of the five drainServer calls
            // counts as one scheduler failure.
            runtime().drainServer(Game.serverConnection(), new Collect(List.of(), 0) {
                @Override
                public void beginBatch() {
                    throw new IllegalStateException("drain failure " + state.breaker().state());
                }
            });
            // Traced: failures 1–2 stay NORMAL, 3–4 give SAFE_MODE, 5 gives VANILLA_PASSTHROUGH.
            assertEquals(failures < 3 ? ConnectionCircuitBreaker.State.NORMAL : failures < 5
                    ? ConnectionCircuitBreaker.State.SAFE_MODE : ConnectionCircuitBreaker.State.VANILLA_PASSTHROUGH, state.breaker().state());
        }
        final long queued = state.totalQueuedPackets();
        listener.method_52391(new ClientboundLightUpdatePacket(9, 9), null);
        Game.tick(1);
        // In passthrough the new light is not counted as queued, yet the last assertion shows it
        // still reaches the client.
        assertEquals(queued, state.totalQueuedPackets());
        assertTrue(Game.clientConnection().received().contains(new ClientboundLightUpdatePacket(9, 9)));
    }

    @Test
    void clientSendHeldUntilTheConnectionTicksWithOneFlush() {
        Game.join("mode = \"vanilla_safe\"\n" + NO_AGE_FLUSH);
        final var held = new ServerboundChunkBatchReceivedPacket(5f);
        // The false third argument leaves the send unflushed, so the packet stays held until the
        // connection ticks and then goes out in exactly one flush.
        Game.clientConnection().method_52906(held, null, false);
        assertFalse(Game.serverConnection().received().contains(held));
        final int flushes = Game.clientConnection().flushes();
        Game.tick(1);
        assertEquals(flushes + 1, Game.clientConnection().flushes());
        assertTrue(Game.serverConnection().received().contains(held));
        // The client's queue keys by its connection, where the ping's round trip is recorded.
        Game.tick(100);
        assertTrue(runtime().existingStateFor(Game.clientConnection()).lastKnownLatencyMs() >= 1);

        Game.join("[scheduler]\nstrict_order_barriers = false\n" + "max_queue_delay_ms = 60000\n");
        final var flushed = new ServerboundChunkBatchReceivedPacket(6f);
        Game.clientConnection().method_52906(flushed, null, true);
        Game.tick(1);
        assertTrue(Game.serverConnection().received().contains(flushed));
        // A count of 1 on the new join's client connection shows that even a send with the flush
        // flag set passed through the queue.
        assertEquals(1, runtime().existingStateFor(Game.clientConnection()).totalQueuedPackets());
    }

    @Test
    void classificationRules() {
        assertEquals(TrafficClass.IMMEDIATE, PacketClassifier.classify(new ClientboundKeepAlivePacket(1L)));
        assertEquals(TrafficClass.BULK, PacketClassifier.classify(new ClientboundLightUpdatePacket(0, 0)));
        assertEquals(TrafficClass.BULK, PacketClassifier.classify(new ServerboundChunkBatchReceivedPacket(1f)));
        assertEquals(TrafficClass.GAMEPLAY, PacketClassifier.classify(new ClientboundMoveEntityPacket(1)));
        // A relay payload is RELAY_CONTROL both bare and wrapped in class_2658.
        assertEquals(TrafficClass.RELAY_CONTROL, PacketClassifier.classify(RelayPayload.heartbeat()));
        assertEquals(TrafficClass.RELAY_CONTROL, PacketClassifier.classify(new class_2658(RelayPayload.heartbeat())));
        // A class_2817 holding a null payload, and a null packet, both fall back to NORMAL instead
        // of failing.
        assertEquals(TrafficClass.NORMAL, PacketClassifier.classify(new class_2817(null)));
        assertEquals(TrafficClass.NORMAL, PacketClassifier.classify(null));
    }

    @Test
    void fullQueueEvictsBulkBeforeGameplayAndCountsOverflows() {
        final RelayRuntime runtime = new RelayRuntime(Game.config("mode = \"high_latency\"\n[scheduler]\nadaptive_flush_byte_threshold = 1000\nadaptive_flush_packet_threshold = 16\n[bulk]\nmax_queued_packets = 32\n"));
        final Object handle = new Object();
        runtime.markRelayPeerDetected(handle);
        for (int i = 0; i < 4; i++) {
            // Each offer returns true, including the overflowing ones below, because overflow is
            // handled by eviction, not refusal.
            assertTrue(runtime.shouldQueueServerSend(handle, new ClientboundLightUpdatePacket(i, 0), null, 300));
        }
        for (int i = 0; i < 33; i++) {
            assertTrue(runtime.shouldQueueServerSend(handle, new ClientboundMoveEntityPacket(i), null, 300));
        }
        // The cap of 32 made the 29th to 32nd moves evict the four lights, and the 33rd the
        // oldest move.
        final RelayConnectionState state = runtime.existingStateFor(handle);
        assertEquals(5, state.queueOverflowEvents());
        final Collect drained = new Collect(new ArrayList<>(), 300);
        runtime.drainServer(handle, drained);
        // Move 0 was the oldest and was evicted, so move 1 leads the 32 drained.
        assertEquals(new ClientboundMoveEntityPacket(1), drained.sent().get(0));
        assertEquals(32, drained.sent().size());
        assertTrue(drained.sent().stream().allMatch(ClientboundMoveEntityPacket.class::isInstance));
    }

    @Test
    void drainBudgetsForUnforcedVeryHighLatencyForcedSafeModeAndCompat() {
        final RelayRuntime runtime = new RelayRuntime(Game.config("mode = \"high_latency\"\n"
                + "[scheduler]\nadaptive_flush_packet_threshold = 30\nadaptive_flush_byte_threshold = 200000\nmax_queue_delay_ms = 60000\n"
                + "[bulk]\nmax_packets_per_tick = 10\nmax_bytes_per_tick = 10000000\n"));
        // 20 lights at 0 ms stay under both thresholds (30 packets, 200000 bytes), so the base
        // budget of max_packets_per_tick = 10 applies.
        assertEquals(10, drained(runtime, 20, 0, 0, false));
        // At 300 ms the governor halves 10 to its floor of 8, and very high latency scales that to 75 %.
        assertEquals(6, drained(runtime, 20, 0, 300, false));
        // Thirty pending reach the packet threshold: the forced budget is four times the base.
        assertEquals(30, drained(runtime, 30, 0, 0, false));
        // Safe mode forces every drain but lets one gameplay packet out a pass.
        assertEquals(14, drained(runtime, 13, 3, 300, true));
        // A compat rule leaves the budgets unbounded, and forcing keeps them so.
        final RelayRuntime unbounded = new RelayRuntime(Game.config("[scheduler]\nadaptive_flush_packet_threshold = 30\nmax_queue_delay_ms = 60000\n"
                + "[compat]\ndisable_bulk_governor_if_mod_loaded = [\"relay-nm\"]\n"));
        // 40 pending reach the 30-packet threshold and all 40 are drained, with no cap applied.
        assertEquals(40, drained(unbounded, 40, 0, 0, false));
    }

    /**
     * Each call uses a new handle, so the cases share no queue or breaker state, and returns how
     * many packets one drain sent.
     */
    private static int drained(final RelayRuntime runtime, final int lights, final int moves, final int latency, final boolean safeMode) {
        final Object handle = new Object();
        runtime.markRelayPeerDetected(handle);
        for (int i = 0; i < lights; i++) {
            runtime.shouldQueueServerSend(handle, new ClientboundLightUpdatePacket(i, 0), null, latency);
        }
        for (int i = 0; i < moves; i++) {
            assertTrue(runtime.shouldQueueServerSend(handle, new ClientboundMoveEntityPacket(i), null, latency));
        }
        // Three scheduler failures put the breaker into SAFE_MODE, matching the trace in the
        // failing-drain test. In that case 14 is the 13 lights plus one of the 3 moves.
        for (int i = 0; safeMode && i < 3; i++) {
            runtime.stateFor(handle).breaker().recordSchedulerFailure();
        }
        final Collect collect = new Collect(new ArrayList<>(), latency);
        runtime.drainServer(handle, collect);
        return collect.sent().size();
    }

    @Test
    void staleBulkIsDroppedWithoutSpendingTheBudget() throws InterruptedException {
        // No markRelayPeerDetected here; queueing still happens for bulk.
        final RelayRuntime runtime = new RelayRuntime(Game.config("[bulk]\ndrop_stale_chunks = true\ndrop_stale_after_ticks = 1\n"));
        final Object handle = new Object();
        runtime.shouldQueueServerSend(handle, new ClientboundLightUpdatePacket(0, 0), null, 0);
        runtime.shouldQueueServerSend(handle, new ClientboundLightUpdatePacket(1, 0), null, 0);
        // 60 ms is longer than one 50 ms game tick, so lights 0 and 1 are past
        // drop_stale_after_ticks = 1 when drained, while light 2 is fresh.
        Thread.sleep(60L);
        runtime.shouldQueueServerSend(handle, new ClientboundLightUpdatePacket(2, 0), null, 0);
        final Collect collect = new Collect(new ArrayList<>(), 0);
        runtime.drainServer(handle, collect);
        assertEquals(List.of(new ClientboundLightUpdatePacket(2, 0)), collect.sent());
        assertEquals(2, runtime.existingStateFor(handle).staleBulkDrops());
    }

    @Test
    void breakerStepsUpOnFailuresAndBackOneStateAtATime() throws InterruptedException {
        ConnectionCircuitBreaker.configure(0, 0);
        try {
            final ConnectionCircuitBreaker breaker = new ConnectionCircuitBreaker();
            breaker.recordSchedulerFailure();
            breaker.recordSchedulerFailure();
            // The success resets the failure count, so two more failures still leave NORMAL, and
            // only the third consecutive one reaches SAFE_MODE.
            breaker.recordSuccess();
            breaker.recordSchedulerFailure();
            breaker.recordSchedulerFailure();
            assertEquals(ConnectionCircuitBreaker.State.NORMAL, breaker.state());
            breaker.recordSchedulerFailure();
            assertEquals(ConnectionCircuitBreaker.State.SAFE_MODE, breaker.state());
            breaker.recordSchedulerFailure();
            // Five consecutive failures in all reach VANILLA_PASSTHROUGH.
            breaker.recordSchedulerFailure();
            assertEquals(ConnectionCircuitBreaker.State.VANILLA_PASSTHROUGH, breaker.state());
            // The first success starts the healthy stretch; one that ends it a second later steps back.
            breaker.recordSuccess();
            assertEquals(ConnectionCircuitBreaker.State.VANILLA_PASSTHROUGH, breaker.state());
            Thread.sleep(1001L);
            breaker.recordSuccess();
            assertEquals(ConnectionCircuitBreaker.State.SAFE_MODE, breaker.state());
            Thread.sleep(1001L);
            breaker.recordSuccess();
            assertEquals(ConnectionCircuitBreaker.State.NORMAL, breaker.state());
        } finally {
            // Restores the shared static settings so later tests see them.
            ConnectionCircuitBreaker.configure(60, 120);
        }
    }

    /**
     * A drain adapter that keeps what it is given to send.
     */
    private static class Collect implements RelayRuntime.ServerDrainAdapter {
        private final List<Object> sent;
        private final int latency;

        /**
         * The caller owns the list. The failing-drain test passes an immutable List.of().
         */
        Collect(final List<Object> sent, final int latency) {
            this.sent = sent;
            this.latency = latency;
        }

        List<Object> sent() {
            return this.sent;
        }

        @Override
        public void beginBatch() {
        }

        @Override
        public void send(final Object packet, final Object listener) {
            this.sent.add(packet);
        }

        @Override
        public void endBatch() {
        }

        @Override
        public int latencyMs() {
            // Returned as the latency the runtime sees for this drain, which drives the governor's
            // budget in the latency cases.
            return this.latency;
        }

        @Override
        public Object connectionHandle() {
            // Null here; the tests give the runtime the handle directly as drainServer's first
            // argument.
            return null;
        }
    }
}
