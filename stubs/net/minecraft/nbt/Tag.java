// Stand-in for Minecraft's Tag (stubs/): what a CompoundTag or ListTag can hold as a child.
package net.minecraft.nbt;

public interface Tag {
}
