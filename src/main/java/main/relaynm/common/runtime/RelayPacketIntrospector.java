/*
 * Classifies outbound packets for queueing decisions. It pulls a relay payload out of a wrapper,
 * decides which relay opcodes and gameplay packets a newer one may replace, and tests a packet's
 * channel id against configured bypass patterns. The channel lookup walks packet, then payload,
 * then type, then id, taking each step through invokeFirst.
 */
package main.relaynm.common.runtime;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import main.relaynm.common.payload.RelayOpcodes;
import main.relaynm.common.payload.RelayPayload;

/**
 * Identifies relay payloads and channel ids through reflection on public "payload", "type" and
 * "id" methods, or their runtime names, so it works without compile-time access to the packet
 * classes. Reflection failures yield null or false instead of throwing.
 */
public final class RelayPacketIntrospector {
    private RelayPacketIntrospector() {
    }

    public static RelayPayload tryExtractRelayPayload(Object packet) {
        if (packet == null) {
            return null;
        }
        if (packet instanceof RelayPayload relayPayload) {
            return relayPayload;
        }
        return invokeFirst(packet, null, "payload", "comp_1647", "comp_1646") instanceof RelayPayload relayPayload ? relayPayload : null;
    }


    /**
     * Returns true only for the four listed opcodes; every other opcode is kept.
     */
    public static boolean isSupersedableRelayOpcode(int opcode) {
        return opcode == RelayOpcodes.CONFIG_SNAPSHOT
            || opcode == RelayOpcodes.SUMMARY
            || opcode == RelayOpcodes.HEARTBEAT
            || opcode == RelayOpcodes.PONG;
    }

    /**
     * Matches on substrings of the simple class name, so any name containing "Input" qualifies;
     * anonymous classes have an empty simple name and never match.
     */
    public static boolean isReplaceableGameplayPacket(Object packet) {
        if (packet == null) {
            return false;
        }
        String name = packet.getClass().getSimpleName();
        return name.contains("MovePlayer")
            || name.contains("PlayerInput")
            || name.contains("MoveVehicle")
            || name.contains("Input");
    }

    public static String tryExtractPayloadChannelId(Object packetOrPayload) {
        if (packetOrPayload == null) {
            return null;
        }
        if (packetOrPayload instanceof RelayPayload) {
            return "minecraft:relay_nm/control";
        }
        // Passing the argument itself as the fallback means an object with no payload method is
        // treated as the payload, so a bare payload works as well as a wrapping packet.
        Object payload = invokeFirst(packetOrPayload, packetOrPayload, "payload", "comp_1647", "comp_1646");
        Object type = payload == null ? null : invokeFirst(payload, null, "type", "method_56479");
        Object id = type == null ? null : invokeFirst(type, null, "id", "comp_2242");
        return id == null ? null : String.valueOf(id);
    }

    /**
     * Calls the first of the named public no-arg methods that the target has, trying the mapped
     * name beside the game's runtime names as RelayCommands.hasPermissionCompat does. Returns
     * absent when none exists.
     */
    private static Object invokeFirst(Object target, Object absent, String... names) {
        for (String name : names) {
            try {
                // getMethod finds only public methods, inherited ones included. A method that
                // throws surfaces as InvocationTargetException, which is caught, so the next name
                // is tried. A method that returns null ends the search with null.
                Method method = target.getClass().getMethod(name);
                return method.invoke(target);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return absent;
    }

    /**
     * Comparison ignores case, and patterns are trimmed while the id is not. A pattern ending in
     * ":*" matches its whole namespace: "create:*" matches "create:belt" but not "createx:belt".
     * Any other pattern must equal the id. Blank patterns are skipped, and an empty list or an
     * unresolvable id gives false.
     */
    public static boolean matchesBypassChannel(List<String> bypassChannels, Object packetOrPayload) {
        if (bypassChannels == null || bypassChannels.isEmpty()) {
            return false;
        }
        String id = tryExtractPayloadChannelId(packetOrPayload);
        if (id == null || id.isBlank()) {
            return false;
        }
        String normalized = id.toLowerCase(Locale.ROOT);
        for (String bypass : bypassChannels) {
            if (bypass == null || bypass.isBlank()) {
                continue;
            }
            String candidate = bypass.trim().toLowerCase(Locale.ROOT);
            if (candidate.endsWith(":*")) {
                String namespace = candidate.substring(0, candidate.length() - 2);
                if (normalized.startsWith(namespace + ":")) {
                    return true;
                }
                continue;
            }
            if (normalized.equals(candidate)) {
                return true;
            }
        }
        return false;
    }
}
