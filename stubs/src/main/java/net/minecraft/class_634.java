// Stand-in for Minecraft's ClientPacketListener (runtime name class_634): the client's side of play.
package net.minecraft;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.game.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ServerboundKeepAlivePacket;

public class class_634 implements class_2535.PacketHandler {
	private final class_310 client;
	private final class_2535 connection;

	public class_634(class_310 client, class_2535 connection) {
		this.client = client;
		this.connection = connection;
		connection.setHandler(this);
	}

	public class_2535 method_48296() {
		return this.connection;
	}

	@Override
	public void handle(class_2596<?> packet) {
		// Every packet but custom payloads and keepalives is dropped, unlike the game's listener.
		if (packet instanceof class_2658 custom) {
			ClientPlayNetworking.receive(this.client, custom.comp_1646());
		} else if (packet instanceof ClientboundKeepAlivePacket keepAlive) {
			this.connection.method_52906(new ServerboundKeepAlivePacket(keepAlive.id()), null, true);
		}
	}
}
