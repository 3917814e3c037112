// Stand-in for Minecraft's CommandSourceStack (runtime name class_2168): who runs a command and where its feedback goes.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
	private final class_1297 entity;
	private final int permissionLevel;
	private final Consumer<class_2561> feedback;

	public class_2168(class_1297 entity, int permissionLevel, Consumer<class_2561> feedback) {
		this.entity = entity;
		this.permissionLevel = permissionLevel;
		this.feedback = feedback;
	}

	public class_1297 method_9228() {
		return this.entity;
	}

	public boolean method_9259(int level) {
		return this.permissionLevel >= level;
	}

	public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
		// broadcastToOps is ignored; Minecraft also relays the message to operators when it is
		// true.
		this.feedback.accept(message.get());
	}
}
