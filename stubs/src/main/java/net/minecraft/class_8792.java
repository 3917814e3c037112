// Stand-in for Minecraft's CommonListenerCookie (runtime name class_8792): what a listener carries over from login.
package net.minecraft;

public record class_8792(String name) {
}
