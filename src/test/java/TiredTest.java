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
        StoryTest.openPlayPage();
        // Single match, Start; then 1235.
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(65, 30000);
        while (Settings.showingResults) {
            Thread.sleep(20);
        }
        Phone.keys(49, 50, 51, 53);
        assertTrue("tired", Tables.isExhausted(0));

        // Walk up and strike until a tired strike lands: the other side takes its hit (60) or a
        // stun (78) while the player is still in 98.
        boolean landed = false;
        for (int i = 0; i < 40 && !landed; i++) {
            int gap = Tables.getPosX(1) - Tables.getPosX(0);
            int key = gap > 24 ? Phone.RIGHT : gap < -24 ? Phone.LEFT : Phone.KEY_5;
            Engine.instance.keyPressed(key);
            for (int t = 0; t < 50 && !landed; t++) {
                Thread.sleep(20);
                int taken = Tables.getState(1, 0);
                landed = Tables.getState(0, 0) == 98 && (taken == 60 || taken == 78);
            }
            Engine.instance.keyReleased(key);
        }
        assertTrue("a tired strike landed", landed);
        StoryTest.winFight();
        assertEquals("won", 1, GameUi.winStreak);
    }
}
