// Stand-in for Mojang's MapCodec (stubs/): a codec for some named fields of a plain Map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<T> {

    /** Stand-in member: writes this codec's fields of the value into the map. */
    public abstract void encodeInto(T value, Map<String, Object> out);

    /** Stand-in member: reads the value from this codec's fields; IllegalStateException on bad input. */
    public abstract T decodeFrom(Map<String, Object> in);

    public <S> MapCodec<S> xmap(Function<? super T, ? extends S> to, Function<? super S, ? extends T> from) {
        MapCodec<T> self = this;
        return new MapCodec<>() {
            @Override public void encodeInto(S value, Map<String, Object> out) {
                self.encodeInto(from.apply(value), out);
            }
            @Override public S decodeFrom(Map<String, Object> in) {
                return to.apply(self.decodeFrom(in));
            }
        };
    }

    public <O> RecordCodecBuilder<O, T> forGetter(Function<O, T> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }

    public Codec<T> codec() {
        MapCodec<T> self = this;
        return new Codec<>() {
            @Override public Object encodeJava(T value) {
                Map<String, Object> out = new LinkedHashMap<>();
                self.encodeInto(value, out);
                return out;
            }
            @Override @SuppressWarnings("unchecked")
            public T decodeJava(Object plain) {
                if (!(plain instanceof Map)) throw new IllegalStateException("Not a map: " + plain);
                return self.decodeFrom((Map<String, Object>) plain);
            }
        };
    }
}
