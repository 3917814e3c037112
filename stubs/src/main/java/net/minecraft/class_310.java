// Stand-in for Minecraft's client (runtime name class_310): it joins its integrated server and ticks.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.server.MinecraftServer;

public class class_310 {
	private static class_310 instance;
	private final MinecraftServer server = new MinecraftServer();
	private class_634 handler;

	public static class_310 method_1551() {
		// This stays null until start runs; Minecraft sets its instance as the client is built.
		return instance;
	}

	/**
	 * Starts the integrated server and joins it as the named player over a pair of in-memory
	 * connections.
	 */
	public static class_310 start(String playerName) {
		class_310 client = new class_310();
		instance = client;
		class_2535 clientSide = new class_2535();
		class_2535 serverSide = new class_2535();
		class_2535.pair(clientSide, serverSide);
		class_3222 player = client.server.join(serverSide, playerName);
		clientSide.method_10760(256, false);
		client.handler = new class_634(client, clientSide);
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.handler, new PacketSender() {
		}, client);
		client.server.sendJoinChunks(player, 2);
		return client;
	}

	public class_634 method_1562() {
		return this.handler;
	}

	public MinecraftServer method_1576() {
		return this.server;
	}

	/**
	 * One game tick: the client's connection, the end-of-tick event, then the integrated server.
	 */
	public void tick() {
		if (this.handler != null) {
			this.handler.method_48296().method_10754();
			if (!this.handler.method_48296().method_10758()) {
				ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this.handler, this);
				this.handler = null;
			}
		}
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
		this.server.tick();
	}

	public void execute(Runnable task) {
		task.run();
	}

	public void disconnect() {
		if (this.handler != null) {
			this.handler.method_48296().method_10747(class_2561.method_43470("Disconnected"));
			this.tick();
		}
	}
}
