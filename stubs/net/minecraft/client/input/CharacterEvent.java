// Stand-in for Minecraft's CharacterEvent (stubs/): a typed code point as the screen receives it.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {}
