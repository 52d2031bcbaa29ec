import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A tired wrestler (stamina at most 15%, Tables.isExhausted) acts through the tired actions that
 * Tables swaps in (98 for the strike 4) and still fights: cheat 1235 leaves the player 1 stamina
 * in a single match, whose strikes still land and which is then won through the keys.
 */
public class TiredTest {
    @Test
    public void aTiredWrestlerStillStrikesAndItsMatchEnds() throws Exception {
        Phone.start("--propertiesjad", "src/test/resources/cheats.jad");
        Phone.waitFor(40, 20000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(50, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(53, 3000);
        Phone.waitFor(50, 15000);
        Thread.sleep(300);
        // Single match, Start; then 1235.
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(65, 30000);
        while (Settings.showingResults) {
            Thread.sleep(20);
        }
        Phone.keys(49, 50, 51, 53);
        assertTrue("tired", Tables.isExhausted(0));

        int health = Tables.getState(1, 42);
        boolean tiredStrike = false;
        for (int i = 0; i < 40 && Tables.getState(1, 42) == health; i++) {
            int gap = Tables.getPosX(1) - Tables.getPosX(0);
            Phone.press(gap > 24 ? Phone.RIGHT : gap < -24 ? Phone.LEFT : Phone.KEY_5);
            tiredStrike |= Tables.getState(0, 0) == 98;
        }
        assertTrue("the tired strike 98 was taken", tiredStrike);
        assertTrue("and landed", Tables.getState(1, 42) < health);
        StoryTest.playUntilOver(true);
        assertEquals("won", 1, GameUi.winStreak);
    }
}
