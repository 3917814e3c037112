// Stand-in for Minecraft's ServerCommonPacketListenerImpl (runtime name class_8609): sending, flush batching, keepalive and custom payloads.
package net.minecraft;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.protocol.game.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ServerboundKeepAlivePacket;
import net.minecraft.server.MinecraftServer;

public abstract class class_8609 implements class_2535.PacketHandler {
	private static final class_2561 field_45015 = class_2561.method_43470("Timed out");
	private static final long KEEPALIVE_INTERVAL_MS = 15000L;
	protected final MinecraftServer field_45012;
	protected class_2535 field_45013;
	private long field_45016 = System.currentTimeMillis();
	private boolean field_45017;
	private long keepAliveChallenge;
	private boolean suspendFlushing;
	private int latency;

	public class_8609(MinecraftServer server, class_2535 connection, class_8792 cookie) {
		this.field_45012 = server;
		this.field_45013 = connection;
		connection.setHandler(this);
	}

	public void method_52391(class_2596<?> packet, ChannelFutureListener listener) {
		this.field_45013.method_52906(packet, listener, !this.suspendFlushing);
	}

	public void method_52392(class_2817 packet) {
		this.handleCustomPayload(packet.comp_1647());
	}

	public void method_52396(class_2561 reason) {
		this.field_45013.method_10747(reason);
	}

	protected void method_53046() {
		this.suspendFlushing = true;
	}

	protected void method_53047() {
		this.suspendFlushing = false;
		this.field_45013.method_52915();
	}

	protected int method_52405() {
		return this.latency;
	}

	/**
	 * The in-memory link has no delay of its own, so the game or a test sets the latency that the
	 * game would measure from keepalive answers.
	 */
	public void setLatency(int latencyMs) {
		this.latency = latencyMs;
	}

	@Override
	public void handle(class_2596<?> packet) {
		if (packet instanceof class_2817 custom) {
			this.method_52392(custom);
		} else if (packet instanceof ServerboundKeepAlivePacket keepAlive && this.field_45017 && keepAlive.id() == this.keepAliveChallenge) {
			this.field_45017 = false;
		}
	}

	/**
	 * Sends a keepalive every 15 seconds; one still unanswered when the next is due times the
	 * connection out.
	 */
	protected void keepConnectionAlive() {
		long now = System.currentTimeMillis();
		if (now - this.field_45016 < KEEPALIVE_INTERVAL_MS) {
			return;
		}
		if (this.field_45017) {
			this.method_52396(field_45015);
			return;
		}
		this.field_45017 = true;
		this.field_45016 = now;
		this.keepAliveChallenge = now;
		this.method_52391(new ClientboundKeepAlivePacket(now), null);
	}

	protected abstract void handleCustomPayload(class_8710 payload);
}
