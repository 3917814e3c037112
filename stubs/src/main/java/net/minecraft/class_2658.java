// Stand-in for Minecraft's ClientboundCustomPayloadPacket (runtime name class_2658).
package net.minecraft;

public record class_2658(class_8710 comp_1646) implements class_2596<Object> {
}
