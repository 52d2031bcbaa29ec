import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: java tools/PackBuilder.java SRC_DIR OUT_DIR. Each SRC_DIR/NAME.txt becomes
 * OUT_DIR/NAME: a pack read by DataReader, that is (blocks + 1) little-endian int offsets (0, then
 * the end of each block, counted from the end of the table) and the block bytes; or, when its
 * first directive is "raw FILENAME", the plain file OUT_DIR/FILENAME. One directive a line, '#'
 * starts a comment:
 *   block [N]          start the next block (N, if given, must be its index)
 *   u8 V...            bytes            s32 V...       little-endian ints (DataReader.readInt)
 *   hex XX...          bytes in hex     ascii WORD     its ASCII bytes          zero N  N zero bytes
 *   image W H AARRGGBB a one-frame palette ImageSet (format 0x20) of one colour
 *   layer W H X0 Y0 X1 Y1 AARRGGBB...  a palette ImageSet, one frame per colour: a rectangle on
 *                      the transparent key
 *   sheet / part W H [AX AY [N]] / group SPAN PART... / end
 *                      a SpriteSheet (see sheet() below)
 * Values are decimal or 0x hex.
 */
public class PackBuilder {
    public static void main(String[] args) throws Exception {
        File[] files = new File(args[0]).listFiles((d, n) -> n.endsWith(".txt"));
        java.util.Arrays.sort(files);
        new File(args[1]).mkdirs();
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - 4);
            List<ByteArrayOutputStream> blocks = new ArrayList<>();
            ByteArrayOutputStream cur = null;
            String raw = null;
            int lineNo = 0;
            for (String line : Files.readAllLines(f.toPath())) {
                lineNo++;
                int hash = line.indexOf('#');
                String[] t = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
                if (t[0].isEmpty()) {
                    continue;
                }
                try {
                    if (t[0].equals("raw")) {
                        raw = t[1];
                        cur = new ByteArrayOutputStream();
                    } else if (t[0].equals("block")) {
                        if (t.length > 1 && num(t[1]) != blocks.size()) {
                            throw new Exception("this is block " + blocks.size());
                        }
                        blocks.add(cur = new ByteArrayOutputStream());
                    } else {
                        emit(cur, t);
                    }
                } catch (Exception e) {
                    throw new Exception(f + ":" + lineNo + ": " + line, e);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (raw != null) {
                cur.writeTo(out);
                name = raw;
            } else {
                int off = 0;
                le(out, 0);
                for (ByteArrayOutputStream b : blocks) {
                    le(out, off += b.size());
                }
                for (ByteArrayOutputStream b : blocks) {
                    b.writeTo(out);
                }
            }
            Files.write(new File(args[1], name).toPath(), out.toByteArray());
        }
    }

    static List<int[]> parts, groups;

    static void emit(ByteArrayOutputStream b, String[] t) throws Exception {
        String op = t[0];
        if (op.equals("sheet")) {
            parts = new ArrayList<>();
            groups = new ArrayList<>();
        } else if (op.equals("part")) {
            int[] p = {num(t[1]), num(t[2]), 0, 0, 1};
            for (int i = 3; i < t.length; i++) {
                p[i - 1] = num(t[i]);
            }
            if (p[0] < 1 || p[0] > 127 || p[1] < 1 || p[1] > 127) {
                throw new Exception("part size must be 1..127");
            }
            parts.add(p);
        } else if (op.equals("group")) {
            int[] g = new int[t.length - 1];
            for (int i = 1; i < t.length; i++) {
                g[i - 1] = num(t[i]);
            }
            groups.add(g);
        } else if (op.equals("end")) {
            sheet(b);
        } else if (op.equals("image")) {
            int w = num(t[1]), h = num(t[2]);
            b.write(0x21);
            be(b, 1, 2);
            le(b, (int) Long.parseLong(t[3], 16));
            be(b, w, 2);
            be(b, h, 2);
            b.write(new byte[w * h]);
        } else if (op.equals("layer")) {
            // A palette ImageSet with one frame per colour: the rectangle X0,Y0..X1,Y1 in that
            // colour on the transparent key 0x00FF00FF (SpriteSlot.applyTransparency skips it).
            int w = num(t[1]), h = num(t[2]), n = t.length - 7;
            b.write(0x20 | n);
            be(b, 2, 2);
            for (int i = 0; i < n; i++) {
                le(b, 0x00FF00FF);
                le(b, (int) Long.parseLong(t[7 + i], 16));
            }
            be(b, w, 2);
            be(b, h, 2);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    b.write(x >= num(t[3]) && y >= num(t[4]) && x < num(t[5]) && y < num(t[6]) ? 1 : 0);
                }
            }
        } else if (op.equals("zero")) {
            b.write(new byte[num(t[1])]);
        } else if (op.equals("ascii")) {
            b.write(t[1].getBytes("US-ASCII"));
        } else {
            for (int i = 1; i < t.length; i++) {
                if (op.equals("u8")) {
                    b.write(num(t[i]));
                } else if (op.equals("s32")) {
                    le(b, num(t[i]));
                } else if (op.equals("hex")) {
                    for (int j = 0; j < t[i].length(); j += 2) {
                        b.write(Integer.parseInt(t[i].substring(j, j + 2), 16));
                    }
                } else {
                    throw new Exception("unknown directive " + op);
                }
            }
        }
    }

    /**
     * SpriteSheet.load layout with flags 0x480 (part sizes present, part widths as shorts): part i
     * has N pieces, each cell i (W x H at 0,0 of the sheet's image), and is drawn with its top-left
     * at (x - AX, y - AY). A group is a span followed by one part index per frame.
     */
    static void sheet(ByteArrayOutputStream b) throws Exception {
        int n = parts.size(), pieces = 0, frames = 0;
        le(b, 0x480);
        b.write(n);
        b.write(new byte[2 * n]); // cell source x, y
        for (int f = 0; f < 2; f++) {
            for (int[] p : parts) {
                b.write(p[f]); // cell width, height
            }
        }
        b.write(n);
        for (int[] p : parts) {
            be(b, p[0], 2); // part width
        }
        for (int f = 1; f < 5; f++) {
            for (int[] p : parts) {
                if (f == 4) {
                    be(b, p[4], 2); // piece count
                    pieces += p[4];
                } else {
                    b.write(p[f]); // part height, anchor x, anchor y
                }
            }
        }
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < parts.get(i)[4]; k++) {
                be(b, i, 2); // piece -> cell i
            }
        }
        b.write(new byte[2 * pieces]); // piece x, y offsets
        b.write(groups.size());
        for (int[] g : groups) {
            b.write(g.length - 1);
            frames += g.length - 1;
        }
        for (int[] g : groups) {
            for (int i = 1; i < g.length; i++) {
                b.write(g[i]); // frame -> part
            }
        }
        for (int[] g : groups) {
            for (int i = 1; i < g.length; i++) {
                b.write(g[0]); // frame span in ticks
            }
        }
        b.write(0); // no extra levels
    }

    static int num(String s) {
        return (int) (s.startsWith("0x") ? Long.parseLong(s.substring(2), 16)
                : s.startsWith("-0x") ? -Long.parseLong(s.substring(3), 16) : Long.parseLong(s));
    }

    static void le(ByteArrayOutputStream b, int v) {
        for (int i = 0; i < 4; i++) {
            b.write(v >> (8 * i));
        }
    }

    static void be(ByteArrayOutputStream b, int v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            b.write(v >> (8 * i));
        }
    }
}
