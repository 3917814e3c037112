/*
 * Sets up the server side of the relay channel once: it registers the payload codec for both
 * directions and a receiver that moves each incoming payload onto the server thread and hands it
 * to the common handler. The handler gets the player's field_13987, the string from method_5477, a
 * callback that sends replies back to that player, and a callback that calls method_52396 with a
 * "Malformed Relay payload" text.
 */
package main.relaynm.v1218;

import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.payload.RelayPayloadHandlers;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;

public final class RelayNet1218 {
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

	private RelayNet1218() {
	}

	public static void init() {
		if (!INITIALIZED.compareAndSet(false, true)) {
			return;
		}

		PayloadTypeRegistry.playC2S().register(RelayPayload.TYPE, RelayPayload.STREAM_CODEC);
		PayloadTypeRegistry.playS2C().register(RelayPayload.TYPE, RelayPayload.STREAM_CODEC);

		ServerPlayNetworking.registerGlobalReceiver(
				RelayPayload.TYPE,
				(RelayPayload payload, ServerPlayNetworking.Context context) -> context.server().execute(
						() -> RelayPayloadHandlers.handleServerbound(
								context.player().field_13987,
								payload,
								context.player().method_5477().getString(),
								reply -> ServerPlayNetworking.send(context.player(), reply),
								() -> context.player().field_13987.method_52396(class_2561.method_43470("Malformed Relay payload"))
						)
				)
		);
	}
}
