/*
 * Loads a bitmap font from a resource holding one atlas image and a table of six-byte glyph
 * records. It draws each character by clipping to that glyph's rectangle and drawing the whole
 * atlas shifted so the glyph lands at the pen position. The constructor fills data, charIndex and
 * lineHeight, which every measuring and drawing method reads; release drops them, so no other
 * method may be called after it. Characters are looked up by their low byte, and the two accent
 * characters take no width and are laid over the following glyph by drawString.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ================================================================
//  GlyphFont — bitmap font loaded from a resource file
// ================================================================
public final class GlyphFont {
    private Image image;
    // six bytes per glyph: source x, source y, width, height, y offset, advance
    public  byte[]  data;
    /**
     * Maps a character's low byte to the offset of its record in data, or -1 when the font has no
     * glyph for it; a code listed twice keeps its last record.
     */
    public  short[] charIndex;
    public  int lineHeight;

    public GlyphFont(String resourcePath) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            // The first byte is skipped; a 4-byte image length, the image bytes and a count byte
            // follow.
            in.readByte();
            int imgSize = in.readInt();
            byte[] imgData = new byte[imgSize];
            GameLoop.readFully(in, imgData, 0, imgSize);
            image = Image.createImage(imgData, 0, imgSize);

            // The count byte holds entries minus one, so 0 means one glyph and 255 means 256.
            int entryCount = (in.readByte() & 0xFF) + 1;
            data = new byte[6 * entryCount];
            charIndex = new short[256];
            for (int i = 0; i < 256; i++) charIndex[i] = -1;

            lineHeight = 0;
            for (int i = 0; i < entryCount; i++) {
                int base = i * 6;
                int ch = in.readByte() & 0xFF;
                data[base]     = in.readByte();
                data[base + 1] = in.readByte();
                data[base + 2] = in.readByte();
                data[base + 3] = in.readByte();
                // lineHeight ends up as the largest height byte, which callers use as the line
                // pitch. Bytes are signed, so heights above 127 read as negative and never win.
                if (data[base + 3] > lineHeight) {
                    lineHeight = data[base + 3];
                }
                data[base + 4] = in.readByte();
                data[base + 5] = in.readByte();
                charIndex[ch] = (short)base;
            }
            in.close();
        } catch (Exception e) {
            // Load errors are ignored
        }
    }

    public final void release() {
        image = null;
        data = null;
        charIndex = null;
    }

    public final int charWidth(char c) {
        // Accents report zero width so they never move the pen; characters above 255 alias onto
        // their low byte.
        if (c == '´' || c == '¨') return 0;
        short idx = charIndex[c & 0xFF];
        return idx != -1 ? data[idx + 5] : 0;
    }

    private int heightAdvance(char c) {
        // The argument is unused: this always returns the height byte of 'H', or 0 if the font
        // lacks it.
        short idx = charIndex[72]; // 'H'
        return idx != -1 ? data[idx + 3] : 0;
    }

    public final int stringWidth(String s) {
        int width = 0;
        int pos = 0;
        int rem = s.length();
        while (rem != 0) {
            int ch = s.charAt(pos) & 0xFF;
            if (ch != '´' && ch != '¨') {
                short idx = charIndex[ch];
                if (idx != -1) {
                    // Every character but the last adds its advance, while the last adds its
                    // visible width; e.g. "AB" with A advancing 6 and B 5 pixels wide measures 11.
                    width += (rem > 1) ? data[idx + 5] : data[idx + 2];
                }
            }
            pos++;
            rem--;
        }
        return width;
    }

    public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        if ((anchor & 0xF) != 0) {
            // The low nibble scales half the width: 0 keeps x as the left edge, 1 centres on x, 2
            // puts the right edge at x.
            x -= (charWidth(ch) >> 1) * (anchor & 0xF);
        }
        if ((anchor & 0xF0) != 0) {
            if ((anchor & 0x40) == 0) {
                // Each step of the high nibble lifts y by half of lineHeight, so 0x10 centres and
                // 0x20 makes y the bottom; with lineHeight 12, anchor 0x20 lifts y by 12.
                y -= (lineHeight >> 1) * (anchor >> 4 & 0xF);
            } else {
                y -= heightAdvance('H') - 1;
            }
        }
        short idx = charIndex[ch & 0xFF];
        if (idx != -1) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            // clipRect intersects with the current clip, so the old clip is saved first and
            // restored afterwards, leaving the caller's clip as it was.
            g.clipRect(
                x,
                y + data[idx + 4],
                data[idx + 2],
                data[idx + 3]
            );
            // Shifting the atlas by the glyph's source corner puts only that glyph inside the
            // clip; source x is read unsigned, 0 to 255.
            g.drawImage(
                image,
                x - (data[idx] & 0xFF),
                y + data[idx + 4] - data[idx + 1],
                0
            );
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        short accentIdx = -1;

        // Horizontal alignment
        if ((anchor & 0xF) != 0) {
            x -= (stringWidth(s) >> 1) * (anchor & 0xF);
        }
        // Vertical alignment
        if ((anchor & 0xF0) != 0) {
            if ((anchor & 0x40) == 0) {
                y -= (lineHeight >> 1) * (anchor >> 4 & 0xF);
            } else {
                y -= heightAdvance('H') - 1;
            }
        }

        // The caller's clip is saved once and restored before every clipRect, since clipRect would
        // otherwise intersect with the previous glyph's rectangle.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int pos = 0;
        int rem = s.length();
        while (rem != 0) {
            char ch = s.charAt(pos);
            if (ch == '´' || ch == '¨') {
                // accent is drawn over the following glyph
                accentIdx = charIndex[ch];
            } else {
                short idx = charIndex[ch & 0xFF];
                if (idx != -1) {
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clipRect(
                        x,
                        y + data[idx + 4],
                        data[idx + 2],
                        data[idx + 3]
                    );
                    g.drawImage(
                        image,
                        x - (data[idx] & 0xFF),
                        y + data[idx + 4] - data[idx + 1],
                        0
                    );
                    if (accentIdx != -1) {
                        // The accent is right-aligned on the base glyph's advance, and its y uses
                        // only the accent's own y offset.
                        int tx = x + data[idx + 5] - data[accentIdx + 5];
                        int ty = y + data[accentIdx + 4];
                        g.setClip(clipX, clipY, clipW, clipH);
                        g.clipRect(
                            tx,
                            ty,
                            data[accentIdx + 2],
                            data[accentIdx + 3]
                        );
                        g.drawImage(
                            image,
                            tx - (data[accentIdx] & 0xFF),
                            ty - data[accentIdx + 1],
                            0
                        );
                        accentIdx = -1;
                    }
                    x += data[idx + 5];
                }
            }
            pos++;
            rem--;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

}
