/*
 * Drives the relay commands through Game and checks their text output line by line. It covers
 * status and its bare alias, stats counters rising with traffic, a benchmark window's deltas, the
 * self-test, the connection list and the permission gates. It also checks the final stats printed
 * when a separately launched game process shuts down. Each test joins afresh with its own
 * relay.toml, and every command's output ends with the result= line that Game appends.
 */
package main.relaynm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;

class CommandsTest {
    /**
     * Reads the number after key= in the first line containing it, dropping everything from the
     * first non-digit on. For example, "queued=42, sent=40" with key queued gives 42. It fails
     * with an AssertionError naming the lines when no line has the key.
     */
    private static long value(final List<String> lines, final String key) {
        for (String line : lines) {
            final int at = line.indexOf(key + "=");
            if (at >= 0) {
                return Long.parseLong(line.substring(at + key.length() + 1).replaceAll("[^0-9].*", ""));
            }
        }
        throw new AssertionError(key + " not in " + lines);
    }

    @Test
    void statusShowsRangeModeFeaturesBreakerRuntimeAndPlatform() {
        Game.join("mode = \"unstable_link\"\n");
        final List<String> status = Game.run("relay status", 0);
        // The bare relay command prints the same lines as relay status.
        assertEquals(status, Game.run("relay", 0));
        assertEquals(List.of("RelayNM status", "range=1.21.8 - 1.21.11, mode=unstable_link",
                "features: scheduler=true, bulk=true, compression=true, flood=true, timeoutGrace=true",
                "breaker: safeRecovery=60s, passthroughRecovery=120s"), status.subList(0, 4));
        // The runtime and byte lines vary with traffic, so only how they start is checked.
        assertTrue(status.get(4).startsWith("runtime: trackedConnections="), status::toString);
        assertTrue(status.get(5).startsWith("bytes: queued="), status::toString);
        assertEquals(List.of("platform=Fabric 1.21.8 - 1.21.11", "result=1"), status.subList(6, 8));
    }

    @Test
    void statsMoveWithTheTraffic() {
        Game.join("mode = \"vanilla_safe\"\n");
        final List<String> before = Game.run("relay stats", 0);
        // A second join sends another join burst, and the counters carry over from the first join,
        // so queued and flushes must both grow.
        Game.join("mode = \"vanilla_safe\"\n");
        final List<String> after = Game.run("relay stats", 0);
        assertTrue(value(after, "queued") > value(before, "queued"), after::toString);
        assertTrue(value(after, "flushes") > value(before, "flushes"), after::toString);
        assertTrue(after.get(5).startsWith("queueAgeMs avg="), after::toString);
    }

    @Test
    void benchmarkReportsTheDeltasOfItsWindow() {
        Game.join("mode = \"vanilla_safe\"\n[scheduler]\nmax_queue_delay_ms = 60000\n");
        Game.run("relay benchmark reset", 2);
        // After a reset there is no session, so report prints one line and then result=0.
        assertEquals(List.of("RelayNM benchmark: no active or stored benchmark session", "result=0"), Game.run("relay benchmark report", 2));
        Game.run("relay benchmark start", 2);
        for (int i = 0; i < 3; i++) {
            // Three light-update packets are sent to the player between start and stop. The 24576
            // bytes reported below come to 8192 per packet as the mod counts them.
            Game.player().field_13987.method_52391(new ClientboundLightUpdatePacket(i, 0), null);
        }
        Game.tick(1);
        final List<String> stopped = Game.run("relay benchmark stop", 2);
        assertTrue(stopped.get(0).startsWith("RelayNM benchmark (stopped): elapsed="), stopped::toString);
        assertEquals("packets queued=3, sent=3, bypassed=0, dropped=0", stopped.get(1));
        assertEquals("bytes queued=24576, sent=24576, bypassed=0, dropped=0", stopped.get(2));
        // Once stopped, report repeats the stopped session's lines exactly until the next reset.
        assertEquals(stopped, Game.run("relay benchmark report", 2));
        Game.run("relay benchmark reset", 2);
        // After the reset only the no-session line comes before result=0, so result=0 is the
        // second line.
        assertEquals("result=0", Game.run("relay benchmark report", 2).get(1));
    }

    @Test
    void selfTestPassesForThePlayerAfterTheHandshake() {
        Game.join("mode = \"vanilla_safe\"\n");
        final List<String> player = Game.run("relay test", 0);
        assertEquals("RelayNM self-test: 16/16 checks passed", player.get(0));
        assertTrue(player.contains("[PASS] relay_peer - handshake observed"), player::toString);
        assertTrue(player.contains("[PASS] compression_configured - relay compression negotiated"), player::toString);
        assertEquals("result=16", player.get(player.size() - 1));
        // The console source has no player and runs two checks fewer than the player does.
        assertEquals("RelayNM self-test: 14/14 checks passed", Game.console("relay test").get(0));
    }

    @Test
    void connectionsListsOneSummaryPerTrackedConnection() {
        Game.join("mode = \"vanilla_safe\"\n");
        final List<String> connections = Game.run("relay connections", 2);
        final long tracked = value(Game.run("relay status", 0), "trackedConnections");
        assertEquals("RelayNM connections: " + tracked, connections.get(0));
        // The output is a header, one line per tracked connection and the result line, hence
        // tracked + 2 lines.
        assertEquals(tracked + 2, connections.size());
        assertEquals("result=" + tracked, connections.get(connections.size() - 1));
    }

    @Test
    void plainPlayersCannotRunTheOperatorCommands() throws CommandSyntaxException {
        Game.join("mode = \"vanilla_safe\"\n");
        // At permission level 1 these operator commands throw CommandSyntaxException, while the
        // commands in the next loop run at level 0.
        for (String command : List.of("relay benchmark start", "relay connections", "relay reload")) {
            assertThrows(CommandSyntaxException.class, () -> Game.runOrThrow(command, 1, Game.player()));
        }
        for (String command : List.of("relay", "relay status", "relay stats", "relay test")) {
            assertFalse(Game.runOrThrow(command, 0, Game.player()).isEmpty());
        }
    }

    @Test
    void shutdownLogsTheFinalStatsAndSummariesWhenEnabled(@TempDir final Path dir) throws Exception {
        // The first game keeps summary logging on and must print both final lines. The second
        // turns summary_on_disconnect off, must still boot, and may print nothing containing
        // Final.
        final String on = play(dir.resolve("on"), "mode = \"vanilla_safe\"\n");
        assertTrue(on.contains("[RelayNM] Final stats: tracked="), on);
        // Summaries name a connection by simple class name and identity hash, the same form
        // GuardsTest builds.
        assertTrue(on.contains("[RelayNM] Final summary: class_2535@"), on);
        final String off = play(dir.resolve("off"), "[logging]\nsummary_on_disconnect = false\n");
        assertTrue(off.contains("[RelayNM] Booting"), off);
        assertFalse(off.contains("Final"), off);
    }

    /**
     * Runs the stand-in game's main in a JVM of its own, with this one's agent and class path.
     */
    private static String play(final Path gameDir, final String toml) throws IOException, InterruptedException {
        Files.createDirectories(gameDir.resolve("config/relay"));
        Files.writeString(gameDir.resolve("config/relay/relay.toml"), toml);
        // The child process reuses this JVM's -javaagent argument, and orElseThrow fails the test
        // when there is none.
        final String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).findFirst().orElseThrow();
        // The child starts with standin.gameDir pointing at the directory prepared above, so it
        // reads the relay.toml just written.
        final Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-Dstandin.gameDir=" + gameDir, "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .redirectErrorStream(true).start();
        // One relay stats command is fed on standard input, and then standard input is closed.
        game.getOutputStream().write("relay stats\n".getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        // Standard error is merged into this output and read to its end before waitFor. The wait
        // fails the test if the process has not ended within 60 seconds.
        final String output = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        return output;
    }
}
