/*
 * Drives the help and credits screens from the main menu with key presses and checks them by
 * reading the game's named fields. Both tests share one running game and run in name order, so
 * test b starts where test a left off: back on the menu with index 4 selected. Test a pages
 * through nine help entries and collects each page's animation. Test b checks the credits' text
 * table, their scrolling and the wrap of stepCounter, and that back brings the longer table back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help and credits, entered from the main menu and left with back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpCreditsTest {
    /**
     * BACK is the left soft key, which both screens take as back.
     */
    private static final int DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
            BACK = GameHarness.SOFT_LEFT;

    /** After loading, nine pages each play their own animation; back reloads the menu. */
    @Test
    public void a_helpPages() throws Exception {
        GameHarness.mainMenu();
        GameHarness.press(DOWN, DOWN, DOWN, DOWN, GameHarness.FIRE);
        GameHarness.waitForState(36, 10000);
        GameHarness.press(LEFT);
        Set<String> animations = new HashSet<>();
        for (int page = 0; page < 9; page++) {
            assertEquals(page, GameHarness.getInt("selectedIndex"));
            Object sprite = GameHarness.get("helpSprite");
            Class<?> type = sprite.getClass();
            assertFalse(type.getField("finished").getBoolean(sprite));
            // Each key joins levelData and animId, so two pages that share only one of the two
            // still count as different; nine distinct keys mean no page repeats another's
            // animation.
            animations.add(type.getField("levelData").get(sprite) + "/" + type.getField("animId").get(sprite));
            GameHarness.press(RIGHT);
        }
        assertEquals(9, animations.size());
        // Nine RIGHT presses leave the index at 8, not 9, so the last press does not move past the
        // final page.
        assertEquals(8, GameHarness.getInt("selectedIndex"));
        GameHarness.press(BACK);
        GameHarness.waitForState(8, 10000);
        assertEquals(4, GameHarness.getInt("selectedIndex"));
        // Once the menu is back, the test needs sprite sheet slot 31 to be empty.
        assertNull(((Object[]) GameHarness.get("spriteSheets"))[31]);
    }

    /** The credits (table 1, with the MIDlet-Version) scroll and wrap; back restores table 0. */
    @Test
    public void b_creditsScrollForever() throws Exception {
        GameHarness.press(DOWN, GameHarness.FIRE);
        GameHarness.waitForState(38, 5000);
        // PacksTest finds at least 190 entries in table 0, so fewer than 190 shows that a
        // different table is loaded.
        assertTrue(((byte[][]) GameHarness.get("textTable")).length < 190);
        String version = " 1.0 ";
        String[] lines = (String[]) GameHarness.get("textLines");
        // textLines may hold null slots, so these are skipped before endsWith is called.
        assertTrue(Arrays.stream(lines).anyMatch(line -> line != null && line.endsWith(version)));
        int top = ((int[]) GameHarness.get("lineY"))[0];
        GameHarness.frames(3);
        // Three frames must move the first line's y, which shows that the credits scroll.
        assertNotEquals(top, ((int[]) GameHarness.get("lineY"))[0]);
        // The game is paused so that no frame runs between reading lines and writing stepCounter.
        GameHarness.pause();
        // Setting the step to the last line's index puts the credits at their end; after 40 frames
        // a smaller value shows that they wrapped round rather than running past.
        GameHarness.set("stepCounter", lines.length - 1);
        GameHarness.resume();
        GameHarness.frames(40);
        assertTrue(GameHarness.getInt("stepCounter") < lines.length - 1);
        GameHarness.press(BACK);
        GameHarness.waitForState(8, 5000);
        assertEquals(5, GameHarness.getInt("selectedIndex"));
        // Back reloads table 0, which has at least 190 entries.
        assertTrue(((byte[][]) GameHarness.get("textTable")).length >= 190);
    }
}
