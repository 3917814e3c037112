/*
 * Estimates a packet's encoded size in bytes without sending it. The checks run in a fixed order:
 * null, relay payloads by body length, a table of fixed sizes keyed by simple name, a per-class
 * cache of earlier measurements, an actual encode through the class's reflective write method, and
 * finally guesses from the name. Measured sizes are cached per class only for names not treated as
 * variable-size, and found write methods are cached per class. Both maps are static and shared by
 * every caller.
 */
package main.relaynm.common.runtime;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import main.relaynm.common.payload.RelayPayload;

import net.minecraft.class_2540;

public final class PacketSizeEstimator {
    private static final ConcurrentMap<Class<?>, Method> WRITE_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Class<?>, Integer> OBSERVED_SIZE_CACHE = new ConcurrentHashMap<>();
    /**
     * These entries are matched by exact simple name before any encoding, so these classes are
     * never measured.
     */
    private static final Map<String, Integer> NAME_OVERRIDES = Map.ofEntries(
            Map.entry("ClientboundLevelChunkWithLightPacket", 32 * 1024),
            Map.entry("ClientboundChunksBiomesPacket", 16 * 1024),
            Map.entry("ClientboundLightUpdatePacket", 8 * 1024),
            Map.entry("ClientboundSectionBlocksUpdatePacket", 2 * 1024),
            Map.entry("ClientboundKeepAlivePacket", 32),
            Map.entry("ServerboundKeepAlivePacket", 32),
            Map.entry("ServerboundMovePlayerPacket", 48),
            Map.entry("ServerboundMovePlayerPosPacket", 48),
            Map.entry("ServerboundMovePlayerPosRotPacket", 64),
            Map.entry("ServerboundMovePlayerRotPacket", 40),
            Map.entry("ServerboundPlayerInputPacket", 32),
            Map.entry("ServerboundUseItemPacket", 32),
            Map.entry("ServerboundUseItemOnPacket", 48),
            Map.entry("ServerboundInteractPacket", 48),
            Map.entry("ClientboundDisconnectPacket", 96),
            Map.entry("ClientboundRespawnPacket", 96)
    );

    private PacketSizeEstimator() {
    }

    public static int estimate(Object packet) {
        if (packet == null) {
            return 64;
        }
        if (packet instanceof RelayPayload relayPayload) {
            // A body of n bytes gives n + 12 with a floor of 16; a 100-byte body gives 112, and an
            // empty or null body gives 16.
            return Math.max(16, relayPayload.body() == null ? 16 : relayPayload.body().length + 12);
        }
        Class<?> type = packet.getClass();
        String name = type.getSimpleName();
        Integer override = NAME_OVERRIDES.get(name);
        if (override != null) {
            return override;
        }
        // Any later instance of a cached class reuses the first size measured for it.
        Integer cachedObserved = OBSERVED_SIZE_CACHE.get(type);
        if (cachedObserved != null) {
            return cachedObserved;
        }
        Integer encoded = tryEncode(packet);
        if (encoded != null && encoded > 0) {
            // Classes treated as variable-size are measured again on every call.
            if (!isVariableSizePacket(name)) {
                OBSERVED_SIZE_CACHE.put(type, encoded);
            }
            return encoded;
        }
        if (containsAny(name, "LevelChunk", "ChunkData", "ChunkBatch", "ChunkBiomes", "LightUpdate", "SectionBlocksUpdate", "MapItemData")) {
            return 24 * 1024;
        }
        if (containsAny(name, "Inventory", "Container", "SetSlot", "SystemChat", "PlayerInfo", "EntityData")) {
            return 256;
        }
        if (containsAny(name, "KeepAlive", "Disconnect", "Teleport", "Respawn", "Login", "Configuration", "ResourcePack")) {
            return 96;
        }
        // The last fallback is 16 bytes per name character, at least 96; the 20-character name
        // ClientboundFooPacket gives 320.
        return Math.max(96, name.length() * 16);
    }

    private static Integer tryEncode(Object packet) {
        Method writeMethod = findWriteMethod(packet.getClass());
        if (writeMethod == null) {
            return null;
        }
        ByteBuf backing = Unpooled.buffer();
        try {
            class_2540 friendly = new class_2540(backing);
            writeMethod.invoke(packet, friendly);
            // An empty write still reports 1 byte, so a successful encode always passes the
            // positive check and can be cached.
            return Math.max(1, backing.readableBytes());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Any reflection or runtime failure, including an inaccessible method, makes the
            // caller fall back to the name heuristics; the finally block releases the buffer on
            // every path.
            return null;
        } finally {
            backing.release();
        }
    }

    /**
     * Public methods, including inherited ones, are searched before the class's own non-public
     * ones. Only hits are cached, so a class without a write method is scanned again on each call.
     */
    private static Method findWriteMethod(Class<?> type) {
        Method cached = WRITE_METHOD_CACHE.get(type);
        if (cached != null) {
            return cached;
        }
        for (Method method : type.getMethods()) {
            if (isFriendlyWrite(method)) {
                WRITE_METHOD_CACHE.put(type, method);
                return method;
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (isFriendlyWrite(method)) {
                try {
                    method.setAccessible(true);
                } catch (RuntimeException ignored) {
                }
                WRITE_METHOD_CACHE.put(type, method);
                return method;
            }
        }
        return null;
    }

    /**
     * Accepts a method named write with one parameter whose type is class_2540 or a subtype of it.
     */
    private static boolean isFriendlyWrite(Method method) {
        return method.getName().equals("write")
                && method.getParameterCount() == 1
                && class_2540.class.isAssignableFrom(method.getParameterTypes()[0]);
    }

    private static boolean isVariableSizePacket(String name) {
        return NAME_OVERRIDES.containsKey(name)
                || containsAny(name, "Chunk", "Light", "MapItemData", "SectionBlocksUpdate", "Inventory", "Container", "PlayerInfo", "EntityData", "SystemChat", "Chat");
    }

    /**
     * This match is case-sensitive, unlike the lowercase matcher in the platform hooks, so needles
     * must match the simple name's capitalisation.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
