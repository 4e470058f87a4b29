// Stand-in for Fabric's AttachmentType (stubs/): an id, an optional initializer and, for
// persistent types, the codec the value is saved with.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class AttachmentType<A> {
    private final Identifier identifier;
    private final Codec<A> persistenceCodec;
    private final Supplier<A> initializer;

    AttachmentType(Identifier identifier, Codec<A> persistenceCodec, Supplier<A> initializer) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
        this.initializer = initializer;
    }

    public Identifier identifier() { return identifier; }

    /** Null for a type that lives only in memory. */
    public Codec<A> persistenceCodec() { return persistenceCodec; }

    public boolean isPersistent() { return persistenceCodec != null; }

    /** Null when the type has none. */
    public Supplier<A> initializer() { return initializer; }

    @Override public String toString() { return "AttachmentType[" + identifier + "]"; }
}
