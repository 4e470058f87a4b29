// Stand-in for Minecraft's CompoundTag (stubs/): a map from names to values (String, Long, byte[], Tag).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putByteArray(String key, byte[] value) { values.put(key, value); }
    public Tag put(String key, Tag value) {
        // Values from putString, putLong or putByteArray aren't Tags here, so replacing one
        // returns null; Minecraft would return the old tag.
        Object old = values.put(key, value);
        return old instanceof Tag t ? t : null;
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return values.get(key) instanceof Long l ? l : fallback;
    }

    public Optional<byte[]> getByteArray(String key) {
        return values.get(key) instanceof byte[] b ? Optional.of(b) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return values.get(key) instanceof ListTag l ? l : new ListTag();
    }

    @Override public String toString() { return values.toString(); }
}
