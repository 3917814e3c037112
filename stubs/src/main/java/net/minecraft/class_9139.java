// Stand-in for Minecraft's StreamCodec (runtime name class_9139): reads and writes one value on a buffer.
package net.minecraft;

public interface class_9139<B, V> {
	V decode(B buf);

	void encode(B buf, V value);
}
