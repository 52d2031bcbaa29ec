import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A single match from the front-end, played through Engine's key handling: a dash, one pause
 * (left soft key, then Resume), then StoryTest.winFight: walk to the opponent, strike with 5 until
 * the power bar is full, then the finisher with 3 and its pin.
 */
public class MatchTest {
    @Test
    public void singleMatchIsWonThroughTheKeysAndEndsOnTheMenu() throws Exception {
        Phone.start();
        Phone.waitFor(40, 20000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(50, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(53, 3000);
        Phone.waitFor(50, 10000);
        Thread.sleep(300);
        // Page 2 "Single match", then page 6: opponent wrestler 3, plain match, level 1, Start.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(55, 10000);
        Phone.waitFor(65, 20000);
        assertEquals(2, Tables.sideBIndex);
        // The wrestlers start 80 apart, and their hit boxes are as wide as their sprites.
        assertEquals(-40, Tables.getPosX(0));
        assertEquals(40, Tables.getPosX(1));
        assertEquals(-Settings.side0Max, Settings.side0Min);
        assertTrue(Settings.side0Max > 0);

        // A direction pressed twice dashes (action 91) until its push is spent.
        while (Settings.showingResults) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 2; i++) {
            Engine.instance.keyPressed(Phone.RIGHT);
            Thread.sleep(100);
            Engine.instance.keyReleased(Phone.RIGHT);
            Thread.sleep(100);
        }
        long until = System.currentTimeMillis() + 1000;
        while (Tables.getState(0, 0) != 91 && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
        assertEquals(91, Tables.getState(0, 0));

        until = System.currentTimeMillis() + 5000;
        while ((Tables.getState(0, 0) != 3 || Settings.actingUnit != -1) && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
        pauseAndResume();
        StoryTest.winFight();
        // The pin held: the win queues its awards (state 66, page 10); OK leads back to page 1.
        assertEquals("won", 1, GameUi.winStreak);
        Phone.waitFor(66, 3000);
        Phone.waitFor(50, 3000);
        assertEquals(10, BattleMap.pageId);
        for (int i = 0; i < 8 && BattleMap.pageId != 1; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, BattleMap.pageId);
    }

    /**
     * Left soft key: state 52 opens the pause page 0; Resume reloads through 61 with the match as
     * it stood.
     */
    private static void pauseAndResume() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(50, 3000);
        assertEquals(0, BattleMap.pageId);
        int[] stood = (int[]) Tables.unitState.clone();
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitFor(61, 3000);
        assertArrayEquals(stood, Tables.unitState);
        Phone.waitFor(65, 5000);
    }
}
