// Stand-in for Minecraft's ServerboundCustomPayloadPacket (runtime name class_2817).
package net.minecraft;

public record class_2817(class_8710 comp_1647) implements class_2596<Object> {
}
