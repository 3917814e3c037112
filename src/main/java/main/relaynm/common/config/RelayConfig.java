/*
 * Builds the relay's whole settings tree from a chosen RelayMode. The forMode factory picks each
 * section's values with a switch on the mode. Sections not switched on, such as the breaker,
 * compat and logging settings, are the same in every mode. The nested records only carry the
 * values, and callers read them through the accessors.
 */
package main.relaynm.common.config;

import java.util.List;

public record RelayConfig(
        String modId,
        String modName,
        int schemaVersion,
        RelayMode mode,
        Scheduler scheduler,
        Bulk bulk,
        Compression compression,
        Timeouts timeouts,
        Flood flood,
        Security security,
        Breaker breaker,
        Compat compat,
        Logging logging) {
    /**
     * Delegates to forMode, so the defaults are exactly the VANILLA_SAFE preset.
     */
    public static RelayConfig defaults() {
        return forMode(RelayMode.VANILLA_SAFE);
    }

    /**
     * Scheduler and Bulk list all five modes with no default, so a new RelayMode constant fails to
     * compile until it gets a case there. The other switches fall back to a default branch.
     */
    public static RelayConfig forMode(RelayMode mode) {
        Scheduler scheduler = switch (mode) {
            // The values are positional and follow the Scheduler field order. For VANILLA_SAFE, an
            // adaptive flush triggers at 32 packets or 131072 bytes, queue delay is capped at 60
            // ms, and gameplay is not queued on high latency. The latency thresholds are 120 and
            // 220 ms, and above the higher one bulk limits scale to 80%.
            case VANILLA_SAFE -> new Scheduler(true, true, true, true, true, 32, 131072, 60, false, 120, 1, 220, 80, 80);
            case UNSTABLE_LINK -> new Scheduler(true, true, true, true, true, 40, 131072, 100, true, 160, 1, 240, 70, 70);
            case HIGH_LATENCY -> new Scheduler(true, true, true, true, true, 48, 196608, 75, true, 140, 1, 220, 75, 75);
            case BANDWIDTH_SAVE -> new Scheduler(true, true, true, true, true, 32, 98304, 125, true, 180, 1, 260, 70, 65);
            case STRICT_HARDENING -> new Scheduler(true, true, true, true, true, 24, 98304, 60, false, 140, 1, 220, 80, 80);
        };

        Bulk bulk = switch (mode) {
            // Every mode keeps a 4194304-byte backlog cap. Only UNSTABLE_LINK and BANDWIDTH_SAVE
            // drop stale chunks, after 12 and 10 ticks respectively.
            case VANILLA_SAFE -> new Bulk(true, 32, 262144, 4194304, true, false, 10, 256, 8388608);
            case UNSTABLE_LINK -> new Bulk(true, 16, 131072, 4194304, true, true, 12, 196, 6291456);
            case HIGH_LATENCY -> new Bulk(true, 24, 196608, 4194304, true, false, 12, 256, 8388608);
            case BANDWIDTH_SAVE -> new Bulk(true, 14, 98304, 4194304, true, true, 10, 160, 4194304);
            case STRICT_HARDENING -> new Bulk(true, 20, 163840, 4194304, true, false, 10, 160, 4194304);
        };

        Compression compression = switch (mode) {
            // VANILLA_SAFE and HIGH_LATENCY fall through to the default branch, which uses a login
            // threshold of 256 and a custom-payload threshold of 384 at level 1.
            case UNSTABLE_LINK -> new Compression(true, 192, true, new Compression.CustomPayload(true, 320, 2));
            case BANDWIDTH_SAVE -> new Compression(true, 128, true, new Compression.CustomPayload(true, 256, 3));
            case STRICT_HARDENING -> new Compression(true, 256, true, new Compression.CustomPayload(true, 512, 1));
            default -> new Compression(true, 256, true, new Compression.CustomPayload(true, 384, 1));
        };

        Timeouts timeouts = switch (mode) {
            // UNSTABLE_LINK is the only mode that tolerates two consecutive misses, with a 20000
            // ms grace period.
            case UNSTABLE_LINK -> new Timeouts(true, 20000, 2);
            case HIGH_LATENCY -> new Timeouts(true, 15000, 1);
            case STRICT_HARDENING -> new Timeouts(true, 8000, 1);
            default -> new Timeouts(true, 10000, 1);
        };

        Flood flood = switch (mode) {
            // In every branch each burst is double its per-second rate, and relay limits are
            // double the unknown-payload limits. For example, BANDWIDTH_SAVE uses 35/70 and
            // 70/140.
            case BANDWIDTH_SAVE -> new Flood(true, 35, 70, 70, 140, true);
            case STRICT_HARDENING -> new Flood(true, 30, 60, 60, 120, true);
            default -> new Flood(true, 40, 80, 80, 160, true);
        };

        Security security = switch (mode) {
            // STRICT_HARDENING halves the relay payload cap from 524288 to 262144 bytes.
            case STRICT_HARDENING -> new Security(262144, true);
            default -> new Security(524288, true);
        };

        // Schema version 3, the breaker recovery times of 60 and 120 seconds, the compat lists and
        // the logging switches do not depend on the mode. Packet tracing stays off.
        return new RelayConfig(
                "relay-nm",
                "Relay - Network Manager",
                3,
                mode,
                scheduler,
                bulk,
                compression,
                timeouts,
                flood,
                security,
                new Breaker(60, 120),
                new Compat(List.of(), List.of("viafabricplus")),
                new Logging(true, false, "", true));
    }

    /**
     * Constructor calls pass these fields by position, so reordering them silently changes the
     * meaning of every preset above.
     */
    public record Scheduler(
            boolean enabled,
            boolean clientEnabled,
            boolean serverEnabled,
            boolean sameTickFlushCoalescing,
            boolean strictOrderBarriers,
            int adaptiveFlushPacketThreshold,
            int adaptiveFlushByteThreshold,
            int maxQueueDelayMs,
            boolean queueGameplayOnHighLatency,
            int highLatencyThresholdMs,
            int safeModeGameplayDrainBudget,
            int veryHighLatencyThresholdMs,
            int veryHighLatencyBulkPacketScalePercent,
            int veryHighLatencyBulkByteScalePercent) {}

    public record Bulk(
            boolean enabled,
            int maxPacketsPerTick,
            int maxBytesPerTick,
            int maxBacklogBytes,
            boolean deferChunkPackets,
            boolean dropStaleChunks,
            int dropStaleAfterTicks,
            int maxQueuedPackets,
            int maxQueuedBytes) {}

    public record Compression(boolean enabled, int loginThreshold, boolean rejectBadPackets, CustomPayload customPayload) {
        public record CustomPayload(boolean enabled, int threshold, int level) {}
    }

    public record Timeouts(boolean enabled, int extraKeepaliveGraceMs, int maxConsecutiveMisses) {}

    public record Flood(
            boolean enabled,
            int unknownCustomPayloadPacketsPerSecond,
            int unknownCustomPayloadBurst,
            int relayPacketsPerSecond,
            int relayBurst,
            boolean disconnectOnRepeat) {}

    public record Security(int maxRelayPayloadBytes, boolean disconnectOnMalformedRelayPayload) {}

    public record Breaker(int safeModeRecoverySeconds, int passthroughRecoverySeconds) {}

    /**
     * The preset fills these with List.of, so the lists in a built config are unmodifiable.
     */
    public record Compat(List<String> bypassChannels, List<String> disableBulkGovernorIfModLoaded) {}

    public record Logging(boolean summaryOnDisconnect, boolean tracePackets, String traceConnectionId, boolean statsOnDisconnect) {}
}
