/*
 * Holds the single game instance the tests share. boot clears the config directory, launches
 * through FabricLoader, records the relay.toml written at launch and starts a class_310, and it
 * does nothing once a client exists. join rewrites relay.toml, reloads it from the console,
 * replaces the client and ticks, so each test gets its own config in the same booted process. The
 * command helpers run text through runCommand with a collecting source and append result=.
 * relayPayloads and log let tests inspect the packets a connection received and what was printed
 * to standard error.
 */
package main.relaynm;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import main.relaynm.common.RelayPaths;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.config.RelayConfigLoader;
import main.relaynm.common.payload.RelayPayload;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_310;
import net.minecraft.class_3222;

/**
 * The stand-in game as the tests drive it: booted once through the loader, joined afresh with the
 * config each test writes.
 */
final class Game {
    /**
     * Read once at the first boot and never refreshed, so it shows what the loader wrote into an
     * empty config directory.
     */
    static String configAtBoot;
    /**
     * Null until boot and replaced on each join; boot treats a non-null value as already booted.
     */
    private static class_310 client;

    private Game() {
    }

    /**
     * Writes relay.toml, reloads it, and joins a new player; the handshake and the join burst are
     * done when this returns.
     */
    static class_310 join(final String toml) {
        return join(toml, 3);
    }

    /**
     * Calls boot first so a test may join without booting. The reload happens before the new
     * client starts, so the new connection is made under the new config.
     */
    static class_310 join(final String toml, final int ticks) {
        boot();
        write(toml);
        console("relay reload");
        client.disconnect();
        client = class_310.start("Player");
        tick(ticks);
        return client;
    }

    /**
     * The null check under synchronized lets the launch run at most once; every later call returns
     * at once.
     */
    static synchronized void boot() {
        if (client != null) {
            return;
        }
        try {
            final Path dir = FabricLoader.getInstance().getConfigDir();
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    // Reverse order lists children before their directory, so each directory is
                    // empty by the time it is deleted. The walk includes the config directory
                    // itself, which is deleted too.
                    for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(file);
                    }
                }
            }
            FabricLoader.getInstance().launch();
            // Read after launch, since launching is what writes the file when it is missing.
            configAtBoot = Files.readString(RelayPaths.resolveConfigFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        client = class_310.start("Player");
        tick(3);
    }

    static void write(final String toml) {
        try {
            Files.writeString(RelayPaths.resolveConfigFile(), toml);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * A config loaded from the given text, as the mod's loader reads relay.toml.
     */
    static RelayConfig config(final String toml) {
        try {
            // A fresh temp file for each call keeps these loads apart from the game's relay.toml.
            final Path file = Files.createTempFile("relay", ".toml");
            Files.writeString(file, toml);
            return RelayConfigLoader.loadOrCreate(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static void tick(final int ticks) {
        for (int i = 0; i < ticks; i++) {
            client.tick();
        }
    }

    static class_310 client() {
        return client;
    }

    static class_3222 player() {
        // Takes the first entry of players(), so it throws IndexOutOfBoundsException when no
        // player is joined.
        return client.method_1576().players().get(0);
    }

    static class_2535 clientConnection() {
        return client.method_1562().method_48296();
    }

    /**
     * The server's end of the player's connection, the one the client's is paired with.
     */
    static class_2535 serverConnection() {
        // Returns null instead of throwing when no player is joined.
        return client.method_1576().players().isEmpty() ? null : connectionOf(player());
    }

    static class_2535 connectionOf(final class_3222 player) {
        try {
            // Reads field_45013 of class_8609 by reflection from the player's field_13987; any
            // reflective failure becomes IllegalStateException.
            final var field = net.minecraft.class_8609.class.getDeclaredField("field_45013");
            field.setAccessible(true);
            return (class_2535) field.get(player.field_13987);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static List<String> run(final String command, final int permissionLevel) {
        return run(command, permissionLevel, player());
    }

    /**
     * Runs a command from the server console's source, which has no player.
     */
    static List<String> console(final String command) {
        return run(command, 4, null);
    }

    /**
     * A CommandSyntaxException becomes an AssertionError here so ordinary tests fail at once.
     * runOrThrow lets tests that expect the exception see it.
     */
    private static List<String> run(final String command, final int permissionLevel, final class_3222 player) {
        try {
            return runOrThrow(command, permissionLevel, player);
        } catch (CommandSyntaxException exception) {
            throw new AssertionError(exception.getMessage(), exception);
        }
    }

    static List<String> runOrThrow(final String command, final int permissionLevel, final class_3222 player) throws CommandSyntaxException {
        final List<String> lines = new ArrayList<>();
        // The class_2168 source collects each message it is sent as plain text, in order.
        final int result = client.method_1576().runCommand(new class_2168(player, permissionLevel, text -> lines.add(text.getString())), command);
        // The command's integer result is appended as a last line, result=N, which the tests read
        // back.
        lines.add("result=" + result);
        return lines;
    }

    /**
     * The relay payloads that arrived at a connection, in order.
     */
    static List<RelayPayload> relayPayloads(final class_2535 connection) {
        final List<RelayPayload> payloads = new ArrayList<>();
        for (class_2596<?> packet : connection.received()) {
            // A RelayPayload can arrive inside either of two packet classes, read through
            // comp_1647 or comp_1646. Any other packet or payload is skipped.
            if (packet instanceof class_2817 custom && custom.comp_1647() instanceof RelayPayload payload) {
                payloads.add(payload);
            } else if (packet instanceof class_2658 custom && custom.comp_1646() instanceof RelayPayload payload) {
                payloads.add(payload);
            }
        }
        return payloads;
    }

    /**
     * What the mod logs while the action runs; the simple logger writes to standard error.
     */
    static String log(final Runnable action) {
        final PrintStream original = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each printed line land in the buffer as it is written.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally, so an assertion failing inside the action does not leave
            // standard error captured for later tests.
            System.setErr(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
