/*
 * Server-side hooks into class_8609 for queued sending, custom payload rate limits and timeout
 * handling. The runtime may cancel and queue sends through method_52391, then drain them at once
 * through an adapter that wraps the resends in method_53046 and method_53047 and reports
 * method_52405 as the latency. Incoming custom payloads pass the rate limit before the target
 * method runs. Timeout-like disconnects can be held off by a grace check, and when method_52396
 * completes the runtime drops the connection's state. The keep-alive accessors give common code
 * access to two shadowed fields.
 */
package main.relaynm.v1218.mixin;

import io.netty.channel.ChannelFutureListener;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.mixin.access.ServerCommonPacketListenerAccess;
import main.relaynm.common.runtime.RelayRuntime;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2817;
import net.minecraft.class_8609;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_8609.class)
public abstract class ServerCommonPacketListenerImplMixin implements ServerCommonPacketListenerAccess {
	@Shadow protected class_2535 field_45013;
	@Shadow @Final private static class_2561 field_45015;
	@Shadow private boolean field_45017;
	@Shadow private long field_45016;

	@Shadow protected abstract void method_53046();
	@Shadow protected abstract void method_53047();
	@Shadow protected abstract int method_52405();

	@Inject(method = "method_52391(Lnet/minecraft/class_2596;Lio/netty/channel/ChannelFutureListener;)V", at = @At("HEAD"), cancellable = true)
	private void relaynm$queueServerSend(class_2596<?> packet, ChannelFutureListener sendListener, CallbackInfo ci) {
		if (RelayHooks.serverBypass()) {
			return;
		}

		class_8609 self = (class_8609) (Object) this;
		if (RelayHooks.runtime().shouldQueueServerSend(this.field_45013, packet, sendListener, this.method_52405())) {
			ci.cancel();
			if (RelayHooks.runtime().shouldDrainImmediately(this.field_45013)) {
				RelayHooks.runtime().drainServer(this.field_45013, new RelayRuntime.ServerDrainAdapter() {
					@Override
					public void beginBatch() {
						ServerCommonPacketListenerImplMixin.this.method_53046();
					}

					@Override
					public void send(Object queuedPacket, Object queuedListener) {
						// Resends run in server bypass mode, so the head check above lets them
						// through instead of queueing them again.
						RelayHooks.withServerBypass(() -> self.method_52391((class_2596<?>) queuedPacket, (ChannelFutureListener) queuedListener));
					}

					@Override
					public void endBatch() {
						ServerCommonPacketListenerImplMixin.this.method_53047();
					}

					@Override
					public int latencyMs() {
						return ServerCommonPacketListenerImplMixin.this.method_52405();
					}

					@Override
					public Object connectionHandle() {
						return ServerCommonPacketListenerImplMixin.this.field_45013;
					}
				});
			}
		}
	}

	@Inject(method = "method_52392", at = @At("HEAD"), cancellable = true)
	private void relaynm$rateLimitCustomPayload(class_2817 packet, CallbackInfo ci) {
		// Passes the connection and the packet's comp_1647 value. ALLOW lets the target method
		// run; DISCONNECT first calls method_10747 with a message; any other result only drops the
		// packet.
		RelayHooks.PayloadRateLimitResult result = RelayHooks.handleGenericCustomPayloadRateLimit(this.field_45013, packet.comp_1647());
		if (result == RelayHooks.PayloadRateLimitResult.ALLOW) {
			return;
		}
		if (result == RelayHooks.PayloadRateLimitResult.DISCONNECT) {
			this.field_45013.method_10747(class_2561.method_43470("Custom payload rate limit exceeded"));
		}
		ci.cancel();
	}

	@Inject(method = "method_52396(Lnet/minecraft/class_2561;)V", at = @At("HEAD"), cancellable = true)
	private void relaynm$timeoutGrace(class_2561 reason, CallbackInfo ci) {
		// Matches the shadowed field_45015 text by identity, or any reason whose string form
		// contains "Timed out". If grace is granted the disconnect is cancelled; otherwise the
		// runtime records it and the target method continues.
		if (reason == field_45015 || String.valueOf(reason).contains("Timed out")) {
			if (RelayHooks.tryUseTimeoutGrace(this.field_45013, this, System.currentTimeMillis())) {
				ci.cancel();
			} else {
				RelayHooks.runtime().recordOptimizedDisconnect(this.field_45013);
			}
		}
	}

	/**
	 * Reached only when the target method runs to its end, so a disconnect cancelled at the head
	 * above keeps the state in place.
	 */
	@Inject(method = "method_52396(Lnet/minecraft/class_2561;)V", at = @At("TAIL"))
	private void relaynm$cleanupState(class_2561 reason, CallbackInfo ci) {
		RelayHooks.runtime().removeStateFor(this.field_45013);
	}

	/**
	 * These getters and setters let common code read and change the keep-alive pending flag and
	 * time on this listener.
	 */
	@Override
	public boolean relaynm$getKeepAlivePending() {
		return this.field_45017;
	}

	@Override
	public long relaynm$getKeepAliveTime() {
		return this.field_45016;
	}

	@Override
	public void relaynm$setKeepAlivePending(boolean value) {
		this.field_45017 = value;
	}

	@Override
	public void relaynm$setKeepAliveTime(long value) {
		this.field_45016 = value;
	}
}
