import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * A career played from the front-end through the story script in "wb" block 2 to its end.
 */
public class StoryTest {
    static final int KEY_3 = 51;

    @Test
    public void careerRunsFromStartToEnd() throws Exception {
        Phone.start();
        openStoryList();
        Phone.press(Phone.FIRE); // New story
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Start, with wrestler 1
        assertEquals("one career saved", 2, Tables.nextSlot);

        // Record 0: two lines of dialogue, then its choice.
        Phone.waitFor(75, 10000);
        assertEquals(0, Settings.stepIndex);
        fireUntil(80);
        Thread.sleep(500); // the bars slide in
        Phone.press(Phone.DOWN);
        assertFalse(Settings.sideLeft);
        Phone.press(Phone.UP);
        assertTrue(Settings.sideLeft);
        Phone.press(Phone.FIRE); // "Train": step 1, then the lessons
        Phone.waitFor(75, 5000);
        assertEquals(1, Settings.stepIndex);
        fireUntil(65);
        assertEquals(4, Settings.stepIndex);
        assertTrue("lesson stages", Settings.inStage);
        // The lessons are passed with strikes and a grab; the script goes on with step 7, then the
        // fight.
        playUntilOver(false);
        Phone.waitFor(75, 15000);
        assertEquals(7, Settings.stepIndex);
        fireUntil(65);
        assertEquals(5, Settings.stepIndex);
        assertEquals("plain match", 1, Settings.battleMode);

        winFight();
        Phone.waitFor(50, 15000);
        assertEquals("first win: its award is shown", 10, BattleMap.pageId);
        assertTrue(GameUi.hasAward(9));
        assertTrue(Settings.running);
        Thread.sleep(300); // a page takes keys once those held when it opened are let go
        Phone.press(Phone.FIRE);
        Phone.waitFor(75, 10000);
        assertEquals("the story goes on after the award", 9, Settings.stepIndex);

        // Path A at step 6, B at 15 and A at 21 (69 for wrestler 1): each answer and leaving
        // steps 14 and 33 earn an award, each shown once on its page.
        int pages = talkToTheEnd();
        assertEquals("story complete, first time", 83, BattleMap.pageId);
        assertEquals("awards 11, 14, 15 and 17 on the way", 4, pages);
        assertTrue(GameUi.hasAward(11) && GameUi.hasAward(14) && GameUi.hasAward(15) && GameUi.hasAward(17));
        assertFalse(GameUi.hasAward(12) || GameUi.hasAward(13) || GameUi.hasAward(16));
        assertFalse(Settings.running);
        assertTrue(GameUi.hasAward(18) && GameUi.hasAward(10) && GameUi.hasAward(8));
        assertEquals("wrestler 1 unlocked", 1, BattleMap.progress & 1);
        DataInputStream slot0 = new DataInputStream(Resources.openSlot(0));
        assertEquals("kept in slot 0", BattleMap.progress, slot0.readInt());
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // three awards, then page 1
        assertEquals(1, BattleMap.pageId);

        // Continued, the finished career replays its last saved step, the answer after its last
        // choice, and the end: only the award for a replay is new.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // Play, Story, the career
        Phone.press(Phone.FIRE); // Continue
        Phone.waitFor(75, 10000);
        assertEquals(26, Settings.stepIndex);
        assertEquals("no award page again", 0, talkToTheEnd());
        assertEquals("story complete again", 82, BattleMap.pageId);
        assertEquals(1, GameUi.queuedAwards);
        assertEquals(1 << 6, BattleMap.unshownAwards);
    }

    /** Title, page 1, Play (loads the game data: state 53), page 2, Story: page 3. */
    static void openStoryList() throws Exception {
        openPlayPage();
        Phone.press(Phone.FIRE);
        assertEquals(3, BattleMap.pageId);
    }

    /** Title, page 1, Play (loads the game data: state 53): page 2. */
    static void openPlayPage() throws Exception {
        Phone.waitFor(40, 20000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(50, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(53, 3000);
        Phone.waitFor(50, 15000);
        Thread.sleep(300);
    }

    /** Presses fire (dialogue lines) until the game reaches state. */
    static void fireUntil(int state) throws Exception {
        for (int i = 0; i < 20 && Engine.state != state; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(state, 15000);
    }

    /**
     * Presses fire through the dialogue and the award pages (page 10) until the story's end page
     * (82 or 83), answering B at step 15 and A elsewhere; returns the award pages seen.
     */
    static int talkToTheEnd() throws Exception {
        int pages = 0;
        for (int i = 0; i < 100 && !(Engine.state == 50 && BattleMap.pageId >= 82); i++) {
            if (Engine.state == 66 || Engine.state == 67 || Engine.state == 80 && GameUi.phase != 1) {
                Thread.sleep(100); // an award page or the end page opens, or the choice bars slide
                continue;
            }
            if (Engine.state == 80) {
                if (Settings.stepIndex == 15) {
                    Phone.press(Phone.DOWN);
                }
            } else if (Engine.state == 50 && BattleMap.pageId == 10) {
                pages++;
                Thread.sleep(300);
            }
            Phone.press(Phone.FIRE);
            Thread.sleep(100);
        }
        return pages;
    }

    /**
     * Plays a fight as playUntilOver does; when the computer wins it, starts the same fight again
     * as a player would (a single match: Play, Single match, Start; a story fight: Play, Story,
     * the career, Continue), at most four times more, and asserts that the player won.
     */
    static void winFight() throws Exception {
        boolean story = Settings.running;
        for (int lost = 0; ; lost++) {
            playUntilOver(true);
            if (GameUi.winStreak > 0) {
                return;
            }
            assertTrue("one of five fights won", lost < 4);
            System.out.println("The computer won fight " + (lost + 1) + "; it is played again.");
            Phone.waitFor(50, 15000);
            for (int i = 0; i < 20 && BattleMap.pageId != 1; i++) {
                Thread.sleep(300);
                Phone.press(Phone.FIRE); // award pages
            }
            Thread.sleep(300);
            Phone.press(Phone.FIRE); // Play
            if (story) {
                Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
            } else {
                Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            }
        }
    }

    /**
     * Walks up to the opponent (the lessons' opponent stays put) and taps 5 (strike; in the
     * lessons it also dismisses their text) until the match or the lessons are over, and with the
     * power bar full (999) 3 (the finisher), then 3 twice more while it walks up, as players do,
     * which leave it to its pin. A pinned opponent may kick out, so it can take a few finishers.
     * The lessons ask for strikes and one grab (3).
     */
    static void playUntilOver(boolean finisher) throws Exception {
        Phone.waitFor(65, 15000);
        long end = System.currentTimeMillis() + 150000;
        while (Engine.state == 65 && System.currentTimeMillis() < end) {
            if (Settings.actingUnit == 0) {
                Thread.sleep(50); // the finisher walks up on its own
                continue;
            }
            int gap = Tables.getPosX(1) - Tables.getPosX(0);
            int key = Settings.inStage && Settings.stageReady ? Phone.KEY_5 : gap > 24 ? Phone.RIGHT : gap < -24 ? Phone.LEFT
                    : finisher && Tables.getState(0, 45) == 999 || Settings.inStage && Settings.pendingEvent == 0
                            ? KEY_3 : Phone.KEY_5;
            Engine.instance.keyPressed(key);
            Thread.sleep(key == Phone.KEY_5 || key == KEY_3 ? 100 : 300);
            Engine.instance.keyReleased(key);
            Thread.sleep(100);
            if (key == KEY_3 && finisher && Tables.getState(0, 45) < 999) {
                Phone.keys(KEY_3, KEY_3);
                for (int i = 0; i < 20 && Tables.getState(1, 0) != 63; i++) {
                    Thread.sleep(50);
                }
                assertEquals("pinned by the finisher", 63, Tables.getState(1, 0));
            }
        }
        assertTrue("still in the match", Engine.state != 65);
    }
}
