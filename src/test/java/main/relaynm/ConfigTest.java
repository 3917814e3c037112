/*
 * Checks that relay reload applies a new file's mode together with section and nested-section
 * overrides and replaces the rate limiter. It also checks that RelayConfigLoader copes with a
 * missing file, an unknown mode, a wrongly typed value and unparsable TOML without throwing.
 */
package main.relaynm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.config.RelayConfigLoader;
import main.relaynm.common.config.RelayMode;

class ConfigTest {
    @Test
    void reloadPicksTheFilesModeAndAppliesItsOverrides() {
        Game.join("mode = \"vanilla_safe\"\n");
        // Kept so the test can show that reload builds a new rate limiter from the new config.
        final var limiterBefore = RelayNmCommon.bootstrap().rateLimiter();
        Game.write("""
                mode = "high_latency"
                [bulk]
                max_packets_per_tick = 5
                [compression.custom_payload]
                threshold = 100
                [compat]
                bypass_channels = ["example:*"]
                """);
        assertTrue(Game.run("relay reload", 2).get(0).startsWith("RelayNM reloaded: mode=high_latency,"));
        final List<String> test = Game.run("relay test", 0);
        // extraMs=15000 comes from the high_latency preset, since the file leaves the timeouts
        // section alone.
        assertTrue(test.contains("[PASS] timeout_grace - extraMs=15000"), test::toString);
        // max_packets_per_tick = 5 overrides the preset's bulk value, while maxBytes keeps the
        // preset's 196608.
        assertTrue(test.contains("[PASS] bulk - maxPackets=5, maxBytes=196608"), test::toString);

        final RelayConfig config = RelayNmCommon.bootstrap().runtime().config();
        assertEquals(RelayMode.HIGH_LATENCY, config.mode());
        assertEquals(100, config.compression().customPayload().threshold());
        assertEquals(List.of("example:*"), config.compat().bypassChannels());
        assertNotSame(limiterBefore, RelayNmCommon.bootstrap().rateLimiter());
    }

    @Test
    void loaderSurvivesHarmlessMistakes(@TempDir final Path dir) throws IOException {
        final Path file = dir.resolve("relay").resolve("relay.toml");
        // The file does not exist yet, so this call writes it and returns the defaults.
        assertEquals(RelayConfig.defaults(), RelayConfigLoader.loadOrCreate(file));
        assertEquals("schema_version = 3\nmode = \"vanilla_safe\"\n", Files.readString(file));

        Files.writeString(file, "mode = \"no_such_mode\"\n");
        // An unknown mode still yields the defaults through the vanilla_safe fallback, and the
        // warning names the bad id.
        final String unknownMode = Game.log(() -> assertEquals(RelayConfig.defaults(), RelayConfigLoader.loadOrCreate(file)));
        assertTrue(unknownMode.contains("[RelayNM] Unknown mode 'no_such_mode'"), unknownMode);

        Files.writeString(file, "mode = \"bandwidth_save\"\n[bulk]\nmax_packets_per_tick = \"many\"\n[flood]\ndisconnect_on_repeat = false\n");
        final RelayConfig[] loaded = new RelayConfig[1];
        final String wrongType = Game.log(() -> loaded[0] = RelayConfigLoader.loadOrCreate(file));
        assertTrue(wrongType.contains("[RelayNM] Ignoring bulk.max_packets_per_tick = many"), wrongType);
        // The wrongly typed key leaves the whole bulk section equal to the bandwidth_save preset.
        // The well-typed flood key in the same file still applies.
        assertEquals(RelayConfig.forMode(RelayMode.BANDWIDTH_SAVE).bulk(), loaded[0].bulk());
        assertEquals(false, loaded[0].flood().disconnectOnRepeat());

        Files.writeString(file, "mode = [\n");
        final String broken = Game.log(() -> assertEquals(RelayConfig.defaults(), RelayConfigLoader.loadOrCreate(file)));
        assertTrue(broken.contains("[RelayNM] Cannot parse"), broken);
        // The broken file is left on disk exactly as written.
        assertEquals("mode = [\n", Files.readString(file));
    }
}
