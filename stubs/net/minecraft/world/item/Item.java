// Stand-in for Minecraft's Item (stubs/): an item is just its id (no registry); equal ids are the same item.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class Item {
    private final Identifier id;

    public Item(Identifier id) {
        this.id = id;
    }

    /** Stand-in member: the item's id, e.g. minecraft:diamond_sword. */
    public Identifier id() { return id; }

    @Override public boolean equals(Object o) { return o instanceof Item other && id.equals(other.id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return id.toString(); }

    /** Where a tooltip is shown. */
    public record TooltipContext(Level level) {
        public static TooltipContext of(Level level) {
            return new TooltipContext(level);
        }
    }
}
