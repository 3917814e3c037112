// Stand-in for Fabric Loader: it reads the fabric.mod.json files on the class path, runs their entrypoints and names the config folder.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private final List<JsonObject> mods = readMods();

	private FabricLoader() {
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * The working directory, unless the setting standin.gameDir points elsewhere.
	 */
	public Path getGameDir() {
		return Path.of(System.getProperty("standin.gameDir", "."));
	}

	public Path getConfigDir() {
		return this.getGameDir().resolve("config");
	}

	public boolean isModLoaded(String id) {
		// Only mods with a fabric.mod.json on the class path count, while the real loader also
		// reports built-in ones such as minecraft and java.
		return this.mods.stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
	}

	public List<String> mixinConfigs() {
		List<String> configs = new ArrayList<>();
		for (JsonObject mod : this.mods) {
			if (mod.has("mixins")) {
				for (JsonElement entry : mod.getAsJsonArray("mixins")) {
					// An object entry's environment key is ignored here, while the real loader
					// skips configs meant for the other side.
					configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
				}
			}
		}
		return configs;
	}

	/**
	 * Runs every mod's "main" entrypoints, then its "client" ones, as the game starts on a client.
	 */
	public void launch() {
		for (String entrypoint : this.entrypoints("main")) {
			((ModInitializer) instantiate(entrypoint)).onInitialize();
		}
		for (String entrypoint : this.entrypoints("client")) {
			((ClientModInitializer) instantiate(entrypoint)).onInitializeClient();
		}
	}

	private List<String> entrypoints(String kind) {
		List<String> classes = new ArrayList<>();
		for (JsonObject mod : this.mods) {
			JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
			if (entrypoints != null && entrypoints.has(kind)) {
				entrypoints.getAsJsonArray(kind).forEach(entry -> classes.add(entry.getAsString()));
			}
		}
		return classes;
	}

	private static Object instantiate(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Cannot create entrypoint " + className, exception);
		}
	}

	private static List<JsonObject> readMods() {
		List<JsonObject> mods = new ArrayList<>();
		try {
			for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					mods.add(JsonParser.parseReader(reader).getAsJsonObject());
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return mods;
	}
}
