// Stand-in for Minecraft's CommandBuildContext (stubs/): handed to command registration; the
// stand-in's arguments need nothing from it.
package net.minecraft.commands;

public final class CommandBuildContext {
}
