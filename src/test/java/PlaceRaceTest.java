/*
 * Runs a full mode 0 race from the menus and checks what follows it. The bank is raised to 18000
 * between two frames, and the race is cut to one lap of 25 segments with a fast leader and a slow
 * rival. The player passes the slow rival, and the test checks the place reward, the bank total,
 * the results and unlock screens, and the new-mode mark in the mode menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A finished race of mode 0 from the menus, its payout and the screens after it. */
public class PlaceRaceTest {
    /**
     * Rank comes from the rival table, the place reward is paid and the total goes to the bank;
     * then the results show the place, the unlock screen counts the mode the bank
     * opened, and that mode is marked new in the mode menu until the cursor reaches it.
     */
    @Test
    public void placeRacePaysItsPlaceThenUnlocks() throws Exception {
        GameHarness.mainMenu();
        // The write runs on the game's event thread, so no frame sees half of the change.
        RaceDriver.between(() -> GameHarness.set("totalScore", 18000));
        // Row 0 leads, fast; row 1 is slow, 4 segments ahead in the middle lane; rows 2-4 are out.
        int[] out = {0, 0, 0};
        // The arguments are mode 0, car 0, prize 0, 25 segments and 1 lap; a speed factor of 64
        // out of 256 is a quarter, and 4000 is four segments, at 1000 each.
        RaceDriver.toRace(0, 0, 0, 25, 1, new int[][] {{300, 15000, 100}, {64, 4000, 100}, out, out, out});
        RaceDriver.go();
        assertEquals(2, GameHarness.getInt("racePosition"));
        int lane = GameHarness.getInt("firstLaneOffset");
        // lane is copied into an effectively final local so the lambda can use it; steering at
        // that offset passes row 1 in the middle lane.
        RaceDriver.drive(() -> lane, false);
        // The position goes from 2 to 1: the slow rival is passed, but the fast leader stays
        // ahead.
        assertEquals(1, GameHarness.getInt("racePosition"));
        int cash = RaceDriver.stopped();
        RaceDriver.payout();
        assertEquals(cash + 2500, GameHarness.getInt("cash"));
        // The bank becomes 18000, plus the race's money at the stop, plus the 2500 reward.
        assertEquals(18000 + cash + 2500, GameHarness.getInt("totalScore"));
        GameHarness.waitForState(24, 20000);
        int[] values = (int[]) GameHarness.get("raceStats");
        // Slot 22 is the place shown (1), slot 20 the reward, and slot 24 the count of modes the
        // bank opened.
        assertEquals(1, values[22]);
        assertEquals(2500, values[20]);
        assertEquals(1, values[24]);
        assertEquals(3, GameHarness.getInt("unlockedModes"));
        GameHarness.press(RaceDriver.FIRE);
        GameHarness.waitForState(32, 5000);
        GameHarness.press(RaceDriver.FIRE);
        GameHarness.waitForState(10, 5000);
        // The mask 4 is bit 2, so mode 2 is new; the first DOWN reaches mode 1 and keeps the mark,
        // and the second reaches mode 2 and clears it.
        assertEquals(4, GameHarness.getInt("newModesMask"));
        GameHarness.press(RaceDriver.DOWN);
        assertEquals(4, GameHarness.getInt("newModesMask"));
        GameHarness.press(RaceDriver.DOWN);
        assertEquals(0, GameHarness.getInt("newModesMask"));
    }
}
