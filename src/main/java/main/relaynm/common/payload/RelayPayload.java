/*
 * Represents a relay control message as a version, an opcode and a byte body, and defines its
 * network codec. The codec writes four header ints (version, opcode, flags, length) and then the
 * body bytes. Bodies can be deflated when that makes them smaller, and every size is checked
 * against the configured maxRelayPayloadBytes. Factory methods build each message kind. An
 * AGGREGATE message packs a list of child payloads into one body, which unpackAggregateValidated
 * splits back into checked children.
 */
package main.relaynm.common.payload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record RelayPayload(int version, int opcode, byte[] body) implements class_8710 {
    public static final int PROTOCOL_VERSION = 1;
    public static final int FLAG_COMPRESSED = 1;
    public static final int MAX_AGGREGATE_CHILDREN = 64;
    public static final class_8710.class_9154<RelayPayload> TYPE = class_8710.method_56483("relay_nm/control");

    public static final class_9139<ByteBuf, RelayPayload> STREAM_CODEC = new class_9139<>() {
        // Checks the declared length against the config maximum and against the bytes left before
        // allocating the array, so a bad header cannot cause a huge allocation. Compressed bodies
        // are inflated with the same maximum as the output limit.
        @Override
        public RelayPayload decode(ByteBuf buf) {
            class_2540 friendly = new class_2540(buf);
            int version = friendly.method_10816();
            int opcode = friendly.method_10816();
            int flags = friendly.method_10816();
            int transmittedLength = friendly.method_10816();
            int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
            if (transmittedLength < 0 || transmittedLength > max) {
                throw new IllegalArgumentException("Relay payload too large: " + transmittedLength);
            }
            if (friendly.readableBytes() < transmittedLength) {
                throw new IllegalArgumentException("Relay payload truncated");
            }
            byte[] transmitted = new byte[transmittedLength];
            friendly.method_52979(transmitted);
            byte[] body = (flags & FLAG_COMPRESSED) != 0
                    ? RelayPayloadCompression.inflate(transmitted, max)
                    : transmitted;
            return new RelayPayload(version, opcode, body);
        }

        // The size limit applies to the uncompressed body. The compressed form is sent only when
        // it is non-empty and strictly smaller; for example, with a threshold of 256, a 300-byte
        // body that deflates to 120 bytes goes out with flag 1 and length 120.
        @Override
        public void encode(ByteBuf buf, RelayPayload value) {
            class_2540 friendly = new class_2540(buf);
            byte[] safeBody = value.body() == null ? new byte[0] : value.body();
            int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
            if (safeBody.length > max) {
                throw new IllegalArgumentException("Relay payload too large: " + safeBody.length);
            }
            int flags = 0;
            byte[] transmitted = safeBody;
            RelayConfig.Compression.CustomPayload customCompression = RelayNmCommon.bootstrap().config().compression().customPayload();
            if (customCompression.enabled() && safeBody.length >= customCompression.threshold()) {
                byte[] compressed = RelayPayloadCompression.deflate(safeBody, customCompression.level());
                if (compressed.length > 0 && compressed.length < safeBody.length) {
                    transmitted = compressed;
                    flags |= FLAG_COMPRESSED;
                }
            }
            friendly.method_10804(value.version());
            friendly.method_10804(value.opcode());
            friendly.method_10804(flags);
            friendly.method_10804(transmitted.length);
            friendly.method_52983(transmitted);
        }
    };

    /**
     * Replaces a null body with an empty array, so body() is never null after construction.
     */
    public RelayPayload {
        if (body == null) {
            body = new byte[0];
        }
    }

    public static RelayPayload hello(String supportedVersionRange) {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.HELLO, supportedVersionRange.getBytes(StandardCharsets.UTF_8));
    }

    public static RelayPayload helloAck(String supportedVersionRange) {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.HELLO_ACK, supportedVersionRange.getBytes(StandardCharsets.UTF_8));
    }

    public static RelayPayload configSnapshot(String modeId) {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.CONFIG_SNAPSHOT, modeId.getBytes(StandardCharsets.UTF_8));
    }

    public static RelayPayload heartbeat() {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.HEARTBEAT, new byte[0]);
    }

    public static RelayPayload summary(String summary) {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.SUMMARY, summary.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the timestamp into a temporary buffer, then copies every readable byte from index 0
     * into the body. pong below does the same with a different opcode.
     */
    public static RelayPayload ping(long sentAtNanos) {
        class_2540 buf = new class_2540(Unpooled.buffer(16));
        buf.method_52974(sentAtNanos);
        byte[] body = new byte[buf.readableBytes()];
        buf.method_52952(0, body);
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.PING, body);
    }

    public static RelayPayload pong(long sentAtNanos) {
        class_2540 buf = new class_2540(Unpooled.buffer(16));
        buf.method_52974(sentAtNanos);
        byte[] body = new byte[buf.readableBytes()];
        buf.method_52952(0, body);
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.PONG, body);
    }

    /**
     * Needs at least Long.BYTES (8) bytes and reads only the first eight; any extra bytes are
     * ignored.
     */
    public long bodyAsLong() {
        class_2540 buf = new class_2540(Unpooled.wrappedBuffer(body));
        if (buf.readableBytes() < Long.BYTES) {
            throw new IllegalArgumentException("Relay payload does not contain a long value");
        }
        return buf.readLong();
    }

    /**
     * A null or empty list gives a body of one zero byte. Each child is written as version,
     * opcode, length and bytes. The size cap counts only child body bytes, not the per-child
     * headers.
     */
    public static RelayPayload aggregate(List<RelayPayload> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.AGGREGATE, new byte[]{0});
        }
        if (payloads.size() > MAX_AGGREGATE_CHILDREN) {
            throw new IllegalArgumentException("Too many aggregate Relay payload children: " + payloads.size());
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(payloads.size());
        int totalBytes = 0;
        int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
        for (RelayPayload payload : payloads) {
            byte[] childBody = payload.body() == null ? new byte[0] : payload.body();
            totalBytes += childBody.length;
            if (totalBytes > max) {
                throw new IllegalArgumentException("Aggregate Relay payload exceeds max size");
            }
            buf.method_10804(payload.version());
            buf.method_10804(payload.opcode());
            buf.method_10804(childBody.length);
            buf.method_52983(childBody);
        }
        byte[] body = new byte[buf.readableBytes()];
        buf.method_52952(0, body);
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.AGGREGATE, body);
    }

    /**
     * A non-aggregate payload comes back as a one-element list containing itself. Otherwise every
     * child length is checked against the bytes left and the running total against
     * maxPayloadBytes, and any leftover bytes after the last child cause a rejection.
     */
    public List<RelayPayload> unpackAggregateValidated(int maxPayloadBytes, int maxChildren) {
        if (opcode != RelayOpcodes.AGGREGATE) {
            return List.of(this);
        }
        class_2540 buf = new class_2540(Unpooled.wrappedBuffer(body));
        int count = buf.method_10816();
        if (count < 0 || count > maxChildren) {
            throw new IllegalArgumentException("Invalid aggregate child count: " + count);
        }
        int totalChildBytes = 0;
        List<RelayPayload> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (!buf.isReadable()) {
                throw new IllegalArgumentException("Aggregate payload ended early at child " + i);
            }
            int childVersion = buf.method_10816();
            int childOpcode = buf.method_10816();
            int length = buf.method_10816();
            if (length < 0 || length > buf.readableBytes()) {
                throw new IllegalArgumentException("Invalid aggregate child length: " + length);
            }
            totalChildBytes += length;
            if (totalChildBytes > maxPayloadBytes) {
                throw new IllegalArgumentException("Aggregate child payloads exceed max bytes");
            }
            byte[] childBody = new byte[length];
            buf.method_52979(childBody);
            out.add(new RelayPayload(childVersion, childOpcode, childBody));
        }
        if (buf.isReadable()) {
            throw new IllegalArgumentException("Aggregate payload has trailing bytes");
        }
        // Returns an unmodifiable list, so callers cannot change the unpacked children.
        return List.copyOf(out);
    }

    public String bodyAsUtf8() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
