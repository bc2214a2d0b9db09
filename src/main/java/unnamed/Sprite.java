package unnamed;

public final class Sprite {
    /**
     * GameScreen refills a slot whenever its kind is not 2.
     */
    public byte kind;
    public SpriteSheet sheet;
    public int x;
    public int y;
    public int width;
    public int height;
    public short tag;
    public byte visible;
    public FramePart part;
    public byte anchorX;
    public byte anchorY;
    public byte flipX;
    public byte flipY;
    public byte layer;
    public short extra;
    public byte alpha;
}
