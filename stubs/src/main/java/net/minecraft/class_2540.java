// Stand-in for Minecraft's FriendlyByteBuf (runtime name class_2540): varints and byte arrays over a Netty ByteBuf.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_2540 {
	private final ByteBuf buf;

	public class_2540(ByteBuf buf) {
		this.buf = buf;
	}

	public int method_10816() {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			byte b = this.buf.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		// Throws IllegalArgumentException here, where the game's own varint reader throws a plain
		// RuntimeException with this message.
		throw new IllegalArgumentException("VarInt too big");
	}

	public class_2540 method_10804(int value) {
		while ((value & ~0x7F) != 0) {
			this.buf.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		this.buf.writeByte(value);
		return this;
	}

	public class_2540 method_52979(byte[] target) {
		this.buf.readBytes(target);
		return this;
	}

	public class_2540 method_52983(byte[] source) {
		this.buf.writeBytes(source);
		return this;
	}

	public class_2540 method_52974(long value) {
		this.buf.writeLong(value);
		return this;
	}

	public class_2540 method_52952(int index, byte[] target) {
		this.buf.getBytes(index, target);
		return this;
	}

	public long readLong() {
		return this.buf.readLong();
	}

	public int readableBytes() {
		return this.buf.readableBytes();
	}

	public boolean isReadable() {
		return this.buf.isReadable();
	}
}
