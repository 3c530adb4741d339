/*
 * Checks that every entry the game's loaders open can be decoded, by calling GameCanvas's static
 * loaders and LevelData's constructor through reflection. It tries 113 images from SPRITE.pak, 42
 * level sheets whose five arrays must be non-empty, and three text tables with minimum entry
 * counts and no null texts. It first waits up to a minute for state 4, then pauses the game so its
 * loop stays still while the test uses the readers.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.junit.Test;

/** Every entry that the game's readers open decodes with those readers. */
public class PacksTest {
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod needs the exact parameter types, so int.class must stand for int
        // parameters; the boxed arguments are unwrapped when invoked.
        Method m = GameHarness.gameClass("GameCanvas").getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void everyPackEntryDecodes() throws Exception {
        GameHarness.waitForState(4, 60000);
        GameHarness.pause();
        Class<?>[] imageArgs = {String.class, int.class, int.class, int.class};
        for (int entry = 0; entry < 113; entry++) {
            // The message names the entry, so a failure shows which image could not load.
            assertNotNull("SPRITE.pak entry " + entry, call("loadImage", imageArgs, "/SPRITE.pak", entry, 0, 0));
        }
        Class<?> sheet = GameHarness.gameClass("LevelData");
        for (int index = 0; index < 42; index++) {
            Object data = sheet.getConstructor(int.class).newInstance(index);
            for (String array : new String[] {"animStarts", "frames", "partStarts", "placements", "sprites"}) {
                assertTrue("sheet " + index + " " + array, Array.getLength(sheet.getField(array).get(data)) > 0);
            }
        }
        // These are minimum entry counts; table 0's 190 is the threshold HelpCreditsTest uses to
        // tell table 0 from table 1.
        int[] counts = {190, 103, 87};
        for (int table = 0; table < 3; table++) {
            byte[][] texts = (byte[][]) call("loadTextTable", new Class<?>[] {int.class}, table);
            assertTrue("table " + table, texts.length >= counts[table]);
            for (byte[] text : texts) {
                assertNotNull(text);
            }
        }
    }
}
