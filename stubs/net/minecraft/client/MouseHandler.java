// Stand-in for Minecraft's MouseHandler (stubs/): cursor position in screen pixels and the grab flag.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean grabbed;

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    /** Moves the cursor to screen-pixel coordinates (the console's GUI coordinates times the scale). */
    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public boolean isMouseGrabbed() { return grabbed; }

    public void grabMouse() { grabbed = true; }

    public void releaseMouse() { grabbed = false; }
}
