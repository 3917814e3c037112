/*
 * Checks a relay payload before it is used and throws IllegalArgumentException at the first rule
 * it breaks: a null payload, a different protocol version, an invalid opcode, a null body, or a
 * body longer than the configured maximum.
 */
package main.relaynm.common.security;

import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.payload.RelayOpcodes;
import main.relaynm.common.payload.RelayPayload;

public final class PayloadGuard {
	private PayloadGuard() {
	}

	public static void validate(RelayPayload payload, RelayConfig config) {
		if (payload == null) {
			throw new IllegalArgumentException("Relay payload cannot be null");
		}

		// Only the current protocol version is accepted.
		if (payload.version() != RelayPayload.PROTOCOL_VERSION) {
			throw new IllegalArgumentException("Unsupported relay payload version: " + payload.version());
		}

		if (!RelayOpcodes.isValid(payload.opcode())) {
			throw new IllegalArgumentException("Unknown relay opcode: " + payload.opcode());
		}

		// The body is checked for null here so that the length read below cannot fail.
		if (payload.body() == null) {
			throw new IllegalArgumentException("Relay payload body cannot be null");
		}

		if (payload.body().length > config.security().maxRelayPayloadBytes()) {
			throw new IllegalArgumentException("Relay payload too large: " + payload.body().length);
		}
	}
}
