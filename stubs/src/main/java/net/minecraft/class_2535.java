// Stand-in for Minecraft's Connection (runtime name class_2535): one end of a pair in memory, where what one end flushes the other receives.
package net.minecraft;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class class_2535 {
	private final Deque<class_2596<?>> unflushed = new ArrayDeque<>();
	private final Deque<class_2596<?>> inbound = new ArrayDeque<>();
	private final List<class_2596<?>> received = new ArrayList<>();
	private class_2535 peer;
	private PacketHandler handler;
	private boolean connected = true;
	private class_2561 disconnectReason;
	private boolean validateDecompressed;
	private int flushes;

	public static void pair(class_2535 first, class_2535 second) {
		first.peer = second;
		second.peer = first;
	}

	public void setHandler(PacketHandler handler) {
		this.handler = handler;
	}

	public void method_52906(class_2596<?> packet, ChannelFutureListener listener, boolean flush) {
		if (!this.connected) {
			return;
		}
		// The listener is never called here, unlike Minecraft's, which attaches it to the write.
		this.unflushed.addLast(packet);
		if (flush) {
			this.method_52915();
		}
	}

	/**
	 * Puts every unflushed packet on the wire; custom payloads are written with their registered
	 * codec and read back, as the game's pipeline does.
	 */
	public void method_52915() {
		if (this.unflushed.isEmpty()) {
			return;
		}
		this.flushes++;
		while (!this.unflushed.isEmpty()) {
			class_2596<?> packet = this.unflushed.pollFirst();
			if (packet instanceof class_2817 custom) {
				packet = new class_2817(PayloadTypeRegistry.playC2S().transmit(custom.comp_1647()));
			} else if (packet instanceof class_2658 custom) {
				packet = new class_2658(PayloadTypeRegistry.playS2C().transmit(custom.comp_1646()));
			}
			this.peer.inbound.addLast(packet);
		}
	}

	/**
	 * Hands what arrived to the listener, ticks the listener and flushes.
	 */
	public void method_10754() {
		while (this.connected && !this.inbound.isEmpty()) {
			class_2596<?> packet = this.inbound.pollFirst();
			this.received.add(packet);
			this.handler.handle(packet);
		}
		if (this.connected) {
			this.handler.tick();
		}
		this.method_52915();
	}

	public void method_10760(int threshold, boolean validateDecompressed) {
		// The threshold is ignored and nothing is compressed, unlike Minecraft, which compresses
		// larger packets.
		this.validateDecompressed = validateDecompressed;
	}

	public void method_10747(class_2561 reason) {
		if (!this.connected) {
			return;
		}
		this.connected = false;
		this.disconnectReason = reason;
		this.unflushed.clear();
		this.peer.method_10747(reason);
	}

	public boolean method_10758() {
		return this.connected;
	}

	public class_2561 disconnectReason() {
		return this.disconnectReason;
	}

	public boolean validatesDecompressed() {
		return this.validateDecompressed;
	}

	/**
	 * The number of flushes that put packets on the wire.
	 */
	public int flushes() {
		return this.flushes;
	}

	/**
	 * Every packet this end has handed to its listener, in order.
	 */
	public List<class_2596<?>> received() {
		return this.received;
	}

	public interface PacketHandler {
		void handle(class_2596<?> packet);

		default void tick() {
		}
	}
}
