// Stand-in for Minecraft's Entity (runtime name class_1297).
package net.minecraft;

public abstract class class_1297 {
}
