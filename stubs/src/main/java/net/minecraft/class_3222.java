// Stand-in for Minecraft's ServerPlayer (runtime name class_3222).
package net.minecraft;

public class class_3222 extends class_1297 {
	public class_3244 field_13987;
	private final class_2561 name;

	public class_3222(String name) {
		this.name = class_2561.method_43470(name);
	}

	public class_2561 method_5477() {
		return this.name;
	}
}
