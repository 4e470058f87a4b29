// Stand-in for Minecraft's ItemStack (stubs/): an item and a count; no components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class ItemStack {
    private static final Item AIR = new Item(Identifier.withDefaultNamespace("air"));
    public static final ItemStack EMPTY = new ItemStack(AIR, 0);

    /** VarInt count; when above 0, the item id as a string. A count of 0 is the empty stack. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    buf.writeVarInt(0);
                } else {
                    buf.writeVarInt(stack.count);
                    // Minecraft writes the item's registry number and its component changes
                    // instead of the id string.
                    buf.writeUtf(stack.item.id().toString());
                }
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                return new ItemStack(new Item(Identifier.parse(buf.readUtf())), count);
            });

    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return count <= 0 || item.equals(AIR); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public Item getItem() { return isEmpty() ? AIR : item; }

    /** The id's path in words: "diamond_sword" -> "Diamond Sword". */
    public Component getHoverName() {
        // Minecraft uses the item's translated or custom name; this builds one from the id's path.
        String path = getItem().id().getPath();
        StringBuilder out = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(out.toString());
    }

    /** Just the hover name: the stand-in items carry no other data. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        return lines;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
