// Stand-in for Minecraft's DataFixTypes (stubs/): only the value the mod names; no data fixing.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_RANDOM_SEQUENCES
}
