package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Field holder. MenuScreen reads frames[0] as inclusive x0, y0, x1, y1 corners.
 */
public final class FrameData {
    public short frameX;
    public short frameY;
    public short frameWidth;
    public short frameHeight;
    public short duration;
    public Image image;
    public short anchorX;
    public short anchorY;
    public short[][] frames;
}
