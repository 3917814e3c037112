/*
 * After each method_18784 of class_3244, drains the server queue for this player's connection. The
 * adapter opens a batch with method_53046 and resends each queued packet through method_52391 in
 * server bypass mode, so the send hook does not queue it again. It then closes the batch with
 * method_53047 and reports method_52405 as the latency and field_45013 as the connection handle.
 */
package main.relaynm.v1218.mixin;

import io.netty.channel.ChannelFutureListener;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.runtime.RelayRuntime;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_3244;
import net.minecraft.class_8609;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin extends class_8609 {
	/**
	 * Extending class_8609 gives this mixin access to that class's field_45013 and methods. The
	 * constructor is there only to satisfy Java, because a mixin class is never instantiated
	 * itself.
	 */
	protected ServerGamePacketListenerImplMixin(MinecraftServer server, class_2535 connection, class_8792 cookie) {
		super(server, connection, cookie);
	}

	@Inject(method = "method_18784", at = @At("TAIL"))
	private void relaynm$drainQueues(CallbackInfo ci) {
		class_3244 self = (class_3244) (Object) this;
		RelayHooks.runtime().drainServer(this.field_45013, new RelayRuntime.ServerDrainAdapter() {
			@Override
			public void beginBatch() {
				ServerGamePacketListenerImplMixin.this.method_53046();
			}

			@Override
			public void send(Object packet, Object listener) {
				RelayHooks.withServerBypass(() -> self.method_52391((class_2596<?>) packet, (ChannelFutureListener) listener));
			}

			@Override
			public void endBatch() {
				ServerGamePacketListenerImplMixin.this.method_53047();
			}

			@Override
			public int latencyMs() {
				return ServerGamePacketListenerImplMixin.this.method_52405();
			}

			@Override
			public Object connectionHandle() {
				return ServerGamePacketListenerImplMixin.this.field_45013;
			}
		});
	}
}
