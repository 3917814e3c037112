/*
 * Platform contract used by the common code: its predicates sort an opaque packet object into
 * traffic categories, sendNow takes a per-packet flush flag, and the begin and end batch methods
 * receive only the connection.
 */
package main.relaynm.common.platform;

public interface PlatformHooks {
    String platformName();

    boolean isStateTransitionPacket(Object packet);

    boolean isDisconnectPacket(Object packet);

    boolean isKeepAlivePacket(Object packet);

    boolean isTeleportOrCorrectionPacket(Object packet);

    boolean isInventorySyncPacket(Object packet);

    boolean isResourcePackHandshakePacket(Object packet);

    boolean isChunkLikePacket(Object packet);

    boolean isLightUpdatePacket(Object packet);

    boolean isRelayPayload(Object packet);

    void beginBatchFlush(ConnectionFacade connection);

    void sendNow(ConnectionFacade connection, Object packet, Object listener, boolean flush);

    void endBatchFlush(ConnectionFacade connection);
}
