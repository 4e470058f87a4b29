// Stand-in for Minecraft's DeltaTracker (stubs/): handed to HUD elements; the mod reads nothing from it.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};
}
