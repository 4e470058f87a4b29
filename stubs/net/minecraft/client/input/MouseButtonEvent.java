// Stand-in for Minecraft's MouseButtonEvent (stubs/): a button press or release at GUI-scaled x, y.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
}
