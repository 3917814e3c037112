// Stand-in for the game packet ClientboundKeepAlivePacket, named as the mod's packet rules name it.
package net.minecraft.network.protocol.game;

import net.minecraft.class_2596;

public record ClientboundKeepAlivePacket(long id) implements class_2596<Object> {
}
