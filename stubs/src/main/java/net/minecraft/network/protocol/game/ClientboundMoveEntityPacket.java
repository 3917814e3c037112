// Stand-in for the game packet ClientboundMoveEntityPacket, named as the mod's packet rules name it.
package net.minecraft.network.protocol.game;

import net.minecraft.class_2596;

/**
 * Entity id only; the game's packet also carries movement deltas.
 */
public record ClientboundMoveEntityPacket(int entityId) implements class_2596<Object> {
}
