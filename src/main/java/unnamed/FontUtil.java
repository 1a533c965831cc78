package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap text from the data block, the data block's number and bit helpers, clip helpers, and the
 * small integer maths of the race. Values in 8.8 fixed point have 256 as one.
 */
public final class FontUtil {
    public static Random random = new Random();

    private static final Image[] fontImages = new Image[3];
    private static final byte[][] fontData = new byte[3][];
    private static final int[] fontTables = new int[3];
    /** Each font's glyph x positions in its image, summed from the widths once. */
    private static final int[][] glyphXs = new int[3][];
    /** The clip drawText puts back; text drawing is never nested. */
    private static final int[] textClip = new int[4];
    private static int font;

    /**
     * A font table is the glyph height, the first character code, the character count, then the
     * advance width of each character. Glyphs stand side by side in the image in that order.
     */
    public static void registerFont(Image image, byte[] data, int table, int id) {
        fontImages[id] = image;
        fontData[id] = data;
        fontTables[id] = table;
        // The count is read unsigned. xs[i] sums the widths of the glyphs before i: widths 3, 5, 4
        // give 0, 3, 8.
        int[] xs = new int[data[table + 2] & 0xFF];
        for (int i = 1; i < xs.length; i++) {
            xs[i] = xs[i - 1] + data[table + 2 + i];
        }
        glyphXs[id] = xs;
    }

    public static void setFont(int id) {
        font = id;
    }

    public static int getFont() {
        return font;
    }

    /** Goes back to a screen's starting font. */
    public static void reset(int id) {
        font = id;
    }

    public static int fontHeight(int id) {
        // A signed byte, so heights up to 127.
        return fontData[id][fontTables[id]];
    }

    /** The index of c in the current font, or -1 when the font has no such character. */
    private static int glyph(int c) {
        // Codes below the first character or past the count give -1.
        int index = c - fontData[font][fontTables[font] + 1];
        return index >= 0 && index < glyphXs[font].length ? index : -1;
    }

    private static int advance(int index) {
        // A character the font lacks takes no width.
        return index < 0 ? 0 : fontData[font][fontTables[font] + 3 + index];
    }

    /** The width of the zero-terminated text at offset in the current font. */
    public static int textWidth(byte[] data, int offset) {
        int width = 0;
        // Stops at a zero or at the array's end, so text may run to the end unterminated.
        for (int i = offset; i < data.length && data[i] != 0; i++) {
            width += advance(glyph(data[i] & 0xFF));
        }
        return width;
    }

    /**
     * Draws the zero-terminated text at offset with its top-left corner at (x, y), spacing extra
     * pixels between characters. The anchor is always left and top.
     */
    public static void drawText(Graphics g, byte[] data, int offset, int x, int y, int spacing, int anchor) {
        int[] clip = textClip;
        saveClip(g, clip);
        int height = fontHeight(font);
        for (int i = offset; i < data.length && data[i] != 0; i++) {
            int c = data[i] & 0xFF;
            int index = glyph(c);
            int width = advance(index);
            // A space only advances. A missing character is not drawn and moves on by spacing
            // alone.
            if (index >= 0 && c != ' ') {
                // The clip is one glyph cell, cut to the caller's clip, so only this glyph of the
                // strip shows and nothing spills outside.
                setClip(g, x, y, width, height);
                clipRect(g, clip[0], clip[1], clip[2], clip[3]);
                // The strip is shifted left by the glyph's x so the glyph lands at x.
                g.drawImage(fontImages[font], x - glyphXs[font][index], y, Graphics.LEFT | Graphics.TOP);
            }
            x += width + spacing;
        }
        restoreClip(g, clip);
    }

    public static short readShort(byte[] data, int offset) {
        // Big-endian and signed: the high byte's sign carries over, so 0xFF, 0x10 reads -240.
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /** Writes the decimal digits of a value of 0 or more, with no terminator; returns the count. */
    public static int writeNumber(int value, byte[] data, int offset) {
        // 0 still writes one digit; 305 writes '3', '0', '5' and returns 3.
        int digits = 1;
        for (int rest = value / 10; rest != 0; rest /= 10) {
            digits++;
        }
        for (int i = digits - 1; i >= 0; i--) {
            data[offset + i] = (byte) ('0' + value % 10);
            value /= 10;
        }
        return digits;
    }

    /** Writes the text and a zero terminator. */
    public static void writeString(String text, byte[] data, int offset) {
        for (int i = 0; i < text.length(); i++) {
            // Each char keeps only its low 8 bits. data needs room for the text's length plus 1.
            data[offset + i] = (byte) text.charAt(i);
        }
        data[offset + text.length()] = 0;
    }

    public static void copy(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    /** Reads a whole resource into data; partly reads what one read gives when fully is false. */
    public static void loadResource(String name, byte[] data, boolean fully) {
        // An IOException is swallowed, leaving data as far as it was filled.
        InputStream in = FontUtil.class.getResourceAsStream(name);
        try {
            if (fully) {
                new DataInputStream(in).readFully(data);
            } else {
                // One read may fill less than all of data.
                in.read(data);
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads count unsigned values of bits each, most significant bit first. The read starts and
     * ends on a whole byte.
     */
    private static int[] readBits(DataInputStream in, int count, int bits) throws IOException {
        int[] values = new int[count];
        int buffer = 0;
        int held = 0;
        for (int i = 0; i < count; i++) {
            while (held < bits) {
                // Works for widths up to 24 bits, so the int holds enough. With 12 bits, bytes
                // 0x12 0x34 0x56 give 0x123 and 0x456.
                buffer = (buffer << 8) | in.readUnsignedByte();
                held += 8;
            }
            held -= bits;
            // The mask drops bits already returned, which stay higher in the buffer.
            values[i] = (buffer >> held) & ((1 << bits) - 1);
        }
        return values;
    }

    public static void readBits(DataInputStream in, byte[] out, int count, int bits) throws IOException {
        int[] values = readBits(in, count, bits);
        for (int i = 0; i < count; i++) {
            // Values above 127 turn negative as bytes, so readers mask them with 0xFF.
            out[i] = (byte) values[i];
        }
    }

    public static void readBits(DataInputStream in, short[] out, int count, int bits) throws IOException {
        int[] values = readBits(in, count, bits);
        for (int i = 0; i < count; i++) {
            out[i] = (short) values[i];
        }
    }

    public static void readBits(DataInputStream in, int[] out, int count, int bits) throws IOException {
        System.arraycopy(readBits(in, count, bits), 0, out, 0, count);
    }

    public static void saveClip(Graphics g, int[] clip) {
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
    }

    public static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    /** value modulo range, always from 0 to range - 1. */
    public static int wrap(int value, int range) {
        // Java's % keeps the sign of value, hence adding range: wrap(-1, 16) is 15.
        return ((value % range) + range) % range;
    }

    /** The shortest turn from a to b on a circle of range steps, from -range/2 + 1 to range/2. */
    public static int angleDelta(int a, int b, int range) {
        int delta = wrap(b - a, range);
        // From 14 to 2 on 16 steps is 4; from 2 to 14 is -4. Exactly half a turn gives +range/2.
        return delta > range / 2 ? delta - range : delta;
    }

    public static int mulFixed(int a, int b) {
        // a * b must fit an int before the shift.
        return (a * b) >> 8;
    }

    public static int toPixels(int fixed) {
        // >> floors, so -1 in fixed point is pixel -1.
        return fixed >> 8;
    }

    /** A speed in pixels held to -16..16, as 8.8 fixed point. */
    public static int clampSpeed(int speed) {
        // 20 clamps to 16, giving 4096.
        return Math.max(-16, Math.min(16, speed)) << 8;
    }
}
