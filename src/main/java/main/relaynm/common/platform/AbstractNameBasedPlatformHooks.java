/*
 * Implements the packet classifiers of PlatformHooks by lowercasing a packet's simple class name
 * and searching it for substrings, and leaves platformName abstract. The categories can overlap: a
 * class named ClientboundLoginDisconnectPacket would match both the state-transition check and the
 * disconnect check. The batch and send hooks here only write debug logs.
 */
package main.relaynm.common.platform;

import java.util.Locale;

import main.relaynm.common.RelayNmCommon;

public abstract class AbstractNameBasedPlatformHooks implements PlatformHooks {
    @Override
    public boolean isStateTransitionPacket(Object packet) {
        // A null packet yields an empty name, which no needle matches, so every classifier returns
        // false for it; anonymous classes also have an empty simple name.
        return containsAny(simpleName(packet), "login", "configuration", "configfinish", "startconfiguration", "finishconfiguration");
    }

    @Override
    public boolean isDisconnectPacket(Object packet) {
        return containsAny(simpleName(packet), "disconnect");
    }

    @Override
    public boolean isKeepAlivePacket(Object packet) {
        return containsAny(simpleName(packet), "keepalive");
    }

    @Override
    public boolean isTeleportOrCorrectionPacket(Object packet) {
        return containsAny(simpleName(packet), "playerposition", "positionlook", "synchronizeplayerposition", "teleport");
    }

    @Override
    public boolean isInventorySyncPacket(Object packet) {
        return containsAny(simpleName(packet), "container", "slot", "inventory", "screenhandler");
    }

    @Override
    public boolean isResourcePackHandshakePacket(Object packet) {
        return containsAny(simpleName(packet), "resourcepack");
    }

    @Override
    public boolean isChunkLikePacket(Object packet) {
        return containsAny(simpleName(packet), "chunk", "chunks", "chunkdata", "levelchunkwithlight");
    }

    @Override
    public boolean isLightUpdatePacket(Object packet) {
        return containsAny(simpleName(packet), "lightupdate");
    }

    @Override
    public boolean isRelayPayload(Object packet) {
        return containsAny(simpleName(packet), "custompayload", "customquery", "unknowncustompayload");
    }

    @Override
    public void beginBatchFlush(ConnectionFacade connection) {
        RelayNmCommon.LOGGER.debug("[RelayNM] beginBatchFlush {}", connection.connectionId());
    }

    @Override
    public void sendNow(ConnectionFacade connection, Object packet, Object listener, boolean flush) {
        // Nothing is sent here; the log shows the packet's simple name, or "null" when there is no
        // packet, together with the flush flag.
        RelayNmCommon.LOGGER.debug("[RelayNM] sendNow connection={} packet={} flush={}", connection.connectionId(), packet == null ? "null" : packet.getClass().getSimpleName(), flush);
    }

    @Override
    public void endBatchFlush(ConnectionFacade connection) {
        RelayNmCommon.LOGGER.debug("[RelayNM] endBatchFlush {}", connection.connectionId());
    }

    protected static String simpleName(Object packet) {
        return packet == null ? "" : packet.getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }

    /**
     * Needles are lowercased before matching so that they line up with the lowercased name; value
     * must be non-null.
     */
    protected static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
