// Stand-in for Minecraft's RegistryAccess (stubs/): no registries; one shared empty instance.
package net.minecraft.core;

public class RegistryAccess {
    public static final RegistryAccess EMPTY = new RegistryAccess();
}
