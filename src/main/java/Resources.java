/*
 * Static services the engine shares: the offset tables of the data packs, the text table and the
 * one font it is drawn in, the save slots in the record store, the sound player, and the screens
 * shown while loading or paused. Text comes from /text.txt, one "ID label" entry per line in
 * UTF-8, and is drawn in white in a small system font. Sounds play the one placeholder
 * /sound.wav; a host that cannot play it is ignored and the game goes on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class Resources {
    /**
     * Block offsets of each pack, one more than its block count; DataReader.openTable fills them.
     */
    public static int[] msTable = new int[13];
    public static int[] wsTable = new int[14];
    public static int[] rsTable = new int[7];
    public static int[] ciTable = new int[17];
    public static int[] mwTable = new int[12];
    public static int[] introiTable = new int[6];
    public static int[] introsTable = new int[3];
    public static int[] wbTable = new int[5];
    public static int[] lbTable = new int[2];

    /**
     * Nonzero hands the loop and paint to updateLoad and renderLoadState; nothing sets it.
     */
    public static int loadState = 0;
    /**
     * Set once the text is loaded: labels can be drawn, so the loading label and the pause
     * screen (which pauseGame waits for) can be shown.
     */
    public static boolean softKeysShown;
    /**
     * Set when the options change: stopGame then keeps them with flushSave before the loop ends.
     */
    public static boolean saveOnExit;
    /**
     * The text set chosen by selectAsset, read by the menu loader into BattleMap.defaultSet.
     */
    public static int defaultSet;
    public static int textHeight;

    private static Font font;
    private static Hashtable texts = new Hashtable();
    private static Player player;
    private static boolean soundOff;

    public static void init() {
        setFont(0);
    }

    /**
     * Menu loader step 0: reads the text table once.
     */
    public static void initResources() {
        if (texts.isEmpty()) {
            try {
                InputStream in = Engine.openResource("text.txt");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                String s = new String(out.toByteArray(), "UTF-8");
                for (int pos = 0; pos < s.length();) {
                    int end = s.indexOf('\n', pos);
                    if (end < 0) {
                        end = s.length();
                    }
                    String line = s.substring(pos, end).trim();
                    pos = end + 1;
                    int space = line.indexOf(' ');
                    if (space > 0) {
                        texts.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1));
                    }
                }
            } catch (Exception e) {
            }
        }
        softKeysShown = true;
    }

    /**
     * Menu loader step 1: the options kept by flushSave at the last exit, if any.
     */
    public static void prepareAssets() {
        ByteArrayInputStream in = openSlot(OPTIONS_SLOT);
        if (in != null) {
            Engine.setOptionMode(in.read());
            saveOnExit = false;
        }
    }

    // Loader steps whose work the code does not show; they have nothing to do here.
    public static void prepareScene() {
    }

    public static void prepareHud() {
    }

    public static void selectHud(int id) {
    }

    public static void selectLayer(int id) {
    }

    public static void setLoaded(boolean loaded) {
    }

    public static void setStage(int stage) {
    }

    public static void selectAsset(int set) {
        defaultSet = set;
    }

    /**
     * Frees the sound player before a loader fills memory with assets.
     */
    public static void resetResources() {
        stopAll();
    }

    public static void updateLoad() {
        loadState = 0;
    }

    public static void renderLoadState(Graphics g) {
        drawScreen(g, 318);
    }

    /**
     * The pause screen: releasing 5 resumes (Engine.keyReleased).
     */
    public static void renderPause(Graphics g) {
        drawScreen(g, 400);
    }

    private static void drawScreen(Graphics g, int id) {
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        setFont(0);
        drawTextBox(g, id, 0, 0, Engine.screenWidth, Engine.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void onPause() {
        stopAll();
    }

    public static void releaseBuffers() {
        stopAll();
    }

    // The sound player is made again at the next event, so there is nothing to reload.
    public static void reloadBuffers() {
    }

    /**
     * Keeps the options (Engine.setOptionMode's mode, BattleMap.optionMode) in their own slot.
     */
    public static void flushSave() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(BattleMap.optionMode);
            writeSlot(OPTIONS_SLOT, out);
        } catch (Exception e) {
        }
        saveOnExit = false;
    }

    // ---- Text ----

    public static void setFont(int id) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, id == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        textHeight = font.getHeight();
    }

    /**
     * The label of a text id, or "" for an id the text file lacks.
     */
    public static String getText(int id) {
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    public static int getStringWidth(int id) {
        return font.stringWidth(getText(id));
    }

    public static void drawString(Graphics g, int id, int x, int y, int anchor) {
        draw(g, getText(id), x, y, anchor);
    }

    public static int countLines(int id, int width) {
        return wrap(getText(id), width).size();
    }

    /**
     * Draws the lines of a text, wrapped to w, from line firstLine on, as many as fit in h. The
     * anchor places the lines in the box: LEFT/HCENTER/RIGHT each line, TOP/VCENTER/BOTTOM the
     * block.
     */
    public static void drawTextBox(Graphics g, int id, int x, int y, int w, int h, int firstLine, int anchor) {
        Vector lines = wrap(getText(id), w);
        int count = Math.min(lines.size() - firstLine, h / textHeight);
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - count * textHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - count * textHeight;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        for (int i = 0; i < count; i++) {
            draw(g, (String) lines.elementAt(firstLine + i), x, y + i * textHeight, anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
    }

    /**
     * A name typed by the player, kept as its characters.
     */
    public static short[] getStringPieces(String s) {
        short[] pieces = new short[s.length()];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = (short) s.charAt(i);
        }
        return pieces;
    }

    public static int getPiecesWidth(String s) {
        return font.stringWidth(s);
    }

    public static void drawStringPieces(Graphics g, short[] pieces, int x, int y, int anchor) {
        char[] chars = new char[pieces.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) pieces[i];
        }
        draw(g, new String(chars), x, y, anchor);
    }

    /**
     * MIDP's drawString takes no VCENTER, so that becomes TOP half a line higher; a missing
     * vertical or horizontal part becomes TOP or LEFT.
     */
    private static void draw(Graphics g, String s, int x, int y, int anchor) {
        int v = anchor & (Graphics.BOTTOM | Graphics.BASELINE);
        int h = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, (v == 0 ? Graphics.TOP : v) | (h == 0 ? Graphics.LEFT : h));
    }

    /**
     * Breaks s at spaces into lines no wider than width; a word wider than that keeps a line
     * to itself.
     */
    private static Vector wrap(String s, int width) {
        Vector lines = new Vector();
        String line = "";
        s = s + " ";
        for (int start = 0, space; (space = s.indexOf(' ', start)) >= 0; start = space + 1) {
            String word = s.substring(start, space);
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(next) > width) {
                lines.addElement(line);
                next = word;
            }
            line = next;
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        return lines;
    }

    // ---- Saves: one record store per slot, holding one record ----

    /**
     * Slot 0 holds the progress, 1..5 the stories, this one the options.
     */
    private static final int OPTIONS_SLOT = 6;

    public static void writeSlot(int slot, ByteArrayOutputStream data) throws Exception {
        byte[] bytes = data.toByteArray();
        RecordStore store = RecordStore.openRecordStore("save" + slot, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
        } else {
            store.setRecord(1, bytes, 0, bytes.length);
        }
        store.closeRecordStore();
    }

    /**
     * The slot's record, or null when the slot was never written.
     */
    public static ByteArrayInputStream openSlot(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            byte[] bytes = store.getRecord(1);
            store.closeRecordStore();
            return new ByteArrayInputStream(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- Sound ----

    /**
     * Plays the placeholder sound for event id, arg times. A host that refuses is ignored.
     */
    public static void playEvent(int id, int arg) {
        stopAll();
        if (soundOff) {
            return;
        }
        try {
            player = Manager.createPlayer(Engine.openResource("sound.wav"), "audio/x-wav");
            player.addPlayerListener(Engine.instance);
            player.setLoopCount(arg);
            player.start();
        } catch (Exception e) {
            stopAll();
        }
    }

    /**
     * Frees the player once its sound has ended; a stale event from a player stopped earlier
     * finds the current one still started and leaves it.
     */
    public static void onPlayerUpdate(String event) {
        if (PlayerListener.END_OF_MEDIA.equals(event) && player != null && player.getState() != Player.STARTED) {
            stopAll();
        }
    }

    public static void stopAll() {
        Player p = player;
        player = null;
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The two switches of Engine.setOptionMode: sound off, and vibration off, which has nothing
     * to act on since nothing in the code vibrates.
     */
    public static void setMode(boolean noSound, boolean noVibration) {
        soundOff = noSound;
        saveOnExit = true;
        if (soundOff) {
            stopAll();
        }
    }
}
