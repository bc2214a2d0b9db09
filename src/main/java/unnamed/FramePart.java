/*
 * Holds one part loaded by Animation.load; steps packs four shorts per subentry.
 */
package unnamed;

public final class FramePart {
    public short id;
    public byte loopStep;
    public short[] steps;
}
