package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A frame of a SpriteSheet. MenuScreen reads layers[0] as inclusive x0, y0, x1, y1 corners.
 */
public final class FrameData {
    public short id;
    public short width;
    public short height;
    public short pivotX;
    public short pivotY;
    public Image image;
    public short sourceX;
    public short sourceY;
    public short[][] layers;
}
