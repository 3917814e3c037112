// Stand-in for Minecraft's ServerGamePacketListenerImpl (runtime name class_3244): the player's listener in play.
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

public class class_3244 extends class_8609 {
	public final class_3222 field_14140;

	public class_3244(MinecraftServer server, class_2535 connection, class_3222 player, class_8792 cookie) {
		super(server, connection, cookie);
		this.field_14140 = player;
		player.field_13987 = this;
	}

	public void method_18784() {
		// Only the keepalive check runs here; the game's tick does far more.
		this.keepConnectionAlive();
	}

	@Override
	public void tick() {
		this.method_18784();
	}

	@Override
	protected void handleCustomPayload(class_8710 payload) {
		ServerPlayNetworking.receive(this.field_45012, this.field_14140, payload);
	}
}
