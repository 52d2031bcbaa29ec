import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Without Cheats-Enabled: digits are no codes in the front-end or the match; the VS screen's
 * sound event does not stop the game; a system pause mid-match freezes it until 5 is released.
 */
public class PauseTest {
    @Test
    public void pausesAndResumesMidMatchAndDigitsAreNoCodes() throws Exception {
        Phone.start();
        Phone.waitFor(40, 20000);
        Phone.keys(Phone.KEY_5);
        page(1);
        Phone.keys(Phone.FIRE);
        page(2);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        page(28);
        // 2 moves the cursor up to Power; 1237 would set it to 20.
        Phone.keys(Phone.DOWN, 49, 50, 51, 55);
        assertEquals(0, BattleMap.selectedSlot);
        assertEquals(4, Tables.playerStats[0][0]);

        // Single match, Start. Entering the VS screen (55) plays a sound, which a host without
        // audio refuses: the game must go on into the match.
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.waitFor(55, 10000);
        Phone.waitFor(65, 20000);
        Phone.keys(49, 50, 51, 49);
        assertEquals(65, Engine.state);

        Engine.midlet.pauseApp();
        assertEquals(Engine.FLAG_PAUSED, Engine.stateFlags & Engine.FLAG_PAUSED);
        long frozen = Engine.gameTimeMs;
        Phone.keys(Phone.FIRE);
        assertEquals(frozen, Engine.gameTimeMs);
        assertEquals(Engine.FLAG_PAUSED, Engine.stateFlags & Engine.FLAG_PAUSED);
        Phone.keys(Phone.KEY_5);
        assertEquals(0, Engine.stateFlags & Engine.FLAG_PAUSED);
        assertTrue(Engine.gameTimeMs > frozen);
        assertEquals(65, Engine.state);
    }

    static void page(int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (Engine.state != 50 || BattleMap.pageId != id || !BattleMap.ready) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("page " + id + " not reached; state " + Engine.state + " page " + BattleMap.pageId);
            }
            Thread.sleep(5);
        }
    }
}
