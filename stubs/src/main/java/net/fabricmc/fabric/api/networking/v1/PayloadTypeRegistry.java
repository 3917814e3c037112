// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each custom payload type, one registry a direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
	private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
	private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();
	private final Map<class_8710.class_9154<?>, class_9139<? super ByteBuf, ?>> codecs = new ConcurrentHashMap<>();

	private PayloadTypeRegistry() {
	}

	/**
	 * Only the play registries exist here, whereas Fabric also has configurationC2S and
	 * configurationS2C.
	 */
	public static PayloadTypeRegistry playC2S() {
		return C2S;
	}

	public static PayloadTypeRegistry playS2C() {
		return S2C;
	}

	public <T extends class_8710> class_8710.class_9154<T> register(class_8710.class_9154<T> id, class_9139<? super ByteBuf, T> codec) {
		if (this.codecs.putIfAbsent(id, codec) != null) {
			throw new IllegalArgumentException("Packet type " + id.comp_2242() + " is already registered");
		}
		return id;
	}

	/**
	 * What arrives on the other side: a registered payload is encoded to bytes and decoded again;
	 * one of an unknown type crosses as it is.
	 */
	@SuppressWarnings("unchecked")
	public class_8710 transmit(class_8710 payload) {
		class_9139<ByteBuf, class_8710> codec = (class_9139<ByteBuf, class_8710>) this.codecs.get(payload.method_56479());
		if (codec == null) {
			return payload;
		}
		ByteBuf wire = Unpooled.buffer();
		try {
			codec.encode(wire, payload);
			return codec.decode(wire);
		} finally {
			wire.release();
		}
	}
}
