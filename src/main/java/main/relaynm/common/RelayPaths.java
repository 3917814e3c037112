/*
 * Resolves the relay config location as relay.toml inside a relay subdirectory of the Fabric
 * loader's config directory.
 */
package main.relaynm.common;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class RelayPaths {
    private RelayPaths() {
    }

    public static Path resolveConfigDirectory() {
        return FabricLoader.getInstance().getConfigDir().resolve("relay");
    }

    public static Path resolveConfigFile() {
        return resolveConfigDirectory().resolve("relay.toml");
    }
}
