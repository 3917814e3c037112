/*
 * Tracks one relay connection's outbound backlog as one FIFO deque per traffic class. Alongside
 * the deques it keeps lifetime counters, a smoothed round-trip estimate, a timeout-grace streak
 * and a few handshake flags. Callers add packets with enqueue, then take them off a deque
 * themselves and report each one through onDrain or onDrop; those reports are what keep
 * pendingPackets and pendingBytes in step with the deque contents. Nearly every mutator refreshes
 * lastTouchedNanos, which isIdleFor uses to tell when an empty connection has gone quiet. Most
 * methods lock on the instance, while the deque accessors and breaker() hand out live objects
 * without locking.
 */
package main.relaynm.common.runtime;

import java.util.ArrayDeque;
import java.util.Deque;

import main.relaynm.common.breaker.ConnectionCircuitBreaker;
import main.relaynm.common.net.TrafficClass;

public final class RelayConnectionState {

    private final String connectionId;
    /**
     * Each deque only grows through addLast in enqueue, so its head is its oldest packet;
     * oldestQueuedAgeNanos depends on that order.
     */
    private final Deque<QueuedPacket> immediate = new ArrayDeque<>();
    private final Deque<QueuedPacket> gameplay = new ArrayDeque<>();
    private final Deque<QueuedPacket> normal = new ArrayDeque<>();
    private final Deque<QueuedPacket> bulk = new ArrayDeque<>();
    private final Deque<QueuedPacket> relay = new ArrayDeque<>();
    private final ConnectionCircuitBreaker breaker = new ConnectionCircuitBreaker();

    /**
     * Live backlog: enqueue raises it, onDrain and onDrop lower it, and both decrements clamp at
     * zero so a surplus report cannot drive it negative.
     */
    private long pendingBytes;
    private int pendingPackets;
    private int lastKnownLatencyMs;
    /**
     * Smoothed RTT and its mean deviation, fed only by positive samples in setLastKnownLatencyMs;
     * rttSamples tells the first sample from later ones.
     */
    private double smoothedRttMs;
    private double rttVarMs;
    private int rttSamples;
    private int timeoutGraceStreak;
    /**
     * Zero means no grace window is open, and tryConsumeTimeoutGrace treats it like an expired
     * one.
     */
    private long lastTimeoutGraceUseNanos;
    private boolean clientFlushQueued;
    private boolean compressionConfigured;
    private boolean relayPeerDetected;
    private boolean handshakeResponded;
    /**
     * Set at construction so a brand-new empty connection is not immediately reported idle by
     * isIdleFor.
     */
    private long lastTouchedNanos = System.nanoTime();

    private long totalQueuedPackets;
    private long totalQueuedDrainedPackets;
    private long totalSentPackets;
    private long totalDroppedPackets;
    private long totalQueuedBytes;
    private long totalSentBytes;
    private long totalDroppedBytes;
    private long totalBypassedPackets;
    private long totalBypassedBytes;
    private long supersededRelayControlPackets;
    private long supersededGameplayPackets;
    private long staleBulkDrops;
    private long queueOverflowEvents;
    private long forcedFlushes;
    private long totalFlushes;
    /**
     * Sum of the time each drained packet spent queued; averageQueueAgeMs divides it by
     * totalQueuedDrainedPackets.
     */
    private long totalQueueDelayNanos;
    private long maxQueueDelayNanos;
    private int peakPendingPackets;
    private long peakPendingBytes;

    public RelayConnectionState(String connectionId) {
        this.connectionId = connectionId;
    }

    public String connectionId() {
        return connectionId;
    }

    public synchronized void touch() {
        this.lastTouchedNanos = System.nanoTime();
    }

    public synchronized long lastTouchedNanos() {
        return lastTouchedNanos;
    }

    /**
     * Returns the live deque, not a copy, and without taking the lock, so changes made through it
     * show up directly in isEmpty and oldestQueuedAgeNanos.
     */
    Deque<QueuedPacket> immediate() {
        return immediate;
    }

    Deque<QueuedPacket> gameplay() {
        return gameplay;
    }

    Deque<QueuedPacket> normal() {
        return normal;
    }

    Deque<QueuedPacket> bulk() {
        return bulk;
    }

    Deque<QueuedPacket> relay() {
        return relay;
    }

    /**
     * Routes the packet by its traffic class and counts its estimated size in both the live
     * backlog and the lifetime totals; the peaks are taken after the increment so they include
     * this packet.
     */
    public synchronized void enqueue(QueuedPacket packet) {
        touch();
        queueFor(packet.trafficClass()).addLast(packet);
        pendingPackets++;
        pendingBytes += packet.estimatedBytes();
        totalQueuedPackets++;
        totalQueuedBytes += packet.estimatedBytes();
        peakPendingPackets = Math.max(peakPendingPackets, pendingPackets);
        peakPendingBytes = Math.max(peakPendingBytes, pendingBytes);
    }

    /**
     * Changes only counters; the packet must already be off its deque. Its queue delay runs from
     * enqueueNanos to now, clamped at zero, and each drain counts as a success on the circuit
     * breaker.
     */
    public synchronized void onDrain(QueuedPacket packet) {
        touch();
        pendingPackets = Math.max(0, pendingPackets - 1);
        pendingBytes = Math.max(0L, pendingBytes - packet.estimatedBytes());
        totalSentPackets++;
        totalSentBytes += packet.estimatedBytes();
        totalQueuedDrainedPackets++;
        long age = Math.max(0L, System.nanoTime() - packet.enqueueNanos());
        totalQueueDelayNanos += age;
        maxQueueDelayNanos = Math.max(maxQueueDelayNanos, age);
        breaker.recordSuccess();
    }

    /**
     * Shorthand for the four-argument form with supersededGameplay false.
     */
    public synchronized void onDrop(QueuedPacket packet, boolean staleBulk, boolean supersededRelay) {
        onDrop(packet, staleBulk, supersededRelay, false);
    }

    /**
     * Shrinks the backlog like onDrain, but the packet counts as neither sent nor part of the
     * queue-delay figures, and the breaker is not told; the three flags are independent, so one
     * drop can bump several counters.
     */
    public synchronized void onDrop(QueuedPacket packet, boolean staleBulk, boolean supersededRelay, boolean supersededGameplay) {
        touch();
        pendingPackets = Math.max(0, pendingPackets - 1);
        pendingBytes = Math.max(0L, pendingBytes - packet.estimatedBytes());
        totalDroppedPackets++;
        totalDroppedBytes += packet.estimatedBytes();
        if (staleBulk) {
            staleBulkDrops++;
        }
        if (supersededRelay) {
            supersededRelayControlPackets++;
        }
        if (supersededGameplay) {
            supersededGameplayPackets++;
        }
    }

    /**
     * For packets sent without ever entering a deque, so the backlog is left alone. Relay-control
     * and immediate packets count as ordinary sends, every other class goes into the bypass
     * totals, and negative sizes count as 0.
     */
    public synchronized void onBypass(TrafficClass trafficClass, int estimatedBytes) {
        touch();
        if (trafficClass == TrafficClass.RELAY_CONTROL || trafficClass == TrafficClass.IMMEDIATE) {
            totalSentPackets++;
            totalSentBytes += Math.max(0, estimatedBytes);
            return;
        }
        totalBypassedPackets++;
        totalBypassedBytes += Math.max(0, estimatedBytes);
    }

    public synchronized void onOverflow() {
        touch();
        queueOverflowEvents++;
    }

    public synchronized void onFlush(boolean forced) {
        touch();
        totalFlushes++;
        if (forced) {
            forcedFlushes++;
        }
    }

    public synchronized long pendingBytes() {
        return pendingBytes;
    }

    public synchronized int pendingPackets() {
        return pendingPackets;
    }

    public synchronized int lastKnownLatencyMs() {
        return lastKnownLatencyMs;
    }

    public synchronized int jitterMs() {
        return (int) Math.round(rttVarMs);
    }

    /**
     * Stores the raw value clamped at 0, and feeds positive values into the estimator. Example: a
     * first sample of 100 gives smoothed 100 and variance 50. A second sample of 120 gives error
     * 20, variance 0.75*50+0.25*20=42.5 and smoothed 0.875*100+0.125*120=102.5; jitterMs then
     * rounds 42.5 to 43.
     */
    public synchronized void setLastKnownLatencyMs(int latencyMs) {
        touch();
        this.lastKnownLatencyMs = Math.max(0, latencyMs);
        if (latencyMs > 0) {
            if (rttSamples == 0) {
                smoothedRttMs = latencyMs;
                rttVarMs = latencyMs / 2.0;
            } else {
                // The error is measured against the smoothed value before it is updated, so the
                // variance reflects how far this sample missed the previous estimate.
                double err = Math.abs(smoothedRttMs - latencyMs);
                rttVarMs = 0.75 * rttVarMs + 0.25 * err;
                smoothedRttMs = 0.875 * smoothedRttMs + 0.125 * latencyMs;
            }
            rttSamples++;
        }
    }

    public synchronized void recordRttSample(int rttMs) {
        setLastKnownLatencyMs(rttMs);
    }

    public synchronized int timeoutGraceUses() {
        return timeoutGraceStreak;
    }

    /**
     * Grants up to maxStreak graces within a cooldown window. Example with maxStreak 2: the first
     * call resets the streak and returns true (1), a second call within cooldownNanos returns true
     * (2), and a third returns false. A maxStreak of 0 or less always refuses.
     */
    public synchronized boolean tryConsumeTimeoutGrace(int maxStreak, long cooldownNanos) {
        touch();
        long now = System.nanoTime();
        // Resets the streak on the very first use, or once more than cooldownNanos has passed
        // since the last attempt.
        if (lastTimeoutGraceUseNanos == 0L || now - lastTimeoutGraceUseNanos > cooldownNanos) {
            timeoutGraceStreak = 0;
        }
        if (timeoutGraceStreak >= maxStreak) {
            // A refusal still moves the timestamp, so repeated refused calls keep the window open
            // until a full cooldown passes with no attempts.
            lastTimeoutGraceUseNanos = now;
            return false;
        }
        timeoutGraceStreak++;
        lastTimeoutGraceUseNanos = now;
        return true;
    }

    /**
     * Zeroing the timestamp makes the next tryConsumeTimeoutGrace call start a fresh streak
     * whatever the cooldown.
     */
    public synchronized void resetTimeoutGraceStreak() {
        timeoutGraceStreak = 0;
        lastTimeoutGraceUseNanos = 0L;
    }

    public ConnectionCircuitBreaker breaker() {
        return breaker;
    }

    public synchronized boolean clientFlushQueued() {
        return clientFlushQueued;
    }

    public synchronized void setClientFlushQueued(boolean clientFlushQueued) {
        touch();
        this.clientFlushQueued = clientFlushQueued;
    }

    public synchronized boolean compressionConfigured() {
        return compressionConfigured;
    }

    public synchronized void setCompressionConfigured(boolean compressionConfigured) {
        touch();
        this.compressionConfigured = compressionConfigured;
    }

    public synchronized boolean relayPeerDetected() {
        return relayPeerDetected;
    }

    public synchronized void setRelayPeerDetected(boolean relayPeerDetected) {
        touch();
        this.relayPeerDetected = relayPeerDetected;
    }

    public synchronized boolean handshakeResponded() {
        return handshakeResponded;
    }

    public synchronized void setHandshakeResponded(boolean handshakeResponded) {
        touch();
        this.handshakeResponded = handshakeResponded;
    }

    public synchronized long totalQueuedPackets() {
        return totalQueuedPackets;
    }

    public synchronized long totalQueuedDrainedPackets() {
        return totalQueuedDrainedPackets;
    }

    public synchronized long totalSentPackets() {
        return totalSentPackets;
    }

    public synchronized long totalDroppedPackets() {
        return totalDroppedPackets;
    }

    public synchronized long totalBypassedPackets() {
        return totalBypassedPackets;
    }

    public synchronized long totalBypassedBytes() {
        return totalBypassedBytes;
    }

    public synchronized long totalQueuedBytes() {
        return totalQueuedBytes;
    }

    public synchronized long totalSentBytes() {
        return totalSentBytes;
    }

    public synchronized long totalDroppedBytes() {
        return totalDroppedBytes;
    }

    public synchronized long staleBulkDrops() {
        return staleBulkDrops;
    }

    public synchronized long supersededRelayControlPackets() {
        return supersededRelayControlPackets;
    }

    public synchronized long supersededGameplayPackets() {
        return supersededGameplayPackets;
    }

    public synchronized long queueOverflowEvents() {
        return queueOverflowEvents;
    }

    public synchronized long forcedFlushes() {
        return forcedFlushes;
    }

    public synchronized long totalFlushes() {
        return totalFlushes;
    }

    public synchronized int peakPendingPackets() {
        return peakPendingPackets;
    }

    public synchronized long peakPendingBytes() {
        return peakPendingBytes;
    }

    /**
     * Mean delay over drained packets only; dropped packets are excluded. Example: two drains of 3
     * ms and 5 ms give 8 ms / 2 = 4.0; with nothing drained it returns 0.0 rather than dividing by
     * zero.
     */
    public synchronized double averageQueueAgeMs() {
        return totalQueuedDrainedPackets == 0L ? 0.0D : (totalQueueDelayNanos / 1_000_000.0D) / totalQueuedDrainedPackets;
    }

    public synchronized double maxQueueAgeMs() {
        return maxQueueDelayNanos / 1_000_000.0D;
    }

    /**
     * Looks only at each deque's head, which is its oldest packet. Long.MAX_VALUE serves as the
     * empty marker, so with every deque empty the result is 0.
     */
    public synchronized long oldestQueuedAgeNanos() {
        long oldest = Long.MAX_VALUE;
        oldest = oldestEnqueueNanos(immediate, oldest);
        oldest = oldestEnqueueNanos(gameplay, oldest);
        oldest = oldestEnqueueNanos(normal, oldest);
        oldest = oldestEnqueueNanos(bulk, oldest);
        oldest = oldestEnqueueNanos(relay, oldest);
        if (oldest == Long.MAX_VALUE) {
            return 0L;
        }
        return Math.max(0L, System.nanoTime() - oldest);
    }

    public synchronized boolean isEmpty() {
        return immediate.isEmpty() && gameplay.isEmpty() && normal.isEmpty() && bulk.isEmpty() && relay.isEmpty();
    }

    /**
     * Idle means every deque is empty and no mutator has touched the state for at least idleNanos;
     * getters do not refresh the timestamp.
     */
    public synchronized boolean isIdleFor(long idleNanos) {
        return isEmpty() && System.nanoTime() - lastTouchedNanos >= idleNanos;
    }

    /**
     * Calls averageQueueAgeMs, maxQueueAgeMs and jitterMs while already holding the lock, which is
     * allowed because Java monitors are reentrant.
     */
    public synchronized String summary() {
        return String.format(
            "%s queued=%d sent=%d bypassed=%d dropped=%d pending=%d/%dB peak=%d/%dB avgQueueMs=%.2f maxQueueMs=%.2f flushes=%d forcedFlushes=%d overflows=%d staleBulkDrops=%d supersededRelay=%d supersededGameplay=%d breaker=%s relayPeer=%s compression=%s latencyMs=%d jitterMs=%d",
            connectionId,
            totalQueuedPackets,
            totalSentPackets,
            totalBypassedPackets,
            totalDroppedPackets,
            pendingPackets,
            pendingBytes,
            peakPendingPackets,
            peakPendingBytes,
            averageQueueAgeMs(),
            maxQueueAgeMs(),
            totalFlushes,
            forcedFlushes,
            queueOverflowEvents,
            staleBulkDrops,
            supersededRelayControlPackets,
            supersededGameplayPackets,
            breaker.state(),
            relayPeerDetected,
            compressionConfigured,
            lastKnownLatencyMs,
            jitterMs()
        );
    }

    /**
     * The switch expression must cover every TrafficClass constant to compile, so a new class
     * needs its own deque here; a null class throws NullPointerException.
     */
    private Deque<QueuedPacket> queueFor(TrafficClass trafficClass) {
        return switch (trafficClass) {
            case IMMEDIATE -> immediate;
            case GAMEPLAY -> gameplay;
            case NORMAL -> normal;
            case BULK -> bulk;
            case RELAY_CONTROL -> relay;
        };
    }

    private long oldestEnqueueNanos(Deque<QueuedPacket> queue, long currentOldest) {
        QueuedPacket head = queue.peekFirst();
        if (head == null) {
            return currentOldest;
        }
        return Math.min(currentOldest, head.enqueueNanos());
    }
}
