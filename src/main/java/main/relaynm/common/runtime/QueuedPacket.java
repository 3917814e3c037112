/*
 * Records a packet for a send queue: of() fixes its estimated size through PacketSizeEstimator and
 * stamps System.nanoTime, which is only meaningful for measuring elapsed intervals.
 */
package main.relaynm.common.runtime;

import main.relaynm.common.net.TrafficClass;

public record QueuedPacket(
        Object packet,
        Object listener,
        TrafficClass trafficClass,
        int estimatedBytes,
        boolean requestedFlush,
        long enqueueNanos
) {
    public static QueuedPacket of(Object packet, Object listener, TrafficClass trafficClass, boolean requestedFlush) {
        return new QueuedPacket(packet, listener, trafficClass, PacketSizeEstimator.estimate(packet), requestedFlush, System.nanoTime());
    }
}
