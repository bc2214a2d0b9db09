/*
 * Mutable record of one sprite's state. GameScreen re-shows a slot's parts whenever its kind is
 * not 2, and waits for bit 4 of flags.
 */
package unnamed;

public final class Sprite {
    public byte kind;
    public SpriteSheet sheet;
    public int x;
    public int y;
    public int velocityX;
    public int velocityY;
    public short frame;
    public byte flags;
    public FramePart part;
    public byte step;
    public byte offsetX;
    public byte offsetY;
    public byte ticks;
    public byte mode;
    public short extra;
    public byte tickScale;
}
