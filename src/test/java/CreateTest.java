import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Creates a wrestler through the front-end pages and saves it in MicroEmulator's file record
 * store; a second, fresh JVM on the same store then fights a single match with it (main below).
 */
public class CreateTest {
    static final int BLUE = 0xFF2050F0;

    @Test
    public void createdWrestlerIsSavedAndFightsAfterARestart() throws Exception {
        File home = Files.createTempDirectory("create-rms").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        toPage2();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(7, BattleMap.pageId);

        // The name box: typed as a player would, then its OK.
        Phone.press(Phone.FIRE);
        TextBox box = (TextBox) Display.getDisplay(Engine.midlet).getCurrent();
        box.setString("Ace");
        new BattleMap().commandAction(null, box);
        Thread.sleep(300);
        if ((Engine.stateFlags & Engine.FLAG_PAUSED) != 0) {
            Phone.press(Phone.KEY_5);
        }
        assertEquals("Ace", Tables.playerName);

        // Style 2, portrait 3; look: part 2 and colour 3 of the base layer.
        Phone.keys(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(8, BattleMap.pageId);
        Phone.keys(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        // Preview: the base layer ("mw" block 2, x 4..35) shows blue where the layers above leave it.
        Image preview = Engine.sprites[12].players[7].images[0];
        assertEquals(BLUE, pixel(preview, 5, 30));
        assertEquals(0, pixel(preview, 1, 30) >>> 24);

        // Stats: 8 points, power +3, speed +5 and one more that is not there.
        Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(28, BattleMap.pageId);
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP);
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(0, Settings.statPoints);
        assertEquals(9, Tables.playerStats[0][3]);
        Phone.keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        assertEquals(2, BattleMap.pageId);
        assertEquals(2, Tables.nextSlot);

        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getPath(), "-Djava.awt.headless=true", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "CreateTest").redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
        int code = p.waitFor();
        assertEquals(new String(Files.readAllBytes(new File(home, "out.txt").toPath())), 0, code);
    }

    /**
     * The restarted game: a single match of the item type with the saved wrestler.
     */
    public static void main(String[] args) throws Exception {
        try {
            Phone.start("--rms", "file");
            toPage2();
            Phone.keys(Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
            Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor(65, 20000);
            assertEquals(10, Tables.sideAIndex);
            assertEquals("Ace", Tables.playerName);
            // setupLevel: style, portrait, then power, speed, guard, stamina.
            int[] states = { 54, 36, 46, 47, 48, 49 };
            int[] want = { 1, 2, 7, 9, 4, 4 };
            for (int i = 0; i < states.length; i++) {
                assertEquals("state " + states[i], want[i], Tables.getState(0, states[i]));
            }
            assertEquals(2, Settings.battleMode);
            assertTrue(Settings.thirdSideActive);
            // The match sprite is merged from the "ws" layers: the base shows at x 2..3.
            assertEquals(BLUE, pixel(Engine.sprites[9].players[0].images[0], 3, 30));
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    static void toPage2() throws Exception {
        Phone.waitFor(40, 20000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(50, 3000);
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (Engine.state != 50 || BattleMap.pageId != 2) {
            assertTrue("page 2 not reached", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // A page takes input once it has seen a tick with no key held.
        Thread.sleep(200);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
