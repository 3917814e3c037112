/*
 * Client side of the relay channel, registered once. Each incoming payload is handled on the
 * client thread: HELLO_ACK and PONG, including those inside an aggregate, update the shared
 * handshake state and the runtime, and then the whole payload goes to the common handler. On join
 * the handshake restarts and a hello with the supported version range is sent. On disconnect the
 * handshake and the connection's runtime state are cleared. At the end of each tick that has a
 * connection, the handshake state decides whether to resend the hello or send a ping.
 */
package main.relaynm.v1218;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.client.RelayClientHandshakeState;
import main.relaynm.common.payload.RelayOpcodes;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.payload.RelayPayloadHandlers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public final class RelayNet1218Client implements ClientModInitializer {
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
	/**
	 * The one handshake state shared by the payload receiver, the connection events and the tick
	 * handler.
	 */
	private static final RelayClientHandshakeState HANDSHAKE = new RelayClientHandshakeState();

	@Override
	public void onInitializeClient() {
		if (!INITIALIZED.compareAndSet(false, true)) {
			return;
		}

		ClientPlayNetworking.registerGlobalReceiver(
				RelayPayload.TYPE,
				(RelayPayload payload, ClientPlayNetworking.Context context) -> context.client().execute(() -> {
					// HELLO_ACK acknowledges the handshake; PONG echoes the ping timestamp. The
					// server sends its acknowledgement inside an aggregate, so aggregates are
					// looked into as well.
					for (RelayPayload part : partsOf(payload)) {
						if (part.opcode() == RelayOpcodes.HELLO_ACK) {
							HANDSHAKE.onAcknowledge();
							// Uses the connection from method_1562, the same argument the RTT and
							// cleanup calls use.
							RelayNmCommon.bootstrap().runtime().markCompressionConfigured(context.client().method_1562());
						} else if (part.opcode() == RelayOpcodes.PONG) {
							try {
								// The ping body carries System.nanoTime() from the moment it was
								// sent, so the difference gives the round trip; e.g. a gap of
								// 35,000,000 ns records 35 ms, and anything under 1 ms is recorded
								// as 1.
								long sentAt = part.bodyAsLong();
								int rttMs = (int) Math.max(1L, (System.nanoTime() - sentAt) / 1_000_000L);
								RelayNmCommon.bootstrap().runtime().recordClientRtt(context.client().method_1562(), rttMs);
							} catch (IllegalArgumentException ignored) {
							}
						}
					}

					// The common handler always gets the payload as received, whether or not it is
					// an aggregate.
					RelayPayloadHandlers.handleClientbound(payload);
				})
		);

		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			HANDSHAKE.onJoin();
			ClientPlayNetworking.send(RelayPayload.hello(RelayNmCommon.bootstrap().supportedVersionRange()));
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			HANDSHAKE.reset();
			RelayNmCommon.bootstrap().runtime().removeStateFor(client.method_1562());
		});

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// HANDSHAKE.tick() is not called while there is no connection.
			if (client.method_1562() == null) {
				return;
			}

			switch (HANDSHAKE.tick()) {
				case SEND_HELLO -> ClientPlayNetworking.send(RelayPayload.hello(RelayNmCommon.bootstrap().supportedVersionRange()));
				case SEND_PING -> ClientPlayNetworking.send(RelayPayload.ping(System.nanoTime()));
				default -> {
				}
			}
		});
	}

	/**
	 * The payloads an aggregate holds, or the payload itself. A malformed aggregate yields none
	 * here; the common handler logs it.
	 */
	private static List<RelayPayload> partsOf(RelayPayload payload) {
		try {
			return payload.unpackAggregateValidated(RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes(), RelayPayload.MAX_AGGREGATE_CHILDREN);
		} catch (IllegalArgumentException malformed) {
			return List.of();
		}
	}
}
