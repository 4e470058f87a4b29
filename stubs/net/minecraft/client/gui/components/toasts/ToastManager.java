// Stand-in for Minecraft's ToastManager (stubs/): stacks toasts at the top right of the frame.
// When a toast is first drawn it prints `[toast] <title>: <message>` from the texts it drew
// (the first text is the title, the others the message).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private static final int MAX_VISIBLE = 5;

    private final Minecraft minecraft;
    private final ConcurrentLinkedQueue<Toast> queued = new ConcurrentLinkedQueue<>();
    private final List<Shown> visible = new ArrayList<>();

    private static final class Shown {
        final Toast toast;
        final long since = System.currentTimeMillis();
        boolean printed;

        Shown(Toast toast) { this.toast = toast; }
    }

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    /**
     * This is fixed at 1.0, while Minecraft reads it from the notification time option.
     */
    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }

    /** Draws the visible toasts (called once a frame, after the screen). */
    public void extractRenderState(GuiGraphicsExtractor gui) {
        while (visible.size() < MAX_VISIBLE && !queued.isEmpty()) visible.add(new Shown(queued.poll()));
        long now = System.currentTimeMillis();
        int y = 0;
        for (Iterator<Shown> it = visible.iterator(); it.hasNext(); ) {
            Shown s = it.next();
            s.toast.update(this, now - s.since);
            if (s.toast.getWantedVisibility() == Toast.Visibility.HIDE) {
                it.remove();
                continue;
            }
            int x = gui.guiWidth() - s.toast.width();
            int firstText = gui.texts().size();
            gui.translate(x, y);
            s.toast.extractRenderState(gui, minecraft.font, now - s.since);
            gui.translate(-x, -y);
            if (!s.printed) {
                s.printed = true;
                List<GuiGraphicsExtractor.DrawnText> drawn = gui.texts().subList(firstText, gui.texts().size());
                String title = drawn.isEmpty() ? "" : drawn.get(0).text();
                String message = drawn.stream().skip(1).map(GuiGraphicsExtractor.DrawnText::text)
                        .collect(Collectors.joining(" "));
                Minecraft.device("[toast] " + title + ": " + message);
            }
            y += s.toast.height();
        }
    }
}
