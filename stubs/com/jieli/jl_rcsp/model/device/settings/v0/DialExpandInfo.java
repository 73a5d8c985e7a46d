// Stand-in for DialExpandInfo of the JieLi RCSP SDK (a device SDK that no registry serves): the dial
// screen's size and shape (SHAPE_CIRCLE, or else a rectangle with corner radius) and the colour around it.
package com.jieli.jl_rcsp.model.device.settings.v0;

public class DialExpandInfo {
    public static final int SHAPE_CIRCLE = 1;

    private final int width;
    private final int height;
    private final int shape;
    private final int radius;
    private final int color;

    public DialExpandInfo(int width, int height, int shape, int radius, int color) {
        this.width = width;
        this.height = height;
        this.shape = shape;
        this.radius = radius;
        this.color = color;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getShape() { return shape; }

    public int getRadius() { return radius; }

    public int getColor() { return color; }
}
