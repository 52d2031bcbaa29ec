import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A won match's award and a career quit mid-story, kept across a real restart: the first run is a
 * JVM of its own (main below), and both runs keep MicroEmulator's file record store in the same
 * user.home (its saves are in user.home/.microemulator/suite-null/save0.rs ... save5.rs).
 */
public class CareerRestartTest {
    static final File HOME = new File("target/restart-home").getAbsoluteFile();

    @Test
    public void awardsAndACareerOutliveARestart() throws Exception {
        deleteTree(HOME);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process first = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "CareerRestartTest").inheritIO().start();
        assertEquals("the first run", 0, first.waitFor());

        start();
        Phone.waitFor(40, 20000);
        assertTrue("award 9 still held", GameUi.hasAward(9));
        assertEquals(0, BattleMap.unshownAwards);
        assertEquals(1, GameUi.winStreak);
        assertEquals("wrestler 2 beaten", 1 << 1, GameUi.beatenMask);
        assertEquals("one career", 2, Tables.nextSlot);

        Phone.press(Phone.KEY_5);
        Phone.waitFor(50, 3000);
        Phone.press(Phone.FIRE); // Play
        Phone.waitFor(53, 3000);
        Phone.waitFor(50, 15000);
        Thread.sleep(300);
        Phone.press(Phone.FIRE); // Story
        Phone.press(Phone.FIRE); // the career in slot 1
        Phone.press(Phone.FIRE); // Continue
        Phone.waitFor(54, 10000);
        assertEquals("back at the saved fight", 5, Settings.stepIndex);
        assertEquals(1, Tables.sideAIndex);

        // Quit the fight from the pause page, then delete the career.
        quitMatch();
        Phone.press(Phone.FIRE); // Play
        Phone.press(Phone.FIRE); // Story
        Phone.press(Phone.FIRE); // the career
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Delete
        assertEquals(3, BattleMap.pageId);
        assertEquals(1, Tables.nextSlot);
        Engine.loadProgress();
        assertEquals("no career saved", 1, Tables.nextSlot);
    }

    /** The first run: a single match won, then a career quit at its first fight. */
    public static void main(String[] args) {
        try {
            start();
            Phone.waitFor(40, 20000);
            Phone.press(Phone.KEY_5);
            Phone.waitFor(50, 3000);
            Phone.press(Phone.FIRE); // Play
            Phone.waitFor(53, 3000);
            Phone.waitFor(50, 15000);
            Thread.sleep(300);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE); // Single match
            Phone.press(Phone.DOWN);
            Phone.press(Phone.RIGHT); // against wrestler 2
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE); // Start
            StoryTest.winFight();
            Phone.waitFor(50, 15000);
            assertEquals("the first win's award is shown", 10, BattleMap.pageId);
            assertTrue(GameUi.hasAward(9));
            Thread.sleep(300);
            Phone.press(Phone.FIRE);
            assertEquals("then page 1", 1, BattleMap.pageId);

            Phone.press(Phone.FIRE); // Play
            Phone.press(Phone.FIRE); // Story
            Phone.press(Phone.FIRE); // New story
            Phone.press(Phone.RIGHT); // wrestler 2
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE); // Start
            StoryTest.fireUntil(80);
            Thread.sleep(500);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE); // "Fight": step 2, then the fight at step 5
            StoryTest.fireUntil(54);
            quitMatch();
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /** The left soft key pauses (once the match's opening has played), and page 0 quits to page 1. */
    static void quitMatch() throws Exception {
        Phone.waitFor(65, 20000);
        for (int i = 0; i < 20 && Engine.state == 65; i++) {
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitFor(50, 10000);
        Thread.sleep(300);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Quit
        assertEquals(1, BattleMap.pageId);
    }

    static void start() throws Exception {
        System.setProperty("user.home", HOME.getPath());
        Phone.start("--rms", "file");
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
