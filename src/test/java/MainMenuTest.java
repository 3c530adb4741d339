/*
 * Tests the main menu in name order on one running game, and each test depends on where the
 * previous one left the cursor. Test a leaves index 0 selected, test b walks into index 2 and
 * backs out, and test d starts by asserting that index 2 is still selected. Test c changes only
 * money and unlock fields and does not move the cursor. All checks read or invoke the game's named
 * members through GameHarness while keys are pressed on the real menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu: its slide-in and quick race, the music and click, the cheat, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE;

    /** Seven entries slide in; quick race picks mode 0 with an unlocked car and track. */
    @Test
    public void a_menuSlidesInAndQuickRaceStarts() throws Exception {
        GameHarness.mainMenu();
        // Pausing freezes the slide-in, so the transition counter and row 6's offset are read
        // mid-animation.
        GameHarness.pause();
        assertEquals(14, ((Object[]) GameHarness.get("textImages")).length);
        assertTrue(GameHarness.getInt("transitionFrames") > 0);
        // Row 6 is the last of the seven rows and must still be off its final position.
        assertTrue((Integer) GameHarness.invoke("menuSlideOffset", 6) > 0);
        GameHarness.resume();
        // Twelve frames are enough for every row's offset to reach 0, which the loop checks for
        // rows 0 to 6.
        GameHarness.frames(12);
        for (int row = 0; row < 7; row++) {
            assertEquals(0, GameHarness.invoke("menuSlideOffset", row));
        }
        GameHarness.press(FIRE);
        GameHarness.waitForState(42, 5000);
        // As the Javadoc states, slot 2 is the mode, and slots 0 and 1 must be below the unlocked
        // car and track counts.
        int[] config = (int[]) GameHarness.get("raceSetup");
        assertEquals(0, config[2]);
        assertTrue(config[0] < GameHarness.getInt("unlockedCars"));
        assertTrue(config[1] < GameHarness.getInt("unlockedTracks"));
        assertTrue((Boolean) GameHarness.get("quickRace"));
        // Leaving the race returns to the menu with index 0 still selected.
        GameHarness.leaveRace();
        assertEquals(0, GameHarness.getInt("selectedIndex"));
    }

    /** Menu music through an MMAPI player, car-screen music, and the click on confirm. */
    @Test
    public void b_musicAndClick() throws Exception {
        // Fifteen frames give the menu tune (music 0) time to start on the MMAPI player.
        GameHarness.frames(15);
        assertEquals(0, GameHarness.getInt("currentMusic"));
        Player music = (Player) GameHarness.get("musicPlayer");
        assertEquals("audio/midi", music.getContentType());
        // DOWN, DOWN, FIRE opens index 2, whose screen (state 12) switches to music 1 within three
        // frames.
        GameHarness.press(DOWN, DOWN, FIRE);
        GameHarness.waitForState(12, 5000);
        GameHarness.frames(3);
        assertEquals(1, GameHarness.getInt("currentMusic"));
        // The car tune ends, so the confirm click can play (a lower priority never cuts a tune).
        ((Player) GameHarness.get("musicPlayer")).close();
        // Where no MIDI device plays it the click ends at once and the car tune comes back a few
        // frames on, so the frames from the release on are watched for it.
        GameHarness.pressFinal(FIRE);
        // This blocks until some frame shows music 3; RaceDriver.when checks again after every
        // frame, so a value that lasts only one frame is still seen, and it gives up after 30
        // seconds.
        RaceDriver.when(() -> GameHarness.getInt("currentMusic") == 3, () -> { });
        GameHarness.frames(12);
        // Two back presses return to the menu (state 8), which leaves index 2 selected for test d.
        GameHarness.press(GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT);
        GameHarness.waitForState(8, 5000);
    }

    /** 1 3 3 1 then 3 adds 10000 $; then 1 unlocks everything, which is never saved. */
    @Test
    public void c_menuCheat() throws Exception {
        int bank = GameHarness.getInt("totalScore");
        // At the third key, 1 does not match the expected 3, and cheatStep drops to 0 even though
        // a 1 could start the sequence again.
        GameHarness.press('1', '3', '1');
        assertEquals(0, GameHarness.getInt("cheatStep"));
        // The full sequence 1 3 3 1 3 adds exactly 10000 to the bank.
        GameHarness.press('1', '3', '3', '1', '3');
        assertEquals(bank + 10000, GameHarness.getInt("totalScore"));
        // Adding money alone already shows 3 unlocked tracks and leaves unlockCheatUsed false.
        assertEquals(3, GameHarness.getInt("unlockedTracks"));
        assertFalse((Boolean) GameHarness.get("unlockCheatUsed"));
        // The same prefix ending in 1 instead of 3 unlocks everything: 10 cars, 8 tracks and 4
        // modes.
        GameHarness.press('1', '3', '3', '1', '1');
        assertEquals(10, GameHarness.getInt("unlockedCars"));
        assertEquals(8, GameHarness.getInt("unlockedTracks"));
        assertEquals(4, GameHarness.getInt("unlockedModes"));
        assertEquals(-1, ((int[]) GameHarness.get("ownedParts"))[9]);
        assertTrue((Boolean) GameHarness.get("unlockCheatUsed"));
        byte[] saved = GameHarness.record();
        // Once the unlock cheat is used, syncRecords(true) returns false and the stored record
        // stays byte for byte the same.
        assertFalse((Boolean) GameHarness.invoke("syncRecords", true));
        assertArrayEquals(saved, GameHarness.record());
    }

    /** "no" and back return to the menu on exit; "yes" ends the MIDlet. */
    @Test
    public void d_exitAsksThenEnds() throws Exception {
        assertEquals(2, GameHarness.getInt("selectedIndex"));
        GameHarness.press(UP, UP, UP, FIRE);
        GameHarness.waitForState(39, 5000);
        // FIRE on the prompt's first answer ("no") returns to the menu at index 6.
        GameHarness.press(FIRE);
        GameHarness.waitForState(8, 5000);
        assertEquals(6, GameHarness.getInt("selectedIndex"));
        // FIRE reopens the prompt and the soft key backs out of it in the same way.
        GameHarness.press(FIRE, GameHarness.SOFT_LEFT);
        GameHarness.waitForState(8, 5000);
        // DOWN moves to "yes"; pressFinal sends the last FIRE, after which the MIDlet has ended.
        GameHarness.press(FIRE, DOWN);
        GameHarness.pressFinal(FIRE);
        assertTrue(GameHarness.ended());
    }
}
