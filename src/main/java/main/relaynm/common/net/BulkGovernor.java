/*
 * Works out each tick's drain budgets for one connection from the bulk config and the connection's
 * backlog and latency.
 */
package main.relaynm.common.net;

import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.runtime.RelayConnectionState;

public final class BulkGovernor {
    private BulkGovernor() {}

    public static DrainBudget compute(RelayConfig config, RelayConnectionState state) {
        int packetBudget = config.bulk().maxPacketsPerTick();
        int byteBudget = config.bulk().maxBytesPerTick();
        // Each condition halves the packet and byte budgets, with floors of 8 packets and 65536
        // bytes. For example, 40 packets becomes 20, and 10 if latency is also high; 12 packets
        // halves to 6 but the floor raises it to 8.
        if (state.pendingBytes() > config.bulk().maxBacklogBytes() / 2L) {
            packetBudget = Math.max(8, packetBudget / 2);
            byteBudget = Math.max(65536, byteBudget / 2);
        }
        if (state.lastKnownLatencyMs() >= 250) {
            packetBudget = Math.max(8, packetBudget / 2);
            byteBudget = Math.max(65536, byteBudget / 2);
        }
        // Normal packets are unlimited and relay packets are capped at 16; only the bulk limits
        // depend on the config.
        return new DrainBudget(Integer.MAX_VALUE, 16, packetBudget, byteBudget);
    }

    public record DrainBudget(int maxNormalPackets, int maxRelayPackets, int maxBulkPackets, int maxBulkBytes) {
    }
}
