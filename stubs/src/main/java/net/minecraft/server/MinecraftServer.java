// Stand-in for Minecraft's integrated server: it registers the commands, takes a player in and ticks its connection.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7157;
import net.minecraft.class_8792;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

public class MinecraftServer {
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
	private final Map<class_3222, class_2535> players = new LinkedHashMap<>();

	public MinecraftServer() {
		CommandRegistrationCallback.EVENT.invoker().register(this.dispatcher, new class_7157() {
		}, class_2170.class_5364.INTEGRATED);
	}

	public class_3222 join(class_2535 connection, String name) {
		connection.method_10760(256, true);
		class_3222 player = new class_3222(name);
		new class_3244(this, connection, player, new class_8792(name));
		this.players.put(player, connection);
		return player;
	}

	/**
	 * The chunks around the player, framed by a batch start and finish, as the game sends them on
	 * join.
	 */
	public void sendJoinChunks(class_3222 player, int radius) {
		player.field_13987.method_52391(new ClientboundChunkBatchStartPacket(), null);
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				player.field_13987.method_52391(new ClientboundLevelChunkWithLightPacket(x, z), null);
			}
		}
		player.field_13987.method_52391(new ClientboundChunkBatchFinishedPacket((2 * radius + 1) * (2 * radius + 1)), null);
	}

	public void tick() {
		for (Map.Entry<class_3222, class_2535> entry : new ArrayList<>(this.players.entrySet())) {
			entry.getValue().method_10754();
			if (!entry.getValue().method_10758()) {
				this.players.remove(entry.getKey());
			}
		}
	}

	public List<class_3222> players() {
		return List.copyOf(this.players.keySet());
	}

	/**
	 * Runs the task at once on the calling thread, unlike the game's server, which queues a task
	 * given from another thread to run later on the server thread.
	 */
	public void execute(Runnable task) {
		task.run();
	}

	public int runCommand(class_2168 source, String command) throws CommandSyntaxException {
		return this.dispatcher.execute(command, source);
	}
}
