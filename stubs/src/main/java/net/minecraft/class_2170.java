// Stand-in for Minecraft's Commands (runtime name class_2170) and its CommandSelection (class_5364).
package net.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public final class class_2170 {
	private class_2170() {
	}

	public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public enum class_5364 {
		/**
		 * Only INTEGRATED exists here; Minecraft also has ALL and DEDICATED.
		 */
		INTEGRATED
	}
}
