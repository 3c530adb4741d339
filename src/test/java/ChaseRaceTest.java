/*
 * Sets up a chase race through RaceDriver and rams the target until it is down, then checks the
 * starting purse, the takedown bonus in raceStats[5] and the payout in cash and raceStats[20].
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A finished race of mode 3: the chase of the target. */
public class ChaseRaceTest {
    /**
     * The chase starts with 10000 $ and 8 nitros; taking the target (row 0) down earns 2000 and
     * ends the race before its lap does, and the payout adds 5000.
     */
    @Test
    public void targetDownEndsAndPays() throws Exception {
        GameHarness.mainMenu();
        RaceDriver.between(() -> {
            // A totalScore of 90000 is set and checkUnlocks rerun before toRace selects mode 3.
            GameHarness.set("totalScore", 90000);
            GameHarness.invoke("checkUnlocks");
        });
        // One zero row is passed for all four other rows, so they share one array.
        int[] out = {0, 0, 0};
        RaceDriver.toRace(3, 0, 0, 40, 1, new int[][] {{128, 4000, 1}, out, out, out, out});
        assertEquals(10000, GameHarness.getInt("cash"));
        assertEquals(8, GameHarness.getInt("nitroCount"));
        RaceDriver.go();
        RaceDriver.drive(RaceDriver::ram, true);
        assertEquals(0, RaceDriver.rows()[0][4]);
        assertEquals(2000, ((int[]) GameHarness.get("raceStats"))[5]);
        // The cash at the stop is the base that the 5000 payout is checked against.
        int cash = RaceDriver.stopped();
        RaceDriver.payout();
        assertEquals(cash + 5000, GameHarness.getInt("cash"));
        GameHarness.waitForState(30, 20000);
        assertEquals(5000, ((int[]) GameHarness.get("raceStats"))[20]);
    }
}
