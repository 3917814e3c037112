/*
 * Decides what happens to incoming packets on the network path, using the shared runtime and
 * config that RelayNmCommon.bootstrap() returns. It also keeps per-thread client and server bypass
 * flags, which withClientBypass and withServerBypass raise only while their action runs. For
 * custom payloads it chooses ALLOW, IGNORE or DISCONNECT. When the runtime grants a timeout grace,
 * it moves the keep-alive deadline later.
 */
package main.relaynm.common.hook;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.mixin.access.ServerCommonPacketListenerAccess;
import main.relaynm.common.runtime.PacketSizeEstimator;
import main.relaynm.common.runtime.RelayPacketIntrospector;
import main.relaynm.common.runtime.RelayRuntime;

public final class RelayHooks {
    /**
     * Each flag is per thread and starts false, so raising it on one thread has no effect on any
     * other.
     */
    private static final ThreadLocal<Boolean> CLIENT_BYPASS = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> SERVER_BYPASS = ThreadLocal.withInitial(() -> false);

    private RelayHooks() {}

    public static boolean clientBypass() {
        return CLIENT_BYPASS.get();
    }

    public static boolean serverBypass() {
        return SERVER_BYPASS.get();
    }

    /**
     * The finally block sets the flag back to false even if the action throws, so this thread does
     * not keep bypassing later work.
     */
    public static void withClientBypass(Runnable action) {
        CLIENT_BYPASS.set(true);
        try {
            action.run();
        } finally {
            CLIENT_BYPASS.set(false);
        }
    }

    public static void withServerBypass(Runnable action) {
        SERVER_BYPASS.set(true);
        try {
            action.run();
        } finally {
            SERVER_BYPASS.set(false);
        }
    }

    public static RelayRuntime runtime() {
        return RelayNmCommon.bootstrap().runtime();
    }

    /**
     * The checks run in order and the first match wins, so bypass channels and relay control
     * payloads never count toward the unknown-payload rate limit.
     */
    public static PayloadRateLimitResult handleGenericCustomPayloadRateLimit(Object connectionHandle, Object payload) {
        if (RelayPacketIntrospector.matchesBypassChannel(RelayNmCommon.bootstrap().config().compat().bypassChannels(), payload)) {
            return PayloadRateLimitResult.ALLOW;
        }
        if (RelayPacketIntrospector.tryExtractRelayPayload(payload) != null) {
            return PayloadRateLimitResult.ALLOW;
        }
        String channelId = RelayPacketIntrospector.tryExtractPayloadChannelId(payload);
        int estimatedBytes = PacketSizeEstimator.estimate(payload);
        // Inbound activity is recorded only for payloads that pass the limit; dropped ones are not
        // recorded.
        boolean allowed = runtime().allowUnknownCustomPayload(connectionHandle, channelId, estimatedBytes);
        if (allowed) {
            runtime().noteInboundActivity(connectionHandle);
            return PayloadRateLimitResult.ALLOW;
        }
        // When disconnect_on_repeat is false, a payload over the limit is dropped with a warning
        // and the connection stays open.
        if (!RelayNmCommon.bootstrap().config().flood().disconnectOnRepeat()) {
            RelayNmCommon.LOGGER.warn("[RelayNM] Rate limit exceeded for {}, dropping packet without disconnect because disconnect_on_repeat=false", connectionHandle);
            return PayloadRateLimitResult.IGNORE;
        }
        return PayloadRateLimitResult.DISCONNECT;
    }

    /**
     * Returns false and leaves the listener alone if the runtime refuses the grace. Otherwise it
     * clears the pending keep-alive and moves the keep-alive time forward; for example, now 10000
     * ms plus a 5000 ms grace gives 15000.
     */
    public static boolean tryUseTimeoutGrace(Object connectionHandle, ServerCommonPacketListenerAccess access, long nowMillis) {
        if (!runtime().tryUseTimeoutGrace(connectionHandle)) {
            return false;
        }
        access.relaynm$setKeepAlivePending(false);
        access.relaynm$setKeepAliveTime(nowMillis + runtime().config().timeouts().extraKeepaliveGraceMs());
        return true;
    }

    public static void maybeApplyCompression(Object connectionHandle, Object connection) {
        runtime().maybeApplyCompression(connectionHandle, connection);
    }

    public enum PayloadRateLimitResult {
        ALLOW,
        IGNORE,
        DISCONNECT
    }
}
