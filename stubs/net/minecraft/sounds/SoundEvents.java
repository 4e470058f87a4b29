// Stand-in for Minecraft's SoundEvents (stubs/): only the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL =
            Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("block.note_block.bell")));

    private SoundEvents() {}
}
