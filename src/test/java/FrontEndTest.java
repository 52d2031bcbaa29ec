import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Walks the front-end pages by key presses through the game canvas: each page and back, and Exit.
 */
public class FrontEndTest {
    @Test
    public void walksEveryPageAndBackThenExits() throws Exception {
        Phone.start();
        Phone.waitFor(40, 20000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(50, 3000);
        Thread.sleep(200);
        page(1);
        // Play loads the game data (state 53) once, then opens page 2.
        Phone.press(Phone.FIRE);
        Phone.waitFor(53, 3000);
        Phone.waitFor(50, 10000);
        Thread.sleep(200);
        page(2);
        page(3, Phone.FIRE);
        page(5, Phone.FIRE);
        page(3, Phone.SOFT_RIGHT);
        page(2, Phone.SOFT_RIGHT);
        page(6, Phone.DOWN, Phone.FIRE);
        page(2, Phone.SOFT_RIGHT);
        page(7, Phone.DOWN, Phone.FIRE);
        page(8, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        page(7, Phone.SOFT_RIGHT);
        page(28, Phone.DOWN, Phone.FIRE);
        page(7, Phone.SOFT_RIGHT);
        page(2, Phone.SOFT_RIGHT);
        page(1, Phone.SOFT_RIGHT);
        page(9, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("sound off", 3, BattleMap.optionMode);
        page(1, Phone.SOFT_RIGHT);

        // Exit: state 100 frees the tables and ends the loop and the MIDlet.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Thread.sleep(500);
        assertEquals(100, Engine.state);
        assertEquals(0, Engine.stateFlags);
        assertNull(Tables.playerStats);
    }

    static void page(int id, int... codes) throws Exception {
        Phone.keys(codes);
        assertEquals("state", 50, Engine.state);
        assertEquals("page", id, BattleMap.pageId);
    }
}
