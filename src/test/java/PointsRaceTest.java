/*
 * Runs a mode 2 race against three slow rivals that one hit wrecks, ramming each with nitro on,
 * then checks the points, the tier payout and the place shown.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A finished race of mode 2: points from takedowns, paid by tier. */
public class PointsRaceTest {
    /**
     * Each takedown of a rival ranked in the top three scores 2 points; 6 points reach the lowest
     * tier, which pays 2500 and shows as third.
     */
    @Test
    public void takedownPointsPayTheirTier() throws Exception {
        GameHarness.mainMenu();
        RaceDriver.between(() -> {
            GameHarness.set("totalScore", 90000);
            // checkUnlocks runs in the same step, so the unlocks match the new total before the
            // menus are walked.
            GameHarness.invoke("checkUnlocks");
        });
        // Three slow rivals that one hit wrecks; rows 3 and 4 are out.
        int[] out = {0, 0, 0};
        // Mode 2 is reached with two DOWN presses; the rivals start 18, 12 and 6 segments ahead
        // (1000 each) with health 1.
        RaceDriver.toRace(2, 0, 0, 40, 1, new int[][] {{64, 18000, 1}, {64, 12000, 1}, {64, 6000, 1}, out, out});
        RaceDriver.go();
        RaceDriver.drive(RaceDriver::ram, true);
        // Three takedowns at 2 points each make 6.
        assertEquals(6, GameHarness.getInt("racePoints"));
        int cash = RaceDriver.stopped();
        RaceDriver.payout();
        assertEquals(cash + 2500, GameHarness.getInt("cash"));
        GameHarness.waitForState(28, 20000);
        int[] values = (int[]) GameHarness.get("raceStats");
        assertEquals(2500, values[20]);
        // Slot 22 holds 2, the index that shows as third place (PlaceRaceTest shows second as 1).
        assertEquals(2, values[22]);
    }
}
