// Stand-in for Minecraft's SavedData (stubs/): world data with a dirty flag; the storage saves dirty ones.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private volatile boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
