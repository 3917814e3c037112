/*
 * Captures a packet together with its fully qualified and simple runtime class names; of() reads
 * both names from the packet's class, and all three fields must be non-null.
 */
package main.relaynm.common.platform;

import java.util.Objects;

public record PacketRef(Object packet, String className, String simpleName) {
    public PacketRef {
        Objects.requireNonNull(packet, "packet");
        Objects.requireNonNull(className, "className");
        Objects.requireNonNull(simpleName, "simpleName");
    }

    public static PacketRef of(Object packet) {
        Objects.requireNonNull(packet, "packet");
        Class<?> type = packet.getClass();
        return new PacketRef(packet, type.getName(), type.getSimpleName());
    }
}
