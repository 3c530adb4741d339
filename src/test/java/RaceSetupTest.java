/*
 * Drives the running game by key presses from the main menu through the mode, track, car and
 * tuning screens, checking screen states and fields through GameHarness after each step. The four
 * tests run in name order on one shared game session, and each starts on whatever screen the
 * previous one left. Reordering or inserting a test therefore changes every key path after it.
 * Fields are written directly only while the loop is paused, and the loop is resumed before any
 * key is pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens before a race: modes, tracks, cars and tuning, each with a locked choice tried. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceSetupTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_LEFT,
            NEXT = GameHarness.SOFT_RIGHT;

    private static int[] ints(String field) throws Exception {
        return (int[]) GameHarness.get(field);
    }

    /** Locked modes cannot be reached; mode 1 goes to the prize and car; mode 3 races. */
    @Test
    public void a_modeMenu() throws Exception {
        // The second main-menu entry opens the mode menu, state 10, with its cursor at 0.
        GameHarness.mainMenu();
        GameHarness.press(DOWN, FIRE);
        GameHarness.waitForState(10, 5000);
        // With two modes open by default, UP from 0 wraps to mode 1, passing over the locked
        // modes.
        GameHarness.press(UP);
        assertEquals(1, GameHarness.getInt("selectedIndex"));
        GameHarness.press(FIRE);
        GameHarness.waitForState(20, 5000);
        // raceSetup[2] holds the chosen mode, and mode 1 leads to state 20 instead of the track
        // list.
        assertEquals(1, ints("raceSetup")[2]);
        // DOWN and FIRE on state 20 store 1 in raceSetup[3] before the car screen, state 12,
        // opens.
        GameHarness.press(DOWN, FIRE);
        GameHarness.waitForState(12, 5000);
        assertEquals(1, ints("raceSetup")[3]);
        // Two backs return to the mode menu with the cursor restored to 1, and one more back
        // reaches the main menu.
        GameHarness.press(BACK, BACK);
        GameHarness.waitForState(10, 5000);
        assertEquals(1, GameHarness.getInt("selectedIndex"));
        GameHarness.press(BACK);
        GameHarness.waitForState(8, 5000);

        // A totalScore of 90000 passes the thresholds for modes 2 and 3, so checkUnlocks sets bits
        // 2 and 3 of newModesMask: 4 + 8 = 12.
        GameHarness.pause();
        GameHarness.set("totalScore", 90000);
        GameHarness.invoke("checkUnlocks");
        GameHarness.resume();
        assertEquals(12, GameHarness.getInt("newModesMask"));
        GameHarness.press(FIRE);
        GameHarness.waitForState(10, 5000);
        // UP from 0 now wraps to mode 3, and landing on it clears its new bit, which leaves 4 for
        // mode 2.
        GameHarness.press(UP);
        assertEquals(3, GameHarness.getInt("selectedIndex"));
        assertEquals(4, GameHarness.getInt("newModesMask"));
        // Mode 3 skips the track and car screens and starts the race, state 42, on a track that is
        // already open.
        GameHarness.press(FIRE);
        GameHarness.waitForState(42, 5000);
        assertEquals(3, ints("raceSetup")[2]);
        assertTrue(ints("raceSetup")[1] < GameHarness.getInt("unlockedTracks"));
        GameHarness.leaveRace();
    }

    /** The preview slides with the cursor; a locked track is not taken; back frees the preview. */
    @Test
    public void b_trackSelect() throws Exception {
        // Mode 0 leads to the track list, state 18. Track previews sit at spriteImages[43 +
        // track], so 43 is track 0.
        GameHarness.press(DOWN, FIRE, FIRE);
        GameHarness.waitForState(18, 5000);
        Object[][] previews = (Object[][]) GameHarness.get("spriteImages");
        assertEquals(41, ((Object[]) GameHarness.get("textImages")).length);
        assertNotNull(previews[43][0]);
        // Moving down slides backward (slideForward is false) and swaps previews: track 0's image
        // is released and track 1's, at 44, is loaded.
        GameHarness.press(DOWN);
        assertEquals(1, GameHarness.getInt("selectedIndex"));
        assertFalse((Boolean) GameHarness.get("slideForward"));
        assertTrue(GameHarness.getInt("transitionFrames") > 0);
        assertNull(previews[43][0]);
        assertNotNull(previews[44][0]);
        GameHarness.press(UP);
        assertTrue((Boolean) GameHarness.get("slideForward"));
        // The current track is kept here so the test can show that choosing a locked track does
        // not change it.
        int track = ints("raceSetup")[1];
        // UP from 0 wraps to track 7. Unlike the mode menu, the track list lets the cursor reach
        // locked entries, but FIRE on one stays on state 18.
        GameHarness.press(UP, FIRE);
        GameHarness.frames(3);
        assertEquals(7, GameHarness.getInt("selectedIndex"));
        assertEquals(18, GameHarness.getInt("screenState"));
        assertEquals(track, ints("raceSetup")[1]);
        // Leaving frees the preview under the cursor, which is 43 + 7 = 50.
        GameHarness.press(BACK);
        GameHarness.waitForState(10, 5000);
        assertNull(previews[50][0]);
    }

    /** Cars wrap, colours change, a locked car shows "????" and is not taken; back returns. */
    @Test
    public void c_carSelect() throws Exception {
        // Mode 0 and track 0 lead to the car screen, and the first stat line ends in KM/H because
        // metric units are on by default.
        GameHarness.press(FIRE, FIRE);
        GameHarness.waitForState(12, 5000);
        assertEquals(0, GameHarness.getInt("selectedIndex"));
        String[] stats = (String[]) GameHarness.get("textLines");
        assertTrue(stats[0].endsWith(" KM/H"));
        // DOWN moves the sub-cursor to 1 and sets raceSetup[4] to 1.
        GameHarness.press(DOWN);
        assertEquals(1, GameHarness.getInt("subSelection"));
        assertEquals(1, ints("raceSetup")[4]);
        // LEFT from car 0 wraps to car 9, which is locked: all four stat lines read ????, and FIRE
        // leaves the screen at 12.
        GameHarness.press(LEFT, DOWN, FIRE);
        assertEquals(9, ints("raceSetup")[0]);
        assertEquals("[????, ????, ????, ????]", Arrays.toString((String[]) GameHarness.get("textLines")));
        assertEquals(12, GameHarness.getInt("screenState"));
        // Backing out resets raceSetup[0] to 0, so the locked car is not kept. Coming back in
        // keeps the sub-cursor at 1.
        GameHarness.press(BACK);
        GameHarness.waitForState(18, 5000);
        assertEquals(0, ints("raceSetup")[0]);
        GameHarness.press(FIRE);
        GameHarness.waitForState(12, 5000);
        assertEquals(1, GameHarness.getInt("subSelection"));
        // FIRE on an open car goes on to state 14, and four backs then walk the stack down to the
        // main menu.
        GameHarness.press(FIRE);
        GameHarness.waitForState(14, 5000);
        GameHarness.press(BACK, BACK, BACK, BACK);
        GameHarness.waitForState(8, 5000);
    }

    /** Owned options only, stats follow the part, back saves it; the pre-race tuning races. */
    @Test
    public void d_tuning() throws Exception {
        // carData[0] is car 0's part table. Slot s uses rows 1 + s*4 to 3 + s*4, and a slot whose
        // row 1 + s*4 holds 65535 in column 0 is not counted.
        int[][] parts = ((int[][][]) GameHarness.get("carData"))[0];
        int slot = 0;
        int moves = 0;
        // Finds the first slot from 1 to 7 that passes the row checks and counts in moves how many
        // counted slots RIGHT must cross to reach it. Slot 0 is never tried.
        for (int s = 1; s < 8 && slot == 0; s++) {
            if (parts[1 + s * 4][0] != 65535) {
                moves++;
                if (parts[3 + s * 4][0] != 65535 && parts[2 + s * 4][2] != 0) {
                    slot = s;
                }
            }
        }
        GameHarness.pause();
        int[] owned = ints("ownedParts");
        // Each slot owns a nibble of ownedParts. Setting bit slot*4+1 and clearing bit slot*4+2
        // leaves option 1 owned and option 2 not; for slot 2 this sets bit 9 and clears bit 10.
        owned[0] = (owned[0] | 1 << slot * 4 + 1) & ~(1 << slot * 4 + 2);
        GameHarness.resume();
        // This key path ends on the tuning screen, state 16, and 12 frames pass after each key
        // before the next one.
        GameHarness.press(DOWN, FIRE, FIRE);
        GameHarness.waitForState(16, 5000);
        GameHarness.frames(12);
        for (int i = 0; i < moves; i++) {
            GameHarness.press(RIGHT);
            GameHarness.frames(12);
        }
        assertEquals(slot, GameHarness.getInt("selectedIndex"));
        String stock = Arrays.toString((String[]) GameHarness.get("textLines"));
        // DOWN selects option 1 in raceSetup[4 + slot], and the stat lines change away from the
        // stock ones.
        GameHarness.press(DOWN);
        assertEquals(1, ints("raceSetup")[4 + slot]);
        assertNotEquals(stock, Arrays.toString((String[]) GameHarness.get("textLines")));
        // Two more DOWNs bring the cursor back to 1, because the cursor cycles only through owned
        // options.
        GameHarness.press(DOWN, DOWN);
        assertEquals(1, GameHarness.getInt("subSelection"));
        // NEXT leaves this screen at 16, and only BACK leaves it.
        GameHarness.press(NEXT);
        assertEquals(16, GameHarness.getInt("screenState"));
        GameHarness.press(BACK);
        GameHarness.waitForState(12, 5000);
        // The saved choice is a one-hot nibble: option 1 is bit 1, which reads back as 2.
        assertEquals(2, ints("installedParts")[0] >> slot * 4 & 15);

        // This path reaches the pre-race tuning screen, which opens with the saved option already
        // selected for the slot.
        GameHarness.press(BACK, UP, FIRE, FIRE, FIRE, FIRE, FIRE);
        GameHarness.waitForState(16, 5000);
        GameHarness.frames(12);
        assertEquals(1, ints("raceSetup")[4 + slot]);
        GameHarness.press(NEXT);
        GameHarness.waitForState(42, 5000);
        // The stored record's installedParts for car 0, at offset 98, matches the game field, so
        // the choice was written to the store.
        assertEquals(ints("installedParts")[0], GameHarness.recordInt(GameHarness.record(), 98));
    }
}
