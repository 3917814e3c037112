// Stand-in for the game packet ClientboundLevelChunkWithLightPacket, named as the mod's packet rules name it.
package net.minecraft.network.protocol.game;

import net.minecraft.class_2596;

/**
 * Coordinates only; the game's packet also carries chunk and light data.
 */
public record ClientboundLevelChunkWithLightPacket(int x, int z) implements class_2596<Object> {
}
