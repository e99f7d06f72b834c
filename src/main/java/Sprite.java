import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite, or a bitmap font, read from one chunk of a .dd pack.
 *
 * Chunk format, numbers little endian:
 *   u8 P palettes, u8 C colours each, then P*C colours as u32 ARGB (alpha 0 is transparent)
 *   u8 I images, each: u16 height, then per row u8 R and R runs (u8 length, u8 colour)
 *   u16 M modules, each a rectangle of an image: u8 image, u16 x, u16 y, u8 width, u8 height
 *   u16 F frames, each: u8 part count, then per part u8 module, s8 x offset, s8 y offset, u8 flags
 *     (no flag is defined)
 *   u8 A animations, each: u8 step count, then per step u8 frame, u8 ticks (0 holds the step)
 *
 * A font's frame 0 has one part per glyph, as charMap orders them; part 0 is the space and its
 * x offset is the gap after every glyph. Texts are bytes that end at byte 125 or at their end;
 * byte 10 starts a new line and byte 124 places an icon in drawTextIcons.
 */
final class Sprite {

    // text byte -> glyph part of a font's frame 0: bytes 32 to 126 in order, any other a space
    static byte[] charMap = new byte[256];
    // the menu row height that GameCanvas.drawMenu sets and reads
    static int lineHeight;
    // the width of the widest line of the text last given to setText
    static int textWidth;

    int[][] palettes;
    // [image][row]: the runs of each image, pairs of length and colour; build() frees them
    short[][][] frameCommands;
    // [palette][module]: the images ready to draw
    Image[][] frameImages;
    // per module: its image, its rectangle there, and its width again as a byte for fonts
    short[] frameRefs;
    short[] frameX;
    short[] frameY;
    short[] frameWidths;
    short[] frameHeights;
    byte[] glyphs;
    // per frame: its first part, one entry more for the end; per frame and part: its module
    short[] frameTable;
    short[][] frameIndices;
    // per part: its offset and flags
    short[] frameDx;
    short[] frameDy;
    byte[] frameFlags;
    // frame 0's parts, four bytes each: module, x offset, y offset, flags
    byte[] spacing;
    // per animation its first step; per step its frame and its ticks
    short[] anims;
    short[] frameSeq;
    int palette;
    int fontSize;

    static {
        // Bytes 32 to 126 map to parts 0 to 94, so 'A' (65) maps to part 33. Every other byte
        // keeps the default 0, which is the space.
        for (int c = 32; c < 127; c++) {
            charMap[c] = (byte) (c - 32);
        }
    }

    void load(byte[] data, int offset) {
        int pos = offset;
        int count = data[pos++] & 0xff;
        int colours = data[pos++] & 0xff;
        palettes = new int[count][colours];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < colours; c++) {
                // Two little-endian halves make the u32 ARGB value.
                palettes[p][c] = readShort(data, pos) | readShort(data, pos + 2) << 16;
                pos += 4;
            }
        }
        frameCommands = new short[data[pos++] & 0xff][][];
        for (int i = 0; i < frameCommands.length; i++) {
            frameCommands[i] = new short[readShort(data, pos)][];
            pos += 2;
            for (int row = 0; row < frameCommands[i].length; row++) {
                short[] runs = new short[(data[pos++] & 0xff) * 2];
                for (int k = 0; k < runs.length; k++) {
                    runs[k] = (short) (data[pos++] & 0xff);
                }
                frameCommands[i][row] = runs;
            }
        }
        count = readShort(data, pos);
        pos += 2;
        frameRefs = new short[count];
        frameX = new short[count];
        frameY = new short[count];
        frameWidths = new short[count];
        frameHeights = new short[count];
        glyphs = new byte[count];
        frameImages = new Image[palettes.length][count];
        for (int m = 0; m < count; m++) {
            frameRefs[m] = (short) (data[pos] & 0xff);
            frameX[m] = (short) readShort(data, pos + 1);
            frameY[m] = (short) readShort(data, pos + 3);
            // Kept signed; every reader masks it with 0xff.
            glyphs[m] = data[pos + 5];
            frameWidths[m] = (short) (data[pos + 5] & 0xff);
            frameHeights[m] = (short) (data[pos + 6] & 0xff);
            pos += 7;
        }
        count = readShort(data, pos);
        pos += 2;
        // One extra entry, so frameTable[f + 1] bounds frame f, the last included. Frames of 2 and
        // 3 parts give 0, 2, 5.
        frameTable = new short[count + 1];
        frameIndices = new short[count][];
        // The first pass only counts parts, skipping 4 bytes each, so the part arrays can be sized
        // before the second pass fills them.
        int parts = 0;
        int start = pos;
        for (int f = 0; f < count; f++) {
            frameTable[f] = (short) parts;
            frameIndices[f] = new short[data[pos] & 0xff];
            parts += frameIndices[f].length;
            pos += 1 + frameIndices[f].length * 4;
        }
        frameTable[count] = (short) parts;
        frameDx = new short[parts];
        frameDy = new short[parts];
        frameFlags = new byte[parts];
        // spacing[1] is part 0's x offset, which is the glyph gap. With no frames, spacing is
        // empty.
        spacing = new byte[count > 0 ? frameIndices[0].length * 4 : 0];
        System.arraycopy(data, start + 1, spacing, 0, spacing.length);
        pos = start;
        for (int f = 0; f < count; f++) {
            pos++;
            for (int k = 0; k < frameIndices[f].length; k++) {
                frameIndices[f][k] = (short) (data[pos++] & 0xff);
                // Sign-extended, so offsets run from -128 to 127.
                frameDx[frameTable[f] + k] = data[pos++];
                frameDy[frameTable[f] + k] = data[pos++];
                frameFlags[frameTable[f] + k] = data[pos++];
            }
        }
        // Animations use the same two passes: the steps are counted first, then frameSeq is
        // filled.
        anims = new short[data[pos++] & 0xff];
        int steps = 0;
        start = pos;
        for (int a = 0; a < anims.length; a++) {
            anims[a] = (short) steps;
            steps += data[pos] & 0xff;
            pos += 1 + (data[pos] & 0xff) * 2;
        }
        frameSeq = new short[steps * 2];
        pos = start;
        int s = 0;
        for (int a = 0; a < anims.length; a++) {
            int n = data[pos++] & 0xff;
            for (int k = 0; k < n * 2; k++) {
                frameSeq[s++] = (short) (data[pos++] & 0xff);
            }
        }
    }

    private static int readShort(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
    }

    /**
     * Makes the images of modules first to last (-1: through the last) in a palette ready to
     * draw. The last argument is unused; the callers pass -1.
     */
    void addLayer(int pal, int first, int last, int unused) {
        // Any negative last value reaches through the last module.
        if (last < 0) {
            last = frameX.length - 1;
        }
        for (int m = first; m <= last; m++) {
            image(pal, m);
        }
    }

    /**
     * Drops the ready images of modules first to last (-1: through the last) in a palette.
     */
    void clearBounds(int pal, int first, int last, int unused) {
        if (last < 0) {
            last = frameX.length - 1;
        }
        for (int m = first; m <= last; m++) {
            // image() can make a dropped image again only until build() is called.
            frameImages[pal][m] = null;
        }
    }

    /**
     * Frees the image runs; modules whose images are not ready no longer draw.
     */
    void build() {
        // Images made before this call stay, and every other module then returns null from
        // image().
        frameCommands = null;
    }

    void setPalette(int pal) {
        palette = pal;
    }

    private Image image(int pal, int m) {
        // Made once per palette and module, then cached.
        if (frameImages[pal][m] == null && frameCommands != null) {
            int w = frameWidths[m];
            int h = frameHeights[m];
            int[] rgb = new int[w * h];
            for (int row = 0; row < h; row++) {
                // Runs are walked from x = 0. Only the columns inside the module are kept, and
                // pixels the runs do not reach stay 0, which is transparent.
                short[] runs = frameCommands[frameRefs[m]][frameY[m] + row];
                int x = 0;
                for (int k = 0; k < runs.length; k += 2) {
                    for (int n = 0; n < runs[k]; n++, x++) {
                        if (x >= frameX[m] && x < frameX[m] + w) {
                            rgb[row * w + x - frameX[m]] = palettes[pal][runs[k + 1]];
                        }
                    }
                }
            }
            frameImages[pal][m] = Image.createRGBImage(rgb, w, h, true);
        }
        return frameImages[pal][m];
    }

    /**
     * Draws part `part` of frame `frame` with its top left corner at its offset from (x, y).
     * No flag is defined; the callers pass 0.
     */
    void drawLayer(Graphics g, int frame, int part, int x, int y, int flags) {
        int p = frameTable[frame] + part;
        Image img = image(palette, frameIndices[frame][part]);
        // Null after build() for an image never made, so the part is skipped.
        if (img != null) {
            g.drawImage(img, x + frameDx[p], y + frameDy[p], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws every part of a frame, with (hx, hy) as the point of the frame placed at (x, y).
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        for (int part = 0; part < frameIndices[frame].length; part++) {
            drawLayer(g, frame, part, x - hx, y - hy, flags);
        }
    }

    /**
     * Draws the frame of step `step` of animation `anim`.
     */
    void drawFrame(Graphics g, int anim, int step, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, frameSeq[(anims[anim] + step) * 2], x, y, flags, hx, hy);
    }

    /**
     * Draws the frames of every step of an animation at once.
     */
    void drawAnim(Graphics g, int anim, int x, int y, int flags) {
        for (int step = 0; step < frameCount(anim); step++) {
            drawFrame(g, anim, step, x, y, flags, 0, 0);
        }
    }

    int frameCount(int anim) {
        // The last animation runs to the end of frameSeq. With anims {0, 3} and a frameSeq of
        // length 10, the animations have 3 and 2 steps.
        return (anim + 1 < anims.length ? anims[anim + 1] : frameSeq.length / 2) - anims[anim];
    }

    int frameDelay(int anim, int step) {
        return frameSeq[(anims[anim] + step) * 2 + 1];
    }

    int offsetX(int frame, int part) {
        return frameDx[frameTable[frame] + part];
    }

    int offsetY(int frame, int part) {
        return frameDy[frameTable[frame] + part];
    }

    int frameWidth(int frame) {
        return extent(frame, frameDx, frameWidths);
    }

    int frameHeight(int frame) {
        return extent(frame, frameDy, frameHeights);
    }

    /** The span of a frame's parts along one axis, from their offsets and module sizes. */
    private int extent(int frame, short[] offsets, short[] sizes) {
        int low = 0;
        int high = 0;
        for (int p = frameTable[frame]; p < frameTable[frame + 1]; p++) {
            int end = offsets[p] + sizes[frameIndices[frame][p - frameTable[frame]]];
            // low starts at the first part's offset while high starts at 0. Parts at dx -4 with
            // width 10 and at dx 8 with width 6 give 14 - -4 = 18. An empty frame gives 0.
            low = p == frameTable[frame] || offsets[p] < low ? offsets[p] : low;
            high = end > high ? end : high;
        }
        return high - low;
    }

    void setFontSize(int size) {
        fontSize = size;
    }

    int getFontSize() {
        return fontSize;
    }

    /**
     * Width of text line `line`, or of the widest line with -1. An icon of iconSprite at each
     * '|' takes its frame's width when icons are given.
     */
    private int width(byte[] text, int line, Sprite iconSprite, int[] icons) {
        int widest = 0;
        int w = 0;
        int n = 0;
        int icon = 0;
        for (int i = 0; i <= text.length; i++) {
            // The end of the array acts as byte 125.
            int c = i < text.length ? text[i] & 0xff : 125;
            if (c == 10 || c == 125) {
                // Returns on reaching the asked line. A line past the last gives 0, and -1 gives
                // the widest.
                if (line == n) {
                    return w;
                }
                widest = w > widest ? w : widest;
                w = 0;
                n++;
                if (c == 125) {
                    break;
                }
            } else if (c == 124 && iconSprite != null) {
                // Each '|' uses the next entry of icons, in text order.
                w += iconSprite.frameWidth(icons[icon++]) + spacing[1];
            } else if (c == 32) {
                // glyphs[0] is module 0, which in a font is the space's module.
                w += (glyphs[0] & 0xff) + spacing[1];
            } else {
                int part = charMap[c] << 2;
                // The advance is the module width less the part's x offset plus the gap. Width 6,
                // offset 1 and gap 1 advance 6.
                w += (glyphs[spacing[part] & 0xff] & 0xff) - spacing[part + 1] + spacing[1];
            }
        }
        return line < 0 ? widest : 0;
    }

    int measureText(byte[] text, int line) {
        return width(text, line, null, null);
    }

    int textHeight(byte[] text) {
        int lines = 1;
        for (int i = 0; i < text.length && text[i] != 125; i++) {
            if (text[i] == 10) {
                lines++;
            }
        }
        // fontSize is the gap between lines. For 3 lines of height 12 with fontSize 2 the height
        // is 40.
        return lines * frameHeight(0) + (lines - 1) * fontSize;
    }

    void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        drawTextIcons(g, text, x, y, anchor, null, null);
    }

    /**
     * Draws text with the Graphics anchor, each line placed on its own: the first line at (x, y),
     * each next one a line lower. Frame icons[k] of iconSprite stands at the k-th '|'.
     */
    void drawTextIcons(Graphics g, byte[] text, int x, int y, int anchor, Sprite iconSprite, int[] icons) {
        int height = frameHeight(0);
        // Vertical anchors move by one line height, not by the height of the whole text.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        int line = 0;
        int icon = 0;
        int px = 0;
        boolean lineStart = true;
        for (int i = 0; i < text.length && text[i] != 125; i++) {
            int c = text[i] & 0xff;
            if (lineStart) {
                // Each line is measured again at its first byte, so centring and right alignment
                // apply line by line.
                int w = width(text, line, iconSprite, icons);
                px = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
                lineStart = false;
            }
            if (c == 10) {
                y += height + fontSize;
                line++;
                lineStart = true;
            } else if (c == 124 && iconSprite != null) {
                iconSprite.drawFrame(g, icons[icon], px, y, 0, 0, 0);
                px += iconSprite.frameWidth(icons[icon++]) + spacing[1];
            } else if (c == 32) {
                px += (glyphs[0] & 0xff) + spacing[1];
            } else {
                int part = charMap[c];
                // drawLayer adds the part's own offset, and the advance below takes it off again.
                drawLayer(g, 0, part, px, y, 0);
                px += (glyphs[spacing[part << 2] & 0xff] & 0xff) - spacing[(part << 2) + 1] + spacing[1];
            }
        }
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        // Uses the platform's default encoding. Only bytes 32 to 126 have glyphs of their own.
        drawText(g, text.getBytes(), x, y, anchor);
    }

    /** The height of a text, as drawPromoText sizes the box behind it. */
    int measureString(String text) {
        return textHeight(text.getBytes());
    }

    void setText(String text) {
        // Static, so it is shared by every Sprite.
        textWidth = measureText(text.getBytes(), -1);
    }
}
