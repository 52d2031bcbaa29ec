import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Every block of every pack read through DataReader by the class that consumes it, on the
 * emulated device (images need it). Sheets and their players go to the unused sheet slot 0.
 */
public class PacksTest {
    @Test(timeout = 60000)
    public void everyPackIsReadByItsConsumer() throws Exception {
        Phone.start();
        Phone.waitFor(40, 20000);
        for (int b = 0; b < 12; b += 2) {
            sheet("ms", 12, Resources.msTable, b, 1);
        }
        for (int b = 0; b < 6; b += 2) {
            sheet("rs", 6, Resources.rsTable, b, 1);
        }
        sheet("ws", 13, Resources.wsTable, 0, 10);
        sheet("ws", 13, Resources.wsTable, 11, 1);
        sheet("mw", 11, Resources.mwTable, 0, 10);
        sheet("intros", 2, Resources.introsTable, 0, 1);
        images("ci", 16, Resources.ciTable);
        images("introi", 5, Resources.introiTable);

        Tables.loadUnitTables();
        Method stages = Settings.class.getDeclaredMethod("loadStageTable");
        stages.setAccessible(true);
        stages.invoke(null);
        Tables.loadRules();
        BitTableDecoder.load();
        // Walks the whole story script to its end record (which sets stepIndex to 89).
        Settings.nextStep = 88;
        Settings.runSequence();
        assertEquals(89, Settings.stepIndex);

        // Rows that arrive right to left (the mixed-endian flag) come out mirrored: wrestler 5's
        // layer ("mw" block 6) fills columns 0..23 of 40.
        ImageSet plain = new ImageSet();
        ImageSet mirrored = new ImageSet();
        DataReader.openTable("mw", 11, Resources.mwTable);
        DataReader.selectBlock(6);
        plain.loadFrames(true, false);
        DataReader.selectBlock(6);
        mirrored.loadFrames(true, true);
        DataReader.close();
        assertTrue(plain.pixels[59 * 40] != plain.pixels[59 * 40 + 39]);
        for (int x = 0; x < 40; x++) {
            assertEquals(plain.pixels[59 * 40 + x], mirrored.pixels[59 * 40 + 39 - x]);
        }

        // A wrestler's later layer steps (group 1..6) do not count as its load: step 0 still loads.
        Engine.createSprite("ws", 13, Resources.wsTable, 0, 0, true, true, false);
        SpriteSlot slot = new SpriteSlot(0, 0);
        slot.loadSprite("ws", 13, Resources.wsTable, 2, 1, false);
        slot.loadSprite("ws", 13, Resources.wsTable, 2, 0, false);
        assertNotNull(Engine.sprites[0].players);
        assertNotNull(Engine.sprites[0].players[0]);

        // An animator switched part way to no animation (-1) stops there.
        SpriteAnimator anim = new SpriteAnimator(0, 0);
        anim.play((short) 0);
        anim.advance();
        anim.setFrame((short) -1, false);
        assertEquals(-1, anim.getFrame());
    }

    /**
     * A sheet block and the player blocks that follow it.
     */
    private static void sheet(String pack, int blocks, int[] table, int block, int players) {
        Engine.createSprite(pack, blocks, table, block, 0, true, false, false);
        for (int p = block + 1; p <= block + players; p++) {
            Engine.loadSpriteInto(pack, blocks, table, p, 0, false, false, false);
        }
        DataReader.close();
    }

    private static void images(String pack, int blocks, int[] table) {
        DataReader.openTable(pack, blocks, table);
        for (int b = 0; b < blocks; b++) {
            DataReader.selectBlock(b);
            new ImageSet().loadFrames(true, false);
        }
        DataReader.close();
    }
}
