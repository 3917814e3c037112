// Stand-in for the game's main class: it boots the mods, joins the integrated server and runs the commands typed on standard input.
package net.minecraft.client.main;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_3222;

public final class Main {
	private static final int TICKS_PER_LINE = 20;

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		FabricLoader.getInstance().launch();
		class_310 client = class_310.start("Player");
		class_3222 player = client.method_1576().players().get(0);
		// Operator level by default; the setting lowers it to try what a plain player may run.
		int permissionLevel = Integer.getInteger("standin.permissionLevel", 4);
		tick(client);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			if (line.isBlank()) {
				continue;
			}
			class_2168 source = new class_2168(player, permissionLevel, text -> System.out.println(text.getString()));
			try {
				System.out.println("result " + client.method_1576().runCommand(source, line.trim()));
			} catch (CommandSyntaxException exception) {
				System.out.println(exception.getMessage());
			}
			tick(client);
		}
		client.disconnect();
		System.exit(0);
	}

	/**
	 * A second of game time at twenty ticks a second.
	 */
	private static void tick(class_310 client) throws InterruptedException {
		for (int i = 0; i < TICKS_PER_LINE; i++) {
			client.tick();
			Thread.sleep(50L);
		}
	}
}
