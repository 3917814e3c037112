// Stand-in for the game packet ClientboundChunkBatchStartPacket, named as the mod's packet rules name it.
package net.minecraft.network.protocol.game;

import net.minecraft.class_2596;

public record ClientboundChunkBatchStartPacket() implements class_2596<Object> {
}
