// Stand-in for Minecraft's CustomPacketPayload (runtime name class_8710) and its Type record (class_9154).
package net.minecraft;

public interface class_8710 {
	class_9154<? extends class_8710> method_56479();

	/**
	 * A payload type in the minecraft namespace, as the game's factory makes it.
	 */
	static <T extends class_8710> class_9154<T> method_56483(String path) {
		return new class_9154<>("minecraft:" + path);
	}

	record class_9154<T extends class_8710>(String comp_2242) {
	}
}
