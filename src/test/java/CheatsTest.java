import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With Cheats-Enabled: true, codes typed through Engine's key handling act in the front-end and
 * in a match.
 */
public class CheatsTest {
    @Test
    public void codesActOnStatsAndWinTheMatch() throws Exception {
        Phone.start("--propertiesjad", "src/test/resources/cheats.jad");
        Phone.waitFor(40, 20000);
        Phone.keys(Phone.KEY_5, Phone.FIRE);
        PauseTest.page(2);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        PauseTest.page(28);
        // 1237 on Stamina: 2 moves the cursor up to Power, which the code sets to 20.
        Phone.keys(Phone.DOWN, 49, 50, 51, 55);
        assertEquals(20, Tables.playerStats[0][0]);
        assertEquals(4, Tables.playerStats[0][1]);
        // 1236: the unlock flags, saved; from then on every stat is 20.
        Phone.keys(49, 50, 51, 54);
        Engine.loadProgress();
        assertTrue(Settings.levelDone && Settings.perfect && (GameUi.statusFlags & 1) == 1);
        assertEquals(20, Tables.playerStats[0][1]);

        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.waitFor(65, 30000);
        Phone.keys(49, 50, 51, 52);
        assertEquals(999, Tables.getState(0, 45));
        Phone.keys(49, 50, 51, 49);
        assertTrue(Engine.state != 65);
        assertEquals(1, GameUi.specialWinCount);
    }
}
