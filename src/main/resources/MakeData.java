import java.awt.*;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the current directory (src/main/resources):
 * menu.bin (7886 bytes: layout slots, strings, screen tables, arrow sprite record, font tables,
 * track choice per stage), t.bin (one oval track: map, waypoints, objects), the font strips
 * F0.png and F2.png, and flat placeholder images M0 (logo), S1 (racer, 16 headings), H0 (arrows),
 * B (tiles), O1 (ramp), O3 and O9 (decorations).
 * Run: cd src/main/resources && java MakeData.java
 */
public class MakeData {
    /**
     * Exactly the size of menu.bin; every offset below indexes into it.
     */
    static final byte[] M = new byte[7886];
    /**
     * IDS is the string offset table at 4110, 2 bytes an id. The first 560 bytes are 70 layout
     * slots of 8 bytes, and strings start after them. FH is the glyph cell height and BASELINE the
     * y text is drawn at in it.
     */
    static final int IDS = 4110, SLOT_ROOM = 70 * 8, FH = 10, BASELINE = 8;
    /**
     * Table start offsets in ascending order. table() takes the next one as a table's limit.
     */
    static final int[] TABLES = {4716, 4787, 4820, 4843, 4866, 4909, 4952, 4988, 5021, 5094, 5167,
        5190, 5213, 5221, 5229, 5242, 5255, 5298, 5331, 5664, 5812, 6120, 6153, 6196, 6282};
    static int free = SLOT_ROOM;

    // ---- strings: id -> offset at 4110 + 2 * id, zero-terminated, with room for buffers ----
    static void str(int id, String s, int room) {
        w16(IDS + 2 * id, free);
        byte[] b = s.getBytes();
        System.arraycopy(b, 0, M, free, b.length);
        // room reserves bytes for text rewritten at run time; at least length + 1 for the zero.
        free += Math.max(room, b.length + 1);
        // Strings must end before the id table at 4110.
        if (free > IDS) throw new IllegalStateException("strings overflow");
    }

    static void str(int id, String s) { str(id, s, 0); }

    static void strs(int firstId, String... s) {
        for (int i = 0; i < s.length; i++) str(firstId + i, s[i]);
    }

    /**
     * Big-endian, as FontUtil.readShort reads it.
     */
    static void w16(int off, int v) { M[off] = (byte) (v >> 8); M[off + 1] = (byte) v; }

    // ---- screen tables: count byte, then (type, flags, value, align, style) per entry ----
    static final int POS = 4, STYLED = 0x10, FOCUS = 0x80, PLUS_INDEX = 0x40;
    static final int F0 = 0x40, F2 = 0xC0, INDENT5 = 0x10, INDENT15 = 0x20, CENTRE = 1; // style, align

    static int[] text(int id, int align, int style) { return new int[]{1, POS | STYLED, id, align, style}; }
    static int[] title(int id) { return text(id, CENTRE, F0); }
    static int[] item(int id) { return new int[]{1, POS | STYLED | FOCUS, id, CENTRE, F0}; }
    static int[] plain(int id, int align) { return new int[]{1, POS, id, align, 0}; } // current font
    static int[] gap(int h) { return new int[]{3, POS, 0, 0, h}; } // height may be set by layoutRows
    static int[] image(int index, int align) { return new int[]{2, POS, index, align, 0}; }

    static void table(int off, int[]... e) {
        // The limit is the next table's offset, or the end of M for the last one.
        int next = 7886;
        for (int t : TABLES) if (t > off) { next = t; break; }
        // A count byte plus 5 bytes per entry.
        if (off + 1 + 5 * e.length > next) throw new IllegalStateException("table " + off + " too long");
        M[off] = (byte) e.length;
        for (int i = 0; i < e.length; i++)
            for (int k = 0; k < 5; k++) M[off + 1 + 5 * i + k] = (byte) e[i][k];
    }

    /** A menu: header entries, then a spacer (height from layoutRows) before each item. */
    static void menu(int off, int titleId, int... items) {
        int[][] e = new int[2 + 2 * items.length][];
        e[0] = gap(2);
        e[1] = title(titleId);
        for (int i = 0; i < items.length; i++) { e[2 + 2 * i] = gap(0); e[3 + 2 * i] = item(items[i]); }
        table(off, e);
    }

    /** High-score table: names line up with the scores drawn at y = 39 + 14 i. */
    static void scores(int off, int setId, int firstName) {
        int[][] e = new int[13][];
        e[0] = gap(2); e[1] = title(8); e[2] = plain(setId, CENTRE); e[3] = gap(39 - 2 - 2 * FH);
        for (int i = 0; i < 5; i++) {
            e[4 + 2 * i] = plain(firstName + i, 0);
            if (i < 4) e[5 + 2 * i] = gap(14 - FH);
        }
        table(off, e);
    }

    /** Help page: lines of font 2 below the framed area top (44), one string id per line. */
    static void help(int off, int firstId, String... lines) {
        strs(firstId, lines);
        int[][] e = new int[1 + lines.length][];
        e[0] = gap(46);
        for (int i = 1; i <= lines.length; i++) // value + entry index = firstId + i - 1
            e[i] = new int[]{1, POS | STYLED | PLUS_INDEX, firstId - 1, 0, F2 | INDENT5};
        table(off, e);
    }

    // ---- menu.bin ----
    static void makeMenu() throws IOException {
        strs(6, "single race", "season", "high scores", "sound", "help", "exit", "set b", "set a");
        strs(19, "team red", "team blue", "team gold", "red", "blue", "gold");
        str(29, "next race");
        strs(32, "set finished", "1st", "2nd", "3rd", "place bonus", "trick bonus");
        // Entries with room 10 are number buffers rewritten at run time.
        str(38, "0", 10); str(39, "0", 10); str(40, "total"); str(41, "0", 10); str(42, "0", 10);
        strs(43, "handling", "speed", "boosts", "cash", "fee", "buy", "sound off", "sound on");
        strs(52, "controls", "racing", "seasons", "exit", "yes", "no", "select", "back", "next", "menu",
            "points");
        str(63, "0", 10); str(64, "0000", 8); str(65, ""); str(66, "0 : 00 . 00", 12);
        str(67, "p:1", 6); str(68, "lap"); str(69, "0", 4); str(70, "0 mph", 12); str(74, "", 16);
        strs(75, "loading", "saving", "pause", "quit", "play");
        str(81, "season over");
        strs(83, "ready", "set", "go!");
        for (int i = 0; i < 5; i++) {
            // Five-digit default scores, with room 8.
            str(87 + i, String.format("%05d", 5000 - 1000 * i), 8);
            str(92 + i, String.format("%05d", new int[]{8000, 6000, 4000, 2000, 1000}[i]), 8);
        }
        String[] names = {"alex", "billy", "casey", "dana", "eli", "frank", "gina", "hank", "iris", "jack"};
        for (int i = 0; i < 10; i++) str(97 + i, names[i], 13); // 10 bytes + room for insertName
        str(107, "", 13); str(108, "", 13);
        str(112, "del"); str(113, "+ ends the name");
        for (int i = 1; i <= 15; i++) str(113 + i, "lap " + i);
        strs(129, "rank:", "place:");
        strs(132, "1st", "2nd", "3rd", "4th", "5th", "no place in the", "high score table",
            "no new high score");
        strs(140, "main menu", "choose a set", "set a - stadium", "set b - outdoor", "choose team",
            "choose stage", "enter name", "upgrades", "options", "new season", "continue", "exit game?",
            "race results", "standings", "final standing", "game menu");
        str(254, "1.36.0", 8); // digits rewritten at +0, +2, +3, +5
        w16(IDS, 0); // id 0 is menuBase: layout slots at offset 0
        // empty is read first, so it is the offset id 1 gets next.
        int empty = free;
        str(1, "");
        // An offset of 0 means unset, since strings start at 560. Every id from 1 to 302 then
        // names a zero-terminated string.
        for (int id = 1; id <= 302; id++) // unused ids point at the empty string
            if (M[IDS + 2 * id] == 0 && M[IDS + 2 * id + 1] == 0) w16(IDS + 2 * id, empty);

        table(4716, title(140), gap(0), item(6), gap(0), item(7), gap(0), item(8)); // 263, rows patched
        menu(4787, 141, 143, 142);                                                  // 275: focus 0 = set b
        table(4820, gap(2), title(144), gap(4), text(19, CENTRE, F0));              // 276, entry 3 = 19+focus
        table(4843, gap(2), title(145), gap(0), text(74, CENTRE, F0));              // 277, stage name
        for (int set = 0; set < 2; set++) // 278: set b at 4866, set a at 4909; entry 3 = 29 or 81
            table(set == 0 ? 4866 : 4909, title(143 - set), gap(60), gap(0), item(29), gap(0), item(147),
                gap(0), item(148));
        table(4952, gap(8), title(147));                                            // 29 upgrades
        menu(4988, 148, 149, 150);                                                  // 25 options
        scores(5021, 13, 97);                                                       // 27 set a
        scores(5094, 12, 102);                                                      // 26 set b
        table(5167, gap(2), title(146), gap(0), text(107, CENTRE, F0));             // 284 set a
        table(5190, gap(2), title(146), gap(0), text(108, CENTRE, F0));             // 284 set b
        table(5213, text(254, CENTRE | 4, F0));                                     // 2 splash: version
        table(5221, image(3, CENTRE | 4));                                          // 3 splash: logo
        table(5229, gap(2), title(152));                                            // 6 results
        table(5242, gap(2), title(153));                                            // 8 standings
        table(5255, text(10, CENTRE, 2), gap(4), gap(0), item(52), gap(0), item(53), gap(0), item(54)); // 266
        menu(5298, 151, 56, 57);                                                    // 16 exit
        help(5331, 160, "left / right: steer", "up: full speed", "down: slow down",
            "fire or 5: use a boost", "(buy boosts in upgrades)", "ramps throw you in the air:",
            "press directions and fire", "while flying for trick", "points", "right soft key: pause",
            "left soft key twice: quit", "the race", "", "in the menus: up / down to",
            "move, fire or right soft key", "to select, left soft key to", "go back");
        help(5664, 180, "set a - stadium: race two", "rivals three laps on fifteen", "stages.",
            "follow the arrow at the", "screen edge to the next", "checkpoint. places pay cash:",
            "1st 500, 2nd 300, 3rd 100.", "tricks add a bonus.");
        help(5812, 200, "set b - outdoor: ride alone", "for two minutes and score",
            "as many trick points as", "you can on five stages.", "spend cash in upgrades on",
            "handling, speed and boosts.", "the best season totals go", "into the high scores.");
        menu(6120, 155, 140, 11);                                                   // 30
        for (int off : new int[]{6153, 6196}) // 31 and 32: the code reads slots 5 and 7
            table(off, gap(2), title(81), gap(20), text(154, 0, F0 | INDENT15), gap(4),
                text(129, 0, F2 | INDENT15), gap(20), text(8, 0, F0 | INDENT15));

        // 6282: arrow sprite (14x14 box, 4 sets, 4 frames: right, up, left, down)
        int[] h = {14, 14, 4, 4, 0};
        for (int k = 0; k < 5; k++) M[6282 + k] = (byte) h[k];
        for (int i = 0; i < 4; i++) {
            int[] set = {0, 14 * i, 0, 14, 14, 0, 0};
            for (int k = 0; k < 7; k++) M[6287 + 7 * i + k] = (byte) set[k];
            M[6315 + 2 * i] = (byte) i;
        }
        // The fonts fill their tables in M, so they must run before menu.bin is written. A table
        // is 3 + 95 = 98 bytes: 6559 to 6657, then 6702 to 6800, both before 7076.
        font("DejaVuSans-Bold.ttf", 9, 0xFFF4B0, 6559, "F0.png", 3);
        font("DejaVuSans.ttf", 8, 0xFFFFFF, 6702, "F2.png", 3);
        // 7076 + stage: every stage uses track entry 0 of each t.bin group (already zero)
        Files.write(Paths.get("menu.bin"), M);
    }

    /** Renders chars 32..126 into a one-row strip; the table holds height, first, count, widths. */
    static void font(String file, float size, int rgb, int tableAt, String png, int spaceWidth)
        throws IOException {
        Font f;
        // The fonts are read from the system DejaVu folder; a missing file ends the run with an
        // IOException.
        try (InputStream in = new FileInputStream("/usr/share/fonts/truetype/dejavu/" + file)) {
            f = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(size);
        } catch (FontFormatException e) { throw new IOException(e); }
        int n = 95, total = 0;
        int[] w = new int[n], left = new int[n];
        BufferedImage[] glyph = new BufferedImage[n];
        for (int i = 0; i < n; i++) {
            BufferedImage cell = new BufferedImage(32, FH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = cell.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            gr.setFont(f);
            gr.setColor(new Color(rgb));
            // Drawn at x 8 so ink left of the origin still falls inside the 32-pixel cell.
            gr.drawString(String.valueOf((char) (32 + i)), 8, BASELINE);
            gr.dispose();
            // The first and last inked columns. A glyph with no ink, such as the space, gets
            // spaceWidth.
            int min = 32, max = -1;
            for (int x = 0; x < 32; x++)
                for (int y = 0; y < FH; y++)
                    if (cell.getRGB(x, y) != 0) { min = Math.min(min, x); max = Math.max(max, x); }
            glyph[i] = cell;
            left[i] = min;
            // max - min + 1 is the ink; one more is the gap. Ink from column 9 to 13 gives 6. It
            // must stay under 128 to fit the signed byte.
            w[i] = max < 0 ? spaceWidth : max - min + 2; // ink plus 1 px spacing
            total += w[i];
        }
        BufferedImage strip = new BufferedImage(total, FH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gs = strip.createGraphics();
        // Laid out as registerFont reads it: height, first code 32, count 95, then the widths.
        M[tableAt] = FH; M[tableAt + 1] = 32; M[tableAt + 2] = (byte) n;
        for (int i = 0, x = 0; i < n; x += w[i++]) {
            M[tableAt + 3 + i] = (byte) w[i];
            // Each glyph is shifted left by its first ink column. An empty glyph draws nothing but
            // still takes its width.
            if (left[i] < 32) gs.drawImage(glyph[i], x - left[i], 0, null);
        }
        gs.dispose();
        ImageIO.write(strip, "png", new File(png));
    }

    // ---- t.bin: one track, 20x14 tiles of 32 px, driven clockwise ----
    static final int W = 20, H = 14;

    static boolean track(int x, int y) {
        // A ring three tiles wide around the inner block of 5..14 by 5..8, with its four outer
        // corner tiles cut.
        boolean ring = x >= 2 && x <= 17 && y >= 2 && y <= 11 && !(x >= 5 && x <= 14 && y >= 5 && y <= 8);
        boolean corner = (x == 2 || x == 17) && (y == 2 || y == 11);
        return ring && !corner;
    }

    /** Packs values of the given bit width, most significant bit first, padded to a whole byte. */
    static void bits(ByteArrayOutputStream out, int bitsEach, int... v) {
        long acc = 0;
        int held = 0;
        for (int value : v) {
            // Bits already written shift off the top of acc; only the low held bits still matter.
            acc = (acc << bitsEach) | value;
            held += bitsEach;
            while (held >= 8) { held -= 8; out.write((int) (acc >> held) & 0xFF); }
        }
        // The last byte is padded with zero bits, matching readBits, which reads whole bytes.
        if (held > 0) out.write((int) (acc << (8 - held)) & 0xFF);
    }

    static void makeTrack() throws IOException {
        ByteArrayOutputStream map = new ByteArrayOutputStream(), way = new ByteArrayOutputStream(),
            obj = new ByteArrayOutputStream(), all = new ByteArrayOutputStream();
        int[] tiles = new int[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                boolean near = false;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) near |= track(x + dx, y + dy);
                // 0 grass, 1 dirt, 2 edge (grass next to the track), 3 start line (top straight)
                tiles[y * W + x] = track(x, y) ? (x == 6 && y < 5 ? 3 : 1) : near ? 2 : 0;
            }
        map.write(W); map.write(H);
        // 280 tiles of 5 bits is 1400 bits, 175 bytes. Tile values 0 to 3 fit.
        bits(map, 5, tiles);
        // starts (player, rival, rival) behind the start line, then 8 checkpoints clockwise;
        // the last one is behind the starts. Coordinates are stored doubled.
        int[] pts = {176, 112, 176, 80, 176, 144, 320, 112, 528, 112, 528, 224, 528, 336, 320, 336,
            112, 336, 112, 224, 144, 112};
        way.write(pts.length / 2);
        // The doubled coordinates, at most 1056, fit 12 bits. 22 values of 12 bits is 33 bytes.
        bits(way, 12, doubled(pts));
        // objects: type (0 ramp O1, 2 O3, 8 O9), x, y (pixel, top-left). Ramps are jumped from
        // their left or right side, so they stand on the top and bottom straights.
        int[] o = {0, 400, 96, 0, 384, 320, 0, 224, 320, 2, 240, 200, 2, 380, 240, 2, 300, 20, 2, 300, 410,
            8, 200, 240, 8, 420, 190, 8, 16, 16, 8, 600, 408, 8, 600, 16, 8, 16, 408};
        obj.write(o.length / 3);
        for (int i = 0; i < o.length; i += 3) {
            // Each type is stored plus one.
            bits(obj, 8, o[i] + 1);
            // At most 1200 doubled, within 12 bits.
            bits(obj, 12, 2 * o[i + 1], 2 * o[i + 2]);
        }
        all.write(new byte[]{1, 1, 1});
        // The section offsets count from the first byte after this 9-byte header, each 16-bit
        // big-endian.
        for (int off : new int[]{0, map.size(), map.size() + way.size()}) {
            all.write(off >> 8);
            all.write(off);
        }
        map.writeTo(all); way.writeTo(all); obj.writeTo(all);
        Files.write(Paths.get("t.bin"), all.toByteArray());
    }

    static int[] doubled(int[] v) {
        int[] r = new int[v.length];
        for (int i = 0; i < v.length; i++) r[i] = 2 * v[i];
        return r;
    }

    // ---- placeholder images ----
    static BufferedImage img;
    static Graphics2D g;

    static void start(int w, int h) {
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
    }

    static void rect(int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
    }

    static void poly(int rgb, int... xy) {
        Polygon p = new Polygon();
        for (int i = 0; i < xy.length; i += 2) p.addPoint(xy[i], xy[i + 1]);
        g.setColor(new Color(rgb));
        g.fillPolygon(p);
    }

    static void save(String name) throws IOException {
        g.dispose();
        ImageIO.write(img, "png", new File(name));
    }

    static void makeImages() throws IOException {
        start(120, 60); // logo: framed panel with two wheels
        rect(0xFFE42C, 0, 0, 120, 60); rect(0x8A1010, 3, 3, 114, 54);
        g.setColor(new Color(0xFFE42C)); g.fillOval(22, 26, 24, 24); g.fillOval(74, 26, 24, 24);
        poly(0xFFE42C, 34, 38, 60, 20, 86, 38, 80, 38, 60, 26, 40, 38);
        save("M0.png");

        // A 4 by 4 grid: heading f is at column f % 4, row f / 4. The rotation is negated because
        // screen y grows downward, so heading 4 points up as in Actor.
        start(96, 96); // racer: 16 headings of 24x24, heading f points f * 22.5 degrees from east
        for (int f = 0; f < 16; f++) {
            AffineTransform keep = g.getTransform();
            g.translate(f % 4 * 24 + 12, f / 4 * 24 + 12);
            g.rotate(-f * Math.PI / 8);
            rect(0x202020, -9, -5, 5, 10); rect(0x202020, 5, -5, 5, 10);  // wheels
            rect(0x2050D0, -7, -3, 14, 6);                                 // body
            rect(0xFFE060, 0, -1, 10, 3);                                  // nose
            g.setTransform(keep);
        }
        save("S1.png");

        start(56, 14); // arrows: right, up, left, down
        int yellow = 0xFFE42C;
        poly(yellow, 2, 1, 13, 7, 2, 13);
        poly(yellow, 14 + 1, 12, 14 + 7, 1, 14 + 13, 12);
        poly(yellow, 28 + 12, 1, 28 + 1, 7, 28 + 12, 13);
        poly(yellow, 42 + 1, 2, 42 + 13, 2, 42 + 7, 13);
        save("H0.png");

        start(128, 32); // tiles: grass, dirt, edge, start line
        rect(0x3C8C28, 0, 0, 32, 32); rect(0x9A6A3A, 32, 0, 32, 32); rect(0x5A7A2A, 64, 0, 32, 32);
        rect(0xEEEEEE, 96, 0, 32, 32);
        // Eight 4-pixel rows of alternating 16-pixel black squares.
        for (int i = 0; i < 8; i++) rect(0x111111, 96 + (i & 1) * 16, i * 4 + 0, 16, 4);
        save("B.png");

        start(32, 32); // ramp (collision box x..x+28, y+7..y+28)
        poly(0x6A4020, 0, 28, 28, 28, 28, 7);
        rect(0xC09060, 26, 7, 3, 22);
        save("O1.png");

        start(16, 16); // hay bale
        rect(0xE0C040, 1, 3, 14, 11); rect(0xA08020, 1, 8, 14, 1);
        save("O3.png");

        start(24, 24); // tree
        g.setColor(new Color(0x1E5A14)); g.fillOval(1, 1, 22, 22);
        save("O9.png");
    }

    public static void main(String[] args) throws IOException {
        // Headless mode lets AWT draw images without a display.
        System.setProperty("java.awt.headless", "true");
        makeMenu();
        makeTrack();
        makeImages();
    }
}
