import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Options and progress kept across an exit from the menu and a new start, with MicroEmulator's
 * file record store in a fresh home under target; the new start runs in a second JVM (main
 * below), since the game keeps its state in statics.
 */
public class RestartTest {
    @Test
    public void optionsAndProgressOutliveExitUntilTheReset() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file", "--propertiesjad", "src/test/resources/cheats.jad");
        Phone.waitFor(40, 20000);
        Phone.keys(Phone.KEY_5, Phone.DOWN, Phone.FIRE);
        PauseTest.page(9);
        Phone.keys(Phone.FIRE, Phone.SOFT_RIGHT);
        // 1236 saves progress (2 moves the cursor from Options up to Play); then Exit.
        Phone.keys(49, 50, 51, 54, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(100, 3000);
        Thread.sleep(500);
        assertEquals(0, Engine.stateFlags);

        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "RestartTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        StringBuilder seen = new StringBuilder();
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("kept") || line.startsWith("reset")) {
                seen.append(line).append(';');
            }
        }
        assertEquals("kept 3 1;reset 0;", seen.toString());
    }

    /**
     * The second start: prints the options mode and progress flags read at boot, then resets
     * progress from the options page and prints the flags read back from slot 0.
     */
    public static void main(String[] args) throws Exception {
        Phone.start("--rms", "file");
        Phone.waitFor(40, 20000);
        System.out.println("kept " + BattleMap.optionMode + " " + GameUi.statusFlags);
        Phone.keys(Phone.KEY_5, Phone.DOWN, Phone.FIRE);
        PauseTest.page(9);
        Phone.keys(Phone.UP, Phone.FIRE);
        PauseTest.page(1);
        Engine.loadProgress();
        System.out.println("reset " + GameUi.statusFlags);
        System.exit(0);
    }
}
