// Stand-in for Fabric's HudElementRegistry (stubs/): HUD elements drawn in registration order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.add(element);
    }

    /** Every registered element, first registered first; the client loop draws them in this order. */
    public static List<HudElement> elements() {
        return ELEMENTS;
    }
}
