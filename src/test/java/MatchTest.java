import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A single match from the front-end, played through Engine's key handling: a dash, then walk to
 * the opponent, strike with 5 until the power bar is full, then the finisher with 3 and its pin;
 * one pause on the way (left soft key, then Resume).
 */
public class MatchTest {
    private static final int KEY_3 = 51;
    private static int held;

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
        assertEquals(-Settings.boxV, Settings.boxU);
        assertTrue(Settings.boxV > 0);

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

        boolean paused = false;
        long end = System.currentTimeMillis() + 120000;
        while (Engine.state == 65 && System.currentTimeMillis() < end) {
            if (!paused && Tables.getState(1, 42) < Tables.getState(1, 44) && Tables.getState(0, 0) == 3
                    && Settings.actingUnit == -1) {
                paused = true;
                pauseAndResume();
            }
            step();
            Thread.sleep(20);
        }
        hold(0);
        assertTrue("paused once", paused);
        // The pin held: the win queues its awards (state 66, page 10); OK leads back to page 1.
        assertEquals("won", 1, GameUi.winStreak);
        Phone.waitFor(66, 3000);
        Phone.waitFor(50, 3000);
        assertEquals(10, BattleMap.stageId);
        for (int i = 0; i < 8 && BattleMap.stageId != 1; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, BattleMap.stageId);
    }

    /**
     * Left soft key: state 52 opens the pause page 0; Resume reloads through 61 with the match as
     * it stood.
     */
    private static void pauseAndResume() throws Exception {
        hold(0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(50, 3000);
        assertEquals(0, BattleMap.stageId);
        int[] stood = (int[]) Tables.unitState.clone();
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitFor(61, 3000);
        assertArrayEquals(stood, Tables.unitState);
        Phone.waitFor(65, 5000);
    }

    /**
     * One look at the match: walk up to the opponent, then strike, or the finisher once the power
     * (state 45) is full.
     */
    private static void step() throws Exception {
        if (Settings.actingUnit != -1 || Settings.showingResults) {
            hold(0);
            return;
        }
        int dx = Tables.getPosX(1) - Tables.getPosX(0);
        int dz = Tables.getHeight(1) - Tables.getHeight(0);
        if (Math.abs(dz) > 6) {
            hold(dz > 0 ? Phone.DOWN : Phone.UP);
        } else if (Math.abs(dx) > 20) {
            hold(dx > 0 ? Phone.RIGHT : Phone.LEFT);
        } else if (Tables.getState(0, 0) != 3) {
            hold(0);
        } else {
            hold(0);
            Phone.press(Tables.getState(0, 45) >= 999 ? KEY_3 : Phone.KEY_5);
        }
    }

    private static void hold(int key) {
        if (held != key) {
            if (held != 0) {
                Engine.instance.keyReleased(held);
            }
            held = key;
            if (key != 0) {
                Engine.instance.keyPressed(key);
            }
        }
    }
}
