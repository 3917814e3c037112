/*
 * Checks the mod's guards. These cover per-channel rate limits on custom payloads under the
 * disconnect, log-only and bypass settings, the single keepalive grace and the disconnect that
 * follows it, and decompression validation following reject_bad_packets. Two tests drive
 * TokenBucket, ChannelRateLimiter, RelayPacketIntrospector and RelayRuntime directly on configs
 * built by Game.config, with no connection.
 */
package main.relaynm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.mixin.access.ServerCommonPacketListenerAccess;
import main.relaynm.common.runtime.RelayPacketIntrospector;
import main.relaynm.common.runtime.RelayRuntime;
import main.relaynm.common.security.ChannelRateLimiter;
import main.relaynm.common.security.TokenBucket;

import net.minecraft.class_2535;
import net.minecraft.class_2817;
import net.minecraft.class_8710;

public class GuardsTest {
    /**
     * Queues count payloads on the client's connection, then ticks once so they are delivered and
     * handled.
     */
    private static void send(final String channel, final int count) {
        for (int i = 0; i < count; i++) {
            Game.clientConnection().method_52906(new class_2817(new ChannelPayload(channel)), null, true);
        }
        Game.tick(1);
    }

    @Test
    void customPayloadsAreLimitedPerChannel() {
        Game.join("mode = \"vanilla_safe\"\n");
        // Two channels of 80 each stay connected, showing that the limit counts per channel, not
        // in total.
        send("example:a", 80);
        send("example:b", 80);
        assertTrue(Game.clientConnection().method_10758());
        // Ten more on example:a, 90 in all on that channel, pass its limit and disconnect the
        // client.
        send("example:a", 10);
        assertEquals("Custom payload rate limit exceeded", Game.clientConnection().disconnectReason().getString());

        // With disconnect_on_repeat off, the same 90 payloads are only logged.
        Game.join("[flood]\ndisconnect_on_repeat = false\n");
        final String log = Game.log(() -> send("example:a", 90));
        assertTrue(Game.clientConnection().method_10758());
        assertTrue(log.contains("disconnect_on_repeat=false"), log);

        // A wildcard bypass entry exempts the channel, so even 200 payloads keep the connection
        // open.
        Game.join("[compat]\nbypass_channels = [\"example:*\"]\n");
        send("example:a", 200);
        assertTrue(Game.clientConnection().method_10758());
    }

    @Test
    void keepaliveTimeoutIsGracedOnceThenDisconnects() {
        Game.join("mode = \"vanilla_safe\"\n");
        final class_2535 connection = Game.serverConnection();
        final ServerCommonPacketListenerAccess keepAlive = (ServerCommonPacketListenerAccess) Game.player().field_13987;
        // Marks a keepalive as sent 20 seconds ago and still unanswered, so the next tick meets a
        // timeout.
        keepAlive.relaynm$setKeepAlivePending(true);
        keepAlive.relaynm$setKeepAliveTime(System.currentTimeMillis() - 20_000L);
        final long before = System.currentTimeMillis();
        Game.tick(1);
        assertTrue(connection.method_10758());
        assertFalse(keepAlive.relaynm$getKeepAlivePending());
        // The grace clears the pending flag and sets the keepalive time at least 10 seconds past
        // the moment before the tick.
        assertTrue(keepAlive.relaynm$getKeepAliveTime() >= before + 10_000L);

        // A second timeout straight after gets no grace. The connection is dropped, its state
        // removed, and it disappears from relay connections.
        keepAlive.relaynm$setKeepAlivePending(true);
        keepAlive.relaynm$setKeepAliveTime(System.currentTimeMillis() - 20_000L);
        Game.tick(1);
        assertEquals("Timed out", connection.disconnectReason().getString());
        assertNull(RelayNmCommon.bootstrap().runtime().existingStateFor(connection));
        // Connections are listed by simple class name and identity hash in hex.
        final String id = "class_2535@" + Integer.toHexString(System.identityHashCode(connection));
        assertTrue(Game.console("relay connections").stream().noneMatch(line -> line.startsWith(id)));
    }

    @Test
    void decompressionValidationFollowsTheConfig() {
        for (boolean reject : new boolean[] {true, false}) {
            Game.join("[compression]\nreject_bad_packets = " + reject + "\n");
            assertEquals(reject, Game.clientConnection().validatesDecompressed());
            assertEquals(reject, Game.serverConnection().validatesDecompressed());
        }
    }

    @Test
    void limiterAndTokenBucketRules() {
        // A bucket built with 1 and 2 serves 2 tokens at once, then refuses 1, and always serves
        // 0. A first argument of 0 throws.
        final TokenBucket bucket = new TokenBucket(1, 2);
        assertTrue(bucket.tryConsume(2));
        assertFalse(bucket.tryConsume(1));
        assertTrue(bucket.tryConsume(0));
        assertThrows(IllegalArgumentException.class, () -> new TokenBucket(0, 1));

        final ChannelRateLimiter limiter = new ChannelRateLimiter(Game.config(
                "[flood]\nrelay_burst = 2\nrelay_packets_per_second = 1\nunknown_custom_payload_burst = 2\nunknown_custom_payload_packets_per_second = 1\n"
                + "[security]\nmax_relay_payload_bytes = 1000\n"));
        // A relay packet refused for its bytes still spends its packet token.
        assertFalse(limiter.allowRelayPacket(5000));
        // The refused 5000-byte packet spent one of the two burst tokens, so one 10-byte packet
        // passes and the next is refused.
        assertTrue(limiter.allowRelayPacket(10));
        assertFalse(limiter.allowRelayPacket(10));
        // Channel a:x gets its own burst of two, so the third payload is refused.
        assertTrue(limiter.allowUnknownCustomPayload("a:x", 1));
        assertTrue(limiter.allowUnknownCustomPayload("a:x", 1));
        assertFalse(limiter.allowUnknownCustomPayload("a:x", 1));
        // Channels without an id share one bucket; all channels share the byte bucket of 16 KiB.
        assertTrue(limiter.allowUnknownCustomPayload(null, 1));
        assertTrue(limiter.allowUnknownCustomPayload(" ", 1));
        assertFalse(limiter.allowUnknownCustomPayload("", 1));
        // The 16384 bytes on a new channel are refused because the earlier payloads have already
        // drawn on the shared 16 KiB.
        assertFalse(limiter.allowUnknownCustomPayload("b:x", 16_384));
        // Past 64 channels, a fresh id gets no burst of its own but shares the spent "<unknown>" bucket.
        for (int i = 0; i < 64; i++) {
            limiter.allowUnknownCustomPayload("c:" + i, 1);
        }
        assertFalse(limiter.allowUnknownCustomPayload("fresh:id", 1));

        final List<String> bypass = List.of(" Example:* ", "other:exact");
        // A capitalised, space-padded entry ending in * still matches any channel after its
        // prefix, while other entries must match exactly. Both a class_2817 packet and a bare
        // payload are accepted.
        assertTrue(RelayPacketIntrospector.matchesBypassChannel(bypass, new class_2817(new ChannelPayload("example:any"))));
        assertTrue(RelayPacketIntrospector.matchesBypassChannel(bypass, new ChannelPayload("other:exact")));
        assertFalse(RelayPacketIntrospector.matchesBypassChannel(bypass, new ChannelPayload("other:exactly")));
    }

    @Test
    void timeoutGraceStreakCooldownAndReset() throws InterruptedException {
        final RelayRuntime runtime = new RelayRuntime(Game.config("[timeouts]\nmax_consecutive_misses = 2\n"));
        final Object handle = new Object();
        // With max_consecutive_misses = 2, a handle gets two graces in a row and the third is
        // refused. Inbound activity then resets the streak.
        assertTrue(runtime.tryUseTimeoutGrace(handle));
        assertTrue(runtime.tryUseTimeoutGrace(handle));
        assertFalse(runtime.tryUseTimeoutGrace(handle));
        runtime.noteInboundActivity(handle);
        assertTrue(runtime.tryUseTimeoutGrace(handle));

        final var state = runtime.stateFor(new Object());
        // A second call straight after is refused. After a 5 ms sleep it succeeds again, so the
        // 1_000_000 cooldown has run out by then.
        assertTrue(state.tryConsumeTimeoutGrace(1, 1_000_000L));
        assertFalse(state.tryConsumeTimeoutGrace(1, 1_000_000L));
        Thread.sleep(5L);
        assertTrue(state.tryConsumeTimeoutGrace(1, 1_000_000L));
        // With the timeouts section disabled, no grace is given at all.
        assertFalse(new RelayRuntime(Game.config("[timeouts]\nenabled = false\n")).tryUseTimeoutGrace(handle));
    }

    /**
     * A custom payload on a channel of its own, which no receiver handles.
     */
    public record ChannelPayload(String channel) implements class_8710 {
        @Override
        public class_8710.class_9154<ChannelPayload> method_56479() {
            // The id is made from the channel string, so a payload can be sent on any channel
            // name.
            return new class_8710.class_9154<>(this.channel);
        }
    }
}
