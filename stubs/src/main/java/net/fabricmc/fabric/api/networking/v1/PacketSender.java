// Stand-in for Fabric API's PacketSender, handed to the join event.
package net.fabricmc.fabric.api.networking.v1;

/**
 * This is empty here, whereas Fabric's PacketSender has methods for sending packets.
 */
public interface PacketSender {
}
