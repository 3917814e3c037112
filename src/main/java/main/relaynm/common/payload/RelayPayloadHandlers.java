/*
 * Routes relay payloads arriving on either side of a connection after PayloadGuard has validated
 * them. The serverbound path shares per-source state with RelayRuntime: it records activity,
 * applies the rate limit and sets handshake flags. It also answers HELLO and PING through the
 * caller's reply sender. The clientbound path only logs, and it uses a shared timestamp map so
 * that identical messages are not repeated.
 */
package main.relaynm.common.payload;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.runtime.RelayRuntime;
import main.relaynm.common.security.PayloadGuard;

/**
 * Dispatches relay payloads in both directions; aggregates are unpacked and each nested
 * payload goes back through the same checks.
 */
public final class RelayPayloadHandlers {
    /**
     * Repeats of one log key stay silent while they keep arriving no more than 2,000 wall-clock
     * milliseconds apart.
     */
    private static final long CLIENT_DUPLICATE_LOG_WINDOW_MS = 2_000L;
    /**
     * Maps a log key, made of a message kind plus the payload body, to when it was last seen; each
     * logClientOnce call prunes entries older than the window.
     */
    private static final Map<String, Long> RECENT_CLIENT_LOGS = new ConcurrentHashMap<>();

    private RelayPayloadHandlers() {
    }

    /**
     * Rejected payloads are only logged on this side; there is no malformed action as in the
     * serverbound path.
     */
    public static void handleClientbound(RelayPayload payload) {
        try {
            PayloadGuard.validate(payload, RelayNmCommon.bootstrap().config());
        } catch (IllegalArgumentException exception) {
            RelayNmCommon.LOGGER.warn("[RelayNM] Rejected malformed clientbound Relay payload: {}", exception.getMessage());
            return;
        }
        try {
            // An aggregate carries a bundle of nested payloads.
            if (payload.opcode() == RelayOpcodes.AGGREGATE) {
                int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
                // Nesting is capped at MAX_AGGREGATE_CHILDREN entries per aggregate, and every nested
                // payload is validated again by the recursive call.
                for (RelayPayload nested : payload.unpackAggregateValidated(max, RelayPayload.MAX_AGGREGATE_CHILDREN)) {
                    handleClientbound(nested);
                }
                return;
            }
        } catch (IllegalArgumentException exception) {
            RelayNmCommon.LOGGER.warn("[RelayNM] Rejected malformed aggregate clientbound Relay payload: {}", exception.getMessage());
            return;
        }
        switch (payload.opcode()) {
            case RelayOpcodes.HELLO -> RelayNmCommon.LOGGER.debug("[RelayNM] Received unexpected clientbound HELLO payload");
            // The key includes the body, so a different acknowledgement text logs at once while an
            // identical one inside the window is dropped.
            case RelayOpcodes.HELLO_ACK -> logClientOnce("ack:" + payload.bodyAsUtf8(), "[RelayNM] Handshake acknowledged by remote side: {}", payload.bodyAsUtf8());
            case RelayOpcodes.CONFIG_SNAPSHOT -> logClientOnce("config:" + payload.bodyAsUtf8(), "[RelayNM] Remote advertised mode: {}", payload.bodyAsUtf8());
            case RelayOpcodes.HEARTBEAT -> RelayNmCommon.LOGGER.debug("[RelayNM] Received relay heartbeat");
            case RelayOpcodes.SUMMARY -> logClientOnce("summary:" + payload.bodyAsUtf8(), "[RelayNM] Remote summary: {}", payload.bodyAsUtf8());
            case RelayOpcodes.PONG -> RelayNmCommon.LOGGER.debug("[RelayNM] Received relay pong");
            default -> RelayNmCommon.LOGGER.debug("[RelayNM] Ignored clientbound relay opcode {}", payload.opcode());
        }
    }

    /**
     * sourceHandle keys all per-connection runtime state; when it is null, the rate check and the
     * duplicate-HELLO check are both skipped. replySender is called without a null check for HELLO
     * and PING, while malformedAction may be null.
     */
    public static void handleServerbound(Object sourceHandle,
                                         RelayPayload payload,
                                         String sourceName,
                                         Consumer<RelayPayload> replySender,
                                         Runnable malformedAction) {
        RelayRuntime runtime = RelayNmCommon.bootstrap().runtime();
        // Activity is noted before the rate check, so dropped payloads still count as activity; a
        // null body is charged as 0 bytes. Because aggregates recurse through this method, each
        // nested payload is noted and rate-checked again.
        runtime.noteInboundActivity(sourceHandle);
        if (sourceHandle != null && !runtime.allowRelayPayload(sourceHandle, payload.body() == null ? 0 : payload.body().length)) {
            RelayNmCommon.LOGGER.warn("[RelayNM] Dropped relay payload from {} due to rate limiting", sourceName);
            return;
        }

        try {
            PayloadGuard.validate(payload, RelayNmCommon.bootstrap().config());
        } catch (IllegalArgumentException exception) {
            RelayNmCommon.LOGGER.warn("[RelayNM] Rejected malformed Relay payload from {}: {}", sourceName, exception.getMessage());
            // Either way the payload is dropped; the caller's action runs only when
            // disconnectOnMalformedRelayPayload is set and an action was supplied.
            if (RelayNmCommon.bootstrap().config().security().disconnectOnMalformedRelayPayload() && malformedAction != null) {
                malformedAction.run();
            }
            return;
        }
        try {
            // An aggregate carries a bundle of nested payloads.
            if (payload.opcode() == RelayOpcodes.AGGREGATE) {
                int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
                for (RelayPayload nested : payload.unpackAggregateValidated(max, RelayPayload.MAX_AGGREGATE_CHILDREN)) {
                    // Children share the parent's source, reply sender and malformed action, so a
                    // bad child triggers the same action as a bad top-level payload.
                    handleServerbound(sourceHandle, nested, sourceName, replySender, malformedAction);
                }
                return;
            }
        } catch (IllegalArgumentException exception) {
            RelayNmCommon.LOGGER.warn("[RelayNM] Rejected malformed aggregate Relay payload from {}: {}", sourceName, exception.getMessage());
            if (RelayNmCommon.bootstrap().config().security().disconnectOnMalformedRelayPayload() && malformedAction != null) {
                malformedAction.run();
            }
            return;
        }
        switch (payload.opcode()) {
            case RelayOpcodes.HELLO -> {
                // A HELLO counts as a duplicate only once the peer is both detected and answered;
                // a first HELLO, or any HELLO with a null handle, sets all three flags and gets a
                // fresh reply.
                if (sourceHandle != null && runtime.relayPeerDetected(sourceHandle) && runtime.handshakeResponded(sourceHandle)) {
                    RelayNmCommon.LOGGER.debug("[RelayNM] Ignoring duplicate HELLO from {}", sourceName);
                    return;
                }
                runtime.markRelayPeerDetected(sourceHandle);
                runtime.markCompressionConfigured(sourceHandle);
                runtime.markHandshakeResponded(sourceHandle);
                RelayNmCommon.LOGGER.info("[RelayNM] Handshake started by {} for {}", sourceName, payload.bodyAsUtf8());
                // The acknowledgement, mode and summary go out as one aggregate, which the client
                // unpacks through its aggregate path.
                replySender.accept(RelayPayload.aggregate(List.of(
                        RelayPayload.helloAck(RelayNmCommon.bootstrap().supportedVersionRange()),
                        RelayPayload.configSnapshot(RelayNmCommon.bootstrap().config().mode().id()),
                        RelayPayload.summary("mode=" + RelayNmCommon.bootstrap().config().mode().id()
                                + ", bulk=" + RelayNmCommon.bootstrap().config().bulk().enabled()
                                + ", compression=" + RelayNmCommon.bootstrap().config().compression().customPayload().enabled())
                )));
            }
            case RelayOpcodes.HEARTBEAT -> RelayNmCommon.LOGGER.debug("[RelayNM] Received heartbeat from {}", sourceName);
            // A PING marks the peer detected and configured but not handshake-answered, so a later
            // HELLO still gets a full reply.
            case RelayOpcodes.PING -> {
                // A ping's timestamp is echoed back to the sender as a pong.
                runtime.markRelayPeerDetected(sourceHandle);
                runtime.markCompressionConfigured(sourceHandle);
                long sentAt = payload.bodyAsLong();
                replySender.accept(RelayPayload.pong(sentAt));
            }
            // Opcodes that the client side acts on are only logged when they arrive here.
            case RelayOpcodes.HELLO_ACK, RelayOpcodes.CONFIG_SNAPSHOT, RelayOpcodes.SUMMARY, RelayOpcodes.PONG ->
                    RelayNmCommon.LOGGER.debug("[RelayNM] Received relay opcode {} from {}", payload.opcode(), sourceName);
            default -> RelayNmCommon.LOGGER.debug("[RelayNM] Ignored unknown serverbound relay opcode {} from {}", payload.opcode(), sourceName);
        }
    }


    /**
     * put stores the new time and returns the previous one, so a repeat refreshes the timestamp
     * even when it is not logged. For example, one key seen at 0, 1,500 and 3,000 ms logs only at
     * 0, but it logs again at 5,100 ms because that gap is 2,100 ms. Pruning runs afterwards, and
     * the entry just stored survives because its age is 0.
     */
    private static void logClientOnce(String key, String format, Object value) {
        long now = System.currentTimeMillis();
        Long last = RECENT_CLIENT_LOGS.put(key, now);
        if (last == null || now - last > CLIENT_DUPLICATE_LOG_WINDOW_MS) {
            RelayNmCommon.LOGGER.info(format, value);
        }
        RECENT_CLIENT_LOGS.entrySet().removeIf(entry -> now - entry.getValue() > CLIENT_DUPLICATE_LOG_WINDOW_MS);
    }
}
