// Stand-in for Mojang's Codec (stubs/): encodes to plain Java values and decodes back.
// Plain values: Map<String,Object> (LinkedHashMap), List<Object>, Boolean, Integer, Long, String, byte[].
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<T> {

    /** Stand-in member: the value as a plain Java value. */
    Object encodeJava(T value);

    /** Stand-in member: the value back from its plain form; IllegalStateException on bad input. */
    T decodeJava(Object plain);

    Codec<Boolean> BOOL = simple(b -> b, p -> cast(p, Boolean.class, "boolean"));
    /**
     * A byte is written as an Integer here, while DataFixerUpper's codec asks its ops for a byte
     * value.
     */
    Codec<Byte> BYTE = simple(b -> (int) b, p -> cast(p, Number.class, "number").byteValue());
    Codec<Integer> INT = simple(i -> i, p -> cast(p, Number.class, "number").intValue());
    Codec<Long> LONG = simple(l -> l, p -> cast(p, Number.class, "number").longValue());
    Codec<String> STRING = simple(s -> s, p -> cast(p, String.class, "string"));
    Codec<ByteBuffer> BYTE_BUFFER = simple(bb -> {
        byte[] a = new byte[bb.remaining()];
        bb.duplicate().get(a);
        return a;
    }, p -> ByteBuffer.wrap(cast(p, byte[].class, "byte array").clone()));

    static <E> Codec<List<E>> list(Codec<E> element) {
        return simple(list -> {
            List<Object> out = new ArrayList<>();
            for (E e : list) out.add(element.encodeJava(e));
            return out;
        }, p -> {
            List<E> out = new ArrayList<>();
            for (Object o : (List<?>) cast(p, List.class, "list")) out.add(element.decodeJava(o));
            return Collections.unmodifiableList(out);
        });
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return simple(map -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<K, V> e : map.entrySet()) {
                Object key = keyCodec.encodeJava(e.getKey());
                if (!(key instanceof String s)) throw new IllegalStateException("Map key is not a string: " + key);
                out.put(s, valueCodec.encodeJava(e.getValue()));
            }
            return out;
        }, p -> {
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) cast(p, Map.class, "map")).entrySet()) {
                out.put(keyCodec.decodeJava(cast(e.getKey(), String.class, "string key")),
                        valueCodec.decodeJava(e.getValue()));
            }
            return Collections.unmodifiableMap(out);
        });
    }

    default <S> Codec<S> xmap(Function<? super T, ? extends S> to, Function<? super S, ? extends T> from) {
        Codec<T> self = this;
        return simple(s -> self.encodeJava(from.apply(s)), p -> to.apply(self.decodeJava(p)));
    }

    default MapCodec<T> fieldOf(String name) {
        Codec<T> self = this;
        return new MapCodec<>() {
            @Override public void encodeInto(T value, Map<String, Object> out) {
                out.put(name, self.encodeJava(value));
            }
            @Override public T decodeFrom(Map<String, Object> in) {
                if (!in.containsKey(name)) throw new IllegalStateException("No key " + name);
                return self.decodeJava(in.get(name));
            }
        };
    }

    default MapCodec<Optional<T>> optionalFieldOf(String name) {
        Codec<T> self = this;
        return new MapCodec<>() {
            @Override public void encodeInto(Optional<T> value, Map<String, Object> out) {
                value.ifPresent(v -> out.put(name, self.encodeJava(v)));
            }
            @Override public Optional<T> decodeFrom(Map<String, Object> in) {
                return in.containsKey(name) ? Optional.of(self.decodeJava(in.get(name))) : Optional.empty();
            }
        };
    }

    /**
     * Null input and every bad input throw IllegalStateException here, whereas DataFixerUpper
     * codecs report failures as an error DataResult instead of throwing.
     */
    private static <T> Codec<T> simple(Function<T, Object> encode, Function<Object, T> decode) {
        return new Codec<>() {
            @Override public Object encodeJava(T value) {
                if (value == null) throw new IllegalStateException("Cannot encode null");
                return encode.apply(value);
            }
            @Override public T decodeJava(Object plain) {
                if (plain == null) throw new IllegalStateException("Cannot decode null");
                return decode.apply(plain);
            }
        };
    }

    private static <P> P cast(Object plain, Class<P> type, String what) {
        if (!type.isInstance(plain)) throw new IllegalStateException("Not a " + what + ": " + plain);
        return type.cast(plain);
    }
}
