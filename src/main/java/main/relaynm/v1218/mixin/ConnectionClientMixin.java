/*
 * Client-side hooks into class_2535 that let the relay runtime hold back outgoing packets and
 * release them in batches. At the head of method_52906, a packet the runtime wants queued is
 * cancelled, and the queue may be drained at once. At the tail of method_10754 the queue is
 * drained on every call. Draining resends each queued packet through method_52906 in client bypass
 * mode with flush set to false, and the adapter's flush calls method_52915.
 */
package main.relaynm.v1218.mixin;

import io.netty.channel.ChannelFutureListener;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.runtime.RelayRuntime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2535;
import net.minecraft.class_2596;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_2535.class)
public abstract class ConnectionClientMixin {
	/**
	 * Runs before the body of the target method; cancelling stops the packet from being sent by
	 * this call and leaves it in the runtime's queue.
	 */
	@Inject(method = "method_52906(Lnet/minecraft/class_2596;Lio/netty/channel/ChannelFutureListener;Z)V", at = @At("HEAD"), cancellable = true)
	private void relaynm$queueClientSend(class_2596<?> packet, ChannelFutureListener listener, boolean flush, CallbackInfo ci) {
		// Sends from either drain run in bypass mode, so they are not queued again; on an
		// integrated server the server's drain sends through this connection too.
		if (RelayHooks.clientBypass() || RelayHooks.serverBypass()) {
			return;
		}

		class_2535 self = (class_2535) (Object) this;
		if (RelayHooks.runtime().shouldQueueClientSend(self, packet, listener, flush)) {
			ci.cancel();
			if (RelayHooks.runtime().shouldDrainImmediately(self)) {
				RelayHooks.runtime().drainClient(self, new RelayRuntime.ClientDrainAdapter() {
					@Override
					public void send(Object queuedPacket, Object queuedListener) {
						// Bypass lets this re-entry into method_52906 pass the head check instead
						// of being queued again. Flush is false so that the adapter's flush
						// decides when output is flushed.
						RelayHooks.withClientBypass(() -> self.method_52906((class_2596<?>) queuedPacket, (ChannelFutureListener) queuedListener, false));
					}

					@Override
					public void flush() {
						self.method_52915();
					}
				});
			}
		}
	}

	@Inject(method = "method_10754", at = @At("TAIL"))
	private void relaynm$flushClientQueue(CallbackInfo ci) {
		class_2535 self = (class_2535) (Object) this;
		RelayHooks.runtime().drainClient(self, new RelayRuntime.ClientDrainAdapter() {
			@Override
			public void send(Object packet, Object listener) {
				RelayHooks.withClientBypass(() -> self.method_52906((class_2596<?>) packet, (ChannelFutureListener) listener, false));
			}

			@Override
			public void flush() {
				self.method_52915();
			}
		});
	}
}
