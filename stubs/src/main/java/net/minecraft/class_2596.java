// Stand-in for Minecraft's Packet (runtime name class_2596): a message that a connection carries.
package net.minecraft;

public interface class_2596<T> {
}
