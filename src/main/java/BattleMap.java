/*
 * The front-end: the menu pages of Engine state 50, ticked by updateMenu and drawn by
 * renderMenu. Each page is one row of PAGES: its id, title text, body text, the page the right
 * soft key goes back to, and its items as text ids; the item's text id also picks what selecting
 * it does. Up/down (or 2/8) move, left/right (or 4/6) change a value, 5/fire or the left soft key
 * select, the right soft key goes back. Stories and created wrestlers share the save slots 1..5:
 * slot s is row s-1 of Tables.recordSlots, and a record whose Tables.recordFighter is 10 or more
 * holds a created wrestler, which plays as fighter 10 + s - 1.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BattleMap implements CommandListener {
    /**
     * The page shown, and the cursor on it (on pages 28 and 79 the stat the cheat code raises).
     */
    public static int pageId;
    public static int selectedSlot;
    /**
     * Saved in slot 0: progress holds the fighters whose story was finished (one bit each,
     * Tables.unlockFighter), earnedAwards the awards earned (one bit each, GameUi.earnAward; a
     * progress reset clears progress, not earnedAwards); unshownAwards holds the awards still to be
     * shown and is not saved.
     */
    public static int progress;
    public static int earnedAwards;
    public static int unshownAwards;
    /**
     * Engine.setOptionMode's mode: 3 and 4 turn sound off, 4 and 5 vibration.
     */
    public static int optionMode;
    public static int defaultSet;
    public static int losses;
    /**
     * Zeroed when the player takes damage.
     */
    public static int damageTimer;
    /**
     * The menu animation: group 1 of sheet 5, drawn on every page at the bottom centre (the
     * bottom 36 pixels are kept free of items for it and the soft-key labels).
     */
    public static SpriteAnimator menuAnim;
    /**
     * ready: the keys held when the page opened have been let go, so input counts. locked: the
     * page has handed over to another state and ignores input.
     */
    public static boolean ready;
    public static boolean locked;

    private static final int T_MAIN = 401, T_PLAY = 402, T_OPTIONS = 403, T_EXIT = 404, T_STORY = 405,
            T_SINGLE = 406, T_CREATE = 407, T_PAUSED = 408, T_RESUME = 409, T_QUIT = 410, T_NEW = 411,
            T_CONTINUE = 412, T_DELETE = 413, T_WRESTLER = 414, T_OPPONENT = 415, T_TYPE = 416, T_LEVEL = 417,
            T_START = 418, T_EASY = 419, T_TYPES = 422, T_NAME = 425, T_STYLE = 426, T_PORTRAIT = 427,
            T_LOOK = 428, T_STATS = 429, T_SAVE = 430, T_PART = 431, T_COLOUR = 432, T_POWER = 433,
            T_SPEED = 436, T_DONE = 437, T_POINTS = 438, T_SOUND = 439, T_VIBRATION = 440, T_ON = 441,
            T_RESET = 443, T_AWARD = 444, T_OK = 445, T_COMPLETE = 446, T_AGAIN = 447, T_CHAMPION = 448,
            T_SELECT = 449, T_BACK = 450, T_AWARDS = 451;

    /**
     * { page id, title, body text (-1 none), back page (-1 none; the pause page's back resumes),
     * items... }. Page 3 gets a row per story before its items, page 8 two rows per layer.
     */
    private static final int[][] PAGES = {
        { 0, T_PAUSED, -1, 0, T_RESUME, T_QUIT },
        { 1, T_MAIN, -1, -1, T_PLAY, T_OPTIONS, T_EXIT },
        { 2, T_PLAY, -1, 1, T_STORY, T_SINGLE, T_CREATE },
        { 3, T_STORY, -1, 2, T_NEW },
        { 4, T_STORY, -1, 3, T_CONTINUE, T_DELETE },
        { 5, T_NEW, -1, 3, T_WRESTLER, T_LEVEL, T_START },
        { 6, T_SINGLE, -1, 2, T_WRESTLER, T_OPPONENT, T_TYPE, T_LEVEL, T_START },
        { 7, T_CREATE, -1, 2, T_NAME, T_STYLE, T_PORTRAIT, T_LOOK, T_STATS, T_SAVE },
        { 8, T_LOOK, -1, 7 },
        { 9, T_OPTIONS, -1, 1, T_SOUND, T_VIBRATION, T_RESET },
        { 10, T_AWARD, -1, -1, T_OK },
        { 28, T_STATS, -1, 7, T_POWER, T_POWER + 1, T_POWER + 2, T_SPEED },
        { 79, T_POINTS, -1, -1, T_POWER, T_POWER + 1, T_POWER + 2, T_SPEED },
        { 82, T_COMPLETE, T_AGAIN, -1, T_OK },
        { 83, T_COMPLETE, T_CHAMPION, -1, T_OK },
    };

    /**
     * Stat points a created wrestler starts with, and the choices of its style, portrait and layer
     * colours (the frames of a layer's image).
     */
    private static final int START_POINTS = 8, STYLES = 3, PORTRAITS = 10, COLOURS = 8;

    /**
     * The parts of each of the seven layers of a created wrestler (Tables.layerParts): the "mw"
     * and "ws" block of each, -1 for none. Layer 0 is the base and has no "none"; the defaults of
     * Tables.resetPlayerLook pick part 1 of layer 1 and part 2 of layers 3 and 5.
     */
    private static final byte[][] LAYERS = {
        { 1, 2, 3 }, { 4, 5, 8 }, { -1, 6, 7 }, { -1, 9, 10 }, { -1, 8 }, { -1, 5, 9 }, { -1, 10 },
    };

    private static int[] page;
    private static int[] items = new int[16];
    private static int count;
    private static byte[] cursors = new byte[PAGES.length];
    /**
     * The story chosen on page 3, the award page 10 shows, and the single-match and new-story
     * choices: pickA/pickB index choices (fighters 0..9, then 10 + row of each created wrestler).
     */
    private static int slot;
    private static int award;
    private static int pickA;
    private static int pickB;
    private static int matchType;
    private static int level;
    private static int tier;
    private static int[] choices = new int[15];
    private static int choiceCount;
    private static String[] names = new String[5];

    /**
     * Called every tick once the state-20 loader is done (asks for the title, 40), and by the
     * title when 5 is pressed (opens page 1).
     */
    public static void finishMenu() {
        if (Engine.state == 20) {
            Engine.setNextState(40);
            return;
        }
        Engine.releaseOverlay();
        Engine.setNextState(50);
        openPage(1);
    }

    public static void setupMenu() {
        System.arraycopy(LAYERS, 0, Tables.layerParts, 0, 7);
        pageId = 1;
        selectedSlot = 0;
        pickA = pickB = matchType = level = tier = 0;
    }

    public static void openPage(int id) {
        openPage(id, true);
    }

    /**
     * Opens page id; fromTop puts the cursor on the first item, otherwise it is where the page
     * was left.
     */
    public static void openPage(int id, boolean fromTop) {
        if (page != null) {
            cursors[pageIndex(page[0])] = (byte) selectedSlot;
        }
        pageId = id;
        page = PAGES[pageIndex(id)];
        ready = false;
        locked = false;
        count = 0;
        if (id == 3 || id == 6) {
            scanSlots();
            if (id == 3) {
                for (int s = 1; s <= careers(); s++) {
                    items[count++] = -s;
                }
            }
            if (pickA >= choiceCount) {
                pickA = 0;
            }
            if (pickB >= choiceCount) {
                pickB = 0;
            }
        }
        if (id == 5 && pickA >= 10) {
            pickA = 0;
        }
        if (id == 8) {
            for (int i = 0; i < 14; i++) {
                items[count++] = (i & 1) == 0 ? T_PART : T_COLOUR;
            }
        }
        for (int i = 4; i < page.length; i++) {
            if (page[i] != T_NEW || careers() < 5) {
                items[count++] = page[i];
            }
        }
        if (id == 10) {
            award = 0;
            while (award < 31 && (unshownAwards >> award & 1) == 0) {
                award++;
            }
            unshownAwards &= ~(1 << award);
            awardShown();
        }
        selectedSlot = fromTop ? 0 : cursors[pageIndex(id)];
        if (selectedSlot >= count) {
            selectedSlot = 0;
        }
    }

    /**
     * Frees what a finished match leaves behind: the "rs" sheets and the dialogue portraits.
     */
    public static void releaseMatchImages() {
        Engine.releaseSprites();
        Settings.backImages = null;
    }

    /**
     * State 66: shows the queued awards, then goes on with the story or back to page 1.
     */
    public static void returnToMenu() {
        Engine.setNextState(50);
        continueFlow();
    }

    /**
     * The wrestler of a loaded story record.
     */
    public static void setPlayerFighter(int id) {
        Tables.sideAIndex = id;
    }

    /**
     * Puts the wrestler choice on fighter id.
     */
    public static void focusUnit(int id) {
        pickA = id;
    }

    public static void updateMenu() {
        GameUi.update();
        if (Engine.cheatsEnabled) Engine.applyCheatCodes();
        if (locked) {
            return;
        }
        if (!ready) {
            ready = !Engine.anyKeyHeld();
            return;
        }
        GameUi.selectHeld = Engine.isHeld(8192L, 8192L);
        GameUi.menuKeyHeld = Engine.isHeld(4096L, 4096L);
        if (Engine.isTapped(131076L, 131076L)) {
            selectedSlot = (selectedSlot + count - 1) % count;
        }
        if (Engine.isTapped(262400L, 262400L)) {
            selectedSlot = (selectedSlot + 1) % count;
        }
        int item = items[selectedSlot];
        if (Engine.isTapped(32784L, 32784L)) {
            change(item, -1);
        }
        if (Engine.isTapped(65600L, 65600L)) {
            change(item, 1);
        }
        // Presses, not releases: a soft key is also released at the end of its first frame
        // (Engine.clearFrameKeys), so it would report two releases.
        // On the stat pages the cursor stays on the four stats (the cheat code writes the one
        // it is on), and the left soft key is Done.
        boolean stats = pageId == 28 || pageId == 79;
        if (stats && Engine.isTapped(4096L, 4096L)) {
            select(T_DONE);
        } else if (Engine.isTapped(16416L, 16416L) || Engine.isTapped(4096L, 4096L)) {
            select(item);
        } else if (Engine.isTapped(8192L, 8192L)) {
            if (pageId == 0) {
                select(T_RESUME);
            } else if (page[3] >= 0) {
                if (pageId == 7) {
                    Tables.releaseUnitImages();
                }
                openPage(page[3], false);
            }
        }
    }

    public static void renderMenu(Graphics g) {
        int w = Engine.screenWidth;
        int h = Engine.screenHeight;
        g.setClip(0, 0, w, h);
        GameUi.drawPanel(g, 0, 0, w - 4, 2);
        Resources.setFont(0);
        int th = Resources.textHeight;
        Resources.drawString(g, page[1], w >> 1, 4, 17);
        if (pageId == 28 || pageId == 79) {
            drawText(g, String.valueOf(Settings.statPoints), w - 6, 4, 8);
        }
        int y = 8 + th;
        int body = pageId == 10 ? T_AWARDS + award : page[2];
        if (body >= 0) {
            GameUi.drawWrappedText(g, body, 6, y, w - 12, 3 * th, true, 17);
            y += 3 * th + 4;
        }
        // The created wrestler's pages leave room on the right for its picture.
        boolean look = pageId == 7 || pageId == 8;
        int bw = look ? w - 58 : w - 12;
        if (look) {
            Tables.units[0].setPosition(w - 26, y + 62);
            Tables.units[0].draw(g, Tables.units[0].currentSlot);
        }
        int rowH = Engine.sprites[3].getPartHeight(3) + 2;
        int shown = (h - y - 36) / rowH;
        int first = selectedSlot >= shown ? selectedSlot - shown + 1 : 0;
        for (int i = first; i < count && i < first + shown; i++, y += rowH) {
            int item = items[i];
            String label = item < 0 ? names[-item - 1]
                    : (item == T_PART || item == T_COLOUR ? Resources.getText(item) + " " + (i / 2 + 1) : null);
            GameUi.drawBar(g, 6, y, bw, label == null ? item : -1, i == selectedSlot, 0);
            int ty = y + (rowH - 2 - th) / 2;
            if (label != null) {
                drawText(g, label, 10, ty, 0);
            }
            String value = value(item, i);
            if (value != null) {
                drawText(g, value, bw + 2, ty, 8);
            }
        }
        menuAnim.setPosition(w >> 1, h - 18);
        menuAnim.paint(g);
        GameUi.drawMarker(g, 0, pageId == 28 || pageId == 79 ? T_DONE : T_SELECT);
        if (page[3] >= 0) {
            GameUi.drawMarker(g, 2, T_BACK);
        }
    }

    /**
     * The name box's OK: keeps the typed name and returns to the game canvas.
     */
    public void commandAction(Command c, Displayable d) {
        Tables.playerName = ((TextBox) d).getString();
        Display.getDisplay(Engine.midlet).setCurrent(Engine.instance);
    }

    private static void select(int item) {
        switch (item) {
        case T_RESUME:
            Engine.setNextState(61);
            locked = true;
            break;
        case T_QUIT:
            // Frees what the match left (releaseScene: its rule tables and animators), and the story ends.
            Tables.initBattle();
            Engine.releaseScene();
            releaseMatchImages();
            Settings.running = false;
            Settings.inStage = false;
            GameUi.queuedAwards = 0;
            openPage(1, false);
            break;
        case T_PLAY:
            // The unit tables and Engine.scene come from state 53, which opens page 2.
            if (Engine.scene == null) {
                Engine.setNextState(53);
                locked = true;
            } else {
                openPage(2);
            }
            break;
        case T_OPTIONS:
            openPage(9);
            break;
        case T_EXIT:
            Engine.setNextState(100);
            locked = true;
            break;
        case T_STORY:
            openPage(3);
            break;
        case T_SINGLE:
            openPage(6);
            break;
        case T_CREATE:
            if (careers() < 5) {
                Tables.resetPlayerRecord();
                Settings.statPoints = START_POINTS;
                Tables.loadPlayerUnits();
                openPage(7);
            }
            break;
        case T_NEW:
            openPage(5);
            break;
        case T_CONTINUE:
            Engine.loadSlot(slot, false);
            Tables.currentRecord = slot - 1;
            if (Tables.recordFighter >= 10) {
                Tables.sideAIndex = 9 + slot;
            }
            // The VS screen shows the player's picture; the story loads only the opponent's.
            Tables.initBattle();
            locked = true;
            Settings.resumeStory();
            break;
        case T_DELETE:
            // The last record moves into the gap.
            Engine.copySlot(slot, careers());
            openPage(3, false);
            break;
        case T_START:
            if (pageId == 5) {
                startCareer();
            } else {
                startMatch();
            }
            break;
        case T_NAME:
            TextBox box = new TextBox(Resources.getText(T_NAME), Tables.playerName, 12, TextField.ANY);
            box.addCommand(new Command(Resources.getText(T_OK), Command.OK, 1));
            box.setCommandListener(new BattleMap());
            Display.getDisplay(Engine.midlet).setCurrent(box);
            break;
        case T_LOOK:
            openPage(8);
            break;
        case T_STATS:
            openPage(28);
            break;
        case T_SAVE:
            // Row 1 keeps the stats as saved: page 79 lowers none below it.
            Tables.recordFighter = 10 + careers();
            System.arraycopy(Tables.playerStats[0], 0, Tables.playerStats[1], 0, 4);
            addRecord(Tables.recordFighter);
            Tables.releaseUnitImages();
            openPage(2, false);
            break;
        case T_DONE:
            if (pageId == 28) {
                openPage(7, false);
            } else {
                System.arraycopy(Tables.playerStats[0], 0, Tables.playerStats[1], 0, 4);
                continueFlow();
            }
            break;
        case T_OK:
            continueFlow();
            break;
        case T_RESET:
            Engine.resetAndSaveProgress();
            openPage(1, false);
            break;
        default:
            if (item < 0) {
                slot = -item;
                openPage(4);
            } else {
                change(item, 1);
            }
            break;
        }
    }

    /**
     * Steps the value of a value item by d.
     */
    private static void change(int item, int d) {
        int row = selectedSlot >> 1;
        switch (item) {
        case T_WRESTLER:
            pickA = wrap(pickA + d, pageId == 5 ? 10 : choiceCount);
            break;
        case T_OPPONENT:
            pickB = wrap(pickB + d, choiceCount);
            break;
        case T_TYPE:
            matchType = wrap(matchType + d, 3);
            break;
        case T_LEVEL:
            if (pageId == 5) {
                tier = wrap(tier + d, 3);
            } else {
                level = wrap(level + d, 45);
            }
            break;
        case T_STYLE:
            Tables.playerProfile[1] = (byte) wrap(Tables.playerProfile[1] + d, STYLES);
            break;
        case T_PORTRAIT:
            Tables.playerProfile[2] = (byte) wrap(Tables.playerProfile[2] + d, PORTRAITS);
            break;
        case T_PART:
            Tables.playerLook[row][0] = (byte) wrap(Tables.playerLook[row][0] + d, Tables.layerParts[row].length);
            Tables.loadPlayerUnits();
            break;
        case T_COLOUR:
            Tables.playerLook[row][1] = (byte) wrap(Tables.playerLook[row][1] + d, COLOURS);
            Tables.loadPlayerUnits();
            break;
        case T_POWER:
        case T_POWER + 1:
        case T_POWER + 2:
        case T_SPEED:
            // Points come from Settings.statPoints, up to 20 a stat, and go back down to the
            // saved value in row 1.
            int i = item - T_POWER;
            byte[] stats = Tables.playerStats[0];
            if (d > 0 && Settings.statPoints > 0 && stats[i] < 20) {
                stats[i]++;
                Settings.statPoints--;
            } else if (d < 0 && stats[i] > Tables.playerStats[1][i]) {
                stats[i]--;
                Settings.statPoints++;
            }
            break;
        case T_SOUND:
        case T_VIBRATION:
            boolean noSound = (optionMode == 3 || optionMode == 4) != (item == T_SOUND);
            boolean noVibration = (optionMode == 4 || optionMode == 5) != (item == T_VIBRATION);
            Engine.setOptionMode(noSound ? (noVibration ? 4 : 3) : (noVibration ? 5 : 0));
            break;
        default:
            break;
        }
    }

    /**
     * The value drawn on the right of an item, or null.
     */
    private static String value(int item, int row) {
        switch (item) {
        case T_WRESTLER:
            return fighterName(choices[pickA]);
        case T_OPPONENT:
            return fighterName(choices[pickB]);
        case T_TYPE:
            return Resources.getText(T_TYPES + matchType);
        case T_LEVEL:
            return pageId == 5 ? Resources.getText(T_EASY + tier) : String.valueOf(level + 1);
        case T_NAME:
            return Tables.playerName;
        case T_STYLE:
            return String.valueOf(Tables.playerProfile[1] + 1);
        case T_PORTRAIT:
            return String.valueOf(Tables.playerProfile[2] + 1);
        case T_PART:
        case T_COLOUR:
            return String.valueOf(Tables.playerLook[row >> 1][row & 1] + 1);
        case T_POWER:
        case T_POWER + 1:
        case T_POWER + 2:
        case T_SPEED:
            return String.valueOf(Tables.playerStats[0][item - T_POWER]);
        case T_SOUND:
            return Resources.getText(optionMode == 3 || optionMode == 4 ? T_ON + 1 : T_ON);
        case T_VIBRATION:
            return Resources.getText(optionMode == 4 || optionMode == 5 ? T_ON + 1 : T_ON);
        default:
            return null;
        }
    }

    /**
     * A new story for fighter pickA at the chosen tier, saved in the next free slot.
     */
    private static void startCareer() {
        int id = choices[pickA];
        Tables.resetPlayerRecord();
        Settings.baseIndex = tier * 15;
        Tables.sideAIndex = id;
        Tables.recordFighter = id;
        Tables.currentRecord = careers();
        addRecord(id);
        Tables.initBattle();
        locked = true;
        Settings.startStory();
    }

    /**
     * A created fighter's record is loaded for its name and stats; match type and level are set
     * after, since a record carries its own.
     */
    private static void startMatch() {
        int a = choices[pickA];
        int b = choices[pickB];
        if (a >= 10) {
            Engine.loadSlot(Tables.recordSlots[a - 10], false);
        }
        if (b >= 10) {
            Engine.loadSlot(Tables.recordSlots[b - 10], true);
        }
        Tables.sideAIndex = a;
        Tables.sideBIndex = b;
        Settings.battleMode = matchType + 1;
        Settings.baseIndex = level;
        Settings.running = false;
        Settings.inStage = false;
        Settings.loadedFlag = false;
        Settings.pendingSave = false;
        Tables.initBattle();
        Engine.setNextState(54);
        locked = true;
    }

    /**
     * Awards first, then the story goes on, or page 1.
     */
    private static void continueFlow() {
        if (GameUi.queuedAwards > 0) {
            openPage(10);
            return;
        }
        GameUi.busy = false;
        if (Settings.running) {
            locked = true;
            Settings.runSequence();
            return;
        }
        releaseMatchImages();
        openPage(1, false);
    }

    private static void awardShown() {
        if (--GameUi.queuedAwards <= 0) {
            GameUi.queuedAwards = 0;
            unshownAwards = 0;
        }
    }

    /**
     * Reads the name and kind of every saved story; this overwrites the live session tables.
     */
    private static void scanSlots() {
        choiceCount = 10;
        for (int i = 0; i < 10; i++) {
            choices[i] = i;
        }
        for (int s = 1; s <= careers(); s++) {
            Engine.loadSlot(s, false);
            names[s - 1] = Tables.playerName;
            if (Tables.recordFighter >= 10) {
                choices[choiceCount++] = 9 + s;
            }
        }
    }

    /**
     * Adds a record through Tables.appendRecord, which needs nextSlot of at least 1 (it is 0
     * before the first save and after a progress reset).
     */
    private static void addRecord(int id) {
        if (Tables.nextSlot == 0) {
            Tables.nextSlot = 1;
        }
        Tables.appendRecord(id);
    }

    private static int careers() {
        return Tables.nextSlot > 0 ? Tables.nextSlot - 1 : 0;
    }

    /**
     * A fighter's name, marked when its story was finished.
     */
    private static String fighterName(int id) {
        String name = id < 10 ? Resources.getText(GameUi.nameTextIds[id]) : names[id - 10];
        return (progress >> id & 1) != 0 ? name + " *" : name;
    }

    private static void drawText(Graphics g, String s, int x, int y, int anchor) {
        Resources.drawStringPieces(g, Resources.getStringPieces(s), x, y, anchor);
    }

    private static int pageIndex(int id) {
        int i = 0;
        while (PAGES[i][0] != id) {
            i++;
        }
        return i;
    }

    private static int wrap(int v, int n) {
        return (v + n) % n;
    }
}
