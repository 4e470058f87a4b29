// Stand-in for Minecraft's ResourceKey (stubs/): a typed name; no registries behind it.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final Identifier identifier;

    private ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    /**
     * Minecraft's create also takes a registry key; equality here ignores registries.
     */
    public static <T> ResourceKey<T> create(Identifier identifier) {
        return new ResourceKey<>(identifier);
    }

    public Identifier identifier() { return identifier; }

    @Override public String toString() { return "ResourceKey[" + identifier + "]"; }
    @Override public boolean equals(Object o) { return o instanceof ResourceKey<?> k && identifier.equals(k.identifier); }
    @Override public int hashCode() { return identifier.hashCode(); }
}
