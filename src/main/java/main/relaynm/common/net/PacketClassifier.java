/*
 * Assigns each packet object a TrafficClass. A relay control payload is checked first, then the
 * class's simple name against three exact-name sets, then against substring lists. The order of
 * the checks decides ties: immediate comes before bulk, and bulk before gameplay, at both the
 * exact and the substring stage. Anything that matches nothing is NORMAL.
 */
package main.relaynm.common.net;

import java.util.Set;

import main.relaynm.common.runtime.RelayPacketIntrospector;

public final class PacketClassifier {
    /**
     * Exact simple class names matched with equals-style lookup, so a subclass or a renamed class
     * falls through to the substring checks.
     */
    private static final Set<String> IMMEDIATE_EXACT = Set.of(
            "ClientboundDisconnectPacket",
            "ClientboundKeepAlivePacket",
            "ServerboundKeepAlivePacket",
            "ClientboundPlayerPositionPacket",
            "ClientboundRespawnPacket",
            "ClientboundLoginPacket",
            "ClientboundStartConfigurationPacket",
            "ClientboundResourcePackPushPacket",
            "ClientboundSetPlayerInventoryPacket",
            "ClientboundSetCursorItemPacket",
            "ServerboundAcceptTeleportationPacket",
            "ServerboundUseItemPacket",
            "ServerboundUseItemOnPacket",
            "ServerboundInteractPacket",
            "ServerboundSwingPacket",
            "ServerboundPongPacket"
    );
    private static final Set<String> GAMEPLAY_EXACT = Set.of(
            "ServerboundMovePlayerPacket",
            "ServerboundMovePlayerPosPacket",
            "ServerboundMovePlayerPosRotPacket",
            "ServerboundMovePlayerRotPacket",
            "ServerboundMoveVehiclePacket",
            "ServerboundPlayerInputPacket",
            "ServerboundContainerClickPacket",
            "ServerboundSetCarriedItemPacket",
            "ClientboundMoveEntityPacket",
            "ClientboundSetEntityMotionPacket",
            "ClientboundSetEquipmentPacket",
            "ClientboundDamageEventPacket",
            "ClientboundPlayerCombatKillPacket",
            "ClientboundPlayerAbilitiesPacket",
            "ClientboundBlockChangedAckPacket",
            "ClientboundSoundPacket"
    );
    private static final Set<String> BULK_EXACT = Set.of(
            "ClientboundLevelChunkWithLightPacket",
            "ClientboundChunksBiomesPacket",
            "ClientboundChunkBatchStartPacket",
            "ClientboundChunkBatchFinishedPacket",
            "ClientboundLightUpdatePacket",
            "ClientboundSectionBlocksUpdatePacket",
            "ClientboundMapItemDataPacket"
    );

    private PacketClassifier() {}

    /**
     * A null packet is treated as NORMAL and never reaches the getClass call.
     */
    public static TrafficClass classify(Object packet) {
        if (packet == null) {
            return TrafficClass.NORMAL;
        }
        if (RelayPacketIntrospector.tryExtractRelayPayload(packet) != null) {
            return TrafficClass.RELAY_CONTROL;
        }
        String simple = packet.getClass().getSimpleName();
        if (IMMEDIATE_EXACT.contains(simple)) {
            return TrafficClass.IMMEDIATE;
        }
        if (BULK_EXACT.contains(simple)) {
            return TrafficClass.BULK;
        }
        if (GAMEPLAY_EXACT.contains(simple)) {
            return TrafficClass.GAMEPLAY;
        }
        // Used only when no exact name matched. For example, ClientboundSystemChatPacket is in no
        // set but contains SystemChat, so it becomes IMMEDIATE. A name with both Respawn and Sound
        // in it is also IMMEDIATE, because this check runs first.
        if (containsAny(simple, "Disconnect", "KeepAlive", "Teleport", "SynchronizePlayerPosition", "Respawn", "Login", "Configuration", "ResourcePack", "SystemChat")) {
            return TrafficClass.IMMEDIATE;
        }
        if (containsAny(simple, "LevelChunk", "ChunkData", "ChunkBatch", "ChunkBiomes", "LightUpdate", "SectionBlocksUpdate", "MapItemData")) {
            return TrafficClass.BULK;
        }
        // These are plain substring matches, so a short needle such as Input matches any class
        // name that contains it.
        if (containsAny(simple, "MoveEntity", "SetEntityMotion", "EntityVelocity", "Animate", "PlayerInfo", "EntityEvent", "EntityData", "UpdateAttributes", "MobEffect", "Sound", "Explosion", "GameEvent", "ContainerClick", "PlayerAction", "MovePlayer", "MoveVehicle", "Input")) {
            return TrafficClass.GAMEPLAY;
        }
        return TrafficClass.NORMAL;
    }

    /**
     * Returns true at the first needle found anywhere in value, and false for an empty needle
     * list.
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
