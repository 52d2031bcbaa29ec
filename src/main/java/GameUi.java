/*
 * Drawing helpers shared by the front-end pages and the story screens, drawn as plain coloured
 * rectangles with the Resources text calls, plus the award counters and the queue of awards
 * waiting to be shown. An award is earned once: its bit goes into BattleMap.earnedAwards (saved,
 * kept by a progress reset) and into BattleMap.unshownAwards, the bits still to be shown, which
 * showAwards hands to the front-end award page through state 66.
 */
import javax.microedition.lcdui.Graphics;

public final class GameUi {
    /**
     * The story choice bars: phase 0 slides in, 1 reads input, 2 slides out (Settings.updateChoice).
     */
    public static int phase;
    public static int phaseTimer;
    /**
     * Awards earned and not yet shown.
     */
    public static int queuedAwards;
    /**
     * Set while awards are being shown; cleared when the flow goes on.
     */
    public static boolean busy;
    /**
     * Pressed look of the right (selectHeld) and left (menuKeyHeld) soft-key labels.
     */
    public static boolean selectHeld;
    public static boolean menuKeyHeld;
    /**
     * Award counters. Saved in slot 0: statusFlags (bit 0 story finished), hitSideFlags,
     * beatenMask (one bit per fighter 0..9 beaten), specialWinCount, winStreak. hudFlags bit 0 is
     * set when the player uses one of the moves that spoil award 1 and stunCount counts the
     * opponent's stuns; both start again with each match.
     */
    public static byte statusFlags;
    public static byte hitSideFlags;
    public static short beatenMask;
    public static byte specialWinCount;
    public static byte winStreak;
    public static byte hudFlags;
    public static int stunCount;
    /**
     * Text id of the name of fighter 0..9.
     */
    public static final int[] nameTextIds = { 470, 471, 472, 473, 474, 475, 476, 477, 478, 479 };

    public static void earnAward(int award) {
        if (hasAward(award)) {
            return;
        }
        // Bits left behind when Settings emptied the queue are dropped with the first new award.
        if (queuedAwards == 0) {
            BattleMap.unshownAwards = 0;
        }
        BattleMap.earnedAwards |= 1 << award;
        BattleMap.unshownAwards |= 1 << award;
        queuedAwards++;
    }

    public static boolean hasAward(int award) {
        return (BattleMap.earnedAwards & 1 << award) != 0;
    }

    /**
     * Shows the queued awards: state 66 ends in BattleMap.returnToMenu, which opens the award page.
     */
    public static void showAwards() {
        busy = true;
        Engine.setNextState(66);
    }

    /**
     * Chooses the page that the next BattleMap.openPage(BattleMap.pageId, ...) opens.
     */
    public static void choosePage(int page) {
        BattleMap.pageId = page;
    }

    public static void reopenPage() {
        BattleMap.openPage(BattleMap.pageId, false);
    }

    public static void reset() {
        selectHeld = false;
        menuKeyHeld = false;
    }

    public static void update() {
        BattleMap.menuAnim.update();
    }

    /**
     * A panel w wide, centred on the screen below y, with a frame b pixels thick.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int b) {
        int left = x + (Engine.screenWidth - w) / 2;
        g.setColor(0x101830);
        g.fillRect(x, y, Engine.screenWidth - x, Engine.screenHeight - y);
        g.setColor(0x304080);
        for (int i = 0; i < b; i++) {
            g.drawRect(left + i, y + i, w - 1 - 2 * i, Engine.screenHeight - y - 1 - 2 * i);
        }
    }

    /**
     * The size of part 4 of the menu sheet, as Settings lays it out.
     */
    public static void drawIcon(Graphics g, int x, int y, int a) {
        g.setColor(a == 0 ? 0xB91010 : 0x1030B0);
        g.fillRect(x, y, Engine.sprites[4].getPartWidth(4), Engine.sprites[4].getPartHeight(4));
    }

    /**
     * A bar as tall as part 3 of the UI sheet (Settings spaces its bars by that height) with its
     * label on the left.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int textId, boolean selected, int style) {
        int h = Engine.sprites[3].getPartHeight(3);
        g.setColor(selected ? 0xB91010 : (style == 1 ? 0x404040 : 0x203060));
        g.fillRect(x, y, w, h);
        if (selected) {
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, w - 1, h - 1);
        }
        Resources.drawString(g, textId, x + 4, y + (h - Resources.textHeight) / 2, 0);
    }

    /**
     * A soft-key label in a bottom corner: 0 left (pressed while menuKeyHeld), 2 right (while
     * selectHeld).
     */
    public static void drawMarker(Graphics g, int corner, int textId) {
        int w = Resources.getStringWidth(textId) + 4;
        int h = Resources.textHeight + 2;
        int x = corner == 0 ? 0 : Engine.screenWidth - w;
        g.setColor((corner == 0 ? menuKeyHeld : selectHeld) ? 0xB91010 : 0x000000);
        g.fillRect(x, Engine.screenHeight - h, w, h);
        Resources.drawString(g, textId, x + 2, Engine.screenHeight - h + 1, 0);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        g.setColor(0xB91010);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Wrapped text from its first line; clip keeps it inside the box.
     */
    public static void drawWrappedText(Graphics g, int textId, int x, int y, int w, int maxH, boolean clip, int anchor) {
        if (clip) {
            g.setClip(x, y, w, maxH);
        }
        Resources.drawTextBox(g, textId, x, y, w, maxH, 0, anchor);
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
    }

    /**
     * The name box under a dialogue portrait, as tall as part 6 of the UI sheet; style 1 or 2 is
     * the side it belongs to.
     */
    public static void drawBox(Graphics g, int x, int y, int w, boolean selected, int style) {
        int h = Engine.sprites[3].getPartHeight(6);
        g.setColor(style == 1 ? 0xB91010 : 0x1030B0);
        g.fillRect(x, y, w, h);
        if (selected) {
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    public static void drawStrip(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x601010);
        g.fillRect(x, y, w, h);
    }

    /**
     * A name bar as tall as part 8 of the UI sheet, red for the player's side and blue for the
     * opponent's.
     */
    public static void drawNameBar(Graphics g, int x, int y, int w, boolean selected, boolean isPlayerSide) {
        int h = Engine.sprites[3].getPartHeight(8);
        g.setColor(isPlayerSide ? 0xB91010 : 0x1030B0);
        g.fillRect(x, y, w, h);
        if (selected) {
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }
}
