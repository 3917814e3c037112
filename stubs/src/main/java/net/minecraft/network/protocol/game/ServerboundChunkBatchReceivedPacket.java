// Stand-in for the game packet ServerboundChunkBatchReceivedPacket, named as the mod's packet rules name it.
package net.minecraft.network.protocol.game;

import net.minecraft.class_2596;

public record ServerboundChunkBatchReceivedPacket(float desiredChunksPerTick) implements class_2596<Object> {
}
