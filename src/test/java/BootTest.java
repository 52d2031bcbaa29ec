/*
 * Boots the emulated phone and polls Engine.state for up to 20 s until it reaches 40, recording
 * each change, then checks the order of the states and that key 5 leads on to state 50.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughSplashAndLoadingToTitleAndFrontEnd() throws Exception {
        Phone.start();
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        while (Engine.state != 40 && System.currentTimeMillis() < end) {
            // A state is recorded only when it differs from the last one, so seen holds each run
            // once, e.g. [10, 20, 40].
            if (seen.isEmpty() || seen.get(seen.size() - 1) != Engine.state) {
                seen.add(Engine.state);
            }
            Thread.sleep(2);
        }
        seen.add(Engine.state);
        // State 10 must appear before the first 20; if 20 never shows, its indexOf is -1 and the
        // check fails.
        assertTrue("states " + seen, seen.indexOf(10) >= 0 && seen.indexOf(10) < seen.indexOf(20));
        assertEquals(40, (int) seen.get(seen.size() - 1));
        // The loading bar filled: the "ms" sheets are in place and slot-0 progress was read.
        assertTrue(Engine.sprites[3] != null && Engine.sprites[5] != null && BattleMap.menuAnim != null);

        Phone.press(Phone.KEY_5);
        Phone.waitFor(50, 3000);
    }
}
