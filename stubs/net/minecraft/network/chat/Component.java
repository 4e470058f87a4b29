// Stand-in for Minecraft's Component (stubs/): styled text with appended siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * getContents returns String here, ComponentContents in the game.
 */
public interface Component extends Message {

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** This component's own text, without siblings. */
    String getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text: own text then every sibling's. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    MutableComponent withStyle(UnaryOperator<Style> change);

    MutableComponent append(Component sibling);
}
