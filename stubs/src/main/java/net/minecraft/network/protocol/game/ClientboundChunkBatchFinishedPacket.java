// Stand-in for the game packet ClientboundChunkBatchFinishedPacket, named as the mod's packet rules name it.
package net.minecraft.network.protocol.game;

import net.minecraft.class_2596;

public record ClientboundChunkBatchFinishedPacket(int batchSize) implements class_2596<Object> {
}
