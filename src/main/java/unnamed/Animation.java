package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Animation {
    public SpriteSheet sheet;
    public FramePart[] parts;

    /**
     * Loads an animation file and binds it to a spritesheet.
     * The file format is: short partCount; then for each part: short id; byte loop step;
     * short subCount; per subentry: short frameRef, two shorts, and a little-endian 16-bit value.
     * @param path Resource path of the animation file.
     * @param owner Spritesheet whose frames the subentries reference.
     * @return This animation, populated from the file.
     * @throws IOException If the file cannot be read.
     */
    public final Animation load(String path, SpriteSheet owner) throws IOException {
        DataInputStream in;
        this.sheet = owner;
        InputStream resource;
        // A missing resource is not an error: parts keeps its previous value, which is null on a
        // fresh instance.
        if ((resource = this.getClass().getResourceAsStream(path)) != null) {
            short partCount = (in = new DataInputStream(resource)).readShort();
            this.parts = new FramePart[partCount];

            for (int p = 0; p < partCount; ++p) {
                FramePart part;
                (part = new FramePart()).id = in.readShort();
                part.loopStep = in.readByte();
                int subCount;
                if ((subCount = in.readShort()) > 0) {
                    // Four shorts per subentry; a count of zero or less leaves steps null.
                    part.steps = new short[subCount << 2];
                    int sub = 0;
                    int offset = 0;

                    while (sub < subCount) {
                        part.steps[offset] = in.readShort();
                        // With an owner, the file's frame ID becomes the sheet's frame index;
                        // without one, the raw ID is kept.
                        if (owner != null) {
                            part.steps[offset] = (short) owner.findFrame(part.steps[offset]);
                        }

                        part.steps[offset + 1] = in.readShort();
                        part.steps[offset + 2] = in.readShort();
                        byte low = in.readByte();
                        byte high = in.readByte();
                        // Little-endian; the mask drops the sign extension of high, so low 0x34
                        // and high 0xFF give 0xFF34.
                        part.steps[offset + 3] = (short) (low & 255 | high << 8 & 0xff00);
                        ++sub;
                        offset += 4;
                    }
                }

                this.parts[p] = part;
            }

            in.close();
        }
        return this;
    }

    /**
     * Releases all part records and detaches the spritesheet reference.
     */
    public final void release() {
        if (this.parts != null) {
            for (int i = this.parts.length - 1; i >= 0; --i) {
                this.parts[i].steps = null;
                this.parts[i] = null;
            }

            this.parts = null;
        }

        this.sheet = null;
    }
}
