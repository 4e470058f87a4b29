// Stand-in for Minecraft's MutableComponent (stubs/): a literal text whose style and siblings change in place.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override public String getContents() { return text; }
    @Override public Style getStyle() { return style; }
    /**
     * Read-only here; Minecraft's getSiblings returns the component's own mutable list.
     */
    @Override public List<Component> getSiblings() { return Collections.unmodifiableList(siblings); }

    @Override
    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override public String toString() { return getString(); }
}
