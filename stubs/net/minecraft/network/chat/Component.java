// Stand-in for Minecraft's Component (stubs/): styled text with appended siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;
import java.util.function.UnaryOperator;

public interface Component extends Message {

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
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

    /** The whole text as one sequence in this component's style. */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    MutableComponent withStyle(UnaryOperator<Style> change);

    MutableComponent withStyle(ChatFormatting... formats);

    MutableComponent append(Component sibling);

    MutableComponent append(String text);
}
