import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the suite's generated resources into the build's output folder: the data archive that
 * GameUtil.openDataFile reads (/head.bfc, the index, and one /N.bfc per entry), and the nine sound
 * files SoundManager loads. The archive holds the PNG chunk template, the palettes, every image the
 * code loads by name (blank placeholders: one plain colour each) and the three tables' data.
 *
 * Usage: java ResourceGenerator.java OUTPUT_DIR JAVA_SOURCE_DIR
 */
public class ResourceGenerator {

    // ---------------------------------------------------------------- the archive

    private static final Map<String, byte[]> archive = new LinkedHashMap<>();

    private static void put(String name, byte[] data) {
        if (name.length() > 16 || archive.containsKey(name)) {
            throw new IllegalStateException("bad archive name " + name);
        }
        archive.put(name, data);
    }

    /** head.bfc: count, then per entry a 16-byte zero-padded name, offset, chunk size, file number. */
    private static void writeArchive(Path out) throws IOException {
        Bytes head = new Bytes();
        head.u16(archive.size());
        int file = 0;
        for (Map.Entry<String, byte[]> e : archive.entrySet()) {
            byte[] name = new byte[16];
            byte[] chars = e.getKey().getBytes("ISO-8859-1");
            System.arraycopy(chars, 0, name, 0, chars.length);
            head.bytes(name);
            head.i32(0);
            head.u16(Math.min(e.getValue().length, 0xffff));
            head.u16(file);
            Files.write(out.resolve(file + ".bfc"), e.getValue());
            file++;
        }
        Files.write(out.resolve("head.bfc"), head.toByteArray());
    }

    // ---------------------------------------------------------------- images

    /** Index 0 is transparent in palette 'B' (the tRNS chunk), opaque in 'A'; '9' is the dim set. */
    private static final int[][] COLOURS = {
        {0, 0, 0}, {180, 148, 73}, {0, 60, 0}, {255, 255, 255},
        {190, 190, 190}, {255, 220, 60}, {200, 40, 40}, {60, 90, 200},
        {240, 140, 30}, {91, 209, 93}, {120, 60, 160}, {70, 70, 70},
        {60, 200, 220}, {210, 210, 220}, {30, 40, 90}, {90, 30, 30},
    };

    private static final int BROWN = 1, DARK_GREEN = 2, WHITE = 3, GREY = 4, YELLOW = 5,
            RED = 6, BLUE = 7, ORANGE = 8, GREEN = 9, PURPLE = 10, DARK_GREY = 11, CYAN = 12,
            SILVER = 13, NAVY = 14, MAROON = 15;

    /** The 64-byte chunk template buildPng copies from. */
    private static byte[] pngTemplate() {
        Bytes b = new Bytes();
        b.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        b.i32(13).ascii("IHDR").bytes(new byte[8]).u8(8).u8(3).u8(0).u8(0).u8(0);  // 0..28
        b.i32(1).ascii("tRNS").u8(0).i32(crc("tRNS", new byte[] {0}));             // 29..41
        b.ascii("PLTE");                                                          // 42..45
        b.ascii("IDAT").u8(0x78).u8(0x01);                                        // 46..51
        b.i32(0).ascii("IEND").i32(crc("IEND", new byte[0]));                     // 52..63
        return b.toByteArray();
    }

    private static byte[] rgb(int[][] colours, int shift) {
        Bytes b = new Bytes();
        for (int[] c : colours) {
            b.u8(c[0] >> shift).u8(c[1] >> shift).u8(c[2] >> shift);
        }
        return b.toByteArray();
    }

    /** LETTER.ppl: flags (bit 0 adds the tRNS chunk), entries - 1, the CRC of PLTE, the RGB bytes. */
    private static byte[] palette(int flags, byte[] rgb) {
        return new Bytes().u8(flags).u8(rgb.length / 3 - 1).i32(crc("PLTE", rgb)).bytes(rgb).toByteArray();
    }

    private static final Map<Character, byte[]> palettes = new LinkedHashMap<>();

    private static void palettes() {
        palettes.put('A', rgb(COLOURS, 0));
        palettes.put('B', rgb(COLOURS, 0));
        palettes.put('9', rgb(COLOURS, 1));
        put("A.ppl", palette(0, palettes.get('A')));
        put("B.ppl", palette(1, palettes.get('B')));
        put("9.ppl", palette(0, palettes.get('9')));
    }

    /** The PNG that SpriteLoader.buildPng assembles for a mode 0 image, built the same way. */
    private static byte[] assemble(int w, int h, byte[] deflate, byte[] rgb, boolean trns, int ihdrCrc,
                                   int idatCrc, int adler) {
        byte[] t = pngTemplate();
        Bytes b = new Bytes();
        b.bytes(t, 0, 16).i32(w).i32(h).bytes(t, 24, 5).i32(ihdrCrc);
        b.i32(rgb.length).bytes(t, 42, 4).bytes(rgb).i32(crc("PLTE", rgb));
        if (trns) {
            b.bytes(t, 29, 13);
        }
        b.i32(2 + deflate.length + 4).bytes(t, 46, 6).bytes(deflate).i32(adler).i32(idatCrc).bytes(t, 52, 12);
        return b.toByteArray();
    }

    /** Stored deflate blocks of whole rows, split as buildPng splits them. */
    private static byte[] stored(byte[] filtered, int w) {
        int limit = Short.MAX_VALUE - Short.MAX_VALUE % (w + 1);
        int blocks = 1 + (filtered.length - 1) / limit;
        Bytes b = new Bytes();
        int consumed = 0;
        for (int i = 0; i < blocks; i++) {
            boolean last = consumed + limit >= filtered.length;
            int len = last ? filtered.length - consumed : limit;
            b.u8(last ? 1 : 0).u8(len & 255).u8(len >> 8).u8(~len & 255).u8((~len >> 8) & 255);
            b.bytes(filtered, consumed, len);
            consumed += len;
        }
        return b.toByteArray();
    }

    /**
     * A mode 0 image file: header, palette letter, width, height, the CRCs of IHDR and IDAT and the
     * Adler-32 of the pixel rows, then the rows. The stored sums are those of the bytes buildPng
     * emits, and the assembled PNG is decoded here to prove it.
     */
    private static byte[] image(String name, int w, int h, char letter, int[] pixels) throws IOException {
        byte[] filtered = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                filtered[y * (w + 1) + 1 + x] = (byte) pixels[y * w + x];
            }
        }
        byte[] ihdr = new Bytes().i32(w).i32(h).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray();
        Adler32 adler = new Adler32();
        adler.update(filtered);
        byte[] deflate = stored(filtered, w);
        byte[] idat = new Bytes().u8(0x78).u8(0x01).bytes(deflate).i32((int) adler.getValue()).toByteArray();
        int ihdrCrc = crc("IHDR", ihdr);
        int idatCrc = crc("IDAT", idat);
        byte[] png = assemble(w, h, deflate, palettes.get(letter), letter == 'B', ihdrCrc, idatCrc,
                (int) adler.getValue());
        java.awt.image.BufferedImage decoded = ImageIO.read(new java.io.ByteArrayInputStream(png));
        if (decoded == null || decoded.getWidth() != w || decoded.getHeight() != h) {
            throw new IllegalStateException(name + " does not decode");
        }
        Bytes b = new Bytes().u8(0).u8(letter).u16(w).u16(h).i32(ihdrCrc).i32(idatCrc).i32((int) adler.getValue());
        for (int p : pixels) {
            b.u8(p);
        }
        return b.toByteArray();
    }

    /** One placeholder: its size, palette and colour, and its shape. */
    private static void placeholder(String name, int w, int h, char letter, int colour, String shape)
            throws IOException {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean on = true;
                if (shape.equals("disc")) {
                    double dx = x - (w - 1) / 2.0, dy = y - (h - 1) / 2.0;
                    on = dx * dx + dy * dy <= (w / 2.0) * (w / 2.0);
                } else if (shape.startsWith("glyphs")) {
                    // a block per glyph row, with a transparent last column and row between glyphs
                    int rowHeight = Integer.parseInt(shape.substring(6));
                    on = x < w - 1 && y % rowHeight < rowHeight - 1;
                }
                px[y * w + x] = on ? colour : 0;
            }
        }
        put(name, image(name, w, h, letter, px));
    }

    /**
     * Every image the code loads: the names written in the sources (every "NAME.pim" and
     * "NAME.ptd" literal) and the numbered ones the code builds. Sizes follow from where the code
     * draws each one.
     */
    private static void images(Path sources) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        Pattern literal = Pattern.compile("\"([A-Za-z0-9_]+\\.(pim|ptd))\"");
        try (Stream<Path> files = Files.list(sources)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = literal.matcher(new String(Files.readAllBytes(f), "ISO-8859-1"));
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
        for (int i = 1; i <= 10; i++) names.add("fire" + i + ".pim");
        for (int i = 1; i <= 4; i++) {
            names.add("bat" + (i - 1) + ".pim");
            names.add("lightning" + i + ".pim");
            names.add("splat" + i + ".pim");
            names.add("border" + i + ".pim");
        }
        for (int i = 1; i <= 5; i++) names.add("tubeanim_" + i + ".pim");

        for (String name : names) {
            String base = name.replaceAll("[0-9_]*\\.p(im|td)$", "");
            switch (base) {
                // the three boards and the sprite sheet their cells and flipper tiles are cut from
                case "main": placeholder(name, 243, 405, 'A', BROWN, "plain"); break;
                case "asub": placeholder(name, 216, 300, 'A', NAVY, "plain"); break;
                case "bsub": placeholder(name, 215, 345, 'A', MAROON, "plain"); break;
                case "obj": placeholder(name, 160, 160, 'B', GREY, "plain"); break;
                case "ball": placeholder(name, 11, 11, 'B', SILVER, "disc"); break;
                // 95 glyph rows of 8x8, and the small font's 66 rows of 7x8 (one column of spacing added)
                case "font": placeholder(name, 8, 95 * 8, 'B', WHITE, "glyphs8"); break;
                case "smlfont": placeholder(name, 7, 66 * 8, 'B', GREEN, "glyphs8"); break;
                case "loadingimage": placeholder(name, 208, 208, 'A', DARK_GREEN, "plain"); break;
                case "universal": placeholder(name, 120, 60, 'A', BLUE, "plain"); break;
                case "family": placeholder(name, 100, 50, 'B', PURPLE, "plain"); break;
                case "checkon": placeholder(name, 8, 8, 'B', GREEN, "plain"); break;
                case "checkoff": placeholder(name, 8, 8, 'B', DARK_GREY, "plain"); break;
                case "active": placeholder(name, 11, 12, 'B', YELLOW, "plain"); break;
                case "inactive": placeholder(name, 11, 12, 'B', DARK_GREY, "plain"); break;
                case "launchend": placeholder(name, 9, 16, 'B', YELLOW, "plain"); break;
                case "launchmid": placeholder(name, 8, 16, 'B', ORANGE, "plain"); break;
                case "temp": placeholder(name, 6, 44, 'B', RED, "plain"); break;  // the hole table's rod
                case "fire": placeholder(name, 208, 2, 'B', ORANGE, "plain"); break;
                case "bat": placeholder(name, 16, 12, 'B', PURPLE, "plain"); break;
                case "splat": placeholder(name, 16, 12, 'B', RED, "plain"); break;
                case "lightning": placeholder(name, 8, 45, 'B', CYAN, "plain"); break;
                case "border": placeholder(name, 18, 18, 'B', GREY, "plain"); break;
                case "tubeanim": placeholder(name, 16, 16, 'B', CYAN, "plain"); break;
                default:
                    if (name.startsWith("c_")) {
                        placeholder(name, 24, 32, 'B', ORANGE, "plain");  // dialog portraits
                    } else if (name.toLowerCase().endsWith("logo.pim")) {
                        placeholder(name, 120, 40, 'B', YELLOW, "plain");  // logos
                    } else {
                        throw new IllegalStateException("no placeholder for " + name);
                    }
            }
        }
    }

    // ---------------------------------------------------------------- tables

    /** One table: its size in table units, segments, flippers, rails and animation cells. */
    static final class Table {
        final int index, width, height, boardWidth, boardHeight;
        final List<int[]> segments = new ArrayList<>();  // x1, y1, x2, y2, type
        final List<Flipper> flippers = new ArrayList<>();
        final List<int[]> rails = new ArrayList<>();
        final int[][] cells;
        final int[][] overlays;

        Table(int index, int width, int height, int boardWidth, int boardHeight, int cells, int overlays) {
            this.index = index;
            this.width = width;
            this.height = height;
            this.boardWidth = boardWidth;
            this.boardHeight = boardHeight;
            // By default a cell is a 4x4 light in the column left of the playfield, and an
            // overlay a 4x4 piece at the right edge; the tables place the ones their rules use.
            this.cells = new int[cells][];
            for (int i = 0; i < cells; i++) {
                this.cells[i] = new int[] {1, 12 + 4 * i % (boardHeight - 16), 150, 150, 4, 4};
            }
            this.overlays = new int[overlays][];
            for (int i = 0; i < overlays; i++) {
                this.overlays[i] = new int[] {boardWidth - 5, 12 + 4 * i % (boardHeight - 16), 150, 150, 4, 4};
            }
        }

        /**
         * Segments along a path of points. Each one blocks (or reports) a ball on its left, walking
         * from point to point with y growing downwards: walk east along a floor, south down a left
         * wall.
         */
        Table path(int type, int... xy) {
            for (int i = 0; i + 3 < xy.length; i += 2) {
                segments.add(new int[] {xy[i], xy[i + 1], xy[i + 2], xy[i + 3], type});
            }
            return this;
        }

        /** A closed post or bumper: its outline walked so that the outside lies on the left. */
        Table post(int type, int... xy) {
            int[] closed = java.util.Arrays.copyOf(xy, xy.length + 2);
            closed[xy.length] = xy[0];
            closed[xy.length + 1] = xy[1];
            return path(type, closed);
        }

        /** A six-sided bumper or post of one type around a centre. */
        Table bumper(int type, int cx, int cy, int r) {
            int[] xy = new int[12];
            for (int i = 0; i < 6; i++) {
                xy[2 * i] = (int) Math.round(cx + r * Math.cos(Math.PI * i / 3));
                xy[2 * i + 1] = (int) Math.round(cy + r * Math.sin(Math.PI * i / 3));
            }
            return post(type, xy);
        }

        /** A square target of one type around a centre. */
        Table square(int type, int cx, int cy, int half) {
            return post(type, cx - half, cy - half, cx + half, cy - half, cx + half, cy + half, cx - half, cy + half);
        }

        /**
         * Puts the animation cells that show a flag as a 6x6 light at a table position: on the
         * main table flag f has the cell pair 2f (below 25) or the pair setFlag moves it to
         * (above 29); on the hole table one cell each.
         */
        Table lamp(int flag, int x, int y) {
            int cell = flag;
            int[] light = {x * boardWidth / width - 3, y * boardHeight / height - 3, 150, 150, 6, 6};
            if (index == 0) {
                cell = flag < 25 ? 2 * flag : flag + 42 > 74 ? 74 + (flag + 42 - 74) * 2 : flag + 42;
                cells[cell + 1] = light;
            }
            cells[cell] = light;
            return this;
        }

        Table rail(int... xy) {
            rails.add(xy);
            return this;
        }
    }

    /**
     * A flipper: twenty frames (0 at rest, 19 fully raised) of three parts each, turning about its
     * pivot: part 0 the top face (the face that pushes), part 1 the underside, part 2 the tip.
     * Types 0 and 2 follow the left key, 1 and 3 the right.
     */
    static final class Flipper {
        final int pivotX, pivotY, type, length;
        final double rest, raised;

        Flipper(int pivotX, int pivotY, int type, int length, double restDegrees, double raisedDegrees) {
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.type = type;
            this.length = length;
            this.rest = Math.toRadians(restDegrees);
            this.raised = Math.toRadians(raisedDegrees);
        }

        /** The frame's three parts as x1, y1, x2, y2 (table units). */
        int[][] frame(int k) {
            double a = rest + (raised - rest) * k / 19.0;
            // a left flipper points east of its pivot, a right one west; angles turn the tip down
            int dir = (type == 1 || type == 3) ? -1 : 1;
            int tipX = (int) Math.round(pivotX + dir * length * Math.cos(a));
            int tipY = (int) Math.round(pivotY + length * Math.sin(a));
            double nx = (tipY - pivotY) / (double) length * dir, ny = -(tipX - pivotX) / (double) length * dir;
            int capX = (int) Math.round(6 * nx), capY = (int) Math.round(6 * ny);
            if (dir == 1) {
                return new int[][] {{pivotX, pivotY, tipX, tipY}, {tipX, tipY, pivotX, pivotY},
                                    {tipX + capX, tipY + capY, tipX - capX, tipY - capY}};
            }
            return new int[][] {{tipX, tipY, pivotX, pivotY}, {pivotX, pivotY, tipX, tipY},
                                {tipX - capX, tipY - capY, tipX + capX, tipY + capY}};
        }
    }

    /** A segment record: four shorts, the plane offset and the unit normal in 16.16, the type. */
    private static void segment(Bytes b, int x1, int y1, int x2, int y2, int type, boolean withType) {
        double len = Math.hypot(x2 - x1, y2 - y1);
        double nx = (y2 - y1) / len, ny = -(x2 - x1) / len;
        b.u16(x1).u16(y1).u16(x2).u16(y2);
        b.i32((int) Math.round((nx * x1 + ny * y1) * 65536)).i32((int) Math.round(nx * 65536))
                .i32((int) Math.round(ny * 65536));
        if (withType) {
            b.u8(type);
        }
    }

    private static void writeTable(Table t) {
        int n = t.index;
        if (t.segments.size() >= 200) {
            throw new IllegalStateException("codes from 200 up name flipper parts");
        }
        // tcmN.bin: count, grid columns (22) and a spare byte, size in units, the segments
        Bytes tcm = new Bytes().u16(t.segments.size()).u8(22).u8(0).u16(t.width).u16(t.height);
        for (int[] s : t.segments) {
            segment(tcm, s[0], s[1], s[2], s[3], s[4], true);
        }
        put("tcm" + n + ".bin", tcm.toByteArray());

        // flipN.bin: per flipper its pivot (16.16), type, 20 frames of 3 parts, its grid cells
        Bytes flip = new Bytes().u8(t.flippers.size());
        for (Flipper f : t.flippers) {
            flip.i32(f.pivotX << 16).i32(f.pivotY << 16).u8(f.type);
            int[] box = {9999, 9999, -9999, -9999};
            for (int k = 0; k < 20; k++) {
                for (int[] p : f.frame(k)) {
                    segment(flip, p[0], p[1], p[2], p[3], 0, false);
                    box[0] = Math.min(box[0], Math.min(p[0], p[2]));
                    box[1] = Math.min(box[1], Math.min(p[1], p[3]));
                    box[2] = Math.max(box[2], Math.max(p[0], p[2]));
                    box[3] = Math.max(box[3], Math.max(p[1], p[3]));
                }
            }
            flip.u8(box[0] / 50).u8(box[1] / 50).u8(box[2] / 50).u8(box[3] / 50);
        }
        put("flip" + n + ".bin", flip.toByteArray());

        // tcmN_.grid: per 50-unit cell of 22 columns the codes of the segments and flipper parts
        // within reach of a ball whose left/top edge lies in the cell
        int rows = (t.height + 100) / 50;
        List<List<Integer>> cells = new ArrayList<>();
        for (int cy = 0; cy < rows; cy++) {
            for (int cx = 0; cx < 22; cx++) {
                List<Integer> codes = new ArrayList<>();
                int x0 = cx * 50 - 8, x1 = cx * 50 + 108, y0 = cy * 50 - 8, y1 = cy * 50 + 108;
                for (int i = 0; i < t.segments.size(); i++) {
                    int[] s = t.segments.get(i);
                    if (overlaps(x0, y0, x1, y1, s[0], s[1], s[2], s[3])) {
                        codes.add(i);
                    }
                }
                for (int v = 0; v < t.flippers.size(); v++) {
                    Flipper f = t.flippers.get(v);
                    boolean near = false;
                    for (int k = 0; k < 20 && !near; k++) {
                        for (int[] p : f.frame(k)) {
                            near |= overlaps(x0, y0, x1, y1, p[0], p[1], p[2], p[3]);
                        }
                    }
                    if (near) {
                        for (int part = 0; part < 4; part++) {
                            codes.add(200 + 10 * v + part);
                        }
                    }
                }
                cells.add(codes);
            }
        }
        int ints = 0;
        for (List<Integer> c : cells) {
            ints += c.size() / 4 + 1;
        }
        Bytes grid = new Bytes().u16(ints).u16(cells.size());
        for (List<Integer> c : cells) {
            grid.u8(c.size());
            for (int code : c) {
                grid.u8(code);
            }
        }
        put("tcm" + n + "_.grid", grid.toByteArray());

        // railNI.bin: count, then the points in table units
        for (int i = 0; i < t.rails.size(); i++) {
            int[] r = t.rails.get(i);
            Bytes rail = new Bytes().u16(r.length / 2);
            for (int v : r) {
                rail.u16(v);
            }
            put("rail" + n + i + ".bin", rail.toByteArray());
        }

        // animationsN.bin and overlayN.bin: 7 shorts a cell (state, x, y, source x, y, width, height)
        put("animations" + n + ".bin", cells(t.cells));
        if (t.overlays.length > 0) {
            put("overlay" + n + ".bin", cells(t.overlays));
        }
    }

    private static byte[] cells(int[][] cells) {
        Bytes b = new Bytes();
        for (int[] c : cells) {
            b.u16(0);
            for (int v : c) {
                b.u16(v);
            }
        }
        return b.toByteArray();
    }

    private static boolean overlaps(int x0, int y0, int x1, int y1, int ax, int ay, int bx, int by) {
        return Math.max(ax, bx) >= x0 && Math.min(ax, bx) <= x1 && Math.max(ay, by) >= y0 && Math.min(ay, by) <= y1;
    }

    /**
     * The main table, 1080 x 1800 units on a 243 x 405 board (0.225 pixels a unit). The plunger
     * lane runs up the right side (ball set at 910/960, 1500), the flippers and the drain lie at
     * the bottom, an upper flipper on the right. Left flipper shots go up and left (the left ramp,
     * the targets 8 to 11), right flipper shots up and right (the right ramp, the saucer and the
     * targets 12 to 14 on the lane divider).
     */
    private static Table mainTable() {
        Table t = new Table(0, 1080, 1800, 243, 405, 92, 67);
        t.path(0, 850, 75, 200, 75, 110, 120, 55, 200, 40, 300, 40, 1420, 280, 1628);  // top, left wall, left inlane
        t.path(0, 990, 1540, 990, 300, 975, 190, 930, 120, 850, 75);                   // right wall, top right curve
        t.path(0, 680, 1628, 930, 1420, 930, 380);                                     // right inlane, lane divider
        t.path(0, 930, 380, 930, 1540);                                                // divider, lane side
        t.path(0, 930, 380, 990, 340);                                                 // one-way gate at the lane top
        t.path(1, 925, 1525, 995, 1525);                                               // the plunger rest
        t.path(0, 280, 1660, 330, 1800);                                               // funnel under the flippers
        t.path(0, 630, 1800, 680, 1660);
        t.path(2, 330, 1790, 630, 1790);                                               // drain
        t.post(0, 676, 780, 710, 780, 710, 820, 676, 820);                             // post at the upper flipper's pivot
        t.path(4, 110, 1250, 220, 1470).path(0, 220, 1470, 110, 1400, 110, 1250);      // slingshots
        t.path(5, 750, 1470, 860, 1250).path(0, 860, 1250, 860, 1400, 750, 1470);
        t.bumper(100, 330, 420, 40).bumper(101, 520, 380, 40).bumper(102, 430, 560, 40)
                .bumper(103, 240, 640, 40).bumper(104, 630, 560, 40);
        for (int i = 0; i < 5; i++) {
            t.square(0, 240 + 120 * i, 195, 6);                                        // posts between the top lanes
        }
        for (int i = 0; i < 4; i++) {
            t.path(20 + i, 250 + 120 * i, 200, 350 + 120 * i, 200);                    // top lanes 20 to 23
            t.path(24 + i, 300 + 100 * i, 1150, 360 + 100 * i, 1150);                  // lamps 24 to 27
            t.path(8 + i, 42, 450 + 80 * i, 42, 510 + 80 * i);                         // targets 8 to 11, left wall
        }
        for (int i = 0; i < 3; i++) {
            t.path(12 + i, 928, 560 + 80 * i, 928, 500 + 80 * i);                      // targets 12 to 14, divider
        }
        t.path(16, 926, 470, 926, 410);                                                // saucer
        t.path(6, 42, 800, 42, 1200);                                                  // left ramp entrance
        t.path(7, 928, 1300, 928, 780);                                                // right ramp entrance
        t.path(28, 180, 1060, 260, 1060);                                              // bat stage entrance
        t.path(29, 380, 1300, 580, 1300);                                              // pushers
        t.path(37, 380, 330, 580, 330);
        t.flippers.add(new Flipper(290, 1640, 0, 170, 28, -25));
        t.flippers.add(new Flipper(676, 800, 1, 150, 28, -25));
        t.flippers.add(new Flipper(670, 1640, 1, 170, 28, -25));
        t.rail(70, 800, 70, 250, 160, 120, 450, 100, 780, 160, 885, 400, 885, 1200);  // left ramp, to the right inlane
        t.rail(890, 800, 880, 450, 800, 150, 500, 100, 200, 160, 75, 400, 75, 1100);  // right ramp, to the left inlane
        for (int i = 0; i < 4; i++) {
            t.lamp(9 + i, 75, 480 + 80 * i).lamp(13 + i, 300 + 120 * i, 240).lamp(32 + i, 330 + 100 * i, 1190);
        }
        for (int i = 0; i < 3; i++) {
            t.lamp(i, 75, 900 + 60 * i).lamp(3 + i, 895, 900 + 60 * i);  // ramp combos
        }
        for (int i = 0; i < 5; i++) {
            t.lamp(36 + i, 400 + 40 * i, 1400);  // extra ball, multipliers 2 to 8
        }
        t.lamp(6, 895, 760).lamp(7, 460, 1000).lamp(8, 500, 1000);
        t.cells[51] = new int[] {209, 359, 100, 100, 14, 38};  // the plunger
        return t;
    }

    /**
     * A sub-table's frame: the right wall at 960, the left and top walls, the inlanes down to
     * the two flippers pivoting at 300 and 700, the funnel under them and the drain.
     */
    private static void subTable(Table t, int left, int top, int pivotY) {
        t.path(0, 960, pivotY - 160, 960, top, left, top, left, pivotY - 160, 288, pivotY - 12);
        t.path(0, 712, pivotY - 12, 960, pivotY - 160);
        t.path(0, 288, pivotY + 10, 330, pivotY + 160);
        t.path(0, 670, pivotY + 160, 712, pivotY + 10);
        t.path(2, 330, pivotY + 150, 670, pivotY + 150);
        t.flippers.add(new Flipper(300, pivotY, 0, 180, 28, -25));
        t.flippers.add(new Flipper(700, pivotY, 1, 180, 28, -25));
    }

    /** The bat stage, 1000 x 1000 units on a 216 x 300 board. */
    private static Table batTable() {
        Table t = new Table(1, 1000, 1000, 216, 300, 22, 0);
        subTable(t, 40, 40, 880);
        t.path(8, 42, 250, 42, 650);                                 // charge target
        t.bumper(100, 350, 300, 40).bumper(101, 650, 300, 40).bumper(104, 500, 480, 40);
        t.path(6, 958, 650, 958, 250);                               // ramp entrance
        t.rail(900, 380, 880, 120, 600, 80, 420, 140);
        return t;
    }

    /** The hole table, 1000 x 1150 units on a 215 x 345 board; the ball comes in along rail 0. */
    private static Table holeTable() {
        Table t = new Table(2, 1000, 1150, 215, 345, 32, 17);
        subTable(t, 110, 60, 1010);
        // sixteen hole targets 30 + 4 * row + column: a row is a stack of four at one x, its
        // columns at the y of the exits (ExtraTableView.holeX/holeY) the ball is sent out from
        int[] columnY = {184, 252, 318, 386};
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                t.square(30 + 4 * row + column, 330 + 95 * row, columnY[column], 20);
                // ExtraTableView lights the flag pair 2 * (4 * row + 3 - column) of a hole
                int flag = 2 * (4 * row + 3 - column);
                t.lamp(flag, 320 + 95 * row, columnY[column]).lamp(flag + 1, 340 + 95 * row, columnY[column]);
            }
        }
        t.path(8, 958, 650, 958, 350);                               // capture hole
        t.path(6, 112, 450, 112, 750);                               // return lane
        t.rail(60, 700, 60, 150, 130, 90, 180, 100);                // from the entry at 60, 800 onto the table
        return t;
    }

    // ---------------------------------------------------------------- sounds

    /** 0.1 s of 8-bit silence at 8 kHz. */
    private static byte[] wav() {
        int n = 800;
        Bytes b = new Bytes().ascii("RIFF").le32(36 + n).ascii("WAVE");
        b.ascii("fmt ").le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8);
        b.ascii("data").le32(n);
        for (int i = 0; i < n; i++) {
            b.u8(0x80);
        }
        return b.toByteArray();
    }

    /** A one-track MIDI file of one quarter note's silence. */
    private static byte[] midi() {
        byte[] track = {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20, 0x60, (byte) 0xff, 0x2f, 0};
        return new Bytes().ascii("MThd").i32(6).u16(0).u16(1).u16(96).ascii("MTrk").i32(track.length).bytes(track)
                .toByteArray();
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        Files.createDirectories(out);
        put("pngDat.bin", pngTemplate());
        palettes();
        images(Paths.get(args[1]));
        writeTable(mainTable());
        writeTable(batTable());
        writeTable(holeTable());
        writeArchive(out);
        for (String s : new String[] {"pinball-tester", "getready", "gameover", "drain8"}) {
            Files.write(out.resolve(s + ".mid"), midi());
        }
        for (String s : new String[] {"klir", "slingshot", "splat", "targethit", "drain8"}) {
            Files.write(out.resolve(s + ".wav"), wav());
        }
    }

    private static int crc(String chunk, byte[] data) {
        CRC32 c = new CRC32();
        c.update(chunk.getBytes());
        c.update(data);
        return (int) c.getValue();
    }

    /** Big-endian writer, as DataInputStream reads. */
    static final class Bytes {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Bytes u8(int v) {
            buf.write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes i32(int v) {
            return u16(v >>> 16).u16(v);
        }

        Bytes le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes le32(int v) {
            return le16(v).le16(v >>> 16);
        }

        Bytes ascii(String s) {
            for (char c : s.toCharArray()) {
                u8(c);
            }
            return this;
        }

        Bytes bytes(byte[] b) {
            return bytes(b, 0, b.length);
        }

        Bytes bytes(byte[] b, int off, int len) {
            buf.write(b, off, len);
            return this;
        }

        byte[] toByteArray() {
            return buf.toByteArray();
        }
    }
}
