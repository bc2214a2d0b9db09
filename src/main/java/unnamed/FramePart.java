package unnamed;

public final class FramePart {
    public short partId;
    public byte flags;
    /**
     * Four shorts per subentry; null when the subentry count is zero or less.
     */
    public short[] coords;
}
