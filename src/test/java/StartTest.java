/*
 * Plays a first start from an empty record store: boot, the default record, the sound prompt, the
 * title, the options menu and a restart. The three tests run in name order on one game session,
 * and each begins where the last one stopped. The last test restarts the game to show that the
 * saved options are read back at boot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A first run: the default record, the sound prompt answered "no", then the options and a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static final int DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, LEFT = GameHarness.LEFT,
            FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_LEFT;

    /** All 19 loading steps run and the empty store gets the default record. */
    @Test
    public void a_firstStartWritesTheDefaults() throws Exception {
        // Booting to the sound prompt, state 4, runs 19 loading steps and writes the defaults:
        // units and vibration on, volume 1, 2 modes, 3 cars and 2 tracks.
        GameHarness.waitForState(4, 60000);
        assertEquals(19, GameHarness.getInt("stepCounter"));
        byte[] record = GameHarness.record();
        assertEquals(143, record.length);
        assertArrayEquals(new byte[] {1, 1, 1, 2, 3, 2}, Arrays.copyOf(record, 6));
        // Every car starts owning the 0x1111111F part set with no new parts, and with 0x11111111,
        // the stock option, installed in every slot.
        for (int car = 0; car < 10; car++) {
            assertEquals(0x1111111F, GameHarness.recordInt(record, 6 + car * 4));
            assertEquals(0, GameHarness.recordInt(record, 58 + car * 4));
            assertEquals(0x11111111, GameHarness.recordInt(record, 98 + car * 4));
        }
        // The three new-item masks and totalScore start at 0, and so does countdownCompleted at
        // byte 142.
        for (int offset : new int[] {46, 50, 54, 138}) {
            assertEquals(0, GameHarness.recordInt(record, offset));
        }
        assertEquals(0, record[142]);
    }

    /** "no" sets volume 0; the title ignores back and opens the main menu on any other key. */
    @Test
    public void b_soundPromptNoThenTitle() throws Exception {
        GameHarness.waitForState(4, 60000);
        // DOWN then FIRE answers no, which sets volume 0 and opens the title, state 6.
        GameHarness.press(DOWN, FIRE);
        GameHarness.waitForState(6, 5000);
        assertEquals(0, GameHarness.getInt("volumeLevel"));
        // The title ignores BACK for 5 frames. UP opens the main menu, state 8, with screen 7 at
        // the bottom of the stack.
        GameHarness.press(BACK);
        GameHarness.frames(5);
        assertEquals(6, GameHarness.getInt("screenState"));
        GameHarness.press(GameHarness.UP);
        GameHarness.waitForState(8, 5000);
        assertEquals(7, ((int[]) GameHarness.get("screenStack"))[0]);
    }

    /** Units, volume (music follows) and vibration change; back saves them; a restart loads them. */
    @Test
    public void c_optionsAreSavedAndSurviveARestart() throws Exception {
        // The fourth main-menu entry opens the options screen, state 22, and RIGHT on its first
        // row turns metric units off.
        GameHarness.press(DOWN, DOWN, DOWN, FIRE);
        GameHarness.waitForState(22, 5000);
        GameHarness.press(RIGHT);
        assertFalse((Boolean) GameHarness.get("metricUnits"));
        // From volume 0, two RIGHTs give 2 and music 0 starts within 3 frames. Two LEFTs go back
        // to 0 and stop it, leaving currentMusic at -1.
        GameHarness.press(DOWN, RIGHT, RIGHT);
        assertEquals(2, GameHarness.getInt("volumeLevel"));
        GameHarness.frames(3);
        assertEquals(0, GameHarness.getInt("currentMusic"));
        GameHarness.press(LEFT, LEFT);
        GameHarness.frames(3);
        assertEquals(-1, GameHarness.getInt("currentMusic"));
        // Volume ends at 3, and FIRE on the next row turns vibration off.
        GameHarness.press(RIGHT, RIGHT, RIGHT);
        GameHarness.press(DOWN, FIRE);
        assertFalse((Boolean) GameHarness.get("vibrationOn"));
        // BACK saves the options and restores the main-menu cursor to 3, and the record then
        // starts with the bytes 0, 3, 0.
        GameHarness.press(BACK);
        GameHarness.waitForState(8, 5000);
        assertEquals(3, GameHarness.getInt("selectedIndex"));
        assertArrayEquals(new byte[] {0, 3, 0}, Arrays.copyOf(GameHarness.record(), 3));

        // After the restart, booting reads back the three options saved above.
        GameHarness.restart();
        GameHarness.waitForState(4, 60000);
        assertFalse((Boolean) GameHarness.get("metricUnits"));
        assertEquals(3, GameHarness.getInt("volumeLevel"));
        assertFalse((Boolean) GameHarness.get("vibrationOn"));
    }
}
