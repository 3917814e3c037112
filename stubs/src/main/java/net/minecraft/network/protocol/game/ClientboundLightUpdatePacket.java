// Stand-in for the game packet ClientboundLightUpdatePacket, named as the mod's packet rules name it.
package net.minecraft.network.protocol.game;

import net.minecraft.class_2596;

/**
 * Coordinates only; the game's packet also carries light data.
 */
public record ClientboundLightUpdatePacket(int x, int z) implements class_2596<Object> {
}
