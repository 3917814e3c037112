/*
 * Exercises the relay channel end to end and at the codec: the hello handshake and its single
 * aggregated answer, the periodic ping and pong, compression on the wire, and the guard's handling
 * of malformed and flooding payloads. The last test feeds hand-built headers, a deflated oversized
 * body and damaged aggregates straight to RelayPayload.STREAM_CODEC, PayloadGuard and
 * unpackAggregateValidated. Each of these must throw IllegalArgumentException.
 */
package main.relaynm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.payload.RelayOpcodes;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.payload.RelayPayloadCompression;
import main.relaynm.common.security.PayloadGuard;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2535;
import net.minecraft.class_2540;

class RelayChannelTest {
    /**
     * Counts the payloads of one opcode among those relayPayloads reports for the connection.
     */
    private static long count(final class_2535 connection, final int opcode) {
        return Game.relayPayloads(connection).stream().filter(payload -> payload.opcode() == opcode).count();
    }

    @Test
    void handshakeIsAnsweredOnceAndStopsTheHelloRetries() {
        final String log = Game.log(() -> Game.join("mode = \"bandwidth_save\"\n"));
        assertTrue(log.contains("[RelayNM] Remote advertised mode: bandwidth_save"), log);
        assertTrue(log.contains("[RelayNM] Remote summary: mode=bandwidth_save, bulk=true, compression=true"), log);
        assertTrue(RelayNmCommon.bootstrap().runtime().relayPeerDetected(Game.player().field_13987));
        final List<RelayPayload> replies = Game.relayPayloads(Game.clientConnection());
        // The first reply is an aggregate holding HELLO_ACK, CONFIG_SNAPSHOT and SUMMARY in that
        // order. It is unpacked with a 1024-byte cap and at most 64 parts.
        assertEquals(List.of(RelayOpcodes.HELLO_ACK, RelayOpcodes.CONFIG_SNAPSHOT, RelayOpcodes.SUMMARY),
                replies.get(0).unpackAggregateValidated(1024, 64).stream().map(RelayPayload::opcode).toList());

        // The acknowledgement stops the retries due at ticks 12 and 40, and a repeated hello
        // gets no second answer.
        final String later = Game.log(() -> {
            Game.tick(50);
            ClientPlayNetworking.send(RelayPayload.hello("1.21.8 - 1.21.11"));
            Game.tick(2);
        });
        // Exactly two hellos reached the server, the one from the join and the one sent by hand,
        // so no retry went out. The client still holds the single aggregate.
        assertEquals(2, count(Game.serverConnection(), RelayOpcodes.HELLO));
        assertEquals(1, count(Game.clientConnection(), RelayOpcodes.AGGREGATE));
        assertFalse(later.contains("Handshake started"), later);
    }

    @Test
    void pingEvery100TicksRecordsTheRoundTripOnTheClient() {
        Game.join("mode = \"vanilla_safe\"\n");
        Game.tick(100);
        // Within 100 ticks the client sends one PING and receives one PONG.
        assertEquals(1, count(Game.serverConnection(), RelayOpcodes.PING));
        assertEquals(1, count(Game.clientConnection(), RelayOpcodes.PONG));
        final List<String> connections = Game.run("relay connections", 2);
        // The round trip shows up as a positive latencyMs in at least one connection line.
        assertTrue(connections.stream().anyMatch(line -> line.matches(".* latencyMs=[1-9]\\d* .*")), connections::toString);
    }

    @Test
    void wireFormatDeflatesLargeBodiesAndCrossesUnchanged() {
        Game.join("mode = \"vanilla_safe\"\n");
        final byte[] large = new byte[2000];
        Arrays.fill(large, (byte) 'a');
        // A 2000-byte body of one repeated letter is sent from client to server and must arrive
        // byte for byte.
        ClientPlayNetworking.send(new RelayPayload(1, RelayOpcodes.HEARTBEAT, large));
        Game.tick(1);
        final List<RelayPayload> arrived = Game.relayPayloads(Game.serverConnection());
        assertArrayEquals(large, arrived.get(arrived.size() - 1).body());

        final ByteBuf wire = Unpooled.buffer();
        RelayPayload.STREAM_CODEC.encode(wire, new RelayPayload(1, RelayOpcodes.HEARTBEAT, large));
        // Encoded directly, the repetitive body shrinks below 2000 bytes. The flags byte at index
        // 2 follows the two leading varints, each one byte here.
        assertTrue(wire.readableBytes() < large.length);
        assertEquals(RelayPayload.FLAG_COMPRESSED, wire.getByte(2));
        final ByteBuf small = Unpooled.buffer();
        RelayPayload.STREAM_CODEC.encode(small, RelayPayload.summary("below the threshold"));
        // A short summary stays under the compression threshold, so its flags byte is 0 and it
        // decodes back to the same text.
        assertEquals(0, small.getByte(2));
        assertEquals("below the threshold", RelayPayload.STREAM_CODEC.decode(small).bodyAsUtf8());
    }

    @Test
    void guardDropsOrDisconnectsBadAndFloodingPayloads() {
        Game.join("mode = \"vanilla_safe\"\n");
        // RelayPayload(2, HEARTBEAT, ...) is malformed, and by default it disconnects the sender
        // with the reason below.
        ClientPlayNetworking.send(new RelayPayload(2, RelayOpcodes.HEARTBEAT, new byte[0]));
        Game.tick(1);
        assertEquals("Malformed Relay payload", Game.clientConnection().disconnectReason().getString());

        // With disconnecting off, the unknown opcode 9 is only logged, and the pings beyond the
        // limit are dropped rather than answered.
        Game.join("[security]\ndisconnect_on_malformed_relay_payload = false\n");
        final String dropped = Game.log(() -> {
            ClientPlayNetworking.send(new RelayPayload(1, 9, new byte[0]));
            for (int i = 0; i < 200; i++) {
                ClientPlayNetworking.send(RelayPayload.ping(System.nanoTime()));
            }
            Game.tick(2);
            // A malformed payload at the client is logged and dropped.
            ServerPlayNetworking.send(Game.player(), new RelayPayload(1, 9, new byte[0]));
            Game.tick(2);
        });
        assertTrue(Game.clientConnection().method_10758());
        assertTrue(dropped.contains("[RelayNM] Rejected malformed Relay payload from Player: Unknown relay opcode: 9"), dropped);
        assertTrue(dropped.contains("[RelayNM] Dropped relay payload from Player due to rate limiting"), dropped);
        assertTrue(dropped.contains("[RelayNM] Rejected malformed clientbound Relay payload: Unknown relay opcode: 9"), dropped);
        // The burst of 160 less the hello is answered, with what refills meanwhile, and no more.
        final long pongs = count(Game.clientConnection(), RelayOpcodes.PONG);
        assertTrue(pongs >= 159 && pongs < 200, "pongs " + pongs);
    }

    @Test
    void codecGuardAndAggregateRefuseMalformedInput() {
        Game.boot();
        final int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
        // A declared length one past maxRelayPayloadBytes is refused from the header alone, with
        // no body present.
        assertThrows(IllegalArgumentException.class, () -> RelayPayload.STREAM_CODEC.decode(header(0, max + 1)));
        // A header promising 10 bytes but followed by only 5 is refused.
        final ByteBuf truncated = header(0, 10).writeBytes(new byte[5]);
        assertThrows(IllegalArgumentException.class, () -> RelayPayload.STREAM_CODEC.decode(truncated));
        // max + 1 zero bytes deflate to a body small enough for the length check, but it inflates
        // past the maximum, so decoding refuses it.
        final byte[] bomb = RelayPayloadCompression.deflate(new byte[max + 1], 9);
        final ByteBuf inflatesPastMax = header(RelayPayload.FLAG_COMPRESSED, bomb.length).writeBytes(bomb);
        assertThrows(IllegalArgumentException.class, () -> RelayPayload.STREAM_CODEC.decode(inflatesPastMax));
        // Encoding enforces the same maximum on the body.
        assertThrows(IllegalArgumentException.class, () -> RelayPayload.STREAM_CODEC.encode(Unpooled.buffer(), new RelayPayload(1, 3, new byte[max + 1])));

        final RelayConfig config = RelayNmCommon.bootstrap().config();
        // RelayPayload(2, 3, ...) and RelayPayload(1, 8, ...) are refused, and so is a body one
        // byte over the maximum.
        assertThrows(IllegalArgumentException.class, () -> PayloadGuard.validate(new RelayPayload(2, 3, new byte[0]), config));
        assertThrows(IllegalArgumentException.class, () -> PayloadGuard.validate(new RelayPayload(1, 8, new byte[0]), config));
        assertThrows(IllegalArgumentException.class, () -> PayloadGuard.validate(new RelayPayload(1, 3, new byte[max + 1]), config));

        final RelayPayload three = RelayPayload.aggregate(List.of(RelayPayload.heartbeat(), RelayPayload.summary("ab"), RelayPayload.ping(7L)));
        // The three-part aggregate unpacks fully within the limits, but a part cap of 2 or a byte
        // cap of 9 refuses it.
        assertEquals(3, three.unpackAggregateValidated(max, 64).size());
        assertThrows(IllegalArgumentException.class, () -> three.unpackAggregateValidated(max, 2));
        assertThrows(IllegalArgumentException.class, () -> three.unpackAggregateValidated(9, 64));
        // One extra trailing byte, or one byte cut from the end, makes the aggregate body invalid.
        final byte[] trailing = Arrays.copyOf(three.body(), three.body().length + 1);
        assertThrows(IllegalArgumentException.class, () -> new RelayPayload(1, RelayOpcodes.AGGREGATE, trailing).unpackAggregateValidated(max, 64));
        final byte[] pastEnd = Arrays.copyOf(three.body(), three.body().length - 1);
        assertThrows(IllegalArgumentException.class, () -> new RelayPayload(1, RelayOpcodes.AGGREGATE, pastEnd).unpackAggregateValidated(max, 64));
        // Building an aggregate of 65 parts throws, one more than the part cap of 64 used above.
        assertThrows(IllegalArgumentException.class, () -> RelayPayload.aggregate(Collections.nCopies(65, RelayPayload.heartbeat())));
    }

    /**
     * Writes the four header varints in codec order: 1, HEARTBEAT, the flags and the declared body
     * length, with no body after them.
     */
    private static ByteBuf header(final int flags, final int length) {
        final ByteBuf buf = Unpooled.buffer();
        new class_2540(buf).method_10804(1).method_10804(RelayOpcodes.HEARTBEAT).method_10804(flags).method_10804(length);
        return buf;
    }
}
