/*
 * Builds the placeholder packs in an order that main must keep. font renders the glyphs and sets
 * glyph, fontPix and fontH, which sprites (through sizes) and anims read. sprites fills size,
 * which anims needs for its image sheets, and the static block fills CAR_RGB before any of them
 * runs. Every writer collects one byte array per entry, built with B, and hands the list to save,
 * which wraps it with pack. The texts come from the file named second, and the tracks come from a
 * seeded generator, so they come out the same on every run.
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the eight placeholder packs the game reads from the class path root. Usage:
 * java src/packs/MakePacks.java OUT_DIR TEXTS_FILE. Art is flat colour except the font image,
 * whose glyphs come from a system font. Every layout is the one the game's readers expect:
 * pack = u16 count, count x u32 offset (from 2 + 4 count), data; all little-endian.
 */
public class MakePacks {
    /** Growable little-endian byte buffer. */
    static final class B extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, so u16 and u32 give little-endian bytes by
         * shifting. rgb writes red first, high byte before low, unlike the numeric writers.
         */
        B u8(int v) { write(v); return this; }
        B u16(int v) { write(v); write(v >> 8); return this; }
        B u32(int v) { u16(v); return u16(v >> 16); }
        B rgb(int c) { write(c >> 16); write(c >> 8); return u8(c); }
        B add(byte[] b) { write(b, 0, b.length); return this; }
    }

    /**
     * Offsets count from the end of the offset table. Entries of 10 and 4 bytes give count 2 and
     * offsets 0 and 10, and the data starts at byte 10 (2 + 4 * 2).
     */
    static byte[] pack(List<byte[]> entries) {
        B b = new B().u16(entries.size());
        int off = 0;
        for (byte[] e : entries) { b.u32(off); off += e.length; }
        for (byte[] e : entries) b.add(e);
        return b.toByteArray();
    }

    static Path out;
    /**
     * out must be set, as main does, before any writer saves.
     */
    static void save(String name, List<byte[]> entries) throws Exception {
        Files.write(out.resolve(name), pack(entries));
    }

    public static void main(String[] args) throws Exception {
        // Headless mode lets the fonts render into images with no display.
        System.setProperty("java.awt.headless", "true");
        out = Path.of(args[0]);
        Files.createDirectories(out);
        font();
        // ISO-8859-1 maps every byte to one char, so the glyph check in text sees the file's
        // bytes.
        text(Files.readAllLines(Path.of(args[1]), StandardCharsets.ISO_8859_1));
        sprites();
        anims();
        cars();
        tracks();
        road();
        music();
    }

    // ---------------------------------------------------------------- FONT.pak and glyphs
    static final int FIRST = 33, LAST = 126, GLYPHS = LAST - FIRST + 1;
    /** Per font: glyph regions {x, y, w, h} in image 40; font 2 reuses font 0's glyphs. */
    static int[][][] glyph = new int[3][][];
    /**
     * One byte per pixel, 1 for ink, 256 wide; it is trimmed to fontH rows once both fonts are
     * laid out.
     */
    static byte[] fontPix = new byte[256 * 128];
    static int fontH;
    /**
     * This is the line height of each font, and a font's glyph height is capped at its entry.
     */
    static final int[] LINE = {10, 7, 10};

    static void font() throws Exception {
        Font[] awt = {new Font(Font.SANS_SERIF, Font.BOLD, 9), new Font(Font.SANS_SERIF, Font.PLAIN, 8)};
        int px = 0, py = 0;
        for (int f = 0; f < 2; f++) {
            BufferedImage[] im = new BufferedImage[GLYPHS];
            int[][] ink = new int[GLYPHS][];
            int top = 99, bottom = 0;
            for (int j = 0; j < GLYPHS; j++) {
                // Each character is drawn alone on a 24 by 24 image at (4, 16), so its ink can be
                // found by scanning.
                im[j] = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = im[j].createGraphics();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.setFont(awt[f]);
                g.drawString(String.valueOf((char) (FIRST + j)), 4, 16);
                int x0 = 99, x1 = -1;
                for (int y = 0; y < 24; y++)
                    for (int x = 0; x < 24; x++)
                        if ((im[j].getRGB(x, y) & 0x80) != 0) {
                            x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                            // top and bottom span the whole font, so every glyph of it is cut from
                            // the same rows and shares one height.
                            top = Math.min(top, y); bottom = Math.max(bottom, y);
                        }
                // Math.max keeps the right edge at or past the left.
                ink[j] = new int[] {x0, Math.max(x1, x0)};
            }
            // Example: ink from row 5 to row 16 is 12 tall, cut to 10 for font 0.
            int h = Math.min(bottom - top + 1, LINE[f]);
            glyph[f] = new int[GLYPHS][];
            for (int j = 0; j < GLYPHS; j++) {
                int w = ink[j][1] - ink[j][0] + 1;
                // A glyph that would cross the 256-pixel edge starts a new row 11 pixels lower.
                if (px + w > 256) { px = 0; py += 11; }
                glyph[f][j] = new int[] {px, py, w, h};
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        if ((im[j].getRGB(ink[j][0] + x, top + y) & 0x80) != 0) fontPix[(py + y) * 256 + px + x] = 1;
                // A blank column separates neighbouring glyphs.
                px += w + 1;
            }
            // The second font starts on a fresh row.
            px = 0; py += 11;
        }
        // Font 2 points at the same regions, so its sheet draws font 0's glyphs.
        glyph[2] = glyph[0];
        fontH = py;
        // fontPix is cut to the rows used, matching the 256 by fontH size that sizes gives entry
        // 40.
        fontPix = java.util.Arrays.copyOf(fontPix, 256 * fontH);
        B b = new B();
        for (int f = 0; f < 3; f++) {
            // Each font gets one record: the glyph count, then 255, 1, the line height, and 3 for
            // font 1 or 4 otherwise, followed by the character code of each glyph, 33 to 126 in
            // order.
            b.u16(GLYPHS).u16(255).u16(1).u16(LINE[f]).u16(f == 1 ? 3 : 4);
            for (int j = 0; j < GLYPHS; j++) b.u16(FIRST + j);
        }
        save("FONT.pak", List.of(b.toByteArray()));
    }

    // ---------------------------------------------------------------- TEXT.pak

    static void text(List<String> lines) throws Exception {
        List<List<byte[]>> t = new ArrayList<>();
        for (String l : lines) {
            // Lines starting with '#' are skipped and '@' opens the next table; the file must open
            // a table before its first text.
            if (l.startsWith("#")) continue;
            if (l.startsWith("@")) { t.add(new ArrayList<>()); continue; }
            // A literal backslash-n in the file becomes a line break.
            String s = l.replace("\\n", "\n");
            for (char c : s.toCharArray())
                if (c != 10 && (c < 32 || c > LAST)) throw new IllegalArgumentException("no glyph for " + s);
            // The message gives how many texts the current table already holds.
            if (s.isEmpty()) throw new IllegalArgumentException("empty text after " + t.get(t.size() - 1).size());
            t.get(t.size() - 1).add(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        // These are the minimum text counts of tables 0, 1 and 2. Only these three tables are
        // written, and any later table is dropped.
        int[] min = {190, 103, 87};
        List<byte[]> e = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (t.get(i).size() < min[i]) throw new IllegalArgumentException("table " + i + " has " + t.get(i).size());
            B b = new B().u16(t.get(i).size());
            // Each text is written as a u16 byte length followed by its bytes.
            for (byte[] s : t.get(i)) b.u16(s.length).add(s);
            e.add(b.toByteArray());
        }
        save("TEXT.pak", e);
    }

    // ---------------------------------------------------------------- SPRITE.pak
    static final int[] HUE = {0xC03030, 0x3060C0, 0x30A050, 0xD0A020, 0x8040B0, 0x20A0A0, 0xD06020, 0x909090,
        0x606060, 0xE0E0E0, 0xA05030, 0x4080E0};
    static final int[][] CAR_RGB = new int[11][];
    /** menuCarImageIds of GameCanvas: menu images body, part 1, part 2, part 3 per car. */
    static final int[][] MENU_CAR = {{55, 56, 57, 58}, {59, 60, 61, 62}, {63, 64}, {65, 66, 67, 68}, {69, 70, 71, 72},
        {73, 74, 75, 76}, {77, 78, 79}, {81, 80}, {83, 82}, {84, 85}};
    /** Size {w, h, frames} of every SPRITE.pak entry; filled by sizes(). */
    static int[][] size = new int[113][];

    static void sizes() {
        // Entries not set below stay 8 by 8 with one palette frame.
        for (int e = 0; e < 113; e++) size[e] = new int[] {8, 8, 1};
        size[0] = new int[] {96, 48, 1};
        size[1] = new int[] {128, 104, 2};
        size[2] = size[3] = new int[] {128, 1, 1};
        for (int e = 4; e < 12; e++) size[e] = new int[] {128, 32, 1};
        // Example: entry 14 (14 % 4 = 2) has 3 palette frames, while entry 13 has one.
        for (int e = 12; e < 40; e++) size[e] = new int[] {40, 20, e % 4 < 2 ? 1 : 3};
        // fontH is known only after font has run.
        size[40] = new int[] {256, fontH, 4};
        size[41] = new int[] {48, 12, 3};
        size[51] = new int[] {8, 8, 3};
        for (int e = 43; e < 51; e++) size[e] = new int[] {36, 36, 1};
        for (int e = 52; e < 55; e++) size[e] = new int[] {48, 72, 1};
        for (int c = 0; c < 10; c++) {
            int[] r = MENU_CAR[c];
            // A menu body has one palette frame per colour of its car, plus a grey one.
            size[r[0]] = new int[] {44, 16, CAR_RGB[c].length + 1};
            size[r[1]] = new int[] {44, 6, 1};
            for (int k = 2; k < r.length; k++) size[r[k]] = new int[] {44, 4, 3};
        }
        size[86] = new int[] {16, 10, 1};
        size[87] = new int[] {16, 8, 1};
        size[88] = size[101] = new int[] {48, 24, 1};
        for (int e = 89; e < 100; e++) size[e] = new int[] {40, 20, 5};
        size[100] = new int[] {36, 20, 1};
        size[102] = new int[] {128, 16, 1};
        size[103] = new int[] {20, 20, 1};
        int[][] obj = {{16, 32}, {24, 16}, {6, 40}, {24, 12}, {12, 14}, {14, 16}};
        for (int i = 0; i < 6; i++) size[104 + i] = new int[] {obj[i][0], obj[i][1], 1};
        size[110] = size[111] = new int[] {128, 40, 1};
        size[112] = new int[] {12, 12, 1};
    }

    /**
     * This scales each channel by m / 8 and caps it at 255: 0xC03030 with m 5 gives 0x781E1E, and
     * with m 11 its red caps at 255.
     */
    static int shade(int c, int m) {
        int r = Math.min(255, (c >> 16 & 255) * m / 8), g = Math.min(255, (c >> 8 & 255) * m / 8);
        return r << 16 | g << 8 | Math.min(255, (c & 255) * m / 8);
    }

    /** Colour of palette frame f of entry e: car bodies take their car colours, the last one grey. */
    static int colour(int e, int f) {
        if (e == 40) return new int[] {0xFFFFFF, 0x808080, 0xFFD040, 0xFFFFFF}[f];
        if (e == 1) return f == 0 ? 0x502020 : 0x203050;
        if (e == 2) return 0x8090A0;
        if (e == 3) return 0xF0C040;
        if (e == 41 || e == 51) return new int[] {0x3870C0, 0x506070, 0x303030}[f];
        if (e == 102) return 0x4070C0;
        for (int c = 0; c < 10; c++)
            if (MENU_CAR[c][0] == e || raceBody(c) == e) return f < CAR_RGB[c].length ? CAR_RGB[c][f] : 0x505050;
        if (e == 98) return 0x2040A0;
        // Any other entry takes a fixed pick from HUE that steps with the entry and the frame.
        return HUE[(e * 5 + f * 7) % 12];
    }

    /**
     * Car 9 reuses car 0's entry 89.
     */
    static int raceBody(int c) { return c < 9 ? 89 + c : 89; }

    static void sprites() throws Exception {
        sizes();
        List<byte[]> e = new ArrayList<>();
        for (int n = 0; n < 113; n++) {
            int w = size[n][0], h = size[n][1];
            byte[] pix = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int v = 1;
                    if (n >= 12 && n < 40) // race parts over the body: kit strip, spoiler, wheels
                        v = n % 4 < 2 ? (y < 5 ? 2 : 0) : n % 4 == 2 ? (y < 4 ? 1 : 0) : (y >= 16 ? 1 : 0);
                    if (n == 102 && y >= 8) v = 2;
                    // The four corner pixels of entries from 12 on are clear.
                    if (n >= 12 && (x == 0 || x == w - 1) && (y == 0 || y == h - 1)) v = 0;
                    pix[y * w + x] = (byte) v;
                }
            // The font image takes the rendered glyph pixels, at the same 256 by fontH size.
            if (n == 40) pix = fontPix;
            int[][] pal = new int[size[n][2]][];
            for (int f = 0; f < pal.length; f++) {
                int c = colour(n, f);
                // Index 0 is magenta and is made transparent by the tRNS chunk; index 2 is the
                // colour at 5/8 and index 3 at 11/8.
                pal[f] = new int[] {0xFF00FF, c, shade(c, 5), shade(c, 11)};
            }
            e.add(png(w, h, pal, pix));
        }
        save("SPRITE.pak", e);
    }

    /**
     * This writes a PNG chunk: the big-endian data length, the type, the data, then a CRC-32 over
     * type and data.
     */
    static void chunk(B b, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        b.write(data.length >>> 24); b.write(data.length >> 16); b.write(data.length >> 8); b.write(data.length);
        b.add(t).add(data);
        int c = (int) crc.getValue();
        b.write(c >>> 24); b.write(c >> 16); b.write(c >> 8); b.write(c);
    }

    /** One indexed PNG split as SPRITE.pak stores it: lengths, header, tail, one PLTE+tRNS frame each. */
    static byte[] png(int w, int h, int[][] pals, byte[] pix) {
        B head = new B().add(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // IHDR holds width and height as big-endian 32-bit values, then 8 bits a pixel, colour
        // type 3 (palette) and no interlace.
        chunk(head, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        B raw = new B();
        // Each scanline starts with filter byte 0 (none).
        for (int y = 0; y < h; y++) { raw.u8(0); raw.write(pix, y * w, w); }
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        // The spare bytes leave room for one deflate call to take the whole output; zn is how many
        // bytes it wrote.
        byte[] z = new byte[raw.size() + 64];
        int zn = d.deflate(z);
        B tail = new B();
        chunk(tail, "IDAT", java.util.Arrays.copyOf(z, zn));
        chunk(tail, "IEND", new byte[0]);
        List<byte[]> frames = new ArrayList<>();
        for (int[] p : pals) {
            B f = new B();
            B rgb = new B();
            for (int c : p) rgb.rgb(c);
            chunk(f, "PLTE", rgb.toByteArray());
            // A one-entry tRNS makes index 0 fully transparent and leaves the other indices
            // opaque.
            chunk(f, "tRNS", new byte[] {0});
            frames.add(f.toByteArray());
        }
        // Every palette has four colours, so all frames have the same length and only the first
        // one's is stored. The head size, tail size and frame count complete the record header.
        B b = new B().u16(head.size()).u16(tail.size()).u16(frames.get(0).length).u16(frames.size());
        b.add(head.toByteArray()).add(tail.toByteArray());
        for (byte[] f : frames) b.add(f);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- ANIM.pak
    /**
     * One sheet record. sprites: {chunk, x, y, w, h}; anims: per animation a list of frames, each
     * {sprite, dx, dy, duration}, and every frame gets its own part with one placement.
     */
    static byte[] sheet(List<int[]> sprites, List<int[][]> anims) {
        // Each frame gets its own part with one placement, so the frame, part and placement
        // indices all equal the running count nf.
        B starts = new B(), frames = new B(), parts = new B(), places = new B();
        int nf = 0;
        for (int[][] a : anims) {
            starts.u16(nf);
            for (int[] fr : a) {
                // Frame bytes are the part index, the duration, and x and y offsets of 0; the
                // placement carries the offset.
                frames.u16(nf).u8(fr[3]).u8(0).u8(0);
                parts.u16(nf++);
                places.u16(fr[0]).u8(fr[1]).u8(fr[2]);
            }
        }
        // These are the closing entries: animation a ends at starts[a + 1] and part p at parts[p +
        // 1], hence the counts anims + 1 and nf + 1.
        starts.u16(nf);
        parts.u16(nf);
        B b = new B().u16(anims.size() + 1).add(starts.toByteArray());
        b.u16(nf).add(frames.toByteArray()).u16(nf + 1).add(parts.toByteArray()).u16(nf).add(places.toByteArray());
        b.u16(sprites.size());
        // Bit 7 of the chunk byte marks an image, and the sixth byte is 0.
        for (int[] s : sprites) b.u8(128 | s[0]).u8(s[1]).u8(s[2]).u8(s[3]).u8(s[4]).u8(0);
        return b.toByteArray();
    }

    /**
     * Duration 0 holds the frame.
     */
    static int[][] one(int sprite, int dx, int dy) { return new int[][] {{sprite, dx, dy, 0}}; }

    /** HUD sheet 31: animation -> {w, h, source row, dx, dy}, placing each piece in the HUD bars. */
    static final int[][] HUD = {{0, 16, 7, 0, 52, 62}, {1, 16, 7, 0, 52, 62}, {2, 84, 8, 0, -53, 61},
        {3, 84, 8, 8, -53, 61}, {4, 84, 8, 8, -50, 61}, {15, 49, 8, 0, 14, -66}, {16, 49, 8, 8, 14, -66},
        {17, 49, 8, 0, 14, -65}, {26, 56, 10, 0, -57, -12}, {27, 56, 10, 6, -57, -12}, {28, 12, 8, 0, -47, -72},
        {37, 8, 8, 8, -10, -9}, {38, 84, 8, 0, -53, 61}, {44, 84, 8, 0, -40, 57}, {45, 84, 8, 8, -40, 57}};

    static void anims() throws Exception {
        List<byte[]> e = new ArrayList<>();
        // There are sheets 0 to 41. All but the font sheets get 46 animations, so any animation id
        // up to 45 resolves.
        for (int s = 0; s < 42; s++) {
            List<int[]> sp = new ArrayList<>();
            List<int[][]> an = new ArrayList<>();
            if (s < 3) { // font: glyph j is frame j of animation 0, held (duration 0)
                int[][] a = new int[GLYPHS][];
                for (int j = 0; j < GLYPHS; j++) {
                    int[] g = glyph[s][j];
                    // A sprite's chunk k names SPRITE.pak entry 40 + k: 0 is the font image, 1 is
                    // entry 41, 3 + t are entries 43 to 50, and 12 + k are entries 52 to 54.
                    sp.add(new int[] {0, g[0], g[1], g[2], g[3]});
                    a[j] = new int[] {j, 0, 0, 0};
                }
                an.add(a);
            } else if (s == 3) { // menu sheet on image 41; track maps on 43..50
                int[][] r = {{5, 7}, {40, 7}, {12, 9}, {5, 5}, {5, 4}};
                // Five regions at the top-left corner of image 41 come first, then the eight track
                // maps.
                for (int[] x : r) sp.add(new int[] {1, 0, 0, x[0], x[1]});
                for (int t = 0; t < 8; t++) sp.add(new int[] {3 + t, 0, 0, 36, 36});
                for (int a = 0; a < 46; a++)
                    an.add(a == 0 ? one(0, -5, -3) : a == 1 ? one(0, 0, -3) : a == 2 ? one(1, 1, -7) : a == 3 ? one(1, -41, -7)
                        : a < 12 ? one(2, -6, -4) : a == 14 ? one(3, 0, -2) : a >= 15 && a < 23 ? one(5 + a - 15, -36, 0)
                        : a == 23 || a == 24 ? one(4, 0, -2) : one(0, 0, 0));
            } else if (s == 4) { // scene pictures 52..54: loading screen 0..2, results 3..5
                for (int k = 0; k < 3; k++) sp.add(new int[] {12 + k, 0, 0, 48, 72});
                for (int a = 0; a < 46; a++) an.add(a < 3 ? one(a, -68, -54) : a < 6 ? one(a - 3, -24, -50) : one(0, 0, 0));
            } else if (s < 15) { // menu car: 0 body, 1 badge, 2..5 part 1, 5 part 3, 6 part 2
                // Sheets 5 to 14 show menu cars 0 to 9.
                int[] r = MENU_CAR[s - 5];
                sp.add(new int[] {r[0] - 40, 0, 0, 44, 16});
                sp.add(new int[] {r[1] - 40, 0, 0, 12, 6});
                sp.add(new int[] {r[1] - 40, 0, 0, 44, 6});
                // Cars with fewer part images reuse the image of part 1.
                sp.add(new int[] {(r.length > 2 ? r[2] : r[1]) - 40, 0, 0, 44, 4});
                sp.add(new int[] {(r.length > 3 ? r[3] : r[1]) - 40, 0, 0, 44, 4});
                for (int a = 0; a < 46; a++)
                    an.add(a == 1 ? one(1, 1, -3) : a > 1 && a < 5 || a == 5 && r.length < 4 ? one(2, -22, -8)
                        : a == 5 ? one(4, -22, 5) : a == 6 ? one(3, -22, -12) : one(0, -22, -8));
            } else { // sheet s draws SPRITE.pak entry 71 + s
                // Example: sheet 18 draws entry 89, the first race body; sheets 15 to 41 cover
                // entries 86 to 112.
                int img = 71 + s, w = size[img][0], h = size[img][1];
                if (s == 31) {
                    // Sheet 31 is entry 102, and its sprite 0 is the 8 by 8 square at its
                    // top-left.
                    sp.add(new int[] {img - 40, 0, 0, 8, 8});
                    for (int a = 0; a < 46; a++)
                        an.add(a >= 5 && a < 14 ? one(0, -60, 67) : a >= 18 && a < 26 ? one(0, -31, -72)
                            : a >= 29 && a < 37 ? one(0, -60, -71) : a >= 39 && a < 44 ? one(0, -4, -4) : one(0, 0, 0));
                    for (int[] x : HUD) {
                        // Each HUD piece cuts x[2] rows from row x[3] down, x[1] wide, from that
                        // image.
                        sp.add(new int[] {img - 40, 0, x[3], x[1], x[2]});
                        // The piece replaces animation x[0]. Only animation 3 has a duration (30);
                        // the rest are held.
                        an.set(x[0], new int[][] {{sp.size() - 1, x[4], x[5], x[0] == 3 ? 30 : 0}});
                    }
                } else {
                    sp.add(new int[] {img - 40, 0, 0, w, h});
                    // Centred sheets anchor on their middle; the others anchor on the middle of
                    // their bottom edge.
                    boolean centre = s == 15 || s == 16 || s == 17 || s == 30 || s == 32;
                    for (int a = 0; a < 46; a++) an.add(one(0, -w / 2, centre ? -h / 2 : -h));
                }
            }
            e.add(sheet(sp, an));
        }
        save("ANIM.pak", e);
    }

    // ---------------------------------------------------------------- CAR.pak
    static final int[] COLOURS = {0xC02020, 0x2050C0, 0xB0B0B8, 0x202020, 0xE0C020, 0x20A040, 0xF0F0F0, 0xE07020};

    static {
        for (int c = 0; c < 11; c++) {
            // Car c gets 2 + c % 3 colours and car 10 gets two. Car 4 takes COLOURS 4, 1 and 6
            // from (c * 3 + k * 5) % 8.
            int n = c == 10 ? 2 : 2 + c % 3;
            CAR_RGB[c] = new int[n];
            for (int k = 0; k < n; k++) CAR_RGB[c][k] = COLOURS[(c * 3 + k * 5) % 8];
        }
    }

    /** Options per slot for car c (slot 0 = colours); 0 = slot absent. */
    static int options(int c, int slot) {
        // Car 10 has two colours, no slots 1 to 3, and one option in each of slots 4 to 7.
        if (c == 10) return slot == 0 ? 2 : slot > 3 ? 1 : 0;
        switch (slot) {
            case 0: return CAR_RGB[c].length;
            case 1: return c > 6 ? 0 : c == 2 ? 4 : 3;
            case 2: return c == 2 || c > 5 ? 0 : 4;
            case 3: return c == 2 || c > 6 ? 0 : 4;
            case 7: return c < 5 ? 2 : c == 5 ? 1 : 3;
            // Slot 4 has 4 options, and slots 5 and 6 have 3 each.
            default: return slot == 6 ? 3 : slot == 5 ? 3 : 4;
        }
    }

    static void cars() throws Exception {
        List<byte[]> e = new ArrayList<>();
        int[] firstName = {0, 161, 165, 169, 173, 177, 180, 183};
        for (int c = 0; c < 11; c++) {
            // Example: car 3 has top 200 and hp 245; car 10 has 250 and 400.
            int top = c == 10 ? 250 : 170 + 10 * c, hp = c == 10 ? 400 : 110 + 45 * c;
            // This writes the race body entry, then the sheet that draws it, since sheet s shows
            // entry 71 + s.
            B b = new B().u8(c == 10 ? 98 : raceBody(c)).u8(c == 10 ? 27 : raceBody(c) - 71);
            // (k + 1) * c % 23 groups as ((k + 1) * c) % 23, so car 5's fourth value is 50 + 20 =
            // 70.
            for (int k = 0; k < 5; k++) b.u8(new int[] {20, 30, 40, 50, 10}[k] + (k + 1) * c % 23);
            b.u8(35 + c).u16(top).u8(top / 4).u8(top / 3).u8(top * 9 / 20);
            for (int k = 0; k < 10; k++) b.u8(new int[] {10 + c, 12 + c, 10 + c / 2, 5, 100 + 5 * c, 25, 35, c, 0, 0}[k]);
            // This packs one u16: the table value in the top 4 bits, a code of 0 to 2 in bits 10
            // and 11, and hp in the low 10 bits, which hold up to 1023. Car 2 gives 6 << 12 | 200.
            b.u16(top).u16(new int[] {4, 4, 6, 6, 6, 8, 8, 8, 10, 12, 8}[c] << 12 | (c < 2 || c == 3 ? 1 : c == 6 ? 2 : 0) << 10 | hp);
            b.u8(100 - 5 * c).u16(1450 - 35 * c);
            for (int slot = 0; slot < 8; slot++)
                for (int o = 0; o < 4; o++) {
                    // Absent options are written as 65535, 65535, 0.
                    if (o >= options(c, slot)) { b.u16(65535).u16(65535).u16(0); continue; }
                    // Colour names are picked from 153 to 160; other slots number their options on
                    // from firstName[slot].
                    int name = slot == 0 ? 153 + (c * 3 + o * 5) % 8 : firstName[slot] + o;
                    int kind = new int[] {0, 0, 0, 0, 0, 1, 3, 4}[slot], amount = slot < 4 ? 0 : o * (4 + slot);
                    // The second value is 0 for the first option and for every colour. The third
                    // packs kind << 13 with amount: slot 5, option 2 gives 1 << 13 | 18 = 8210.
                    b.u16(name).u16(o == 0 || slot == 0 ? 0 : (2 + c) * o + slot).u16(amount == 0 ? 0 : kind << 13 | amount);
                }
            b.u8(CAR_RGB[c].length);
            for (int rgb : CAR_RGB[c]) b.rgb(rgb);
            e.add(b.toByteArray());
        }
        save("CAR.pak", e);
    }

    // ---------------------------------------------------------------- TRACK.pak
    static final int[] SKY = {0x70A8E0, 0xE09060, 0x5080C0, 0x303850, 0x90B8E8, 0xF0C070, 0x60A0D0, 0x8090A0};
    static final int[] GROUND = {0x408030, 0xB06030, 0x206020, 0x404040, 0x80A0A0, 0xD0B060, 0x50A050, 0x707060};
    static final String[] PROPS = {"0123", "34", "01", "23", "0", "4", "012", "2"};

    static void tracks() throws Exception {
        List<byte[]> e = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // Track t has 120 + 20t segments, and 3 lanes give half 1100.
            int n = 120 + 20 * t, lanes = new int[] {3, 2, 3, 4, 2, 3, 4, 3}[t], half = 800 + 100 * lanes;
            int sky = SKY[t], ground = GROUND[t];
            B b = new B().u8(110 + t % 2).rgb(sky).rgb(ground).rgb(shade(ground, 6)).rgb(shade(sky, 7));
            b.u16(4000 + 300 * t).u8(0).u8(1).u16(900 + 40 * t).u16(120).u16(1000);
            b.add(new byte[9]).u16(half).u16(200).u16(0).rgb(0xFFFFFF).rgb(0xFFE080);
            b.u8(lanes).u8((1 << lanes) - 1).rgb(HUE[t + 1]);
            // sections of curves and hills; hills climb then fall by the same pitch
            int[] curve = new int[n], pitch = new int[n];
            // The generator is seeded per track, so every run writes the same sections.
            long r = 12345 + 77 * t;
            // The first 8 and last 6 segments stay straight and flat, and 4 plain segments follow
            // each section.
            for (int i = 8; i < n - 6; ) {
                r = r * 6364136223846793005L + 1442695040888963407L;
                // The unsigned shifts keep the remainders at 0 or above: len is 10 to 23, cv -5 to
                // 5 and hill -3 to 3.
                int len = 10 + (int) ((r >>> 33) % 14), cv = (int) ((r >>> 40) % 11) - 5, hill = (int) ((r >>> 50) % 7) - 3;
                for (int k = 0; k < len && i + k < n - 6; k++) {
                    // Curves of -1 to 1 become straight.
                    curve[i + k] = Math.abs(cv) < 2 ? 0 : cv;
                    // Example: len 10 with hill 2 gives five segments at 4, then five at -4.
                    pitch[i + k] = k < len / 2 ? hill * 2 : -hill * 2;
                }
                i += len + 4;
            }
            b.u16(n);
            for (int i = 0; i < n; i++) {
                int arrow = 0;
                // A straight segment with a curve within the next 5 gets arrow 1 for a negative
                // curve or 2 for a positive one; the farthest such curve is the one that counts.
                for (int k = 1; k < 6 && i + k < n; k++) if (curve[i + k] != 0 && curve[i] == 0) arrow = curve[i + k] < 0 ? 1 : 2;
                // u8 keeps the low byte, so -5 is stored as 251.
                b.u8(curve[i]).u8(pitch[i]).u8(arrow);
            }
            b.rgb(0x505058).rgb(0x303038).rgb(0x606068).rgb(0x404048).rgb(shade(HUE[t + 2], 6));
            b.u16(1400).u16(250).u16(300).u16(100).u16(60).u16(120).u16(80);
            b.u16(2).rgb(0x909090).u16(300).u16(500).rgb(HUE[t]).u16(150).u16(900);
            // object types: 0..3 scenery props, 4 and 5 spawned road objects (behaviour 0 and 1)
            int[] objSize = {100, 100, 100, 100, 60, 60};
            b.u16(6);
            for (int k = 0; k < 6; k++) {
                // Object k uses sprite 104 + k. Types 4 and 5 carry behaviour 0 and 1, and the
                // props carry 255.
                b.u8(33 + k).u8(104 + k).u8(0).u8(255).u8(255).u8(k < 4 ? 255 : k - 4);
                b.u16(0).u16(objSize[k]).u16(0).u8(0).u8(0);
            }
            b.u16(3); // zones: 0 tunnel lamps (drawn on odd tunnel segments), 1 billboard, 2 hill, line and side fill
            b.u8(2).u16(0).u8(0).rgb(0xFFF0A0).u8(1).u16(-150).u16(1200).u16(300).u16(60);
            b.u8(4).u16(0).u8(0).rgb(HUE[(t + 5) % 12]).u8(1).u16(1300).u16(500).u16(900).u16(500);
            b.u8(0).rgb(0x404040).u8(1).u16(1700).u16(0).u16(80).u16(500);
            b.u8(5).u16(0).u8(0).rgb(shade(ground, 5)).u8(2).u16(2500).u16(0).u16(3500).u16(1 << 14 | 1500).u16(4500).u16(0);
            b.u8(3).u16(2500).u16(20).u16(4500).u16(0x8000 | 20).u8(0).rgb(shade(ground, 7)).u8(4).u16(t % 2 + 1).u16(6000);
            int[][] tex = {{0, 1700}, {0, -1700}, {1, 1500}, {2, -1400}, {3, 1600}, {4, -400}, {5, 400}, {4, 300}};
            b.u16(tex.length);
            for (int[] x : tex) b.u8(x[0]).u16(x[1]);
            // These give the tunnel start and length, and where the 14-segment wall run begins.
            // Track 0 has 120 segments, a tunnel at 60 to 67 and a wall from 96.
            int ts = t % 2 == 0 ? n / 2 : n / 3, tl = 8 + t, wall = n * 3 / 4 + 6;
            for (int i = 0; i < n; i++) {
                // The first rule that matches sets a segment's flags, so the first 6 segments stay
                // plain and the tunnel wins over the later features.
                int f = 0;
                if (i < 6) f = 0;
                else if (i >= ts && i < ts + tl) f = i == ts || i == ts + tl - 1 ? 0x1000 : 0x1001;
                else if (i == n / 4 || i == n - 12) f = 0x7000;
                else if (i >= wall && i < wall + 14) f = 0x2000 | (i < wall + 7 ? 0 : 0x801);
                else if (i % 17 == 9) f = 0x6000 | 5 + i / 17 % 3;
                else if (i % 13 == 6) f = 0x5000 | 1 + i / 13 % 2 | (i / 13 % 4 > 1 ? 0x800 : 0);
                else if (i % 4 == 2) f = 0x3000 | PROPS[t].charAt(i / 4 % PROPS[t].length()) - '0';
                // Props cycle through PROPS[t] every 4 segments where no earlier rule matched: on
                // track 0, segment 10 gets prop 2 and segment 14 gets prop 3.
                b.u16(f);
            }
            b.u8(5); // rival table, the leader first: speed %, -, start segment, health, -
            // The rows are written from k = 4 down, so the first row is the fastest, 88 + t + 4,
            // and starts furthest ahead at segment 15 with health 140.
            for (int k = 4; k >= 0; k--) b.u8(88 + t + k).u16(0).u8(3 + 3 * k).u8(100 + 10 * k).u16(150);
            e.add(b.toByteArray());
        }
        save("TRACK.pak", e);
    }

    // ---------------------------------------------------------------- ROAD.pak
    static void road() throws Exception {
        List<byte[]> e = new ArrayList<>();
        int[] pal = {0x686870, 0x585860, 0xF0F0F0, 0xD02020, 0x303038};
        for (int k = 0; k < 2; k++) {
            int w = 32, h = 8;
            // The header gives a palette of pal.length 24-bit entries, then the width, the height,
            // 8 bits a pixel and a descriptor byte.
            B b = new B().u8(0).u8(1).u8(1).u16(0).u16(pal.length).u8(24).u32(0).u16(w).u16(h).u8(8).u8(0x20);
            // Each palette colour is written low byte first, so blue comes before red.
            for (int c : pal) b.u8(c).u8(c >> 8).u8(c >> 16);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    b.u8(x < 3 ? ((y / 2 + k) % 2 == 0 ? 3 : 2) : x < 4 ? 4 : x == 5 ? 2 : x >= 30 ? (y < 4 ? 2 : 0) : (x + y) % 7 == 0 ? 1 : 0);
            e.add(b.toByteArray());
        }
        save("ROAD.pak", e);
    }

    // ---------------------------------------------------------------- BGM.pak
    /** Note lists: pairs of (MIDI note or 0 for a rest, length in 1/8 beats). */
    static final int[][] TUNES = {
        {60, 4, 64, 4, 67, 4, 72, 4, 67, 4, 64, 4, 65, 4, 69, 4, 72, 8, 71, 4, 67, 4, 62, 8, 0, 4},
        {57, 4, 60, 4, 64, 4, 60, 4, 55, 4, 59, 4, 62, 8, 57, 4, 60, 4, 65, 4, 64, 8, 0, 4},
        {72, 2, 76, 2, 79, 2, 84, 8},
        {84, 1},
        {67, 4, 65, 4, 62, 4, 59, 4, 55, 12},
        {60, 2, 64, 2, 67, 2, 72, 4, 67, 2, 72, 10},
        {72, 3, 0, 5, 72, 3, 0, 5, 72, 3, 0, 5, 84, 10},
        {}, {}, {}, {}, {}, {},
        {48, 2, 55, 2, 60, 2, 55, 2, 50, 2, 57, 2, 62, 2, 57, 2, 53, 2, 60, 2, 65, 2, 60, 2, 55, 2, 62, 2, 67, 4},
        {}, {}, {}, {},
        {40, 3, 38, 3, 36, 10}};

    static void music() throws Exception {
        List<byte[]> e = new ArrayList<>();
        for (int[] tune : TUNES) {
            // A silent tune keeps its index with an empty entry.
            if (tune.length == 0) { e.add(new byte[0]); continue; }
            // At delta 0 come a set-tempo meta event and a program change on channel 0.
            B ev = new B().add(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 80});
            int rest = 0;
            for (int i = 0; i < tune.length; i += 2) {
                // At 96 ticks a quarter note, an eighth of a beat is 12 ticks, so length 4 becomes
                // 48.
                int len = tune[i + 1] * 12;
                // Rests add up and become the delta time before the next note on.
                if (tune[i] == 0) { rest += len; continue; }
                vlq(ev, rest).u8(0x90).u8(tune[i]).u8(100);
                // The note off follows after the note's length; velocity is 100 on and 0 off.
                vlq(ev, len).u8(0x80).u8(tune[i]).u8(0);
                rest = 0;
            }
            // A trailing rest delays the end-of-track event.
            vlq(ev, rest).u8(0xFF).u8(0x2F).u8(0);
            // This is the MIDI header: 6 bytes giving format 0, one track and 96 ticks per quarter
            // note.
            B m = new B().add("MThd".getBytes()).add(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96}).add("MTrk".getBytes());
            int n = ev.size();
            // The track length is written as a big-endian 32-bit value.
            m.add(new byte[] {(byte) (n >>> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}).add(ev.toByteArray());
            e.add(m.toByteArray());
        }
        e.add(new byte[0]); // the extra trailing offset gives entry 18 its size (count field 20)
        save("BGM.pak", e);
    }

    static B vlq(B b, int v) {
        // This writes a MIDI variable-length value, 7 bits a byte with the high bit set on all but
        // the last: 200 becomes 0x81 0x48. It writes at most three bytes, so values must stay
        // below 2^21.
        if (v >= 128 * 128) b.u8(0x80 | v >> 14 & 127);
        if (v >= 128) b.u8(0x80 | v >> 7 & 127);
        return b.u8(v & 127);
    }
}
