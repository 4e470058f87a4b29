// Stand-in for Minecraft's TooltipFlag (stubs/): the normal (non-advanced) tooltip.
package net.minecraft.world.item;

public enum TooltipFlag {
    NORMAL
}
