// Stand-in for Minecraft's EditBox (stubs/): a one-line text field with a cursor; takes typed
// text, Backspace, Delete, arrows, Home/End, and calls its responder whenever the value changes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean bordered = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public int getCursorPosition() { return cursor; }

    private void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
        changed();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused()) return false;
        int cp = event.codepoint();
        // Only control characters and DEL are refused here; the game's EditBox also refuses the
        // section sign and checks that the box is editable.
        if (cp < 32 || cp == 127) return false;
        insertText(new String(Character.toChars(cp)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) return false;
        // Modifiers are ignored here: there is no selection, no Ctrl word jumps or word deletes,
        // and no Ctrl+A, C, V or X, all of which the game's EditBox handles.
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    int from = value.offsetByCodePoints(cursor, -1);
                    value = value.substring(0, from) + value.substring(cursor);
                    cursor = from;
                    changed();
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    int to = value.offsetByCodePoints(cursor, 1);
                    value = value.substring(0, cursor) + value.substring(to);
                    changed();
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (cursor > 0) cursor = value.offsetByCodePoints(cursor, -1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (cursor < value.length()) cursor = value.offsetByCodePoints(cursor, 1);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> { cursor = 0; return true; }
            case GLFW.GLFW_KEY_END -> { cursor = value.length(); return true; }
            default -> { return false; }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        int first = firstShown();
        int rel = (int) event.x() - textX() + Font.CHAR_WIDTH / 2;
        cursor = first + font.getSplitter().plainIndexAtWidth(value.substring(first), Math.max(0, rel), null);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            gui.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, 0xFFA0A0A0);
            gui.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int first = firstShown();
        String rest = value.substring(first);
        int fit = font.getSplitter().plainIndexAtWidth(rest, innerWidth(), null);
        String shown = rest.substring(0, fit);
        int tx = textX();
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        if (!shown.isEmpty()) gui.text(font, shown, tx, ty, 0xFFE0E0E0, true);
        // The cursor is a steady bar in this stub; the game's blinks every 300 ms and shows as an
        // underscore when it sits at the end of the text.
        if (isFocused()) {
            int cx = tx + font.width(value.substring(first, cursor));
            gui.fill(cx, ty - 1, cx + 1, ty + font.lineHeight, 0xFFD0D0D0);
        }
    }

    /** Index of the first char shown: the text scrolls left so the cursor stays inside the box. */
    private int firstShown() {
        int first = 0;
        while (first < cursor && font.width(value.substring(first, cursor)) > innerWidth()) {
            first = value.offsetByCodePoints(first, 1);
        }
        return first;
    }

    private int innerWidth() { return bordered ? width - 8 : width; }

    private int textX() { return bordered ? getX() + 4 : getX(); }

    private void changed() {
        if (responder != null) responder.accept(value);
    }
}
